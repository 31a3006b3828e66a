/*
 * Treats an id as a system message if it equals the service's server name or lacks "@"; null never
 * counts.
 */
package com.calvotec.android.util;

import com.calvotec.android.service.MessagesReceiveService;

public class CheckSysMsg {
	public static boolean isSystemMsg(String pUserjid){
		if(pUserjid == null)
			return false ;
		else{
			String severename = MessagesReceiveService.getserverName();
			if(pUserjid.equals(severename) || !pUserjid.contains("@"))
				return true;
			else
				return false;
		}
	}
}
