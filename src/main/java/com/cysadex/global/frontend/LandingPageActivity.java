/*
 * A login start screen in landing-page mode. Its companion builds the intent that carries the
 * deep-link details.
 */
package com.cysadex.global.frontend;

import android.content.Context;
import android.content.Intent;

import com.cysadex.login.frontend.StartLoginActivity;

/**
 * Lets the user choose between logging in and joining a meeting.
 */
public class LandingPageActivity extends StartLoginActivity {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public Intent createIntent(Context context, String cdapId, String subscriber, String password) {
            // Uses the same three DYNAMIC_LINK extra keys as IncomingOutgoingSignupActivity. Null
            // arguments are put as null extras, not left out.
            return new Intent(context, LandingPageActivity.class)
                    .putExtra("DYNAMIC_LINK_ANDROID_ID_KEY", cdapId)
                    .putExtra("DYNAMIC_LINK_SUBSCRIBER_KEY", subscriber)
                    .putExtra("DYNAMIC_LINK_PASSWORD_KEY", password);
        }
    }

    public LandingPageActivity() {
        super(LaunchMode.LANDING_PAGE);
    }
}
