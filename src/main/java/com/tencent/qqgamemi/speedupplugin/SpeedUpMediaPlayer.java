package com.tencent.qqgamemi.speedupplugin;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Plays a raw sound once and releases its player when it completes.
 */
public class SpeedUpMediaPlayer {
	private static final String TAG = "SpeedUpMediaPlayer";
	private static SpeedUpMediaPlayer instance = null;

	public static synchronized SpeedUpMediaPlayer getInstance() {
		if (instance == null) {
			instance = new SpeedUpMediaPlayer();
		}
		return instance;
	}

	public void play(Context context, int rawResId) {
		MediaPlayer player = MediaPlayer.create(context, rawResId);
		// No player can be made (no sound device, unreadable file): the animation goes on silent.
		if (player == null) {
			Log.w(TAG, "no player for " + rawResId);
			return;
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
	}
}
