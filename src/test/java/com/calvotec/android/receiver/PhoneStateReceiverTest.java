package com.calvotec.android.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateReceiverTest {

	/** A ringing GSM call reaches the manifest's receiver, which records it and tells the app. */
	@Test
	public void ringingCallIsRecordedAndAnnounced() {
		Application app = RuntimeEnvironment.getApplication();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("incoming_number", "13800000001"));
		ShadowLooper.idleMainLooper();
		assertEquals(1, PhoneStateReceiver.PHONESTATE);
		boolean announced = false;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			announced |= PhoneStateReceiver.INCOMING_NUMBER.equals(i.getAction());
		assertTrue(announced);

		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		ShadowLooper.idleMainLooper();
		assertEquals(0, PhoneStateReceiver.PHONESTATE);
	}
}
