package max;

/** What a screen gets when it binds to AppService. */
public interface AppServiceInterface {
}
