/*
 * A login start screen that opens dialog 20 right after the base onCreate.
 */
package com.cysadex.login.frontend;

import android.os.Bundle;

/**
 * Waits, behind the "please wait" dialog, for the CDAP request's result broadcast.
 */
public class FindLoginDetailsActivity extends StartLoginActivity {
    public FindLoginDetailsActivity() {
        this(LaunchMode.FIND_LOGIN_DETAILS);
    }

    /**
     * Lets subclasses such as ScannerActivity run the same wait under their own launch mode.
     */
    public FindLoginDetailsActivity(LaunchMode launchMode) {
        super(launchMode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showDialog(20);
    }
}
