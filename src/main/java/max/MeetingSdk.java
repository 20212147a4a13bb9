/*
 * Declares the calls the app makes into the meeting SDK: joining a meeting by its id, and
 * returning to a meeting by its id.
 */
package max;

import android.content.Context;

/**
 * The meeting SDK (outside the app), found through ServiceLocator; it reports the meeting state
 * with the MEETING_STATE_CHANGE broadcast ("meeting state", "meeting id").
 */
public interface MeetingSdk {
    /** Joins the meeting, as the user with this number, or as a guest when user is null. */
    void join(Context context, String meetingId, String user);

    void returnToMeeting(String meetingId);
}
