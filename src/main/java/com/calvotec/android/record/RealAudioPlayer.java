/*
 * Plays PCM chunks that callers push into a queue, which a background thread drains into an
 * AudioTrack. start must run before play, since play drops data while stopped. stop ends the
 * thread, which then stops and releases its track.
 */
package com.calvotec.android.record;

import android.media.AudioManager;
import android.media.AudioTrack;

public class RealAudioPlayer {
	int playBufSize = 0;
	RealAudioQueue queue=new RealAudioQueue(1024 * 512);
	AudioConfig config = null;
	AudioTrack audioTrack = null;
	volatile boolean stop = true;

	public void start(int degree) {
		config = AudioConfig.getAudioConfig(degree);
		playBufSize = AudioTrack.getMinBufferSize(config.getFrequency(),
				config.getChannelConfiguration(), config.getAudioEncoding());
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
				config.getFrequency(), config.getChannelConfiguration(),
				config.getAudioEncoding(), playBufSize * 4,
				AudioTrack.MODE_STREAM);

		audioTrack.setStereoVolume(AudioTrack.getMaxVolume(),
				AudioTrack.getMaxVolume());
		audioTrack.play();
		// The thread stops and releases the track this call built, even if a later start replaces
		// the field.
		final AudioTrack track = audioTrack;
		stop = false;

		new Thread() {
			public void run() {
				while (false==stop) {
					// Asks for one minimum buffer's worth of bytes; a null result means there is
					// nothing to play yet, so the thread waits 10 ms and asks again.
					byte[] data = queue.pop(playBufSize);
					if (data == null) {
						// 队列暂无数据时稍等再取
						try {
							sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

					}else{
						audioTrack.write(data, 0, data.length);
					}

				}
				track.stop();
				track.release();
				System.gc();
			}
		}.start();

	}
	

	public void play(byte[] data) {
		// Data arriving before start or after stop is discarded.
		if (stop == false)
			queue.push(data);
	}

	public void stop() {
		stop = true;
	}

	public boolean playing() {
		return stop == false;
	}
}
