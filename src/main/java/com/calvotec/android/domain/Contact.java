/*
 * Models a roster contact on top of Entity, adding type, read state, presence, nickname, groups,
 * unread count and selection flags. Several getters fill fields lazily: getName derives a name
 * from the JID, getNickname prefers the vCard nickname, and getScreenName caches its first result.
 * Instances pass between Android components as Parcelables carrying five strings, written and read
 * in the same order.
 */
package com.calvotec.android.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotec.android.util.InfoParser;

import java.util.List;

/**
 * 联系人
 *
 */
public class Contact extends Entity implements Parcelable {
	/**
	 * 状态未知，读状态
	 */
	public static final int UNKNOWN_READ_STATE = -1;
	/**
	 * 状态未知，输入状态
	 */
	public static final int UNKNOWN_COMPOSING_STATE = -1;
	/**
	 * 可阅读
	 */
	public static final int RECEIVER_CAN_READ = 1;
	/**
	 * 已投递
	 */
	public static final int RECEIVER_CAN_RECEIVE = 2;
	/**
	 * 投递失败
	 */
	public static final int RECEIVER_CANNOT_RECEIVE = 3;
	/**
	 * COMPOSING is 5 and CANCEL is 6, so these codes share one integer space with read states 1 to
	 * 3, apart from the relationship types 10 to 14.
	 */
	public static final int COMPOSING = 5;
	/**
	 * 已经撤回
	 */
	public static final int CANCEL = 6;
	/**
	 * 对话
	 */
	public static final int TALK = 7;
	
	/**
	 * 无
	 */
	public static final int NONE = 10;
	/**
	 * TO, FROM and BOTH lie inside the range 10 to 14 that setType accepts.
	 */
	public static final int TO = 11;
	public static final int FROM = 12;
	public static final int BOTH = 13;
	/**
	 * 移除
	 */
	public static final int REMOVE = 14;
	
	/**
	 * Rebuilds a Contact through the Parcel constructor, which reads the fields back in the order
	 * writeToParcel wrote them.
	 */
	public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
		public Contact createFromParcel(Parcel source) {
			return new Contact(source);
		}

		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};
	
	private int type;
	private String avatar;
	/**
	 * 好友组
	 */
	private List<String> groups;
	/**
	 * 对方是否客户端用户读到:
	 * RECEIVER_CAN_READ = 1 可阅读；
	 * RECEIVER_CAN_RECEIVE = 2 已投递
	 * RECEIVER_CANNOT_RECEIVE = 3 投递失败
	 */
    private int readState;
    /**
	 * 在线状态
	 */
	private Presence presence;
	/**
	 * 昵称
	 */
	private String nickname;
	
	/**
	 * 未读消息量
	 */
	private int unReadCount;
	/**
	 * 是否在黑名单中
	 */
	private boolean inBlacklist;

	/**
	 * 是否被选中
	 */
	private boolean isChecked = false;
	/**
	 * 是否可以操作
	 */
	private boolean	 canCheck = true;
	
	
	
	/**
	 * 是否可以操作
	 */
	public boolean isCanCheck() {
		return canCheck;
	}
	/**
	 * 设置是否可已被操作
	 * @param canCheck
	 */
	public void setCanCheck(boolean canCheck) {
		this.canCheck = canCheck;
	}
	/**
	 * 是否被选中
	 */
	public boolean isChecked() {
		return isChecked;
	}
	/**
	 * 设置是否被选中
	 * @param isChecked
	 */
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
	/**
	 * 用户是否在黑名单中
	 * @return 黑名单中true
	 */
	public boolean isInBlacklist() {
		return inBlacklist;
	}
	/**
	 * 设置是否在黑名单中
	 * @param inBlacklist
	 */
	public void setInBlacklist(boolean inBlacklist) {
		this.inBlacklist = inBlacklist;
	}
	/**
	 * 获取手机通讯录中的名字
	 */
	public String getPhoneName() {
		return phoneName;
	}
	/**
	 * 设置手机通讯录中的名字
	 */
	public void setPhoneName(String phoneName) {
		this.phoneName = phoneName;
	}
	/**
	 * 获取未读消息数量
	 */
	public int getUnReadCount() {
		return unReadCount;
	}
	/**
	 * 设置未读信息数量
	 */
	public void setUnReadCount(int unReadCount) {
		this.unReadCount = unReadCount;
	}
	/**
	 * 设置读状态
	 * @param readState
	 */
	public void setReadState(int readState) {
		this.readState = readState;
	}
	/**
	 * 获取在线状态
	 */
	public Presence getPresence() {
		return presence;
	}
	/**
	 * 设置在线状态
	 */
	public void setPresence(Presence presence) {
		this.presence = presence;
	}
	/**
	 * 获得Vcard
	 */
	public VCard getVcard() {
		return vcard;
	}
	/**
	 * 设置个人信息
	 */
	public void setVcard(VCard vcard) {
		this.vcard = vcard;
	}
	/**
	 * 获取读状态
	 */
	public int getReadState() {
		return readState;
	}
	/**
	 * 改变读状态
	 */
	public void changeReadState(int readState) {
		this.readState = readState;
	}

	/**
	 * Sets type to BOTH so it never starts at a zero outside the range 10 to 14, and starts read
	 * state at RECEIVER_CANNOT_RECEIVE. Presence holds an object after construction unless
	 * setPresence later passes null.
	 */
	public Contact() {
		super();
		this.presence = new Presence();
		this.type = BOTH;//防止type为0
		readState = RECEIVER_CANNOT_RECEIVE;//默认
	}
	/**
	 * 获取存放组的容器
	 * @return the groups
	 */
	public List<String> getGroups() {
		return groups;
	}

	public Contact(Parcel source) {
		// Runs the default constructor first so that type, read state and presence get their
		// defaults, then reads the five strings. The read order must match writeToParcel exactly,
		// or values land in the wrong fields.
		this();
		setEntityJID(source.readString());
		this.name = source.readString();
		this.nickname = source.readString();
		this.phoneName = source.readString();
		setScreenName(source.readString());
	}

	/**
	 * 获得好友名字
	 * 
	 */
	public String getName() {
		// Computed once from the JID and then kept, so a later JID change does not alter a name
		// already derived.
		if (null == name && null != getEntityJID()) {
			name = InfoParser.parseContactName(getEntityJID());
		}
		return name;
	}

	/**
	 * 设置好友名字
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 设置好友类型
	 * 
	 * @param type
	 */
	public void setType(int type) {
		// Accepts only 10 (NONE) to 14 (REMOVE); for example, 7 (TALK) throws
		// IllegalArgumentException.
		if(type<NONE||type>REMOVE)
			throw new IllegalArgumentException("invalid type value");
		this.type = type;
	}

	/**
	 * 获得好友类型
	 */
	public int getType() {
		return type;
	}

	/**
	 * 获得联系人用户Jid，getEntityJID
	 *
	 */
	public String getUserJID() {
		return getEntityJID();
	}

	/**
	 * 设置联系人所在组
	 * 
	 * @param groups
	 */
	public void setGroups(List<String> groups) {
		this.groups = groups;
	}

	/**
	 * 设置联系人用户Jid，setEntityJID
	 *
	 * @param userJID
	 */
	public void setUserJID(String userJID) {
		setEntityJID(userJID);
	}

	/**
	 * 获得联系人昵称
	 */
	public String getNickname() {
		// A set vCard overwrites the stored nickname on every call, so setNickname only lasts
		// while vcard is null. The fallback to getName can still yield null.
		if (vcard != null) {
			nickname = vcard.getNickname();
		}
		if(null == nickname) 
			nickname = getName();
		return  nickname;
	}

	/**
	 * 设置联系人昵称
	 * 
	 * @param nickname
	 */
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	
	/**
	 * 获得显示名称
	 */
	public String getScreenName() {
		// Once screenName is non-null it is returned as is, so later changes to phone name or
		// vCard are not picked up; an empty string is cached too. The order of choice is phone
		// name, then vCard nickname, then name.
		if (null == screenName) {
			if (null != getPhoneName() && !"".equals(getPhoneName())){
				screenName = getPhoneName();
			}else if (null != getVcard().getNickname() && !"".equals(getVcard().getNickname())){
				screenName = getVcard().getNickname();
			}else if (null != getName()){
				screenName = getName();
			}else
				screenName="";
		}
		return screenName;
	}
	

	
	/**
	 * Describe the kinds of special objects contained in this Parcelable's marshaled representation
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * 写入数据
	 */
	public void writeToParcel(Parcel dest, int flags) {
		// Writes getter results rather than raw fields, so a name, nickname or screen name
		// computed lazily here is carried across the parcel. The receiving side stores these
		// values directly without recomputing them.
		dest.writeString(getEntityJID());
		dest.writeString(getName());
		dest.writeString(getNickname());
        dest.writeString(getPhoneName());
        dest.writeString(getScreenName());
	}

	public int getIsShowNum() {
		return isShowNum;
	}

	public void setIsShowNum(int isShowNum) {
		this.isShowNum = isShowNum;
	}
	
	@Override
	public String toString() {
		return "Contact [type=" + type + ", avatar=" + avatar + ", groups=" + groups + ", readState="
				+ readState + ", presence=" + presence + ", nickname=" + nickname + ", unReadCount="
				+ unReadCount + ", inBlacklist=" + inBlacklist + ", isChecked=" + isChecked + ", canCheck=" + canCheck
				+ "]";
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

}
