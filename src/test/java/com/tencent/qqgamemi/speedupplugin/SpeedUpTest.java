/*
 * Drives the controller's speedup through ShadowDevice and checks what it visibly does: which apps
 * are killed, the toast text, the host's hide, show and download calls read back from the QMiApi
 * log tag, the dialogs left, the sound played, and the memory formatting. Each test first clears
 * the controller's static singleton and running flag.
 */
package com.tencent.qqgamemi.speedupplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import com.tencent.qqgamemi.speedupplugin.dialog.QmiSpecialDownloadDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDevice.class)
public class SpeedUpTest {
	private Application app;

	@Before
	public void newHostProcess() throws Exception {
		// The host keeps one controller for its process; each test starts as a new process.
		Field instance = MainController.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Static fields survive between tests in the same JVM; clearing the singleton and the
		// running flag keeps one test's speedup from carrying into the next.
		instance.set(null, null);
		Field running = MainController.class.getDeclaredField("bIsRunning");
		running.setAccessible(true);
		running.set(null, false);
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Starts a speedup and waits for its toast; callers idle further for anything that comes
	 * later.
	 */
	private void speedUp() throws Exception {
		MainController.getInstance(app).SpeedUp();
		ShadowDevice.runUntilToast();
	}

	private List<String> qmiLog() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QMiApi")) {
			lines.add(item.msg);
		}
		return lines;
	}

	private int downloadsAsked() {
		// Each startDownLoadGameJoy call logs one line with exactly this text, so its count is the
		// number of download requests.
		return Collections.frequency(qmiLog(), "startDownLoadGameJoy from ForumPlugin");
	}

	@Test
	public void speedUpKillsUnprotectedAppsAndToastsMemoryFreed() throws Exception {
		// The game is foreground as the first entry; only com.example.music is expected to be
		// killed, freeing 40000 KB.
		ShadowDevice.runApps(app, "com.example.game:120000", "com.tencent.mtt:30000", "com.example.music:40000");
		ShadowDevice.installGameJoy(app, 10501);
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowDevice.playSounds();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {

			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});

		MainController.getInstance(app).SpeedUp();
		// Only hideQMi is logged before the looper runs; showQMi comes after the toast.
		assertEquals(Arrays.asList("hideQMi"), qmiLog());
		ShadowDevice.runUntilToast();
		ShadowDevice.idle(1000);

		// 40000 KB is 40960000 bytes, about 39.06 MB, shown in whole units as 39MB.
		assertEquals(app.getString(R.string.speedup_info, "39MB"), ShadowToast.getTextOfLatestToast());
		List<String> left = new ArrayList<String>();
		for (ActivityManager.RunningAppProcessInfo info : ((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses()) {
			left.add(info.processName);
		}
		assertEquals(Arrays.asList("com.example.game", "com.tencent.mtt"), left);
		assertEquals(Arrays.asList("hideQMi", "showQMi"), qmiLog());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof SpeedUpDialog);
		assertFalse(dialog.isShowing());
		for (int id : new int[]{R.id.inflate_layout0, R.id.inflate_layout1, R.id.inflate_shadow}) {
			assertEquals(View.VISIBLE, dialog.findViewById(id).getVisibility());
		}
		assertEquals(R.raw.sound, players.get(0).getSourceResId());
		// END means the player was released after its 300 ms of sound completed.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

		// Nothing is left to free: a second run says so.
		speedUp();
		assertEquals(app.getString(R.string.speedup_not_need_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gameJoyDownloadIsOfferedThreeTimesUntilInstalled() throws Exception {
		ShadowDevice.runApps(app);
		// Below versionCode 10501 the app counts as not installed.
		ShadowDevice.installGameJoy(app, 10500);
		// Each run makes its offer between 1.4 s and 1.6 s after the toast until three offers have
		// been made; the fourth run adds none.
		for (int run = 1; run <= 4; run++) {
			speedUp();
			ShadowDevice.idle(1400);
			assertEquals(Math.min(run - 1, 3), downloadsAsked());
			ShadowDevice.idle(200);
			assertEquals(Math.min(run, 3), downloadsAsked());
			assertEquals("showQMi", qmiLog().get(qmiLog().size() - 1));
		}

		ShadowDevice.installGameJoy(app, 10501);
		// At versionCode 10501 the app counts as installed and no offer is made.
		speedUp();
		ShadowDevice.idle(2000);
		assertEquals(3, downloadsAsked());

		// The install reset the count: with the app gone again, the offer comes back.
		ShadowDevice.installGameJoy(app, 10500);
		speedUp();
		ShadowDevice.idle(2000);
		assertEquals(4, downloadsAsked());
	}

	@Test
	public void savedApkIsOfferedForInstallWhileItsFileExists() throws Exception {
		ShadowDevice.runApps(app);
		// A real file is needed because the install offer depends on the saved path's file
		// existing.
		File apk = File.createTempFile("gamejoy", ".apk");
		app.getSharedPreferences(MainController.PREFERENCE_QMI_DOWNLOAD, Context.MODE_PRIVATE).edit()
				.putString(MainController.PREFERENCE_QMI_DOWNLOAD_PATH, apk.getPath()).commit();
		speedUp();
		ShadowDevice.idle(2000);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof QmiSpecialDownloadDialog);
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.download_dialog_install).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(apk), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertFalse(dialog.isShowing());
		// While the saved APK exists, the install dialog is shown in place of a download request.
		assertEquals(0, downloadsAsked());

		apk.delete();
		// With the file gone, the download is requested instead.
		speedUp();
		ShadowDevice.idle(2000);
		assertEquals(1, downloadsAsked());
	}

	@Test
	public void memoryIsShownInWholeUnits() {
		assertEquals("1MB", ToolUtil.solveMemData(1024L * 1024L));
		// 1048575 bytes is 1023.999 KB, cut down to 1023KB rather than rounded up to 1MB.
		assertEquals("1023KB", ToolUtil.solveMemData(1024L * 1024L - 1));
		assertEquals("1KB", ToolUtil.solveMemData(1024L));
		assertEquals("1023B", ToolUtil.solveMemData(1023L));
	}
}
