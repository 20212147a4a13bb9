/*
 * Tracks terms acceptance with a single stored boolean.
 */
package com.cysadex.login.frontend;

import android.app.Activity;

import max.Prefs;

/**
 * The terms and conditions. Agreement is needed once new terms are marked not accepted.
 */
public class TermsActivity extends Activity {
    public static final String ACCEPTED = "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.TermsAccepted";

    public static boolean needsAgreement() {
        // An unset flag counts as accepted, so only a flag explicitly stored as false requires
        // agreement.
        return !Prefs.getBoolean(ACCEPTED, true);
    }

    public static void recordAgreement() {
        Prefs.putBoolean(ACCEPTED, true);
    }
}
