// Stand-in for the Z9 platform: null-safe helpers.
package z9.util;

import java.util.Objects;

public class NullSafe {
    public static boolean isNullOrBlank(String s) {
        return s == null || s.isBlank();
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
