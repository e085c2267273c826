/*
 * Fetches a URL over HTTP GET with bounded retries and returns either the library's response
 * object or the raw body bytes. Every log message and request header comes from the strings table,
 * which the static initializer fills once by running decode over each entry. fetchWithRetry sleeps
 * a fixed interval between tries and hands back the last response it got. fetchBytes repeats
 * downloadBytes, which opens its own HttpURLConnection, waits a growing delay between tries and
 * checks the body after its loop ends.
 */
package cn.jpush.android.http;

import android.os.Build;

import cn.jiguang.net.HttpRequest;
import cn.jiguang.net.HttpResponse;
import cn.jiguang.net.HttpUtils;
import cn.jiguang.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.SSLPeerUnverifiedException;

public final class HttpFetcher {
    /**
     * Filled once at class load; every index used below must stay within its 20 entries.
     */
    private static final String[] strings;

    static {
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[20];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        strings = decoded;
    }

    // XORs every character with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 80;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[index] = (char) (key ^ chars[index]);
        }
        // Interning makes equal decoded values share one String instance.
        return new String(chars).intern();
    }

    public static HttpResponse fetchWithRetry(String url, int times, long interval) {
        Logger.debug(strings[2], new StringBuilder(strings[1]).append(url).toString());
        // Intervals outside 200 to 60000 ms fall back to 2000 ms, so 100 becomes 2000.
        if (interval < 200L || interval > 60000L) {
            interval = 2000L;
        }

        HttpResponse response = null;
        int retry = 0;

        // Makes times + 1 attempts when times is non-negative and one when it is negative; a
        // non-200 response and a thrown error both lead to another try.
        while (true) {
            try {
                HttpRequest request = new HttpRequest(url);
                request.setRequestProperty(strings[9], strings[10]);
                request.setRequestProperty(strings[4], strings[0]);
                // Build.VERSION.SDK holds the API level as a string; the system property is set
                // only below FROYO, and again on each attempt.
                if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
                    System.setProperty(strings[5], strings[8]);
                }

                response = HttpUtils.httpGet(null, request);
                int responseCode = response.getResponseCode();
                Logger.verbose(strings[2],
                        new StringBuilder(strings[3]).append(responseCode).toString());
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    return response;
                }
            } catch (Exception e) {
                Logger.error(strings[2], strings[7], e);
            } catch (AssertionError e) {
                Logger.warn(strings[2], new StringBuilder(strings[6]).append(e.toString()).toString());
            }

            // Returns the last response, which may be non-200, or null if every attempt threw.
            if (retry >= times) {
                return response;
            }
            retry++;

            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see it, then stops retrying.
                Thread.currentThread().interrupt();
                return response;
            }
        }
    }

    public static byte[] fetchBytes(String url, int times, long interval, int extra) {
        byte[] bytes = null;

        // Runs up to four full downloadBytes rounds, each with its own retries, so with maxRetries
        // 3 it can make up to 16 requests.
        for (int attempt = 0; attempt < 4; attempt++) {
            bytes = downloadBytes(url, times, interval);
            if (bytes != null) {
                break;
            }
        }

        return bytes;
    }

    private static byte[] downloadBytes(String url, int maxRetries, long interval) {
        // Counts at or below zero or above ten become 1, which gives two attempts.
        if (maxRetries <= 0 || maxRetries > 10) {
            maxRetries = 1;
        }

        if (interval < 200L || interval > 60000L) {
            interval = 2000L;
        }

        Logger.debug(strings[2], new StringBuilder(strings[16]).append(url).toString());
        int retry = 0;
        int responseCode;
        int contentLength;
        byte[] bytes;

        while (true) {
            HttpURLConnection connection = null;
            InputStream inputStream = null;

            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestProperty(strings[4], strings[0]);
                connection.addRequestProperty(strings[9], strings[10]);
                if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
                    System.setProperty(strings[5], strings[8]);
                }

                responseCode = connection.getResponseCode();
                Logger.verbose(strings[2],
                        new StringBuilder(strings[3]).append(responseCode).toString());
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    contentLength = connection.getContentLength();
                    inputStream = connection.getInputStream();
                    if (inputStream != null) {
                        bytes = HttpUtils.readInputStream(inputStream);
                    } else {
                        bytes = null;
                    }
                    // The finally block still runs on break, but the body has already been copied
                    // into bytes.
                    break;
                }
            } catch (SSLPeerUnverifiedException e) {
                Logger.info(strings[2], strings[11]);
            } catch (Exception e) {
                Logger.error(strings[2], strings[7], e);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }

            if (retry >= maxRetries) {
                return null;
            }

            retry++;
            // Linear backoff: with an interval of 2000 the waits are 2000, 4000 and 6000 ms.
            long delay = retry * interval;

            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }

        // Reached only through the break, so the body is checked against the declared length. A
        // length of zero or a shorter body yields null. An unknown length of -1 passes any body. A
        // failure in these checks, such as a null body, is caught and also yields null.
        if (HttpURLConnection.HTTP_OK == responseCode) {
            try {
                if (contentLength == 0) {
                    Logger.debug(strings[2], strings[15]);
                    bytes = null;
                } else if (bytes.length < contentLength) {
                    Logger.debug(strings[2], strings[13]);
                    bytes = null;
                }
            } catch (Exception e) {
                Logger.error(strings[2], strings[17], e);
                bytes = null;
            }
        } else if (HttpURLConnection.HTTP_BAD_REQUEST == responseCode) {
            Logger.debug(strings[2], new StringBuilder(strings[14]).append(url).toString());
            bytes = null;
        } else if (HttpURLConnection.HTTP_NOT_FOUND == responseCode) {
            Logger.debug(strings[2], new StringBuilder(strings[18]).append(url).toString());
            bytes = null;
        } else {
            Logger.debug(strings[2], new StringBuilder(strings[12])
                    .append(responseCode).append(strings[19]).append(url).toString());
            bytes = null;
        }

        return bytes;
    }
}
