package max;

import java.util.HashMap;

/** Parameters of an analytics event. */
public class AnalyticsParams extends HashMap<String, Object> {
}
