package max;

/** Another name of the string helpers. */
public class StringUtil extends Texts {
}
