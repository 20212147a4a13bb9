/*
 * Builds the result bundle that tells the dialler screen why a call was refused.
 */
package com.cysadex.call.frontend;

import android.app.Activity;
import android.os.Bundle;

/** The dialler screen; a refused call answers it with a reason bundle made here. */
public class MakeCallActivity extends Activity {
    public static Bundle reasonBundle(String reason) {
        Bundle data = new Bundle();
        // The reason travels under the "reason" key, which the reader of the bundle must use.
        data.putString("reason", reason);
        return data;
    }
}
