/*
 * Wraps the telephony system service, fetched once in the constructor, and reads the device id,
 * line number and SIM state from it.
 */
package com.calvotec.android.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceImei {
	
	Context context;
	TelephonyManager telephonyManager;
	
	public DeviceImei(Context context){
		this.context = context;
		telephonyManager = 
			(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	public String getDeviceImei(){
		return telephonyManager.getDeviceId();
	}
	
	public String getTelPhone(){		
		return telephonyManager.getLine1Number();
	}
	
	
	public boolean isHaveSim(){
		boolean value = false;
		int state = telephonyManager.getSimState();
		// Only the ready state counts; any other state, such as absent or locked, gives false.
		if(TelephonyManager.SIM_STATE_READY==state){
			value = true;
		}
		return value;
	}
}
