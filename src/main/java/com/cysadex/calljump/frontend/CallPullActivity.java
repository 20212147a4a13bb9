package com.cysadex.calljump.frontend;

import android.app.Activity;

/**
 * Pulls the call whose CallStatus it is started with onto this device.
 */
public class CallPullActivity extends Activity {
}
