/*
 * Holds one registration's last known state, NONE until something sets it.
 */
package max;

/**
 * The account's SIP registration and its last known state.
 */
public class SipRegistration {
    public enum RegistrationState { NONE, ACTIVE, FAILED }

    public RegistrationState state = RegistrationState.NONE;
}
