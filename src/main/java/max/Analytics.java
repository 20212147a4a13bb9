/*
 * Keeps every analytics event as one text line in the shared events list and writes it to the log.
 * All public entry points pass through record, which holds the class lock while it appends.
 */
package max;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Records analytics events. There is no analytics service here: each event is kept in events and
 * logged.
 */
public class Analytics {
    public static final Logger LOG = new Logger(Analytics.class);
    public static final List<String> events = new ArrayList<>();

    public static synchronized void record(String event, Map<String, ?> attributes) {
        // With no attributes the line is the bare event name; otherwise the map's own text
        // follows, so trackWithValue("dial", "ms", 250) stores "dial {ms=250}".
        String line = attributes == null ? event : event + " " + attributes;
        events.add(line);
        LOG.info("Analytics event: ", line);
    }

    /**
     * The options argument is ignored here, as it is in send.
     */
    public static void logEvent(String event, Map<String, String> attributes, Object options) {
        record(event, attributes);
    }

    public static void send(String event, Map<String, Object> params, Object options) {
        record(event, params);
    }

    public static void track(String event) {
        record(event, null);
    }

    public static void trackWithValue(String event, String name, long value) {
        record(event, java.util.Collections.singletonMap(name, value));
    }
}
