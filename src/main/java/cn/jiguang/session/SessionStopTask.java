/*
 * Runnable that passes its tracker and context, both fixed at construction, to
 * SessionTracker.savePageRecords.
 */
package cn.jiguang.session;

import android.content.Context;

final class SessionStopTask implements Runnable {
    final SessionTracker tracker;

    final Context context;

    SessionStopTask(SessionTracker tracker, Context context) {
        this.tracker = tracker;
        this.context = context;
    }

    @Override
    public final void run() {
        SessionTracker.savePageRecords(this.tracker, this.context);
    }
}
