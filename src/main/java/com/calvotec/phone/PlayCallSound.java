package com.calvotec.phone;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays one of the call tones (raw resources) in a loop until stop().
 */
public class PlayCallSound {
	public static MediaPlayer mediaPlayer;

	/** Prepares the tone, releasing any tone prepared before. */
	public static void initMediaPlay(Context context, int rawId) {
		stop();
		mediaPlayer = MediaPlayer.create(context, rawId);
		if (mediaPlayer != null) {
			mediaPlayer.setLooping(true);
		}
	}

	public static void play() {
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
	}

	public static void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
