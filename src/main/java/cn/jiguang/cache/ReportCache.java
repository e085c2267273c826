/*
 * Keeps a queue of report entries both in an app-private JSON file and in the static cachedJson,
 * and sends them to a report server. report, reportJsonObject and submitReport hand a ReportTask
 * to a single-thread executor. flushReports merges new entries into the cache, splits them into
 * chunks of about 40 KB, and sends each chunk with a header from fillHeader through
 * ReportSender.send; each status decides whether the chunk is dropped, kept or the cache is
 * cleared. reportNow sends at once on the calling thread and does not touch the cache. All file
 * writes go through writeJson under lock.
 */
package cn.jiguang.cache;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import cn.jiguang.api.SdkType;
import cn.jiguang.core.CoreConfig;
import cn.jiguang.base.config.DigestUtil;
import cn.jiguang.base.config.SdkConfig;
import cn.jiguang.log.Logger;
import cn.jiguang.util.CodecUtil;
import cn.jiguang.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportCache {
    /**
     * Constants for log text, JSON keys, file names, charsets and host parts, decoded once at
     * class load and read by index throughout.
     */
    static final String[] strings;
    static final String TAG;
    /**
     * Current report URL, set by setUrl or filled lazily by getUrl; empty means not yet set.
     */
    private static String url;
    private static String urlPath;
    /**
     * Appended by setUrl when missing, and to the resolved host by buildUrl.
     */
    private static String urlSuffix;
    private static final String defaultUrl;
    /**
     * One worker thread, so queued report tasks run one at a time in submission order.
     */
    private static ExecutorService executor;
    /**
     * In-memory copy of the cache file's JSON; null means not loaded yet or cleared, and
     * flushReports then reads it from disk.
     */
    public static JSONObject cachedJson;
    /**
     * Monitor held by writeJson so two threads never write a file at the same time.
     */
    private static Object lock;

    static {
        // Must hold at least 65 entries to fill every slot of decoded, or the loop below fails
        // with an index error.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", ""
        };
        String[] decoded = new String[65];
        for (int index = 0; index < decoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        strings = decoded;
        TAG = ReportCache.class.getSimpleName();
        url = "";
        urlPath = decode("");
        urlSuffix = decode("");
        // Reads strings[18], so it depends on strings being assigned just above.
        defaultUrl = new StringBuilder(strings[18]).append(urlPath).toString();
        executor = Executors.newSingleThreadExecutor();
        cachedJson = null;
        lock = new Object();
    }

    // XORs every character with a repeating five-value key
    private static String decode(String value) {
        // XOR is its own inverse, so decoding a result again gives back the input; the key slot
        // follows index % 5, e.g. index 7 uses the third key, 116.
        char[] chars = value.toCharArray();
        int length = chars.length;
        int index = 0;
        while (index < length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 25;
                    break;
                default:
                    key = 16;
                    break;
            }
            chars[index] = (char) (key ^ chars[index]);
            index++;
        }
        // Interned so that equal constants share one instance.
        return new String(chars).intern();
    }

    /**
     * Returns the uid followed by a digest of the uid text joined with the digest of the secret,
     * e.g. uid 42 gives "42" + digest("42" + digest(secret)); null when the uid is 0 or the digest
     * is empty.
     */
    public static String buildSignature() {
        long uid = SdkConfig.getUid();
        if (uid == 0) {
            Logger.debug(TAG, strings[37]);
            return null;
        }
        String signature = CodecUtil.digest(uid + CodecUtil.digest(SdkConfig.getSecret()));
        if (StringUtils.isEmpty(signature)) {
            return null;
        }
        return uid + "" + signature;
    }

    /**
     * Uses the host in strings[18] only when its DNS lookup succeeds; any lookup failure, such as
     * no network, falls back to the configured URL from getUrl.
     */
    public static String buildUrl(int appKeyLength) {
        try {
            InetAddress.getByName(strings[18]);
        } catch (Exception e) {
            Logger.debug(TAG, strings[64], e);
            return getUrl();
        }
        return new StringBuilder(strings[19]).append(strings[18]).append(urlSuffix).toString();
    }

    /**
     * Adds the prefix strings[61] and urlSuffix only when missing, so passing its own result again
     * gives the same value; empty input returns "" and leaves url unchanged.
     */
    public static String setUrl(String newUrl) {
        if (StringUtils.isEmpty(newUrl)) {
            Logger.warn(TAG, strings[63]);
            return "";
        }
        if (!newUrl.startsWith(strings[61])) {
            newUrl = strings[61] + newUrl;
        }
        url = !newUrl.endsWith(urlSuffix) ? newUrl + urlSuffix : newUrl;
        Logger.verbose(TAG, strings[62] + url);
        return url;
    }

    /**
     * Built like buildSignature but mixes in the gzipped and encoded payload, so the id changes
     * with the payload; compression runs before the uid check, and null comes back on empty
     * payload, uid 0 or empty digest.
     */
    public static String buildPayloadId(String payload, int flags) {
        if (StringUtils.isEmpty(payload)) {
            Logger.debug(TAG, strings[21]);
            return null;
        }
        String compressed = gzipEncode(payload);
        long uid = SdkConfig.getUid();
        if (uid == 0) {
            Logger.debug(TAG, strings[20]);
            return null;
        }
        String signature = CodecUtil.digest(uid + CodecUtil.digest(SdkConfig.getSecret()) + compressed);
        if (StringUtils.isEmpty(signature)) {
            return null;
        }
        return uid + "" + signature;
    }

    // Walks the array from the newest entry and groups entries into chunks of limited byte size
    private static ArrayList<JSONArray> splitIntoChunks(JSONArray source, int chunkLimit) {
        // Returns an empty list for a null or empty source.
        ArrayList<JSONArray> chunks = new ArrayList<>();
        JSONArray chunk = new JSONArray();
        int totalBytes = 0;
        if (source != null && source.length() > 0) {
            int chunkBytes = 0;
            // Iterates from the last index down, so the newest entries fill the first chunk and
            // every chunk lists entries newest first.
            for (int index = source.length() - 1; index >= 0; index--) {
                // Items that are not JSON objects are skipped without counting toward any size.
                JSONObject entry = source.optJSONObject(index);
                if (entry != null) {
                    try {
                        // Sizes are bytes of each entry's JSON text in the strings[0] charset; an
                        // entry that fails here is logged and skipped.
                        int entryBytes = entry.toString().getBytes(strings[0]).length;
                        totalBytes += entryBytes;
                        // Once the running total across all chunks passes 204800 bytes, the entry
                        // that crossed it still joins the current chunk, and all older entries are
                        // left out of the result.
                        if (totalBytes > 204800) {
                            chunk.put(entry);
                            chunks.add(chunk);
                            return chunks;
                        }
                        // With chunkLimit 40960 and entry sizes 30000 then 20000, 50000 exceeds
                        // the limit, so the first chunk closes with one entry and a new one starts
                        // at 20000; if the very first entry alone exceeds the limit, the empty
                        // starting chunk is added, which is why flushReports skips empty chunks.
                        if (chunkBytes + entryBytes > chunkLimit) {
                            chunks.add(chunk);
                            chunk = new JSONArray();
                            chunk.put(entry);
                            chunkBytes = entryBytes;
                        } else {
                            chunkBytes += entryBytes;
                            chunk.put(entry);
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, e.getMessage());
                    }
                }
            }
            if (chunk.length() > 0) {
                chunks.add(chunk);
            }
        }
        return chunks;
    }

    /**
     * Returns null for an empty name, null context, missing or unreadable file, empty content or
     * content that is not a JSON object, logging each case with the file label instead of
     * throwing.
     */
    public static JSONObject readJson(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            Logger.debug(TAG, strings[48]);
            return null;
        }
        String label = fileLabel(fileName);
        if (context == null) {
            Logger.debug(TAG, strings[55] + label);
            return null;
        }
        FileInputStream inputStream = null;
        byte[] buffer;
        try {
            inputStream = context.openFileInput(fileName);
            // Reads the file in one call, with the buffer sized from available().
            buffer = new byte[inputStream.available() + 1];
            inputStream.read(buffer);
        } catch (FileNotFoundException e) {
            Logger.debug(TAG, strings[10] + label + strings[49] + e.getMessage());
            return null;
        } catch (IOException e) {
            Logger.debug(TAG, strings[53] + label + strings[50] + e.getMessage());
            return null;
        } finally {
            // The stream is closed before decoding, on both success and failure.
            closeQuietly(inputStream);
        }
        try {
            String content = new String(buffer, strings[0]);
            if (StringUtils.isEmpty(content)) {
                Logger.debug(TAG, label + strings[51]);
                return null;
            }
            return new JSONObject(content);
        } catch (UnsupportedEncodingException e) {
            Logger.debug(TAG, strings[6] + label + strings[50] + e.getMessage());
            return null;
        } catch (JSONException e) {
            Logger.debug(TAG, strings[52] + label + strings[54] + e.getMessage());
            return null;
        }
    }

    /**
     * Empties the file named by strings[46], clears the cache in memory and on disk, then writes
     * the cache file empty once more.
     */
    public static void reset(Context context) {
        Logger.debug(TAG, strings[47]);
        writeJson(context, strings[46], null);
        clearCache(context);
        writeJson(context, strings[7], null);
    }

    // Drops the oldest cached entries so that the cache plus the incoming bytes stay within the limit
    public static void trimCache(Context context, int incomingBytes) {
        if (cachedJson != null) {
            JSONObject json = cachedJson;
            // An incoming payload of 204800 bytes or more can never fit, so the whole cache is
            // cleared.
            if (incomingBytes >= 204800) {
                clearCache(context);
            } else {
                int cachedBytes = 0;
                try {
                    // If encoding fails, cachedBytes stays 0 and only the incoming size counts
                    // toward the limit.
                    cachedBytes = json.toString().getBytes(strings[45]).length;
                } catch (UnsupportedEncodingException e) {
                }
                int excessBytes = cachedBytes + incomingBytes - 204800;
                if (excessBytes > 0) {
                    JSONArray entries = json.optJSONArray(strings[13]);
                    if (entries != null && entries.length() > 0) {
                        try {
                            JSONArray kept = new JSONArray();
                            int droppedBytes = 0;
                            // Entries are dropped whole, oldest first: with an excess of 300 and
                            // sizes 200, 200, 200, the first two go (dropped becomes 200, then
                            // 400) and the third is kept because 400 >= 300.
                            for (int index = 0; index < entries.length(); index++) {
                                JSONObject entry = entries.getJSONObject(index);
                                if (entry != null) {
                                    if (droppedBytes >= excessBytes) {
                                        kept.put(entry);
                                    }
                                    droppedBytes += entry.toString().getBytes(strings[45]).length;
                                }
                            }
                            if (kept.length() > 0) {
                                json.put(strings[13], kept);
                            } else {
                                // When nothing is kept, cachedJson becomes null and writeJson with
                                // null empties the file.
                                json = null;
                            }
                            cachedJson = json;
                            writeJson(context, strings[7], json);
                        } catch (JSONException | UnsupportedEncodingException e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Queues the entries for the background flush with an empty sdk name.
     */
    public static void report(Context context, JSONArray entries) {
        submitReport(context, entries, "");
    }

    /**
     * Blocks the calling thread for the send; the callback gets 0 only for HTTP 200 and -1 for
     * null context, empty entries, a JSON or header failure, or any other status, and the entries
     * are never cached for a retry.
     */
    public static void reportNow(Context context, JSONArray entries, ReportCallback reportCallback) {
        Logger.verbose(TAG, strings[39]);
        JSONObject json = new JSONObject();
        if (context == null || entries == null || entries.length() <= 0) {
            Logger.warn(TAG, strings[44] + context + strings[43] + entries);
            if (reportCallback != null) {
                reportCallback.onResult(-1);
            }
            return;
        }
        try {
            Logger.debug(TAG, strings[42] + entries.toString().getBytes(strings[45]).length);
        } catch (UnsupportedEncodingException e) {
        }
        try {
            json.put(strings[13], entries);
        } catch (JSONException e) {
            Logger.debug(TAG, strings[40] + e);
            if (reportCallback != null) {
                reportCallback.onResult(-1);
            }
            return;
        }
        try {
            if (!fillHeader(json, context)) {
                if (reportCallback != null) {
                    reportCallback.onResult(-1);
                }
                return;
            }
        } catch (Exception e) {
            Logger.debug(TAG, strings[38] + e);
            if (reportCallback != null) {
                reportCallback.onResult(-1);
            }
            return;
        }
        try {
            // Pretty-prints with an indent of 1, falling back to compact text if that throws.
            Logger.trace(TAG, strings[41] + json.toString(1));
        } catch (JSONException e) {
            Logger.trace(TAG, strings[41] + json.toString());
        }
        int status = ReportSender.send(context, json, true);
        if (reportCallback != null) {
            reportCallback.onResult(status == HttpURLConnection.HTTP_OK ? 0 : -1);
        }
    }

    /**
     * A null context or empty entries are only logged; otherwise the work runs later on the
     * executor thread and this call returns at once.
     */
    public static void submitReport(Context context, JSONArray entries, String sdkName) {
        if (context == null) {
            Logger.debug(TAG, strings[16]);
        } else if (entries == null || entries.length() <= 0) {
            Logger.debug(TAG, strings[17]);
        } else {
            executor.execute(new ReportTask(context, entries, sdkName));
        }
    }

    public static void reportJsonObject(Context context, JSONObject entry) {
        // Wraps the single object into a one-item array before queueing.
        submitReport(context, new JSONArray().put(entry), "");
    }

    public static void reportJsonObjectWith(Context context, JSONObject entry, String sdkName) {
        submitReport(context, new JSONArray().put(entry), sdkName);
    }

    /**
     * Joins all chunks in their list order into one entry list and stores it in cachedJson and the
     * file; json keeps any header fields already put into it, so those are saved too.
     */
    private static void saveChunks(Context context, JSONObject json, ArrayList<JSONArray> chunks) {
        JSONArray merged = new JSONArray();
        if (chunks.size() <= 0) {
            // After the clear, the code below still writes json with an empty entry list.
            clearCache(context);
        } else {
            for (int index = 0; index < chunks.size(); index++) {
                JSONArray chunk = chunks.get(index);
                for (int entryIndex = 0; entryIndex < chunk.length(); entryIndex++) {
                    if (chunk.optJSONObject(entryIndex) != null) {
                        merged.put(chunk.optJSONObject(entryIndex));
                    }
                }
            }
        }
        try {
            json.put(strings[13], merged);
        } catch (JSONException e) {
        }
        cachedJson = json;
        writeJson(context, strings[7], json);
    }

    /**
     * Shrinks chunks in place, so the caller's list tracks what is still unsent; with exactly one
     * chunk left the cache is cleared whatever sentChunk is, and a null sentChunk with more chunks
     * changes nothing.
     */
    static void removeChunk(Context context, JSONObject json, JSONArray sentChunk, ArrayList<JSONArray> chunks) {
        if (chunks.size() == 1) {
            clearCache(context);
        } else if (sentChunk != null && chunks.size() > 1) {
            chunks.remove(sentChunk);
            JSONArray merged = new JSONArray();
            for (int index = 0; index < chunks.size(); index++) {
                JSONArray chunk = chunks.get(index);
                for (int entryIndex = 0; entryIndex < chunk.length(); entryIndex++) {
                    if (chunk.optJSONObject(entryIndex) != null) {
                        merged.put(chunk.optJSONObject(entryIndex));
                    }
                }
            }
            try {
                json.put(strings[13], merged);
            } catch (JSONException e) {
            }
            cachedJson = json;
            writeJson(context, strings[7], json);
        }
    }

    /**
     * Null-safe; an IOException from close is swallowed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * A null json writes empty content, and MODE_PRIVATE replaces the file, so this empties it;
     * returns true only when the write finished.
     */
    public static boolean writeJson(Context context, String fileName, JSONObject json) {
        if (StringUtils.isEmpty(fileName)) {
            Logger.debug(TAG, strings[5]);
            return false;
        }
        String label = fileLabel(fileName);
        if (context == null) {
            Logger.debug(TAG, strings[1] + label);
            return false;
        }
        // The lock spans open, write and close, so a reader in this class never sees a
        // half-written file from a second writer.
        synchronized (lock) {
            String content = "";
            if (json != null) {
                content = json.toString();
                // Only the cache file's content is logged in full.
                if (fileName.equals(strings[7])) {
                    try {
                        Logger.verbose(TAG, strings[11] + json.toString(1));
                    } catch (Exception e) {
                        Logger.debug(TAG, strings[9], e);
                    }
                }
            }
            FileOutputStream outputStream = null;
            try {
                outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                outputStream.write(content.getBytes(strings[0]));
            } catch (FileNotFoundException e) {
                Logger.debug(TAG, strings[10] + label + strings[2] + e.getMessage());
                return false;
            } catch (UnsupportedEncodingException e) {
                Logger.debug(TAG, strings[6] + label + strings[12] + e.getMessage());
                return false;
            } catch (IOException e) {
                Logger.debug(TAG, strings[3] + label + strings[12] + e.getMessage());
                return false;
            } catch (NullPointerException e) {
                Logger.debug(TAG, strings[8] + label + strings[4] + e.getMessage());
                return false;
            } finally {
                closeQuietly(outputStream);
            }
            return true;
        }
    }

    /**
     * Puts header fields in a fixed order and returns false when the uid is 0 or the app key is
     * empty, leaving fields already put in json; a missing digest value or extra info is only
     * logged. A JSONException reaches both callers, which treat it like false.
     */
    private static boolean fillHeader(JSONObject json, Context context) throws JSONException {
        json.put(strings[36], "");
        long uid = SdkConfig.getUid();
        if (uid == 0) {
            Logger.error(TAG, strings[28]);
            return false;
        }
        json.put(strings[32], uid);
        String appKey = CodecUtil.getAppKey(context);
        if (StringUtils.isEmpty(appKey)) {
            Logger.error(TAG, strings[34]);
            return false;
        }
        json.put(strings[30], appKey);
        // Passes json to CacheAssembler, which may add its own fields before the rest below.
        CacheAssembler.getInstance().fill(json);
        json.put(strings[26], strings[29]);
        String value = DigestUtil.get("");
        if (!StringUtils.isEmpty(value)) {
            json.put(strings[33], value);
        } else {
            Logger.notice(TAG, strings[35]);
        }
        if (!StringUtils.isEmpty(CoreConfig.extraInfo)) {
            json.put(strings[27], CoreConfig.extraInfo);
        } else {
            Logger.notice(TAG, strings[31]);
        }
        return true;
    }

    /**
     * When the configured report URL is empty, setUrl leaves url empty, so every later call tries
     * SdkConfig again.
     */
    private static String getUrl() {
        if (StringUtils.isEmpty(url)) {
            setUrl(SdkConfig.getReportUrl());
        }
        return url;
    }

    private static void clearCache(Context context) {
        // The memory copy is dropped first; deleting the file is tried only when emptying it
        // through writeJson fails.
        cachedJson = null;
        if (!writeJson(context, strings[7], null)) {
            try {
                if (context.deleteFile(strings[7])) {
                    Logger.error(TAG, strings[15] + fileLabel(strings[7]));
                }
            } catch (IllegalArgumentException e) {
                Logger.error(TAG, strings[14] + e.getMessage());
            } catch (Exception e) {
                Logger.error(TAG, strings[14] + e.getMessage());
            }
        }
    }

    // Merges new entries into the cache and, when the network is available, sends it chunk by chunk
    static void flushReports(Context context, JSONArray entries, String sdkName) {
        String cacheFile = strings[7];
        // Reads from disk only when nothing is held in memory; json is then the same object as
        // cachedJson, so changes below show in the cache too.
        if (cachedJson == null) {
            cachedJson = readJson(context, cacheFile);
        }
        JSONObject json = cachedJson;
        if (json == null) {
            json = new JSONObject();
        }
        JSONArray pending = json.optJSONArray(strings[13]);
        if (pending == null) {
            pending = new JSONArray();
        }
        try {
            if (entries != null && entries.length() > 0) {
                for (int index = 0; index < entries.length(); index++) {
                    // New entries go after the cached ones, so older entries sit at lower indexes.
                    pending.put(entries.get(index));
                }
            }
            // Without a network the merged list is written to the file and nothing is sent.
            if (!CodecUtil.isNetworkConnected(context)) {
                json.put(strings[13], pending);
                writeJson(context, strings[7], json);
                return;
            }
        } catch (JSONException e) {
        }
        if (pending.length() > 0) {
            // Chunks of 40960 bytes; since splitIntoChunks walks from the newest entry, lists
            // later saved from these chunks hold entries newest first.
            ArrayList<JSONArray> chunks = splitIntoChunks(pending, 40960);
            ArrayList<JSONArray> remaining = new ArrayList<>();
            // remaining is a copy that removeChunk and saveChunks work on, while chunks is
            // iterated unchanged.
            remaining.addAll(chunks);
            try {
                Logger.debug(TAG, strings[42] + pending.toString().getBytes(strings[45]).length);
            } catch (UnsupportedEncodingException e) {
            }
            Logger.debug(TAG, strings[60] + chunks.size() + strings[56]);
            boolean stopped = false;
            for (int index = 0; index < chunks.size(); index++) {
                JSONArray chunk = chunks.get(index);
                // Checked at the start of the next pass, so a 401 ends the loop before another
                // chunk is sent.
                if (stopped) {
                    return;
                }
                if (chunk.length() <= 0) {
                    remaining.remove(chunk);
                } else {
                    try {
                        // Replaces the entry list with just this chunk, so each request carries
                        // one chunk plus the header.
                        json.put(strings[13], chunk);
                    } catch (JSONException e) {
                        Logger.debug(TAG, strings[40] + e);
                        removeChunk(context, json, chunk, remaining);
                        continue;
                    }
                    try {
                        if (!fillHeader(json, context)) {
                            saveChunks(context, json, remaining);
                            return;
                        }
                    } catch (Exception e) {
                        Logger.debug(TAG, strings[38] + e);
                        saveChunks(context, json, remaining);
                        return;
                    }
                    if (json != null) {
                        try {
                            Logger.trace(TAG, strings[41] + json.toString(1));
                        } catch (JSONException e) {
                            Logger.trace(TAG, strings[41] + json.toString());
                        }
                    }
                    int status = ReportSender.send(context, json, true);
                    // The result is logged only for the JANALYTICS sdk name.
                    if (!TextUtils.isEmpty(sdkName) && sdkName.equals(SdkType.JANALYTICS.name())) {
                        Logger.info(TAG, sdkName + strings[57] + (status == HttpURLConnection.HTTP_OK ? strings[59] : strings[58]));
                    }
                    // -2 to -5 drop the chunk just like 200; -1, 404, 429 and 500 save every
                    // remaining chunk, this one included, then go on to the next chunk; 401 clears
                    // the cache and stops; any other status leaves the file as it was.
                    switch (status) {
                        case -5:
                        case -4:
                        case -3:
                        case -2:
                            removeChunk(context, json, chunk, remaining);
                            break;
                        case -1:
                        case HttpURLConnection.HTTP_NOT_FOUND:
                        case 429:
                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            saveChunks(context, json, remaining);
                            break;
                        case HttpURLConnection.HTTP_OK:
                            removeChunk(context, json, chunk, remaining);
                            break;
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            clearCache(context);
                            stopped = true;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Replaces the cache in memory and on disk together.
     */
    static void saveCache(Context context, JSONObject json) {
        cachedJson = json;
        writeJson(context, strings[7], json);
    }

    /**
     * Also loads url through getUrl as a side effect; false when either value is empty.
     */
    public static boolean isCurrentUrl(String candidate) {
        url = getUrl();
        return (!StringUtils.isEmpty(candidate) && !StringUtils.isEmpty(url)) ? candidate.equals(url) : false;
    }

    /**
     * Same DNS check as buildUrl but appends the given path; on failure the configured URL is
     * returned without the path.
     */
    public static String buildUrlWithPath(String path) {
        try {
            InetAddress.getByName(strings[18]);
        } catch (Exception e) {
            return getUrl();
        }
        return strings[19] + strings[18] + path;
    }

    /**
     * URL-safe alphabet without line breaks, using the platform default charset; any failure, a
     * null value included, gives null.
     */
    public static String encodeBase64(String value) {
        String encoded = null;
        try {
            encoded = Base64.encodeToString(value.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.error(strings[22], strings[23]);
        }
        return encoded;
    }

    private static String gzipEncode(String value) {
        try {
            byte[] bytes = value.getBytes(strings[0]);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            OutputStream gzipStream = new GZIPOutputStream(byteStream);
            gzipStream.write(bytes);
            // The gzip stream must be closed before toByteArray so the compressor flushes the last
            // data and the trailer; reading earlier would give truncated output.
            gzipStream.close();
            byte[] compressed = byteStream.toByteArray();
            byteStream.close();
            return CodecUtil.encode(compressed);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * For log messages only: the cache file name maps to one label, any other name to another, and
     * an empty name gives null.
     */
    private static String fileLabel(String fileName) {
        if (StringUtils.isEmpty(fileName)) {
            Logger.debug(TAG, strings[5]);
            return null;
        }
        return fileName.equals(strings[7]) ? strings[24] : strings[25];
    }
}
