/*
 * Lists the app's hold states. held decides when Call asks the engine to hold media, while
 * foreground marks the calls that notifications prefer, so HELD_USER is both held and in front.
 */
package max;

/**
 * The hold state of a call as the app sees it. foreground is true while the call is the one in
 * front (it can still be sent to the background).
 */
public enum CallState {
    ACTIVE(true),
    HELD_VOIP(false),
    HELD_USER(true),
    HELD_USER_BACKGROUND(false),
    ACTIVE_THREE_WAY(false);

    public final boolean foreground;

    CallState(boolean foreground) {
        this.foreground = foreground;
    }

    /** Whether the engine holds the call's media in this state. */
    public boolean held() {
        return this == HELD_VOIP || this == HELD_USER || this == HELD_USER_BACKGROUND;
    }
}
