/*
 * Records uncaught exceptions as JSON crash records in a private app file and hands them on for
 * reporting. `init` installs the single instance as the JVM default handler. On a crash, when
 * enabled, the new record is merged into the cached array, which is written back to the file. A
 * `CrashUploader` thread is then started, and the crash waits at most two seconds for it before
 * the previous handler runs. Every path that reads the cache for a report (`handleAction` and
 * `CrashUploader`) must first win `tryAcquireLock`, then call `releaseLock`.
 */
package cn.jiguang.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.jiguang.cache.ReportCache;
import cn.jiguang.base.config.DigestUtil;
import cn.jiguang.base.config.SdkConfig;
import cn.jiguang.log.Logger;
import cn.jiguang.net.HttpUtils;
import cn.jiguang.util.CodecUtil;
import cn.jiguang.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String[] strings;
	/**
	 * Held only between a successful `tryAcquireLock` and the matching `releaseLock`.
	 */
	private FileLock fileLock;
	/**
	 * Keeps a second thread in this process from taking the file lock; it stays locked only while
	 * `fileLock` is also held.
	 */
	private Lock lock = new ReentrantLock();
	/**
	 * Captured on the first `init` only, so a repeated `init` never records this instance as its
	 * own predecessor.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler = null;
	/**
	 * Set by `init`, `enable` and `disable`; `CrashUploader` reads it and returns early when it is
	 * null.
	 */
	Context context;
	/**
	 * Starts from the persisted flag; `enable` and `disable` change this field and the persisted
	 * flag together, and only when the value actually changes.
	 */
	public boolean enabled;
	private static CrashHandler instance;

	// decodes the string table
	static {
		// Each pass XORs the characters of `encoded` with a key picked by position modulo 5,
		// interns the result and stores it at `index`. `step` then chooses the next slot, so slots
		// 0 through 28 fill in order, and step 27 leaves the loop.
		String[] table = new String[29];
		String encoded = "";
		int index = 0;
		int step = -1;
		decode:
		while(true) {
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			while(pos < length) {
				char ch = chars[pos];
				byte key = -1;
				switch(pos % 5) {
				case 0:
					key = 35;
					break;
				case 1:
					key = 43;
					break;
				case 2:
					key = 61;
					break;
				case 3:
					key = 96;
					break;
				default:
					key = 39;
				}
				chars[pos] = (char)(ch ^ key);
				pos++;
			}
			encoded = new String(chars);
			encoded = encoded.intern();
			switch(step) {
			case 0:
				table[index] = encoded;
				encoded = "";
				step = 1;
				index = 2;
				break;
			case 1:
				table[index] = encoded;
				encoded = "";
				step = 2;
				index = 3;
				break;
			case 2:
				table[index] = encoded;
				encoded = "";
				step = 3;
				index = 4;
				break;
			case 3:
				table[index] = encoded;
				encoded = "";
				step = 4;
				index = 5;
				break;
			case 4:
				table[index] = encoded;
				encoded = "";
				step = 5;
				index = 6;
				break;
			case 5:
				table[index] = encoded;
				encoded = "";
				step = 6;
				index = 7;
				break;
			case 6:
				table[index] = encoded;
				encoded = "";
				step = 7;
				index = 8;
				break;
			case 7:
				table[index] = encoded;
				encoded = "";
				step = 8;
				index = 9;
				break;
			case 8:
				table[index] = encoded;
				encoded = "";
				step = 9;
				index = 10;
				break;
			case 9:
				table[index] = encoded;
				encoded = "";
				step = 10;
				index = 11;
				break;
			case 10:
				table[index] = encoded;
				encoded = "";
				step = 11;
				index = 12;
				break;
			case 11:
				table[index] = encoded;
				encoded = "";
				step = 12;
				index = 13;
				break;
			case 12:
				table[index] = encoded;
				encoded = "";
				step = 13;
				index = 14;
				break;
			case 13:
				table[index] = encoded;
				encoded = "";
				step = 14;
				index = 15;
				break;
			case 14:
				table[index] = encoded;
				encoded = "";
				step = 15;
				index = 16;
				break;
			case 15:
				table[index] = encoded;
				encoded = "";
				step = 16;
				index = 17;
				break;
			case 16:
				table[index] = encoded;
				encoded = "";
				step = 17;
				index = 18;
				break;
			case 17:
				table[index] = encoded;
				encoded = "";
				step = 18;
				index = 19;
				break;
			case 18:
				table[index] = encoded;
				encoded = "";
				step = 19;
				index = 20;
				break;
			case 19:
				table[index] = encoded;
				encoded = "";
				step = 20;
				index = 21;
				break;
			case 20:
				table[index] = encoded;
				encoded = "";
				step = 21;
				index = 22;
				break;
			case 21:
				table[index] = encoded;
				encoded = "";
				step = 22;
				index = 23;
				break;
			case 22:
				table[index] = encoded;
				encoded = "";
				step = 23;
				index = 24;
				break;
			case 23:
				table[index] = encoded;
				encoded = "";
				step = 24;
				index = 25;
				break;
			case 24:
				table[index] = encoded;
				encoded = "";
				step = 25;
				index = 26;
				break;
			case 25:
				table[index] = encoded;
				encoded = "";
				step = 26;
				index = 27;
				break;
			case 26:
				table[index] = encoded;
				encoded = "";
				step = 27;
				index = 28;
				break;
			case 27:
				table[index] = encoded;
				break decode;
			default:
				table[index] = encoded;
				encoded = "";
				step = 0;
				index = 1;
			}
		}
		strings = table;
		// Created after `strings` is assigned, so the static methods below can index the table as
		// soon as the class is loaded.
		instance = new CrashHandler();
	}

	private CrashHandler() {
		enabled = SdkConfig.isCrashLogEnabled();
	}
	/**
	 * Returns the instance built during class initialisation, so it is never null.
	 */
	public static CrashHandler getInstance() {
		return instance;
	}

	/**
	 * Joins `prefix` and `throwable.toString()`, splits the text, and scans the pieces from last
	 * to first for one ending in either of the first two table suffixes. If there is only one
	 * piece, nothing matches, or the split throws, the whole joined text is returned.
	 */
	private static String extractCrashLine(Throwable throwable, String prefix) {
		String crashText = prefix + throwable.toString();
		int j;
		try {
			String[] lines = crashText.split("");
			if (lines.length > 1) {
				for(j = lines.length-1; j >= 0; --j) {
					if(lines[j].endsWith(strings[0]) || lines[j].endsWith(strings[1])) {
						return lines[j];
					}
				}
			}
			return crashText;
		} catch(NullPointerException e) {
		} catch(PatternSyntaxException e) {
		}
		return crashText;
	}

	/**
	 * Merges one throwable into `array`, or into a new array when `array` is null, and returns the
	 * result. The full printed stack trace is the identity key. A JSON or package lookup failure
	 * returns the array as built up to that point.
	 */
	private JSONArray buildCrashRecord(Context context, JSONArray array, Throwable throwable, String prefix) {
		StringWriter sw = new StringWriter();
		throwable.printStackTrace(new PrintWriter(sw));
		String crashTrace = sw.toString();

		JSONArray records = array == null ? new JSONArray() : array;
		try {
			// Every timestamp is the local clock plus this offset.
			long offset = DigestUtil.getTimeOffset();
			JSONObject record = null;
			int j = 0;
			// Each miss resets `record` to null, so after the loop `record` is non-null only on a
			// match, and `j` is then the matching index.
			for(j = 0; j < records.length(); j++) {
				record = records.optJSONObject(j);
				if (record != null && crashTrace.equals(record.getString(strings[2]))) {
					int count = record.getInt(strings[8]);
					record.put(strings[8], ++count);
					record.put(strings[4], System.currentTimeMillis() + offset);
					break;
				}
				record = null;
			}

			// Example: records [A, B, C] where the crash matches A. A's count goes from 1 to 2 and
			// the array becomes [B, C, A], so the most recent crash ends up last.
			if (record != null) {
				records = removeRecordAt(records, j);
				records.put(record);
				return records;
			}

			// A first occurrence gets count 1, the current timestamp, the trace, the summary line
			// from `extractCrashLine`, and the process and version fields when a context is
			// available.
			record = new JSONObject();
			record.put(strings[4], offset + System.currentTimeMillis());
			record.put(strings[2], crashTrace);
			record.put(strings[3], extractCrashLine(throwable, prefix));
			record.put(strings[8], 1);

			if (this.context != null || context != null) {
				String processName = CodecUtil.getProcessName(context);
				record.put(strings[7], processName);
			}

			// Version fields need the stored context; a null `versionName` falls back to a table
			// default, and `versionCode` is stored as a decimal string.
			if (this.context != null) {
				PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), PackageManager.GET_ACTIVITIES);
				if (packageInfo != null) {
					String version = packageInfo.versionName == null ? strings[9] : packageInfo.versionName;
					String versionCode = packageInfo.versionCode + "";
					record.put(strings[5], version);
					record.put(strings[6], versionCode);
				}
			}

			records.put(record);
		} catch (JSONException e) {
		} catch (PackageManager.NameNotFoundException e) {
		}
		return records;
	}

	/**
	 * Copies every element except the one at `index` into a new array and leaves the input
	 * unchanged. A null input gives null, and an out-of-range index copies everything.
	 */
	private static JSONArray removeRecordAt(JSONArray array, int index) {
		JSONArray result = null;
		if(array == null) {
			result = null;
		} else {
			result = new JSONArray();
			for(int j = 0; j < array.length(); ++j) {
				if(j != index) {
					try {
						result.put(array.get(j));
					} catch(JSONException e) {
					}
				}
			}
		}
		return result;
	}

	/**
	 * Acts on a single action value, and only when the context is non-null,
	 * `SdkConfig.canReport()` is true and both locks are won. The cached records are then wrapped,
	 * passed to `ReportCache.reportJsonObject`, and the cache file is deleted without waiting for
	 * a send result. An empty action or any other action is only logged.
	 */
	public static void handleAction(Context context, String action, String value) {
		Logger.debug(strings[12], strings[18] + action + strings[17] + value);
		if(StringUtils.isEmpty(action)) {
			Logger.debug(strings[12], strings[20]);
			return;
		}

		if(action.equals(strings[16])) {
			CrashHandler handler = instance;
			if(context == null) {
				Logger.warn(strings[12], strings[21]);
				return;
			}
			if(!SdkConfig.canReport()) {
				return;
			}
			if(handler.tryAcquireLock(context)) {
				JSONObject crashReport = buildReportJson(context);
				if(crashReport != null) {
					ReportCache.reportJsonObject(context, crashReport);
					deleteCache(context);
				}
				// Reached only when `tryAcquireLock` returned true, which is the sole case where
				// both locks are held.
				handler.releaseLock();
			} else {
				Logger.debug(strings[12], strings[19]);
			}
			return;
		} else {
			Logger.warn(strings[12], strings[15]);
		}
	}

	/**
	 * Overwrites the cache file in private mode with the array's JSON text. Empty text or a null
	 * context writes nothing, and I/O errors are ignored.
	 */
	private static void saveCache(Context context, JSONArray array) {
		String crashCache = array.toString();
		if(crashCache != null && crashCache.length() > 0 && context != null) {
			try {
				FileOutputStream fos = context.openFileOutput(strings[22], Context.MODE_PRIVATE);
				fos.write(crashCache.getBytes());
				fos.flush();
				fos.close();
			} catch(FileNotFoundException e) {
			} catch(IOException e) {
			}
		}
	}

	/**
	 * Must follow a true `tryAcquireLock` on the same thread, because `ReentrantLock.unlock`
	 * throws `IllegalMonitorStateException` when the calling thread does not hold the lock. The
	 * file lock is released before its channel is closed.
	 */
	final void releaseLock() {
		if (fileLock != null) {
			try {
				fileLock.release();
				fileLock.channel().close();
			} catch (IOException e) {
			}
		}
		lock.unlock();
	}

	public static void deleteCache(Context context) {
		if(context == null) {
			Logger.warn(strings[12], strings[23]);
			return;
		}

		// Uses the same file name that `saveCache` and `readCache` use under the app files
		// directory.
		File file = new File(context.getFilesDir(), strings[22]);
		if(file.exists()) {
			file.delete();
		}
	}

	/**
	 * Returns null when `readCache` finds no usable cache. Otherwise it wraps the records with the
	 * uid, a fixed type value, the process name and, when non-empty, the extras from
	 * `CrashExtras`. An exception part-way through still returns the partly filled object.
	 */
	public static JSONObject buildReportJson(Context context) {
		JSONArray cachedArray = readCache(context);
		JSONObject crashReport = null;
		if(cachedArray == null) {
			crashReport = null;
		} else {
			crashReport = new JSONObject();
			try {
				crashReport.put(strings[27], cachedArray);
				crashReport.put(strings[24], SdkConfig.getUid());
				crashReport.put(strings[26], strings[16]);
				crashReport.put(strings[25], CodecUtil.getProcessName(context));
				Map<String, String> extras = CrashExtras.collect(context);
				JSONObject extrasJson = new JSONObject(extras);
				if(extrasJson.length() > 0) {
					crashReport.put(strings[28], extrasJson);
				}
			} catch(JSONException e) {
			} catch(Exception e)  {
			}

		}
		return crashReport;
	}

	/**
	 * Reads the whole cache file and parses it as a JSON array. A missing file, empty content or a
	 * parse error gives null, and the stream is closed in `finally` on every path.
	 */
	private static JSONArray readCache(Context context) {
		JSONArray records = null;
		String crashCache;
		if(new File(context.getFilesDir(), strings[22]).exists()) {
			FileInputStream fis = null;
			try {
				try {
					fis = context.openFileInput(strings[22]);
					crashCache = new String(HttpUtils.readInputStream(fis));
					if(crashCache.length() > 0) {
						records = new JSONArray(crashCache);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return records;
	}

	/**
	 * A non-blocking two-level lock. The `ReentrantLock` shuts out other threads here, and
	 * `FileChannel.tryLock` on a separate private file shuts out other processes sharing the files
	 * directory. True means both are held until `releaseLock`; false means neither is held.
	 */
	final boolean tryAcquireLock(Context context) {
		if (context == null) {
			Logger.warn(strings[12], strings[13]);
			return false;
		}

		if(!lock.tryLock()) {
			return false;
		}
		try {
			FileOutputStream fos = context.openFileOutput(strings[14], Context.MODE_PRIVATE);
			FileChannel channel = fos.getChannel();
			fileLock = channel.tryLock();

			if (fileLock != null) {
				return true;
			}
			// On success the stream is left open, since `fileLock` belongs to its channel.
			fos.close();
		} catch (IOException e) {
		}
		// without the file lock the caller never calls releaseLock()
		lock.unlock();
		return false;
	}

	/**
	 * Stores the context used when building records and chains to whatever handler was the default
	 * before.
	 */
	public final void init(Context context) {
		this.context = context;
		if(defaultHandler == null) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public final void enable(Context context) {
		this.context = context;
		if(!enabled) {
			enabled = true;
			SdkConfig.setCrashLogEnabled(true);
			return;
		}
	}

	public final void disable(Context context) {
		this.context = context;
		if(enabled) {
			enabled = false;
			SdkConfig.setCrashLogEnabled(false);
			return;
		}
	}

	/**
	 * Order matters: the cache is read, merged, deleted and rewritten before the uploader starts,
	 * so the uploader's `buildReportJson` sees the new record. The previous default handler then
	 * receives the throwable unless it is this instance.
	 */
	@Override
	public final void uncaughtException(Thread thread, Throwable throwable) {
		if(enabled) {
			Logger.debug(strings[12], strings[10]);
			JSONArray cachedArray = readCache(context);
			JSONArray records = buildCrashRecord(context, cachedArray, throwable, "");
			deleteCache(context);
			saveCache(context, records);
			Thread uploader = new CrashUploader(this);
			uploader.start();
			try {
				// Bounds the wait for the upload to two seconds so a slow send cannot stall the
				// crashing thread indefinitely.
				uploader.join(2000);
			} catch (InterruptedException e) {
			}
		} else {
			Logger.debug(strings[12], strings[11]);
		}

		if(defaultHandler != this) {
			defaultHandler.uncaughtException(thread, throwable);
		}

		throw new RuntimeException(throwable);
	}
}
