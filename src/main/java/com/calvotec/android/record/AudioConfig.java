/*
 * Maps a quality degree to the sample rate, channel layout and sample format used for recording
 * and playback. Instances come only from getAudioConfig, because the constructor is private.
 */
package com.calvotec.android.record;

import android.media.AudioFormat;

public class AudioConfig {
	
	public static final int MAX_DEGREE=4;
	
	/**
	 *  默认的音频质量
	 */
	public static final int DEFAULT_DEGREE=1;
	
	/**
	 * These initial values are always replaced by the constructor's arguments.
	 */
	private int frequency=32000;
	private int channelConfiguration=AudioFormat.CHANNEL_CONFIGURATION_STEREO;
	private int audioEncoding=AudioFormat.ENCODING_PCM_16BIT;
	
	private AudioConfig(int frequency,int channelConfiguration,int audioEncoding){
		this.frequency=frequency;
		this.channelConfiguration=channelConfiguration;
		this.audioEncoding=audioEncoding;
		
	}
	
	public int getFrequency(){
		return frequency;
	}
	public int getChannelConfiguration(){
		return channelConfiguration;
	}
	public int getAudioEncoding(){
		return audioEncoding;
	}

	/**
	 * Degree 1 gives 8000 Hz mono, 2 gives 16000 Hz stereo, 3 gives 32000 Hz stereo and 4 gives
	 * 48000 Hz stereo. Any other value, including 0 or a negative, falls back to 32000 Hz stereo.
	 * Every case uses 16-bit PCM, and each call returns a new instance.
	 */
	public static AudioConfig getAudioConfig(int degree) {
		AudioConfig ac=null;
		switch (degree) {
		case 1:
			ac=new AudioConfig(8000,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT);
			break;
		case 2:
			ac=new AudioConfig(16000,AudioFormat.CHANNEL_CONFIGURATION_STEREO,AudioFormat.ENCODING_PCM_16BIT);
			break;
		case 3:
			ac=new AudioConfig(32000,AudioFormat.CHANNEL_CONFIGURATION_STEREO,AudioFormat.ENCODING_PCM_16BIT);
			break;
		case 4:
			ac=new AudioConfig(48000,AudioFormat.CHANNEL_CONFIGURATION_STEREO,AudioFormat.ENCODING_PCM_16BIT);
			break;
		default:
			ac=new AudioConfig(32000,AudioFormat.CHANNEL_CONFIGURATION_STEREO,AudioFormat.ENCODING_PCM_16BIT);
			break;
		}
		
		return ac;
	}

}
