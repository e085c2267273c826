/*
 * Wraps an app's package name, which toString returns unchanged.
 */
package cn.jiguang.crash;

final class AppInfo {
    final String packageName;

    AppInfo(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        return packageName;
    }
}
