/*
 * A login start screen in provider-choice mode. It is opened through the companion's createIntent,
 * which sets only the target class and no extras.
 */
package com.cysadex.cdap.frontend;

import android.content.Context;
import android.content.Intent;

import com.cysadex.login.frontend.StartLoginActivity;

/**
 * Lets the user pick a service provider when CDAP did not find one.
 */
public class ServiceProviderSelectionActivity extends StartLoginActivity {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public Intent createIntent(Context context) {
            return new Intent(context, ServiceProviderSelectionActivity.class);
        }
    }

    public ServiceProviderSelectionActivity() {
        // The mode handed to StartLoginActivity decides how that shared login screen behaves for
        // this subclass.
        super(LaunchMode.CHOOSE_PROVIDER);
    }
}
