/*
 * Holds a record for one JID, with profile fields, last message, unread count and display settings
 * carried through plain getters and setters. Identity rests only on entityJID: equals and hashCode
 * use nothing else, and compareTo checks that equality first before it orders by screen name.
 * getName and getScreenName each fill their field from the JID on first read and keep the result,
 * so a later setEntityJID does not refresh a value already cached.
 */
package com.calvotec.android.domain;

import com.calvotec.android.util.InfoParser;

import java.util.Date;

public class Entity implements Comparable<Entity> {

	private String entityJID;
	protected String screenName;
	private String lastMessage;
	protected String name;
	protected int menbers_num;
	protected String screenProvice;
	protected String screenCity;
	protected Date addchattime;
	protected String weiliaoChat;
	protected int iconUrl;
	protected String special_handler;
	protected int special_value;
	public String phoneName;
	/**
	 * Starts as an empty VCard, so getVcard returns a non-null card until setVcard or a direct
	 * write to the field replaces it.
	 */
	public VCard vcard = new VCard();
	public String province;
	/**
	 * Defaults to the string "1" rather than null; the constructor leaves it as is.
	 */
	public String secrecy="1";
	public String city;
	public String sex;
	public String age;
	private String signature;
	private Date lastContactTime;
	private int unReadMessageCount;
	protected int isShowNum ;
	public int getMenbers_num() {
		return menbers_num;
	}

	public void setMenbers_num(int menbers_num) {
		this.menbers_num = menbers_num;
	}

	public Entity() {
	
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getSecrecy() {
		return secrecy;
	}

	public void setSecrecy(String secrecy) {
		this.secrecy = secrecy;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getSpecial_handler() {
		return special_handler;
	}

	public void setSpecial_handler(String special_handler) {
		this.special_handler = special_handler;
	}

	public int getSpecial_value() {
		return special_value;
	}

	public void setSpecial_value(int special_value) {
		this.special_value = special_value;
	}

	public String getSex() {
		return sex;
	}

	public int getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(int iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public VCard getVcard() {
		return vcard;
	}

	public void setVcard(VCard vcard) {
		this.vcard = vcard;
	}

	/**
	 * Fills the name lazily: when none is set and a JID exists, it stores and returns
	 * InfoParser.parseContactName of the JID. With no JID it returns null. If the parser gives
	 * null, the lookup runs again on the next call.
	 */
	public String getName() {
		if(name == null){
			if (getEntityJID() != null) {
				name = InfoParser.parseContactName(getEntityJID());
			} else {
				return name;
			}
		}
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoneName() {
		return phoneName;
	}

	public void setPhoneName(String phoneName) {
		this.phoneName = phoneName;
	}
	
	

	public int getIsShowNum() {
		return isShowNum;
	}

	public void setIsShowNum(int isShowNum) {
		this.isShowNum = isShowNum;
	}

	public String getEntityJID() {
		return entityJID;
	}

	public void setEntityJID(String entityJID) {
		this.entityJID = entityJID;
	}

	/**
	 * When no screen name was set, it takes the JID's part before "@" and caches it, so
	 * "alice@host" gives "alice" and a JID without "@" is used whole. It expects entityJID to be
	 * non-null while screenName is still null, because it calls indexOf on it.
	 */
	public String getScreenName() {
		if (screenName == null) {
			int pos = entityJID.indexOf("@");
			if (pos > -1) {
				screenName = entityJID.substring(0, pos);
			} else {
				screenName = entityJID;
			}
		}
		return screenName;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public String getLastMessage() {
		return lastMessage;
	}

	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}

	public Date getLastContactTime() {
		return lastContactTime;
	}

	public void setLastContactTime(Date lastContactTime) {
		this.lastContactTime = lastContactTime;
	}

	/**
	 * Returns 0 for entities equal by JID and -1 against null. Otherwise it compares screen names
	 * lexicographically, so JIDs "a@x" and "a@y" both give "a" and compare as 0 even though equals
	 * is false.
	 */
	@Override
	public int compareTo(Entity anotherEntity) {
		if (anotherEntity == null) {
			return -1;
		} else if(anotherEntity.equals(this)){
			return 0;
		}  else {
			
			return this.getScreenName().compareTo(anotherEntity.getScreenName());
		}
	}

	public int getUnReadMessageCount() {
		return unReadMessageCount;
	}

	public void setUnReadMessageCount(int unReadMessageCount) {
		this.unReadMessageCount = unReadMessageCount;
	}

	/**
	 * Hashes only entityJID to match equals: a null JID gives 31*1+0 = 31, and any other JID gives
	 * 31 plus the string's hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((entityJID == null) ? 0 : entityJID.hashCode());
		return result;
	}

	/**
	 * Equal only when both objects have exactly the same runtime class and the same entityJID,
	 * with two null JIDs counting as equal. A subclass instance therefore never equals a plain
	 * Entity.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Entity other = (Entity) obj;
		if (entityJID == null) {
			if (other.entityJID != null)
				return false;
		} else if (!entityJID.equals(other.entityJID))
			return false;
		return true;
	}

	public String getScreenProvice() {
		return screenProvice;
	}

	public void setScreenProvice(String screenProvice) {
		this.screenProvice = screenProvice;
	}

	public String getScreenCity() {
		return screenCity;
	}

	public void setScreenCity(String screenCity) {
		this.screenCity = screenCity;
	}

	public Date getAddchattime() {
		return addchattime;
	}

	public void setAddchattime(Date addchattime) {
		this.addchattime = addchattime;
	}

	public String getWeiliaoChat() {
		return weiliaoChat;
	}

	public void setWeiliaoChat(String weiliaoChat) {
		this.weiliaoChat = weiliaoChat;
	}

	/**
	 * Reads the fields directly, so a name or screenName not yet filled by its getter prints as
	 * null, and vcard prints through its own toString.
	 */
	@Override
	public String toString() {
		return "Entity [entityJID=" + entityJID + ", screenName=" + screenName
				+ ", lastMessage=" + lastMessage + ", name=" + name
				+ ", menbers_num=" + menbers_num + ", screenProvice="
				+ screenProvice + ", screenCity=" + screenCity
				+ ", addchattime=" + addchattime + ", weiliaoChat="
				+ weiliaoChat + ", iconUrl=" + iconUrl + ", special_handler="
				+ special_handler + ", special_value=" + special_value
				+ ", phoneName=" + phoneName + ", vcard=" + vcard
				+ ", province=" + province + ", secrecy=" + secrecy + ", city="
				+ city + ", sex=" + sex + ", age=" + age + ", signature="
				+ signature + ", lastContactTime=" + lastContactTime
				+ ", unReadMessageCount=" + unReadMessageCount + ", isShowNum="
				+ isShowNum + "]";
	}

	
	

}
