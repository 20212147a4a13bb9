/*
 * Defines the kinds of delivery report together with their stored integer codes; NONE has code 0.
 */
package max;

/** Delivery reports of stored messages. */
public class MessageDelivery {
    public enum Report {
        NONE(0);

        public final int code;

        Report(int code) {
            this.code = code;
        }
    }
}
