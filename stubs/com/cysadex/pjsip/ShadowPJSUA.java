/*
 * Robolectric shadow for PJSUA that keeps call slots, registration and flags in static arrays and
 * fields, and calls PJSUA's callbacks right away on the caller's thread, before the native method
 * returns.
 */
package com.cysadex.pjsip;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the native SIP stack (libpjsua-wrap) behind PJSUA's native methods: a Robolectric
 * shadow that keeps what the app asked (registration, call slots, hold, mute, DTMF, merges,
 * transfers, IM, tones; each also as a line in events) and answers through PJSUA's own callbacks.
 * ring / answer / hangup / incomingIm / mos / crash play the far end and the stack's own reports.
 */
@Implements(PJSUA.class)
public class ShadowPJSUA {
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());
    public static final String[] remoteUris = new String[PJSUA.MAX_CALLS];
    public static final String[] sipCallIds = new String[PJSUA.MAX_CALLS];
    public static final int[] states = new int[PJSUA.MAX_CALLS];
    public static final boolean[] held = new boolean[PJSUA.MAX_CALLS];
    public static final boolean[] muted = new boolean[PJSUA.MAX_CALLS];
    public static String userAgent;
    public static boolean registered;
    /** The SMS-over-SIP capability the stack read from the app at the last register. */
    public static boolean smsOverSip;
    private static int sipIds;

    @RealObject
    private PJSUA real;

    /** Forgets everything, PJSUA's instance too (Robolectric keeps statics between tests: call it first). */
    public static synchronized void reset() {
        events.clear();
        clear();
        PJSUA.sInstance = null;
    }

    private static synchronized void clear() {
        for (int i = 0; i < PJSUA.MAX_CALLS; i++) {
            free(i);
        }
        userAgent = null;
        registered = smsOverSip = false;
    }

    private static void event(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(sb.length() > 0 ? " " : "").append(part);
        }
        events.add(sb.toString());
        // The stack logs what it does; PJSUA writes the line when PJSIP logging is switched on.
        if (PJSUA.sInstance != null) {
            PJSUA.sInstance.on_pjsip_log(Log.DEBUG, sb.toString());
        }
    }

    private static synchronized int open(String uri, int state) {
        for (int i = 0; i < PJSUA.MAX_CALLS; i++) {
            if (remoteUris[i] == null) {
                remoteUris[i] = uri;
                sipCallIds[i] = "call" + (++sipIds) + "@stub";
                states[i] = state;
                return i;
            }
        }
        return -1;
    }

    private static synchronized void free(int id) {
        remoteUris[id] = sipCallIds[id] = null;
        states[id] = 0;
        held[id] = muted[id] = false;
    }

    private static void state(PJSUA pjsua, int id, int state, int status) {
        states[id] = state;
        pjsua.on_call_state(id, sipCallIds[id], state, status, 0, 0, false);
        // The slot is freed only after the callback, so the app can still read the remote URI
        // while it handles the final state.
        if (state == 6) {
            free(id);
        }
    }

    private static boolean valid(int id) {
        return id >= 0 && id < PJSUA.MAX_CALLS && remoteUris[id] != null;
    }

    // ---- the far end ----

    /** An incoming call; returns its call id, or -1 when no slot is free. */
    public static int ring(String remoteUri, String[] alertInfo, String diversion) {
        int id = open(remoteUri, 2);
        event("ring", id, remoteUri, Arrays.toString(alertInfo), diversion);
        if (id >= 0) {
            // The diversion word is passed as both of the last two callback arguments.
            PJSUA.sInstance.on_incoming_call(id, sipCallIds[id], alertInfo, diversion, diversion);
        }
        return id;
    }

    public static void answer(int callId) {
        event("far-answer", callId);
        state(PJSUA.sInstance, callId, 5, 200);
        PJSUA.sInstance.on_media_state(callId, 1, 3);
    }

    public static void hangup(int callId) {
        event("far-hangup", callId);
        state(PJSUA.sInstance, callId, 6, 200);
    }

    /** The stack's call-quality report for a call, with the scores the run gives. */
    public static void mos(int callId, float rxScore, float txScore) {
        PJSUA.sInstance.record_mos_scores(sipCallIds[callId], rxScore, txScore);
    }

    /** The native library crashes. */
    public static void crash() {
        PJSUA.sInstance.onNativeCrashed();
    }

    public static void incomingIm(byte[] body, String from) {
        PJSUA.sInstance.on_incoming_im(body, from, null);
    }

    // ---- the native methods ----

    @Implementation
    protected int nativeInit(String userAgent, String dataFilePath, boolean echoCancellation, boolean hardware,
                             int bufferSize, int sampleRate, int maxMsBetweenRings, int changePeriodMs,
                             int micGain, int trackerFreq, boolean continueOnMissingHeaders) {
        clear();
        ShadowPJSUA.userAgent = userAgent;
        event("init", userAgent);
        return 0;
    }

    @Implementation
    protected int nativeConfigure(String trustedCaFile, String clientCertFile, String networkType) {
        event("configure", networkType);
        return 0;
    }

    @Implementation
    protected int nativeRegister(boolean newRegistration) {
        // Each register reads the capability from the app by reflection, and registration never
        // fails here: a success callback follows at once.
        smsOverSip = ReflectionHelpers.callInstanceMethod(real, "isAbleToReceiveSmsOverSip");
        registered = true;
        event("register", newRegistration, "sms", smsOverSip);
        real.on_registration_state(200, true, 0, 3600);
        return 0;
    }

    @Implementation
    protected int nativeUnregister() {
        registered = false;
        event("unregister");
        real.on_registration_state(200, false, 0, 0);
        return 0;
    }

    @Implementation
    protected int nativeStopRegistering() {
        registered = false;
        event("stop-registering");
        return 0;
    }

    @Implementation
    protected int nativeDestroy() {
        event("destroy");
        for (int i = 0; i < PJSUA.MAX_CALLS; i++) {
            free(i);
        }
        registered = false;
        return 0;
    }

    @Implementation
    protected int nativeMakeCall(String uri, Object mainIntent, String[] xsipCallId, int[] xcallId, boolean useIce,
                                 boolean showMyNumber, String pidUri, String pidUriOfBinding) {
        int id = open(uri, 1);
        event("call", id, uri);
        if (id < 0) {
            // With every slot taken, the call fails with an error code and no state callback.
            return 70010;
        }
        xcallId[0] = id;
        xsipCallId[0] = sipCallIds[id];
        state(real, id, 1, 0);
        return 0;
    }

    @Implementation
    protected int nativeAnswerCall(int callId, int statusCode, Object mainIntent, boolean video, boolean suppressIds) {
        event("answer", callId, statusCode);
        if (!valid(callId)) {
            return 1;
        }
        if (statusCode == 180) {
            state(real, callId, 3, 180);
        } else if (statusCode == 200) {
            state(real, callId, 5, 200);
            real.on_media_state(callId, 1, 3);
        }
        return 0;
    }

    @Implementation
    protected int nativeRejectCall(int callId, int statusCode, boolean code, boolean suppressIds) {
        event("reject", callId, statusCode);
        if (!valid(callId)) {
            return 1;
        }
        state(real, callId, 6, statusCode);
        return 0;
    }

    @Implementation
    protected int nativeHangupCall(int callId) {
        event("hangup", callId);
        if (!valid(callId)) {
            return 1;
        }
        state(real, callId, 6, 200);
        return 0;
    }

    @Implementation
    protected int nativeGetCallState(int callId) {
        return callId >= 0 && callId < PJSUA.MAX_CALLS ? states[callId] : 0;
    }

    @Implementation
    protected String nativeGetRemoteUri(int callId) {
        return callId >= 0 && callId < PJSUA.MAX_CALLS ? remoteUris[callId] : null;
    }

    @Implementation
    protected int nativeActiveCallCount() {
        int count = 0;
        for (String uri : remoteUris) {
            count += uri != null ? 1 : 0;
        }
        return count;
    }

    @Implementation
    protected void nativeSetHold(int callId, boolean hold) {
        event("hold", callId, hold);
        held[callId] = hold;
    }

    @Implementation
    protected boolean nativeIsHeld(int callId) {
        return held[callId];
    }

    @Implementation
    protected boolean nativeIsUserHeld(int callId) {
        return held[callId];
    }

    @Implementation
    protected int nativeSetMute(int callId, boolean mute) {
        event("mute", callId, mute);
        muted[callId] = mute;
        return 0;
    }

    @Implementation
    protected boolean nativeIsMute(int callId) {
        return callId >= 0 && callId < PJSUA.MAX_CALLS && muted[callId];
    }

    @Implementation
    protected int nativeSendDtmfRfc2833(int callId, String digits) {
        event("dtmf", callId, digits);
        return 0;
    }

    @Implementation
    protected int nativeMergeCalls(int subCall, int heldCall) {
        // Merges and transfers are only recorded: no callback follows and the call slots stay
        // unchanged.
        event("merge", subCall, heldCall);
        return 0;
    }

    @Implementation
    protected int nativeTransferCall(int callId, String sipUri, String[] holdFiles) {
        event("transfer", callId, sipUri, Arrays.toString(holdFiles));
        return 0;
    }

    @Implementation
    protected int nativeAttendedCallTransfer(int currentCallId, int transferCallId) {
        event("attended-transfer", currentCallId, transferCallId);
        return 0;
    }

    /** Sends the MESSAGE; the server's 200 OK comes back through on_im_status. */
    @Implementation
    protected int nativeSendIm(byte[] body, String peerAndMessageId, String contentType, String inReplyTo) {
        event("im", peerAndMessageId, contentType, new String(body));
        // The 200 OK is reported synchronously, before this method returns.
        real.on_im_status(peerAndMessageId, 200, "OK");
        return 0;
    }

    @Implementation
    protected static boolean nativePjsTonegenCreate(long[] dest, long[] outh) {
        // The tone generator handles are the fixed values 1 and 2, and creation always succeeds.
        dest[0] = 1;
        outh[0] = 2;
        return true;
    }

    @Implementation
    protected static void nativePjsTonegenStartTone(int toneId, long toneHandle, long generatorHandle, int flags) {
        event("tone-start", toneId);
    }

    @Implementation
    protected static void nativePjsTonegenStopTone(long toneHandle, long generatorHandle) {
        event("tone-stop");
    }
}
