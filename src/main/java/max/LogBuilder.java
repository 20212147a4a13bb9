package max;

/** The string helpers under the name used for building log and URI text. */
public class LogBuilder extends Texts {
    public static StringBuilder start(Object... parts) {
        return builder(parts);
    }
}
