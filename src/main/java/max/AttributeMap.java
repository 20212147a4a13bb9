package max;

import java.util.HashMap;

/** Attributes of an analytics event. */
public class AttributeMap extends HashMap<String, String> {
}
