/*
 * The push ID joins pushNumber, "@" and the server name from MessagesReceiveService once, when the
 * class loads.
 */
package com.calvotec.phone;

import com.calvotec.android.service.MessagesReceiveService;

public class WeiAppStockPushID {
	public final static String pushNumber="13012341234";
	public final static String pushID = pushNumber+"@"+MessagesReceiveService.getserverName();
}
