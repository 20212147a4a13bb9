/*
 * Pulls the diverting number and reason out of a Diversion header with one regex; a header with no
 * sip, sips or tel address gives null.
 */
package max;

import android.content.Context;
import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads a Diversion header, e.g. {@code <sip:+15551234@host>;reason=unconditional}. */
public class DiversionParser {
    public static final Pattern HEADER =
        Pattern.compile("<?(?:sips?|tel):([^@>;]+)[^;]*(?:;.*?reason=\"?([\\w-]+))?");

    public final String header;

    public DiversionParser(Context context, String header) {
        this.header = header;
    }

    /** The diverting number and reason, or null when the header names no number. */
    public DiversionInfo parse() {
        Matcher m = HEADER.matcher(header);
        // Uri.decode turns escapes in the user part back into plain characters, so "%2B1555"
        // becomes "+1555".
        return m.find() ? new DiversionInfo(Uri.decode(m.group(1)), m.group(2)) : null;
    }
}
