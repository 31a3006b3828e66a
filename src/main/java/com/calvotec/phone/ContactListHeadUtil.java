/*
 * Looks up a contact's photo for a phone number in two steps. getPhotoIdFromNum finds the photo
 * row id in the phone data table, and loadImageFromUrl reads that row's photo blob. Both return
 * null when nothing is found.
 */
package com.calvotec.phone;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.calvotec.android.util.RegularVerifier;

public class ContactListHeadUtil {
	private Context mContext = null ;
	
	public ContactListHeadUtil(Context context){
		this.mContext = context ;
	}
	
	public String getPhotoIdFromNum(String number) {
		
		String photo_id = null ;
		String selection = ContactsContract.CommonDataKinds.Phone.NUMBER +" = ?" ;
		Cursor cPhone = null;
		// The query runs only for numbers that RegularVerifier.checkMobilePhone accepts; any other
		// input returns null without querying.
		if (RegularVerifier.checkMobilePhone(number)) {
			cPhone = mContext.getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.PHOTO_ID }, selection,
					new String[] { number }, null);
			if( cPhone != null && cPhone.moveToFirst() ){
				// Only the first matching phone row is used, and its PHOTO_ID may itself be null.
				photo_id = cPhone.getString(0) ;
			}
			if( cPhone != null ){
				cPhone.close();
			}
		}
		return photo_id ;
	}

	/**
	 * Uses ct, not mContext. A null or empty cursor makes a call below throw; the catch logs it
	 * and null is returned.
	 */
	public byte[] loadImageFromUrl(Context ct,String photo_id) {
		
		byte[] imageDate = (byte[]) null;
		Cursor cur = null;
		try {
			final String[] PHOTO_BITMAP_PROJECTION = new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO };
			String selection = ContactsContract.Data._ID +" = ?" ;
			cur = ct.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
					PHOTO_BITMAP_PROJECTION,
					selection, new String[] { photo_id }, null);

			cur.moveToFirst();
			if (cur.getBlob(cur
					.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO)) != null) {
				imageDate = cur.getBlob(cur
						.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO)) ;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		return imageDate;
	}
}
