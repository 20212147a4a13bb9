/*
 * Runs the whole app as one JUnit test under Robolectric and drives it from a line-by-line script
 * read on standard input. run starts the PPS server and Host, listens for the app's local
 * broadcasts and launches the splash screen, then passes each script line to command and calls
 * report after it. command sends the first word to a Host call, a broadcast, a far-end move on
 * ShadowPJSUA, or else to LoginMoves and ImMoves, and builds intents with intent. report prints
 * only what changed since its last call, using the counters and maps held in fields, so it has to
 * run after every step to keep them current.
 */
package com.cysadex.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.engine.AppService;
import com.cysadex.global.frontend.SplashScreenActivity;
import com.cysadex.host.Host;
import com.cysadex.pjsip.ShadowPJSUA;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import max.Analytics;
import max.Call;
import max.PpsServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: runs the app in Robolectric with the stand-ins, then reads lines on standard
 * input (see README) and prints what the app did after each.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static final String PREFIX = AppService.PREFIX;
    /**
     * Each action gets its own receiver in run, and only these local broadcasts are printed as
     * they arrive; global broadcasts are picked up separately by report.
     */
    static final String[] LOCAL_ACTIONS = {PREFIX + "pjsip.NoCallsInProgress", PREFIX + "pjsip.action.CELL_CALL_STATE",
            PREFIX + "pjsip.action.CALL_STATE", PREFIX + "pjsip.action.UPDATE_IN_CALL_UI",
            "NotifyPersistentCallEvent", "CancelPersistentCallEvent", PREFIX + "LOGGED_IN",
            PREFIX + "CdapRequestComplete"};

    /**
     * Notification id mapped to "title / text" as of the last report; diff compares the current
     * set with it and then replaces its contents.
     */
    final Map<Integer, String> notifications = new HashMap<>();
    /**
     * Call id mapped to the remote URI, states and waiting flag as of the last report, kept up to
     * date by diff in the same way as notifications.
     */
    final Map<Integer, String> calls = new HashMap<>();
    /**
     * Number of entries already printed from the app's broadcast list, shown toasts,
     * Analytics.events and ShadowPJSUA.events; report prints from each index up to the list's
     * current size and moves the index forward.
     */
    int broadcasts, toasts, events, engineEvents;
    /**
     * Registration state most recently printed, so report prints a line only when
     * ShadowPJSUA.registered differs from it.
     */
    boolean registered;
    /**
     * Tag turned on by the log command, mapped to how many of its log lines have been printed; it
     * starts at the current count, so lines logged earlier are skipped.
     */
    final Map<String, Integer> logTags = new HashMap<>();
    PpsServer pps;

    public static void main(String[] args) {
        // Exits with 0 when the test passes and 1 otherwise; errors on single script lines are
        // caught inside run and do not change the exit code.
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The server starts first so that $PPS can be replaced with its URL in every script line.
        pps = new PpsServer();
        pps.start();
        say("PPS server at " + pps.url());
        // Host.start throws away LocalBroadcastManager's instance, so the receivers below have to
        // be registered after it, or they would sit on the discarded instance.
        Host.start();
        // The user has granted the microphone.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        for (String action : LOCAL_ACTIONS) {
            LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    say("local broadcast " + describe(intent));
                }
            }, new IntentFilter(action));
        }
        // The splash screen is launched once with a bare intent before any input is read, so the
        // first lines printed show the app starting up.
        launch(new Intent());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // Blank lines and lines starting with '#' are skipped without being echoed or
            // reported.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("quit")) {
                break;
            }
            say("> " + line);
            try {
                // $PPS and $CACHE are replaced before the line is split on whitespace, so a value
                // that contains spaces must be written with '+', which intent turns back into
                // spaces. For example "service @A url=$PPS/x" becomes the words service, @A and
                // url= followed by the server URL and /x.
                command(line.replace("$PPS", pps.url()).replace("$CACHE", Host.app().getCacheDir().getPath())
                        .split("\\s+"));
            } catch (Exception e) {
                // A failing line is printed and the loop goes on; report still runs, so anything
                // the line did before it failed is shown.
                say("error: " + e);
            }
            report();
        }
        pps.stop();
    }

    void command(String[] words) throws Exception {
        // The trimmed line is not empty, so split always gives at least words[0]; a missing later
        // word throws inside the try in run.
        switch (words[0]) {
            case "service":
                // Host.send calls onStartCommand and settles by itself, so no settle is needed
                // here.
                Host.send(intent(words));
                break;
            case "broadcast":
                Host.app().sendBroadcast(intent(words));
                // Settling lets receivers and the work they post run before report looks at the
                // results.
                Host.settle();
                break;
            case "local":
                LocalBroadcastManager.getInstance(Host.app()).sendBroadcast(intent(words));
                Host.settle();
                break;
            case "launch":
                launch(intent(words));
                break;
            case "far":
                far(words);
                break;
            case "cell":
                // The device's own phone: its call state changes and it broadcasts PHONE_STATE.
                String state = words[1].toUpperCase();
                // Any state other than OFFHOOK or RINGING, in any case, sets the idle state, but
                // the broadcast extra carries the upper-cased word as typed, so "cell idle" sends
                // EXTRA_STATE "IDLE".
                shadowOf(Host.app().getSystemService(TelephonyManager.class)).setCallState(
                        state.equals("OFFHOOK") ? TelephonyManager.CALL_STATE_OFFHOOK
                                : state.equals("RINGING") ? TelephonyManager.CALL_STATE_RINGING
                                : TelephonyManager.CALL_STATE_IDLE);
                Host.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                        .putExtra(TelephonyManager.EXTRA_STATE, state));
                Host.settle();
                break;
            case "log":
                // Switches Android logging on for the tag (as setprop log.tag.TAG would) and prints its lines.
                ShadowLog.setLoggable(words[1], Log.VERBOSE);
                // The current line count becomes the starting point, so report prints only lines
                // logged after this command.
                logTags.put(words[1], ShadowLog.getLogsForTag(words[1]).size());
                break;
            case "wait":
                // A real sleep gives the app's own threads time to post work, and settle then runs
                // what they posted.
                Thread.sleep(Long.parseLong(words[1]));
                Host.settle();
                break;
            default:
                // The intent is built before LoginMoves is tried, even for moves that don't use
                // it, so a bad typed value such as "int:x" throws before either handler is asked.
                if (!LoginMoves.command(words, intent(words)) && !ImMoves.command(words)) {
                    say("unknown command " + words[0]);
                }
        }
    }

    void launch(Intent intent) {
        // The launched screen is the one the screen moves (about ...) act on.
        LoginMoves.controller = Robolectric.buildActivity(SplashScreenActivity.class,
                intent.setClass(Host.app(), SplashScreenActivity.class)).setup();
        LoginMoves.screen = LoginMoves.controller.get();
        Host.settle();
        report();
    }

    void far(String[] words) {
        switch (words[1]) {
            case "ring":
                // Words are: far, ring, remote URI, Alert-Info split on '|' (a '-' or a missing
                // word gives null), and an optional diversion. For example "far ring sip:a@b -
                // sip:c@d" rings with no Alert-Info and diversion sip:c@d.
                String[] alertInfo = words.length > 3 && !words[3].equals("-") ? words[3].split("\\|") : null;
                say("far end rings, call id " + ShadowPJSUA.ring(words[2], alertInfo, words.length > 4 ? words[4] : null));
                break;
            case "answer":
                ShadowPJSUA.answer(Integer.parseInt(words[2]));
                break;
            case "hangup":
                ShadowPJSUA.hangup(Integer.parseInt(words[2]));
                break;
            case "im":
                // words[2] is the sender and words[3] the body with '+' for spaces; only that one
                // word is used, so "far im sip:x hi+there" delivers "hi there".
                ShadowPJSUA.incomingIm(words[3].replace('+', ' ').getBytes(), words[2]);
                break;
            case "mos":
                ShadowPJSUA.mos(Integer.parseInt(words[2]), Float.parseFloat(words[3]), Float.parseFloat(words[4]));
                break;
            case "crash":
                ShadowPJSUA.crash();
                break;
            default:
                say("unknown far-end move " + words[1]);
        }
        // This runs after every move, the unknown ones too, so callbacks made by the stack are
        // processed before report.
        Host.settle();
    }

    /** An intent from "ACTION key=value ...": '@' stands for the app's prefix; values may be typed. */
    Intent intent(String[] words) {
        Intent intent = new Intent();
        // The second word is the action only when it has no '=', so "local k=v" builds an intent
        // with no action; in the loop below that word is skipped because it has no '='.
        if (words.length > 1 && !words[1].contains("=")) {
            intent.setAction(words[1].replace("@", PREFIX));
        }
        for (int i = 1; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            if (eq < 0) {
                continue;
            }
            // The word is split at its first '=', so "a=b=c" gives key a and value "b=c"; '@'
            // becomes the prefix only in keys.
            String key = words[i].substring(0, eq).replace("@", PREFIX).replace('+', ' ');
            String value = words[i].substring(eq + 1).replace('+', ' ');
            if (value.equals("receiver")) {
                // Prints results tagged with this intent's action, which has already been set
                // because it comes from the second word.
                intent.putExtra(key, receiver(intent.getAction()));
            } else if (value.startsWith("int:")) {
                intent.putExtra(key, Integer.parseInt(value.substring(4)));
            } else if (value.startsWith("long:")) {
                intent.putExtra(key, Long.parseLong(value.substring(5)));
            } else if (value.startsWith("bool:")) {
                intent.putExtra(key, Boolean.parseBoolean(value.substring(5)));
            } else if (value.startsWith("list:")) {
                // Gives a String[] extra; "list:" with nothing after it gives an array with one
                // empty string.
                intent.putExtra(key, value.substring(5).split(","));
            } else if (value.startsWith("key:")) {
                intent.putExtra(key, new KeyEvent(KeyEvent.ACTION_UP, Integer.parseInt(value.substring(4))));
            } else if (value.startsWith("uri:")) {
                // The key is ignored here: a "uri:" value sets the intent's data instead of adding
                // an extra.
                intent.setData(android.net.Uri.parse(value.substring(4)));
            } else {
                intent.putExtra(key, value);
            }
        }
        return intent;
    }

    ResultReceiver receiver(String action) {
        // Results are posted to the main looper, so they print only when Host.settle or report's
        // callers idle it.
        return new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                say("result " + code + " for " + action + (data == null ? "" : " " + data));
            }
        };
    }

    void report() {
        // The two move classes report first; next, each started activity is taken off
        // Robolectric's queue so it is printed only once.
        ImMoves.report();
        LoginMoves.after();
        Intent started;
        while ((started = shadowOf(Host.app()).getNextStartedActivity()) != null) {
            say("screen started: " + describe(started));
        }
        List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
        for (; broadcasts < sent.size(); broadcasts++) {
            say("broadcast " + describe(sent.get(broadcasts)));
        }
        List<Toast> shown = shadowOf(Host.app()).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            say("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (; events < Analytics.events.size(); events++) {
            say("analytics: " + Analytics.events.get(events));
        }
        Map<Integer, String> now = new HashMap<>();
        for (android.service.notification.StatusBarNotification n
                : Host.app().getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification posted = n.getNotification();
            now.put(n.getId(), posted.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + posted.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        diff("notification", notifications, now);
        Map<Integer, String> callsNow = new HashMap<>();
        // Calls are listed only when the SIP service has a call listener; when it has none,
        // callsNow stays empty and every call printed earlier is reported gone.
        if (Host.service.sipService.getCallListener() != null) {
            for (Call call : ((max.CallManager) Host.service.sipService.getCallListener()).getCalls()) {
                callsNow.put(call.id, call.remoteUri + " state " + call.state + " " + call.callState
                        + (call.waiting ? " waiting" : ""));
            }
        }
        diff("call", calls, callsNow);
        for (Map.Entry<String, Integer> tag : logTags.entrySet()) {
            List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag(tag.getKey());
            for (int i = tag.getValue(); i < lines.size(); i++) {
                // Only the first line of each log message is printed.
                say("log " + tag.getKey() + ": " + lines.get(i).msg.split("\n")[0]);
            }
            tag.setValue(lines.size());
        }
        for (; engineEvents < ShadowPJSUA.events.size(); engineEvents++) {
            say("SIP stack: " + ShadowPJSUA.events.get(engineEvents));
        }
        if (ShadowPJSUA.registered != registered) {
            registered = ShadowPJSUA.registered;
            say(registered ? "SIP registered" : "SIP not registered");
        }
    }

    /**
     * Prints entries that are new or whose text changed, then keys that have vanished, and leaves
     * before as a copy of now for the next call. For example, before {1:"A"} and now {1:"B",
     * 2:"C"} print "call 1: B" and "call 2: C"; a later now {} prints "call 1 gone" and "call 2
     * gone".
     */
    void diff(String what, Map<Integer, String> before, Map<Integer, String> now) {
        for (Map.Entry<Integer, String> e : now.entrySet()) {
            if (!e.getValue().equals(before.get(e.getKey()))) {
                say(what + " " + e.getKey() + ": " + e.getValue());
            }
        }
        for (Integer key : new ArrayList<>(before.keySet())) {
            if (!now.containsKey(key)) {
                say(what + " " + key + " gone");
            }
        }
        before.clear();
        before.putAll(now);
    }

    static String describe(Intent intent) {
        // The prefix is turned back into '@' in the action and extras, the reverse of intent's
        // parsing, so the output reads the way scripts are typed.
        String target = intent.getComponent() != null ? intent.getComponent().getShortClassName() + " " : "";
        Bundle extras = intent.getExtras();
        return target + (intent.getAction() != null ? intent.getAction().replace(PREFIX, "@") : "")
                + (extras != null && !extras.isEmpty() ? " " + extras.toString().replace(PREFIX, "@") : "");
    }

    static void say(String line) {
        System.out.println(line);
        // Flushing after each line lets a process reading the output see every line as soon as it
        // is printed.
        System.out.flush();
    }
}
