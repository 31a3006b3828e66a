/*
 * Compares the installed version string with the one in parsed update info, and reports current
 * when no update info exists.
 */
package com.calvotec.android.util;

import android.app.Activity;

public class CheckVersion {
	public Activity activity;
	public ResolveStr rls;
	
	public CheckVersion(Activity pActivity, ResolveStr pRls){
		this.activity = pActivity;
		this.rls = pRls;
	}
	
	public boolean isNewVersion(){
		boolean isnew;
		NowVersion nv = new NowVersion(activity);
		String nowVersionCode = nv.getCurrentVersion();
		
		if(!rls.isUpdateInfo())
			isnew =  true;
		else{
			String[] updateInfo = rls.getSystemMsg();
			// Exact string match on element 1; any difference, older or newer, gives false.
			if(updateInfo[1].equals(nowVersionCode))
				isnew =  true;
			else
				isnew =  false;
		}
		
		return isnew;
	}
}
