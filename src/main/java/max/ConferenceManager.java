/*
 * Follows the meeting state from broadcasts. The constructor registers a receiver that stores the
 * latest meeting id and status, and publishes this object in the service locator. isInMeeting
 * compares against those stored values. returnToMeeting asks the meeting SDK, when one is
 * registered, to reopen that meeting.
 */
package max;

import android.content.Context;
import android.content.Intent;

/**
 * Follows the meeting the user is in, from the meeting SDK's MEETING_STATE_CHANGE broadcasts.
 */
public class ConferenceManager {
    public static final Logger LOG = new Logger(ConferenceManager.class);

    public String meetingId;
    public MeetingStatus status;

    public ConferenceManager(Context context) {
        new ContextReceiver("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.meeting.action.MEETING_STATE_CHANGE") {
            @Override
            public void onReceive(Context c, Intent intent) {
                status = (MeetingStatus) intent.getSerializableExtra("meeting state");
                meetingId = intent.getStringExtra("meeting id");
            }
        }.register(context);
        ServiceLocator.put(ConferenceManager.class, this);
    }

    public boolean isInMeeting(String id) {
        // A null id never matches; connecting also counts as being in the meeting.
        return id != null && id.equals(meetingId)
                && (status == MeetingStatus.MEETING_STATUS_CONNECTING || status == MeetingStatus.MEETING_STATUS_INMEETING);
    }

    public void returnToMeeting() {
        LOG.info("Return to meeting ", meetingId);
        MeetingSdk sdk = ServiceLocator.find(MeetingSdk.class);
        if (sdk != null) {
            sdk.returnToMeeting(meetingId);
        }
    }
}
