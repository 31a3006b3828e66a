/*
 * Plays audio either from a URI through MediaPlayer or from a raw PCM stream through AudioTrack,
 * and both play methods block the calling thread until playback ends. The volatile playing and
 * stop flags let another thread end playback with stop() and poll isPlaying(). useMediaPlayer
 * records which path is active, so stop() knows whether it has a MediaPlayer to release.
 */
package com.calvotec.android.record;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;

import java.io.InputStream;

public class AudioPlayer implements OnCompletionListener {
	private static final String TAG = "RecordingPlayer";
	AudioTrack audioTrack = null;
	MediaPlayer mediaPlayer = null;
	int playBufSize;
	boolean useMediaPlayer = false;
	volatile boolean playing = false;
	volatile boolean stop = false;
	byte[] audioData = null;
	AudioConfig config;

	/**
	 * Builds a fresh stream-mode AudioTrack for the degree's format; the read buffer has the same
	 * size as the track's buffer.
	 */
	public void initPlayer(int degree) {
		config = AudioConfig.getAudioConfig(degree);
		// 播放缓冲取最小缓冲大小的4倍
		playBufSize = AudioTrack.getMinBufferSize(config.getFrequency(),
				config.getChannelConfiguration(), config.getAudioEncoding());
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
				config.getFrequency(), config.getChannelConfiguration(),
				config.getAudioEncoding(), playBufSize * 4,
				AudioTrack.MODE_STREAM);

		audioData = new byte[playBufSize * 4];
	}

	/**
	 * 播放录制记录
	 * 
	 * @param uri
	 *            播放文件
	 */
	public void play(Context context, Uri uri) {
		stop = false;
		playing = true;
		useMediaPlayer = true;

		try {
			mediaPlayer = MediaPlayer.create(context, uri);
			if (mediaPlayer == null) {
				playing = false;
				return;
			}
			mediaPlayer.setOnCompletionListener(this);
			// Playback starts 100 ms into the file.
			mediaPlayer.seekTo(100);
			mediaPlayer.start();
			// Waits in 10 ms steps until onCompletion or stop() clears playing.
			while (playing)
				Thread.sleep(10);

		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return;
	}

	/**
	 * 播放录制流
	 * 
	 * @param is
	 *            播放的音频流
	 */
	public void play(InputStream is, int degree) {
		stop = false;
		playing = true;
		useMediaPlayer = false;

		// Each call builds and later releases its own track, so the degree may differ from one
		// call to the next.
		initPlayer(degree);
		audioTrack.setStereoVolume(AudioTrack.getMaxVolume(),
				AudioTrack.getMaxVolume());
		audioTrack.play();
		try {
			// The stop flag is seen only between reads, so a read that blocks delays the end; end
			// of stream also ends the loop.
			while (!stop) {
				int n = is.read(audioData);
				if (-1 == n) {
					break;
				}
				audioTrack.write(audioData, 0, n);
			}
			audioTrack.stop();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on error too, so the track is freed and isPlaying() turns false in every case.
			audioTrack.release();
			playing = false;
		}
	}

	/** 终止播放 */
	public void stop() {
		stop = true;
		// On the stream path only the flag is set; play's own loop and its finally block do the
		// cleanup.
		if (useMediaPlayer && mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			playing = false;
		}
	}

	/** 是否正在播放 */
	public boolean isPlaying() {
		return playing;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		playing = false;
		mediaPlayer.release();
		mediaPlayer = null;
	}
}
