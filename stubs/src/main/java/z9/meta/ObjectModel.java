// Stand-in for the Z9 platform: object-model helpers (Hibernate proxy-safe cast).
package z9.meta;

import org.hibernate.Hibernate;

public class ObjectModel {
    public static <T> T proxySafeCast(Object obj, Class<T> cls) {
        if (obj == null) return null;
        Object real = Hibernate.unproxy(obj);
        return cls.isInstance(real) ? cls.cast(real) : null;
    }
}
