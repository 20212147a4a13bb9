/*
 * A CDAP wait screen in QR-scanner mode.
 */
package com.cysadex.qrscanner.frontend;

import android.widget.Toast;

import com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.R;
import com.cysadex.login.frontend.FindLoginDetailsActivity;

/**
 * Finds the login details from a scanned QR code, through CDAP.
 */
public class ScannerActivity extends FindLoginDetailsActivity {
    public ScannerActivity() {
        super(LaunchMode.QR_SCANNER);
    }

    public void onHostNotResolved() {
        // Tells the user with a long toast that the CDAP host could not be resolved.
        Toast.makeText(this, R.string.cdap_host_not_resolved, Toast.LENGTH_LONG).show();
    }
}
