/*
 * Holds one phone-book or call-log row; fields are set one by one and read back unchanged. equals
 * compares the phone number (null equal to null) and the call time, while hashCode uses only the
 * number. Entries that are equal therefore always share a hash, and the same number at different
 * times just collides in hash tables.
 */
package com.calvotec.android.domain;

/**
 * A phone-book or call-history entry. phone_type: 1 incoming, 2 outgoing, 3 missed;
 * history_type: 0 phone, 1 internet call. Equal when the phone numbers and times are
 * (a phone-book entry has no time).
 */
public class PhoneContact {
	private long id;
	private String name;
	private String phone;
	private String lookupKey;
	private String avatar;
	private byte[] contactIcon;
	private int phone_type;
	private long phone_time;
	private int history_type;
	private boolean ishaveReg;
	private boolean weiliaoContact;
	private int temp;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getLookupKey() {
		return lookupKey;
	}
	public void setLookupKey(String lookupKey) {
		this.lookupKey = lookupKey;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public byte[] getContactIcon() {
		return contactIcon;
	}
	/**
	 * A second getter for the same icon bytes under another name.
	 */
	public byte[] getContact_icon() {
		return contactIcon;
	}
	public void setContactIcon(byte[] contactIcon) {
		this.contactIcon = contactIcon;
	}
	public int getPhone_type() {
		return phone_type;
	}
	public void setPhone_type(int phone_type) {
		this.phone_type = phone_type;
	}
	public long getPhone_time() {
		return phone_time;
	}
	public void setPhone_time(long phone_time) {
		this.phone_time = phone_time;
	}
	public int getHistory_type() {
		return history_type;
	}
	public void setHistory_type(int history_type) {
		this.history_type = history_type;
	}
	public boolean isIshaveReg() {
		return ishaveReg;
	}
	public void setIshaveReg(boolean ishaveReg) {
		this.ishaveReg = ishaveReg;
	}
	public boolean isWeiliaoContact() {
		return weiliaoContact;
	}
	public void setWeiliaoContact(boolean weiliaoContact) {
		this.weiliaoContact = weiliaoContact;
	}
	public int getTemp() {
		return temp;
	}
	public void setTemp(int temp) {
		this.temp = temp;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PhoneContact))
			return false;
		PhoneContact c = (PhoneContact) o;
		// Worked: entries for "555" at times 100 and 200 are unequal; two phone-book entries for
		// "555" both have time 0 and are equal.
		return (phone == null ? c.phone == null : phone.equals(c.phone)) && phone_time == c.phone_time;
	}
	@Override
	public int hashCode() {
		// Leaving out the time keeps the hash consistent with equals.
		return phone == null ? 0 : phone.hashCode();
	}
}
