package com.cysadex.global.frontend;

import android.os.Bundle;

import com.cysadex.login.frontend.StartLoginActivity;

/**
 * The launcher: takes a deep link's details, binds AppService and routes on.
 */
public class SplashScreenActivity extends StartLoginActivity {
    /**
     * The launcher is a StartLoginActivity in splash mode.
     */
    public SplashScreenActivity() {
        super(LaunchMode.SPLASHSCREEN);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only launches that carry a data uri are treated as deep links. The service is bound in
        // either case, after the deep link has been handled.
        if (getIntent().getData() != null) {
            handleDeepLink(getIntent().getData());
        }
        bindAppService();
    }
}
