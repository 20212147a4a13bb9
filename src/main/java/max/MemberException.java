/*
 * Wraps the cause of a failed group-chat member change in a checked exception.
 */
package max;

/** A group chat member could not be changed (the server refused it). */
public class MemberException extends Exception {
    public MemberException(Throwable cause) {
        super(cause);
    }
}
