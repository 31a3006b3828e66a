/*
 * Carries the details of one server-held file as plain fields with getters and setters.
 */
package com.calvotec.android.domain;

/**
 * A file waiting on the server. sendTime is UTC, yyyyMMdd'T'HH:mm:ss.
 */
public class OfflineFileInfo {
	private String jidFrom;
	private String fileHash;
	private int fileType;
	/**
	 * Public as well as behind accessors, so other code can also write it directly.
	 */
	public int fileSize;
	private String sendTime;
	public String getJidFrom() {
		return jidFrom;
	}
	public void setJidFrom(String jidFrom) {
		this.jidFrom = jidFrom;
	}
	public String getFileHash() {
		return fileHash;
	}
	public void setFileHash(String fileHash) {
		this.fileHash = fileHash;
	}
	public int getFileType() {
		return fileType;
	}
	public void setFileType(int fileType) {
		this.fileType = fileType;
	}
	public int getFileSize() {
		return fileSize;
	}
	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}
	/**
	 * sendTime has no setter, so other code can only read it.
	 */
	public String getSendTime() {
		return sendTime;
	}
}
