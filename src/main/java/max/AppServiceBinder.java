/*
 * Gives bound in-process clients a direct reference to the running service object.
 */
package max;

import android.os.Binder;

import com.cysadex.engine.AppService;

/** The in-process binder of AppService. */
public class AppServiceBinder extends Binder implements AppServiceInterface {
    public final AppService service;

    public AppServiceBinder(AppService service) {
        this.service = service;
    }
}
