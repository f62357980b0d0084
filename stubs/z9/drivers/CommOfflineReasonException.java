// Stand-in for the host program's exception: a door cannot be reached, with the reason.
package z9.drivers;

import z9.om.dev.state.CommOfflineReason;

public class CommOfflineReasonException extends Exception {
    public final CommOfflineReason reason;

    public CommOfflineReasonException(CommOfflineReason reason, String message) {
        this(reason, message, null);
    }

    public CommOfflineReasonException(CommOfflineReason reason, String message, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }
}
