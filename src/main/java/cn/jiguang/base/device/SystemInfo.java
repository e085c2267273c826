/*
 * Describes the device as its build brand and model joined by a comma.
 */
package cn.jiguang.base.device;

import android.os.Build;

public final class SystemInfo {
    private SystemInfo() {
    }

    public static String getDeviceInfo() {
        return Build.BRAND + "," + Build.MODEL;
    }
}
