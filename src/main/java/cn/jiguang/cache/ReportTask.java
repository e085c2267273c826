/*
 * Defers flushing a batch of report entries: run hands the context, entries and SDK name captured
 * at construction to ReportCache.flushReports.
 */
package cn.jiguang.cache;

import android.content.Context;

import org.json.JSONArray;

final class ReportTask implements Runnable {
    private final Context context;
    private final JSONArray entries;
    private final String sdkName;

    ReportTask(Context context, JSONArray entries, String sdkName) {
        this.context = context;
        this.entries = entries;
        this.sdkName = sdkName;
    }

    @Override
    public void run() {
        ReportCache.flushReports(context, entries, sdkName);
    }
}
