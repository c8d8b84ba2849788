/*
 * Fakes the device for Robolectric tests: runApps seeds the running processes and each package's
 * memory, and the overridden killBackgroundProcesses drops a package's processes and adds its
 * memory back to the free total, so the memory a speedup frees can be checked. The static helpers
 * also register a GameJoy package, give every media source a length, and drive the main looper
 * until a toast appears. The memory map is static and shared by every test, and runApps clears it.
 */
package com.tencent.qqgamemi.speedupplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's part under Robolectric: running apps that hold memory, which comes free when the
 * app is killed, sound, an installed com.tencent.gamejoy, and the time that the speedup runs for.
 */
@Implements(ActivityManager.class)
public class ShadowDevice extends ShadowActivityManager {
	/**
	 * KB each seeded package holds; an entry is removed when its package is killed, so a second
	 * kill frees nothing.
	 */
	private static final Map<String, Long> memoryKb = new HashMap<String, Long>();

	/** Runs each "package:KB" app, the first one in the foreground, with 512 MB free. */
	static void runApps(Context context, String... apps) {
		List<RunningAppProcessInfo> processes = new ArrayList<RunningAppProcessInfo>();
		memoryKb.clear();
		for (String app : apps) {
			// An entry without a colon throws on parts[1], and a non-numeric KB part throws in
			// parseLong.
			String[] parts = app.split(":");
			// Pids are 1, 2, 3 by position, and the process name and its single package are the
			// same string.
			RunningAppProcessInfo info = new RunningAppProcessInfo(parts[0], processes.size() + 1, new String[]{parts[0]});
			info.importance = processes.isEmpty() ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					: RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
			processes.add(info);
			memoryKb.put(parts[0], Long.parseLong(parts[1]));
		}
		ShadowActivityManager device = shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
		device.setProcesses(processes);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 512 MB is 536870912 bytes; killed apps' memory is added on top of this.
		memory.availMem = 512L * 1024 * 1024;
		device.setMemoryInfo(memory);
	}

	static void installGameJoy(Context context, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = MainController.SHOUYOUBAO_PACKAGE_NAME;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	/** Lets the worker threads and the main looper run until the speedup's toast shows. */
	static void runUntilToast() throws InterruptedException {
		int toasts = ShadowToast.shownToastCount();
		// At most 500 rounds, each a 10 ms real sleep that gives worker threads time plus 10 ms of
		// looper time; if no new toast appears by then it returns without failing.
		for (int i = 0; i < 500 && ShadowToast.shownToastCount() == toasts; i++) {
			Thread.sleep(10);
			idle(10);
		}
	}

	/** The device can play sounds: 300 ms of media for any source. */
	static void playSounds() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {

			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// 300 ms long with no preparation delay, so a sound finishes once the looper is
				// idled past that.
				return new ShadowMediaPlayer.MediaInfo(300, 0);
			}
		});
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Implementation
	@Override
	protected void killBackgroundProcesses(String packageName) {
		super.killBackgroundProcesses(packageName);
		List<RunningAppProcessInfo> left = new ArrayList<RunningAppProcessInfo>();
		for (RunningAppProcessInfo info : getRunningAppProcesses()) {
			if (!info.processName.equals(packageName)) {
				left.add(info);
			}
		}
		setProcesses(left);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		getMemoryInfo(memory);
		// Example: killing a package seeded with 40000 KB adds 40960000 bytes; an unknown or
		// already killed package adds 0.
		Long freed = memoryKb.remove(packageName);
		memory.availMem += (freed == null ? 0 : freed) * 1024;
		setMemoryInfo(memory);
	}
}
