package com.calvotec.android.domain;

/**
 * How many codes were asked for on a day, and for which phone.
 */
public class activateEntity {
	private int cout;
	private String time;
	private String phone;
	public int getCout() {
		return cout;
	}
	public void setCout(int cout) {
		this.cout = cout;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
}
