package com.calvotec.android.domain;

/**
 * A room's subject and its number of members.
 */
public class RoomInfo {
	private String subject;
	private int members;
	public String getSubject() {
		return subject;
	}
	public int getMembers() {
		return members;
	}
}
