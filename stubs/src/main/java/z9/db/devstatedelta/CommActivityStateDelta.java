// Stand-in for the Z9 platform: a change of a device's communication activity.
package z9.db.devstatedelta;

import java.util.Objects;
import z9.om.dev.Dev;
import z9.om.dev.state.CommActivityState;

public class CommActivityStateDelta extends DevAspectStateDelta {
    public CommActivityStateDelta(CommActivityState value) {
        super(value, null);
    }

    @Override public boolean apply(Dev dev) {
        if (Objects.equals(dev.commActivityState, value)) return false;
        dev.commActivityState = (CommActivityState) value;
        return true;
    }
}
