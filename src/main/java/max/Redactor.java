/*
 * Masks a value to its first character and its length: "alice" becomes "a***(5)", and empty stays
 * empty.
 */
package max;

/** Masks personal values (addresses, nicknames) before they are logged. */
public class Redactor {
    public static String redact(String value) {
        return value.isEmpty() ? value : value.charAt(0) + "***(" + value.length() + ")";
    }
}
