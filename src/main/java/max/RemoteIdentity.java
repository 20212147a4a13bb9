/*
 * Extracts the dialable user part of a call's remote URI.
 */
package max;

import android.content.Context;
import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The far end of a call, from its SIP URI (e.g. "Bob" <sip:+15551234@host;user=phone>).
 */
public class RemoteIdentity {
    /**
     * Captures what follows sip:, sips: or tel:, up to @, ; or >.
     */
    private static final Pattern USER = Pattern.compile("(?:sips?|tel):([^@;>]+)");

    public final String number;

    public RemoteIdentity(Context context, String uri) {
        Matcher m = USER.matcher(uri);
        // <sip:+15551234@host;user=phone> gives +15551234 after percent-decoding; with no match
        // the whole string is kept.
        number = m.find() ? Uri.decode(m.group(1)) : uri;
    }
}
