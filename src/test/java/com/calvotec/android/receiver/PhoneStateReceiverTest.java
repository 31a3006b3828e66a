/*
 * Exercises the app's phone-state receiver by setting the call state on Robolectric's
 * TelephonyManager shadow and broadcasting ACTION_PHONE_STATE_CHANGED. The first test checks the
 * receiver's static PHONESTATE and its INCOMING_NUMBER broadcast. The second test sets up internet
 * calls with a Peer through the CallJobsTest helpers, then checks what reaches the peer when a GSM
 * call rings: a hangup during an established call, and declines for calls that ring or arrive
 * while the phone rings. gsm performs the shared step of changing the state and delivering the
 * broadcast.
 */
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

import com.calvotec.android.Host;
import com.calvotec.android.Peer;
import com.calvotec.android.activity.CallJobsTest;
import com.calvotec.android.activity.MainTabUI;
import com.calvotec.android.activity.WeiCall_dialReceiverCVoice;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateReceiverTest {

	/** A ringing GSM call reaches the manifest's receiver, which records it and tells the app. */
	@Test
	public void ringingCallIsRecordedAndAnnounced() {
		Application app = RuntimeEnvironment.getApplication();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The broadcast carries only the number and no state extra, so the ringing state is set on
		// the shadow before sending.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("incoming_number", "13800000001"));
		// Delivery to the receiver is queued on the main looper, so the looper must run before the
		// assertions.
		ShadowLooper.idleMainLooper();
		// The receiver leaves 1 while ringing; after the idle broadcast below it must be 0.
		assertEquals(1, PhoneStateReceiver.PHONESTATE);
		boolean announced = false;
		// Scans every intent the app has broadcast so far for one whose action is INCOMING_NUMBER.
		for (Intent i : shadowOf(app).getBroadcastIntents())
			announced |= PhoneStateReceiver.INCOMING_NUMBER.equals(i.getAction());
		assertTrue(announced);

		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		ShadowLooper.idleMainLooper();
		assertEquals(0, PhoneStateReceiver.PHONESTATE);
	}

	/** A phone call ringing ends the internet call, declines one ringing, and one arriving then is busy. */
	@Test
	public void gsmCallEndsOrDeclinesTheInternetCall() throws Exception {
		Host host = new Host();
		try (Peer peer = Peer.online("13812000022", "pw1212")) {
			MainTabUI main = CallJobsTest.login(host, "13812000021");
			// The host's jid with the /wl resource, the form the peer names as the caller.
			String me = "13812000021@chatservice.example/wl";
			CallJobsTest.dial(host, main, peer.phone);
			// Waiting for handleAudioRequest ensures the server has paired the two sides before
			// the peer accepts.
			CallJobsTest.await(host, peer, "handleAudioRequest");
			peer.call("acceptAudioRequest", me, 8000, 1, "127.0.0.1");
			assertTrue(host.waitFor(() -> host.screenText().contains("通话中"), 5000));
			gsm(host, TelephonyManager.CALL_STATE_RINGING);
			// The server relays the host's hangup with the host's bare jid, without the resource.
			assertEquals("13812000021@chatservice.example", CallJobsTest.jid(CallJobsTest.await(host, peer, "handleHangup")));
			assertTrue(host.waitFor(() -> host.current() == main, 3000));
			// The phone goes back to idle so that the next internet call rings on the incoming
			// call screen instead of being declined at once.
			gsm(host, TelephonyManager.CALL_STATE_IDLE);

			peer.call("sendAudioRequest", me, 8000, 1, "127.0.0.1");
			host.await(WeiCall_dialReceiverCVoice.class, 5000);
			gsm(host, TelephonyManager.CALL_STATE_RINGING);
			// Element 3 of the recorded decline must be I0 for a ringing call that the GSM call
			// declines; the next request, which arrives while the phone still rings, gives I1
			// instead.
			assertEquals("I0", CallJobsTest.await(host, peer, "handleDeclineAudioRequest")[3]);
			assertTrue(host.waitFor(() -> host.current() == main, 3000));

			peer.call("sendAudioRequest", me, 8000, 1, "127.0.0.1");
			assertEquals("I1", CallJobsTest.await(host, peer, "handleDeclineAudioRequest")[3]);
			// The busy decline happens without the host ever leaving the main screen.
			assertTrue(host.current() == main);
			gsm(host, TelephonyManager.CALL_STATE_IDLE);
		} finally {
			host.processEnds();
		}
	}

	/**
	 * The incoming number is fixed, because these tests only check how the app reacts to the call
	 * state.
	 */
	static void gsm(Host host, int state) {
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("incoming_number", "13912000000"));
		host.step();
	}
}
