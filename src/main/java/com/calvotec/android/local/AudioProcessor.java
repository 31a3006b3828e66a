/*
 * Wraps the native speex library for encoding and decoding audio files. The file helper takes its
 * sample rate from the AudioConfig for the given degree, fixes the channel count at 2 and passes
 * the config's encoding value as the last argument.
 */
package com.calvotec.android.local;

import com.calvotec.android.record.AudioConfig;

import java.io.File;

public class AudioProcessor {
	static{		
		// Runs once when the class loads, so both native methods are bound before any instance is
		// used.
		System.loadLibrary("speexjni");
	}
	
	public native boolean decodeAudio(String encodefile,String decodefile);
	
	public native boolean encodeAudio(String rawfile,String encodefile,int sampleRate,int channels,int quality_fine);

	public boolean encodeAudio(File srcFile, File encodeFile, int degree) {
		AudioConfig config = AudioConfig.getAudioConfig(degree);
		return encodeAudio(srcFile.toString(), encodeFile.toString(), config.getFrequency(), 2, config.getAudioEncoding());
	}
}
