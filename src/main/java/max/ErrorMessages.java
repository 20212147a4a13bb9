/*
 * Maps an ImResult error code to the string resource the user sees, comparing against each
 * result's errorCode in turn.
 */
package max;

import com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.R;

/** The text shown for an ImResult error code. */
public class ErrorMessages {
    public static int toStringResource(int errorCode) {
        if (errorCode == ImResult.ERROR_BAD_CREDENTIALS.errorCode) {
            return R.string.im_error_bad_credentials;
        }
        if (errorCode == ImResult.ERROR_UNABLE_TO_CONTACT_SERVER.errorCode) {
            return R.string.im_error_unable_to_contact_server;
        }
        if (errorCode == ImResult.ERROR_FILE_TRANSFER.errorCode) {
            return R.string.im_error_file_transfer;
        }
        if (errorCode == ImResult.ERROR_NO_GROUP_CHAT.errorCode) {
            return R.string.im_error_no_group_chat;
        }
        // Every other code lands here, including SUCCESS (0), ERROR_NO_SERVICE and
        // ERROR_REQUEST_FAILED, and so does any number no ImResult has.
        return R.string.im_error_no_service;
    }
}
