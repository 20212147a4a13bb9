/*
 * Tracks one SIP call from creation to end. The engine reports states into onState, which
 * recomputes the answered, ringing and outgoing flags; once the call is no longer live, onState
 * records it with the CallTracker and releases it. Hold changes go through setState, which calls
 * the engine only when the held side flips. Merged calls point at each other through
 * mergedPartner; release and detachMerge both clear both links, but only detachMerge asks the
 * engine to unmerge.
 */
package max;

import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.CallLog;

import com.cysadex.pjsip.PJSUA;

import java.util.EnumSet;
import java.util.Set;

/**
 * One SIP call: its engine state (PJSUA's state numbers), its hold state (CallState, applied through
 * the engine), and what the call screens and tones need to know about it.
 */
public class Call {
    public final int id;
    public final boolean incoming;
    public final String remoteUri;
    public final PJSUA callEngine;
    public final CallLogger log;
    /**
     * Taken at construction from the monotonic clock, so elapsedMs is not affected by wall-clock
     * changes.
     */
    public final long startTime = SystemClock.elapsedRealtime();
    public final Set<CallEvent> callEvents = EnumSet.noneOf(CallEvent.class);
    public final String callType = "sip";
    public final int direction;
    public int state;
    public CallState callState = CallState.ACTIVE;
    public Call mergedPartner;
    public boolean waiting, ringing, answered, rejected, dropped, errorToneMarked;
    public boolean localVideo, incomingMedia, outgoingUnanswered, trackedFlag;
    /**
     * Compared against 1 in hasRemoteVideo; onState refreshes it from the engine's extras.
     */
    public int remoteVideo;
    public long lostNetworkTime;
    public String mediaInfo = "audio";
    public String extraIdInfo;
    public ExtraInfo extraInfo;

    public Call(AppContext context, Handler handler, ToneGenerator toneGenerator, int id,
                String remoteUri, boolean incoming, String sipCallId) {
        this(context, handler, toneGenerator, id, remoteUri, incoming, sipCallId, null);
    }

    public Call(AppContext context, Handler handler, ToneGenerator toneGenerator, int id,
                String remoteUri, boolean incoming, String sipCallId, String extraIdInfo) {
        this.id = id;
        this.remoteUri = remoteUri;
        this.incoming = incoming;
        this.extraIdInfo = extraIdInfo;
        this.callEngine = context.callEngine();
        // Each line this call logs is led by "Call" and its id, for example "Call 3".
        this.log = new CallLogger(context.callComponent().log, CallComponent.TAG + " " + id);
        // PJSUA's INCOMING (2) or CALLING (1) until the engine reports a state.
        state = incoming ? 2 : 1;
        // An outgoing call starts unanswered; onState keeps this flag up to date.
        outgoingUnanswered = !incoming;
        direction = incoming ? CallLog.Calls.INCOMING_TYPE : CallLog.Calls.OUTGOING_TYPE;
    }

    public boolean hasState(CallState callState) {
        return this.callState == callState;
    }

    /** Moves the call to a hold state; the engine holds or resumes its media when that changes. */
    public void setState(CallState newState) {
        log.info("call state ", callState, " -> ", newState);
        // Only a change of the held side reaches the engine. HELD_USER to HELD_USER_BACKGROUND
        // keeps the media held and sends nothing, while ACTIVE to HELD_VOIP calls setHold(id,
        // true).
        if (newState.held() != callState.held()) {
            callEngine.setHold(id, newState.held());
        }
        callState = newState;
    }

    /** A waiting call plays the waiting tone instead of ringing. */
    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
        // A waiting call never rings; a call that is not waiting rings only while it is incoming,
        // live and unanswered.
        ringing = !waiting && isUnanswered();
    }

    public void setRingingState(boolean ringing) {
        this.ringing = ringing;
    }

    public boolean isRinging() {
        return ringing;
    }

    public boolean isUnanswered() {
        return incoming && !answered && isLive();
    }

    public boolean isOutgoingUnanswered() {
        return outgoingUnanswered;
    }

    /** An incoming call not yet confirmed (answered or not). */
    public boolean isPendingIncoming() {
        // Numbers below 5 cover the states before the confirmed one, so an incoming call that is
        // still ringing or connecting counts.
        return incoming && state < 5 && isLive();
    }

    public boolean isLive() {
        return PJSUA.isCallStateAlive(state);
    }

    public boolean hasLocalVideo() {
        return localVideo;
    }

    public boolean hasRemoteVideo() {
        return remoteVideo == 1;
    }

    public long elapsedMs() {
        return SystemClock.elapsedRealtime() - startTime;
    }

    /**
     * Takes a state reported by the engine. Returns true when the call has ended (DISCONNECTED,
     * LOCAL_HANGUP or NULL) and can be removed; the ended call is logged in the CallTracker.
     */
    public boolean onState(int state, int lastStatus, int lastStatusCode, Bundle extras,
                           boolean onlyCall) {
        log.info("state ", PJSUA.callStateToString(state), " status ", lastStatus, " (", lastStatusCode,
                 ") only call ", onlyCall);
        // The state is stored first because answered, outgoingUnanswered and ringing below all
        // read isLive from it.
        this.state = state;
        if (extras != null) {
            // Keeps the previous value when the extra is missing.
            remoteVideo = extras.getInt("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.REMOTE_VIDEO",
                                        remoteVideo);
        }
        // Once either side has video, the media stays "video" for the rest of the call.
        if (hasRemoteVideo() || localVideo) {
            mediaInfo = "video";
        }
        // This flag is sticky: once state 4 or 5 has been seen, the call stays answered, even
        // after it ends.
        answered |= state == 4 || state == 5;
        // An outgoing call in state 3 is still unanswered; at state 5, or after the end, it is
        // not.
        outgoingUnanswered = !incoming && state < 5 && isLive();
        ringing = incoming && !waiting && isUnanswered();
        if (isLive()) {
            return false;
        }
        // The ended call is logged only once: trackedFlag is passed in and then set, so the
        // tracker drops a second end report.
        ServiceLocator.get(CallTracker.class).track(remoteUri, mediaInfo, callType, direction,
                                                     getStatusFlag(), trackedFlag, onlyCall);
        trackedFlag = true;
        // Clears ringing and the outgoing flag, and unlinks any merge partner, before the caller
        // removes the call.
        release();
        return true;
    }

    /**
     * An incoming call that is not put to the user (a cell call or a meeting is in progress) is
     * turned away as busy (486).
     */
    public void turnAwayIfUnanswered() {
        if (isUnanswered()) {
            log.info("turning away unanswered call");
            ringing = false;
            // Marking the call rejected makes getStatusFlag log it as rejected rather than missed.
            rejected = true;
            callEngine.rejectCallAsBusy(id);
        }
    }

    public void release() {
        ringing = false;
        outgoingUnanswered = false;
        if (mergedPartner != null) {
            mergedPartner.mergedPartner = null;
            mergedPartner = null;
        }
    }

    /** Splits a merged call: the engine unmerges it and neither leg names the other any more. */
    public void detachMerge() {
        // The link is dropped from both legs before the engine call; when there is no partner,
        // nothing reaches the engine.
        Call partner = mergedPartner;
        mergedPartner = null;
        if (partner != null) {
            partner.mergedPartner = null;
            callEngine.unmergeCall(id);
        }
    }

    /** The call log type of the call: incoming / outgoing when answered, else rejected or missed. */
    public int getStatusFlag() {
        // An outgoing call always reports its direction, answered or not; an incoming one does so
        // only when answered.
        if (answered || !incoming) {
            return direction;
        }
        return rejected ? CallLog.Calls.REJECTED_TYPE : CallLog.Calls.MISSED_TYPE;
    }

    /** The user continues a post-dial: the kept digits are sent as DTMF. */
    public void onAction() {
        if (extraInfo != null) {
            log.info("sending post-dial ", extraInfo.postDial);
            callEngine.sendDTMF(id, extraInfo.digits());
            // Cleared after sending so that a second action does not send the digits again.
            extraInfo = null;
        }
    }

    @Override
    public String toString() {
        return Texts.concat("Call{", id, " ", PJSUA.callStateToString(state), " ", callState,
                            waiting ? " waiting" : "", " ", remoteUri, "}");
    }
}
