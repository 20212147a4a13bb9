/*
 * A sign-up screen whose companion says when sign-up is required and builds the intent that
 * carries the deep-link details.
 */
package com.cysadex.login.frontend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import max.Prefs;

/**
 * Sign-up for incoming and outgoing calls, needed when the provider says so.
 */
public class IncomingOutgoingSignupActivity extends Activity {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public boolean isSignupNeeded() {
            // An unset preference reads as false, so sign-up is asked for only after something has
            // stored true.
            return Prefs.getBoolean("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.SignupNeeded", false);
        }

        public Intent createIntent(Context context, String cdapId, String subscriber, String password) {
            // The extras use the same keys as LandingPageActivity's intent, so the login details
            // pass on unchanged between the two.
            return new Intent(context, IncomingOutgoingSignupActivity.class)
                    .putExtra("DYNAMIC_LINK_ANDROID_ID_KEY", cdapId)
                    .putExtra("DYNAMIC_LINK_SUBSCRIBER_KEY", subscriber)
                    .putExtra("DYNAMIC_LINK_PASSWORD_KEY", password);
        }
    }
}
