package com.calvotec.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * Version of the installed package: versionName is the version shown and sent at login,
 * versionCode is the database version.
 */
public class NowVersion {
	private PackageInfo info;

	public NowVersion(Context context) {
		try {
			info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** versionName, or null when the package cannot be read. */
	public String getCurrentVersion() {
		return info == null ? null : info.versionName;
	}

	/** versionCode, at least 1. */
	public int getVersionCode() {
		return info == null || info.versionCode < 1 ? 1 : info.versionCode;
	}
}
