/*
 * Holds the diverting number and reason of an incoming call, immutable. toString prints the number
 * followed by the reason in parentheses.
 */
package max;

/** The party that diverted an incoming call, from its Diversion header. */
public class DiversionInfo {
    public final String number;
    public final String reason;

    public DiversionInfo(String number, String reason) {
        this.number = number;
        this.reason = reason;
    }

    @Override
    public String toString() {
        return Texts.concat(number, " (", reason, ")");
    }
}
