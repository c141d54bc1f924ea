// Stand-in for the Z9 platform: a change of a device's offline reason (null clears it).
package z9.db.devstatedelta;

import java.util.Objects;
import z9.om.dev.Dev;
import z9.om.dev.state.CommOfflineReason;

public class CommOfflineReasonDelta extends DevAspectStateDelta {
    public CommOfflineReasonDelta(CommOfflineReason value) {
        super(value, null);
    }

    @Override public boolean apply(Dev dev) {
        if (Objects.equals(dev.commOfflineReason, value)) return false;
        dev.commOfflineReason = (CommOfflineReason) value;
        return true;
    }
}
