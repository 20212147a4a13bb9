package max;

/** The scope of the service locator: a(key, qualifier, parameters) looks the key's class up. */
public class he3 {
    public Object a(Object key, Object qualifier, Object parameters) {
        return ServiceLocator.get((Class<?>) key);
    }
}
