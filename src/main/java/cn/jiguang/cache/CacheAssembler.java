/*
 * Writes the OS release and device model into a report header's JSON through one shared instance.
 */
package cn.jiguang.cache;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

// Adds the device fields of a report's header
final class CacheAssembler {
    static final String KEY_OS_RELEASE = "os_release";
    static final String KEY_MODEL = "model";
    private static final CacheAssembler instance = new CacheAssembler();

    private CacheAssembler() {
    }

    static CacheAssembler getInstance() {
        return instance;
    }

    /**
     * Overwrites any values already held under these two keys in the given object.
     */
    void fill(JSONObject json) throws JSONException {
        json.put(KEY_OS_RELEASE, Build.VERSION.RELEASE);
        json.put(KEY_MODEL, Build.MODEL);
    }
}
