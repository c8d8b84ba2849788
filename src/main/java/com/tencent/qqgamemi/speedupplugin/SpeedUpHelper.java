/*
 * Runs one background pass that kills running packages outside a protect list and records how much
 * free memory changed. speedup does a check-and-set under mSyncRun, so only one worker runs at a
 * time. The worker adds the foreground game to the list, asks OptimizeManager for running
 * processes, kills the unprotected ones (as root when available) and waits half a second. It then
 * stores the free-memory delta and clears the flag. Callers poll isSpeedupFinish before reading
 * getFreeMemory.
 */
package com.tencent.qqgamemi.speedupplugin;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.qqgamemi.plugin.api.QMiApi;
import com.tencent.qqgamemi.root.RootHelper;
import com.tencent.tmsecure.common.ManagerCreator;
import com.tencent.tmsecure.module.optimize.OptimizeManager;
import com.tencent.tmsecure.module.optimize.RunningProcessEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SpeedUpHelper {
	private final static String TAG = SpeedUpHelper.class.getSimpleName();
	
	private Context context;
	private OptimizeManager mOptimizeManager;
	/**
	 * Changed only under this object's lock; the worker reads it through the synchronized list.
	 * The current game holds one entry of its own beside any explicit one.
	 */
	private List<String> protectPackageList;
	/**
	 * Guarded by mSyncRun for check-and-set; volatile, so that isSpeedupFinish reads it without the lock.
	 */
	private volatile boolean isRunKillProcess;
	private Object mSyncRun;
	/**
	 * Reset to 0 at the start of each pass, then set to the after-minus-before free memory, which
	 * can be negative.
	 */
	private volatile long deltaMemFree = 0;
	/**
	 * Package that protectSelf last added, tracked so its entry can be swapped on the next pass.
	 */
	private String currentGame;
	
	/**
	 * OptimizeManager hands each root command here; it runs through RootHelper and its output is
	 * only logged.
	 */
	private OptimizeManager.RunRootCmd listener = new OptimizeManager.RunRootCmd() {
		
		@Override
		public void OnRunRootCmd(String cmd) {
			String result = RootHelper.executeRootCmds(new String[]{cmd});
			Log.d(TAG,"OnRunRootCmd:"+cmd + " result:"+result);
		}
	};
	
	public SpeedUpHelper(Context context) {
		protectPackageList = Collections.synchronizedList(new ArrayList<String>());
		isRunKillProcess = false;
		mSyncRun = new Object();
		this.context = context;
		mOptimizeManager = ManagerCreator.getManager(OptimizeManager.class);
	}
	
	/**
	 * Returns at once; a call made while a pass is running is ignored.
	 */
	public void speedup() {
		
		synchronized(mSyncRun) {
			if(isRunKillProcess) {
				return;
			} 
			else {
				isRunKillProcess = true;
			}
		}
		Thread runThread = new Thread(new WorkRunnable(), "phone-accel");
		runThread.start();
	}
	
	public synchronized void addPackageToProtectPkgList(String pkgName) {
		Log.d(TAG,"addPackageToProtectPkgList:" + pkgName);
		// A name is normally stored once, but the current game may hold a second copy. For
		// example, if "a" is the game and already listed once, frequency 1 ≤ 1 adds it; a third
		// call sees 2 > 1 and skips it.
		if(Collections.frequency(protectPackageList, pkgName) <= (pkgName.equals(currentGame) ? 1 : 0)) {
			protectPackageList.add(pkgName);
		}	
	}
	
	/**
	 * remove drops only one occurrence, so an explicit entry for the old game survives the swap;
	 * if QMiApi returns null, the list is unchanged.
	 */
	public synchronized void protectSelf() {
		QMiApi qmiApi = QMiApi.getInstance(context);
		if(qmiApi != null) {
			if( !TextUtils.isEmpty(currentGame)) {
				protectPackageList.remove(currentGame);
			}
			currentGame = qmiApi.getCurrentPackageName();
			if(!TextUtils.isEmpty(currentGame)) {
				protectPackageList.add(currentGame);
			}
		}
	}
	
	public synchronized void rmPackageFromProtectPkgList(String pkgName) {
		protectPackageList.remove(pkgName);
	}
	
	public long getFreeMemory() {
		return deltaMemFree;
	}
	
	public boolean isSpeedupFinish() {
		return !isRunKillProcess;
	}
	
	private void killAllRunningProcess(boolean isRoot) {
	
		Log.d(TAG,"start clean, root="+isRoot);
		List<RunningProcessEntity> list = mOptimizeManager.getRunningProcessList(true,false);
		
		if(list != null && list.size() > 0) {
			
			ArrayList<String> killTasks = new ArrayList<String>();
			
			for(RunningProcessEntity entity : list) {
				// The test is by package name, so every process of an unprotected package is sent
				// to killTasks.
				if( !protectPackageList.contains(entity.mProcessEntity.mPackageName)) {
					Log.v(TAG,"kill task:"+entity.mProcessEntity.mPackageName);
					killTasks.add(entity.mProcessEntity.mPackageName);
				}
			}

			Log.d(TAG,"killed "+killTasks.size() + " tasks");
			if(killTasks.size() > 0) {
				mOptimizeManager.killTasks(killTasks, isRoot, listener);
			}	
		}
	}
	
	private class WorkRunnable implements Runnable {
		
		@Override
		public void run() {
			Log.d(TAG,"WorkRunnable--run");
			deltaMemFree = 0;
			
			long beforeOptMemFree = mOptimizeManager.getMemoryHelper().getFreeMemery();
			
			protectSelf();		
			// The root state is checked without prompting the user.
			killAllRunningProcess(RootHelper.isRootWithOutRequest());
		
			try{
				// Waits 500 ms so the second memory reading reflects the kills.
				Thread.sleep(500);
			} catch(InterruptedException e) {
				e.printStackTrace();
			}	
			
			deltaMemFree = getDeltaMemFree(beforeOptMemFree);
			Log.d(TAG,"get free mem1:"+ deltaMemFree);

			// The flag is cleared only after deltaMemFree is written; a caller that sees the pass
			// finished therefore reads the new delta.
			synchronized(mSyncRun) {
				isRunKillProcess = false;
			}
		}
		
		private long getDeltaMemFree(long beforeOptMemFree) {
			long afterOptMemFree = mOptimizeManager.getMemoryHelper().getFreeMemery();
			long deltaMemFree = afterOptMemFree - beforeOptMemFree;
			return deltaMemFree;
		}
	}

}
