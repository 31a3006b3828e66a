/*
 * Wraps a JID given at construction, derives the bare name and full name from it, and holds
 * profile fields filled in through setters. Equality and hash use only the raw JID string, so
 * collections treat two entries with the same JID as one, whatever their profiles.
 */
package com.calvotec.android.domain;

import com.calvotec.android.service.MessagesReceiveService;

/**
 * A user found online; equal when the JIDs are.
 */
public class OnlinePeople {
	private String jid;
	private String nickname;
	private String avatar;
	private String sex;
	private String age;
	private String signature;
	private String photoCout;
	private int iShowNum;
	private boolean weiliaoContact;

	public OnlinePeople(String jid) {
		this.jid = jid;
	}
	/**
	 * The full JID, name@server (the server sends the bare name).
	 */
	public String getFullName() {
		return getName() + "@" + MessagesReceiveService.getserverName();
	}
	/**
	 * The JID's part before '@' (the phone number).
	 */
	public String getName() {
		// Worked: "12345@host" gives "12345"; a JID without '@', such as "12345", is returned
		// whole.
		int at = jid.indexOf('@');
		return at < 0 ? jid : jid.substring(0, at);
	}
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
	public String getSignature() {
		return signature;
	}
	public String getPhotoCout() {
		return photoCout;
	}
	public void setPhotoCout(String photoCout) {
		this.photoCout = photoCout;
	}
	public int getiShowNum() {
		return iShowNum;
	}
	public void setiShowNum(int iShowNum) {
		this.iShowNum = iShowNum;
	}
	public boolean isWeiliaoContact() {
		return weiliaoContact;
	}
	public void setWeiliaoContact(boolean weiliaoContact) {
		this.weiliaoContact = weiliaoContact;
	}

	@Override
	public boolean equals(Object o) {
		// The JID must not be null, or equals and hashCode throw. Example: "a@x" and "a" are not
		// equal, because the raw strings differ.
		return o instanceof OnlinePeople && jid.equals(((OnlinePeople) o).jid);
	}
	@Override
	public int hashCode() {
		return jid.hashCode();
	}
}
