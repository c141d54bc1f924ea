// Stand-in for the Z9 platform: a change of a device's communication state.
package z9.db.devstatedelta;

import java.util.Objects;
import z9.db.EvtBuilder;
import z9.om.dev.Dev;
import z9.om.dev.state.CommState;

public class CommStateDelta extends DevAspectStateDelta {
    public CommStateDelta(CommState value, EvtBuilder evtBuilder) {
        super(value, evtBuilder);
    }

    @Override public boolean apply(Dev dev) {
        if (Objects.equals(dev.commState, value)) return false;
        dev.commState = (CommState) value;
        return true;
    }
}
