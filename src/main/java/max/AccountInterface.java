package max;

/**
 * The app's accounts engine, as the service hands it to the screens.
 */
public interface AccountInterface {
}
