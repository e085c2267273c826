package cn.jiguang.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.jiguang.cache.ReportCache;
import cn.jiguang.base.config.DigestUtil;
import cn.jiguang.base.config.SdkConfig;
import cn.jiguang.log.Logger;
import cn.jiguang.util.CodecUtil;
import cn.jiguang.util.StringUtils;

import java.io.ByteArrayOutputStream;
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
	private FileLock fileLock;
	private Lock lock = new ReentrantLock();
	private Thread.UncaughtExceptionHandler defaultHandler = null;
	Context context;
	public boolean enabled;
	private static CrashHandler instance;

	// decodes the string table
	static {
		String[] str = new String[29];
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
					i1 = 35;
					break;
				case 1:
					i1 = 43;
					break;
				case 2:
					i1 = 61;
					break;
				case 3:
					i1 = 96;
					break;
				default:
					i1 = 39;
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
				decodeStr = "";
				i = 3;
				index = 4;
				arr = str;
				break;
			case 3:
				arr[index] = decodeStr;
				decodeStr = "";
				i = 4;
				index = 5;
				arr = str;
				break;
			case 4:
				arr[index] = decodeStr;
				decodeStr = "";
				i = 5;
				index = 6;
				arr = str;
				break;
			case 5:
				arr[index] = decodeStr;
				decodeStr = "";
				i = 6;
				index = 7;
				arr = str;
				break;
			case 6:
				arr[index] = decodeStr;
				decodeStr = "";
				i = 7;
				index = 8;
				arr = str;
				break;
			case 7:
				arr[index] = decodeStr;
				decodeStr = "";
				i = 8;
				index = 9;
				arr = str;
				break;
			case 8:
				arr[index] = decodeStr;
				decodeStr = "";
				i = 9;
				index = 10;
				arr = str;
				break;
			case 9:
				arr[index] = decodeStr;
				decodeStr = "";
				i = 10;
				index = 11;
				arr = str;
				break;
			case 10:
				arr[index] = decodeStr;
				decodeStr = "";
				i = 11;
				index = 12;
				arr = str;
				break;
			case 11:
				arr[index] = decodeStr;
				decodeStr = "";
				i = 12;
				index = 13;
				arr = str;
				break;
			case 12:
				arr[index] = decodeStr;
				decodeStr = "";
				i = 13;
				index = 14;
				arr = str;
				break;
			case 13:
				arr[index] = decodeStr;
				decodeStr = "";
				i = 14;
				index = 15;
				arr = str;
				break;
			case 14:
				arr[index] = decodeStr;
				decodeStr = "";
				i = 15;
				index = 16;
				arr = str;
				break;
			case 15:
				arr[index] = decodeStr;
				decodeStr = "";
				i = 16;
				index = 17;
				arr = str;
				break;
			case 16:
				arr[index] = decodeStr;
				decodeStr = "";
				i = 17;
				index = 18;
				arr = str;
				break;
			case 17:
				arr[index] = decodeStr;
				decodeStr = "";
				i = 18;
				index = 19;
				arr = str;
				break;
			case 18:
				arr[index] = decodeStr;
				decodeStr = "";
				i = 19;
				index = 20;
				arr = str;
				break;
			case 19:
				arr[index] = decodeStr;
				decodeStr = "";
				i = 20;
				index = 21;
				arr = str;
				break;
			case 20:
				arr[index] = decodeStr;
				decodeStr = "";
				i = 21;
				index = 22;
				arr = str;
				break;
			case 21:
				arr[index] = decodeStr;
				decodeStr = "";
				i = 22;
				index = 23;
				arr = str;
				break;
			case 22:
				arr[index] = decodeStr;
				decodeStr = "";
				i = 23;
				index = 24;
				arr = str;
				break;
			case 23:
				arr[index] = decodeStr;
				decodeStr = "";
				i = 24;
				index = 25;
				arr = str;
				break;
			case 24:
				arr[index] = decodeStr;
				decodeStr = "";
				i = 25;
				index = 26;
				arr = str;
				break;
			case 25:
				arr[index] = decodeStr;
				decodeStr = "";
				i = 26;
				index = 27;
				arr = str;
				break;
			case 26:
				arr[index] = decodeStr;
				decodeStr = "";
				i = 27;
				index = 28;
				arr = str;
				break;
			case 27:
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
		instance = new CrashHandler();
	}

	private CrashHandler() {
		enabled = SdkConfig.isCrashLogEnabled();
	}
	public static CrashHandler getInstance() {
		return instance;
	}

	private static String extractCrashLine(Throwable throwable, String str) {
		String crashStr = str + throwable.toString();
		String cs;
		int j;
		try {
			String[] lines = crashStr.split("");
			if (lines.length > 1) {
				for(j = lines.length-1; j >= 0; --j) {
					if(lines[j].endsWith(strings[0]) || lines[j].endsWith(strings[1])) {
						return lines[j];
					}
				}
			}
			return crashStr;
		} catch(NullPointerException _ex) {
			;
		} catch(PatternSyntaxException _ex) {
			;
		}
		cs = crashStr;
		return cs;
	}

	private JSONArray buildCrashRecord(Context context, JSONArray array, Throwable throwable, String str) {
		StringWriter sw = new StringWriter();
		throwable.printStackTrace(new PrintWriter(sw));
		String crashTrace = sw.toString();

		JSONArray tempArray = array == null ? new JSONArray() : array;
		try {
			long offset = DigestUtil.getTimeOffset();
			JSONObject record = null;
			int j = 0;
			for(j = 0; j < tempArray.length(); j++) {
				record = tempArray.optJSONObject(j);
				if (record != null && crashTrace.equals(record.getString(strings[2]))) {
					int count = record.getInt(strings[8]);
					record.put(strings[8], ++count);
					record.put(strings[4], System.currentTimeMillis() + offset);
					break;
				}
				record = null;
			}

			if (record != null) {
				tempArray = removeRecordAt(tempArray, j);
				tempArray.put(record);
				return tempArray;
			}

			record = new JSONObject();
			record.put(strings[4], offset + System.currentTimeMillis());
			record.put(strings[2], crashTrace);
			record.put(strings[3], extractCrashLine(throwable, str));
			record.put(strings[8], 1);

			if (this.context != null || context != null) {
				String proc = CodecUtil.getProcessName(context);
				record.put(strings[7], proc);
			}

			if (this.context != null) {
				PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), PackageManager.GET_ACTIVITIES);
				if (packageInfo != null) {
					String version = packageInfo.versionName == null ? strings[9] : packageInfo.versionName;
					String versionCode = packageInfo.versionCode + "";
					record.put(strings[5], version);
					record.put(strings[6], versionCode);
				}
			}

			tempArray.put(record);
		} catch (JSONException e) {
		} catch (PackageManager.NameNotFoundException e) {
		}
		return tempArray;
	}

	private static JSONArray removeRecordAt(JSONArray array, int i) {
		JSONArray result = null;
		if(array == null) {
			result = null;
		} else {
			result = new JSONArray();
			for(int j = 0; j < array.length(); ++j) {
				if(j != i) {
					try {
						result.put(array.get(j));
					} catch(JSONException _ex) {
						;
					}
				}
			}
		}
		return result;
	}

	public static void handleAction(Context context, String action, String value) {
		Logger.debug(strings[12], strings[18] + action + strings[17] + value);
		if(StringUtils.isEmpty(action)) {
			Logger.debug(strings[12], strings[20]);
			return;
		}

		if(action.equals(strings[16])) {
			CrashHandler crashhandler = instance;
			if(context == null) {
				Logger.warn(strings[12], strings[21]);
				return;
			}
			if(!SdkConfig.canReport()) {
				return;
			}
			if(crashhandler.tryAcquireLock(context)) {
				JSONObject crashReport = buildReportJson(context);
				if(crashReport != null) {
					ReportCache.reportJsonObject(context, crashReport);
					deleteCache(context);
				}
				crashhandler.releaseLock();
			} else {
				Logger.debug(strings[12], strings[19]);
			}
			return;
		} else {
			Logger.warn(strings[12], strings[15]);
		}
	}

	private static void saveCache(Context context, JSONArray array) {
		String crashCache = array.toString();
		if(crashCache != null && crashCache.length() > 0 && context != null) {
			try {
				FileOutputStream fos = context.openFileOutput(strings[22], 0);
				fos.write(crashCache.getBytes());
				fos.flush();
				fos.close();
			} catch(FileNotFoundException _ex) {
				;
			} catch(IOException _ex) {
				;
			}
		}
	}

	final void releaseLock() {
		if (fileLock != null) {
			try {
				fileLock.release();
				fileLock.channel().close();
			} catch (IOException _ex) {
				;
			}
		}
		lock.unlock();
	}

	public static void deleteCache(Context context) {
		if(context == null) {
			Logger.warn(strings[12], strings[23]);
			return;
		}

		File file = new File(context.getFilesDir(), strings[22]);
		if(file.exists()) {
			file.delete();
		}
	}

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
			} catch(JSONException _ex) {
				;
			} catch(Exception _ex)  {
				;
			}

		}
		return crashReport;
	}

	private static JSONArray readCache(Context context) {
		JSONArray ja = null;
		String crashCache;
		if(new File(context.getFilesDir(), strings[22]).exists()) {
			FileInputStream fis = null;
			try {
				try {
					fis = context.openFileInput(strings[22]);
					byte[] lineCache = new byte[1024];
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					while (true) {
						int len = fis.read(lineCache);
						if (len == -1) {
							break;
						}
						bytes.write(lineCache, 0, len);
					}
					crashCache = bytes.toString();
					if(crashCache.length() > 0) {
						ja = new JSONArray(crashCache);
					}
				} catch(Exception _ex) {
					_ex.printStackTrace();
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
		return ja;
	}

	final boolean tryAcquireLock(Context context) {
		if (context == null) {
			Logger.warn(strings[12], strings[13]);
			return false;
		}

		if(!lock.tryLock()) {
			return false;
		}
		try {
			FileOutputStream fos = context.openFileOutput(strings[14], 0);
			FileChannel ch = fos.getChannel();
			fileLock = ch.tryLock();

			if (fileLock != null) {
				return true;
			}
			fos.close();
		} catch (IOException _ex) {
			;
		}
		// without the file lock the caller never calls releaseLock()
		lock.unlock();
		return false;
	}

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

	@Override
	public final void uncaughtException(Thread t, Throwable ex) {
		if(enabled) {
			Logger.debug(strings[12], strings[10]);
			JSONArray cachedArray = readCache(context);
			JSONArray newCrashRecord = buildCrashRecord(context, cachedArray, ex, "");
			deleteCache(context);
			saveCache(context, newCrashRecord);
			Thread th = new CrashUploader(this);
			th.start();
			try {
				th.join(2000);
			} catch (InterruptedException _ex) {
				;
			}
		} else {
			Logger.debug(strings[12], strings[11]);
		}

		if(defaultHandler != this) {
			defaultHandler.uncaughtException(t, ex);
		}

		throw new RuntimeException(ex);
	}
}
