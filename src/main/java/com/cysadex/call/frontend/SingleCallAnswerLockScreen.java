package com.cysadex.call.frontend;

import android.app.Activity;

/** A call screen that CallManager starts; its controls send the call actions to AppService. */
public class SingleCallAnswerLockScreen extends Activity {
}
