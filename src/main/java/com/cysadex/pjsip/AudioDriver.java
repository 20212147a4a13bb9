/*
 * Keeps a static application context for the native audio driver.
 */
package com.cysadex.pjsip;

import android.content.Context;

/**
 * The native audio driver's hold on the app context (it opens the audio devices with it).
 */
public final class AudioDriver {
    public static Context context;

    public static void setContext(Context context) {
        // The application context is stored rather than the one passed in, so no screen is kept
        // alive.
        AudioDriver.context = context.getApplicationContext();
    }
}
