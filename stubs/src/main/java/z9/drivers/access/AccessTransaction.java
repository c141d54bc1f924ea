// Stand-in for the Z9 platform: a cred's effective enablement, dates and door access modifiers.
package z9.drivers.access;

import java.util.Date;
import z9.om.cred.Cred;
import z9.om.cred.priv.DoorAccessModifiers;
import z9.om.cred.priv.DoorAccessPriv;
import z9.om.credholder.CredHolder;

public class AccessTransaction {

    public static boolean isEnabledIncludingCredHolder(Cred cred) {
        CredHolder holder = cred.credHolder;
        return cred.enabled && (holder == null || holder.enabled);
    }

    public static Date getEffective(Cred cred) {
        return cred.effective;
    }

    public static Date getExpires(Cred cred) {
        return cred.expires;
    }

    /** The OR of the modifiers of the holder's privs; fields are false when no priv sets them. */
    public static DoorAccessModifiers getDoorAccessModifiers(Cred cred) {
        DoorAccessModifiers merged = new DoorAccessModifiers();
        merged.administrator = false;
        merged.owner = false;
        merged.emergencyStaticStateLockedExempt = false;
        CredHolder holder = cred.credHolder;
        if (holder == null || holder.doorAccessPrivs == null) return merged;
        for (DoorAccessPriv priv : holder.doorAccessPrivs) {
            DoorAccessModifiers m = priv.doorAccessModifiers;
            if (m == null) continue;
            if (Boolean.TRUE.equals(m.administrator)) merged.administrator = true;
            if (Boolean.TRUE.equals(m.owner)) merged.owner = true;
            if (Boolean.TRUE.equals(m.emergencyStaticStateLockedExempt)) merged.emergencyStaticStateLockedExempt = true;
        }
        return merged;
    }
}
