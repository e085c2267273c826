/*
 * Maps a TelephonyManager network type number to its name.
 */
package cn.jiguang.util;

import android.content.Context;

public final class NetworkUtils {
    // Indexed by TelephonyManager's NETWORK_TYPE_* values
    private static final String[] NETWORK_TYPE_NAMES = {
            "UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO_0", "EVDO_A", "1xRTT", "HSDPA", "HSUPA",
            "HSPA", "IDEN", "EVDO_B", "LTE", "EHRPD", "HSPAP", "GSM", "TD_SCDMA", "IWLAN", "LTE_CA", "NR"
    };

    private NetworkUtils() {
    }

    public static String getNetworkTypeName(Context context, int networkType) {
        // Out-of-range types fall back to "UNKNOWN": -1 and 21 both give it, while 13 gives "LTE".
        if (networkType < 0 || networkType >= NETWORK_TYPE_NAMES.length) {
            return NETWORK_TYPE_NAMES[0];
        }
        return NETWORK_TYPE_NAMES[networkType];
    }
}
