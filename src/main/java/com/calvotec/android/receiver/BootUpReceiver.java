/*
 * Restores a saved login after boot. If the stored user info has a non-empty jid, it copies the
 * jid and password into MessagesReceiveService's static login fields, starts that service and
 * calls its loginServer.
 */
package com.calvotec.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.storage.SPSetting;

public class BootUpReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent messagesServices=new Intent(context, MessagesReceiveService.class);
		messagesServices.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
			SPSetting sp=new SPSetting(context);
			String jid=sp.getUserInfo().getJid();
			String password=sp.getUserInfo().getPassword();
			Log.e("gggggggggggggggggg","ggggggggggggg=="+jid);
			// The static fields are set before the service starts and before loginServer, so both
			// see the stored account; a null or empty jid leaves everything untouched.
			if(jid!=null && !jid.equals("")){
				MessagesReceiveService.lognName=jid;
				MessagesReceiveService.loginPassword=password;
				MessagesReceiveService.haveLogin=true;
				context.startService(messagesServices);
				MessagesReceiveService.loginServer(context, false);
			}
		}
	}

}
