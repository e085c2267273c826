package cn.jiguang.base.config;

public final class DigestUtil {
    private DigestUtil() {
    }

    // The offset in ms between the server's clock and this device's
    public static long getTimeOffset() {
        return SdkConfig.getLong(SdkConfig.KEY_TIME_OFFSET);
    }

    /**
     * The device clock corrected by the stored offset; with no offset set it is plain local time.
     */
    public static long readLongValue() {
        return System.currentTimeMillis() + getTimeOffset();
    }

    public static String get(String key) {
        return SdkConfig.getString(key);
    }
}
