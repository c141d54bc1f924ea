// Stand-in for the Z9 platform: the schedules (or "always") under which a cred may open a door.
package z9.drivers.access;

import java.util.LinkedHashSet;
import java.util.Set;
import org.joda.time.DateTime;
import z9.om.cred.Cred;
import z9.om.cred.priv.DoorAccessPriv;
import z9.om.credholder.CredHolder;
import z9.om.dev.types.Door;
import z9.om.sched.DoorAccessPrivElement;

public class SchedsOrAlways {
    public boolean always;
    public Set<Integer> schedUnids = new LinkedHashSet<>();

    public boolean isNever() {
        return !always && schedUnids.isEmpty();
    }

    /** From the privs of the cred's holder: elements naming the door, directly or via a device group. */
    public static SchedsOrAlways getAccessGrantedScheds(Cred cred, Door door, DateTime now) {
        SchedsOrAlways result = new SchedsOrAlways();
        CredHolder holder = cred.credHolder;
        if (holder == null || holder.doorAccessPrivs == null || door == null) return result;
        for (DoorAccessPriv priv : holder.doorAccessPrivs) {
            if (priv.elements == null) continue;
            for (DoorAccessPrivElement e : priv.elements) {
                boolean forDoor = (e.door != null && door.unid != null && door.unid.equals(e.door.unid))
                        || (e.devGroup != null && RestrictionEvaluator.inDevGroup(door.unid, e.devGroup));
                if (!forDoor) continue;
                if (e.sched == null) result.always = true;
                else result.schedUnids.add(e.sched.unid);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return always ? "always" : isNever() ? "never" : "scheds" + schedUnids;
    }
}
