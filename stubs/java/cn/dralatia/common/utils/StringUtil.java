/*
 * Stand-in (stubs/) for the chain platform's contract VM: string helpers offered to contracts.
 */
package cn.dralatia.common.utils;

public final class StringUtil {
    private StringUtil() {
    }

    /** True for null or "". */
    public static boolean checkEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
