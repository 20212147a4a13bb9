package max;

/** The session the IM connection runs in. */
public interface CometSession {
}
