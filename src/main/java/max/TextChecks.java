package max;

/** Another name of the string helpers. */
public class TextChecks extends Texts {
}
