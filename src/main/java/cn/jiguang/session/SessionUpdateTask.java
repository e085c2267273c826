/*
 * Runnable queued by onResume and onPageResume that runs SessionTracker.checkSession for the
 * stored tracker and context on the executor thread.
 */
package cn.jiguang.session;

import android.content.Context;

final class SessionUpdateTask implements Runnable {
    final SessionTracker tracker;

    final Context context;

    SessionUpdateTask(SessionTracker tracker, Context context) {
        this.tracker = tracker;
        this.context = context;
    }

    @Override
    public final void run() {
        SessionTracker.checkSession(this.tracker, this.context);
    }
}
