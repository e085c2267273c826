/*
 * On each call, gathers the device model, OS release and app package name into a new map keyed by
 * the three constants, for a crash report.
 */
package cn.jiguang.crash;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

// The extra fields that go with a crash report
final class CrashExtras {
    static final String KEY_MODEL = "model";
    static final String KEY_OS_RELEASE = "os_release";
    static final String KEY_PACKAGE = "package";

    private CrashExtras() {
    }

    static Map<String, String> collect(Context context) {
        Map<String, String> extras = new HashMap<>();
        extras.put(KEY_MODEL, Build.MODEL);
        extras.put(KEY_OS_RELEASE, Build.VERSION.RELEASE);
        extras.put(KEY_PACKAGE, context.getPackageName());
        return extras;
    }
}
