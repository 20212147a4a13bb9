/*
 * Lists the outcomes of a CDAP request, from unchanged success to unexpected error.
 */
package max;

/**
 * The result of a CDAP request, sent as its ordinal. Keep the order.
 */
public enum CdapResult {
    CDAP_SUCCESS_UNCHANGED,
    CDAP_SUCCESS,
    CDAP_HOST_NOT_RESOLVED,
    CDAP_UNEXPECTED_ERROR
}
