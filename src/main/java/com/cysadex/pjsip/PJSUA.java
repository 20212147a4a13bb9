/*
 * Wraps the native pjsua SIP stack for the app. A static block loads the native libraries once and
 * records whether that worked, and getInstance lazily builds one PJSUA whose constructor starts
 * the native layer with a user agent, a data path and audio settings. Most instance methods
 * forward to a private native method, but once destroy() sets mDestroyed they return a neutral
 * value (0, false, null or state 6) without calling native code. The on_* and logging methods turn
 * events into Intents sent to the app broadcaster, the local broadcast manager or AppService, and
 * they also track call connect times and the latest SIP call ID. register() and configure() do
 * nothing until valid PPS data has been set through setPPSData.
 */
package com.cysadex.pjsip;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.R;
import com.cysadex.engine.AppService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import max.AppContext;
import max.AudioInfo;
import max.Call;
import max.CallListener;
import max.CallManager;
import max.ConnectivityMonitor;
import max.CrashReporter;
import max.LogWriter;
import max.Logger;
import max.MosStats;
import max.NetworkState;
import max.PhoneFormatter;
import max.PreferenceStore;
import max.RemoteIdentity;
import max.RtpLogger;
import max.ServiceLocator;
import max.Settings;
import max.SipLogger;
import max.SmsCapability;
import max.Texts;
import max.VoiceFiles;

/**
 * This is the interface to the native library that provides Android with access to the pjsua C
 * subsystem.
 */
public class PJSUA 
{
	/**
	 * Sizes mCallConnectTime, so any call ID passed to getCallConnectTime or on_call_state must be
	 * 0 or 1, or the array access throws ArrayIndexOutOfBoundsException.
	 */
	public final static int MAX_CALLS = 2;

	public final static Logger log = new Logger(PJSUA.class);
	/**
	 * Tag given to the partial wake lock created in the constructor.
	 */
	public static final String WAKE_LOCK_TAG = PJSUA.class.getSimpleName();

	/**
	 * Null until the static block runs. It becomes true when every required library loaded and
	 * false when any of them failed.
	 */
	public static Boolean sInitializationSuccess = null;

	/**
	 * Set by getInstance and cleared by destroy, both holding the PJSUA.class lock.
	 */
	public static PJSUA sInstance = null;
	/**
	 * Declared as a CallListener, but several methods cast it to CallManager, so the listener the
	 * context supplies must be a CallManager.
	 */
	public final CallListener mCallManager;
	public final PowerManager.WakeLock mWakeLock;
	public final AppContext context;
	public final RtpLogger mAudioRtpLogger;
	public final RtpLogger mVideoRtpLogger;
	/**
	 * Once true it stays true; each wrapper checks it before calling native code. Only patchCall,
	 * isDestroyed and configure read it while holding the instance lock.
	 */
	public boolean mDestroyed;
	/// Call connect times in milliseconds since boot, or -1 if the call is not connected.
	public final long[] mCallConnectTime = new long[MAX_CALLS];
	/// The call ID for a call currently being transferred, or an invalid marker value if there are
	/// no transfers.
	public int mTransferringCall = -559035887;
	/// Trusted CA (file) for TLS
	public static final String TRUSTED_CA_FILE = "cacerts.pem";
	/**
	 * Used by transferCall to find the hold announcement played to the transferred party.
	 */
	public final VoiceFiles mVoiceFiles;

	/**
	 * Looked up once per instance. The constructor calls init() on it and on_registration_state
	 * calls onRegistered().
	 */
	public final Settings brandingUtils = ServiceLocator.get(Settings.class);
	@Nullable
	public PPSData ppsData;   // This will be null if PPS data is not set.

	/**
	 * The order matters: each dependency is loaded before pjsua-wrap. Any required library that
	 * fails stops the remaining loads and leaves sInitializationSuccess false.
	 */
	static
	{
		try 
		{
			/* Load STL lib first */
			System.loadLibrary("stlport_shared");

			System.loadLibrary("webrtc_audio_preprocessing");

			/* Load crypto and ssl libs before loading the main pjJni lib. */
			System.loadLibrary("crypto");
			System.loadLibrary("ssl");
			/* Load H264 decoder lib before pjsua_wrap. */
			System.loadLibrary("h264dec");
			/* Load yuv lib before pjsua_wrap. */
			System.loadLibrary("yuv");

			/* The MetaQR library is optional; continue without it if it cannot be loaded. */
			try
			{
				// A failure here is caught locally, so the outer catch never sees it and loading
				// continues with pjsua-wrap.
				System.loadLibrary("MetaQR");
			}
			catch(UnsatisfiedLinkError f)
			{
				log.warn("Failed to load MetaQR native library, proceeding regardless");
			}
			
			/* Load PJSUA lib. */
			System.loadLibrary("pjsua-wrap");

			// Reached only when every required library loaded, whether or not MetaQR did.
			sInitializationSuccess = true;
		}
		catch(UnsatisfiedLinkError e)
		{
			/*
			 * Catch the UnsatisfiedLinkError for when a library cannot be loaded and
			 * record that loading the libraries failed.
			 */
			log.info("Unable to load libraries - possibly unsupported chipset: ", e.getMessage());

			// With this false, the native methods below have no bound implementation.
			sInitializationSuccess = false;
		}
	}

	/**
	 * Builds the wrapper and starts the native stack. It gives AudioDriver the context, creates
	 * the wake lock and the RTP loggers, takes the call listener, builds the user agent,
	 * initialises the shared settings, reads low-latency audio properties and finally calls
	 * nativeInit. getInstance is the shown path that creates it.
	 */
	public PJSUA(@NonNull AppContext context)
	{
		this.context = context;
		AudioDriver.setContext(context);

		/* Create the wakelock */
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);

		mAudioRtpLogger = context.createRtpLogger(RtpLogger.Type.Audio);
		mVideoRtpLogger = context.createRtpLogger(RtpLogger.Type.Video);

		/* Init PJSUA */
		File filesDir = context.getFilesDir();

		// Directory passed to the native layer as its data file path.
		File libDir = new File(filesDir, "../lib/");
		// Cleared before any native call so that the wrappers are active as soon as construction
		// finishes.
		mDestroyed = false;

		mVoiceFiles = new VoiceFiles(context); // store for later use

		mCallManager = context.getCallListener();

		String userAgent = getSIPUserAgent();

		String dataFilePath = libDir.getAbsolutePath();

		brandingUtils.init();

		/* Set audio device and driver types */
		AudioInfo.log.debug("Use ", "AudioDriver", " ", Build.MANUFACTURER, " (", Build.DEVICE, ") SDK V",
			    Build.VERSION.SDK_INT);

		// -1 leaves the native layer on its default. It is replaced only when the device reports
		// low-latency support; for example, a reported value of 192 frames is passed on as 192.
		int outputBufferSize = -1;  //Default buffer size.
		AudioInfo.Device device = AudioInfo.getDevice();
		if (device != null && device.isLowLatencySupported())
		{
			outputBufferSize = AudioInfo.getIntProperty(context, "android.media.property.OUTPUT_FRAMES_PER_BUFFER");
		}
		int outputSamplingRate = -1;  // Default sampling rate.
		// The device is read again with the same test, so the sample rate follows the same rule as
		// the buffer size.
		device = AudioInfo.getDevice();
		if (device != null && device.isLowLatencySupported())
		{
			outputSamplingRate = AudioInfo.getIntProperty(context, "android.media.property.OUTPUT_SAMPLE_RATE");
		}

		// By the native parameter names, this enables echo cancellation, turns hardware
		// implementations off, sets 60 ms between rings, a 60 ms change period, mic gain 200 and
		// tracker frequency 2500, and lets the stack continue on missing headers.
		nativeInit(userAgent, dataFilePath, true, false, outputBufferSize, outputSamplingRate, 60, 60, 200, 2500, true);
	}

	/**
	 * Holds the handles of one native tone and its generator. playing decides whether stopTone
	 * must call native code, and ownsGenerator decides whether finalize frees the generator.
	 */
	public static class PjsTonegen 
	{
		public final int toneId;
		public final long toneHandle;
		public final long generatorHandle;
		public boolean playing;
		public boolean ownsGenerator;

		/**
		 * Starts stopped and owning the generator; clear ownsGenerator to keep finalize from
		 * freeing it.
		 */
		public PjsTonegen(int toneId, long toneHandle, long generatorHandle) 
		{
			this.toneId = toneId;
			this.toneHandle = toneHandle;
			this.generatorHandle = generatorHandle;
			this.playing = false;
			this.ownsGenerator = true;
		}

		/**
		 * Safe to call repeatedly, because the native stop runs only while playing is true and
		 * playing is then cleared.
		 */
		public void stopTone() 
		{
			log.verbose("Stop playing tone (already playing? : ", playing, ")");

			if (playing) 
			{
				PJSUA.nativePjsTonegenStopTone(toneHandle, generatorHandle);
				playing = false;
			}
		}

		/**
		 * Runs whenever the garbage collector finalizes the object, so a generator it owns is
		 * freed at an unspecified time after the last reference goes.
		 */
		@Override
		public void finalize() throws Throwable 
		{
			if (ownsGenerator) 
			{
				PJSUA.nativePjsTonegenDealloc(generatorHandle);
			}
			super.finalize();
		}
	}

	/**
	 * Joins one of two fixed prefixes, chosen by settings.rhino, with the app version, then adds
	 * the brand suffix after a space. A version of 5.2 with suffix X gives prefix + "5.2 X"; a
	 * blank suffix adds nothing, so no trailing space appears.
	 */
	@NonNull
	public static String getSIPUserAgent()
	{
        Settings settings = ServiceLocator.get(Settings.class);

        StringBuilder ua = Texts.builder("");
        if (settings.rhino)
        {
            ua.append("Rhino Client Android ");
        }
        else
        {
            ua.append("Accession Android ");
        }

        String userAgent = Texts.builder(ua.toString()).append(settings.getVersion()).toString();

        String uaSuffix = settings.resources.getString(R.string.BRAND_SIP_USER_AGENT_SUFFIX);
		if (!Texts.isBlank(uaSuffix))
		{
			userAgent = Texts.concat(userAgent, " ", uaSuffix);
		}

        return userAgent;
	}

	/**
	 * Holds the instance lock that destroy takes while it sets mDestroyed, so the check and the
	 * native call cannot interleave with that flag change.
	 */
	public synchronized void patchCall(int callId)
	{
		if (!mDestroyed)
		{
			log.debug("Patching call ", callId);
			nativePatchCall(callId);
		}
	}

	/**
	 * Asks the call manager for a ringing call rather than the native stack, so it still answers
	 * after destroy.
	 */
	public boolean isIncomingCall()
	{
		return ((CallManager) mCallManager).hasRingingCall();
	}

	/**
	 * Returns null when the stack is destroyed or native code reports no URI. Otherwise
	 * RemoteIdentity pulls the number out of the URI.
	 */
	@Nullable
	public String getRemoteNumber(int callId) 
	{
		String remoteUri = getRemoteUri(callId);
		return (remoteUri != null) ? new RemoteIdentity(context, remoteUri).number : null;
	}

	public int unmergeCall(int callId)
	{
		return mDestroyed ? 0 : nativeUnmergeCall(callId);
	}

	/**
	 * True means only that the request reached native code, not that the call is now held. False
	 * is returned only after destroy.
	 */
	public boolean setHold(int callId, boolean hold)
	{
		boolean held;
		if (!mDestroyed)
		{
			nativeSetHold(callId, hold);
			held = true;
		}
		else
		{
			held = false;
		}
		return held;
	}

	public int setMute(int callId, boolean mute)
	{
		return mDestroyed ? 0 : nativeSetMute(callId, mute);
	}

	public boolean isMute(int callId)
	{
		return !mDestroyed && nativeIsMute(callId);
	}

	public boolean isHeld(int callId)
	{
		return !mDestroyed && nativeIsHeld(callId);
	}

	public boolean isUserHeld(int callId)
	{
		return !mDestroyed && nativeIsUserHeld(callId);
	}

	public int mergeCalls(int subCall, int heldCall)
	{
		return mDestroyed ? 0 : nativeMergeCalls(subCall, heldCall);
	}

	/**
	 * xcallId and xsipCallId are out-arrays that native code fills. Only a result of 0 stores the
	 * new SIP call ID. The OirEnabled preference is passed as showMyNumber, with ICE off and no
	 * PID URIs. After destroy it returns 0 without calling native code.
	 */
	public int makeCall(String remoteUri, @Nullable Object xmainIntent, int[] xcallId, String[] xsipCallId)
	 {
		int rc = 0;
		if(!mDestroyed)
		{
			rc = nativeMakeCall(remoteUri, xmainIntent, xsipCallId, xcallId, false,
					PreferenceStore.getBoolean("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.OirEnabled", false),
					null, null);
			if(rc == 0)
			{
				storeSipCallId(xsipCallId[0]);
			}
		}
		return rc;
	}

	/**
	 * Resets only when callId is the call being transferred, so clearing some other call leaves a
	 * running transfer marked.
	 */
	public void clearTransferringState(int callId)
	{
		if (mTransferringCall == callId)
		{
			mTransferringCall = -559035887;
		}
	}

	public boolean isTransferringCall(int callId)
	{
		return mTransferringCall == callId;
	}

	@Nullable
	public String getRemoteUri(int callId)
	{
		return mDestroyed ? null : nativeGetRemoteUri(callId);
	}	

	/**
	 * Requires both that PPS data has been set and that it reports itself valid.
	 */
	private boolean haveValidPPSData()
	{
		return isPPSDataConfigured() && ppsData.isValid();
	}

	// This is only valid if we have PPS data.
	private boolean isPPSDataConfigured()
	{
		return ppsData != null;
	}

	/**
	 * False when no PPS data is set, which makes rejectCallNotBusy fall back to 486.
	 */
	private boolean declineOnReject()
	{
		return isPPSDataConfigured() && ppsData.sendDeclineOnCallRejection;
	}

	public void setPPSData(PPSData ppsData)
	{
		this.ppsData = ppsData;
	}

	public String getPendingDtmfTone(int callId)
	{
		return null;
	}

	/**
	 * The time is stamped before the checks, so msSinceLastRegisterCall measures attempts,
	 * including those skipped because the stack is destroyed or the PPS data is invalid (which
	 * return 0).
	 */
	public int register(boolean newRegistration)
	{
		mLastRegisterCallTime = SystemClock.elapsedRealtime();
		return (!mDestroyed && haveValidPPSData()) ? nativeRegister(newRegistration) : 0;
	}

	/**
	 * For example, a register() at 10000 ms since boot and a call now at 12500 ms gives 2500.
	 * Before any register() the field is 0, so the result is the time since boot.
	 */
	public long msSinceLastRegisterCall()
	{
		return SystemClock.elapsedRealtime() - mLastRegisterCallTime;
	}

	public int unregister()
	{
		return mDestroyed ? 0 : nativeUnregister();
	}

	public int stopRegistering()
	{
		return mDestroyed ? 0 : nativeStopRegistering();
	}

	public void setVideoAllowed(int callId, boolean allowed)
	{
		if (!mDestroyed)
		{
			nativeSetVideoAllowed(callId, allowed);
		}
	}

	public void setCallVideoEnabled(int callId, boolean enabled)
	{
		if (!mDestroyed)
		{
			nativeSetCallVideoEnabled(callId, enabled);
		}
	}

	public void doAudioProcessing(boolean doAudioProcessing)
	{
		if (!mDestroyed)
		{
			nativeDoAudioProcessing(doAudioProcessing);
		}
	}

	public int activeCallCount()
	{
		return mDestroyed ? 0 : nativeActiveCallCount();
	}

	/**
	 * Comes from the call manager, not the native count that activeCallCount returns.
	 */
	public List<Call> getActiveCalls()
	{
		return ((CallManager) mCallManager).getCalls();
	}

	/**
	 * Gives -1 when the call is not connected and 0 before any state event, because that is the
	 * array's default. callId must be below MAX_CALLS.
	 */
	public long getCallConnectTime(int callId)
	{
		return mCallConnectTime[callId];
	}

	public int getCallRemoteVideo(int callId)
	{
		return mDestroyed ? 0 : nativeGetCallRemoteVideo(callId);
	}

	// A destroyed stack reports every call as DISCONNECTED.
	public int getCallState(int callId)
	{
		return mDestroyed ? 6 : nativeGetCallState(callId);
	}

	/**
	 * Native code fills stats; addCallStats treats 0 as success. After destroy it also returns 0
	 * and leaves stats as they were constructed.
	 */
	public int getCallStats(int callId, CallMediaStats stats)
	{
		return mDestroyed ? 0 : nativeGetCallStats(callId, stats);
	}

	public int setMetaQRSettings(boolean isEnabled, int agWidth, int agHeight)
	{
		// alwaysPerformQR is fixed to false.
		return mDestroyed ? 0 : nativeSetMetaQRSettings(isEnabled, agWidth, agHeight, false);
	}

	/**
	 * 200 is the SIP OK status.
	 */
	public int answerCall(int callId, Object mainIntent)
	{
		return answerCallWrapper(callId, 200, mainIntent);
	}

	/**
	 * Video answering is always off, and the TirEnabled preference is passed as suppressCallIds.
	 * Returns 0 without answering after destroy.
	 */
	public int answerCallWrapper(int callId, int statusCode, Object mainIntent)
	{
		return !mDestroyed
				? nativeAnswerCall(callId, statusCode, mainIntent, false,
						PreferenceStore.getBoolean("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.TirEnabled", false))
				: 0;
	}

	public int attendedCallTransfer(int currentCallId, int transferCallId)
	{
		return mDestroyed ? 0 : nativeAttendedCallTransfer(currentCallId, transferCallId);
	}

	private int rejectCallWithRspCode(int callId, int statusCode)
	{
		// Uses the same TirEnabled preference as answering, passed as the last argument.
		return !mDestroyed
				? nativeRejectCall(callId, statusCode, false,
						PreferenceStore.getBoolean("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.TirEnabled", false))
				: 0;
	}

	public int rejectCallAsBusy(int callId)
	{
		// 486 is SIP Busy Here.
		return rejectCallWithRspCode(callId, 486);
	}

	public int rejectCallNotAcceptable(int callId)
	{
		// 488 is SIP Not Acceptable Here.
		return rejectCallWithRspCode(callId, 488);
	}

	// Reject with 603 Decline if the PPS data asks for it, otherwise 486 Busy Here.
	public int rejectCallNotBusy(int callId)
	{
		return rejectCallWithRspCode(callId, declineOnReject() ? 603 : 486);
	}

	/**
	 * Always returns 0, whether or not the digits were sent.
	 */
	public int sendDTMF(int callId, @Nullable String digits)
	{
		if (!mDestroyed)
		{
			nativeSendDtmfRfc2833(callId, digits);
		}
		return 0;
	}

	public int sendIm(byte[] body, String messageId, String peer, String contentType, String inReplyTo)
	{
		// Joins peer and messageId with "/", so "sip:a@b" and "42" become "sip:a@b/42".
		// on_im_status splits this key on "/", so the two parts survive only when the peer has no
		// "/".
		return !mDestroyed ? nativeSendIm(body, Texts.concat(peer, "/", messageId), contentType, inReplyTo) : 0;
	}

	public int transferCall(int callId, @Nullable String number)
	{
		String sipUri = Texts.builder("sip:", number, "@").append(ppsData.domain).toString();
		log.debug("transferCall to ", sipUri);

		// Play the hold announcement to the transferred party unless the call is muted.
		String[] holdFiles;
		// Besides a muted call, an empty path list also sends null, so native code gets either
		// real paths or nothing.
		if (isMute(callId) || (holdFiles = mVoiceFiles.getPaths(new int[]{R.raw.please_hold}, true)).length == 0)
		{
			holdFiles = null;
		}
		// Marks the transfer before the native call, and clearTransferringState undoes it.
		mTransferringCall = callId;
		return !mDestroyed ? nativeTransferCall(callId, sipUri, holdFiles) : 0;
	}

	public void sleep()
	{
		// The check prevents releasing a lock that is not held, which PowerManager rejects with an
		// exception.
		if (mWakeLock.isHeld())
		{
			mWakeLock.release();
		}
	}

	public void wakeup()
	{
		log.info("wakeup for 5s");
		// The timed acquire releases itself after 5000 ms, even if sleep() is never called.
		mWakeLock.acquire(5000L);
	}

	public int destroy()
	{
		log.info("Destroying PJSUA");
		// The flag is set under the instance lock, and the static instance is cleared under the
		// class lock that getInstance() uses. nativeDestroy runs after the locks are released.
		synchronized (this)
		{
			mDestroyed = true;
			synchronized (PJSUA.class)
			{
				sInstance = null;
			}
		}
		// After this, getInstanceOrNull returns null and the next getInstance builds a new PJSUA
		// and calls nativeInit again.
		return nativeDestroy();
	}

	/**
	 * JNI methods bound from the libraries loaded in the static block. The instance methods are
	 * reached only through the wrappers above, which check mDestroyed.
	 */
	private native int nativeSetNetworkInfo(String state, String typeName);

	private native void nativeSetVideoAllowed(int callId, boolean allowed);

	private native int nativeSetMetaQRSettings(boolean isEnabled, int agWidth, int agHeight, boolean alwaysPerformQR);

	private native String nativeGetRemoteUri(int callId);

	private native int nativeMakeCall(String serverUrl, @Nullable Object xmainIntent, String[] xsipCallId, int[] xcallId, boolean xuseICE, boolean xshowMyNumber, String pidUriToMakeCallTo, String pidUriOfCallingBinding);

	private native void nativePatchCall(int callId);

	private native int nativeMergeCalls(int subCall, int heldCall);

	private native int nativeUnmergeCall(int callId);

	private native boolean nativeIsHeld(int callId);

	private native void nativeSetHold(int callId, boolean hold);

	private native int nativeSetMute(int callId, boolean mute);

	private native boolean nativeIsMute(int callId);

	private native int nativeHangupCall(int callId);

	private native int nativeTransferCall(int callId, String sipUri, String[] dictionary);

	private native int nativeAttendedCallTransfer(int currentCallID, int transferCallID);

	private native void nativeDoAudioProcessing(boolean aDoAudioProcessing);

	private native boolean nativeIsUserHeld(int callId);

	private native int nativeGetCallRemoteVideo(int callId);

	private native int nativeInit(String xuserAgent, String xdataFilePath, boolean xenableEchoCancellation, boolean xuseHardwareImplementations, int xnativeNxtOutputBufferSize, int xnativeNxtOutputBufferSampleOutRate, int xavsIncomingCallMaxMsBetweenRings, int xavsIncomingCallChangePeriodMs, int avsMicGain, int avsTrackerFreq, boolean xshouldContinueOnMissingHeaders);

	private native int nativeConfigure(String xtrustedCaFile, String tlsClientCertFile, String networkType);

	private native int nativeDestroy();

	private native void nativeSetCallVideoEnabled(int callId, boolean enabled);

	public static native boolean nativePjsTonegenCreate(long[] dest, long[] outh);

	public static native void nativePjsTonegenDealloc(long generatorHandle);

	public static native void nativePjsTonegenStartTone(int toneId, long toneHandle, long generatorHandle, int flags);

	public static native void nativePjsTonegenStopTone(long toneHandle, long generatorHandle);

	private native int nativeGetCallState(int callId);

	private native int nativeAnswerCall(int callId, int statusCode, Object mainIntent, boolean xanswerVideoAllowed, boolean xsuppressCallIds);

	private native int nativeRejectCall(int callId, int statusCode, boolean code, boolean callServerCalling);

	private native int nativeRegister(boolean newRegistration);

	private native int nativeUnregister();

	private native int nativeStopRegistering();

	private native int nativeSendIm(byte[] body, String peerAndMessageId, String contentType, String inReplyTo);

	private native int nativeSendDtmfRfc2833(int callId, String digits);

	private native int nativeGetCallStats(int callId, CallMediaStats out);

	private native int nativeActiveCallCount();

	private native int nativeEnableMidcallKeepAlive(boolean enable);

	private native boolean nativeIsIdInfoWithheld(int callId);

	private native String nativeGetExtraIdInfo(int callId);

	@NonNull
	public static synchronized PJSUA getInstance(@NonNull AppContext context) {
        if (sInstance == null) {
            sInstance = new PJSUA(context);
        }
        return sInstance;
    }

    @Nullable
    public static synchronized PJSUA getInstanceOrNull() {
        // Hides an instance that is already destroyed, so callers of this method never touch a
        // dead stack.
        return sInstance != null && !sInstance.mDestroyed ? sInstance : null;
    }

    public static boolean isSuccessfullyInitialized()
	{
		// Unboxes the static flag set by the static block.
		return sInitializationSuccess;
	}

	public static boolean isActiveCall()
	{
		// Same answer as isActiveCallSilent, plus a debug log line.
		boolean activeCall = isActiveCallSilent();
		log.debug("Is active call: ", activeCall);
		return activeCall;
	}

	public static boolean isActiveCallSilent()
	{
		PJSUA pjsua = getInstanceOrNull();
		// False when there is no live instance. Otherwise the call manager decides.
		return pjsua != null && pjsua.isActiveCallInternal();
	}

	private boolean isActiveCallInternal()
	{
		return mCallManager != null && ((CallManager) mCallManager).hasLiveCalls();
	}

	public static boolean isCallStateAlive(int state)
	{
		// True for states 1 to 5, CALLING through CONFIRMED as callStateToString names them. 0
		// (NULL), 6 (DISCONNECTED), 100 and any other value are not alive.
		return state == 1 || state == 2 || state == 3 || state == 4 || state == 5;
	}

	private boolean isConnected()
	{
		return ServiceLocator.get(ConnectivityMonitor.class).isConnected();
	}

	private boolean isWifi()
	{
		NetworkInfo info = ServiceLocator.get(ConnectivityMonitor.class).getActiveNetworkInfo();
		// A null active network counts as not Wi-Fi.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private boolean isAbleToReceiveSmsOverSip()
	{
		return SmsCapability.canReceiveOverSip(context);
	}

	private boolean publishVqmStats()
	{
		// isIms always returns false, so this always returns true.
		return !isIms();
	}

	public int enableMidcallKeepAlive(boolean enable)
	{
		return mDestroyed ? 0 : nativeEnableMidcallKeepAlive(enable);
	}

	public synchronized boolean isDestroyed() 
	{
		return mDestroyed;
	}

	/**
	 * Returns the native extra identity wrapped in a direction-specific string resource, or a
	 * withheld message when native code says the identity is withheld, or null when it is neither
	 * or the stack is destroyed.
	 */
	private String getExtraIdInfo(int callId, boolean incoming)
	{
		String extraInfo = null;
		if(!mDestroyed)
		{
			extraInfo = nativeGetExtraIdInfo(callId);

			if (extraInfo != null && extraInfo.length() != 0)
			{
				/*
				 * extraInfo either represents a URI or a number.
				 * Format a plain number for display.
				 */
				if (!extraInfo.matches(".*[^0-9+*#,; ()-].*"))
				{
					// The pattern matches any character outside digits, + * # , ; space ( ) and -.
					// So "+1 (555) 010-0000" is formatted as a number, while "sip:x@y" is left as
					// it is.
					extraInfo = ServiceLocator.get(PhoneFormatter.class).format(extraInfo);
				}
				extraInfo = context.getString(incoming? R.string.extra_identity_prefix_incoming : R.string.extra_identity_prefix, extraInfo);
			}
			else if (nativeIsIdInfoWithheld(callId))
			{	
				extraInfo = context.getText(incoming? R.string.extra_identity_info_withheld_incoming
						: R.string.extra_identity_info_withheld).toString();
			}
		}
		return extraInfo;
	}

	public int configure()
	{
		synchronized (this)
		{
			// Runs under the instance lock that destroy takes to set mDestroyed. It passes the CA
			// path (which may be null), an empty client certificate and a description of the
			// current network.
			return !mDestroyed && haveValidPPSData()
					? nativeConfigure(getTrustedCaFilePath(), "", NetworkState.describe(context))
					: 0;
		}
	}

	@Nullable
	private String getTrustedCaFilePath()
	{
		// Copy the trusted CA file out of the assets the first time it is needed.
		if (!context.getFileStreamPath(TRUSTED_CA_FILE).exists())
		{
			// try-with-resources closes both streams, even when copying fails.
			try (InputStream is = context.getAssets().open(TRUSTED_CA_FILE);
				 OutputStream os = context.openFileOutput(TRUSTED_CA_FILE, Context.MODE_PRIVATE))
			{
				int n;
				// read returns -1 at end of stream, and only the n bytes actually read are written
				// each time.
				byte[] buf = new byte[8196];
				while ((n = is.read(buf)) != -1)
				{
					os.write(buf, 0, n);
				}
			}
			catch (IOException e)
			{
				// On failure the method logs, removes any partly written file and falls through,
				// so it returns null and the next call copies again.
				log.warn("Failed to copy out trusted CA info", e);
				context.deleteFile(TRUSTED_CA_FILE);
			}
		}

		// Null only when the file still does not exist after the copy attempt.
		return context.getFileStreamPath(TRUSTED_CA_FILE).exists()
				? context.getFileStreamPath(TRUSTED_CA_FILE).getAbsolutePath()
				: null;
	}

	/**
	 * Broadcasts state 100 (LOCAL_HANGUP) with call stats before nativeHangupCall runs, so the
	 * stats are read while the call still exists. The broadcast is sent even after destroy, when
	 * the native hangup is skipped.
	 */
	public int hangupCall(int callId)
	{
		//Let any listeners know that the call will soon be ending
		Intent intent = new Intent("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.action.CALL_STATE")
				.putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.CALL_ID", callId)
				.putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.CALL_STATE", 100);
		addCallStats(intent, callId);
		this.context.broadcaster.send(intent);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		return mDestroyed ? 0 : nativeHangupCall(callId);
	}

	/**
	 * Uses the same state codes as isCallStateAlive and getCallState, plus 100 for the local
	 * hangup that hangupCall broadcasts.
	 */
	public static String callStateToString(int state)
	{
		final String result;
		switch (state)
		{
			case 0:   result = "NULL"; break;
			case 1:   result = "CALLING"; break;
			case 2:   result = "INCOMING"; break;
			case 3:   result = "EARLY"; break;
			case 4:   result = "CONNECTING"; break;
			case 5:   result = "CONFIRMED"; break;
			case 6:   result = "DISCONNECTED"; break;
			case 100: result = "LOCAL_HANGUP"; break;
			default:  result = "UNKNOWN(" + state + ")"; break;
		}
		return result;
	}

	/**
	 * Records the connect time, builds a CALL_STATE Intent, adds media stats when the call is
	 * disconnected, stores the SIP call ID, then sends the Intent both to the app broadcaster and
	 * to the local broadcast manager.
	 */
	public void on_call_state(int callId, String sipCallId, int state, int lastStatus, int remoteVideo, int durationSecs, boolean callCompletedElsewhere)
	{
		log.debug("on_call_state ", callId, " ", state,
				" remoteVideo ", remoteVideo,
				" duration ", durationSecs,
				" callCompletedElsewhere ", callCompletedElsewhere);

		// CONFIRMED: work back from the reported duration to the connect time
		if (state == 5)
		{
			// Derives when the call connected. At 100000 ms since boot with a 30 s duration, this
			// gives 70000.
			mCallConnectTime[callId] = SystemClock.elapsedRealtime() - (durationSecs * 1000);
		}
		else
		{
			// -1 marks the call as not connected (before CONFIRMED, or DISCONNECTED), matching the
			// field's documented meaning.
			mCallConnectTime[callId] = -1;
		}

		((CallManager) mCallManager).getCallById(callId);

		Intent intent = new Intent("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.action.CALL_STATE")
					.putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.CALL_ID", callId)
					.putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.CALL_STATE", state)
					.putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.LAST_STATUS", lastStatus)
					.putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.REMOTE_VIDEO", remoteVideo)
					.putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.CALL_DURATION", durationSecs);
		// The extra appears only when the flag is true, so receivers see it as either absent or
		// true.
		if (callCompletedElsewhere)
		{
			intent.putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.EXTRA_CALL_COMPLETED_ELSEWHERE", callCompletedElsewhere);
		}
		// DISCONNECTED
		if (state == 6)
		{
			addCallStats(intent, callId);
		}
		storeSipCallId(sipCallId);
		// Send the event both targetted at the specific receiver (for the engine),
		// and to anyone who has registered for it on the global broadcast manager
		// (e.g. the call activity)
		this.context.broadcaster.send(intent);
		LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
	}

	/**
	 * Attaches call media stats to an intent to be broadcast.
	 * @param intent Intent to be broadcast
	 * @param callId callId in pjsua
	 */
	private void addCallStats(Intent intent, int callId)
	{
		// Stats are attached only when getCallStats returns 0; otherwise the Intent goes out
		// without them.
		CallMediaStats stats = new CallMediaStats();
		if(getCallStats(callId,stats) == 0)
		{
			intent.putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.CALL_STATS", stats);
		}
	}

 	public void on_media_state(int callId, int stateOfTheCall, int direction)
	{
		// Unlike call state, media state goes only to the app broadcaster and not to the local
		// broadcast manager.
		Intent intent = new Intent("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.action.MEDIA_STATE")
				.putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.CALL_ID", callId)
				.putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.MEDIA_DIR", direction)
				.putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.MEDIA_STATE", stateOfTheCall);
		this.context.broadcaster.send(intent);
	}
	
	/**
	 * ppsData must be set. LATEST keeps the diversion argument, FIRST replaces it with diversions,
	 * and any other setting sends null.
	 */
	public void on_incoming_call(int xcallId, String xsipCallId, String[] alertInfo, String diversion, String diversions)
	{
		log.debug("on_incoming_call ", xcallId);

		//Determine whether to use the first or the latest diversion - null if neither is configured
		PPSData.Redirection redirectionToDisplay = ppsData.redirectionToDisplay;
		if(redirectionToDisplay != PPSData.Redirection.LATEST)
		{
			diversion = redirectionToDisplay == PPSData.Redirection.FIRST ? diversions : null;
		}

		Intent intent = new Intent("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.action.INCOMING_CALL")
				.putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.ALERT_INFO", alertInfo)
				.putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.DIVERSION", diversion)
				.putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.CALL_ID", xcallId)
				.putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.SIP_CALL_ID", xsipCallId);
		this.context.broadcaster.send(intent);

		storeSipCallId(xsipCallId);
	}

	public void on_registration_state(int regState, boolean isRegistered, int proxyIndex, int expirationTimeSeconds)
	{
		log.debug("on_registration_state ", regState, " proxy index ", proxyIndex, " expiration ", expirationTimeSeconds);

		Intent intent = new Intent("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.action.REG_STATE")
				.putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.REG_STATE", regState)
				.putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.IS_REG", isRegistered)
				.putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.PROXY_INDEX", proxyIndex)
				.putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.REG_EXPIRES", expirationTimeSeconds);

		context.broadcaster.send(intent);

		// Runs after every registration event, whether or not isRegistered is true.
		brandingUtils.onRegistered();
	}

	public void on_trans_connected(String localAddress)
	{
		log.info("on_trans_connected");

		Intent intent = new Intent("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.action.TRANS_CONNECTED");
		intent.putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.LOCAL_ADDRESS", localAddress);
		context.broadcaster.send(intent);
	}
	
	public void on_trans_fail()
	{
		log.info("on_trans_fail");

		Intent intent = new Intent("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.action.TRANS_FAIL");
		context.broadcaster.send(intent);
	}

	// The message key is "<from>/<message id>", as built in sendIm.
	public void on_im_status(String messageKey, int statusCode, String reason)
	{
		// Splits the key built in sendIm back into its sender (parts[0]) and message id (parts[1])
		// for AppService.
		String[] parts = messageKey.split("/");
		Intent intent = new Intent(context, AppService.class)
				.setAction("com.example.client.im.action.ON_SIP_RESPONSE")
				.putExtra("sms from", parts[0])
				.putExtra("message id", parts[1])
				.putExtra("sms status code", statusCode)
				.putExtra("sms status reason", reason);
		context.startService(intent);
	}

	public void on_incoming_im(byte[] body, String responseTarget, String inReplyTo)
	{
		// Reads body.length, so body must not be null.
		log.debug("on_incoming_im: ", body.length, " bytes from ", responseTarget);

		Intent intent = new Intent(context, AppService.class)
				.setAction("com.example.client.im.action.INCOMING_SIP_SMS")
				.putExtra("sms message", body)
				.putExtra("sms response target", responseTarget)
				.putExtra("sms in reply to", inReplyTo);
		context.startService(intent);
	}

	public void onNativeCrashed()
	{
		// Wraps the event in a RuntimeException so the crash reporter receives a Throwable.
		CrashReporter.getInstance().report(new RuntimeException("Native crash!"));
	}

	public void record_mos_scores(String callId, float rxScore, float txScore)
	{
		// Produces the call description followed by, for example, " RX: 4.1 TX: 3.9", and records
		// it in the MOS score log.
		String scores = MosStats.describeCall(callId) + " RX: " + rxScore + " TX: " + txScore;
		MosStats.MOS_SCORES.record(scores);
	}

	public void logPacket(boolean incoming, int sequence, int timestamp, int size)
	{
		mAudioRtpLogger.logPacket(incoming, sequence, timestamp, size);
	}

	public void logVideoPacket(boolean incoming, int sequence, int timestamp, int size)
	{
		mVideoRtpLogger.logPacket(incoming, sequence, timestamp, size);
	}

	public void logSip(boolean incoming, String localAddress, short localPort, String remoteAddress, short remotePort, String transport, String message)
	{
		SipLogger.getInstance(context).log(incoming, localAddress, localPort, remoteAddress, remotePort, transport, message);
	}

 	public void on_log(int level, String tag, String message)
	{
		// level is an Android log priority; messages below the level enabled for the tag are
		// dropped.
		if (Log.isLoggable(tag, level))
		{
			LogWriter.getInstance().write(level, tag, message);
		}
	}

	private boolean isIms() {
        return false;
	}

 	public void on_jni_log(int level, String message)
	{
		// Uses a fixed tag, so log filtering works on the tag PJJNI.
		on_log(level, "PJJNI", message);
	}

	public void on_pjsip_log(int level, String message)
	{
		// Uses a fixed tag, so log filtering works on the tag PJSIP.
		on_log(level, "PJSIP", message);
	}

	public void storeSipCallId(String callId)
	{
		// Store this so that we can use it to match online MWI sipfrag messages,
		// even if the call has finished by the time we see the online MWI
		if (callId != null)
		{
			log.debug("Storing Sip Call ID ", callId);
			// Overwrites the previous value, so only the most recent SIP call ID is kept. A null
			// ID leaves the stored one unchanged.
			PreferenceStore.putString("SipCallID", callId);
		}
	}

	/// Time since boot, in milliseconds, of the last call to register().
	public long mLastRegisterCallTime;
	public String mCellularInfo;
	public long mCellularInfoUpdated;
}
