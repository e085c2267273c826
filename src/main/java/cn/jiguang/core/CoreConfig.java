/*
 * Holds one mutable static string, extraInfo, which starts as null.
 */
package cn.jiguang.core;

public final class CoreConfig {
    public static String extraInfo = null;

    private CoreConfig() {
    }
}
