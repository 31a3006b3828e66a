/*
 * Parcelable invitation to a chat group, carrying the group address, sender, reason and password.
 * writeToParcel and the Parcel constructor have to agree on field order, because Parcel values are
 * read back by position and not by name.
 */
package com.calvotec.android.sms.groupchat;

import android.os.Parcel;
import android.os.Parcelable;

public class Invitation implements Parcelable {
	private String mRoom;
	private ChatGroupAddress mGroupAddress;

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		this.mPassword = password;
	}

	private String mSender;
	private String mReason;
	private String mPassword;

	public Invitation(ChatGroupAddress groupAddress, String sender,
			String reason, String password) {
		this.mGroupAddress = groupAddress;
		this.mSender = sender;
		this.mReason = reason;
		this.mPassword = password;
	}

	public String getRoom() {
		return this.mRoom;
	}

	public ChatGroupAddress getGroupAddress() {
		return mGroupAddress;
	}

	public String getSender() {
		return mSender;
	}

	public String getReason() {
		return mReason;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes sender, reason and password, then the address. The Parcel constructor reads them
		// back in this same order, so adding a field means changing both methods at the same
		// point.
		dest.writeString(mSender);
		dest.writeString(mReason);
		dest.writeString(mPassword);
		dest.writeParcelable(mGroupAddress, flags);
	}

	public static final Parcelable.Creator<Invitation> CREATOR = new Parcelable.Creator<Invitation>() {
		public Invitation createFromParcel(Parcel source) {
			Invitation inviation = new Invitation(source);
			return inviation;
		}

		public Invitation[] newArray(int size) {
			return new Invitation[size];
		}
	};

	public Invitation(Parcel source) {
		this.mSender = source.readString();
		this.mReason = source.readString();
		this.mPassword = source.readString();
		// The address is read with ChatGroupAddress's class loader so that the nested Parcelable
		// can be created.
		this.mGroupAddress = source
				.readParcelable(ChatGroupAddress.class.getClassLoader());
	}

}
