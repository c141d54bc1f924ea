// Stand-in for the Z9 platform: one change to a device's state, with an optional event.
package z9.db.devstatedelta;

import z9.db.EvtBuilder;
import z9.om.dev.Dev;

public abstract class DevAspectStateDelta {
    public final EvtBuilder evtBuilder;
    protected final Object value;

    protected DevAspectStateDelta(Object value, EvtBuilder evtBuilder) {
        this.value = value;
        this.evtBuilder = evtBuilder;
    }

    // Applies the value to the dev; true when it changed.
    public abstract boolean apply(Dev dev);

    @Override public String toString() { return getClass().getSimpleName() + "[" + value + "]"; }
}
