package com.calvotec.android.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class UtcToLocal {

	/** Reads time as UTC in fromPattern and writes it in local time in toPattern. */
	public String utc2Local(String time, String fromPattern, String toPattern)
			throws ParseException {
		SimpleDateFormat utc = new SimpleDateFormat(fromPattern);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = utc.parse(time);
		return new SimpleDateFormat(toPattern).format(date);
	}
}
