/*
 * Stops MessagesReceiveService when the device shuts down and ignores any other broadcast
 * delivered here.
 */
package com.calvotec.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calvotec.android.service.MessagesReceiveService;

public class BootShutDownReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent messagesServices=new Intent(context, MessagesReceiveService.class);
		messagesServices.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Only the shutdown action uses the service intent built above.
		if(intent.getAction().equals(Intent.ACTION_SHUTDOWN))
			context.stopService(messagesServices);
	}

}
