/*
 * Drives AppService by hand under Robolectric: start resets statics and creates and binds the
 * service, while send and settle pass it started intents and drain the main, service and SIP
 * loopers until they are idle.
 */
package com.cysadex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.engine.AppService;
import com.cysadex.global.App;
import com.cysadex.pjsip.ShadowPJSUA;

import max.ServiceLocator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the Android system around the app inside Robolectric: it creates AppService, answers
 * bindService with its binder, hands every startService for AppService to onStartCommand, and runs the
 * main, SIP and IM loopers until the app is idle.
 */
public final class Host {
    public static AppService service;
    public static int startId;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates AppService and lets screens bind to it. */
    public static AppService start() {
        // Robolectric resets Android's own statics between runs, not the app's or AndroidX's.
        ServiceLocator.clear();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        App.activeAccount = null;
        ShadowPJSUA.reset();
        service = Robolectric.setupService(AppService.class);
        ComponentName name = new ComponentName(app(), AppService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(name, service.onBind(new Intent()));
        return service;
    }

    /** Starts AppService with the intent, as the system would, and waits until the app is idle. */
    public static void send(Intent intent) {
        service.onStartCommand(intent.setClass(app(), AppService.class), 0, ++startId);
        settle();
    }

    /** Runs the loopers and delivers started services until nothing is left to do. */
    public static void settle() {
        ShadowApplication shadowApp = shadowOf(app());
        // Stops after 50 rounds even if work remains.
        for (int round = 0; round < 50; round++) {
            idle(Looper.getMainLooper());
            boolean busy = false;
            if (service != null) {
                idle(service.handlerThread.getLooper());
                if (service.sipService != null) {
                    idle(service.sipService.getSipLooper());
                }
                Intent started;
                while ((started = shadowApp.getNextStartedService()) != null) {
                    if (started.getComponent() != null
                            && AppService.class.getName().equals(started.getComponent().getClassName())) {
                        service.onStartCommand(started, 0, ++startId);
                        busy = true;
                    }
                }
            }
            // Work done on the other loopers may have posted to the main looper.
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    private static void idle(Looper looper) {
        if (looper != null && looper.getThread().isAlive()) {
            shadowOf(looper).idle();
        }
    }
}
