/*
 * Builds install and uninstall report entries as JSON objects that hold a type and a package name.
 */
package cn.jiguang.util;

import org.json.JSONException;
import org.json.JSONObject;

// Builds the report entries that tell the server an app was installed or removed
public final class AppReportBuilder {
    static final String KEY_TYPE = "type";
    static final String KEY_PACKAGE = "package";
    static final String TYPE_INSTALL = "app_install";
    static final String TYPE_UNINSTALL = "app_uninstall";

    private AppReportBuilder() {
    }

    public static JSONObject createInstallReport(String packageName) {
        return createReport(TYPE_INSTALL, packageName);
    }

    public static JSONObject createUninstallReport(String packageName) {
        return createReport(TYPE_UNINSTALL, packageName);
    }

    private static JSONObject createReport(String type, String packageName) {
        try {
            // With org.json, putting a null package removes that key, so a null name yields an
            // object holding only the type; a JSONException gives null.
            return new JSONObject().put(KEY_TYPE, type).put(KEY_PACKAGE, packageName);
        } catch (JSONException e) {
            return null;
        }
    }
}
