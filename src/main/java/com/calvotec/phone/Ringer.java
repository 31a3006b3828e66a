package com.calvotec.phone;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

/**
 * Rings for an incoming call: plays the given ringtone (or the default one) in a loop on the ring
 * stream until stopRing().
 */
public class Ringer {
	private static final String TAG = "Ringer";
	private Context context;
	private MediaPlayer player;

	public Ringer(Context context) {
		this.context = context;
	}

	public boolean isRinging() {
		return player != null;
	}

	public void ring(String ringtoneUri) {
		stopRing();
		Uri uri = ringtoneUri == null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE) : Uri.parse(ringtoneUri);
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(context, uri);
			mp.setAudioStreamType(AudioManager.STREAM_RING);
			mp.setLooping(true);
			mp.prepare();
			mp.start();
			player = mp;
		} catch (Exception e) {
			Log.e(TAG, "cannot ring " + uri, e);
			mp.release();
		}
	}

	public void stopRing() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}
}
