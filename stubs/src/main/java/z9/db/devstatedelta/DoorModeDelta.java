// Stand-in for the Z9 platform: a change of a device's door mode.
package z9.db.devstatedelta;

import java.util.Objects;
import z9.om.dev.Dev;
import z9.om.dev.types.DoorModeType;

public class DoorModeDelta extends DevAspectStateDelta {
    public DoorModeDelta(DoorModeType value) {
        super(value, null);
    }

    @Override public boolean apply(Dev dev) {
        if (Objects.equals(dev.doorModeType, value)) return false;
        dev.doorModeType = (DoorModeType) value;
        return true;
    }
}
