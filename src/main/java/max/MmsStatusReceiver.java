/*
 * Forwards the phone's report of a sent MMS to AppService as a service start. The received intent
 * is copied with its action, data and extras, and the broadcast's result code is added as "mms
 * status code".
 */
package max;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cysadex.engine.AppService;

/** The phone's report of a sent MMS: handed on to AppService with its result code as "mms status code". */
public class MmsStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClass(context, AppService.class)
                                 .putExtra("mms status code", getResultCode()));
    }
}
