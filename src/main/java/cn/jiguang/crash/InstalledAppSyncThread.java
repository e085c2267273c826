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

    public InstalledAppSyncThread(Context paramContext, String paramString) {
        this.context = paramContext;
        this.ownPackage = paramString;
    }

    private static String readCache(Context paramContext) {
        String str = null;
        if (paramContext != null) {
            FileInputStream localFileInputStream = null;
            byte[] arrayOfByte;
            try {
                localFileInputStream = paramContext.openFileInput(strings[11]);
                arrayOfByte = new byte[localFileInputStream.available() + 1];
                localFileInputStream.read(arrayOfByte);
            } catch (FileNotFoundException localFileNotFoundException) {
                Logger.debug(strings[4], strings[13] + localFileNotFoundException.getMessage());
                return null;
            } catch (IOException localIOException1) {
                Logger.debug(strings[4], strings[15] + localIOException1.getMessage());
                return null;
            } finally {
                ReportCache.closeQuietly(localFileInputStream);
            }
            try {
                str = new String(arrayOfByte, strings[10]);
                if (StringUtils.isEmpty(str)) {
                    Logger.debug(strings[4], strings[14]);
                    str = null;
                }
            } catch (UnsupportedEncodingException localUnsupportedEncodingException) {
                Logger.debug(strings[4], strings[12] + localUnsupportedEncodingException.getMessage());
            }
        } else {
            Logger.warn(strings[4], strings[6]);
        }
        return str;
    }

    private static HashSet<String> parseSet(String paramString) {
        HashSet<String> localHashSet;
        if (paramString == null) {
            Logger.verbose(strings[4], strings[26]);
            localHashSet = null;
        } else {
            String[] arrayOfString = paramString.replace("", "").split(strings[0]);
            localHashSet = new HashSet<>();
            for (String str : arrayOfString) {
                localHashSet.add(str);
            }
        }
        return localHashSet;
    }

    private void writeAppList(ArrayList<AppInfo> list) {
        if ((list != null) && (!list.isEmpty())) {
            StringBuilder localStringBuilder = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                localStringBuilder.append(list.get(i).packageName);
                if (i != list.size() - 1) localStringBuilder.append(strings[0]);
            }
            Logger.debug(strings[4], strings[3] + localStringBuilder.toString());
            boolean bool = writeCache(context, localStringBuilder.toString());
            if (bool) Logger.debug(strings[4], strings[1]);
        } else {
            Logger.verbose(strings[4], strings[2]);
        }
    }

    private void syncApps(HashSet<String> paramHashSet) {
        if (context == null) {
            Logger.warn(strings[4], strings[6]);
        } else if ((paramHashSet != null) && (!paramHashSet.isEmpty())) {
            Logger.debug(strings[4], strings[9] + paramHashSet.size());
            JSONArray localJSONArray = new JSONArray();
            ArrayList<AppInfo> localArrayList = InstalledApps.getInstalledApps(context, true);
            ArrayList<AppInfo> localArrayList2 = new ArrayList<>();
            localArrayList2.addAll(localArrayList);
            // Cached packages left in the set are no longer installed; installed ones left in the list are new
            for (AppInfo app : localArrayList) {
                if (paramHashSet.remove(app.packageName)) localArrayList2.remove(app);
                if ((!StringUtils.isEmpty(ownPackage)) && (app.packageName.equals(ownPackage))) {
                    localArrayList2.remove(app);
                }
            }
            if (!StringUtils.isEmpty(ownPackage)) paramHashSet.remove(ownPackage);
            Logger.debug(strings[4], strings[7] + paramHashSet.toString() + strings[8] + localArrayList2.toString());
            for (String str : paramHashSet) {
                JSONObject localJSONObject3 = AppReportBuilder.createUninstallReport(str);
                if (localJSONObject3 != null) localJSONArray.put(localJSONObject3);
            }
            for (AppInfo app : localArrayList2) {
                JSONObject localJSONObject2 = AppReportBuilder.createInstallReport(app.packageName);
                if (localJSONObject2 != null) localJSONArray.put(localJSONObject2);
            }
            if (localJSONArray.length() > 0) ReportCache.report(context, localJSONArray);
            if ((localJSONArray.length() > 0) || (!StringUtils.isEmpty(ownPackage))) writeAppList(localArrayList);
        } else {
            Logger.warn(strings[4], strings[5]);
        }
    }

    private static boolean writeCache(Context paramContext, String paramString) {
        boolean bool = false;
        if (paramContext == null) {
            Logger.warn(strings[4], strings[6]);
        } else {
            synchronized (fileLock) {
                if (paramString != null) {
                    try {
                        Logger.verbose(strings[4], strings[22] + paramString);
                    } catch (Exception localException) {
                        Logger.debug(strings[4], strings[18], localException);
                    }
                    FileOutputStream fos = null;
                    try {
                        fos = paramContext.openFileOutput(strings[11], 0);
                        fos.write(paramString.getBytes(strings[10]));
                        bool = true;
                    } catch (FileNotFoundException localFileNotFoundException) {
                        Logger.debug(strings[4], strings[16] + localFileNotFoundException.getMessage());
                    } catch (UnsupportedEncodingException localUnsupportedEncodingException) {
                        Logger.debug(strings[4], strings[19] + localUnsupportedEncodingException.getMessage());
                    } catch (IOException localIOException) {
                        Logger.debug(strings[4], strings[21] + localIOException.getMessage());
                    } catch (NullPointerException localNullPointerException) {
                        Logger.debug(strings[4], strings[17] + localNullPointerException.getMessage());
                    } finally {
                        ReportCache.closeQuietly(fos);
                    }
                } else {
                    Logger.debug(strings[4], strings[20]);
                }
            }
        }
        return bool;
    }

    @Override
    public final void run() {
        try {
            synchronized (runLock) {
                if (context == null) {
                    Logger.warn(strings[4], strings[6]);
                } else {
                    String str1 = readCache(context);
                    Logger.debug(strings[4], strings[24] + str1);
                    if (str1 == null) {
                        writeAppList(InstalledApps.getInstalledApps(context, true));
                    } else if (SdkConfig.canReport()) {
                        SdkConfig.put(strings[23], Long.valueOf(System.currentTimeMillis()));
                        syncApps(parseSet(str1));
                    }
                }
            }
        } catch (Exception localException) {
            localException.printStackTrace();
            Logger.debug(strings[4], strings[25] + localException.getMessage());
        }
    }
}
