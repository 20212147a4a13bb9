/*
 * Holds the post-dial part of a dialled number and gives the bare digits to send.
 */
package max;

/** The post-dial part of a dialled number, kept on the call until it is sent as DTMF. */
public class ExtraInfo {
    public final String postDial;

    public ExtraInfo(String postDial) {
        this.postDial = postDial;
    }

    /** The digits to send: the post-dial part without its pause (,) and wait (;) marks. */
    public String digits() {
        // Strips every pause and wait mark, so ",,123;#" becomes "123#"; the text must not be
        // null.
        return postDial.replaceAll("[,;]", "");
    }
}
