/*
 * Receives timestamped byte buffers with a length and holds a settable recording flag.
 */
package com.calvotec.android.record;

public interface Consumer {
	public void putData(long time, byte[] buffer, int length);
	public boolean isRecording();
	public void setRecording(boolean isRecording);
}
