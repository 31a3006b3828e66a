/*
 * Shows one status-bar notification with a blinking blue LED, using step as ticker and title and
 * status as text. It can also clear all of the app's notifications. Every call posts under id 0,
 * so each one replaces the previous.
 */
package com.calvotec.android.sms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.calvotec.android.R;

public class PhoneNotificatiion {

	private Context context;
	private NotificationManager notificationManager;
	Notification notification;
	
	public PhoneNotificatiion(Context context){
		this.context = context;
		
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
	}
	
	public void showNotification(String step, String status){
			this.notification = new Notification(R.drawable.notification_icon,step,System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		// An ongoing notification is not removed by the system's clear-all action.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.defaults = Notification.DEFAULT_LIGHTS;
		notification.ledARGB = Color.BLUE;//闪光时的灯光颜色，ARGB的格式
		notification.ledOnMS = 5000; //闪光时间，毫秒
		CharSequence contentTitle = step;
		CharSequence contentText = status;
		// The tap relaunches the context's own class as a launcher entry, reopening the component
		// that created this object.
		Intent intentIntent = new Intent(context, context.getClass());
		intentIntent.setAction(Intent.ACTION_MAIN);
		intentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PendingIntent contentItent = PendingIntent.getActivity(this.context,
				0, intentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context,
				contentTitle, contentText, contentItent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(0, notification);
	
	}
	
	
	public void callNotification(){
		
		
		if (notificationManager != null) {
			// cancelAll also removes notifications posted by NotificationSender.
			notificationManager.cancelAll();
		}
	}
}
