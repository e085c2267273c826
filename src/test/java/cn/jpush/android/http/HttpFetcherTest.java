/*
 * Checks HttpFetcher against the local ReportServer stub on a free loopback port. setUp POSTs one
 * authorized JSON report so the server holds a body. The stub answers a fetch with that body plus
 * a newline, which both fetchWithRetry and fetchBytes must return. With the server closed, both
 * must give null, and fetchBytes must not run far past the limits it was given.
 */
package cn.jpush.android.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.jiguang.net.HttpResponse;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class HttpFetcherTest {
    private ReportServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        server = new ReportServer(0);
        url = "http://127.0.0.1:" + server.getPort() + "/report";
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Without an Authorization header the stub answers 401 and keeps nothing, so the fetch
        // tests would find no body.
        connection.setRequestProperty("Authorization", "Basic test");
        try (OutputStream out = connection.getOutputStream()) {
            out.write("{\"kept\":1}".getBytes(StandardCharsets.UTF_8));
        }
        // The stub stores the body before it answers, so reading the 200 here ensures the report
        // is kept before any test fetches.
        assertEquals(200, connection.getResponseCode());
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void fetchesWhatTheServerHolds() {
        byte[] expected = "{\"kept\":1}\n".getBytes(StandardCharsets.UTF_8);

        HttpResponse response = HttpFetcher.fetchWithRetry(url, 1, 200L);
        assertEquals(200, response.getResponseCode());
        assertArrayEquals(expected, response.getBody());
        assertArrayEquals(expected, HttpFetcher.fetchBytes(url, 1, 200L, 0));
    }

    @Test
    public void givesUpWhenServerIsUnreachable() throws Exception {
        // close returns only once the server no longer listens, so the fetches below find nothing
        // on the port.
        server.close();

        assertNull(HttpFetcher.fetchWithRetry(url, 1, 200L));
        long start = System.nanoTime();
        assertNull(HttpFetcher.fetchBytes(url, 1, 200L, 0));
        // 20_000_000_000 ns is 20 seconds, a loose bound that fails only if fetchBytes keeps
        // retrying far longer than one retry at the given interval would take.
        assertTrue("fetchBytes keeps to the caller's retries and interval", System.nanoTime() - start < 20_000_000_000L);
    }
}
