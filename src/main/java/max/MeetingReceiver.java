package max;

/** A receiver of the meeting broadcasts. */
public abstract class MeetingReceiver extends ContextReceiver {
    public MeetingReceiver(String action) {
        super(action);
    }
}
