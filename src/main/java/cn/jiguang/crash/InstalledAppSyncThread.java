package cn.jiguang.crash;

import android.content.Context;

import cn.jiguang.base.config.SdkConfig;
import cn.jiguang.cache.ReportCache;
import cn.jiguang.log.Logger;
import cn.jiguang.util.AppReportBuilder;
import cn.jiguang.util.StringUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class InstalledAppSyncThread extends Thread {
    private static final String[] strings;
    private Context context;
    private String ownPackage;
    private static final Object runLock = new Object();

    private static final Object fileLock = new Object();

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // XORs every char with a five-value rolling key
    private static String decode(String s) {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 73;
                    break;
                default:
                    key = 117;
                    break;
            }
            cs[i] = (char) (key ^ cs[i]);
        }
        return new String(cs).intern();
    }

    public InstalledAppSyncThread(Context context, String ownPackage) {
        this.context = context;
        this.ownPackage = ownPackage;
    }

    private static String readCache(Context context) {
        String content = null;
        if (context != null) {
            FileInputStream inputStream = null;
            byte[] buffer;
            try {
                inputStream = context.openFileInput(strings[11]);
                buffer = new byte[inputStream.available() + 1];
                inputStream.read(buffer);
            } catch (FileNotFoundException e) {
                Logger.debug(strings[4], strings[13] + e.getMessage());
                return null;
            } catch (IOException e) {
                Logger.debug(strings[4], strings[15] + e.getMessage());
                return null;
            } finally {
                ReportCache.closeQuietly(inputStream);
            }
            try {
                content = new String(buffer, strings[10]);
                if (StringUtils.isEmpty(content)) {
                    Logger.debug(strings[4], strings[14]);
                    content = null;
                }
            } catch (UnsupportedEncodingException e) {
                Logger.debug(strings[4], strings[12] + e.getMessage());
            }
        } else {
            Logger.warn(strings[4], strings[6]);
        }
        return content;
    }

    private static HashSet<String> parseSet(String content) {
        HashSet<String> packages;
        if (content == null) {
            Logger.verbose(strings[4], strings[26]);
            packages = null;
        } else {
            String[] names = content.replace("", "").split(strings[0]);
            packages = new HashSet<>();
            for (String name : names) {
                packages.add(name);
            }
        }
        return packages;
    }

    private void writeAppList(ArrayList<AppInfo> list) {
        if ((list != null) && (!list.isEmpty())) {
            StringBuilder packageList = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                packageList.append(list.get(i).packageName);
                if (i != list.size() - 1) packageList.append(strings[0]);
            }
            Logger.debug(strings[4], strings[3] + packageList.toString());
            boolean written = writeCache(context, packageList.toString());
            if (written) Logger.debug(strings[4], strings[1]);
        } else {
            Logger.verbose(strings[4], strings[2]);
        }
    }

    private void syncApps(HashSet<String> cachedPackages) {
        if (context == null) {
            Logger.warn(strings[4], strings[6]);
        } else if ((cachedPackages != null) && (!cachedPackages.isEmpty())) {
            Logger.debug(strings[4], strings[9] + cachedPackages.size());
            JSONArray reports = new JSONArray();
            ArrayList<AppInfo> installedApps = InstalledApps.getInstalledApps(context, true);
            ArrayList<AppInfo> newApps = new ArrayList<>();
            newApps.addAll(installedApps);
            // Cached packages left in the set are no longer installed; installed ones left in the list are new
            for (AppInfo app : installedApps) {
                if (cachedPackages.remove(app.packageName)) newApps.remove(app);
                if ((!StringUtils.isEmpty(ownPackage)) && (app.packageName.equals(ownPackage))) {
                    newApps.remove(app);
                }
            }
            if (!StringUtils.isEmpty(ownPackage)) cachedPackages.remove(ownPackage);
            Logger.debug(strings[4], strings[7] + cachedPackages.toString() + strings[8] + newApps.toString());
            for (String packageName : cachedPackages) {
                JSONObject report = AppReportBuilder.createUninstallReport(packageName);
                if (report != null) reports.put(report);
            }
            for (AppInfo app : newApps) {
                JSONObject report = AppReportBuilder.createInstallReport(app.packageName);
                if (report != null) reports.put(report);
            }
            if (reports.length() > 0) ReportCache.report(context, reports);
            if ((reports.length() > 0) || (!StringUtils.isEmpty(ownPackage))) writeAppList(installedApps);
        } else {
            Logger.warn(strings[4], strings[5]);
        }
    }

    private static boolean writeCache(Context context, String content) {
        boolean written = false;
        if (context == null) {
            Logger.warn(strings[4], strings[6]);
        } else {
            synchronized (fileLock) {
                if (content != null) {
                    try {
                        Logger.verbose(strings[4], strings[22] + content);
                    } catch (Exception e) {
                        Logger.debug(strings[4], strings[18], e);
                    }
                    FileOutputStream fos = null;
                    try {
                        fos = context.openFileOutput(strings[11], Context.MODE_PRIVATE);
                        fos.write(content.getBytes(strings[10]));
                        written = true;
                    } catch (FileNotFoundException e) {
                        Logger.debug(strings[4], strings[16] + e.getMessage());
                    } catch (UnsupportedEncodingException e) {
                        Logger.debug(strings[4], strings[19] + e.getMessage());
                    } catch (IOException e) {
                        Logger.debug(strings[4], strings[21] + e.getMessage());
                    } catch (NullPointerException e) {
                        Logger.debug(strings[4], strings[17] + e.getMessage());
                    } finally {
                        ReportCache.closeQuietly(fos);
                    }
                } else {
                    Logger.debug(strings[4], strings[20]);
                }
            }
        }
        return written;
    }

    @Override
    public final void run() {
        try {
            synchronized (runLock) {
                if (context == null) {
                    Logger.warn(strings[4], strings[6]);
                } else {
                    String cached = readCache(context);
                    Logger.debug(strings[4], strings[24] + cached);
                    if (cached == null) {
                        writeAppList(InstalledApps.getInstalledApps(context, true));
                    } else if (SdkConfig.canReport()) {
                        SdkConfig.put(strings[23], System.currentTimeMillis());
                        syncApps(parseSet(cached));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(strings[4], strings[25] + e.getMessage());
        }
    }
}
