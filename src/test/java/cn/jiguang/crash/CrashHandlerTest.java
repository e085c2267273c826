/*
 * Checks the handler returned by CrashHandler.getInstance under Robolectric. init must install it
 * as the JVM-wide default uncaught-exception handler. A crash while it is enabled must reach the
 * handler that was default before init, and then come back out as a RuntimeException. enable and
 * disable must switch both the handler's own flag and the SDK crash-log setting. The tests replace
 * the process-wide default handler, so the one found at construction is put back after each test.
 */
package cn.jiguang.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.jiguang.base.config.SdkConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void uncaughtExceptionRecordsThenReachesPreviousHandlerAndThrows() {
        List<Throwable> seen = new ArrayList<>();
        // A recording handler is made the default before init, so the later assertion on seen
        // shows the crash was passed on to whatever was default at that point.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> seen.add(throwable));
        CrashHandler handler = CrashHandler.getInstance();
        handler.init(context);
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
        handler.enable(context);

        IllegalStateException crash = new IllegalStateException("crash");
        // The cause must be the very crash object, so the handler wraps the original throwable
        // rather than a copy or a new exception.
        RuntimeException thrown = assertThrows(RuntimeException.class,
                () -> handler.uncaughtException(Thread.currentThread(), crash));

        assertSame(crash, thrown.getCause());
        assertEquals(List.of(crash), seen);
    }

    @Test
    public void enableAndDisableChangeCrashLogSetting() {
        CrashHandler handler = CrashHandler.getInstance();
        // disable runs first, so the later assertions show that enable turns the flag and setting
        // on, and were not simply already true.
        handler.disable(context);
        assertFalse(handler.enabled);
        assertFalse(SdkConfig.isCrashLogEnabled());

        handler.enable(context);
        assertTrue(handler.enabled);
        assertTrue(SdkConfig.isCrashLogEnabled());
    }
}
