/*
 * Holds in-memory state that screens share for the life of the process: the current chat room, a
 * dial JID, an activation number, several flags, and lists of call records for missed calls,
 * history and deleted entries. Each field is reached only through its plain getter and setter,
 * with no checks or copying. Lists are therefore handed out as the same stored instances. Every
 * field starts as null or false except ALL_CONTACT.
 */
package com.calvotec.android.activity;

import android.app.Application;

import com.calvotec.android.domain.PhoneContact;
import com.calvotec.android.domain.WLChatRoom;

import java.util.List;

public class MyApplication extends Application {

	/**
	 * This stays null until some screen sets it; More checks for null and may store a nationwide
	 * room here.
	 */
	private WLChatRoom wlChatRoom;

	private String dial_Jid;
	private boolean AcvitivateUI;
	/**
	 * 这个是存储的未接电话
	 */
	private List<PhoneContact> missedCallContacts;

	private List<PhoneContact> contactHistory;

	private String activivateNumber;

	private boolean ChatRoomTag;

	private boolean ChatRoom_Rece_Tag;

	private boolean DIAL_TAG;

	private boolean STAY_WEICALL;

	/**
	 * This is a second missed-call list, kept apart from missedCallContacts; nothing here keeps
	 * the two in step.
	 */
	private List<PhoneContact> missedCallContacts1;
	// 删除的未接电话记录

	private List<PhoneContact> deleteMissedCatLog;
	// 删除的通话记录
	private List<PhoneContact> deleteALLCatLog;

	/**
	 * This is the only field with a non-default start value, so it reads true until a setter
	 * changes it.
	 */
	private boolean ALL_CONTACT = true;

	public String getActivivateNumber() {
		return activivateNumber;
	}

	public void setActivivateNumber(String activivateNumber) {
		this.activivateNumber = activivateNumber;
	}

	/**
	 * The stored list itself is returned, so changes made by one caller are seen by every other
	 * holder of it.
	 */
	public List<PhoneContact> getDeleteMissedCatLog() {
		return deleteMissedCatLog;
	}

	public boolean isAcvitivateUI() {
		return AcvitivateUI;
	}

	public void setAcvitivateUI(boolean acvitivateUI) {
		AcvitivateUI = acvitivateUI;
	}

	public void setDeleteMissedCatLog(List<PhoneContact> deleteMissedCatLog) {
		this.deleteMissedCatLog = deleteMissedCatLog;
	}

	public List<PhoneContact> getDeleteALLCatLog() {
		return deleteALLCatLog;
	}

	public void setDeleteALLCatLog(List<PhoneContact> deleteALLCatLog) {
		this.deleteALLCatLog = deleteALLCatLog;
	}

	public String getDial_Jid() {
		return dial_Jid;
	}

	public void setDial_Jid(String dial_Jid) {
		this.dial_Jid = dial_Jid;
	}

	public List<PhoneContact> getMissedCallContacts1() {
		return missedCallContacts1;
	}

	public void setMissedCallContacts1(List<PhoneContact> missedCallContacts1) {
		this.missedCallContacts1 = missedCallContacts1;
	}

	/**
	 * Returns null until setMissedCallContacts has been called.
	 */
	public List<PhoneContact> getMissedCallContacts() {
		return missedCallContacts;
	}

	public void setMissedCallContacts(List<PhoneContact> missedCallContacts) {
		this.missedCallContacts = missedCallContacts;
	}

	public List<PhoneContact> getContactHistory() {
		return contactHistory;
	}

	public void setContactHistory(List<PhoneContact> contactHistory) {
		this.contactHistory = contactHistory;
	}

	/**
	 * Callers must allow for null here, since nothing creates a room by default.
	 */
	public WLChatRoom getWlChatRoom() {
		return wlChatRoom;
	}

	public void setWlChatRoom(WLChatRoom wlChatRoom) {
		this.wlChatRoom = wlChatRoom;
	}

	public boolean isChatRoomTag() {
		return ChatRoomTag;
	}

	public void setChatRoomTag(boolean chatRoomTag) {
		ChatRoomTag = chatRoomTag;
	}

	public boolean isChatRoom_Rece_Tag() {
		return ChatRoom_Rece_Tag;
	}

	public void setChatRoom_Rece_Tag(boolean chatRoom_Rece_Tag) {
		ChatRoom_Rece_Tag = chatRoom_Rece_Tag;
	}

	public boolean isDIAL_TAG() {
		return DIAL_TAG;
	}

	public void setDIAL_TAG(boolean dIAL_TAG) {
		DIAL_TAG = dIAL_TAG;
	}

	public boolean isSTAY_WEICALL() {
		return STAY_WEICALL;
	}

	public void setSTAY_WEICALL(boolean sTAY_WEICALL) {
		STAY_WEICALL = sTAY_WEICALL;
	}

	public boolean isALL_CONTACT() {
		return ALL_CONTACT;
	}

	public void setALL_CONTACT(boolean aLL_CONTACT) {
		ALL_CONTACT = aLL_CONTACT;
	}
}
