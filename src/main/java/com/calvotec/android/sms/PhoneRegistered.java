/*
 * Declares an empty class holding only a private log tag.
 */
package com.calvotec.android.sms;

public class PhoneRegistered {

	private static final String TAG = "PhoneRegistered";

}
