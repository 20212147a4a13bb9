package max;

/** The service locator's container; c is its root scope. */
public class bd3 {
    public final he3 c = new he3();
}
