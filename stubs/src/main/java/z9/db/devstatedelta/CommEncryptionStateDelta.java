// Stand-in for the Z9 platform: a change of a device's communication encryption state.
package z9.db.devstatedelta;

import java.util.Objects;
import z9.om.dev.Dev;
import z9.om.dev.state.CommEncryptionState;

public class CommEncryptionStateDelta extends DevAspectStateDelta {
    public CommEncryptionStateDelta(CommEncryptionState value) {
        super(value, null);
    }

    @Override public boolean apply(Dev dev) {
        if (Objects.equals(dev.commEncryptionState, value)) return false;
        dev.commEncryptionState = (CommEncryptionState) value;
        return true;
    }
}
