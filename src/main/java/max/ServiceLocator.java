/*
 * Keeps one instance per class in a static map guarded by the class lock. get returns the
 * registered instance, or builds one through a factory or by reflection, stores it and returns it.
 */
package max;

import android.content.Context;

import com.cysadex.global.App;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The one service locator of the app. An instance that nobody registered is made on first use with a
 * public (Context) constructor, given the application, or a public no-argument constructor.
 */
public class ServiceLocator {
    /**
     * Keyed by the class that was asked for, so an instance is found only under that exact class
     * and not under its supertypes.
     */
    public static final Map<Class<?>, Object> instances = new HashMap<>();

    public static synchronized <T> T find(Class<T> type) {
        // A missing entry gives null; cast checks the stored type.
        return type.cast(instances.get(type));
    }

    public static synchronized <T> void put(Class<T> type, T instance) {
        instances.put(type, instance);
    }

    public static synchronized void clear() {
        instances.clear();
    }

    public static synchronized <T> T get(Class<T> type) {
        return get(type, null, () -> create(type));
    }

    public static synchronized <T> T get(Class<T> type, Object qualifier, Supplier<T> factory) {
        T instance = find(type);
        // Null and absent are treated alike, so a factory that returns null is called again on the
        // next request.
        if (instance == null) {
            instance = factory.get();
            put(type, instance);
        }
        return instance;
    }

    private static <T> T create(Class<T> type) {
        try {
            try {
                // The constructor that takes the application context is preferred; the no-argument
                // one is the fallback.
                return type.getConstructor(Context.class).newInstance(App.instance);
            } catch (NoSuchMethodException e) {
                return type.getConstructor().newInstance();
            }
        } catch (ReflectiveOperationException e) {
            // Any reflective failure, such as neither constructor existing or a constructor
            // throwing, becomes an IllegalStateException that names the class.
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }
}
