/*
 * Fetches SIP settings from a PPS provisioning server over HTTP with Basic authentication and
 * parses the properties reply into PPSData. It hands the data to PJSUA and the active account,
 * then configures and registers. configure does nothing here; PjSipManager overrides it and
 * register to act on the engine.
 */
package max;

import android.content.SharedPreferences;
import android.util.Base64;

import com.cysadex.global.App;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.pjsip.PPSData;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * A SIP manager whose settings come from the PPS provisioning server at the stored uri.
 */
public class PpsSipManager extends SipManager {
    public static final Logger LOG = new Logger(PpsSipManager.class);

    public final SipStore store = ServiceLocator.get(SipStore.class);

    public PpsSipManager(SipService service) {
        super(service);
    }

    /**
     * Fetches the PPS config with the stored user (the auth user if there is one) and the password
     * (the stored one when null). On success PJSUA and the active account get it, then the engine
     * is configured and registered.
     */
    public void requestPpsConfig(String password) {
        SharedPreferences prefs = store.preferences;
        // The auth username wins; cp_username is used only when no auth username is stored, and
        // user is null when neither is stored.
        String user = prefs.getString("cp_auth_username", prefs.getString("cp_username", null));
        if (password == null) {
            password = ServiceLocator.get(CredentialStore.class).getPassword();
        }
        PPSData data;
        try {
            // A null or malformed uri, a network error or an unparseable reply all end here: the
            // failure is logged, and nothing is applied or registered.
            data = fetch(prefs.getString("uri", null), user, password);
        } catch (IOException | RuntimeException e) {
            LOG.warn("PPS request failed: ", e);
            return;
        }
        if (data == null) {
            return;
        }
        // When no engine exists, only the active account receives the data.
        PJSUA pjsua = PJSUA.getInstanceOrNull();
        if (pjsua != null) {
            pjsua.setPPSData(data);
        }
        if (App.activeAccount != null) {
            App.activeAccount.ppsData = data;
        }
        // configure runs before register(0), so the first registration attempt uses the new data.
        configure();
        register(0);
    }

    private PPSData fetch(String uri, String user, String password) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
        String auth = user + ":" + password;
        conn.setRequestProperty("Authorization",
                "Basic " + Base64.encodeToString(auth.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        try {
            int code = conn.getResponseCode();
            // Any status other than 200 is logged and gives null, which the caller treats as
            // nothing to apply.
            if (code != HttpURLConnection.HTTP_OK) {
                LOG.warn("PPS request refused: ", code);
                return null;
            }
            Properties props = new Properties();
            try (InputStream in = conn.getInputStream()) {
                props.load(in);
            }
            PPSData data = new PPSData();
            data.domain = props.getProperty("domain");
            // A missing send_decline_on_reject parses as false. redirection defaults to NONE, and
            // a value that is not an exact Redirection constant name throws
            // IllegalArgumentException, which the caller catches.
            data.sendDeclineOnCallRejection = Boolean.parseBoolean(props.getProperty("send_decline_on_reject"));
            data.redirectionToDisplay = PPSData.Redirection.valueOf(props.getProperty("redirection", "NONE"));
            return data;
        } finally {
            // The connection is closed on every path, including when an exception is thrown.
            conn.disconnect();
        }
    }

    /** Applies the PPS config to the engine; nothing to apply here. */
    public void configure() {}
}
