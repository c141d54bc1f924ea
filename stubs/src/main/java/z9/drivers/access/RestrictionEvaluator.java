// Stand-in for the Z9 platform: device-group membership, nested groups included.
package z9.drivers.access;

import java.util.HashSet;
import java.util.Set;
import z9.om.dev.Dev;
import z9.om.dev.types.DevGroup;

public class RestrictionEvaluator {

    public static boolean inDevGroup(Integer devUnid, DevGroup devGroup) {
        return devUnid != null && devGroup != null && inDevGroup(devUnid, devGroup, new HashSet<>());
    }

    private static boolean inDevGroup(Integer devUnid, DevGroup group, Set<Integer> visited) {
        if (group.unid != null && !visited.add(group.unid)) return false;   // cycle
        if (group.members == null) return false;
        for (Dev member : group.members) {
            if (member == null) continue;
            if (devUnid.equals(member.unid)) return true;
            if (member instanceof DevGroup && inDevGroup(devUnid, (DevGroup) member, visited)) return true;
        }
        return false;
    }
}
