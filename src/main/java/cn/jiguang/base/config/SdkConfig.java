/*
 * Keeps the library's settings in one static map for the whole process, written through put and
 * read through typed getters. The raw get and put are synchronized on the class. The typed getters
 * fall back to null or 0 when a key is missing or holds another type.
 */
package cn.jiguang.base.config;

import java.util.HashMap;
import java.util.Map;

import cn.jiguang.util.StringUtils;

// The library's settings, held in memory for the life of the process
public final class SdkConfig {
    public static final String KEY_UID = "uid";
    public static final String KEY_SECRET = "secret";
    public static final String KEY_REPORT_URL = "report_url";
    public static final String KEY_TIME_OFFSET = "time_offset";
    public static final String KEY_CRASH_LOG_ENABLED = "crash_log_enabled";

    private static final Map<String, Object> values = new HashMap<>();

    private SdkConfig() {
    }

    public static synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    static synchronized Object get(String key) {
        return values.get(key);
    }

    static String getString(String key) {
        Object value = get(key);
        return value instanceof String ? (String) value : null;
    }

    static long getLong(String key) {
        Object value = get(key);
        // Any Number is accepted, so a uid stored as an Integer reads the same as a Long; anything
        // else, or nothing, reads as 0.
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public static long getUid() {
        return getLong(KEY_UID);
    }

    public static String getSecret() {
        return getString(KEY_SECRET);
    }

    public static String getReportUrl() {
        return getString(KEY_REPORT_URL);
    }

    public static boolean isReady() {
        return getUid() != 0;
    }

    // Reporting needs a uid to sign with and a server to send to
    public static boolean canReport() {
        return isReady() && !StringUtils.isEmpty(getReportUrl());
    }

    public static boolean isCrashLogEnabled() {
        // Only a stored Boolean.FALSE turns crash logging off; a missing key or any other value
        // leaves it on.
        return !Boolean.FALSE.equals(get(KEY_CRASH_LOG_ENABLED));
    }

    public static void setCrashLogEnabled(boolean enabled) {
        put(KEY_CRASH_LOG_ENABLED, enabled);
    }
}
