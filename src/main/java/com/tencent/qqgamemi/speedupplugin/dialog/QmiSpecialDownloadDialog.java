/*
 * Builds a title-less system-alert dialog with two buttons: install reads the saved APK path from
 * MainController at the moment of the click and hands it to the package installer through an
 * ACTION_VIEW intent, while cancel only dismisses. Builder.create is where the dialog is laid out
 * and both buttons are wired.
 */
package com.tencent.qqgamemi.speedupplugin.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.tencent.qqgamemi.speedupplugin.MainController;
import com.tencent.qqgamemi.speedupplugin.R;

import java.io.File;

/**
 * Offers to install the com.tencent.gamejoy APK that the host downloaded, over other apps.
 */
public class QmiSpecialDownloadDialog extends Dialog {

	public QmiSpecialDownloadDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public QmiSpecialDownloadDialog create() {
			final QmiSpecialDownloadDialog dialog = new QmiSpecialDownloadDialog(context);
			// Must come before setContentView, since Android rejects window features requested
			// after the content is set.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.qmi_special_download_dialog);
			// A system-alert window lets the dialog show over other apps from a context that is
			// not an activity.
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			dialog.findViewById(R.id.download_dialog_install).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String path = MainController.getInstance(context).getDownloadApkPath(context);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
					// Needed because the context may not be an activity, and starting an activity
					// from such a context without a new task fails.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
					dialog.dismiss();
				}
			});
			dialog.findViewById(R.id.download_dialog_cancel).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			return dialog;
		}
	}
}
