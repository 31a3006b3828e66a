/*
 * Bundles data about one received file: the sender JID, local and pre-decode paths, a hash, the
 * original image path and size, a room name, and int values bitdepth, channel, srate, duration,
 * type and degree. All fields are public, so the accessors are optional.
 */
package com.calvotec.android.domain;

public class RecvFileInfo {

	public String jidFrom;
	public String localPath;
	public String fileHash;
	public String orgImagePath;
	public int bitdepth;
	public int channel;
	public int duration;
	public String roomName;
	public String filePathBeforeDecode;
	public int orgiImgFileSize;
	/**
	 * Set explicitly to 0, the same as the int default.
	 */
	public int degree = 0;
	public String getOrgImagePath() {
		return orgImagePath;
	}
	public void setOrgImagePath(String orgImagePath) {
		this.orgImagePath = orgImagePath;
	}
	public String getRoomName() {
		return roomName;
	}
	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}
	public int getOrgiImgFileSize() {
		return orgiImgFileSize;
	}
	public void setOrgiImgFileSize(int orgiImgFileSize) {
		this.orgiImgFileSize = orgiImgFileSize;
	}
	public String getJidFrom() {
		return jidFrom;
	}
	public void setJidFrom(String jidFrom) {
		this.jidFrom = jidFrom;
	}
	public String getLocalPath() {
		return localPath;
	}
	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}
	public String getFileHash() {
		return fileHash;
	}
	public void setFileHash(String fileHash) {
		this.fileHash = fileHash;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getSrate() {
		return srate;
	}
	public void setSrate(int srate) {
		this.srate = srate;
	}
	public int getChannel() {
		return channel;
	}
	public void setChannel(int channel) {
		this.channel = channel;
	}
	public int getBitdepth() {
		return bitdepth;
	}
	public void setBitdepth(int bitdepth) {
		this.bitdepth = bitdepth;
	}
	/**
	 * getTime and setTime read and write the duration field; no field is named time.
	 */
	public int getTime() {
		return duration;
	}
	public void setTime(int time) {
		this.duration = time;
	}
	/**
	 * Declared after the accessors that use them, which Java allows because field order does not
	 * matter; both default to 0.
	 */
	public int type;
	public int srate;
	public int getDegree() {
		return degree;
	}
	public void setDegree(int degree) {
		this.degree = degree;
	}
	
}
