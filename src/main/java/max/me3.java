package max;

/** Short name for a service locator look-up. */
public class me3 {
    public static <T> T a(Class<T> type) {
        return ServiceLocator.get(type);
    }
}
