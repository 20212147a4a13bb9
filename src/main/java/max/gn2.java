package max;

/** Short name for the key of a service locator look-up: the class itself. */
public class gn2 {
    public static Class<?> a(Class<?> type) {
        return type;
    }
}
