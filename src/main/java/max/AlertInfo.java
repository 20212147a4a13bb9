/*
 * Records the Alert-Info flags of an incoming call. setJumpTo marks a call moved to this client
 * and reads its modes.
 */
package max;

import android.content.Context;

/**
 * What the Alert-Info headers of an incoming call ask for. "X-MSW-client-jumpto" (a call moved to
 * this client) may carry the modes "autoanswer" and "reject"; it must come with the
 * "X-MSW-secondary-invite" marker.
 */
public class AlertInfo {
    public static final Logger LOG = new Logger(AlertInfo.class);

    public boolean jumpToClient, secondary, autoAnswer, reject;

    public AlertInfo(Context context, int routes) {
    }

    public void setJumpTo(String[] modes) {
        jumpToClient = true;
        // modes[0] is never read as a mode. Example: {x, " autoanswer", "reject"} sets both flags,
        // and unknown modes are ignored.
        for (int i = 1; i < modes.length; i++) {
            String mode = modes[i].trim();
            if ("autoanswer".equals(mode)) {
                autoAnswer = true;
            } else if ("reject".equals(mode)) {
                reject = true;
            }
        }
        LOG.info("jump-to: auto-answer ", autoAnswer, " reject ", reject);
    }
}
