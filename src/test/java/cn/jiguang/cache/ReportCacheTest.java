/*
 * Tests ReportCache.reportNow against a local ReportServer, and how trimCache treats the cached
 * JSON. Each test gets a fresh server and settings with a test uid, secret and app key. The
 * statuses passed to the callback are gathered in results, in call order, and compared as a list.
 */
package cn.jiguang.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import cn.jiguang.AppSetup;
import cn.jiguang.base.config.SdkConfig;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class ReportCacheTest {
    private ReportServer server;
    private Context context;
    private final List<Integer> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new ReportServer(0);
        context = RuntimeEnvironment.getApplication();
        // This runs before every test, so each test starts from the same settings in the shared
        // SdkConfig, whatever an earlier test changed.
        AppSetup.configure(context, 4242L, "s3cret", "http://127.0.0.1:" + server.getPort() + "/report", "key");
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private void reportNow(JSONArray entries) {
        ReportCache.reportNow(context, entries, results::add);
    }

    private static String md5(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
        // %032x restores leading zeros that BigInteger drops: a digest starting with byte 0x0f
        // would print 31 digits starting with "f", padded back to 32.
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    public void reportNowSendsSignedReportToServer() throws Exception {
        reportNow(new JSONArray().put(new JSONObject().put("event", "open")));

        assertEquals(List.of(0), results);
        // The expected signature is the uid followed by the MD5 of the uid joined with the MD5 of
        // the secret. It is sent as URL-safe Base64 after "Basic ".
        String signature = "4242" + md5("4242" + md5("s3cret"));
        assertEquals("Basic " + Base64.getUrlEncoder().encodeToString(signature.getBytes()), server.getLastAuthorization());
        assertEquals(1, server.getBodies().size());
        JSONObject body = new JSONObject(server.getBodies().get(0));
        // The body carries the device fields that CacheAssembler.fill adds.
        assertEquals(Build.MODEL, body.getString(CacheAssembler.KEY_MODEL));
        assertEquals(Build.VERSION.RELEASE, body.getString(CacheAssembler.KEY_OS_RELEASE));
    }

    @Test
    public void reportNowFailsWithoutSendingOnEmptyEntriesNoUidOrNoAppKey() throws Exception {
        JSONArray entries = new JSONArray().put(new JSONObject().put("event", "open"));
        // These are four failing cases in turn: an empty array, null, uid 0, and a null app key
        // with the uid restored. Each must give -1, and nothing may reach the server.
        reportNow(new JSONArray());
        reportNow(null);
        SdkConfig.put(SdkConfig.KEY_UID, 0L);
        reportNow(entries);
        AppSetup.configure(context, 4242L, "s3cret", SdkConfig.getReportUrl(), null);
        reportNow(entries);

        assertEquals(List.of(-1, -1, -1, -1), results);
        assertTrue(server.getBodies().isEmpty());
    }

    @Test
    public void reportNowFailsWhenServerIsUnreachable() throws Exception {
        // Closing the server first makes the connection fail, which must also give -1.
        server.close();
        reportNow(new JSONArray().put(new JSONObject().put("event", "open")));

        assertEquals(List.of(-1), results);
    }

    @Test
    public void trimCacheClearsCacheOnlyWhenIncomingBytesReachTheLimit() throws Exception {
        JSONObject cached = new JSONObject().put("entries", new JSONArray().put(1));
        ReportCache.cachedJson = cached;
        ReportCache.trimCache(context, 1024);
        assertSame(cached, ReportCache.cachedJson);

        // 204800 is 200 × 1024; this limit clears the cache, while 1024 left the same object in
        // place.
        ReportCache.trimCache(context, 204800);
        assertNull(ReportCache.cachedJson);
    }
}
