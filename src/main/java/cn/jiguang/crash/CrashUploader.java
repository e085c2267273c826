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
		String[] str = new String[4];
		String decodeStr = "";
		int index = 0;
		int i = -1;
		String[] arr = str;
		decode:
		while(true) {
			char[] arrChar = decodeStr.toCharArray();
			int charLenth = arrChar.length;
			int ia = 0;
			while(ia < charLenth) {
				char c = arrChar[ia];
				byte i1 = -1;
				switch(ia % 5) {
				case 0:
					i1 = 71;
					break;
				case 1:
					i1 = 74;
					break;
				case 2:
					i1 = 67;
					break;
				case 3:
					i1 = 64;
					break;
				default:
					i1 = 122;
				}
				arrChar[ia] = (char)(c ^ i1);
				ia++;
			}
			decodeStr = new String(arrChar);
			decodeStr = decodeStr.intern();
			switch(i) {
			case 0:
				arr[index] = decodeStr;
				decodeStr = "";
				i = 1;
				index = 2;
				arr = str;
				break;
			case 1:
				arr[index] = decodeStr;
				decodeStr = "";
				i = 2;
				index = 3;
				arr = str;
				break;
			case 2:
				arr[index] = decodeStr;
				break decode;
			default:
				arr[index] = decodeStr;
				decodeStr = "";
				i = 0;
				index = 1;
				arr = str;
			}
		}
		strings = str;
	}

	CrashUploader(CrashHandler crashhandler) {
		super();
		owner = crashhandler;
	}

	@Override
	public final void onResult(int status) {
		Logger.warn(strings[2], strings[3] + status);
		if(status == 0) {
			CrashHandler.deleteCache(owner.context);
		}
	}

	@Override
	public final void run() {
		if(owner.context == null) {
			Logger.warn(strings[2], strings[1]);
			return;
		}

		if(owner.tryAcquireLock(owner.context)) {
			JSONObject crashReport = CrashHandler.buildReportJson(owner.context);
			if(crashReport != null) {
				JSONArray messages = (new JSONArray()).put(crashReport);
				ReportCache.reportNow(owner.context, messages, this);
			}
			owner.releaseLock();
		} else {
			Logger.debug(strings[2], strings[0]);
			return;
		}
	}
}
