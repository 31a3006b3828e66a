/*
 * Checks whether an id equals a stored phone contact number, and builds display names that hide
 * the middle of 11-character names. The two masking helpers differ only in the object type they
 * read.
 */
package com.calvotec.android.util;

import android.content.Context;

import com.calvotec.android.domain.Entity;
import com.calvotec.android.domain.OnlinePeople;
import com.calvotec.android.domain.PhoneContact;
import com.calvotec.android.sms.PhoneContactManager;

import java.util.List;

public class CheckPhone {
	private PhoneContactManager phoneContactManager;
	public CheckPhone(Context pContext){
		phoneContactManager = new PhoneContactManager(pContext);
	}
	/**
	 * Loads the full contact list on every call and compares by exact string equality, stopping at
	 * the first match.
	 */
	public boolean isPhoneContact(String userjid){
		List<PhoneContact> phoneContactLists = phoneContactManager.getPhoneContacts();
		boolean isPhoneContact = false;
		
		for(int i=0; i<phoneContactLists.size(); i++){
			if(userjid.equals(phoneContactLists.get(i).getPhone())){
				isPhoneContact = true;
				break;
			}
		}
		
		return isPhoneContact;
	}
	
	public static String getScreenNum(Entity entity){
		if(entity ==null) return "";
		String yuanname = entity.getName();
		int isShowNum = entity.getIsShowNum();
		String name = entity.getName();
		// Only an 11-character name with isShowNum 0 is masked: characters 3 to 6 become four
		// asterisks, so "abcdefghijk" gives "abc****hijk". Any other name is returned unchanged,
		// possibly null.
		if(yuanname != null && !yuanname.equals("") && yuanname.length() == 11 && isShowNum == 0){
			name = yuanname.substring(0, 3)+"****"+yuanname.substring(7, 11);
		}
		
		return name;
	}
		
	public static String getOnlineScreenNum(OnlinePeople onlinePeople) {
		// A null input gives an empty string rather than null.
		if(onlinePeople ==null) return "";
		String yuanname = onlinePeople.getName();
		int isShowNum = onlinePeople.getiShowNum();
		String name = onlinePeople.getName();
		if(yuanname != null && !yuanname.equals("") && yuanname.length() == 11 && isShowNum == 0){
			name = yuanname.substring(0, 3)+"****"+yuanname.substring(7, 11);
		}
		
		return name;
	}
}
