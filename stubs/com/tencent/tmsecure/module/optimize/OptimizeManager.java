package com.tencent.tmsecure.module.optimize;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the security SDK's process optimiser, on ActivityManager: lists running app
 * processes, kills packages and reads free memory.
 */
public class OptimizeManager {
	private ActivityManager activityManager;
	private MemoryHelper memoryHelper = new MemoryHelper();

	public interface RunRootCmd {
		void OnRunRootCmd(String cmd);
	}

	public class MemoryHelper {
		/** Free memory in KB. */
		public long getFreeMemery() {
			ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(info);
			return info.availMem / 1024;
		}
	}

	public OptimizeManager(Context context) {
		activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	}

	/** The running app processes, each under its process name, or null where none runs; the flags are not used here. */
	public List<RunningProcessEntity> getRunningProcessList(boolean userOnly, boolean withMemory) {
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
		if (processes == null) {
			return null;
		}
		List<RunningProcessEntity> list = new ArrayList<RunningProcessEntity>();
		for (ActivityManager.RunningAppProcessInfo info : processes) {
			RunningProcessEntity entity = new RunningProcessEntity();
			entity.mProcessEntity.mPackageName = info.processName;
			list.add(entity);
		}
		return list;
	}

	/** Without root each package's background processes are killed; with root it is force-stopped by su. */
	public void killTasks(List<String> packages, boolean isRoot, RunRootCmd cmdRunner) {
		for (String pkg : packages) {
			if (isRoot) {
				cmdRunner.OnRunRootCmd("am force-stop " + pkg);
			} else {
				activityManager.killBackgroundProcesses(pkg);
			}
		}
	}

	public MemoryHelper getMemoryHelper() {
		return memoryHelper;
	}
}
