package max;

/** The service locator under the name the login screens use. */
public class Injector extends ServiceLocator {
}
