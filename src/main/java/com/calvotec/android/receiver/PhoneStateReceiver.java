/*
 * Tracks the phone's call state in static fields from telephony broadcasts and sends its own
 * INCOMING_NUMBER broadcast when a call starts ringing. Outgoing-call broadcasts only clear the
 * incoming flag; any other action reads the current state from TelephonyManager.
 */
package com.calvotec.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

public class PhoneStateReceiver extends BroadcastReceiver{
	private static final String TAG = "PhoneStateReceiver";
	public static int PHONESTATE = 0;  //电话状态: 0 空闲, 1 来电响铃, 2 通话中
	private static String inComing_number = null; //来电号码
	private static boolean inComingFlag = false; //来电标志位
	public static final String INCOMING_NUMBER = "phonestatereceiver.incoming_number"; //来电广播，来电时通过这个广播向外通知
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		// An outgoing call leaves PHONESTATE unchanged.
		if(action.equals(Intent.ACTION_NEW_OUTGOING_CALL))
		{
			inComingFlag = false;  //拨出时为 false
		}
		else
		{
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
			// A state not listed in the cases leaves PHONESTATE as it was.
			switch(tm.getCallState())
			{
				case TelephonyManager.CALL_STATE_RINGING:
				{
					inComingFlag = true; //设置拨入标志
					PHONESTATE = 1;
					inComing_number = intent.getStringExtra("incoming_number");
					Log.e(TAG, "新来电话号码。。。" + inComing_number);
					// The broadcast carries no extras; the number is kept only in the private
					// static field.
					Intent incomingIntent = new Intent(INCOMING_NUMBER);
					context.sendBroadcast(incomingIntent);
					break;
				}
				case TelephonyManager.CALL_STATE_IDLE:  
					PHONESTATE = 0;  
					break;  
				case TelephonyManager.CALL_STATE_OFFHOOK:  
					PHONESTATE = 2;  
					break;  //有电话
			}
		}
	}
	
}
