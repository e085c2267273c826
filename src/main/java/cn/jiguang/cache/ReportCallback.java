/*
 * Callback that receives the int status of a report attempt.
 */
package cn.jiguang.cache;

public interface ReportCallback {
    void onResult(int status);
}
