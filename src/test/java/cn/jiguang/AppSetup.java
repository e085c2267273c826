package cn.jiguang;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.base.config.SdkConfig;
import cn.jiguang.util.CodecUtil;

// Plays the app's part: the settings it gives the library and the app key its manifest declares
public final class AppSetup {
    private AppSetup() {
    }

    public static void configure(Context context, long uid, String secret, String reportUrl, String appKey) {
        // The uid is stored as a Long; SdkConfig accepts any Number.
        SdkConfig.put(SdkConfig.KEY_UID, uid);
        SdkConfig.put(SdkConfig.KEY_SECRET, secret);
        SdkConfig.put(SdkConfig.KEY_REPORT_URL, reportUrl);
        Bundle metaData = new Bundle();
        metaData.putString(CodecUtil.APP_KEY_META_DATA, appKey);
        // Robolectric's shadow package manager lets the test write the meta-data that
        // CodecUtil.getAppKey reads back.
        shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
    }
}
