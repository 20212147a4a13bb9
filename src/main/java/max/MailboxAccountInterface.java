/*
 * Holds the state of the launched mailbox: its id, the PPS data that the SIP managers set or
 * clear, a call-limit flag and its settings. isInMeeting asks the ConferenceManager found through
 * ServiceLocator whether its current meeting is in progress, and gives false when no
 * ConferenceManager is registered.
 */
package max;

import com.cysadex.pjsip.PPSData;

/**
 * The launched (active) mailbox: App.activeAccount.
 */
public class MailboxAccountInterface {
    public PPSData ppsData;
    public final long mailboxId;
    public boolean atCallLimit;
    public final Settings settings = new Settings();

    public static class Settings {
        public boolean allowsExtraCalls;
    }

    public MailboxAccountInterface(long mailboxId, String number) {
        this.mailboxId = mailboxId;
    }

    public boolean isAtCallLimit() {
        return atCallLimit;
    }

    public Settings settings() {
        return settings;
    }

    public boolean isInMeeting() {
        ConferenceManager conferenceManager = ServiceLocator.find(ConferenceManager.class);
        return conferenceManager != null && conferenceManager.isInMeeting(conferenceManager.meetingId);
    }
}
