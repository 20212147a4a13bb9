package max;

/** A part that reaches the service locator's container. */
public interface fd3 {
    bd3 getKoin();
}
