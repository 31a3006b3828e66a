/*
 * Reads the device's contacts through the ContactsContract provider and caches those with a phone
 * number in two static collections shared by all instances. The list keeps provider order, and the
 * map is keyed by phone string. getPhoneContacts fills both on first use. getPhoneContact looks a
 * number up, filling the cache first when the map is empty.
 */
package com.calvotec.android.sms;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;

import com.calvotec.android.domain.PhoneContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PhoneContactManager {

	private static final String TAG = "PhoneContactManager";
	private Context mContext;
	
	/**
	 * Because these are static, one cache serves every instance. A number shared by two contacts
	 * keeps only the later contact in the map, while both stay in the list.
	 */
	private static HashMap<String ,PhoneContact> phoneContacts =new HashMap<String ,PhoneContact>();
	private static List<PhoneContact> list =new ArrayList<PhoneContact>();
	
	
	 static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
         ContactsContract.Contacts._ID, // 0
         ContactsContract.Contacts.DISPLAY_NAME, // 1
         ContactsContract.Contacts.STARRED, // 2
         ContactsContract.Contacts.TIMES_CONTACTED, // 3
         ContactsContract.Contacts.CONTACT_PRESENCE, // 4
         ContactsContract.Contacts.PHOTO_ID, // 5
         ContactsContract.Contacts.LOOKUP_KEY, // 6
         ContactsContract.Contacts.HAS_PHONE_NUMBER,
     };
	
	 
	String select = "((" + Contacts.DISPLAY_NAME + " NOTNULL) AND ("
	 + Contacts.HAS_PHONE_NUMBER + ">=1) AND (" + Contacts.DISPLAY_NAME + " != '' ))" ;
	
	public PhoneContactManager(Context context){
		this.mContext = context;
	}
	
	public List<PhoneContact> getPhoneContacts(){
		// The provider is queried only while the list is empty; afterwards the cached list is
		// returned, so contacts added later are not picked up here. If no contact has a number,
		// every call queries again.
		if(list.size() == 0){
		ContentResolver resolver = mContext.getContentResolver();

		// 获取手机联系人
		Cursor phoneCursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

		if (phoneCursor == null) {
			// A null cursor returns the empty list without caching anything, so the next call
			// retries.
			return list;
		}
		while (phoneCursor.moveToNext()) {

			PhoneContact phoneContact = new PhoneContact();

			// 得到联系人名称
			int columnIndex = phoneCursor.getColumnIndex(PhoneLookup.DISPLAY_NAME);
		               String contactName=phoneCursor.getString(columnIndex );
		               
			phoneContact.setName(contactName);
			long contactId = phoneCursor.getLong(phoneCursor.getColumnIndex(Contacts._ID));

			phoneContact.setId(contactId);

			String lookupKey= phoneCursor.getString( phoneCursor.getColumnIndex(Contacts.LOOKUP_KEY));
	
			phoneContact.setLookupKey(lookupKey);

			// Runs one query per contact on the phone data table. Only the first number row is
			// used, so a contact with several numbers is stored under the first one.
			Cursor dataCursor =mContext.getContentResolver().query(Phone.CONTENT_URI,
			        null,
			        Phone.CONTACT_ID  + " = " + contactId,
			        null,
			        null
			        );
			if (dataCursor.moveToNext()) {
			String strPhoneNumber = dataCursor.getString(dataCursor.getColumnIndex(Phone.NUMBER));
			
				phoneContact.setPhone(strPhoneNumber);
				
			
			}
			dataCursor.close();
			// Contacts without any number row keep a null phone and are skipped.
			if (phoneContact.getPhone() != null) {
				list.add(phoneContact);
				Log.i(TAG, " phone "+phoneContact.getPhone()+" name:"+phoneContact.getName());
				phoneContacts.put(phoneContact.getPhone(),phoneContact);
			}
			
		}
		phoneCursor.close();
		}
		return list;
	}
	
	public PhoneContact getPhoneContact(String phone) {
		if (phoneContacts.size() == 0) {
			getPhoneContacts();
		}
		// The key must match the number exactly as the provider stored it, spacing and symbols
		// included; otherwise this returns null.
		return phoneContacts.get(phone);
	}
}
