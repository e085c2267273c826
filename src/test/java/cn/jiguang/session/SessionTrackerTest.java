/*
 * Checks how the session tracker turns activity resume/pause and named page resume/stop calls into
 * page records, reading its pageRecords field directly. The tracker comes from getInstance and is
 * reused across tests, so setUp clears the uid and gives it a fresh record list before each one.
 */
package cn.jiguang.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import cn.jiguang.base.config.SdkConfig;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionTrackerTest {
    private final SessionTracker tracker = SessionTracker.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // with no uid the session check stops early and leaves the page records to the test
        SdkConfig.put(SdkConfig.KEY_UID, 0L);
        // A new list each time keeps records left by an earlier test from being counted here.
        tracker.pageRecords = new ArrayList<>();
    }

    @Test
    public void activityResumeThenPauseRecordsOnePageNamedAfterIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        tracker.onResume(activity);
        tracker.onPause(activity);

        assertEquals(1, tracker.pageRecords.size());
        assertEquals(Activity.class.getName(), tracker.pageRecords.get(0).name);
    }

    @Test
    public void applicationContextIsRefused() {
        // The application context is not an Activity, so resuming and pausing with it must add no
        // record.
        tracker.onResume(context);
        tracker.onPause(context);

        assertTrue(tracker.pageRecords.isEmpty());
    }

    @Test
    public void pageStopRecordsOnlyThePageThatWasResumed() {
        tracker.onPageResume(context, "home");
        tracker.onPageStop(context, "home");
        tracker.onPageResume(context, "home");
        // Stopping "settings" while "home" is the resumed page matches nothing, so only the first
        // home resume/stop pair yields a record.
        tracker.onPageStop(context, "settings");

        assertEquals(1, tracker.pageRecords.size());
        assertEquals("home", tracker.pageRecords.get(0).name);
    }
}
