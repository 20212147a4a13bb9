/*
 * Lists the meeting states, from idle through connecting and in-meeting to disconnecting or
 * failed.
 */
package max;

/** The state of a meeting, carried by MEETING_STATE_CHANGE as "meeting state". */
public enum MeetingStatus {
    MEETING_STATUS_IDLE,
    MEETING_STATUS_CONNECTING,
    MEETING_STATUS_INMEETING,
    MEETING_STATUS_DISCONNECTING,
    MEETING_STATUS_FAILED
}
