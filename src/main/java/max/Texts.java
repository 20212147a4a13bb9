/*
 * Joins any objects into text through a StringBuilder, and tests text for being blank.
 */
package max;

/**
 * String helpers: builders and concatenation from any parts, and the blank check.
 */
public class Texts {
    public static StringBuilder builder(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            // append uses String.valueOf, so a null part becomes "null".
            builder.append(part);
        }
        return builder;
    }

    public static String concat(Object... parts) {
        return builder(parts).toString();
    }

    public static boolean isBlank(CharSequence text) {
        // Null, empty and whitespace-only text all count as blank: "  " gives true.
        return text == null || text.toString().trim().isEmpty();
    }
}
