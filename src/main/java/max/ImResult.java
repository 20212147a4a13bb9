/*
 * Outcomes of IM operations, each with a numeric errorCode that ErrorMessages compares to choose
 * the user's text.
 */
package max;

/** The outcome of an IM operation. The reply code a receiver gets is the ordinal. */
public enum ImResult {
    SUCCESS(0),
    ERROR_BAD_CREDENTIALS(401),
    ERROR_UNABLE_TO_CONTACT_SERVER(503),
    ERROR_NO_SERVICE(500),
    ERROR_FILE_TRANSFER(415),
    ERROR_NO_GROUP_CHAT(404),
    // The server refused a request (an invalid address, a refused room change, ...).
    ERROR_REQUEST_FAILED(400);

    public final int errorCode;

    ImResult(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Only SUCCESS counts, so every error code, even one below 400, is a failure.
     */
    public boolean isSuccess() {
        return this == SUCCESS;
    }
}
