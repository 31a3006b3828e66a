/*
 * Looks up contact photos through Android's contacts provider: getPhotoIdFromNum maps a phone
 * number to a photo row id, and loadImageFromUrl reads that row's image bytes.
 */
package com.calvotec.android.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

public class ContactUtil {

    private Context mContext;

    public ContactUtil(Context context) {
        mContext = context;
    }

    /**
     * Reads DATA15 of the Data row whose _ID equals photo_id; it returns null when the column is
     * null, and also when any exception (such as no matching row) is caught. The cursor is always
     * closed in finally.
     */
    public byte[] loadImageFromUrl(Context ct, String photo_id) {
        byte[] contactIcon = null;
        Cursor cur = null;
        try {
            String[] projection = {
                    ContactsContract.Data.DATA15};
            String selection = ContactsContract.Data._ID + " = ?";
            cur = ct.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    projection, selection, new String[]{photo_id},
                    null);
            cur.moveToFirst();

            if (cur.getBlob(cur.getColumnIndex(ContactsContract.Data.DATA15)) != null) {
                contactIcon = cur.getBlob(cur.getColumnIndex(ContactsContract.Data.DATA15));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return contactIcon;
    }

    public String getPhotoIdFromNum(String num) {

        Cursor cursor = null;
        String ret = null;
        String selection = ContactsContract.CommonDataKinds.Phone.NUMBER + "= ?";
        // Only numbers accepted by checkMobilePhone are queried; anything else returns null
        // without touching the provider.
        if (RegularVerifier.checkMobilePhone(num)) {
            cursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.PHOTO_ID}, selection, new String[]{String.valueOf(num)}, null);
        }
        if (cursor != null && cursor.moveToFirst()) {
            // Column 0 is the single projected column, PHOTO_ID, taken from the first matching
            // row.
            ret = cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return ret;
    }
}
