// Stand-in for the Z9 platform: a change of a device's external (device-specific) state.
package z9.db.devstatedelta;

import java.util.Objects;
import z9.om.dev.Dev;

public class ExternalStateDelta extends DevAspectStateDelta {
    public ExternalStateDelta(String value) {
        super(value, null);
    }

    @Override public boolean apply(Dev dev) {
        if (Objects.equals(dev.externalState, value)) return false;
        dev.externalState = (String) value;
        return true;
    }
}
