/*
 * Reports whether the network described by a given NetworkInfo is mobile or wifi and is currently
 * connected, according to the ConnectivityManager.
 */
package com.calvotec.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckNetState {
	public CheckNetState(Context pContext){
		this.context = pContext;
	}
	public Context context;

	public boolean checkNetworkInfo(ConnectivityManager conMan, NetworkInfo netinfo) {
		String nowNet = null;
		if(netinfo != null)
			nowNet = getNowNet(netinfo);
		
		NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A type the device does not support yields null info, so its state stays null and never
		// matches CONNECTED.
		NetworkInfo.State mmobile = mobileInfo != null ? mobileInfo.getState() : null;
		NetworkInfo.State wwifi = wifiInfo != null ? wifiInfo.getState() : null;

		// A null netinfo, or any other type name such as "ethernet", gives false.
		if(nowNet != null && (nowNet.equals("mobile") && mmobile == NetworkInfo.State.CONNECTED || nowNet.equals("wifi") && wwifi == NetworkInfo.State.CONNECTED))
			return true;
		else
			return false;
	}
	
	public String getNowNet(NetworkInfo netinfo){
		return netinfo.getTypeName().toLowerCase();
	}
}
