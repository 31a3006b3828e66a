/*
 * Collects a phone number and a password typed twice, checks them, and submits a registration
 * through MessagesReceiveService when a network is available, showing a translucent overlay while
 * it waits. Results come back as broadcasts. The four receivers are registered in onCreate and
 * unregistered in onDestroy, and each one only posts a message to myHandler, so the screen changes
 * happen on the main thread. On a registration success the handler stores the typed credentials in
 * the service fields and settings, then starts a login on a background thread. A later login
 * broadcast opens MainTabUI, records the login in publicDB and finishes this screen.
 */
package com.calvotec.android.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvotec.android.R;
import com.calvotec.android.domain.UserInfo;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.storage.PublicDBPersistentHelper;
import com.calvotec.android.util.InputDisappear;
import com.calvotec.android.util.NetworkAvailable;
import com.calvotec.android.util.UserOperatingVerifier;

import java.util.Timer;
import java.util.TimerTask;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout LinearLayout;
	private EditText inputPhoneEt;// 输入手机号码
	private EditText inputPassworldEt;// 输入密码
	private EditText PassworldConfirmEt; // 输入再次输入的密码
	private Button registerBtn;
	private Button showpassworldBtn;
	private Button hintPassworldBtn;
	private String userName;// 输入的手机号码
	private String password;// 输入的密码
	private String confirmPassword; // 再次输入的密码
	private CheckBox promptBox;
	private TextView RGResultContent;
	private TextView infoTextView;
	private Button backBtn;
	private LinearLayout linBg;
	private LinearLayout hindeBtnLay;
	View.OnClickListener onClickListener3;

	private InputMethodManager input;
	private Timer timer;
	/**
	 * Message codes shared by the broadcast receivers and myHandler; they only need to differ from
	 * each other.
	 */
	private static final int SUCCESS = 1000;
	private static final int REGISTER_EXIT = 1001;
	private static final int REGISTER_FAIL = 1002;
	private static final int REGISTER_SUCCED = 1003;
	private final String TAG = "RegisterActivity";
	/**
	 * Static, but reassigned in every onCreate; the SUCCESS branch of myHandler reads it.
	 */
	protected static PublicDBPersistentHelper publicDB;
	protected UserOperatingVerifier verifier;
	
	/**
	 * Created in a field initializer, so it handles messages on the thread that constructs the
	 * activity, and every branch can touch views.
	 */
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCCESS:
				if (!MessagesReceiveService.haveLogin) {
					MessagesReceiveService.haveLogin = true;				
				}
				Intent  intent = new Intent(RegisterActivity.this,
						MainTabUI.class);
				// If MainTabUI is already in the task, the activities above it are cleared and it
				// comes to the front instead of a second copy being stacked.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
				startActivity(intent);
				// Inserts the login row only when none exists yet for this name, so logging in
				// again does not add a duplicate.
				if(!publicDB.haveInsertLoginInfo(MessagesReceiveService.lognName)){
					publicDB.insertLoginInfo(
							MessagesReceiveService.lognName,
							MessagesReceiveService.loginPassword);
				}
				// Hides the overlay that CommitRegister made visible.
				LinearLayout.setVisibility(View.GONE);
				finish();
				break;
			case REGISTER_EXIT:
				LinearLayout.setVisibility(View.GONE);
				Toast.makeText(RegisterActivity.this,
						getString(R.string.register_number_exit),
						Toast.LENGTH_SHORT).show();
				break;
			case REGISTER_FAIL:
				LinearLayout.setVisibility(View.GONE);
				Toast.makeText(RegisterActivity.this,
						getString(R.string.register_fail_tip),
						Toast.LENGTH_SHORT).show();
				break;
			case REGISTER_SUCCED:
				
				// Uses the userName and password fields captured by CommitRegister, so this branch
				// assumes a submit happened earlier on this screen.
				MessagesReceiveService.lognName = userName;
				MessagesReceiveService.loginPassword = password;
				saveUserInfo(MessagesReceiveService.lognName,
						MessagesReceiveService.loginPassword);
				// The login call runs on its own thread so the handler returns at once and the
				// main thread is not held.
				new Thread() {// 开线程尝试连接
					@Override
					public void run() {
						super.run();
						MessagesReceiveService.loginServer(
								RegisterActivity.this, true);
					}

				}.start();

				break;
			}
		}
	};
	/**
	 * The register button is clickable only while the terms checkbox is checked; unchecking it
	 * blocks CommitRegister from being reached by a click.
	 */
	private CompoundButton.OnCheckedChangeListener cbListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton button, boolean isCheck) {
			if (!isCheck) {
				registerBtn.setClickable(false);
			} else {
				registerBtn.setClickable(true);
			}
		}
	};

	/**
	 * Runs once on the Timer's thread about 500 ms after onCreate and toggles the soft keyboard.
	 * The 0 and 2 are the show and hide flag arguments. It reads inputPhoneEt, which initView
	 * assigns well before the delay ends, then cancels the timer so its thread stops.
	 */
	TimerTask timerTask = new TimerTask() {
		@Override
		public void run() {
			input = (InputMethodManager) inputPhoneEt.getContext()
					.getSystemService(INPUT_METHOD_SERVICE);
			input.toggleSoftInput(0, 2); // 切换软键盘显示状态
			timer.cancel();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		// Both helpers must exist before any broadcast arrives, because the handler and
		// CommitRegister use them.
		publicDB=new PublicDBPersistentHelper(this);
		verifier=new UserOperatingVerifier(this);
		pullSoftKeyPan();
		initView();
		onClickListener3 = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		};
		// onDestroy unregisters exactly these four receivers, so any receiver added here must also
		// be removed there.
		registerRegisterAccoutSuccedReceiver(this);
		registerRegisterAccoutFailReceiver(this);
		registerRegisterAccoutHasExitReceiver(this);
		registerLoginSucessReceiver(this);
	}

	private void initView() {
		registerBtn = (Button) findViewById(R.id.register_commitpassworld);
		inputPhoneEt = (EditText) findViewById(R.id.register_phone_number);
		inputPassworldEt = (EditText) findViewById(R.id.register_passworld);
		PassworldConfirmEt = (EditText) findViewById(R.id.register_affirm_passworld);
		showpassworldBtn = (Button) findViewById(R.id.register_show_passworld);
		hintPassworldBtn = (Button) findViewById(R.id.register_hint__passworld);
		LinearLayout = (LinearLayout) findViewById(R.id.register_grayfl);
		promptBox = (CheckBox) findViewById(R.id.register_promptbox);
		RGResultContent = (TextView) findViewById(R.id.register_bg_tv);
		backBtn = (Button) findViewById(R.id.register_back);
		linBg = (LinearLayout) findViewById(R.id.register_bgll);
		infoTextView = (TextView) findViewById(R.id.infomation_prompt2);
		hindeBtnLay=(LinearLayout) findViewById(R.id.registerbg_ll_btn);
		infoTextView.setOnClickListener(this);

		// An alpha of 180 out of 255 leaves the overlay about 70% opaque, so the form stays
		// faintly visible behind it.
		LinearLayout.getBackground().setAlpha(180); // 设置0~255透明度值

		promptBox.setOnCheckedChangeListener(cbListener);

		registerBtn.setOnClickListener(this);
		showpassworldBtn.setOnClickListener(this);
		hintPassworldBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_back:// 点击注册界面返回按钮
			backMainTabUI();
			break;
		case R.id.register_show_passworld:// 显示密码
			// The show and hide buttons swap visibility so only one is visible at a time, and both
			// password fields always get the same transformation.
			showpassworldBtn.setVisibility(View.INVISIBLE);
			hintPassworldBtn.setVisibility(View.VISIBLE);
			inputPassworldEt
					.setTransformationMethod(HideReturnsTransformationMethod
							.getInstance());// 可显示方法
			PassworldConfirmEt
					.setTransformationMethod(HideReturnsTransformationMethod
							.getInstance());// 可显示方法

			break;
		case R.id.register_hint__passworld:// 隐藏密码
			showpassworldBtn.setVisibility(View.VISIBLE);
			hintPassworldBtn.setVisibility(View.INVISIBLE);
			inputPassworldEt
					.setTransformationMethod(PasswordTransformationMethod
							.getInstance());// 不可显示方法
			PassworldConfirmEt
					.setTransformationMethod(PasswordTransformationMethod
							.getInstance());// 不可显示方法

			break;

		case R.id.infomation_prompt2:// 点击服务条款提示
			LayoutInflater layoutInflater = getLayoutInflater();
			// Inflates the service-terms text into a dialog whose only button dismisses it.
			View view = layoutInflater.inflate(R.layout.explain,
					(ViewGroup) findViewById(R.id.explain_info));
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.app_service_agreement))
					.setView(view)
					.setPositiveButton(getString(R.string.app_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
			break;

		case R.id.register_commitpassworld:// 点击注册

			 CommitRegister();
			break;

		default:
			break;
		}
	}

	/**
	 * Schedules the keyboard task once, 500 ms from now; the Timer is kept so onDestroy can cancel
	 * it.
	 */
	private void pullSoftKeyPan() {
		timer = new Timer();
		timer.schedule(timerTask, 500);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to a new MainTabUI and finishes this screen, and the key event is still passed
		// on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backMainTabUI();
		}
		return super.onKeyDown(keyCode, event);
	}

	public void backMainTabUI() {
		Intent intent = new Intent(this, MainTabUI.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling covers the case where the screen closes before the 500 ms task has run.
		timer.cancel();
		unregisterReceiver(RegisterAccoutFail);
		unregisterReceiver(RegisterAccoutHasExit);
		unregisterReceiver(RegisterAccoutSucced);
		unregisterReceiver(loginSuccessReceiver);
	}
	
	/**
	 * Checks run in order: phone format, then that both passwords match, then length, and only the
	 * first failure is reported. The length test accepts 6 to 19 characters: "abcde" (5) gets the
	 * limit error, "abcdef" (6) passes, and a 20-character password fails.
	 */
	private void CommitRegister() {
		userName = inputPhoneEt.getText().toString();
		password = inputPassworldEt.getText().toString();
		confirmPassword = PassworldConfirmEt.getText().toString();
		// The button row is hidden as soon as submit is pressed, whatever the outcome of the
		// checks.
		hindeBtnLay.setVisibility(View.GONE);
		
				if(verifier.checkMobilePhone(userName)){
					if (password.equals(confirmPassword)) {
						if (password.length() > 5 && password.length() < 20) {
							// The overlay stays visible until the no-network branch below or a
							// handler branch hides it again.
							LinearLayout.setVisibility(View.VISIBLE);
							inputPassworldEt.setCursorVisible(false);
							RGResultContent.setText(getString(R.string.commit_register_content));
							InputDisappear();
							if (NetworkAvailable.isNetworkAvailable(RegisterActivity.this)) {
								// The server address is the entry of ServerNames at index
								// serverNo.
								MessagesReceiveService.regServer(userName,password,
										MessagesReceiveService.ServerNames
										.get(MessagesReceiveService.serverNo),
								RegisterActivity.this);
							} else {
								Toast.makeText(RegisterActivity.this,
										getString(R.string.app_network_anomaly), Toast.LENGTH_SHORT)
										.show();
								LinearLayout.setVisibility(View.GONE);
							}
						}else {
							inputPassworldEt.setError(getString(R.string.passworld_limit));
						}
					}else {
						Toast.makeText(RegisterActivity.this,
								getString(R.string.passworld_disagreement), Toast.LENGTH_SHORT).show();
					}
				}else{//手机号输入不合法
					inputPhoneEt.setError(getString(R.string.please_input_phone_number));
				}	

	}

	/**
	 * Delegates to the utility to hide the keyboard that belongs to the phone field.
	 */
	private void InputDisappear() {
		InputDisappear.inputDisappear(inputPhoneEt, RegisterActivity.this);
	}

	/**
	 * 保存登录用户信息
	 * 
	 * @param userName
	 *            用户名（手机号码）
	 * @param password
	 *            用户的密码
	 */
	private void saveUserInfo(String userName, String password) {
		// The phone number is stored as the jid.
		UserInfo info = new UserInfo();
		info.setJid(userName);
		info.setPassword(password);
		getSetting().saveInfo(info);
	}



	private BroadcastReceiver RegisterAccoutSucced = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Updates the overlay text before handing off, so the user sees that a login is
			// starting.
			RGResultContent
					.setText(getString(R.string.registersucced_andlogin));
			myHandler.sendEmptyMessage(REGISTER_SUCCED);
		}
	};

	private void registerRegisterAccoutSuccedReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		// Each action string must match the one the sender broadcasts, or the receiver never
		// fires.
		filter.addAction("com.blazevedio.register_accout_success");
		MessagesReceiveService.registerAppReceiver(context, RegisterAccoutSucced, filter);
	}

	private BroadcastReceiver RegisterAccoutFail = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			myHandler.obtainMessage(REGISTER_FAIL).sendToTarget();
		}
	};

	private void registerRegisterAccoutFailReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.blazevedio.register_accout_fail");
		MessagesReceiveService.registerAppReceiver(context, RegisterAccoutFail, filter);
	}

	private BroadcastReceiver RegisterAccoutHasExit = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			myHandler.obtainMessage(REGISTER_EXIT).sendToTarget();
		}
	};

	private void registerRegisterAccoutHasExitReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.blazevedio.register_accout_hasexit");
		MessagesReceiveService.registerAppReceiver(context, RegisterAccoutHasExit, filter);
	}

	private BroadcastReceiver loginSuccessReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			myHandler.obtainMessage(SUCCESS).sendToTarget();
		}
	};

	private void registerLoginSucessReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		// This action has no package prefix, unlike the three registration actions.
		filter.addAction("login_sucess");
		MessagesReceiveService.registerAppReceiver(context, loginSuccessReceiver, filter);
	}

}
