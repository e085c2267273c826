/*
 * Lists installed packages as AppInfo objects, optionally leaving out system apps.
 */
package cn.jiguang.crash;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.ArrayList;

final class InstalledApps {
    private InstalledApps() {
    }

    static ArrayList<AppInfo> getInstalledApps(Context context, boolean excludeSystemApps) {
        ArrayList<AppInfo> apps = new ArrayList<>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            // A package whose applicationInfo is null counts as non-system, so it is kept even
            // when system apps are excluded.
            boolean system = info.applicationInfo != null
                    && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            if (!excludeSystemApps || !system) {
                apps.add(new AppInfo(info.packageName));
            }
        }
        return apps;
    }
}
