/*
 * Adds a member list and an integer owner to Entity for a chat room. Members are plain strings
 * kept in insertion order, and duplicates are kept.
 */
package com.calvotec.android.domain;

import java.util.ArrayList;
import java.util.List;

public class ChatRoom extends Entity {

	/**
	 * getMenbers hands out this same list, so a caller's changes alter the room's members
	 * directly.
	 */
	private List<String> menbers = new ArrayList<String>();
	private int owner; //房间所有者

	public void addMenbers(String menber) {
		menbers.add(menber);
	}

	/**
	 * Appends every entry of the given list in its order; a null list makes ArrayList.addAll throw
	 * NullPointerException.
	 */
	public void addAllMenbers(List<String> menbers) {
		this.menbers.addAll(menbers);
	}

	public List<String> getMenbers() {
		return menbers;
	}

	public int getOwner() {
		return owner;
	}

	public void setOwner(int owner) {
		this.owner = owner;
	}
	
	/**
	 * Joins the room's own fields with many inherited getter values and super.toString(), so the
	 * output also depends on what Entity returns.
	 */
	@Override
	public String toString() {
		return "ChatRoom [menbers=" + menbers + ", owner=" + owner
				+ ", getMenbers_num()=" + getMenbers_num() + ", getProvince()="
				+ getProvince() + ", getSecrecy()=" + getSecrecy()
				+ ", getCity()=" + getCity() + ", getSex()=" + getSex()
				+ ", getAge()=" + getAge() + ", getSignature()="
				+ getSignature() + ", getVcard()=" + getVcard() + ", getName()="
				+ getName() + ", getPhoneName()=" + getPhoneName()
				+ ", getIsShowNum()=" + getIsShowNum() + ", getEntityJID()="
				+ getEntityJID() + ", getScreenName()=" + getScreenName()
				+ ", getLastMessage()=" + getLastMessage()
				+ ", getLastContactTime()=" + getLastContactTime()
				+ ", getUnReadMessageCount()=" + getUnReadMessageCount()
				+ ", hashCode()=" + hashCode() + ", getScreenProvice()="
				+ getScreenProvice() + ", getScreenCity()=" + getScreenCity()
				+ ", getAddchattime()=" + getAddchattime()
				+ ", getWeiliaoChat()=" + getWeiliaoChat() + ", toString()="
				+ super.toString() + ", getClass()=" + getClass() + "]";
	}
}
