package max;

import java.util.function.Supplier;

/** Makes a lazy value. */
public class f0 {
    public static uj2 a(Supplier<?> supplier) {
        return new yj2(supplier);
    }
}
