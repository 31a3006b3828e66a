/*
 * Nickname editing screen on InformationModifierActivity: onCreate prefills the field with the
 * cached nickname. The click listener validates the text, sends the trimmed name to the native
 * layer, and saves it locally when errcode is 0.
 */
package com.calvotec.android.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.calvotec.android.R;
import com.calvotec.android.domain.UserInfo;
import com.calvotec.android.service.MessagesReceiveService;

/**
 * 设置昵称
 */
public class SettingModifyNameUI extends InformationModifierActivity {
	protected static final String TAG = "SettingModifyNameUI";

	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// This listener does not check which view was clicked. Validation runs on the raw
			// text, but the trimmed text is what gets sent, so " abc " is stored as "abc".
			String name = contentEt.getText().toString();
			if(verifier.verifyName(name)){
				Log.i(TAG, name.trim());
				UserInfo info = new UserInfo();
				info.setNickname(name.trim());
				int errcode = MessagesReceiveService.jni.setUserinfo(info);
				if(errcode == 12)
					MessagesReceiveService.loginServer(SettingModifyNameUI.this, false);
				else if (errcode == 0) {
					Toast.makeText(SettingModifyNameUI.this, getString(R.string.app_update_nick_name_success), Toast.LENGTH_SHORT).show();
					setting.saveInfoIfNotNull(info);
					// The page closes only on success; after a failure or a login attempt the user
					// stays on it to retry.
					back();
				}//end of if(errcode == 0)
				else{
					Toast.makeText(SettingModifyNameUI.this, getString(R.string.app_update_nick_name_failure), Toast.LENGTH_SHORT).show();
				}
			}//end of if(verifyName(name))
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String name = setting.getUserInfo().getNickname();
		contentEt.setText(name);
	}

	@Override
	protected View.OnClickListener getListener() {
		return listener;
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.settings_change_nickname);
	}

	@Override
	protected String getTextHint() {
		return getString(R.string.app_input_nick_name);
	}

	@Override
	protected String getInfoDetail() {
		return getString(R.string.app_input_nick_name);
	} 
}
