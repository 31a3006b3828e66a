/*
 * Carries a user's profile in mostly public fields: identity, nickname, avatar values and local
 * paths, email, password, location, sex, age, signature, a photo count and an array of PhotoInfo.
 * Three constructors each fill a small subset of fields and leave the rest at Java defaults.
 * Organization and address have accessors but are never stored. The int USERINFO_* codes and
 * string FROM_* tags are only declared here, and nothing in this class reads them.
 */
package com.calvotec.android.domain;

import java.util.Arrays;

public class UserInfo {

	public String jid;
	public String nickname;
	public String avatar;
	public String avatarHash;
	public String email;
	private String localPath;
	private String bigAvatarPath;
	public String password;
	public String province;
	public String secrecy;
	/**
	 * A String kept apart from photos; nothing here derives one from the other, so the two can
	 * disagree.
	 */
	public String photoCount;
	public PhotoInfo[] photos;
	public String localChatName;
	public String city;
	public String sex;
	public String age;
	private String signature;
	public int sign;
	/**
	 * Six int codes, 0 to 5; nothing in this class ties them to sign or pid.
	 */
	public static final int USERINFO_FINDUI = 0;
	public static final int USERINFO_ISCONTACT = 1;
	public static final int USERINFO_INVITION_UNPROCEED = 2;
	public static final int USERINFO_CHATUI_ISCONTACT = 3;
	public static final int USERINFO_CHATUI_ISNOTCONTACT = 4;
	public static final int USERINFO_INBLACKLIST = 5;
	
	/**
	 * String tags that this class declares but does not read.
	 */
	public static final String FROM_FINDUI = "userinfo_from_findui";
	public static final String FROM_INVITION = "userinfo_from_invite";
	public static final String FROM_CHATUI = "userinfo_from_chatui";
	public static final String FROM_CHATGROUP = "userinfo_from_chatgroup";
	public static final String FROM_OTHER = "userinfo_from_other";
	public int pid ;


	public String getProvince() {
		return province;
	}

	public String getSecrecy() {
		return secrecy;
	}

	public void setSecrecy(String secrecy) {
		this.secrecy = secrecy;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public int getPid() {
		return pid;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public boolean checked;

	public UserInfo() {
	}

	/**
	 * Fills only sex, secrecy and checked; jid, nickname and the other references stay null, and
	 * sign and pid stay 0.
	 */
	public UserInfo(String sex,String secrecy, boolean checked) {
		this.sex = sex;
		this.secrecy = secrecy;
		this.checked = checked;
	}

	/**
	 * Fills only city and sign; checked stays false.
	 */
	public UserInfo(String city, int sign) {
		this.city = city;
		this.sign = sign;

	}

	public int getSign() {
		return sign;
	}

	public void setSign(int sign) {
		this.sign = sign;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	/**
	 * Always returns an empty string, because no field holds organization.
	 */
	public String getOrganization() {
		return "";
	}

	/**
	 * Discards its argument, so getOrganization still returns the empty string.
	 */
	public void setOrganization(String organization) {
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Always returns an empty string, because no field holds the address.
	 */
	public String getAddress() {
		return "";
	}

	/**
	 * Discards its argument, so getAddress still returns the empty string.
	 */
	public void setAddress(String address) {
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getLocalChatName() {
		return localChatName;
	}

	public void setLocalChatName(String localChatName) {
		this.localChatName = localChatName;
	}

	public String getAvatarHash() {
		return avatarHash;
	}

	public void setAvatarHash(String avatarHash) {
		this.avatarHash = avatarHash;
	}

	public String getPhotoCount() {
		return photoCount;
	}

	public void setPhotoCount(String photoCount) {
		this.photoCount = photoCount;
	}

	public PhotoInfo[] getPhotos() {
		return photos;
	}

	public void setPhotos(PhotoInfo[] photos) {
		this.photos = photos;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getBigAvatarPath() {
		return bigAvatarPath;
	}

	public void setBigAvatarPath(String bigAvatarPath) {
		this.bigAvatarPath = bigAvatarPath;
	}

	/**
	 * Prints each stored field; organization and address are left out because they have no field.
	 * photos goes through Arrays.toString, which gives "null" for a null array and otherwise each
	 * PhotoInfo's own toString inside brackets.
	 */
	@Override
	public String toString() {
		return "UserInfo [jid=" + jid + ", nickname=" + nickname + ", avatar="
				+ avatar + ", avatarHash=" + avatarHash + ", email=" + email
				+ ", localPath=" + localPath + ", bigAvatarPath="
				+ bigAvatarPath + ", password=" + password + ", province="
				+ province + ", secrecy=" + secrecy + ", photoCount="
				+ photoCount + ", photos=" + Arrays.toString(photos)
				+ ", localChatName=" + localChatName + ", city=" + city
				+ ", sex=" + sex + ", age=" + age + ", signature=" + signature
				+ ", sign=" + sign + ", pid=" + pid + ", checked=" + checked
				+ "]";
	}


}
