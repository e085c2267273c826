/*
 * Reads and writes longs and strings in one private SharedPreferences file through a shared
 * instance; each call looks up the file from the given context.
 */
package cn.jiguang.stats.store;

import android.content.Context;
import android.content.SharedPreferences;

// Small values that must outlive the process, in a preferences file of the library's own
public final class CacheStore {
    static final String PREFS_NAME = "cn.jiguang.stats.store";
    private static final CacheStore instance = new CacheStore();

    private CacheStore() {
    }

    public static CacheStore getInstance() {
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void putLong(Context context, String key, long value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following getLong sees the new value before the write finishes.
        prefs(context).edit().putLong(key, value).apply();
    }

    public long getLong(Context context, String key, long defaultValue) {
        return prefs(context).getLong(key, defaultValue);
    }

    public void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }
}
