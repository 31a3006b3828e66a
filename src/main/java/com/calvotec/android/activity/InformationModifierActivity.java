/*
 * Base screen for editing one user field on the bind_access layout: subclasses supply the title,
 * hint, detail text and the button's click listener. Results are posted to modifyHandler, where
 * MODIFY_SUCCESS with a UserInfo in obj saves it to settings, shows a short toast and goes back,
 * and MODIFY_FAILED only shows an error toast.
 */
package com.calvotec.android.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calvotec.android.R;
import com.calvotec.android.domain.UserInfo;

public abstract class InformationModifierActivity extends BaseActivity {

	/**
	 * The what codes for modifyHandler; only a success message carries a UserInfo in obj.
	 */
	protected static final int MODIFY_SUCCESS = 0;
	protected static final int MODIFY_FAILED = 1;
	protected Button bindBtn;
	protected TextView titleTv;
	protected EditText contentEt;
	protected TextView infoTv;
	protected Handler modifyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MODIFY_SUCCESS: {
				UserInfo info = (UserInfo) msg.obj;
				// Stores the returned info before the toast, then leaves the screen through
				// back(), which also hides the keyboard.
				getSetting().saveInfoIfNotNull(info);
				Toast.makeText(InformationModifierActivity.this, getString(R.string.app_success_modify_title), 0).show();
				back();
			}
				break;
			case MODIFY_FAILED:
				Toast.makeText(InformationModifierActivity.this, getString(R.string.app_err_modify_title), 0).show();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * 对用户信息进行修改的
	 */
	protected void saveUserInfo(final UserInfo info) {
		new Thread(){
			@Override
			public void run() {}
		}.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_access);

		findViewById(R.id.back_bt).setVisibility(View.VISIBLE);
		titleTv = (TextView) findViewById(R.id.title_text);
		contentEt = (EditText) findViewById(R.id.bind_access_content);
		infoTv = (TextView) findViewById(R.id.bind_access_info_detail);
		// The four subclass hooks are called here during onCreate, so any subclass state they read
		// must exist before super.onCreate runs.
		titleTv.setText(getTitleText());
		bindBtn = (Button) findViewById(R.id.bind_access_btn_1);
		bindBtn.setOnClickListener(getListener());
		contentEt.setHint(getTextHint());
		infoTv.setText(getInfoDetail());
	}

	@Override
	protected void back() {
		// Hides the soft keyboard opened for contentEt before leaving, only when the input method
		// is active.
		InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(contentEt.getWindowToken(), 0);
		}
		super.back();
	}

	protected abstract String getInfoDetail();

	protected abstract String getTitleText();

	protected abstract View.OnClickListener getListener();

	/** 返回提示文本 */
	protected abstract String getTextHint();
}
