/*
 * Plain holder pairing a photo hash with a local file path and a thumbnail flag. The fields start
 * as null and false, no setter checks its value, and toString prints all three.
 */
package com.calvotec.android.domain;

public class DownUserImage {

	private String photohash;
	
	private String localpath;
	
	private boolean thumb;

	public String getPhotohash() {
		return photohash;
	}

	public void setPhotohash(String photohash) {
		this.photohash = photohash;
	}

	public String getLocalpath() {
		return localpath;
	}

	public void setLocalpath(String localpath) {
		this.localpath = localpath;
	}

	public boolean isThumb() {
		return thumb;
	}

	public void setThumb(boolean thumb) {
		this.thumb = thumb;
	}

	@Override
	public String toString() {
		return "DownUserImage [photohash=" + photohash + ", localpath=" + localpath
				+ ", thumb=" + thumb + "]";
	}
	
	
}
