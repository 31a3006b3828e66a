package com.calvotec.android.sms;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calvotec.android.R;

/**
 * Invites a phone number by SMS, through the device's SMS app.
 */
public class PhoneContactInvitor {

	/**
	 * phone may be "", the SMS app then asks for the number.
	 */
	public static void invite1(Context context, String phone) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
		intent.putExtra("sms_body", context.getString(R.string.app_message_invite));
		context.startActivity(intent);
	}
}
