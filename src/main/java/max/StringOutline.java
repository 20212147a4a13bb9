package max;

/** The string helpers with the builders and logging shortcuts used by the SIP side. */
public class StringOutline extends Texts {
    public static StringBuilder newBuilder(Object... parts) {
        return builder(parts);
    }

    public static StringBuilder joinedBuilder(Object... parts) {
        return builder(parts);
    }

    public static void concatAndLog(String text, Object value, Logger log) {
        log.debug(text, value);
    }

    public static void appendAndLog(StringBuilder builder, Object value, Logger log) {
        log.debug(builder.append(value));
    }
}
