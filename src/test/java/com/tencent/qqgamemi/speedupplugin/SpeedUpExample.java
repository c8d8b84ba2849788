/*
 * Runs one speedup from the command line: system properties seed the running apps, an optional
 * GameJoy version and an optional saved APK path, then it prints the resulting toast text and the
 * class of any dialog still showing.
 */
package com.tencent.qqgamemi.speedupplugin;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays the host app and the device around one speedup.
 * mvn -q test -Dtest=SpeedUpExample -Dapps="pkg:KB ..." [-Dgamejoy=VERSIONCODE] [-Dapk=PATH]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDevice.class)
public class SpeedUpExample {

	@Test
	public void speedUp() throws Exception {
		// Sends the log output, including the host's hideQMi, showQMi and download lines, to the
		// console.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		String apps = System.getProperty("apps", "").trim();
		// With no apps property the device runs no processes and has 512 MB free.
		ShadowDevice.runApps(app, apps.isEmpty() ? new String[0] : apps.split("\\s+"));
		if (System.getProperty("gamejoy") != null) {
			ShadowDevice.installGameJoy(app, Integer.parseInt(System.getProperty("gamejoy")));
		}
		if (System.getProperty("apk") != null) {
			app.getSharedPreferences(MainController.PREFERENCE_QMI_DOWNLOAD, Context.MODE_PRIVATE).edit()
					.putString(MainController.PREFERENCE_QMI_DOWNLOAD_PATH, System.getProperty("apk")).commit();
		}
		ShadowDevice.playSounds();

		MainController.getInstance(app).SpeedUp();
		ShadowDevice.runUntilToast();
		// Another 2 s of looper time lets offers that follow the toast after about 1.5 s appear
		// before the output is printed.
		ShadowDevice.idle(2000);

		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog showing: " + dialog.getClass().getSimpleName());
		}
	}
}
