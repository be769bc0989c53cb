/*
 * Stand-in (stubs/) for the chain platform's contract VM: null-safe equals and hash.
 */
package cn.dralatia.common.utils;

import java.util.Arrays;

public final class ObjectsUtil {
    private ObjectsUtil() {
    }

    public static boolean equals(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    public static int hash(Object... values) {
        return Arrays.hashCode(values);
    }
}
