/*
 * Describes one photo tied to a JID: hash, size, small and large local paths, an avatar value and
 * a download progress, all kept as strings. hash, size and localPath are public fields, and the
 * rest are reached only through accessors. Nothing here checks or converts the values.
 */
package com.calvotec.android.domain;

public class PhotoInfo  {
	public String hash;
	public String size;
	public String localPath;
	private String avatarValue;
	private String jid;
	private String bigLocalPath ;
	/**
	 * Kept as a String, so any numeric progress must be formatted or parsed by the caller.
	 */
	private String downLoadProgress;
	public String getHash() {
		return hash;
	}
	public void setHash(String hash) {
		this.hash = hash;
	}
	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}
	public String getLocalPath() {
		return localPath;
	}
	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}
	public String getAvatarValue() {
		return avatarValue;
	}
	public void setAvatarValue(String avatarValue) {
		this.avatarValue = avatarValue;
	}
	public String getJid() {
		return jid;
	}
	public void setJid(String jid) {
		this.jid = jid;
	}
	public String getBigLocalPath() {
		return bigLocalPath;
	}
	public void setBigLocalPath(String bigLocalPath) {
		this.bigLocalPath = bigLocalPath;
	}
	
	
	public String getDownLoadProgress() {
		return downLoadProgress;
	}
	public void setDownLoadProgress(String downLoadProgress) {
		this.downLoadProgress = downLoadProgress;
	}
	/**
	 * Prints the fields directly, so unset ones show as "null".
	 */
	@Override
	public String toString() {
		return "PhotoInfo [hash=" + hash + ", size=" + size + ", localPath="
				+ localPath + ", avatarValue=" + avatarValue + ", jid=" + jid
				+ ", bigLocalPath=" + bigLocalPath + ", downLoadProgress="
				+ downLoadProgress + "]";
	}
	
	
}
