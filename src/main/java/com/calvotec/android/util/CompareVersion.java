/*
 * Parses a version separated by dots or commas into up to four numbers, and compares two parsed
 * versions field by field.
 */
package com.calvotec.android.util;

public class CompareVersion {

	public int major = 0;
	public int sub = 0;
	public int min = 0;
	public int micro = 0;
	public boolean valid = false;

	/**
	 * valid stays false for empty input, fewer than two parts or a non-positive major; fields
	 * parsed before the failure keep their values.
	 */
	public CompareVersion(String ver) {
		if (ver == null || ver.equals(""))
			return;
		ver = ver.replace(".", ",");
		String[] vers = ver.split(",");
		if (vers.length < 2)
			return;
		major = getInt(vers[0]);
		if (major <= 0)
			return;
		sub = getInt(vers[1]);
		if (sub < 0)
			return;
		if (vers.length > 2) {
			min = getInt(vers[2]);
			if (min < 0)
				return;
		}
		if (vers.length > 3) {
			micro = getInt(vers[3]);
			if (micro < 0)
				return;
		}
		valid = true;
	}
	
	/**
	 * True when the argument is newer: "1.10" against this "1.9" stops at sub with 10 > 9 and
	 * returns true. Equal versions fall through to false.
	 */
	public boolean hasNewVersion(CompareVersion ver) {
		if(hasNewVersion(ver.major, major))
			return newVersion;
		if(hasNewVersion(ver.sub, sub))
			return newVersion;
		if(hasNewVersion(ver.min, min))
			return newVersion;
		if(hasNewVersion(ver.micro, micro))
			return newVersion;		
		return false;
	}
	
	private boolean newVersion;
	/**
	 * Returns true only when the fields differ, and records in newVersion whether a is the larger.
	 */
	private boolean hasNewVersion(int a, int b){
		if (a > b)
			newVersion = true;
		else if (a < b)
			newVersion = false;
		else
			return false;
		return true;
	}

	/**
	 * Falls back to the leading digits, so "3beta" gives 3 and "beta" gives 0.
	 */
	private int getInt(String val) {
		int result = 0;
		String tmp = "";
		try {
			result = Integer.parseInt(val);
			return result;
		} catch (Exception e) {
			for (int i = 0; i < val.length(); i++) {
				char ch = val.charAt(i);
				if(ch<'0' || ch>'9')
					break;
				tmp += ch;
			}
		}
		try {
			result = Integer.parseInt(tmp);
		} catch (Exception e) {
		}
		return result;
	}

}
