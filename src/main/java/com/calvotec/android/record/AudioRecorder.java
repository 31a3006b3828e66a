/*
 * Records microphone audio with AudioRecord in two blocking modes. One writes all samples to the
 * caller's OutputStream and reports elapsed time; the other hands each chunk it reads to a
 * listener. Both are synchronized, so only one loop runs per instance, while the unsynchronized
 * stopRecord ends the running loop from another thread by clearing keepRunning. init builds the
 * recorder on first use and it is reused afterwards; after any exception it is released and set to
 * null, so the next start builds it again.
 */
package com.calvotec.android.record;

import android.content.Context;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.calvotec.android.R;

import java.io.OutputStream;

public class AudioRecorder {

	private final String TAG = "RecordManager";
	private AudioRecord audioRecord;
	private int minBuffSize = -1;
	private AudioConfig config;

	public boolean isRecording() {
		return audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
	}

	/**
	 * The buffer is the larger of the platform minimum and sampNum*4*degree bytes. For example,
	 * startRecord passes 1600 with degree 1, giving at least 6400 bytes, and the other start with
	 * degree 2 passes 1040, giving at least 8320.
	 */
	public void init(int degree, int sampNum) {
		config = AudioConfig.getAudioConfig(degree);
		minBuffSize = AudioRecord.getMinBufferSize(config.getFrequency(),
				config.getChannelConfiguration(), config.getAudioEncoding());

		Log.i(TAG, "generate MinBufferSize=" + minBuffSize);

		minBuffSize = Math.max(minBuffSize, sampNum * 4 * degree);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
				config.getFrequency(), config.getChannelConfiguration(),
				config.getAudioEncoding(), minBuffSize);
	}

	/**
	 * Starts true; stopRecord ends the recording, also one that has not begun yet, and the flag is
	 * set back once that recording has ended.
	 */
	private volatile boolean keepRunning = true;

	/**
	 * Every callback runs on whatever thread called the start method.
	 */
	public interface RecordingListener {
		public void onRecodingFilesh(long useTime);

		public void recoding(long useTime);

		public void onRecodingByte(byte[] data, int leng);

		public void onRecodingError(Exception e);
	}

	public synchronized void startRecord(OutputStream outputStream, int degree,
			RecordingListener listener, Context context) {
		// init runs only while no recorder exists, so a different degree passed to a later call
		// has no effect until an error has cleared the recorder.
		if (minBuffSize == -1 || audioRecord == null) {
			init(degree, 1600);
		}
		// 录音之前检查当前环境是否有录音权限
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			// The notice is posted to the main thread, whichever thread the start runs on.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast toast = Toast.makeText(context,
							context.getString(R.string.recordError),
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			});
			return;
		}
		if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
			return;

		byte[] mInBytes = new byte[minBuffSize];
		try {
		
			long startTime = System.currentTimeMillis();
			long useTime = 0;
			audioRecord.startRecording();

			long timeInView = 0;
			// The useTime left at loop exit is the duration handed to onRecodingFilesh.
			while (keepRunning) {
				useTime = System.currentTimeMillis() - startTime;
				// 每隔100毫秒通知一次录音时长
				if ((useTime - timeInView) > 100) {
					timeInView = useTime;
					Log.i(TAG, "use time:" + useTime);
					listener.recoding(useTime);
				}
				// Only positive counts are written; a zero count or a negative error code writes
				// nothing and the loop goes on.
				int bufferReadResult = audioRecord.read(mInBytes, 0,
						minBuffSize);
				byte[] b = mInBytes.clone();

				if (bufferReadResult > 0)
					outputStream.write(b, 0, bufferReadResult);
			}
			keepRunning = true;
		

			listener.onRecodingFilesh(useTime);
			// The recorder is stopped but not released, so the next start reuses it.
			audioRecord.stop();
			// On a normal end this method closes the caller's stream; on the error path the stream
			// is left open.
			outputStream.close();
			mInBytes = null;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				audioRecord.stop();
				audioRecord.release();
			} catch (Exception e1) {
			}
			// A released recorder is made again by the next start.
			audioRecord = null;
			listener.onRecodingError(e);
		}
	}

	public synchronized void startRecordObtainOutputStream(int degree,
			RecordingListener listener, Context context) {

		if (minBuffSize == -1 || audioRecord == null) {
			init(degree, 65 * AudioConfig.MAX_DEGREE * 4);
		}
		// 录音之前检查当前环境是否有录音权限
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			// The notice is posted to the main thread, whichever thread the start runs on.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast toast = Toast.makeText(context,
							context.getString(R.string.recordError),
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			});
			return;
		}
		if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
			return;

		byte[] mInBytes = new byte[minBuffSize];
		try {			
			long startTime = System.currentTimeMillis();
			// timeInView starts at the start time, so the first read waits until more than 30 ms
			// have passed.
			long timeInView = startTime;
			audioRecord.startRecording();
			// Between reads the loop spins without sleeping and checks the clock on each pass.
			while (keepRunning) {
				long useTime = System.currentTimeMillis();
				// 每隔30毫秒读取一次数据并交给监听者
				if ((useTime - timeInView) > 30) {
					timeInView = useTime;
					Log.i(TAG, "curr time:" + useTime);
					int bufferReadResult = audioRecord.read(mInBytes, 0,
							minBuffSize);

					// A negative error code from read makes the copy's allocation throw, which
					// takes the error path; otherwise the listener gets a fresh array holding
					// exactly the bytes read.
					if (bufferReadResult != 0) {
						byte[] b = new byte[bufferReadResult];
						System.arraycopy(mInBytes, 0, b, 0, bufferReadResult);

						listener.onRecodingByte(b, bufferReadResult);
						b = null;

					}
				}
			}
			// Unlike startRecord, this path calls no finish callback and leaves no stream to
			// close.
			keepRunning = true;
			audioRecord.stop();
			mInBytes = null;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				audioRecord.stop();
				audioRecord.release();
			} catch (Exception e1) {
			}
			// A released recorder is made again by the next start.
			audioRecord = null;
			listener.onRecodingError(e);
		}
	}

	/**
	 * Only sets the flag; the running loop sees it on its next pass and then stops the recorder.
	 */
	public void stopRecord() {
		keepRunning = false;
	}
}
