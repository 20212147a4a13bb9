/*
 * Tracks every call reported by the SIP call engine in callsById, keyed by engine call id, and
 * turns call state into call screens, tones and notifications. Outgoing calls enter through
 * placeOutgoingCall and incoming ones through onIncomingCall; both reach trackCall, and later
 * engine updates arrive in onCallState. That method hands the state to the Call, then runs
 * processRemainingCalls, which asks getCallUiIntent for a screen and then refreshes tones and
 * notifications. callsById and pendingCalls are guarded by locking callsById, and readers work on
 * the copies returned by getCalls. The meeting receivers set inMeeting and meetingWaiting, which
 * refuse or postpone new calls; the constructor registers every receiver and onDestroy unregisters
 * them and frees the tone generators.
 */
package max;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.call.frontend.CallWaitingAnswerLockScreen;
import com.cysadex.call.frontend.InAudioCallActivity;
import com.cysadex.call.frontend.MakeCallActivity;
import com.cysadex.call.frontend.SingleCallAnswerLockScreen;
import com.cysadex.common.ForegroundTracker;
import com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.R;
import com.cysadex.global.App;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.pjsip.PPSData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Call management; handles UI front-end for single or multiple calls.
 */
public class CallManager implements CallListener {
  public static final Logger LOG = new Logger(CallManager.class);

  public final AppContext context;
  public final Handler handler;
  public final Toaster toaster;
  public final TelephonyManager telephony;
  public final DeviceState deviceState;
  public final PermissionChecker permissions;
  /**
   * Stays null when the constructor could not build it, and then updateTones returns at once, so
   * no tone of any kind plays.
   */
  public ToneGenerator toneGenerator;
  /**
   * Created lazily by getRingbackTone and freed in onDestroy. While it is null, getRingbackTone
   * tries again to create it on each call.
   */
  public PJSUA.PjsTonegen ringbackTone;
  /**
   * toneActive records whether the ToneGenerator was told to play. errorToneRequested is set by
   * markCallsForErrorTone and cleared by the next updateTones, so one request gives at most one
   * error pip.
   */
  public boolean toneActive, errorToneRequested;
  public int mode;
  public CpuBoundReceiver cpuBoundReceiver;
  public VideoStateReceiver videoStateReceiver;
  public final ContextReceiver meetingStateReceiver;
  public final ContextReceiver meetingWaitingReceiver;
  public final CallConfig callConfig = ServiceLocator.get(CallConfig.class);
  @SuppressLint("UseSparseArrays")
  public final HashMap<Integer, Call> callsById = new HashMap<Integer, Call>(2);
  /**
   * Incoming calls that are already in callsById but not yet rung, because a meeting invite was
   * waiting. push adds at the head and poll takes from the head, so the meeting receiver answers
   * them newest first. Access is under the callsById lock.
   */
  public final LinkedList<Call> pendingCalls = new LinkedList<Call>();
  public final PreferenceStore preferences = ServiceLocator.get(PreferenceStore.class);
  public final Settings settings = ServiceLocator.get(Settings.class);
  public final ActiveAccountSource accountSource = ServiceLocator.get(ActiveAccountSource.class);

  // Id of the first call once a second call is tracked, otherwise -1.
  public int singleCallId = -1;

  /**
   * Written by meetingStateReceiver. It is true while a meeting is connecting or in progress, and
   * while it is true new outgoing and incoming calls are refused.
   */
  public boolean inMeeting;
  /**
   * Written only under the callsById lock, so onIncomingCall's choice between answering now and
   * queueing cannot overlap the receiver draining pendingCalls.
   */
  public boolean meetingWaiting;
  /**
   * The last call id that onCallState saw in state 5. The 70010 branch of placeOutgoingCall
   * switches back to it.
   */
  public int connectedCallId;
  public final ForegroundTracker foregroundTracker = ServiceLocator.get(ForegroundTracker.class);

  // Call the specified number, and log the call attempt
  public void placeOutgoingCall(Intent intent) {
    // Every exit sends exactly one result to this receiver: 0 with no data on success, or 1 with a
    // reason bundle from MakeCallActivity.reasonBundle.
    ResultReceiver resultReceiver = intent.getParcelableExtra("result_receiver");
    PPSData activeConfig = accountSource.getActiveConfig();

    final String msg;
    final Bundle data;
    // domain is null both when there is no active config and when the config has no domain, and
    // either way the call is refused with "Bad config".
    final String domain = activeConfig == null ? null : activeConfig.domain;

    if (domain == null) {
      LOG.warn("makeCall - no domain to make call");
      msg = "Bad config";
      data = MakeCallActivity.reasonBundle(msg);
      resultReceiver.send(1, data);
      return;
    }

    // stripSeparators removes formatting characters but keeps dialable ones, including the pause
    // and wait characters, so post-dial digits still count toward the 32-character limit below.
    String number = PhoneNumberUtils.stripSeparators(
      intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));

    // A number of 33 or more dialable characters is refused with a toast and "Bad DN"; exactly 32
    // passes.
    if (number.length() > 32) {
      LOG.severe("very long number!  Length ", number.length());
      toaster.show(R.string.call_very_long_number, Toast.LENGTH_LONG);
      msg = "Bad DN";
      data = MakeCallActivity.reasonBundle(msg);
      resultReceiver.send(1, data);
      return;
    }

    // Any cellular state other than idle, whether ringing or off-hook, refuses the VoIP call.
    if (telephony.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
      LOG.warn("User trying to make outgoing call while already in cell call");
      toaster.show(R.string.call_cell_call_in_progress, Toast.LENGTH_LONG);
      msg = "Active mobile call";
      data = MakeCallActivity.reasonBundle(msg);
      resultReceiver.send(1, data);
      return;
    }

    // These defaults hold unless the account check below raises the allowance to 2 and switches to
    // the maximum-calls message.
    int errorMsg = R.string.call_another_in_progress;
    int allowedCallCount = 1;

    boolean atMaxCalls = false;
    // Any exception here, such as a missing account, leaves the allowance at 1 and the "another in
    // progress" message.
    try {
      MailboxAccountInterface acct = App.activeAccount;

      atMaxCalls = acct.isAtCallLimit();

      if (atMaxCalls || acct.settings().allowsExtraCalls || acct.isInMeeting()) {
        // If any of these is true then the user may have 2 calls.
        allowedCallCount = 2;
        errorMsg = R.string.call_maximum_number_of_calls;
      }
    } catch (Exception e) {
      LOG.error("Failed to check max call count: ", e);
      // If we fail to do this then we will assume that user can have 1 call.
    }


    // A new call is refused once live calls reach the allowance. With an allowance of 1, one
    // existing live call refuses it. The engine's own limit is handled by the 70010 branch below.
    if (allowedCallCount <= getLiveCallCount()) {
      LOG.debug("Already have active call - display toast");
      toaster.show(errorMsg, Toast.LENGTH_LONG);

      msg = "Active VoIP call";
      data = MakeCallActivity.reasonBundle(msg);
      resultReceiver.send(1, data);
      return;
    }

    // The meeting check runs after the count check, so when calls are already at the allowance the
    // count message is shown instead of the meeting message.
    if (inMeeting) {
      LOG.debug("User trying to make call while in meeting.");
      toaster.show(R.string.call_meeting_in_progress, Toast.LENGTH_LONG);

      msg = "Active meeting";
      data = MakeCallActivity.reasonBundle(msg);
      resultReceiver.send(1, data);
      return;
    }

    // Find all the calls and move them to the background.
    List<Call> calls = getCalls();
    // Each answered call is moved behind the new one: ACTIVE becomes HELD_VOIP and HELD_USER
    // becomes HELD_USER_BACKGROUND. A three-way leg keeps its state and only an error is logged.
    LOG.info("Backgrounding all calls: ", calls);
    for (Call call : calls) {
      if (call.hasState(CallState.ACTIVE)) {
        call.setState(CallState.HELD_VOIP);
      } else if (call.hasState(CallState.HELD_USER)) {
        call.setState(CallState.HELD_USER_BACKGROUND);
      } else if (call.hasState(CallState.ACTIVE_THREE_WAY)) {
        // Shouldn't be able to make a new call in a three way call.
        LOG.error("Attempted to put three way call into the background!",
                  new Exception());
      }
    }

    int[] callIdOut = new int[1];
    String[] sipCallIdOut = new String[1];

    // The number is split at the first pause or wait character. For "5550100,,12" postDial is
    // ",,12" and the network part "5550100" is dialled; postDial is empty when there is no such
    // character.
    String postDial = PhoneNumberUtils.extractPostDialPortion(number);
    number = PhoneNumberUtils.extractNetworkPortion(number);

    // Uri.encode escapes characters outside the unreserved set, so a leading '+' becomes "%2B" in
    // the user part of the SIP URI.
    String uri = "sip:" + Uri.encode(number) + "@" + domain;
    // callIdOut and sipCallIdOut are one-slot out-parameters filled in by the engine. callIdOut[0]
    // becomes the tracked call id.
    int result = context.callEngine().makeCall(uri, null, callIdOut, sipCallIdOut);
    if (result == 0) {
      // The call is tracked only when the engine accepts it, with the engine's id as its key and
      // the SIP call id it returned.
      Call call = createCall(callIdOut[0], uri, false, sipCallIdOut[0]);
      // Post-dial digits are kept on the Call as ExtraInfo; nothing is attached when the number
      // had none.
      if ((postDial != null) && (postDial.length() != 0)) {
        call.extraInfo = new ExtraInfo(postDial);
      }
      // Refreshes the UI so the new outgoing call gets its screen, with the calls backgrounded
      // above shown as held.
      updateCallsUi();
      resultReceiver.send(0, null);
    } else {
      // Result 70010 is the engine's own refusal; any other non-zero result is reported as
      // "Unknown" with no toast.
      if (result == 70010) {
        LOG.debug("Run out of calls - display toast");
        // With multi-call enabled the toast shows the number of tracked calls. The early return
        // sends the result here, so the shared send at the end is not reached.
        if (settings.multiCallEnabled) {
          toaster.show(context.getString(R.string.call_ongoing_calls_limit, getCallCount()),
                       Toast.LENGTH_LONG);
          msg = "Active VoIP call";
          data = MakeCallActivity.reasonBundle(msg);
          resultReceiver.send(1, data);
          // Brings the last connected call back to the front, because the loop above already
          // backgrounded it. Other calls are held, not dropped, and the screen is not forced.
          switchToCall(connectedCallId, false, false);
          return;
        }

        LOG.debug("Reached the max call number so can't make another call - display toast");
        toaster.show(errorMsg, Toast.LENGTH_LONG);

        msg = "Active VoIP call";
        data = MakeCallActivity.reasonBundle(msg);
      } else {
        msg = "Unknown";
        data = MakeCallActivity.reasonBundle(msg);
      }
      resultReceiver.send(1, data);
    }
  }

  // Move a call to the background.
  public void backgroundCall(int callId) {
    LOG.info("background call:", callId);
    Call call = getCallById(callId);
    if (call != null) {
      // Uses the same transitions as placeOutgoingCall. A call in any other state, such as
      // unanswered or three-way, is only logged and left unchanged.
      if (call.hasState(CallState.ACTIVE)) {
        call.setState(CallState.HELD_VOIP);
      } else if (call.hasState(CallState.HELD_USER)) {
        call.setState(CallState.HELD_USER_BACKGROUND);
      } else {
        LOG.debug("Unexpected call: ", call);
      }
    } else {
      LOG.debug("Call not found: ", callId);
    }
  }

  // End a call.
  public void hangupCall(int callId) {
    LOG.info("hangup call:", callId);
    Call call = getCallById(callId);
    if (call != null) {
      // Both three-way legs are removed from callsById before the engine is asked to hang up, so
      // later onCallState updates for those ids find no call and return early.
      if (call.callState == CallState.ACTIVE_THREE_WAY) {
        // Hanging up either leg of a merged call hangs up both legs, so stop
        // tracking every three-way leg.
        synchronized (callsById) {
          Iterator<Map.Entry<Integer, Call>> iterator = callsById.entrySet().iterator();
          while (iterator.hasNext()) {
            if (iterator.next().getValue().callState == CallState.ACTIVE_THREE_WAY) {
              iterator.remove();
            }
          }
        }
        // Notifications are rebuilt from the smaller map, with no heads-up and no ringing call id.
        updateCallNotifications(false, -1);
      }

      call.log.info("hangup: ", call);
      // The partner is read before detachMerge, so it is still at hand for the second hangup below
      // whatever detachMerge changes.
      Call partner = call.mergedPartner;
      if (partner != null) {
        call.detachMerge();
      }

      // For a call that is not three-way the entry stays in callsById; it is removed only when
      // onCallState gets a state for which Call.onState allows removal.
      call.callEngine.hangupCall(call.id);

      // Hang up the other side of the merge, if applicable.
      if (partner != null) {
        call.callEngine.hangupCall(partner.id);
      }
    } else {
      LOG.debug("Call not found: ", callId);
    }
  }

  public void dropAllCalls() {
    // The lock is held through every engine hangup. The dropped flag makes a repeated call skip
    // calls it has already hung up, and the entries stay in the map until onCallState removes
    // them.
    synchronized (callsById) {
      LOG.debug("Dropping all calls - number currently active = " + callsById.size());

      for (Call call : callsById.values()) {
        if (!call.dropped) {
          LOG.debug("error => hang up call");
          call.dropped = true;
          context.callEngine().hangupCall(call.id);
        }
      }
    }
  }

  public void hangupAllCalls() {
    // Iterates a copy, because hanging up one three-way leg removes both legs from callsById
    // during the loop.
    for (Call call : getCalls()) {
      hangupCall(call.id);
    }
  }

  public boolean hasLiveCalls() {
    return getLiveCallCount() > 0;
  }

  /**
   * True when any tracked call has engine state 2 or 3. onCallState uses this to choose heads-up
   * notifications and a forced call screen.
   */
  public boolean hasRingingCall() {
    for (Call call : getCalls()) {
      if (call.state == 2 ||
          call.state == 3) {
        return true;
      }
    }
    return false;
  }

  /**
   * Counts tracked calls whose engine state is neither 6 nor 100. For three calls in states 5, 6
   * and 2 the count is 2.
   */
  public int getLiveCallCount() {
    int count = 0;
    for (Call call : getCalls()) {
      if (call.state != 6
          && call.state != 100) {
        count++;
      }
    }

    return count;
  }

  public void onDestroy() {
    LOG.debug("onDestroy");

    // Release any calls still live
    synchronized (callsById) {
      Iterator<Call> iter = callsById.values().iterator();
      while (iter.hasNext()) {
        // Each remaining call is pushed into state 6. The last argument is iter.hasNext(), true
        // for every call except the last one visited. Entries are not removed from callsById here.
        iter.next().onState(6, 0,
                            -1, null, iter.hasNext());
      }
    }

    // Receivers are unregistered so no broadcast reaches this manager after teardown. The two
    // meeting receivers are final and are unregistered but not cleared.
    if (cpuBoundReceiver != null) {
      cpuBoundReceiver.unregister();
      cpuBoundReceiver = null;
    }

    if (videoStateReceiver != null) {
      videoStateReceiver.unregister();
      videoStateReceiver = null;
    }

    if (meetingStateReceiver != null) {
      meetingStateReceiver.unregister(context);
    }

    if (meetingWaitingReceiver != null) {
      meetingWaitingReceiver.unregister(context);
    }

    if (toneGenerator != null) {
      // toneActive is cleared before the generator is released, so the flag never reports a tone
      // on a released generator.
      toneActive = false;
      toneGenerator.stopTone();
      toneGenerator.release();
      toneGenerator = null;
    }

    if (ringbackTone != null) {
      // The native generator is freed here and ownsGenerator is cleared on the Java object, so it
      // no longer counts as owning that handle.
      ringbackTone.stopTone();
      PJSUA.nativePjsTonegenDealloc(ringbackTone.generatorHandle);
      ringbackTone.ownsGenerator = false;
      ringbackTone = null;
    }
  }

  /**
   * Creates the native tone generator once, with the country code from CountryCodes, and returns
   * the cached one afterwards.
   */
  public final PJSUA.PjsTonegen getRingbackTone() {
    if (ringbackTone == null) {
      int countryCode = ServiceLocator.get(CountryCodes.class).countryCode();
      LOG.info("Country code for ringback: ", countryCode);
      long port[] = new long[1];
      long slot[] = new long[1];
      // port and slot are one-slot out-parameters filled in by the native call. They are read only
      // to build the PjsTonegen.
      boolean success = PJSUA.nativePjsTonegenCreate(port, slot);
      PJSUA.log.warn("Created native tonegen: ", success, " port ", port[0],
                     " slot ", slot[0]);
      // On failure the field stays null, so the next call tries to create the generator again and
      // callers must check for null.
      ringbackTone = success ? new PJSUA.PjsTonegen(countryCode, port[0], slot[0]) : null;
      if (!success) {
        PJSUA.log.debug("Failed to create native Tonegen object: ", success);
      }
    }
    return ringbackTone;
  }

  /**
   * Chooses at most one tone from the current calls, in this order: a pending error pip, silence
   * while any call rings, the call-waiting tone, ringback for an unanswered outgoing call, and
   * otherwise silence. Each path returns after setting its tone.
   */
  public final void updateTones() {
    LOG.verbose("begin playCorrectTone");

    if (toneGenerator == null) {
      LOG.warn("No ToneGenerator.  Tones will not play.");
      return;
    }

    // Native ringback is stopped on every pass, and may be created here first, so it keeps playing
    // only if the ringback path below starts it again.
    if (getRingbackTone() != null) {
      ringbackTone.stopTone();
    }

    // If an error tone was requested then play that
    if (errorToneRequested) {
      // errorToneRequested is cleared even when ErrorTones.shouldPlay refuses, so a refused
      // request is dropped, not retried.
      if (ErrorTones.shouldPlay()) {
        LOG.debug("Play error tone");
        toneActive = true;
        toneGenerator.startTone(ToneGenerator.TONE_SUP_PIP);
      }
      errorToneRequested = false;
      return;
    }

    // Don't play a tone while a call is ringing
    boolean found = false;
    // A ringing call silences everything; its own ringing is handled outside this method.
    for (Call call : getCalls()) {
      if (call.isRinging()) {
        LOG.info("Call with ID ", call.id, " currently is ringing");
        found = true;
        break;
      }
    }

    if (found) {
      LOG.debug("A call is ringing - don't play tone");
      toneActive = false;
      toneGenerator.stopTone();
      return;
    }

    // Play waiting tone if there is a call waiting
    found = false;
    for (Call call : getCalls()) {
      if (call.waiting) {
        LOG.info("Call with ID ", call.id, " currently waiting");
        found = true;
        break;
      }
    }
    // A meeting invite waiting while any live call exists also gets the call-waiting tone, even
    // when no call is marked waiting.
    if (found || (hasLiveCalls() && meetingWaiting)) {
      LOG.debug("Play waiting ringback tone");
      toneActive = true;
      toneGenerator.startTone(ToneGenerator.TONE_SUP_CALL_WAITING);
      return;
    }

    // Play ringing tone if there is an outgoing call unanswered
    found = false;
    for (Call call : getCalls()) {
      if (call.isOutgoingUnanswered()) {
        LOG.info("Call with ID ", call.id, " currently outgoing unanswered");
        found = true;
        break;
      }
    }

    if (found) {
      found = false;
      for (Call call : getCalls()) {
        // Any tracked call with incoming media suppresses ringback, not only the unanswered
        // outgoing one.
        if (call.incomingMedia) {
          LOG.info("Call with ID ", call.id, " currently has incoming media");
          found = true;
          break;
        }
      }

      // Never start playing the ringback tone until we have received first
      // media (i.e. at least one packet of audio).
      if (!found) {
        LOG.debug("Play ringing ringback tone");

        // The native ringback uses the country code chosen when it was created. This path sets the
        // tone's playing flag but leaves toneActive as it is.
        if (getRingbackTone() != null) {
          PJSUA.PjsTonegen tone = ringbackTone;
          PJSUA.nativePjsTonegenStartTone(tone.toneId, tone.toneHandle, tone.generatorHandle, 1);
          tone.playing = true;
          return;
        }

        // Only reached when the native generator could not be created; the fallback plays the
        // Android US ringback.
        LOG.warn("No PJSIP tonegen object - default to Android US ringback");

        toneActive = true;
        toneGenerator.startTone(
          ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK);

        return;
      }
    }

    if (toneActive) {
      LOG.debug("Stop any ringback tone");
    }

    // Reached when no tone applies. It always stops the ToneGenerator; toneActive only decides
    // whether the stop is logged.
    toneActive = false;
    toneGenerator.stopTone();
  }

  public void onCallState(int callId, int state, int lastStatus,
                          int lastStatusCode, Bundle extras) {
    // Entry point for engine state updates. Ids not in callsById, such as three-way legs already
    // removed by hangupCall or calls turned away without tracking, are ignored.
    LOG.info("onCallState, id: ", callId, " state: ", state,
             " lastStatus: ", lastStatus);

    Call call = getCallById(callId);
    if (call == null) {
      return;
    }

    if (state == 5) {
      connectedCallId = callId;
    }

    // The count is taken before any removal. Call.onState is told whether this is the only tracked
    // call and returns whether the entry may be dropped.
    int prevCallCount = getCallCount();
    boolean canRemoveCall = call.onState(state, lastStatus, lastStatusCode, extras,
                                         (prevCallCount == 1));
    // startUI is true when something rings and the device is not mobile-only. It is passed on as
    // useHeadsUp, which makes processRemainingCalls skip starting screens and tones and leaves the
    // ringing call to a heads-up notification.
    boolean startUI = hasRingingCall() && !deviceState.isMobileOnly();

    // launchUI forces the call screen to start even while the app is not in the foreground, and
    // only on wifi-only devices with a ringing call.
    boolean launchUI = deviceState.isWifiOnly() && hasRingingCall();

    // With a heads-up, processRemainingCalls also skips tones, so they are only refreshed here
    // when there is no heads-up.
    if (!startUI) {
      updateTones();
    }

    processRemainingCalls(-1, false, startUI, launchUI);

    // Removal happens after the first UI pass, so that pass still saw the ending call.
    if (canRemoveCall) {
      synchronized (callsById) {
        callsById.remove(callId);
        // When one call remains there is no first call left to show as the transfer partner, so
        // singleCallId goes back to -1.
        if (callsById.size() == 1) {
          singleCallId = -1;
        }
        pendingCalls.remove(call);
      }

      // Audio is stopped only when the last tracked call has gone.
      int callCount = getCallCount();
      if (callCount == 0) {
        LOG.debug("No remaining calls");
        context.audioState().stopAudio();
      }
      // The second pass sets callBackground, so a held call left behind is brought to the front or
      // a NoCallsInProgress broadcast is sent.
      processRemainingCalls(-1, true, startUI, false);
    }

    // The remote identity broadcast goes out only when the EXTRA_ID_INFO extra is non-empty and
    // differs from what the call already holds, so repeating the same value sends nothing.
    if (extras != null &&
        extras.getString("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.EXTRA_ID_INFO") != null &&
        extras.getString("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.EXTRA_ID_INFO").length() > 0 &&
        !extras.getString("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.EXTRA_ID_INFO")
          .equals(call.extraIdInfo)) {

      call.extraIdInfo = extras.getString("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.EXTRA_ID_INFO");
      CallEvent changeEvent = CallEvent.EXTRA_REMOTE_IDENTITY_CHANGE;
      Intent intent = new Intent("NotifyPersistentCallEvent")
            .putExtra("CallEvent", changeEvent)
            .putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.EXTRA_ID_INFO",
                      extras.getString("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.EXTRA_ID_INFO"));
      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // Runs on every update for a known call, with heads-up only when startUI was set and this call
    // id as the most recent ringing call.
    updateCallNotifications(startUI, callId);
  }

  // Attempt to merge one live call with one on-hold call.
  public void mergeCalls(int activeCallId, int heldCallId) {
    LOG.info("merge calls: active:", activeCallId, " held: ", heldCallId);
    Call activeCall = getCallById(activeCallId);
    Call heldCall = getCallById(heldCallId);
    if (activeCall != null && heldCall != null) {
      // Only two calls can be merged, so any other tracked call is hung up first, ringing ones
      // included.
      for (Call call : getCalls()) {
        if (call != activeCall && call != heldCall) {
          LOG.debug("Unexpected call: ", call);
          context.callEngine().hangupCall(call.id);
        }
      }

      activeCall.log.info("Merging call: ", activeCall, " with ", heldCall);
      int result = activeCall.callEngine.mergeCalls(activeCall.id, heldCall.id);
      // Only on engine success do both calls become ACTIVE_THREE_WAY and point to each other;
      // hangupCall and markCallHitting rely on this mutual mergedPartner link.
      if (result == 0) {
        activeCall.setState(CallState.ACTIVE_THREE_WAY);
        heldCall.setState(CallState.ACTIVE_THREE_WAY);
        activeCall.mergedPartner = heldCall;
        heldCall.mergedPartner = activeCall;
      }
      // The UI is refreshed even when the merge fails, so the screen shows the calls as the engine
      // left them.
      updateCallsUi();

    } else {
      LOG.debug("Calls not found! active: ", activeCall, " held: ", heldCall);
    }
  }

  // Transfer one live call to another.
  public void transferCall(int activeCallId, int otherCallId) {
    LOG.info("transfer call: active:", activeCallId, " held: ", otherCallId);
    Call activeCall = getCallById(activeCallId);
    Call otherCall = getCallById(otherCallId);
    if (activeCall != null && otherCall != null) {
      // Only asks the engine for an attended transfer; no local call state changes here.
      activeCall.callEngine.attendedCallTransfer(activeCall.id, otherCall.id);
    } else {
      LOG.debug("Calls not found! active: ", activeCall, " held: ", otherCall);
    }
  }

  // Incoming call received
  public void onIncomingCall(Intent intent) {
    LOG.debug("onIncomingCall");
    // CALL_ID defaults to -1 when the extra is missing. That id is still passed to the engine and
    // CallConfig below.
    final int callId = intent.getIntExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.CALL_ID", -1);

    // First pull out the Alert-Info which allows for the auto-answer mode to
    // be selected.
    AlertInfo alertInfo = new AlertInfo(context, context.audioState().routes());
    // Each Alert-Info value is a comma-separated list of key=value parameters. Only the first
    // "info" key is used, and the token before its first ';' picks the mode.
    String[] alertInfoValues = intent.getStringArrayExtra(
      "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.ALERT_INFO");
    if (alertInfoValues != null) {
      for (String info : alertInfoValues) {
        if (info == null) {
          continue;
        }
        try {
          // For "info=X-MSW-client-jumpto;a;b" the key is "info", modes is
          // ["X-MSW-client-jumpto","a","b"], and the whole array goes to setJumpTo. A parameter
          // with no '=' makes split[1] throw, and the catch handles that.
          for (String val : info.split(",")) {
            final String[] split = val.split("=", 2);
            final String key = split[0].trim();

            Object[] logArgs = {key, "::", split[1]};

            if ("info".equals(key)) {
              final String[] modes = split[1].trim().split(";");
              final String mode = modes[0].trim();

              if ("X-MSW-client-jumpto".equals(mode)) {
                alertInfo.setJumpTo(modes);
              } else if ("X-MSW-secondary-invite".equals(mode)) {
                alertInfo.secondary = true;
              }

              break;
            }
          }

        } catch (Exception e) {
          // A value that fails to parse clears autoAnswer and reject, so a malformed header can
          // neither auto-answer nor reject the call. Flags set by earlier values are kept.
          AlertInfo.LOG.error("Exception parsing Alert-Info" + info, e);
          alertInfo.autoAnswer = false;
          alertInfo.reject = false;
        }
      }
    }

    // Now try and display the Diversion phone number if one exists.
    String diversion = intent.getStringExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.DIVERSION");

    DiversionInfo info = null;
    if (diversion != null) {
      // DiversionParser is used only when a DIVERSION extra is present; otherwise info stays null.
      info = new DiversionParser(context, diversion).parse();
    }

    // The diversion is recorded for every incoming call id, as null when there is none, before any
    // rejection below.
    callConfig.recordDiversion(callId, info);

    // Without an active account the call is rejected as not acceptable when cellular use is not
    // allowed, before any other check.
    if (!accountSource.hasActiveAccount()) {
      if (!ServiceLocator.get(CellularStatus.class).isCellularAllowed()) {
        LOG.debug("Incoming call with no wifi and cell not allowed");
        context.callEngine().rejectCallNotAcceptable(callId);
        return;
      }
    }

    if (settings.multiCallEnabled) {
      // Reject the call when the active network isn't allowed
      final NetworkPolicy.Status status = NetworkPolicy.current;
      // The call is allowed when the active network is wifi and wifi is allowed, or it is cellular
      // and cellular is allowed. Any other active network is rejected.
      final boolean networkAllowed = (status.active().isWifi() &&
                                      status.wifiAllowed()) ||
        (status.active().isCellular() &&
         status.cellularAllowed());

      if (!networkAllowed) {
        LOG.debug("Incoming call with no wifi and cell not allowed");
        context.callEngine().rejectCallNotAcceptable(callId);
        return;
      }
    }

    // Auto-answer skips the cellular-call, meeting and call-waiting checks below.
    if (alertInfo.autoAnswer) {
      // The AlertInfo allows us to auto answer this call
      LOG.debug("Auto answer");
      int result = context.callEngine().answerCall(callId, null);
      if (result == 0) {
        // Start the in call UI
        context.startActivity(new Intent(context, InAudioCallActivity.class)
          .putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.CALL_ID", callId)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

        // Track the call
        createCall(
          callId,
          context.callEngine().getRemoteUri(callId),
          true,
          intent.getStringExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.SIP_CALL_ID")
        );
        // Feeds state 2 with status 200 through onCallState, the same path engine updates take, so
        // tones, UI and notifications are updated.
        onCallState(callId, 2,
                    200, -1, null);
      }
      // When the engine refuses to answer, the call is never tracked in callsById.
      return;
    }

    // Reject the call if the alert info asks for it, or if the jump-to and
    // secondary invite markers don't match.
    boolean rejectIfJumpTo = alertInfo.reject;
    // Example: a jump-to marker without the secondary-invite marker rejects the call, and so does
    // secondary without jump-to; both or neither let it continue, unless reject is set.
    rejectIfJumpTo |= alertInfo.jumpToClient && !alertInfo.secondary;
    rejectIfJumpTo |= !alertInfo.jumpToClient && alertInfo.secondary;
    if (rejectIfJumpTo) {
      LOG.debug("reject call because of alert info");
      context.callEngine().rejectCallAsBusy(callId);
      return;
    }

    // Reject the call if there is a cell call in progress
    if (telephony.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
      LOG.debug("reject call because of existing cell call");

      // This Call is never put in callsById. It is turned away as unanswered, recorded in
      // CallTracker with its own flags, and released right away.
      Call call = new Call(context, handler, toneGenerator, callId,
                           context.callEngine().getRemoteUri(callId), true,
                           intent.getStringExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.SIP_CALL_ID"));
      call.setRingingState(false);
      call.turnAwayIfUnanswered();
      ServiceLocator.get(CallTracker.class)
        .track(call.remoteUri, call.mediaInfo, call.callType, call.direction,
               call.getStatusFlag(), call.trackedFlag, false);
      call.release();
      return;
    }

    if (inMeeting) {
      LOG.debug("Reject call because in meeting.");
      // This Call is also left out of callsById, so it gets no UI or tones from this class. It is
      // released once turned away, like the one above.
      Call call = new Call(context, handler, toneGenerator, callId,
                           context.callEngine().getRemoteUri(callId), true,
                           intent.getStringExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.SIP_CALL_ID"));
      call.turnAwayIfUnanswered();
      call.release();
      return;
    }

    // The remote URI is fetched once and used both for the Call and for the trackCall log.
    String remoteUri = context.callEngine().getRemoteUri(callId);

    Call call = new Call(context, handler, toneGenerator, callId,
                         remoteUri, true,
                         intent.getStringExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.SIP_CALL_ID"),
                         intent.getStringExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.EXTRA_ID_INFO"));
    // The call is tracked before the meeting check, so a queued call already counts in
    // getCallCount and answerIncomingCall will later mark it waiting if other calls exist.
    trackCall(call, callId, remoteUri, true);

    synchronized (callsById) {
      // Under the callsById lock, queueing here and the meeting receiver's drain cannot overlap,
      // so a call cannot be queued after the queue was emptied.
      if (meetingWaiting) {
        LOG.debug("Handling meeting invite right now, so handle call later.");
        pendingCalls.push(call);
        return;
      }

      // Runs with the lock held. Java monitors are reentrant, so the nested locks taken by
      // getCallCount and onCallState do not block.
      answerIncomingCall(call);
    }
  }

  public void onCallAction(Intent intent) {
    int callId = intent.getIntExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.CALL_ID", -1);

    // An action for an unknown or missing id (-1) does nothing.
    Call call = getCallById(callId);
    if (call != null) {
      call.onAction();
    }
  }

  public void onMediaButton(KeyEvent keyEvent) {
    int keyCode = keyEvent.getKeyCode();
    // Only the key-up of the hook and play/stop/play-pause keys acts, so one press is handled once
    // and not on both down and up.
    if ((keyEvent.getAction() == KeyEvent.ACTION_UP) &&
        ((keyCode == KeyEvent.KEYCODE_HEADSETHOOK) ||
         (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) ||
         (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) ||
         (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))) {

      for (Call call : getCalls()) {
        boolean unanswered = call.isUnanswered();
        boolean pendingIncoming = call.isPendingIncoming();
        boolean waiting = call.waiting;

        // Every tracked call is handled on the same press. An unanswered call that is not waiting
        // is answered. An answered call that is neither pending incoming nor waiting is hung up.
        // Waiting calls and answered pending-incoming calls are skipped.
        if ((!pendingIncoming || unanswered) && !waiting) {
          if (unanswered) {
            LOG.info("Pick up call using media button:", keyEvent);
            call.callEngine.answerCall(call.id, null);
          } else {
            LOG.info("Hang up call using media button:", keyEvent);
            context.callEngine().hangupCall(call.id);
          }
        } else {
          LOG.info("Ignoring media button for call ", call, " when ",
                   pendingIncoming && !unanswered, " waiting ", waiting,
                   " unanswered ", unanswered);
        }
      }
    }
  }

  public void markCallHitting(int localConnectionId, CallEvent callEvent) {
    LOG.info("Marking call ", localConnectionId,
             " as hitting event: ", callEvent);
    // Single-call events report the persistent-event broadcast and error tone themselves, unlike
    // the per-call passes in markAllCallsHitting.
    markCallHitting(localConnectionId, callEvent, true);
  }

  // Marks all calls as having this call level event
  public void markAllCallsHitting(CallEvent callEvent, String analyticEvent) {
    LOG.info("Marking all calls as hitting event: ", callEvent);
    int numCalls = getCallCount();
    // With no tracked calls nothing happens: no broadcast, no tone and no analytics event.
    if (numCalls > 0) {
      // A persistent event is broadcast once here, not once per call, and requests the error tone.
      if (callEvent.persistentHit) {
        LOG.info("Sending broadcast that we hit CallEvent: ",
                 callEvent);
        Intent persistentHit =
          new Intent("NotifyPersistentCallEvent")
          .putExtra("CallEvent", callEvent);
        LocalBroadcastManager.getInstance(context).sendBroadcast(persistentHit);
        markCallsForErrorTone();
      }
      for (Call call : getCalls()) {
        // Per-call marking passes false, so it adds no further broadcasts or tones; the threshold
        // check still applies to each call.
        markCallHitting(call.id, callEvent, false);
      }
      // One analytics event is sent per invocation, whatever the number of calls marked.
      HashMap<String, Object> params = AnalyticsHelper.paramsFor(context);
      params.put("cid", AnalyticsHelper.cid());
      Analytics.send(analyticEvent, params, null);
    }
  }

  public final int getCallCount() {
    // Locked so the size is read consistently with writers that hold the callsById lock.
    synchronized (callsById) {
      return callsById.size();
    }
  }

  public final List<Integer> getCallIds() {
    synchronized (callsById) {
      // Returns a copy, so callers may loop over it while calls are added or removed.
      return new ArrayList<Integer>(callsById.keySet());
    }
  }

  public List<Call> getCalls() {
    synchronized (callsById) {
      // The copy is taken under the lock; the Call objects in it are shared with the map, not
      // duplicated.
      return new ArrayList<Call>(callsById.values());
    }
  }

  public Call createCall(int callId, String uri,
                         boolean forIncoming, String pjsipCallId) {
    // Builds a Call with no extra identity info and hands it to trackCall, which stores it and
    // returns the same instance.
    Call call = new Call(context, handler, toneGenerator, callId, uri,
                         forIncoming, pjsipCallId);

    return trackCall(call, callId, uri, forIncoming);
  }

  public final void answerIncomingCall(Call call) {
    // Accept the incoming call to the "ringing" state
    int callId = call.id;
    // Sends a provisional answer to the engine, so the caller hears ringing before the user
    // decides.
    context.callEngine().answerCallWrapper(callId, 180, null);

    // The new call is already in callsById, so a count above 1 means another call exists. With one
    // call in progress and this one added the count is 2, and the new call is shown as waiting.
    if (getCallCount() > 1) {
      LOG.debug("More than one call - set new call as waiting");
      // There are multiple calls.  Mark this call as waiting
      call.setWaiting(true);
    }
    // Feeds state 2 with status 180 through onCallState, so UI, tones and notifications follow the
    // same path as engine updates.
    onCallState(callId, 2,
        180, -1, null);
  }

  public Call getCallById(int callId) {
    Call call;
    synchronized (callsById) {
      // The int is boxed for the lookup; an absent id gives null.
      call = callsById.get(callId);
    }
    return call;
  }

  /**
   * If dropOthers is true, drop all the other calls, otherwise put them on hold.
   */
  public void switchToCall(int callId, boolean dropOthers, boolean forceStart) {
    LOG.info("switch to call ", callId);
    Call call = getCallById(callId);

    // Unknown calls, and calls that are no longer live, are ignored without touching the others.
    if (call == null) {
      return;
    }

    if (!call.isLive()) {
      return;
    }

    for (Call other : getCalls()) {
      if (other == call) {
        continue;
      }

      // Each other call is either hung up or moved behind the chosen one. Unanswered calls are
      // never put on hold, so a ringing call keeps ringing.
      if (dropOthers) {
        context.callEngine().hangupCall(other.id);
      } else {
        if (other.isUnanswered()) {
          LOG.info("Call ", other.id, " is unanswered, so not putting it on hold.");
        } else {
          // HELD_USER goes to HELD_USER_BACKGROUND so that it returns to the user's hold; every
          // other answered state goes to HELD_VOIP.
          other.setState(other.hasState(CallState.HELD_USER)
                     ? CallState.HELD_USER_BACKGROUND : CallState.HELD_VOIP);
        }
      }
    }

    if (call.isUnanswered()) {
      LOG.info("Answer switched call: ", call.id, ". Force start activity? ", forceStart);
      Bundle data = new Bundle();
      // Without microphone permission the call is not answered. The bundle flag travels on the
      // call screen intent so that screen can answer once permission is granted.
      if (permissions.isGranted(Permission.MICROPHONE)) {
        call.callEngine.answerCall(call.id, null);
      } else {
        // Mark the permission result for the activity to find
        LOG.info("Not answering ", call.id, " as we don't have microphone permission");
        data.putBoolean("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.ANSWER_ON_PERMISSION_GRANTED", true);
      }
      // Waiting is cleared either way, so getCallUiIntent no longer treats the call as a waiting
      // call.
      call.setWaiting(false);
      processRemainingCalls(-1, false, false, forceStart, data);

    } else {
      CallState newCallState;
      // HELD_USER_BACKGROUND returns to HELD_USER and HELD_VOIP to ACTIVE. A call in any other
      // state is already in front and returns without a UI refresh.
      if (call.hasState(CallState.HELD_USER_BACKGROUND)) {
        newCallState = CallState.HELD_USER;
      } else if (call.hasState(CallState.HELD_VOIP)) {
        newCallState = CallState.ACTIVE;
      } else {
        return;
      }

      call.setState(newCallState);
      processRemainingCalls(-1, false, false, forceStart);
    }
  }

  public void updateCallNotifications(boolean useHeadsUp, int mostRecentRingingCall) {
    updateCallNotifications(useHeadsUp, mostRecentRingingCall, false);
  }

  public void updateCallNotifications(boolean useHeadsUp, int mostRecentRingingCall,
                                      boolean considerBackground) {
    // With calls, the notifier gets a copy of all of them; with none, notifications are cleared
    // and the active notification is dropped.
    if (getCallCount() > 0) {
      context.notifications().show(getCalls(), useHeadsUp,
                                   mostRecentRingingCall,
                                   considerBackground);
    } else {
      // Clear any call state-based notifications if we are not on a call.
      context.notifications().clear();
      context.notifications().activeNotification = null;
    }
  }

  // Update currently showing UI in the light of a call state change.  This might start a call screen,
  // if one wasn't already showing.
  public void processRemainingCalls(long returnToCallTime,
                                    boolean callBackground,
                                    boolean useHeadsUp,
                                    boolean forceStart) {
    // Passes -1 for all three call ids, so the duplicate-screen check in the full overload cannot
    // match a real call id, and null for extras.
    processRemainingCalls(returnToCallTime, callBackground,
                          useHeadsUp, forceStart, null);
  }

  public void processRemainingCalls(long returnToCallTime,
                                    boolean callBackground,
                                    boolean useHeadsUp,
                                    boolean forceStart,
                                    Bundle data) {
    // Passes -1 for the active, held and merged call ids.
    processRemainingCalls(returnToCallTime, callBackground, -1, -1, -1,
                          useHeadsUp, forceStart, data);
  }

  public void processRemainingCalls(long returnToCallTime,
                                    boolean callBackground,
                                    long activeCallId, long heldCallId,
                                    long mergedCallId, boolean useHeadsUp,
                                    boolean forceStart) {
    // Passes null extras.
    processRemainingCalls(returnToCallTime, callBackground, activeCallId, heldCallId,
                          mergedCallId, useHeadsUp, forceStart, null);
  }

  // Update currently showing UI in the light of a call state change.  This might start a call screen,
  // if one wasn't already showing.
  public void processRemainingCalls(long returnToCallTime,
                                    boolean callBackground,
                                    long activeCallId, long heldCallId,
                                    long mergedCallId, boolean useHeadsUp,
                                    boolean forceStart,
                                    Bundle intentExtras) {
    LOG.info("processRemainingCalls: time: ", returnToCallTime,
             " background: ", callBackground, " active: ", activeCallId,
             " held: ", heldCallId, " merged: ", mergedCallId,
             " use headsup notification: ", useHeadsUp,
             " force start activity: ", forceStart, " intent extras: ", intentExtras);

    // getCallUiIntent may turn away an unanswered call while in a meeting, so even this first
    // lookup can change call state.
    Intent intent = getCallUiIntent(returnToCallTime);
    LOG.info("found UI for active call: ", intent);

    // If there wasn't an active call, but there WAS one that we backgrounded,
    // it needs to become the active call now.
    if (intent == null && callBackground) {
      // A call was moved out of the way, such as by a hangup, so a surviving call is brought
      // forward. The caller's activeCallId comes first; otherwise the first call in the copy that
      // is not in state 6 is used.
      Call backgroundedCall = null;
      if (activeCallId != -1) {
        Call call = getCallById((int) activeCallId);
        if ((call != null) && (call.state != 6)) {
          backgroundedCall = call;
        }
      }
      if (backgroundedCall == null) {
        for (Call call : getCalls()) {
          if ((call != null) &&
              (call.state != 6)) {
            backgroundedCall = call;
            break;
          }
        }
      }

      if (backgroundedCall != null) {
        // A waiting call only loses its waiting flag. A HELD_VOIP call becomes ACTIVE, and a
        // HELD_USER_BACKGROUND call returns to HELD_USER.
        if (backgroundedCall.waiting) {
          backgroundedCall.setWaiting(false);
        } else if (backgroundedCall.hasState(CallState.HELD_VOIP)) {
          backgroundedCall.setState(CallState.ACTIVE);
        } else if (backgroundedCall.hasState(CallState.HELD_USER_BACKGROUND)) {
          backgroundedCall.setState(CallState.HELD_USER);
        } else {
          LOG.severe("Unexpectedly found call: ", backgroundedCall);
        }
      }
      // The screen is looked up again so the promoted call can be chosen.
      intent = getCallUiIntent(returnToCallTime);
      LOG.info("found UI for background call: ", intent);
    }

    if (intent != null) {
      if (intentExtras != null) {
        // Carries extras such as the microphone-permission flag from switchToCall onto the screen
        // intent.
        intent.putExtras(intentExtras);
      }
      // It's possible that we're starting the UI for the existing call (e.g.
      // when "mute" is pressed).  Detect this case and don't do it again, since it can
      // upset the call UI.
      boolean duplicateUi = intent.getComponent().getClassName().
        equals(InAudioCallActivity.class.getName()) &&
        intent.getIntExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.CALL_ID", -1) == activeCallId &&
        intent.getIntExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.HELD_CALL_ID", -1) == heldCallId &&
        intent.getIntExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.MERGED_CALL_ID", -1) == mergedCallId;

      // A matching in-call screen is not started twice. The match needs the InAudioCallActivity
      // class and all three ids equal to the caller's. With heads-up on, no screen is started, as
      // the notification stands in.
      if (!duplicateUi && !useHeadsUp) {
        LOG.info("starting activity: ", intent);
        // In the foreground, or when forced, the activity is started. Otherwise it is started only
        // over the lock screen or a screen that is off; with the device unlocked and the screen
        // on, the intent is broadcast locally to any call screen listening.
        if (!foregroundTracker.isForeground() && !forceStart) {
          // Start the activity over the lock screen when the keyguard is on or
          // the screen is off; otherwise broadcast to the visible UI.
          boolean isKeyguardOn;
          if (!deviceState.keyguardManager.isKeyguardLocked()) {
            isKeyguardOn = !deviceState.powerManager.isInteractive();
          } else {
            isKeyguardOn = true;
          }
          if (isKeyguardOn) {
            context.startActivity(intent);
          } else {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
          }
        } else {
          context.startActivity(intent);
        }
      }
    } else if (callBackground) {
      LOG.debug("All calls are no longer in progress from a UI point of view");

      // The state sent is 6 unless some call is neither waiting, unanswered nor live; then the
      // state of the last such call in the copy is sent.
      int callState = 6;
      List<Call> calls = getCalls();
      for (Call call : calls) {
        if (!call.waiting && !call.isUnanswered() && !call.isLive()) {
          callState = call.state;
        }
      }
      Intent noCallsIntent = new Intent("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.NoCallsInProgress")
        .putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.CALL_STATE", callState);
      LocalBroadcastManager.getInstance(context).sendBroadcast(noCallsIntent);
    }

    // With heads-up on, tones and notifications are left to onCallState, which calls updateTones
    // and updateCallNotifications itself.
    if (!useHeadsUp) {
      LOG.debug("Not heads-up - playing tone and clearing old heads-up notifications");
      // We're not using a heads-up notification so we shouldn't have a heads-up
      // still showing for an already answered call.
      updateTones();
      // activeCallId is cast to int for the notifier, so the default -1 stays -1.
      // considerBackground is set on this path.
      updateCallNotifications(false, (int) activeCallId, true);
    }
  }

  // returnToCallTime is passed to the call UI, or the current time if it is -1.
  public Intent getCallUiIntent(long returnToCallTime) {
    // Chooses which call screen fits the live calls and returns its intent, or null when none
    // fits. The ringing and outgoingUnanswered lists are filled apart from the bucket chain and
    // only change the waiting-screen choice and an extra.
    Intent intent = new Intent("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.action.UPDATE_IN_CALL_UI");
    Call call = null;
    Call heldCall = null;
    Call mergedCall = null;
    Class<?> activity = null;

    // Break out calls by state
    int callCount = getCallCount();
    List<Call> ringing = new ArrayList<Call>(callCount);
    List<Call> outgoingUnanswered = new ArrayList<Call>(callCount);
    List<Call> waiting = new ArrayList<Call>(callCount);
    List<Call> backgrounded = new ArrayList<Call>(callCount);
    List<Call> unanswered = new ArrayList<Call>(callCount);
    List<Call> foreground = new ArrayList<Call>(callCount);
    List<Call> threeWay = new ArrayList<Call>(callCount);
    List<Call> all = new ArrayList<Call>(callCount);
    LOG.info("Considering calls: ", getCalls());
    // Each live call falls into one bucket, in this priority: waiting, unanswered, three-way,
    // user-held or in front into foreground, and everything else into backgrounded.
    for (Call entry : getCalls()) {
      // Calls that are not live are left out of every bucket.
      if (entry.isLive()) {
        all.add(entry);
        if (entry.isRinging()) {
          ringing.add(entry);
        }
        if (entry.outgoingUnanswered) {
          outgoingUnanswered.add(entry);
        }
        if (entry.waiting) {
          waiting.add(entry);
        } else if (entry.isUnanswered()) {
          unanswered.add(entry);
        } else if (entry.hasState(CallState.ACTIVE_THREE_WAY)) {
          threeWay.add(entry);
        } else if (entry.hasState(CallState.HELD_USER) || entry.callState.foreground) {
          foreground.add(entry);
        } else {
          backgrounded.add(entry);
        }
      }
    }

    // This branch has a side effect: while in a meeting it turns the unanswered call away. It sets
    // no activity, so null is returned.
    if (inMeeting && !unanswered.isEmpty()) {
      // While in a meeting, the first unanswered call is turned away, and no other bucket is
      // looked at on this pass.
      call = unanswered.get(0);
      call.turnAwayIfUnanswered();

    } else if (!waiting.isEmpty() && ringing.isEmpty()) {
      // A waiting call gets a screen only while nothing rings.
      call = waiting.get(0);
      activity = CallWaitingAnswerLockScreen.class;
      LOG.info("Call: ", call, " is waiting with ", all.size(), " calls active");
      // With one live call left there is nothing to wait behind. For example, when the first call
      // ends, the waiting call gets the single-call answer screen and its waiting flag is cleared.
      if (all.size() > 1) {
        activity = CallWaitingAnswerLockScreen.class;
      } else {
        activity = SingleCallAnswerLockScreen.class;
        call.setWaiting(false);
      }
      intent.putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.CALL_ID", call.id);
      if (!outgoingUnanswered.isEmpty()) {
        LOG.info("There is also an outgoing unanswered call: ", outgoingUnanswered.get(0));
        intent.putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.OUTGOING_UNANSWERED", true);
      }
    } else if (!unanswered.isEmpty()) {
      // A single unanswered call that is not waiting gets the single-call answer screen.
      call = unanswered.get(0);
      LOG.info("Call: ", call, " is unanswered");
      activity = SingleCallAnswerLockScreen.class;
      intent.putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.CALL_ID", call.id);
    } else if (!foreground.isEmpty() || !threeWay.isEmpty()) {
      // A foreground call wins over three-way legs. Only the first backgrounded call is sent as
      // HELD_CALL_ID.
      if (!foreground.isEmpty()) {
        call = foreground.get(0);
        LOG.info("Call ", call, " is active");
        if (!backgrounded.isEmpty()) {
          heldCall = backgrounded.get(0);
          LOG.info(" with held call: ", heldCall);
          intent.putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.HELD_CALL_ID", heldCall.id);
        }
      } else {
        // For a merged call the first leg is the main call and the second is sent as
        // MERGED_CALL_ID; a lone leg is only logged.
        call = threeWay.get(0);
        LOG.info("Call ", call, " is active TWC");
        if (threeWay.size() > 1) {
          mergedCall = threeWay.get(1);
          LOG.info(" with second leg: ", mergedCall);
          intent.putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.MERGED_CALL_ID",
                          threeWay.get(1).id);
        } else {
          LOG.debug("Only one three way call leg! ", getCalls());
        }
      }
      // The in-call screen always gets the call id, whether its remote video is 1, and its engine
      // state.
      intent.putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.CALL_ID", call.id);
      intent.putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.REMOTE_VIDEO",
                      call.remoteVideo == 1);
      intent.putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.CALL_STATE", call.state);

      // Handle call transfers
      if (singleCallId != call.id && singleCallId != -1 &&
          (heldCall != null) && heldCall.id == singleCallId) {
        // The transfer flag is set when the first call (singleCallId) is the held one and a
        // different call is in front. For example, with call 4 tracked first and call 7 in front,
        // holding 4, the flag is set.
        intent.putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.call.CALL_TRANSFER", true);
      }

      activity = InAudioCallActivity.class;
    }

    if (call != null) {
      if (call.extraIdInfo != null) {
        intent.putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.EXTRA_ID_INFO", call.extraIdInfo);
      }
    }

    // Every chosen screen gets the mailbox id, single-top, new-task and no-user-action flags, and
    // a return-to-call time, which is the current time when -1 was passed.
    if (activity != null) {
      intent.putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.MailboxId", MailboxIds.get())
        .setClass(context, activity)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                  Intent.FLAG_ACTIVITY_NEW_TASK |
                  Intent.FLAG_ACTIVITY_NO_USER_ACTION)
        .putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.RETURN_TO_CALL",
                  (returnToCallTime == -1 ? System.currentTimeMillis() : returnToCallTime));
    }

    // A null result also covers the case where only backgrounded calls are live. That lets
    // processRemainingCalls promote one of them when callBackground is set.
    return (activity != null) ? intent : null;
  }

  public void updateCallsUi() {
    // A plain refresh: no background promotion, no heads-up and no forced screen.
    processRemainingCalls(-1, false, false, false);
  }

  public final void markCallsForErrorTone() {
    // If any tracked call is already marked, nothing happens, so the pip plays once for a set of
    // calls. For two calls, the first event marks both and plays; a second event finds the marks
    // and stays silent.
    boolean hasOne = false;
    for (Call call : getCalls()) {
      if (call.errorToneMarked) {
        hasOne = true;
      }
    }

    if (!hasOne) {
      for (Call call : getCalls()) {
        call.errorToneMarked = true;
      }

      // The request is read and cleared by updateTones, which then plays the pip if ErrorTones
      // allows it.
      errorToneRequested = true;
      updateTones();
    }
  }

  public final void markCallHitting(int localConnectionId,
                                    CallEvent callEvent,
                                    boolean shouldUpdateAnalytics) {
    Call call = getCallById(localConnectionId);
    if (call != null) {
      long duration = call.elapsedMs();
      // An event counts only if it comes more than the event's threshold after the last network
      // loss. With lostNetworkTime 30000, an elapsed time of 32000 and a threshold of 5000, the
      // gap of 2000 is too small and the event is ignored.
      if (duration - call.lostNetworkTime > callEvent.threshold) {
        LOG.info("Marking call ", localConnectionId, " as hitting event: ", callEvent);
        // Record call events on both legs of the call if this is merged.
        Call hitCall = getCallById(localConnectionId);
        // Both legs of a merged call record the event, so either leg reports it.
        Call partner = hitCall.mergedPartner;
        if (partner != null) {
          partner.callEvents.add(callEvent);
        }

        hitCall.callEvents.add(callEvent);

        // Some call events also notify the global state.
        if (shouldUpdateAnalytics && callEvent.persistentHit) {
          // Only the single-call path, with shouldUpdateAnalytics true, broadcasts and requests
          // the error tone here.
          LOG.info("Sending broadcast that we hit CallEvent: ",
                   callEvent);
          Intent persistentHit =
            new Intent("NotifyPersistentCallEvent")
            .putExtra("CallEvent", callEvent);
          LocalBroadcastManager.getInstance(context).sendBroadcast(persistentHit);
          markCallsForErrorTone();
        }
      } else {
        LOG.info("Not marking CallEvent ", callEvent, " as hit as event ",
                 "occurred within ", callEvent.threshold, "ms of last " +
                 "network outage after duration ", duration, "ms");
      }
    }
  }

  public Call trackCall(Call call, int callId, String uri,
                        boolean forIncoming) {
    boolean wasEmpty;
    synchronized (callsById) {
      // A duplicate id is only logged; the put below replaces the older Call in that slot.
      if (callsById.keySet().contains(callId)) {
        LOG.severe("new call in slot ", callId, " - but call already exists!");
      }

      LOG.info("Track call with id ", callId, ", uri ", uri,
               ", incoming ", forIncoming);
      // When exactly one call was tracked before this one, its id becomes singleCallId;
      // getCallUiIntent uses it to set the transfer flag.
      if (callsById.size() == 1) {
        singleCallId = callsById.values().toArray(new Call[] {})[0].id;
      }
      callsById.put(callId, call);
      // True only when this is now the only tracked call, which triggers the audio reset below.
      wasEmpty = callsById.size() == 1;
    }

    // Set up attributes for new calls
    context.callEngine().setVideoAllowed(callId, context.audioState().isSpeakerOn());

    // Audio is reset only for the first call, so adding a second call does not disturb the audio
    // of the first.
    if (wasEmpty) {
      context.audioState().resetAudio();
    }

    return call;
  }

  public void patchAllCalls() {
    LOG.debug("Patching all calls");
    // Asks the engine to patch every tracked id, using a copy of the ids.
    for (Integer callId : getCallIds()) {
      context.callEngine().patchCall(callId);
    }
  }

  public static boolean hasVideoCall(final CallManager manager) {
    // True as soon as any tracked call has local or remote video.
    for (final Call call : manager.getCalls()) {
      final boolean hasVideo = call.hasLocalVideo() || call.hasRemoteVideo();
      if (hasVideo) {
        LOG.info("Call with ID ", call.id, " currently has video");
        return true;
      }
    }

    return false;
  }

  /**
   * Handles the CPU-bound broadcast by marking every call with CallEvent.CPU_BOUND, unless a video
   * call is running.
   */
  public class CpuBoundReceiver extends ActionReceiver {
    public CpuBoundReceiver() {
      super("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.call.action.CPU_BOUND");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // While any call has video, CPU-bound reports are ignored, so video calls are never marked
      // CPU-bound.
      final boolean hasVideo = CallManager.hasVideoCall(CallManager.this);
      if (hasVideo) {
        LOG.debug("CPU bound broadcast while video call is in progress");
        // Ignore CPU bound event if we are in a video call
        return;
      }

      // Only the action this receiver registered for is acted on.
      if (action.equals(intent.getAction())) {
        LOG.debug("CPU bound broadcast received - marking call as CPU bound");
        markAllCallsHitting(CallEvent.CPU_BOUND, "Call CPU bound");
      }
    }
  }

  /**
   * Records whether local video was started or stopped on a call, using the call id and the
   * is_video_enabled extra of the video_enabled broadcast.
   */
  public class VideoStateReceiver extends ActionReceiver {
    public VideoStateReceiver() {
      super("video_enabled");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      if (!action.equals(intent.getAction())) {
        return;
      }

      final int id = intent.getIntExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.CALL_ID", -1);
      final Call call = getCallById(id);
      if (call != null) {
        final boolean isVideoEnabled = intent.getBooleanExtra("is_video_enabled", false);

        LOG.info("Received broadcast that local video have been ",
                 (isVideoEnabled ? "started " : "stopped "), "on call with ID ",
                 id);
        // hasVideoCall reads this flag, so turning local video on also stops CPU-bound events from
        // being recorded.
        call.localVideo = isVideoEnabled;
      }
    }
  }

  /**
   * Network-loss events reset each call's baseline for event thresholds, and persistent events are
   * cancelled by a local broadcast.
   */
  public void handleCallEvent(CallEvent callEvent) {
    if (CallEvent.LOST_3G_CONNECTION.equals(callEvent) ||
        CallEvent.LOST_WIFI_CONNECTION.equals(callEvent)) {
      // Update the "lost network time" to the time into the call that the
      // event occurred at.  This prevents the event from hitting existing
      // calls.
      for (Call call : getCalls()) {
        long elapsedMs = call.elapsedMs();
        LOG.info("Lost network connection until after ",
                 elapsedMs, "ms of call with ID ", call.id);
        // Each call stores how far into the call the loss happened; markCallHitting measures event
        // thresholds from this point.
        call.lostNetworkTime = elapsedMs;
      }
    }

    // Any persistent event, the lost-network ones included, is cancelled by broadcast.
    if (callEvent.persistent) {
      LOG.info("Cancelling persistent event: ",
               callEvent);
      Intent i = new Intent("CancelPersistentCallEvent")
        .putExtra("CallEvent", callEvent);
      LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }
  }

  /**
   * Builds the collaborators, the voice-call ToneGenerator and the four receivers; the receivers
   * start getting broadcasts as soon as this constructor registers them.
   */
  public CallManager(AppContext appContext, Handler handler) {
    this.context = appContext;
    this.handler = handler;
    this.toaster = appContext.toaster();
    this.telephony = (TelephonyManager) appContext.getApplicationContext().
      getSystemService(android.content.Context.TELEPHONY_SERVICE);
    this.deviceState = new DeviceState(appContext);
    // Takes the PermissionChecker from ServiceLocator, or builds one from the app context when
    // none is registered.
    this.permissions = ServiceLocator.get(PermissionChecker.class, null, () ->
      new PermissionChecker(appContext));

    try {
      // Plays on the voice-call stream at volume 100, the ToneGenerator maximum. On a
      // RuntimeException the field stays null and updateTones plays nothing.
      toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
    } catch (RuntimeException e) {
      LOG.error("Caught runtime exception initialising ToneGenerator.  " +
                "Probably failed to release() MediaPlayer resources during a previous crash.  " +
                "Tones will not work.", e);
    }

    cpuBoundReceiver = new CpuBoundReceiver();
    cpuBoundReceiver.register();

    videoStateReceiver = new VideoStateReceiver();
    videoStateReceiver.register();

    // Tracks the meeting state carried as a serialized MeetingStatus extra on the meeting-state
    // broadcast.
    meetingStateReceiver = new ContextReceiver(
      "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.meeting.action.MEETING_STATE_CHANGE") {
      @Override
      public void onReceive(Context context, Intent meetingIntent) {
        MeetingStatus status = (MeetingStatus) meetingIntent
          .getSerializableExtra("meeting state");
        // Only the connecting and in-meeting statuses count as in a meeting; any other status, or
        // a missing extra, clears the flag.
        inMeeting = status == MeetingStatus.MEETING_STATUS_CONNECTING ||
          status == MeetingStatus.MEETING_STATUS_INMEETING;
        LOG.info("Meeting state changed, new state ", status,
                 " meeting in progress? ", inMeeting);
      }
    };
    meetingStateReceiver.register(appContext);

    // Tracks whether a meeting invite is waiting, and answers the incoming calls queued meanwhile
    // once it no longer is.
    meetingWaitingReceiver = new ContextReceiver(
      "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.meeting.action.MEETING_WAITING") {
      @Override
      public void onReceive(Context context, Intent meetingIntent) {
        boolean isMeetingWaiting = meetingIntent.getBooleanExtra(
          "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837meeting is waiting", false);
        LOG.info("Meeting waiting, new flag ", isMeetingWaiting, " old flag ", meetingWaiting);

        // A repeat of the current value is ignored, so the queue is drained at most once per
        // change to false.
        if (isMeetingWaiting != meetingWaiting) {
          synchronized (callsById) {
            meetingWaiting = isMeetingWaiting;

            if (!isMeetingWaiting) {
              // If a meeting is no longer waiting to start, process any calls that were waiting
              for (Call call = pendingCalls.poll(); call != null; call = pendingCalls.poll()) {
                // Each queued call is answered under the callsById lock, as onIncomingCall does.
                // With other calls tracked, answerIncomingCall marks it waiting.
                answerIncomingCall(call);
              }
            }
          }

          // Tones follow the new flag either way. The call UI is refreshed only when the invite
          // stops waiting, since queued calls may now ring.
          updateTones();
          if (!isMeetingWaiting) {
            updateCallsUi();
          }
        }
      }
    };
    meetingWaitingReceiver.register(appContext);
  }
}
