/*
 * Plain mutable holder with no checks: each getter returns what its setter last stored, and until
 * set the three strings are null and type is 0.
 */
package com.calvotec.android.domain;

/**
 * A public room: type is one of ChatRoomEnmu.
 */
public class WLChatRoom {
	private String roomName;
	private String provice;
	private String city;
	private int type;
	public String getRoomName() {
		return roomName;
	}
	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}
	public String getProvice() {
		return provice;
	}
	public void setProvice(String provice) {
		this.provice = provice;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
}
