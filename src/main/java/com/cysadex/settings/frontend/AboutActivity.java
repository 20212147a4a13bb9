/*
 * A screen with no behaviour beyond Activity's own.
 */
package com.cysadex.settings.frontend;

import android.app.Activity;

public class AboutActivity extends Activity {
}
