/*
 * Collects helpers for an MD5 hex digest, Base64 text, the app key from manifest meta-data,
 * network state, the current process name and telephony identifiers. The app key, network and
 * telephony lookups catch their failures and return null or false instead of throwing.
 * getProcessName checks only for a null context.
 */
package cn.jiguang.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public final class CodecUtil {
    // The name of the manifest meta-data entry that holds the app's key
    public static final String APP_KEY_META_DATA = "APP_KEY";

    private CodecUtil() {
    }

    // The MD5 digest of the string, in lower-case hex
    public static String digest(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Each byte gives two lower-case hex digits, high nibble first: the byte 0xA3 (-93
                // when signed) masks to 10 and 3 and gives "a3". An MD5 digest therefore always
                // comes out as 32 characters.
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static String encode(byte[] bytes) {
        // NO_WRAP keeps the result on one line, without the line breaks the default flag would
        // insert.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static String getAppKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // A missing meta-data bundle, a missing APP_KEY entry and an unknown package all yield
            // null.
            return metaData == null ? null : metaData.getString(APP_KEY_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    public static String getProcessName(Context context) {
        if (context == null) {
            return null;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // The current process is found by matching its pid; if nothing matches or the list
                // is null, the result is null.
                if (process.pid == Process.myPid()) {
                    return process.processName;
                }
            }
        }
        return null;
    }

    public static String getImei(Context context) {
        try {
            return telephony(context).getImei();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getImsi(Context context) {
        try {
            return telephony(context).getSubscriberId();
        } catch (Exception e) {
            return null;
        }
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
