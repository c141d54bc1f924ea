// Stand-in for the Z9 platform: keeps device names unique.
package z9.db;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import z9.om.dev.Dev;

public class UniqueNameHelper {
    // Appends " (2)", " (3)", ... while another Dev has the same name.
    public static void ensureNameUnique_Dev(Dev dev, Session session) {
        if (dev.name == null) return;
        String base = dev.name;
        for (int n = 2; nameTaken(dev, session); n++) {
            dev.name = base + " (" + n + ")";
        }
    }

    private static boolean nameTaken(Dev dev, Session session) {
        Criteria criteria = session.createCriteria(Dev.class).add(Restrictions.eq("name", dev.name));
        if (dev.unid != null) criteria.add(Restrictions.ne("unid", dev.unid));
        return ((Number) criteria.setProjection(Projections.rowCount()).uniqueResult()).longValue() > 0;
    }
}
