/*
 * Reports whether the user's own stored profile is complete: the UserInfo read from SPSetting must
 * exist and have a non-null, non-empty avatar, nickname, sex, age and city.
 */
package com.calvotec.android.util;

import android.content.Context;

import com.calvotec.android.domain.UserInfo;
import com.calvotec.android.storage.SPSetting;

public class IsCompleteOfSelfInfo {
	
	private Context context;
	public SPSetting spSetting;
	
	public IsCompleteOfSelfInfo(Context context){
		this.context=context;
		spSetting =new SPSetting(context);
	}
	
	public boolean isCompleteOfSelfInfo(){
		boolean isComplete = true;
		UserInfo userInfo = spSetting.getUserInfo();
		if(null==userInfo){
			isComplete = false;
		}else {
			// isComplete starts true and is cleared by the first missing field, which returns at
			// once, so the later getters are not called.
			if(userInfo.getAvatar()==null||userInfo.getAvatar().equals("")){
				isComplete = false;
				return isComplete;
			}
			if(userInfo.getNickname()==null||userInfo.getNickname().equals("")){
				isComplete = false;
				return isComplete;
			}
			if(userInfo.getSex()==null||userInfo.getSex().equals("")){
				isComplete = false;
				return isComplete;
			}
			if(userInfo.getAge()==null||userInfo.getAge().equals("")){
				isComplete = false;
				return isComplete;
			}
			if(userInfo.getCity()==null||userInfo.getCity().equals("")){
				isComplete = false;
				return isComplete;
			}
		}
		return isComplete;
	}

}
