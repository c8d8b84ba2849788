package com.tencent.component.utils.log;

import android.util.Log;

/**
 * Stand-in for the maker's logging library: hands each line on to android.util.Log.
 */
public class LogUtil {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void w(String tag, String msg, Throwable tr) {
		Log.w(tag, msg, tr);
	}
}
