/*
 * Tracks app usage sessions from activity and page lifecycle callbacks. Resume calls record a
 * start time and queue a session check on a single background thread. Pause and stop calls record
 * how long the page stayed open and queue a SessionStopTask. A new session starts when the gap
 * since the last end time exceeds sessionIntervalSeconds. At that point the code builds a session
 * JSON with an id derived from device identifiers and the start time, then reports it together
 * with any cached stats, which it clears. startTime, endTime, pageRecords and cachedJson are
 * shared between caller threads and the executor, and lock guards the cached stats and their
 * persisted copy.
 */
package cn.jiguang.session;

import android.app.Application;
import android.content.Context;

import cn.jiguang.cache.ReportCache;
import cn.jiguang.base.config.SdkConfig;
import cn.jiguang.base.device.SystemInfo;
import cn.jiguang.log.Logger;
import cn.jiguang.stats.store.CacheStore;
import cn.jiguang.util.CodecUtil;
import cn.jiguang.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

public class SessionTracker {
    /**
     * Thirty entries, filled once in the static initializer and read by index as log tags, cache
     * keys, JSON keys and JSON values throughout the class.
     */
    static final String[] STRINGS;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed tracker
     * to other threads.
     */
    private static volatile SessionTracker instance;

    /**
     * Set to true by the first onResume that passes isValidContext and never reset in this class.
     */
    public static boolean hasStarted = false;

    /**
     * Set to true by the first onPause that passes isValidContext and never reset in this class.
     */
    public static boolean hasStopped = false;

    /**
     * A single thread runs queued tasks one at a time in submission order, so a session check
     * queued on resume runs before a task queued by the following pause.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Holds the Activity class name from onResume or the name given to onPageResume; onPause and
     * onPageStop record a duration only when their page matches this value.
     */
    private String currentPageName = null;

    /**
     * Recomputed in buildSessionJson for a new session; otherwise checkSession reloads the
     * persisted value so saved stats keep the earlier session's id.
     */
    String sessionId = null;

    /**
     * Each stop appends one name/seconds pair; reporting replaces the list with a new one instead
     * of clearing it in place.
     */
    ArrayList<PageRecord> pageRecords = new ArrayList<>();

    /**
     * Seconds, compared against millisecond timestamps after multiplying by 1000, so the default
     * 30 means a gap of more than 30000 ms starts a new session.
     */
    long sessionIntervalSeconds = 30;

    long startTime = 0;

    long endTime = 0;

    /**
     * Result of the latest checkSession; savePageRecords merges previously cached page records
     * only when this is false.
     */
    boolean isNewSession = false;

    /**
     * A fresh process has endTime 0, so the first check compares against the end time persisted by
     * savePageRecords instead.
     */
    boolean isFirstRun = true;

    /**
     * Ensures the cached page records are merged into pageRecords at most once per process.
     */
    boolean isFirstLoad = true;

    /**
     * Toggled by resume and pause or stop calls so a repeated call of the same kind is ignored.
     */
    private boolean isRunning = false;

    /**
     * Nothing in this class changes it; while it is true isValidContext does not reject on this
     * ground.
     */
    private boolean isSdkEnabled = true;

    /**
     * Set only by onPause; savePageRecords uses it as the session start when no start time has
     * been persisted yet.
     */
    long lastStartTime = 0;

    // 缓存统计数据
    private WeakReference<JSONObject> cachedJsonRef = null;

    /**
     * In-memory copy of the persisted stats; null means not loaded yet or cleared after a report,
     * so loadCachedJson reads it again from ReportCache.
     */
    JSONObject cachedJson = null;

    /**
     * Guards cachedJson, pageRecords replacement and the persisted stats between checkSession and
     * savePageRecords.
     */
    final Object lock = new Object();

    private SessionTracker() {
    }

    public static SessionTracker getInstance() {
        if (null == instance) {
            synchronized (SessionTracker.class) {
                if (null == instance) {
                    instance = new SessionTracker();
                }
            }
        }
        return instance;
    }

    /**
     * Persists this.startTime (the field, not the parameter), then builds the session id as a
     * digest of IMEI, IMSI and the start time, skipping empty identifiers; with both missing and a
     * start of 1700000000000 it digests just "1700000000000".
     */
    private JSONObject buildSessionJson(Context context, long startTime) {
        CacheStore.getInstance().putLong(context, STRINGS[15], this.startTime);

        StringBuilder sb = new StringBuilder();
        String imei = CodecUtil.getImei(context);
        if (!StringUtils.isEmpty(imei)) {
            sb.append(imei);
        }
        String imsi = CodecUtil.getImsi(context);
        if (!StringUtils.isEmpty(imsi)) {
            sb.append(imsi);
        }
        sb.append(startTime);
        sessionId = CodecUtil.digest(sb.toString());
        CacheStore.getInstance().putString(context, STRINGS[18], sessionId);

        JSONObject sessionJson = new JSONObject();
        try {
            // This check runs after the new id is stored, so returning null here still leaves the
            // new id in CacheStore and in sessionId.
            if (!SdkConfig.isReady()) {
                Logger.warn(STRINGS[1], STRINGS[28]);
                return null;
            }

            putDeviceInfo(sessionJson);
            sessionJson.put(STRINGS[17], SdkConfig.getUid());
            sessionJson.put(STRINGS[18], sessionId);
            sessionJson.put(STRINGS[27], STRINGS[29]);
            return sessionJson;
        } catch (JSONException e) {
            return null;
        }
    }

    // 判断是否开始新会话，是则上报会话和缓存的统计数据
    static void checkSession(SessionTracker tracker, Context context) {
        // Defaults to a new session, which is what happens when no end time was ever persisted.
        boolean newSession = true;
        if (!SdkConfig.isReady()) {
            Logger.warn(STRINGS[1], STRINGS[26]);
            return;
        }
        if (tracker.isFirstRun) {
            tracker.isFirstRun = false;
            Logger.debug(STRINGS[1], STRINGS[23]);
            long lastEndTime = CacheStore.getInstance().getLong(context, STRINGS[16], -1L);
            // With a persisted end of 100000 and a start of 125000 the gap is 25000 ms, at most
            // 30000, so the old session continues; a stored value of -1 means no end was saved.
            if (tracker.startTime - lastEndTime <= 1000 * tracker.sessionIntervalSeconds && lastEndTime != -1) {
                newSession = false;
            }
            tracker.isNewSession = newSession;
        } else {
            // Later checks use the in-memory end time: an end of 100000 and a start of 131000 give
            // 31000 ms, more than 30000, so a new session starts.
            tracker.isNewSession = tracker.startTime - tracker.endTime > tracker.sessionIntervalSeconds * 1000;
        }
        if (tracker.isNewSession) {
            Logger.debug(STRINGS[1], STRINGS[25]);
            JSONArray sessionArray = new JSONArray();
            // If building fails, the array may be empty, yet it is still passed to
            // ReportCache.report below.
            JSONObject sessionJson = tracker.buildSessionJson(context, tracker.startTime);
            if (sessionJson != null) {
                sessionArray.put(sessionJson);
            }
            JSONObject cachedJson;
            // Reading and clearing happen under the lock so savePageRecords cannot write the stats
            // halfway through this hand-off.
            synchronized (tracker.lock) {
                cachedJson = tracker.loadCachedJson(context);
                if (cachedJson != null && cachedJson.length() > 0) {
                    try {
                        // Tags the cached stats with a type value and the uid; a failure here is
                        // swallowed and the stats are still sent.
                        cachedJson.put(STRINGS[27], STRINGS[24]);
                        cachedJson.put(STRINGS[17], SdkConfig.getUid());
                    } catch (Exception e) {
                    }
                    // Clears the persisted stats, the in-memory copy and the page list so the same
                    // records are reported only once.
                    ReportCache.writeJson(context, STRINGS[6], null);
                    tracker.cachedJson = null;
                    tracker.pageRecords = new ArrayList<>();
                }
            }
            // Reporting happens outside the lock; the cached stats, when present, follow the
            // session entry in the same array.
            if (cachedJson != null && cachedJson.length() > 0) {
                sessionArray.put(cachedJson);
                ReportCache.report(context, sessionArray);
                return;
            }
            ReportCache.report(context, sessionArray);
            return;
        }
        // Continuing session: keeps the id persisted by an earlier buildSessionJson so new stats
        // stay under it.
        tracker.sessionId = CacheStore.getInstance().getString(context, STRINGS[18], null);
    }

    /**
     * Splits the device info string and writes its first two elements under two keys; a
     * JSONException is passed to the caller.
     */
    private static void putDeviceInfo(JSONObject json) throws JSONException {
        String deviceInfo = SystemInfo.getDeviceInfo();
        String[] deviceInfoArray = deviceInfo.split("");
        String brand = deviceInfoArray[0];
        String model = deviceInfoArray[1];

        json.put(STRINGS[4], brand);
        json.put(STRINGS[5], model);
    }

    // 将页面停留记录合并进缓存的统计数据并保存
    static void savePageRecords(SessionTracker tracker, Context context) {
        // Returns without touching timestamps or cache when no context is available for CacheStore
        // and ReportCache.
        if (context == null) {
            return;
        }
        synchronized (tracker.lock) {
            // The end time is persisted under two keys; the one under STRINGS[16] is what
            // checkSession compares on a process's first run.
            CacheStore.getInstance().putLong(context, STRINGS[16], tracker.endTime);
            CacheStore.getInstance().putLong(context, STRINGS[19], tracker.endTime);
            // Once per process, when the session continues, page records saved by an earlier
            // process are put before the new ones. Each cached element is an object with one page
            // name mapped to seconds, only its first key is read, and a bad element is logged and
            // skipped.
            if (tracker.isFirstLoad) {
                tracker.isFirstLoad = false;
                if (!tracker.isNewSession && tracker.loadCachedJson(context) != null) {
                    JSONArray cachedRecords = tracker.loadCachedJson(context).optJSONArray(STRINGS[14]);
                    if (cachedRecords != null) {
                        ArrayList<PageRecord> records = new ArrayList<>();
                        for (int i = 0; i < cachedRecords.length(); i++) {
                            try {
                                JSONObject record = cachedRecords.optJSONObject(i);
                                if (record != null) {
                                    Iterator<String> keys = record.keys();
                                    if (keys.hasNext()) {
                                        String pageName = keys.next();
                                        long duration = record.getLong(pageName);
                                        records.add(new PageRecord(pageName, duration));
                                    }
                                }
                            } catch (Exception e) {
                                Logger.error(STRINGS[1], e.getMessage());
                            }
                        }
                        records.addAll(tracker.pageRecords);
                        tracker.pageRecords = new ArrayList<>();
                        tracker.pageRecords.addAll(records);
                    }
                }
            }
            // Starts from the cached stats when present, so other fields already stored in them
            // are kept and overwritten only where keys repeat.
            JSONObject json = tracker.loadCachedJson(context);
            if (json == null) {
                json = new JSONObject();
            }
            JSONArray recordArray = new JSONArray();
            // Each record becomes its own single-key object, so two stays on the same page stay as
            // two entries rather than being summed.
            for (int i = 0; i < tracker.pageRecords.size(); i++) {
                PageRecord pageRecord = tracker.pageRecords.get(i);
                JSONObject recordJson = new JSONObject();
                try {
                    recordJson.put(pageRecord.name, pageRecord.duration);
                    recordArray.put(recordJson);
                } catch (JSONException e) {
                }
            }
            // The page array is written only when there is at least one record, leaving any
            // earlier array in place otherwise.
            if (recordArray.length() > 0) {
                try {
                    json.put(STRINGS[14], recordArray);
                } catch (JSONException e) {
                }
            }
            // Nothing is saved when there are neither records nor earlier cached fields.
            if (json.length() > 0) {
                try {
                    // A persisted session start of 100000 and an endTime of 160000 give 60
                    // seconds. With nothing persisted, the duration is endTime minus lastStartTime
                    // in seconds, or 10 when that gap is not positive, and lastStartTime is stored
                    // as the session start.
                    long firstStartTime = CacheStore.getInstance().getLong(context, STRINGS[15], 0L);
                    long duration = 10L;
                    if (firstStartTime == 0L) {
                        long elapsed = tracker.endTime - tracker.lastStartTime;
                        if (elapsed > 0L) {
                            duration = elapsed / 1000L;
                        }
                        CacheStore.getInstance().putLong(context, STRINGS[15], tracker.lastStartTime);
                    } else {
                        duration = (tracker.endTime - firstStartTime) / 1000L;
                    }
                    json.put(STRINGS[13], duration);
                    json.put(STRINGS[17], SdkConfig.getUid());
                    json.put(STRINGS[18], tracker.sessionId);
                    putDeviceInfo(json);
                } catch (Exception e) {
                }
                // The trim call receives the serialized size in bytes, using the charset named by
                // STRINGS[12], before the new stats are written.
                tracker.cachedJson = json;
                if (tracker.cachedJson != null) {
                    try {
                        ReportCache.trimCache(context, tracker.cachedJson.toString().getBytes(STRINGS[12]).length);
                    } catch (UnsupportedEncodingException e) {
                    } catch (Exception e) {
                        Logger.error(STRINGS[1], e.getMessage());
                    }
                }
                // Persists the merged stats under the same key that loadCachedJson reads and
                // checkSession clears.
                ReportCache.writeJson(context, STRINGS[6], json);
            }
        }
    }

    /**
     * Rejects a null context and an Application context, because callers use the context's class
     * name as the page name; also rejects everything when isSdkEnabled is false.
     */
    private boolean isValidContext(Context context, String method) {
        if (!isSdkEnabled) {
            Logger.info(STRINGS[1], STRINGS[20]);
            return false;
        }
        if (context == null) {
            Logger.info(STRINGS[1], STRINGS[21]);
            return false;
        }
        if (context instanceof Application) {
            Logger.verbose(STRINGS[1], new StringBuilder(STRINGS[22]).append(method).toString());
            return false;
        }
        return true;
    }

    /**
     * 加载缓存的统计数据
     *
     * @param context Context
     * @return 缓存的 JSONObject; null 表示无缓存
     */
    final JSONObject loadCachedJson(Context context) {
        // Reads from ReportCache only when nothing is held in memory; a null result leaves the
        // field null, so the next call reads again.
        if (null == cachedJson) {
            cachedJson = ReportCache.readJson(context, STRINGS[6]);
        }

        return cachedJson;
    }

    /**
     * Starts timing the Activity passed in and queues checkSession on the executor; a failure to
     * queue is swallowed, leaving isRunning set.
     */
    public final void onResume(Context context) {
        if (!isValidContext(context, STRINGS[3])) {
            return;
        }

        hasStarted = true;

        try {
            isRunning = false;
        } catch (ClassCastException e) {
        } catch (Exception e) {
        }
        if (isRunning) {
            Logger.debug(STRINGS[1], STRINGS[2]);
            return;
        }

        isRunning = true;
        startTime = System.currentTimeMillis();
        // This class name is what onPause compares against when deciding whether to record the
        // stay.
        currentPageName = context.getClass().getName();
        try {
            executor.execute(new SessionUpdateTask(this, context));
        } catch (Exception e) {
        }
    }

    /**
     * Manual page tracking: unlike onResume it skips isValidContext and uses the supplied name as
     * the page key.
     */
    public final void onPageResume(Context context, String pageName) {
        if (isRunning) {
            Logger.debug(STRINGS[1], STRINGS[0]);
            return;
        }

        isRunning = true;
        currentPageName = pageName;
        startTime = System.currentTimeMillis();
        try {
            executor.execute(new SessionUpdateTask(this, context));
        } catch (Exception e) {
        }
    }

    /**
     * Ends timing for the Activity passed in, records its stay in whole seconds and queues a
     * SessionStopTask.
     */
    public final void onPause(Context context) {
        if (!isValidContext(context, STRINGS[8])) {
            return;
        }

        hasStopped = true;

        try {
            isRunning = true;
        } catch (ClassCastException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!isRunning) {
            Logger.debug(STRINGS[1], STRINGS[9]);
            return;
        }

        isRunning = false;
        // isRunning is already cleared, so a mismatched pause still ends timing but records
        // nothing.
        if (currentPageName == null || !currentPageName.equals(context.getClass().getName())) {
            Logger.info(STRINGS[1], STRINGS[7]);
            return;
        }

        endTime = System.currentTimeMillis();
        // Integer division truncates, so a 59999 ms stay is recorded as 59 seconds.
        long duration = (endTime - startTime) / 1000;
        PageRecord pageRecord = new PageRecord(currentPageName, duration);
        pageRecords.add(pageRecord);
        // Only this path sets lastStartTime; onPageStop leaves it unchanged.
        lastStartTime = startTime;
        try {
            executor.execute(new SessionStopTask(this, context));
        } catch (Exception e) {
        }
    }

    /**
     * Manual counterpart of onPause, matching by the given page name and with no context
     * validation.
     */
    public final void onPageStop(Context context, String pageName) {
        if (!isRunning) {
            Logger.debug(STRINGS[1], STRINGS[10]);
            return;
        }

        isRunning = false;
        if (currentPageName == null || !currentPageName.equals(pageName)) {
            Logger.verbose(STRINGS[1], STRINGS[11]);
            return;
        }

        endTime = System.currentTimeMillis();
        long duration = (endTime - startTime) / 1000;
        PageRecord pageRecord = new PageRecord(currentPageName, duration);
        pageRecords.add(pageRecord);
        try {
            executor.execute(new SessionStopTask(this, context));
        } catch (Exception e) {
        }
    }

    /**
     * Records the current page only while timing is running, does not clear isRunning, and
     * swallows any failure, including one from queuing the task.
     */
    public final void onStop(Context context) {
        try {
            if (currentPageName == null || !isRunning) {
                return;
            }

            endTime = System.currentTimeMillis();
            long duration = (endTime - startTime) / 1000;
            PageRecord pageRecord = new PageRecord(currentPageName, duration);
            pageRecords.add(pageRecord);
            executor.execute(new SessionStopTask(this, context));
        } catch (Exception e) {
        }
    }

    static {
        // 解码字符串表
        String[] table = new String[30];
        String encoded = "";
        int index = 0;
        int step = -1;
        // Each outer pass decodes one string and stores it. The step and index pair fill the table
        // in order: the first pass, through the default case, fills slot 0; steps 0 to 27 fill
        // slots 1 to 28; step 28 fills slot 29 and ends the loop.
        decodeLoop:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            boolean decoding = length == 1;
            // Each character is XORed exactly once with one of five fixed keys, chosen by its
            // position modulo 5, so the key sequence repeats every five characters.
            while (true) {
                if (decoding) {
                    int key;
                    switch (pos % 5) {
                        case 0:
                            key = 59;
                            break;
                        case 1:
                            key = 47;
                            break;
                        case 2:
                            key = 23;
                            break;
                        case 3:
                            key = 100;
                            break;
                        default:
                            key = 43;
                            break;
                    }

                    chars[pos] = (char) (key ^ chars[pos]);
                    ++pos;
                    decoding = false;
                    continue;
                }
                if (length <= pos) {
                    break;
                }
                decoding = true;
            }
            // Interning lets equal table entries share one String instance with string literals.
            String value = new String(chars).intern();
            switch (step) {
                case 0:
                    table[index] = value;
                    encoded = "";
                    index = 2;
                    step = 1;
                    break;
                case 1:
                    table[index] = value;
                    encoded = "";
                    index = 3;
                    step = 2;
                    break;
                case 2:
                    table[index] = value;
                    encoded = "";
                    index = 4;
                    step = 3;
                    break;
                case 3:
                    table[index] = value;
                    encoded = "";
                    index = 5;
                    step = 4;
                    break;
                case 4:
                    table[index] = value;
                    encoded = "";
                    index = 6;
                    step = 5;
                    break;
                case 5:
                    table[index] = value;
                    encoded = "";
                    index = 7;
                    step = 6;
                    break;
                case 6:
                    table[index] = value;
                    encoded = "";
                    index = 8;
                    step = 7;
                    break;
                case 7:
                    table[index] = value;
                    encoded = "";
                    index = 9;
                    step = 8;
                    break;
                case 8:
                    table[index] = value;
                    encoded = "";
                    index = 10;
                    step = 9;
                    break;
                case 9:
                    table[index] = value;
                    encoded = "";
                    index = 11;
                    step = 10;
                    break;
                case 10:
                    table[index] = value;
                    encoded = "";
                    index = 12;
                    step = 11;
                    break;
                case 11:
                    table[index] = value;
                    encoded = "";
                    index = 13;
                    step = 12;
                    break;
                case 12:
                    table[index] = value;
                    encoded = "";
                    index = 14;
                    step = 13;
                    break;
                case 13:
                    table[index] = value;
                    encoded = "";
                    index = 15;
                    step = 14;
                    break;
                case 14:
                    table[index] = value;
                    encoded = "";
                    index = 16;
                    step = 15;
                    break;
                case 15:
                    table[index] = value;
                    encoded = "";
                    index = 17;
                    step = 16;
                    break;
                case 16:
                    table[index] = value;
                    encoded = "";
                    index = 18;
                    step = 17;
                    break;
                case 17:
                    table[index] = value;
                    encoded = "";
                    index = 19;
                    step = 18;
                    break;
                case 18:
                    table[index] = value;
                    encoded = "";
                    index = 20;
                    step = 19;
                    break;
                case 19:
                    table[index] = value;
                    encoded = "";
                    index = 21;
                    step = 20;
                    break;
                case 20:
                    table[index] = value;
                    encoded = "";
                    index = 22;
                    step = 21;
                    break;
                case 21:
                    table[index] = value;
                    encoded = "";
                    step = 22;
                    index = 23;
                    break;
                case 22:
                    table[index] = value;
                    encoded = "";
                    index = 24;
                    step = 23;
                    break;
                case 23:
                    table[index] = value;
                    encoded = "";
                    index = 25;
                    step = 24;
                    break;
                case 24:
                    table[index] = value;
                    encoded = "";
                    index = 26;
                    step = 25;
                    break;
                case 25:
                    table[index] = value;
                    encoded = "";
                    index = 27;
                    step = 26;
                    break;
                case 26:
                    table[index] = value;
                    encoded = "";
                    index = 28;
                    step = 27;
                    break;
                case 27:
                    table[index] = value;
                    encoded = "";
                    index = 29;
                    step = 28;
                    break;
                case 28:
                    table[index] = value;
                    // STRINGS is assigned only after all thirty slots are filled, so readers never
                    // see a partly filled table.
                    STRINGS = table;
                    break decodeLoop;
                default:
                    table[index] = value;
                    encoded = "";
                    index = 1;
                    step = 0;
                    break;
            }
        }
    }

}
