/*
 * Drives a repeating green notification light. scheduleAlarm sets up two repeating AlarmManager
 * broadcasts, and the receiver from startReceiver posts the light notification whenever the
 * schedule action arrives. startReceiver has to run before scheduleAlarm, because a broadcast that
 * arrives while no receiver is registered is simply not delivered. destroy cancels the alarms, the
 * posted notification and the receiver, each only if this instance set it up.
 */
package com.calvotec.android.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.SystemClock;

import com.calvotec.android.service.MessagesReceiveService;

public class LEDnotifyLight {

	/**
	 * Both PendingIntents use the same request code, so only their different actions keep the two
	 * alarms apart.
	 */
	private static final String INTENT_ACTION_SCHEDULE = "I_AM_BREATH_LIGHT";

	private static final String INTENT_ACTION_CANCEL = "I_AM_BREATH_CANCEL";

	private static final int NOTIFICATION_REQUEST_CODE = 500;

	private static final int NOTIFICATION_ID = 8888;

	// led 亮时持续时间长度
	private static final int NOTIFICATION_LED_ONMS = 5000;

	// led 关闭时长度
	private static final int NOTIFICATION_LED_OFFMS = 8000;

	// 报警周期时间长
	private static final int NOTIFICATION_ALARM_LENGTH = 2000;

	private AlarmManager mAlarmManager;

	private NotificationManager mNotificationManager;

	private BroadcastReceiver mReceiver;

	private Context context;

	public LEDnotifyLight(Context context) {
		this.context = context;
	}

	// 定时器实现周期性定时呼吸灯到时开启
	public void scheduleAlarm() {
		if (mAlarmManager == null) {
			mAlarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
		}
		Intent intent = new Intent(INTENT_ACTION_SCHEDULE);
		PendingIntent pi = PendingIntent.getBroadcast(context,
				NOTIFICATION_REQUEST_CODE, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// The schedule alarm fires now and then every 2000 ms. The cancel alarm below starts 5000
		// ms later with the same period, so schedule fires at 0, 2000, 4000 and cancel fires at
		// 5000, 7000.
		mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime(), NOTIFICATION_ALARM_LENGTH, pi);

		Intent cIntent = new Intent(INTENT_ACTION_CANCEL);
		PendingIntent cPi = PendingIntent.getBroadcast(context,
				NOTIFICATION_REQUEST_CODE, cIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + NOTIFICATION_LED_ONMS,
				NOTIFICATION_ALARM_LENGTH, cPi);
	}

	/**
	 * 注册呼吸灯开启和关闭的广播接受器
	 * 
	 */
	public void startReceiver() {
		if (mReceiver == null) {
			mReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					// Only the schedule action leads to a notification.
					if (intent.getAction().equals(INTENT_ACTION_SCHEDULE)) {
						showNotification();
					} else if (intent.getAction().equals(INTENT_ACTION_CANCEL)) {
					}
				}

			};

			IntentFilter filter = new IntentFilter();
			filter.addAction(INTENT_ACTION_CANCEL);
			filter.addAction(INTENT_ACTION_SCHEDULE);
			MessagesReceiveService.registerAppReceiver(context, mReceiver, filter);
		}
	}

	/**
	 * 移除呼吸灯
	 * 
	 */
	public void destroy() {

		// Cancelling works by rebuilding PendingIntents equal to the scheduled ones; the same
		// action and request code match the registered alarms.
		if (mAlarmManager != null) {
			Intent intent = new Intent(INTENT_ACTION_SCHEDULE);
			PendingIntent pi = PendingIntent.getBroadcast(context,
					NOTIFICATION_REQUEST_CODE, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			mAlarmManager.cancel(pi);
			Intent cIntent = new Intent(INTENT_ACTION_CANCEL);
			PendingIntent cPi = PendingIntent.getBroadcast(context,
					NOTIFICATION_REQUEST_CODE, cIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			mAlarmManager.cancel(cPi);
			mAlarmManager = null;
		}

		if (mNotificationManager != null) {
			mNotificationManager.cancel(NOTIFICATION_ID);
		}

		if (mReceiver != null) {
			context.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	public void showNotification() {
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		Notification notice = new Notification();
		notice.ledARGB = Color.GREEN;
		// ledOnMS of 1 with ledOffMS of 0 asks for the light to stay on while FLAG_SHOW_LIGHTS is
		// set.
		notice.ledOnMS = 1;
		notice.ledOffMS = 0;
		notice.flags |= Notification.FLAG_SHOW_LIGHTS;
		Intent ni = new Intent();

		PendingIntent des = PendingIntent.getActivity(context,
				NOTIFICATION_REQUEST_CODE, ni, Intent.FLAG_ACTIVITY_NEW_TASK);
		notice.setLatestEventInfo(context, null, null, des);

		// The fixed id means each new post replaces the earlier notification instead of adding
		// another one.
		mNotificationManager.notify(NOTIFICATION_ID, notice);

	}

}
