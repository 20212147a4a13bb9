/*
 * Answers whether IM should be signed in by asking the IM system from ImSystemHolder whether it is
 * active.
 */
package max;

/** Whether IM should be signed in: LOGIN was given and the user has not signed out since. */
public class LoginHandler {
    public static boolean shouldBeSignedIn() {
        return ImSystemHolder.getImSystem().isActive();
    }
}
