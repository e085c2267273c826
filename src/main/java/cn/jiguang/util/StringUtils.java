/*
 * Treats a null or zero-length string as empty.
 */
package cn.jiguang.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
