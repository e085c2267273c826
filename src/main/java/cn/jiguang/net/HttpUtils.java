/*
 * Performs a blocking HTTP GET and collects the response body into a byte array. The request's
 * headers are applied in insertion order before the response code is read, and IOExceptions reach
 * the caller.
 */
package cn.jiguang.net;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public final class HttpUtils {
    private HttpUtils() {
    }

    // A GET with the request's properties; the body is read on 200 only
    public static HttpResponse httpGet(Context context, HttpRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            for (Map.Entry<String, String> property : request.properties.entrySet()) {
                connection.setRequestProperty(property.getKey(), property.getValue());
            }
            // Reading the response code sends the request, so every header must already be set by
            // this point.
            int responseCode = connection.getResponseCode();
            byte[] body = null;
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try (InputStream in = connection.getInputStream()) {
                    body = readInputStream(in);
                }
            }
            return new HttpResponse(responseCode, body);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Copies until read returns -1, at most 4096 bytes per read, so 10,000 bytes need at least
     * three reads; the stream is not closed here.
     */
    public static byte[] readInputStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
