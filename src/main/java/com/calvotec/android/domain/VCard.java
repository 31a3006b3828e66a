/*
 * Profile data of one user: nickname, avatar as a file path and as raw bytes, email and phone
 * number, each set and read independently.
 */
package com.calvotec.android.domain;

public class VCard {
	private String nickname;
	private String avatar;
	/**
	 * Kept alongside the path; nothing here keeps the two in step.
	 */
	private byte[] avatarData;
	private String email;
	private String phoneNumber;
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public byte[] getAvatarData() {
		return avatarData;
	}
	public void setAvatarData(byte[] avatarData) {
		this.avatarData = avatarData;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
}
