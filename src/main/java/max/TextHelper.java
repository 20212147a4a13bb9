package max;

/** Another name of the string helpers. */
public class TextHelper extends Texts {
}
