// Stand-in for the Z9 platform: logging helpers.
package z9.util;

import org.hibernate.Hibernate;

public class Logging {
    // "Sched[unid=5]" for an object with a public unid field, else its toString.
    public static String toRefString(Object obj) {
        if (obj == null) return "null";
        Object real = Hibernate.unproxy(obj);
        try {
            Object unid = real.getClass().getField("unid").get(real);
            return real.getClass().getSimpleName() + "[unid=" + unid + "]";
        } catch (ReflectiveOperationException e) {
            return real.toString();
        }
    }
}
