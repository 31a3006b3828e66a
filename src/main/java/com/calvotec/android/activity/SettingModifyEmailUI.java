/*
 * Screen for changing the bound email address, built on InformationModifierActivity, which
 * supplies the input field, bind button, verifier and layout for the title, hint and detail texts
 * returned here. On a bind-button click with a valid address, the address is sent to the native
 * layer and, when errcode is 0, saved into the local settings.
 */
package com.calvotec.android.activity;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Toast;

import com.calvotec.android.R;
import com.calvotec.android.domain.UserInfo;
import com.calvotec.android.service.MessagesReceiveService;

/**
 * 修改绑定邮箱
 */
public class SettingModifyEmailUI extends InformationModifierActivity {
	private static final String  TAG = "SettingModifyEmailUI";
	protected static final int MODIFY_FAILED = 1;
	protected static final int MODIFY_SUCCESS = 0;
	
	View.OnClickListener l = new View.OnClickListener(){
		String content;
		@Override
		public void onClick(View v) {
			content = contentEt.getText().toString();
			// Clicks on any other view, or an address the verifier rejects, do nothing; the text
			// is used without trimming.
			if(v.getId() == bindBtn.getId() && verifier.verifyEmail(content)){
				UserInfo info = new UserInfo();
				info.setEmail(content);
				int errcode = MessagesReceiveService.jni.setUserinfo(info);
				// Errcode 12 starts a login, 0 shows success and saves the info, and any other
				// code shows a failure toast.
				if(errcode == 12)
					MessagesReceiveService.loginServer(SettingModifyEmailUI.this, false);
				else if (errcode == 0) {
					Toast.makeText(SettingModifyEmailUI.this, getString(R.string.app_update_email_success), Toast.LENGTH_SHORT).show();
					setting.saveInfoIfNotNull(info);
				}
				else {
					Toast.makeText(SettingModifyEmailUI.this, getString(R.string.app_update_email_failure), Toast.LENGTH_SHORT).show();
				}
				// back() runs after every outcome, including the login case, so the screen closes
				// once a valid address has been submitted.
				back();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		//设置输入框的输入类型为：邮箱
		contentEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		// The stored email, if present, is prefilled so the user edits it rather than retyping it.
		if(setting.getUserInfo().getEmail() != null)
			contentEt.setText(setting.getUserInfo().getEmail());
	}

	@Override
	protected View.OnClickListener getListener() {
		return l;
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.app_update_email);
	}

	@Override
	protected String getTextHint() {
		return getString(R.string.app_input_email_address);
	}

	@Override
	protected String getInfoDetail() {
		return getString(R.string.app_input_right_email);
	}
}
