/*
 * Turns a message Date into a display string, choosing the pattern by comparing its year, month
 * and day with the current time; the chat-list form reads two of its patterns from string
 * resources.
 */
package com.calvotec.android.util;

import android.content.Context;

import com.calvotec.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateParser {

	private static final int MINUTE = 60 * 1000;

	public static String parseTimeForChatList(Date date, Context context) {
		String str = "";
		Date now = new Date();
		if (now.getYear() != date.getYear()) {
			SimpleDateFormat df = new SimpleDateFormat(context
					.getString(R.string.date_yy_m));
			str = df.format(date);
		} else if (now.getMonth() == date.getMonth()
				&& now.getDate() == date.getDate()) {
			// Same year, month and day as now gives the time only; K is the 0-11 hour, so 12:05 at
			// noon prints as 0:05 PM.
			SimpleDateFormat df = new SimpleDateFormat("K:mm a");
			str = df.format(date);
		} else {
			SimpleDateFormat df = new SimpleDateFormat(context
					.getString(R.string.date_M_dd));
			str = df.format(date);
		}
		return str;
	}

	public static String parseTimeForCurrentChat(Date date) {
		String str = "";
		Date now = new Date();
		SimpleDateFormat df;
		if (now.getYear() != date.getYear()) {
			df = new SimpleDateFormat("yy年M月d日");
		} else {
			df = new SimpleDateFormat("M月dd日 a K:mm");
		}
		str = df.format(date);
		return str;
	}

}
