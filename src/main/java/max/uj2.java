package max;

/** A value resolved on first use. */
public interface uj2 {
}
