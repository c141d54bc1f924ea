// Stand-in for the Z9 platform: a change of a device's battery state.
package z9.db.devstatedelta;

import java.util.Objects;
import z9.db.EvtBuilder;
import z9.om.dev.Dev;
import z9.om.dev.state.BatteryState;

public class BatteryStateDelta extends DevAspectStateDelta {
    public BatteryStateDelta(BatteryState value, EvtBuilder evtBuilder) {
        super(value, evtBuilder);
    }

    @Override public boolean apply(Dev dev) {
        if (Objects.equals(dev.batteryState, value)) return false;
        dev.batteryState = (BatteryState) value;
        return true;
    }
}
