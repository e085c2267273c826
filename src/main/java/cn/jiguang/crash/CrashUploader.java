/*
 * A thread started after a crash that sends the cached crash records right away. Under the
 * handler's two-level lock it builds the report, wraps it in a one-element array and passes it to
 * `ReportCache.reportNow`, with itself as the callback. The cache file is deleted only when the
 * callback reports status 0, so after any other status the records stay cached.
 */
package cn.jiguang.crash;

import cn.jiguang.cache.ReportCache;
import cn.jiguang.cache.ReportCallback;
import cn.jiguang.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

final class CrashUploader extends Thread implements ReportCallback {
	final CrashHandler owner;
	private static final String[] strings;

	// decodes the string table
	static {
		// Uses the same scheme as the handler's table: a per-character XOR keyed by position
		// modulo 5, filling slots 0 to 3 in order and stopping at step 2.
		String[] table = new String[4];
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
					key = 71;
					break;
				case 1:
					key = 74;
					break;
				case 2:
					key = 67;
					break;
				case 3:
					key = 64;
					break;
				default:
					key = 122;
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
				break decode;
			default:
				table[index] = encoded;
				encoded = "";
				step = 0;
				index = 1;
			}
		}
		strings = table;
	}

	CrashUploader(CrashHandler handler) {
		owner = handler;
	}

	/**
	 * Logs every status; only 0 deletes the cache file.
	 */
	@Override
	public final void onResult(int status) {
		Logger.warn(strings[2], strings[3] + status);
		if(status == 0) {
			CrashHandler.deleteCache(owner.context);
		}
	}

	/**
	 * Returns without sending when the handler has no context or either lock is taken.
	 * `releaseLock` runs as soon as `reportNow` returns, whether or not `onResult` has already
	 * been called.
	 */
	@Override
	public final void run() {
		if(owner.context == null) {
			Logger.warn(strings[2], strings[1]);
			return;
		}

		if(owner.tryAcquireLock(owner.context)) {
			JSONObject crashReport = CrashHandler.buildReportJson(owner.context);
			if(crashReport != null) {
				JSONArray messages = new JSONArray().put(crashReport);
				ReportCache.reportNow(owner.context, messages, this);
			}
			owner.releaseLock();
		} else {
			Logger.debug(strings[2], strings[0]);
			return;
		}
	}
}
