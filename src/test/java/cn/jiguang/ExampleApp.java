/*
 * Runs one JUnit test that drives the library's public entry points in the order an app would,
 * printing what each returns instead of asserting. It configures settings and an app key, then
 * runs session tracking, the crash handler, an immediate report to a local ReportServer, a Binder
 * service called in-process, a byte fetch from the report URL and a cell info refresh. The server
 * stays open for the whole run and closes when the try block ends.
 */
package cn.jiguang;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;

import cn.jiguang.android.ShareService;
import cn.jiguang.android.ShareStub;
import cn.jiguang.android.ShareValues;
import cn.jiguang.cache.ReportCache;
import cn.jiguang.cell.CellInfoCollector;
import cn.jiguang.crash.CrashHandler;
import cn.jiguang.session.SessionTracker;
import cn.jpush.android.http.HttpFetcher;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ReportServer;

// The library as an app uses it, against the report server's stand-in: mvn -q test -Dtest=ExampleApp
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (ReportServer server = new ReportServer(0)) {
            String url = "http://127.0.0.1:" + server.getPort() + "/report";
            // Settings come first, since the report step signs with this uid and secret and posts
            // to this URL.
            AppSetup.configure(context, 1001L, "app-secret", url, "example-app-key");

            Activity activity = Robolectric.buildActivity(Activity.class).get();
            SessionTracker.getInstance().onResume(activity);
            SessionTracker.getInstance().onPause(activity);
            System.out.println("session: resumed and paused " + activity.getClass().getName());

            CrashHandler.getInstance().init(context);
            // Prints true only if init made the CrashHandler instance the default handler for
            // uncaught exceptions.
            System.out.println("crash handler installed: " + (Thread.getDefaultUncaughtExceptionHandler() == CrashHandler.getInstance()));

            JSONArray entries = new JSONArray().put(new JSONObject().put("event", "example"));
            ReportCache.reportNow(context, entries, status -> System.out.println("reportNow result: " + status));
            System.out.println("stand-in received: " + server.getBodies());

            // For a local stub, asInterface returns the stub itself, as ShareProxyTest checks, so
            // these calls run in-process without parceling.
            ShareService service = ShareStub.asInterface(new ShareStub() {
                @Override
                public ShareValues fetchValues(String name, ShareValues values, int flags) {
                    ShareValues reply = new ShareValues();
                    reply.put("greeting", "hello " + name);
                    return reply;
                }

                @Override
                public boolean pushValues(String name, ShareValues values, boolean commit, int flags) {
                    return commit;
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public IBinder getServiceBinder(String name, String tag) {
                    return null;
                }
            });
            System.out.println("share: ready " + service.isReady() + ", fetched "
                    + service.fetchValues("example", new ShareValues(), 0).get("greeting"));

            byte[] fetched = HttpFetcher.fetchBytes(url, 1, 200L, 0);
            System.out.println("fetchBytes: " + (fetched == null ? null : new String(fetched, StandardCharsets.UTF_8).trim()));

            // A one-element array lets the callback lambda reach the collector created in the same
            // statement, since a lambda can only capture effectively final locals.
            CellInfoCollector[] collector = new CellInfoCollector[1];
            collector[0] = new CellInfoCollector(context,
                    () -> System.out.println("cell info: complete, cells " + collector[0].getCellInfos()));
            collector[0].refreshCells();
        }
    }
}
