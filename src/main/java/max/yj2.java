package max;

import java.util.function.Supplier;

/** A lazy value: a() resolves it once through its supplier and then keeps it. */
public class yj2 implements uj2 {
    public final Supplier<?> supplier;
    public Object value;

    public yj2(Supplier<?> supplier) {
        this.supplier = supplier;
    }

    public synchronized Object a() {
        if (value == null) {
            value = supplier.get();
        }
        return value;
    }
}
