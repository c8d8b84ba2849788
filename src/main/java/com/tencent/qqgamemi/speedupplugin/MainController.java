/*
 * Runs a one-tap memory speed-up and then shows the freed amount. The constructor sets up the TMS
 * library and a SpeedUpHelper with a list of spared packages. SpeedUp hides the QMi view, starts a
 * short animation task and launches the helper's background pass. Callers then poll
 * showSpeedUpToast, which needs SpeedUp to have run first. Once the helper is done, it shows the
 * result toast and clears the running flag. It then either shows QMi again or, 1.5 s later through
 * the handler, starts a download or shows an install dialog for the package in
 * SHOUYOUBAO_PACKAGE_NAME; each of those prompts is capped at three by a counter in shared
 * preferences.
 */
package com.tencent.qqgamemi.speedupplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.component.utils.log.LogUtil;
import com.tencent.qqgamemi.plugin.api.QMiApi;
import com.tencent.qqgamemi.speedupplugin.dialog.QmiSpecialDownloadDialog;
import com.tencent.tmsecure.common.ITMSApplicaionConfig;
import com.tencent.tmsecure.common.TMSApplication;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MainController
{
	private static final String TAG = MainController.class.getSimpleName();

	/**
	 * Preference file and key from which getDownloadApkPath reads a saved APK path; an absent key
	 * reads as an empty string.
	 */
	public static final String PREFERENCE_QMI_DOWNLOAD = "QmiDownload"; 
	public static final String PREFERENCE_QMI_DOWNLOAD_PATH = "qmi_download_path"; 
	/**
	 * Static and created lazily in SpeedUp; showSpeedUpToast and the handler use it without a null
	 * check.
	 */
	private static QMiApi qmiApi = null;
	private static String speedup_info = null;
	/**
	 * Set in SpeedUp and cleared only when showSpeedUpToast shows a non-empty message; while it is
	 * set, further SpeedUp calls do nothing.
	 */
	private static boolean bIsRunning = false; //加速是否正在运行

	public static final String SHOUYOUBAO_PACKAGE_NAME = "com.tencent.gamejoy";

	private static MainController instance = null;
    
	private SpeedUpHelper speedupHelper;
    
	/**
	 * The first call's context is kept; later calls ignore their argument and return the same
	 * controller.
	 */
	public static synchronized MainController getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new MainController(context);
		}
		return instance;
	}
    
	private Context context = null;

	public MainController(Context context)
	{
		this.context = context;
		TMSApplication.setLicenceFilePathClass(getClass());
		try{
			// A failure here is only logged and construction goes on; the config callback returns
			// an unchanged copy of the map it is given.
			TMSApplication.init(context, null, new ITMSApplicaionConfig(){
				@Override
				public HashMap<String, String> config(Map<String, String> srcMap) {
					return new HashMap<String, String>(srcMap);
				}	
			});
		}catch (Exception e)
		{
			LogUtil.w(TAG, "", e);
		}
		speedupHelper = new SpeedUpHelper(context);
		// The helper never picks packages in this list for killing, and that includes this app's
		// own package.
		speedupHelper.addPackageToProtectPkgList("com.tencent.qqgame");
		speedupHelper.addPackageToProtectPkgList(SHOUYOUBAO_PACKAGE_NAME);
		speedupHelper.addPackageToProtectPkgList("com.tencent.mtt");
		speedupHelper.addPackageToProtectPkgList(context.getPackageName());
	}

	/**
	 * 开始加速
	 */
	public void SpeedUp()
	{
		Log.d(TAG, "SpeedUp");
		if(!bIsRunning)
		{
			bIsRunning = true;

			if (qmiApi == null) {
				qmiApi = QMiApi.getInstance(context);
			}
			// QMi stays hidden until showSpeedUpToast or the delayed handler message shows it
			// again.
			qmiApi.hideQMi();

			PageTask task = new PageTask(context);
			task.execute();
        
			speedupHelper.speedup();
		}
	}	

	/**
	 * Sleeps 300 ms off the UI thread, then shows the animation dialog on the UI thread; the
	 * dialog is built in the constructor, on the caller's thread, and the task's null result is
	 * unused.
	 */
	static class PageTask extends AsyncTask<String, Integer, String> 
	{
		SpeedUpDialog dialog = null;

		public PageTask(Context context) 
		{
			dialog = new SpeedUpDialog(context); 
		}  

		@Override  
		protected void onCancelled() //撤消  
		{  
			super.onCancelled();  
		}  
  
		@Override  
		protected void onPreExecute() //准备  
		{  
		}

		@Override
		protected String doInBackground(String... params) // 作业  
		{  
			try
			{  
				//动画时间
				Thread.sleep(300); 
			}  
			catch (InterruptedException e) 
			{  
				e.printStackTrace();  
			}
        	
			return null;  
		}  
  
        @Override  
        protected void onProgressUpdate(Integer... values) // 中间进度  
        {  
        }  
  
        @Override  
        protected void onPostExecute(String result) // 结束  
        {  
			dialog.show(); //加速动画
        }  
    }  

	private static void showToast(Context context, String msg)
	{
		Log.d(TAG, "showToast:" + msg);
		// The 1000 is passed to QMiToast as the display length.
		QMiToast toast = QMiToast.makeText(context, msg,	1000);
		toast.show();
	}

	/**
	 * 显示一键加速后的显示Toast
	 * @return true 表示加速成功，有显示，false表示不成功，没有显示
	 */
	public boolean showSpeedUpToast()
	{
		// Returns false while the helper's worker thread is still running, so the caller has to
		// poll again later.
		if(speedupHelper.isSpeedupFinish())
		{
			speedup_info = makeMemorySpeedupInfo(context);
			// If the message is empty, this returns before bIsRunning is cleared, so later SpeedUp
			// calls stay blocked.
			if(speedup_info == null || speedup_info.length() <= 0)
			{
				return false;
			}

			showToast(context, speedup_info);

			bIsRunning = false;

			// The check also resets both prompt counters when the package is found.
			if(isExistGameJoy())
			{
				qmiApi.showQMi();
			}
			else
			{
				// The 1500 ms delay lets the toast appear before the download or install prompt.
				mHandler.sendEmptyMessageDelayed(HANDLER_SHOWDOWNLOADDIALOG, 1500L);
			}			
					
			return true;
		}
		return false;
	}

	private static final int HANDLER_SHOWDOWNLOADDIALOG = 1;

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the controller, so
	 * that thread needs one.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == HANDLER_SHOWDOWNLOADDIALOG)
			{
				jumpToGameJoy();
				qmiApi.showQMi();
			}
		}
	};

	private void setSYBDownloadDialogNum(int showNum)
	{
		// Both counters live in the "SpeedUpPlugin" file, and commit writes them synchronously.
		SharedPreferences perference = context.getSharedPreferences("SpeedUpPlugin", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = perference.edit();
		editor.putInt("showDownDialogNum", showNum);
		editor.commit();
	}

	private int getSYBDownloadDialogNum()
	{
		SharedPreferences perference = context.getSharedPreferences("SpeedUpPlugin", Context.MODE_PRIVATE);
		int showDownDialogNum = perference.getInt("showDownDialogNum", 0);
		return showDownDialogNum;
	}

	private void setSYBInstallDialogNum(int showNum)
	{
		SharedPreferences perference = context.getSharedPreferences("SpeedUpPlugin", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = perference.edit();
		editor.putInt("showInstallDialogNum", showNum);
		editor.commit();
	}

	private int getSYBInstallDialogNum()
	{
		SharedPreferences perference = context.getSharedPreferences("SpeedUpPlugin", Context.MODE_PRIVATE);
		int showInstallDialogNum = perference.getInt("showInstallDialogNum", 0);
		return showInstallDialogNum;
	}

	/**
	 * With no saved path, or a path whose file is missing, this starts a download; when the file
	 * exists, it offers the install dialog.
	 */
	public void jumpToGameJoy()
	{
		LogUtil.d(TAG, "jdoe jumpToGameJoy");
		String downUrl = getDownloadApkPath(context);
		if (TextUtils.isEmpty(downUrl))
		{
			showSYBDownloadDialog();
		}
		else
		{
			File path = new File(downUrl);
			if (!path.exists())
			{
				showSYBDownloadDialog();
			}
			else
			{
				showSYBInstallDialog();
			}
		}
	}

	private void showSYBInstallDialog()
	{
		int showNum = getSYBInstallDialogNum();
		// The counter is saved before the dialog is shown, so each prompt appears at most three
		// times across launches until isExistGameJoy resets it.
		if (showNum < 3)
		{
			showNum ++;	
			setSYBInstallDialogNum(showNum);

			QmiSpecialDownloadDialog.Builder builder = new QmiSpecialDownloadDialog.Builder(context);
			builder.create().show();
		}
	}

	private void showSYBDownloadDialog()
	{
		int showNum = getSYBDownloadDialogNum();
		if (showNum < 3)
		{
			showNum ++;	
			setSYBDownloadDialogNum(showNum);
			QMiApi.startDownLoadGameJoy("ForumPlugin");
		}
	}

	public String getDownloadApkPath(Context context) {
		SharedPreferences share = context.getSharedPreferences(PREFERENCE_QMI_DOWNLOAD,
				Context.MODE_PRIVATE);
		String path = share.getString(PREFERENCE_QMI_DOWNLOAD_PATH, "");
		Log.d(TAG, "jdoe again getDownloadApkPath:"+path);
		return path;
	}
	
	/**
	 * 是否手游宝已经安装成功
	 * @return 手游宝是否存在，如果存在用户安装了手游宝到sd上，下载次数和安装次数可以清0
	 */
	public boolean isExistGameJoy()
	{

		boolean isExistGameJoy = isInstallGameJoy(context);

		if(isExistGameJoy)
		{
			setSYBInstallDialogNum(0);
			setSYBDownloadDialogNum(0);
		}
		
		return isExistGameJoy;
	}
    
	private static boolean isInstallGameJoy(Context context)
	{
		boolean isInstall = false;
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo pInfo = packageManager.getPackageInfo(
					MainController.SHOUYOUBAO_PACKAGE_NAME, 0);
			// Any version code below 10501, or a missing package whose lookup exception is caught,
			// counts as not installed.
			if (pInfo != null && pInfo.versionCode >= 10501) {
				isInstall = true;
			}
		} catch (Exception e) {
			isInstall = false;
		}
		return isInstall;
	}
    
	private String makeMemorySpeedupInfo(Context context)
	{
		String speedup_info;

		// The helper's delta is scaled by 1024 to get bytes. For example, a delta of 2048 gives
		// 2097152 bytes, which passes the 1 MB test and is formatted as "2MB". A delta below 1024,
		// including a negative one, selects the "not needed" text.
		long memSpeedup_byte = speedupHelper.getFreeMemory()*1024;
		//太低的内存不显示
		if(memSpeedup_byte >= 1024*1024)
		{
			speedup_info = context.getResources().getString(R.string.speedup_info);
			speedup_info = String.format(speedup_info, ToolUtil.solveMemData(memSpeedup_byte));
		}		
		else
		{
			speedup_info = context.getResources().getString(R.string.speedup_not_need_info);
		}
		return speedup_info;
	}
}
