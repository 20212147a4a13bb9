/*
 * Keeps a count of started screens through the application's lifecycle callbacks, which register
 * themselves at construction. isForeground reads that count.
 */
package com.cysadex.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/** Counts the app's started screens: the app is in the foreground while one is started. */
public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
    public int started;

    public ForegroundTracker(Context context) {
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    public boolean isForeground() {
        return started > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // One start and one stop arrive per visible screen, so two screens on top of each other
        // make the count 2.
        started++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The count is clamped at 0, so a stop without a matching start cannot make it negative.
        // From 0 an extra stop leaves 0.
        started = Math.max(0, started - 1);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle state) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle state) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
