/*
 * Carries one string through a Parcel: writeToParcel writes nickName and CREATOR reads it back
 * from that single slot, so both sides must change together. Equality and hash use only nickName,
 * so a copy rebuilt from a parcel equals the original.
 */
package com.calvotec.android.sms.groupchat;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A group's address, known by its nickname.
 */
public class ChatGroupAddress implements Parcelable {
	private String nickName;

	public String getNickName() {
		return nickName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(nickName);
	}

	public static final Parcelable.Creator<ChatGroupAddress> CREATOR = new Parcelable.Creator<ChatGroupAddress>() {
		public ChatGroupAddress createFromParcel(Parcel source) {
			ChatGroupAddress address = new ChatGroupAddress();
			address.nickName = source.readString();
			return address;
		}

		public ChatGroupAddress[] newArray(int size) {
			return new ChatGroupAddress[size];
		}
	};

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ChatGroupAddress))
			return false;
		String n = ((ChatGroupAddress) o).nickName;
		// Two null nicknames count as equal, which matches hashCode giving 0 for null.
		return nickName == null ? n == null : nickName.equals(n);
	}

	@Override
	public int hashCode() {
		return nickName == null ? 0 : nickName.hashCode();
	}
}
