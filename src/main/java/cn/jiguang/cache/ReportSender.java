/*
 * Sends one report as a POST to the configured report URL, signed with the signature ReportCache
 * builds, with the JSON body optionally gzip-compressed. The signature, URL and compression checks
 * all run before a connection is opened. A missing signature or URL, or a body that can't be
 * compressed, returns its code without any network traffic.
 */
package cn.jiguang.cache;

import android.content.Context;

import cn.jiguang.base.config.SdkConfig;
import cn.jiguang.log.Logger;
import cn.jiguang.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

// Posts a report to the report server and returns the HTTP status, -1 when the server
// can't be reached, or -2 to -4 for a report that can't be sent at all
final class ReportSender {
    static final int NO_SIGNATURE = -2;
    static final int NO_URL = -3;
    static final int NO_BODY = -4;
    private static final String TAG = ReportSender.class.getSimpleName();

    private ReportSender() {
    }

    static int send(Context context, JSONObject json, boolean gzip) {
        String signature = ReportCache.buildSignature();
        if (signature == null) {
            return NO_SIGNATURE;
        }
        String reportUrl = SdkConfig.getReportUrl();
        if (StringUtils.isEmpty(reportUrl)) {
            return NO_URL;
        }
        URL url;
        try {
            url = new URL(reportUrl);
        } catch (MalformedURLException e) {
            Logger.warn(TAG, e.getMessage());
            return NO_URL;
        }
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        if (gzip) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (OutputStream out = new GZIPOutputStream(bytes)) {
                    out.write(body);
                }
                // This is taken only after the try-with-resources has closed the GZIP stream,
                // which writes its trailer; reading earlier would give a truncated gzip body.
                body = bytes.toByteArray();
            } catch (IOException e) {
                return NO_BODY;
            }
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Fixed-length mode needs the exact byte count, so it is taken from the body after
            // compression: a 10,000-byte JSON that gzips to 1,200 bytes announces 1,200.
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Basic " + ReportCache.encodeBase64(signature));
            if (gzip) {
                connection.setRequestProperty("Content-Encoding", "gzip");
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Whatever status the server sends comes back as it is, so a 500 returns 500 and is
            // not mapped to one of the negative codes.
            return connection.getResponseCode();
        } catch (IOException e) {
            Logger.warn(TAG, e.toString());
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
