package com.tencent.qqgamemi.plugin.api;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.util.List;

/**
 * Stand-in for the host app that loads this plug-in. The host's floating window and its downloader
 * are not rebuilt: hiding, showing and the download request are logged; the foreground app is read
 * from the device's running processes.
 */
public class QMiApi {
	private static final String TAG = "QMiApi";
	private static QMiApi instance = null;
	private Context context;

	private QMiApi(Context context) {
		this.context = context;
	}

	public static synchronized QMiApi getInstance(Context context) {
		if (instance == null) {
			instance = new QMiApi(context.getApplicationContext());
		}
		return instance;
	}

	public void hideQMi() {
		Log.d(TAG, "hideQMi");
	}

	public void showQMi() {
		Log.d(TAG, "showQMi");
	}

	/** The foreground app's package, this plug-in's own left out; null where there is none. */
	public String getCurrentPackageName() {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null) {
			return null;
		}
		for (ActivityManager.RunningAppProcessInfo info : processes) {
			if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& !info.processName.equals(context.getPackageName())) {
				return info.processName;
			}
		}
		return null;
	}

	public static void startDownLoadGameJoy(String from) {
		Log.d(TAG, "startDownLoadGameJoy from " + from);
	}
}
