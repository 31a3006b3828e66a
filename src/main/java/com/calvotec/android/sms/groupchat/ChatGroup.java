/*
 * Holds a group's address and member list and tells registered GroupMemberListener objects when a
 * member is added or removed. The synchronized add and remove methods notify only when the list
 * actually changes. Equality and hashing depend on the address alone, so two groups with the same
 * address are equal whatever their members.
 */
package com.calvotec.android.sms.groupchat;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ChatGroup {
	private ChatGroupAddress mAddress;
	private ArrayList<String> mMembers;
	private ArrayList<GroupMemberListener> mMemberListeners;

	public ChatGroup(ChatGroupAddress address) {
		this(address, null);
	}

	/**
	 * Copies the given members into a new list, so later changes to the Vector do not reach the
	 * group; null gives an empty list.
	 */
	public ChatGroup(ChatGroupAddress address, Vector<String> membersJIDs) {
		this.mAddress = address;
		this.mMembers = new ArrayList<String>();
		if (membersJIDs != null) {
			mMembers.addAll(membersJIDs);
		}

		mMemberListeners = new ArrayList<GroupMemberListener>();
	}

	public ChatGroupAddress getAddress() {
		return mAddress;
	}

	public String getName() {
		return mAddress.getNickName();
	}

	public void addMemberListener(GroupMemberListener l) {
		mMemberListeners.add(l);
	}

	public void removeAllMemberListener() {
		mMemberListeners.clear();
	}

	public void removeMemberListener(GroupMemberListener l) {
		mMemberListeners.remove(l);
	}

	/**
	 * Returns the live list, not a copy. Changes made through it skip the duplicate check and
	 * notify no listener.
	 */
	public List<String> getMembers() {
		return mMembers;
	}

	public synchronized void addMemberAsync(String m) {
		// A duplicate member is ignored with no notification. Listeners run while the group's lock
		// is held.
		if (!mMembers.contains(m)) {
			mMembers.add(m);
			notifyMemberJoined(m);
		}
	}

	public synchronized void removeMemberAsync(String m) {
		// remove returns false when m is absent, so removing an unknown member notifies no one.
		if (mMembers.remove(m))
			notifyMemberLeft(m);
	}

	void notifyMemberJoined(String m) {
		for (GroupMemberListener l : mMemberListeners)
			l.onMemberJoined(this, m);
	}

	void notifyMemberLeft(String m) {
		for (GroupMemberListener l : mMemberListeners)
			l.onMemberLeft(this, m);
	}

	void notifyGroupMemberError(Exception e) {
		for (GroupMemberListener l : mMemberListeners)
			l.onError(this, e);
	}

	
	@Override
	public int hashCode() {
		// Hashes only the address, matching equals. A null address gives 31 * 1 + 0 = 31;
		// otherwise the result is 31 plus the address hash.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mAddress == null) ? 0 : mAddress.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final ChatGroup other = (ChatGroup) obj;
		if (mAddress == null) {
			if (other.mAddress != null)
				return false;
		} else if (!mAddress.equals(other.mAddress))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ChatGroup [mAddress=" + mAddress + ", mMembers=" + mMembers
				+ ", mMemberListeners=" + mMemberListeners + "]";
	}

	
}
