// Stand-in for the Z9 platform: a connect failure carrying the device's offline reason.
package z9.drivers;

import z9.om.dev.state.CommOfflineReason;

public class CommOfflineReasonException extends Exception {
    public final CommOfflineReason commOfflineReason;

    public CommOfflineReasonException(CommOfflineReason reason, String message, Throwable cause) {
        super(message, cause);
        this.commOfflineReason = reason;
    }

    public CommOfflineReasonException(CommOfflineReason reason, Throwable cause) {
        this(reason, cause == null ? null : cause.toString(), cause);
    }

    public CommOfflineReasonException(CommOfflineReason reason, String message) {
        this(reason, message, null);
    }
}
