/*
 * Screen for changing the login password: checks that the new password and its confirmation match
 * and are 5 to 19 characters long, shows an overlay with a spinner, then calls the native
 * changePassword with the new and old passwords. Return codes 3 and 12 show an error in the
 * overlay at once; later results arrive as success or failure broadcasts registered in onCreate
 * and unregistered in onDestroy. Success goes through a Handler, which stores the new password in
 * MessagesReceiveService.loginPassword and the saved settings before going back. CONTENTTAG marks
 * the overlay as up so Back hides it first.
 */
package com.calvotec.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calvotec.android.R;
import com.calvotec.android.domain.UserInfo;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.util.InputDisappear;

import java.util.Timer;
import java.util.TimerTask;

public class ModifiPassworld extends BaseActivity implements View.OnClickListener {
	private EditText oldEdText;
	private EditText newEdText;
	private EditText affirmnewEdText;

	private InputMethodManager input;
	private Button backBtn;
	private Button changeBtn;
	private Button showPassworld;
	private Button hintPassworld;

	// 注册弹框的布局
	private LinearLayout RegisterBg_Ll;// Frame弹框的布局
	private LinearLayout RegisterBtn_Ll;// 布局弹框的之上的布局
	private TextView RegisterContent;// 弹框内的内容 类似：“注册成功或者是失败”之类的
	/**
	 * Set to true whenever the overlay shows a result; cleared by the OK button and by Back.
	 */
	private boolean CONTENTTAG = false;// 用于判读是点击注册成功之后的事件
	private ProgressBar progressBar;
	private Button register_ok;// 确定之后就关闭注册的Frame
	/**
	 * The only message code the Handler acts on.
	 */
	private static final int MODIFY_PASSWORLD = 10000;

	/**
	 * Created with the activity, so it runs on the main thread; it reads the new password from the
	 * field at the moment the message is handled.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MODIFY_PASSWORLD:
				String passworld = newEdText.getText().toString();
				MessagesReceiveService.loginPassword = passworld;
				saveUserInfo(MessagesReceiveService.lognName, passworld);
				Toast.makeText(ModifiPassworld.this,
						getString(R.string.modify_passworld_succed),
						Toast.LENGTH_SHORT).show();
				back();
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changepassworld);
		// One-shot timer: after 300 ms it toggles the soft keyboard, then cancels itself so its
		// thread ends.
		final Timer timer = new Timer();

		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputMethodManager.toggleSoftInput(0,
						InputMethodManager.HIDE_NOT_ALWAYS);
				Log.i("BaseActivity", "keyboard has show!");
				timer.cancel();
			}
		};
		timer.schedule(task, 300);
		initView();
		// Registered after initView because the failure receiver writes to the overlay views.
		registerModifyPassworldSucceReceiver(this);
		registerModifyPassworldFailReceiver(this);
	}

	private void initView() {
		initFrame();
		oldEdText = (EditText) findViewById(R.id.chang_old_passworld);
		newEdText = (EditText) findViewById(R.id.change_new_passworld);
		affirmnewEdText = (EditText) findViewById(R.id.change_affirm_new_passworld);
		changeBtn = (Button) findViewById(R.id.change_commitpassworld);
		backBtn = (Button) findViewById(R.id.change_back);
		showPassworld = (Button) findViewById(R.id.change_show_passworld);
		hintPassworld = (Button) findViewById(R.id.change_hint__passworld);

		backBtn.setOnClickListener(this);
		changeBtn.setOnClickListener(this);
		showPassworld.setOnClickListener(this);
		hintPassworld.setOnClickListener(this);
	}

	// 初始化弹框是布局
	private void initFrame() {
		RegisterBg_Ll = (LinearLayout) findViewById(R.id.register_grayfl);
		RegisterBtn_Ll = (LinearLayout) findViewById(R.id.registerbg_ll_btn);
		RegisterContent = (TextView) findViewById(R.id.register_bg_tv);
		progressBar = (ProgressBar) findViewById(R.id.register_bg_pb);
		register_ok = (Button) findViewById(R.id.register_ok);

		// The OK row stays hidden until a result is shown.
		RegisterBtn_Ll.setVisibility(View.GONE);
		// Background alpha 180 of 255 leaves the overlay partly see-through.
		RegisterBg_Ll.getBackground().setAlpha(180);
		register_ok.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.change_back:
			InputDisappear();
			back();
			break;
		case R.id.change_commitpassworld:
			changePassword();
			break;
		case R.id.change_show_passworld:
			showPassworld();
			break;
		case R.id.change_hint__passworld:
			hintPasswold();
			break;
		case R.id.register_ok:
			RegisterBg_Ll.setVisibility(View.GONE);
			CONTENTTAG = false;
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(ModifyPassworldSucce);
		unregisterReceiver(ModifyPassworldFail);
	}

	/**
	 * Only the new and confirm fields are unmasked; the old password stays hidden.
	 */
	public void showPassworld() {
		showPassworld.setVisibility(View.INVISIBLE);
		hintPassworld.setVisibility(View.VISIBLE);
		newEdText.setTransformationMethod(HideReturnsTransformationMethod
				.getInstance());
		affirmnewEdText.setTransformationMethod(HideReturnsTransformationMethod
				.getInstance());
	}

	public void hintPasswold() {
		showPassworld.setVisibility(View.VISIBLE);
		hintPassworld.setVisibility(View.INVISIBLE);
		newEdText.setTransformationMethod(PasswordTransformationMethod
				.getInstance());
		affirmnewEdText.setTransformationMethod(PasswordTransformationMethod
				.getInstance());
	}

	/**
	 * The spinner is set up before validation; on a mismatch or a bad length the overlay is not
	 * opened.
	 */
	private void changePassword() {
		String oldPassworld = oldEdText.getText().toString();
		String newPassworld = newEdText.getText().toString();
		String affirmString = affirmnewEdText.getText().toString();
		register_ok.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		if (newPassworld.equals(affirmString)) {

			// Accepts 5 to 19 characters: "abcd" (4) and a 20-character password are both
			// rejected.
			if (newPassworld.length() < 5 || newPassworld.length() >= 20) {
				newEdText.setError(getString(R.string.passworld_limit));
				newEdText.requestFocus();
			} else {
				InputDisappear();
				RegisterBg_Ll.setVisibility(View.VISIBLE);
				RegisterContent.setText(R.string.modify_register_passworld);
				CONTENTTAG = true;
				// init runs before every changePassword call.
				MessagesReceiveService.jni.init();
				int error = MessagesReceiveService.jni.changePassword(
						newPassworld, oldPassworld);
				// Codes 3 and 12 swap the spinner for the OK button with their own message; any
				// other value leaves the spinner running until a receiver changes it.
				if (error == 3) {
					RegisterContent.setText(R.string.oldpassworld_error);
					register_ok.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
				} else if (error == 12) {
					RegisterContent.setText(R.string.activate_link_failure);
					register_ok.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
				}
			}
		} else {
			Toast.makeText(this,
					getString(R.string.passworld_disagreement),
					Toast.LENGTH_SHORT).show();

		}
	}

	/**
	 * Saves the JID and password through getSetting().saveInfo.
	 */
	private void saveUserInfo(String userName, String password) {
		UserInfo info = new UserInfo();
		info.setJid(userName);
		info.setPassword(password);
		getSetting().saveInfo(info);
	}

	/**
	 * Success is passed to myHandler instead of being handled in onReceive.
	 */
	private BroadcastReceiver ModifyPassworldSucce = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			myHandler.obtainMessage(MODIFY_PASSWORLD).sendToTarget();
		}
	};

	private BroadcastReceiver ModifyPassworldFail = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Shows the failure text and the OK button, and marks the overlay so Back closes it.
			RegisterContent.setText(getString(R.string.modify_passworld_failed));
			CONTENTTAG = true;
			register_ok.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}
	};

	// 用于当点击了注册已经成功后。之后用于点击一次回退键，之后就让布局退出，再点击一次就进行推出当前的Activity
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back while CONTENTTAG is set hides the overlay and skips super.onKeyDown, so the
		// activity stays; other keys, and Back with no result shown, use the default handling.
		boolean returnFlag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && CONTENTTAG) {
			RegisterBg_Ll.setVisibility(View.GONE);
			CONTENTTAG = false;
			returnFlag = false;
		} else {
			returnFlag = super.onKeyDown(keyCode, event);
		}
		return returnFlag;
	}

	/**
	 * Stores the InputMethodManager in the input field and toggles the soft keyboard when run.
	 */
	private class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			input.toggleSoftInput(0, 1);

		}

	}

	/**
	 * Runs MyTimerTask once after 500 ms on a new Timer.
	 */
	private void pullSoftKeyPan() {
		Timer timer = new Timer();
		timer.schedule(new MyTimerTask(), 500);
	}

	/**
	 * Hides the keyboard using oldEdText as the anchor view.
	 */
	private void InputDisappear() {// 點擊按鈕時輸入法消失，需要的TEXTVIEW的ID
		InputDisappear.inputDisappear(oldEdText, this);
	}

	private void registerModifyPassworldSucceReceiver(Context context) {
		IntentFilter intentFilter = new IntentFilter();
		// Action of the success broadcast; ModifyPassworldSucce reacts to it.
		intentFilter.addAction("com.blazevedio.set_passworld_succe");
		MessagesReceiveService.registerAppReceiver(context, ModifyPassworldSucce, intentFilter);
	}

	private void registerModifyPassworldFailReceiver(Context context) {
		IntentFilter intentFilter = new IntentFilter();
		// Action of the failure broadcast; ModifyPassworldFail reacts to it.
		intentFilter.addAction("com.blazevedio.set_passworld_faile");
		MessagesReceiveService.registerAppReceiver(context, ModifyPassworldFail, intentFilter);
	}
}
