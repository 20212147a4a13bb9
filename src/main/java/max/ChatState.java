package max;

/** The chat states a user's typing produces, in the order of Smack's (the CHAT_STATE_CHANGED extra is the ordinal). */
public enum ChatState {
    active, composing, paused, inactive, gone;

    public final org.jivesoftware.smackx.ChatState smack = org.jivesoftware.smackx.ChatState.valueOf(name());
}
