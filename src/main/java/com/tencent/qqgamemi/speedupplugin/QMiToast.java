package com.tencent.qqgamemi.speedupplugin;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a line of text as a toast; durations over 2 s show long, others short.
 */
public class QMiToast {
	private Toast toast;

	private QMiToast(Toast toast) {
		this.toast = toast;
	}

	public static QMiToast makeText(Context context, String text, int durationMs) {
		int duration = durationMs > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
		return new QMiToast(Toast.makeText(context, text, duration));
	}

	public void show() {
		toast.show();
	}
}
