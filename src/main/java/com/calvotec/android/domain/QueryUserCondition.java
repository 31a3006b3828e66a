/*
 * Collects the options of a user query as public fields with matching accessors. Boolean flags
 * choose which fields or filters apply, and the remaining fields hold filter values: a sex code,
 * province, city, an age pair, a sort code and fuzzy-search text. Nothing here checks or combines
 * them, so callers read the fields directly or through the getters.
 */
package com.calvotec.android.domain;

public class QueryUserCondition {

	public boolean      allUser ;
	public boolean      nickname ;
	public boolean      email ;
	public boolean      avatar;
	public boolean      sex ;
	public boolean      address ;
    public boolean      signature ;

	public int          bySex;
	public String      province;
	public String      city;
	public boolean      byCity; 
	public boolean      byBelongTo;
	/**
	 * Nothing links ageBegin to ageEnd. Both start at 0, and any pair is stored as given, even in
	 * reverse order.
	 */
	public int          ageBegin;
    public int          ageEnd;
    public boolean      byAvatar;
    public int          sort;

    public String        fuzzySearch;


	/**
	 * Sets the two given flags, clears email, avatar, sex and address, sets bySex to 0, and sets
	 * province and city to empty strings. signature, byCity, byBelongTo, ageBegin, ageEnd,
	 * byAvatar, sort and fuzzySearch keep the Java defaults of false, 0 or null, so fuzzySearch is
	 * null rather than empty until it is set.
	 */
	public QueryUserCondition(boolean alluser, boolean nickname) {
		this.allUser = alluser;
		this.nickname = nickname;
		this.email = false;
		this.avatar = false;
		this.sex = false;
		this.address = false;
		this.bySex = 0;
		this.province = "";
		this.city = "";

	}

	public boolean isByAvatar() {
		return byAvatar;
	}

	public void setByAvatar(boolean byAvatar) {
		this.byAvatar = byAvatar;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public String getFuzzySearch() {
		return fuzzySearch;
	}

	public void setFuzzySearch(String fuzzySearch) {
		this.fuzzySearch = fuzzySearch;
	}

	public boolean isSignature() {
		return signature;
	}

	public void setSignature(boolean signature) {
		this.signature = signature;
	}

	public boolean isByCity() {
		return byCity;
	}

	public void setByCity(boolean byCity) {
		this.byCity = byCity;
	}

	public boolean isByBelongTo() {
		return byBelongTo;
	}

	public void setByBelongTo(boolean byBelongTo) {
		this.byBelongTo = byBelongTo;
	}

	public int getAgeBegin() {
		return ageBegin;
	}

	public void setAgeBegin(int ageBegin) {
		this.ageBegin = ageBegin;
	}

	public int getAgeEnd() {
		return ageEnd;
	}

	public void setAgeEnd(int ageEnd) {
		this.ageEnd = ageEnd;
	}

	public boolean isAllUser() {
		return allUser;
	}

	public void setAllUser(boolean allUser) {
		this.allUser = allUser;
	}

	public boolean isNickname() {
		return nickname;
	}

	public void setNickname(boolean nickname) {
		this.nickname = nickname;
	}

	public boolean isEmail() {
		return email;
	}

	public void setEmail(boolean email) {
		this.email = email;
	}

	public boolean isAvatar() {
		return avatar;
	}

	public void setAvatar(boolean avatar) {
		this.avatar = avatar;
	}

	public boolean isSex() {
		return sex;
	}

	public void setSex(boolean sex) {
		this.sex = sex;
	}

	public boolean isAddress() {
		return address;
	}

	public void setAddress(boolean address) {
		this.address = address;
	}

	public int getBySex() {
		return bySex;
	}

	public void setBySex(int bySex) {
		this.bySex = bySex;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	/**
	 * Prints fuzzySearch as "null" when it was never set, unlike province and city, which start as
	 * empty strings.
	 */
	@Override
	public String toString() {
		return "QueryUserCondition [allUser=" + allUser + ", nickname="
				+ nickname + ", email=" + email + ", avatar=" + avatar
				+ ", sex=" + sex + ", address=" + address + ", signature="
				+ signature + ", bySex=" + bySex + ", province=" + province
				+ ", city=" + city + ", byCity=" + byCity + ", byBelongTo="
				+ byBelongTo + ", ageBegin=" + ageBegin + ", ageEnd=" + ageEnd
				+ ", byAvatar=" + byAvatar + ", sort=" + sort
				+ ", fuzzySearch=" + fuzzySearch + "]";
	}

}
