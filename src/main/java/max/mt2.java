package max;

/** Gives the service locator's container. */
public class mt2 {
    private static final bd3 container = new bd3();

    public static bd3 b() {
        return container;
    }
}
