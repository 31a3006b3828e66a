/*
 * Screen where the user types the activation code for the phone number passed in the "phone"
 * extra, then logs in with it. The confirm button stores the code in
 * MessagesReceiveService.loginPassword and runs MessagesReceiveService.loginServer on a new
 * thread. Outcomes arrive as broadcasts, and their receivers post message codes to myHandler,
 * which closes dialogs, shows toasts and, on success, opens MainTabUI and finishes. State is
 * shared through static fields: lognName, loginPassword and haveLogin on the service, and
 * BooleanTimeOver here, which both ways back hand to MainTabUI.
 */
package com.calvotec.android.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calvotec.android.R;
import com.calvotec.android.domain.UserInfo;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.util.DeviceImei;
import com.calvotec.android.util.NetworkAvailable;
import com.calvotec.android.util.UserOperatingVerifier;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 注：此界面用到的handler没有用 BaseActivity 里面的，自己在里面又单独实现了一个
 */
public class ActivateUI extends BaseActivity {

	/**
	 * Values for Message.what that myHandler switches on; each receiver, click path or key path
	 * posts one of them.
	 */
	private final static int START = 1000;
	private final static int SUCCESS = 1001;// 登陆成功
	private final static int FAILED = 1002;// 登陆失败
	private final static int AUTHCODE = 1003;// 接收授权码
	private final static int AUTHCODEFAILED = 1004;// 获取失败
	private final static int AUTHCODETIMEOUT = 1005;// 长时间未收到授权码
	private final static int LOGINTIMEOUT = 1006;// 登陆长时间未响应
	private final static int RESEND = 1007;
	private final static int TEXTCHANGED = 1008;
	private final static int PULLSOFTPAN=1009;
	private final static int ACTIVITED_TIME_END=1011;
	private static String TAG = "ActivateUI";
	private EditText activateEt;
	private Button sureButton;
	private Button repairButton;
	private TextView activateTip1;
	private ProgressDialog pDialog;
	private ProgressDialog aDialog;
	public boolean isrunning=true;
	private MyApplication application;
	private DeviceImei di;
	private InputMethodManager input;
	UserOperatingVerifier verifier;
	/**
	 * Built with the no-argument constructor while the activity is constructed, so it uses that
	 * thread's looper, normally the main one; every branch below may touch views and dialogs.
	 */
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Only raises the static flag; the repair button and onKeyDown later send it to
			// MainTabUI as the "timeisover" extra.
			case ACTIVITED_TIME_END:
				BooleanTimeOver=true;
				
				
				break;
			case SUCCESS:
				isDoing = false;
				Toast.makeText(ActivateUI.this,
						getString(R.string.activate_success), Toast.LENGTH_LONG)
						.show();
				if(!MessagesReceiveService.haveLogin){
					MessagesReceiveService.haveLogin=true;
				}
				if (aDialog != null)
					aDialog.dismiss();
				Intent i = new Intent(ActivateUI.this, MainTabUI.class);
				// With CLEAR_TOP, an existing MainTabUI in the task is brought forward and the
				// activities above it are removed, rather than a new copy being stacked on top.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				// The insert runs only when haveInsertLoginInfo reports no entry for lognName, so
				// a repeated success for the same name does not store it again.
				boolean b=publicDB.haveInsertLoginInfo(MessagesReceiveService.lognName);
				if(!b){
					publicDB.insertLoginInfo(MessagesReceiveService. lognName, MessagesReceiveService.loginPassword);
				}
				
				
				
				
				finish();
				break;
			case FAILED:
				 // The reason comes from the "resean" extra, or is null when the click handler's
				 // catch block posts FAILED; only the exact string "authError" shows the
				 // code-error toast and returns early, while null or any other text falls through
				 // to the link-failure toast.
				 String resean=(String) msg.obj;
				if (aDialog != null)
					aDialog.dismiss();
				isDoing = false;
				if(resean!=null) {
					if(resean.equals("authError")) {
						Toast.makeText(ActivateUI.this,
								getString(R.string.activate_code_error), Toast.LENGTH_SHORT)
								.show();
						return;
					}
				}
				Toast.makeText(ActivateUI.this,
						getString(R.string.activate_link_failure), Toast.LENGTH_SHORT)
						.show();
				break;
			case AUTHCODE:
				String authcode = (String) msg.obj;
				if (pDialog != null)
					pDialog.dismiss();
				// An empty code only triggers the "sent to your phone" toast; a non-empty code
				// just closes the progress dialog.
				if (authcode.equals("")) {
					Toast.makeText(ActivateUI.this,
							getString(R.string.activate_code_send_phone),
							Toast.LENGTH_SHORT).show();
				}
				break;
			case AUTHCODEFAILED:
				if (pDialog != null)
					pDialog.dismiss();
				Toast.makeText(ActivateUI.this,
						getString(R.string.activate_get_code_failure),
						Toast.LENGTH_SHORT).show();
				break;
			case AUTHCODETIMEOUT:
				if (pDialog != null)
					pDialog.dismiss();
				Toast.makeText(ActivateUI.this,
						getString(R.string.activate_get_code_longtime),
						Toast.LENGTH_SHORT).show();
				break;
			case LOGINTIMEOUT:
				if (aDialog != null)
					aDialog.dismiss();
				Toast.makeText(ActivateUI.this,
						getString(R.string.activate_login_longtime),
						Toast.LENGTH_SHORT).show();
				break;
			case RESEND:
				long timePassed = 0;
				// Whole minutes since the service's lastActiveTime, truncated twice by integer
				// division: 150000 ms gives 150 s, then 2.
				timePassed = (System.currentTimeMillis() - MessagesReceiveService.lastActiveTime) / 1000 / 60;
				break;
			case PULLSOFTPAN:{
				break;
			}
			case TEXTCHANGED:
				// The posted text replaces the login name shared through MessagesReceiveService.
				String editPhone = (String) msg.obj;
				MessagesReceiveService.lognName = editPhone;
				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activate);
		// Schedules the keyboard toggle on myHandler; the input mode set next keeps the keyboard
		// hidden at start and resizes the layout when it appears.
		pullSoftKeyPan();
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		verifier = new UserOperatingVerifier(this);
		di = new DeviceImei(this);

		// Each registration here must have a matching unregisterReceiver in onDestroy.
		registerLoginSucessReceiver(this);
		registerLoginFaileReceiver(this);
		registergetAuthCodeReceiver(this);
		registerAuthCodeErrorReceiver(this);
		registerAuthCodeTimeoutReceiver(this);
		loginTimeoutReceiver(this);
		registerStopActivateTimerReceiver(this);
		repairButton = (Button) findViewById(R.id.activate_repair_butt);
		repairButton.setVisibility(View.VISIBLE); 
		activateTip1 = (TextView) findViewById(R.id.activate_tip1);
		activateEt = (EditText) findViewById(R.id.activate_eidt);
		sureButton = (Button) findViewById(R.id.activate_button);
		application = (MyApplication) getApplication();
		application.setAcvitivateUI(true);

		// Overwrites the shared login name; the tip text, the success receiver and both ways back
		// all read it from there.
		MessagesReceiveService.lognName = getIntent().getStringExtra("phone");
		activateTip1.setText(getResources().getString(
				R.string.activate_tip1_font)
				+ MessagesReceiveService.lognName
				+ getResources().getString(R.string.activate_tip1_back));

		repairButton.setOnClickListener(backClickListener);

		sureButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only an exactly empty field is rejected; whitespace passes to the login attempt.
				if (activateEt.getText().toString().equals("")) {
					Toast.makeText(ActivateUI.this,
							getString(R.string.activate_activate_code_null),
							Toast.LENGTH_SHORT).show();
				} else {
					application.setAcvitivateUI(false);
					// Indeterminate and cancelable; SUCCESS, FAILED and LOGINTIMEOUT are the
					// branches that dismiss it.
					aDialog = ProgressDialog.show(ActivateUI.this, null,
							getString(R.string.app_loging), true, true);
					Thread aT = null;

					try {

						if (NetworkAvailable.isNetworkAvailable(ActivateUI.this)) {
							// The typed code is placed in the shared static before the thread
							// starts; the thread ignores any return value, so the outcome is
							// awaited through the receivers registered in onCreate.
							MessagesReceiveService.loginPassword = activateEt.getText()
									.toString();
							aT = new Thread() {
								@Override
								public void run() {
									super.run();
									MessagesReceiveService.loginServer(ActivateUI.this, true);
								}
							};

							aT.start();
						} else {
							// Offline: close the dialog, warn, and stop MessagesReceiveService.
							if (aDialog != null)
								aDialog.dismiss();
							Toast.makeText(
									ActivateUI.this,
									getString(R.string.app_network_anomaly),
									Toast.LENGTH_SHORT).show();
							stopService(new Intent(ActivateUI.this,
									MessagesReceiveService.class));
						}
					} catch (Exception e) {
						// Posts FAILED with no reason object, so the handler shows the generic
						// link-failure toast.
						e.printStackTrace();
						myHandler.obtainMessage(FAILED).sendToTarget();
					}
				}
			}
		});
		
		// Constant-first equals keeps a missing "show" extra (null) from throwing; only "one"
		// sends the SENDTIME_ACTIVETIME broadcast.
		if("one".equals(getIntent().getStringExtra("show"))){
			Intent mintent= new Intent(SENDTIME_ACTIVETIME);
			sendBroadcast(mintent);
		 }
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	

	private BroadcastReceiver loginSuccessReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Saves the field's current text, not loginPassword, as the password, then hands off
			// to the SUCCESS branch.
			saveUserInfo(MessagesReceiveService.lognName, activateEt.getText().toString());
			myHandler.obtainMessage(SUCCESS).sendToTarget();
		}
	};

	private void saveUserInfo(String userName, String password) {
		UserInfo info = new UserInfo();
		info.setJid(userName);
		info.setPassword(password);
		getSetting().saveInfo(info);
	}

	private void registerLoginSucessReceiver(Context context) {
		IntentFilter if2 = new IntentFilter();
		if2.addAction("login_sucess");
		MessagesReceiveService.registerAppReceiver(context, loginSuccessReceiver, if2);
	}

	private BroadcastReceiver loginFaileReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra yields null, which FAILED treats as a generic link failure.
			String resean=intent.getStringExtra("resean");
			myHandler.obtainMessage(FAILED,resean).sendToTarget();
		}
	};

	private void registerLoginFaileReceiver(Context context) {
		IntentFilter if2 = new IntentFilter();
		if2.addAction("login_faile");
		MessagesReceiveService.registerAppReceiver(context, loginFaileReceiver, if2);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// These seven calls must stay in step with the seven registrations in onCreate.
		unregisterReceiver(loginSuccessReceiver);
		unregisterReceiver(loginFaileReceiver);
		unregisterReceiver(getAuthCodeReceiver);
		unregisterReceiver(getAuthCodeErrorReceiver);
		unregisterReceiver(getAuthCodeTimeoutReceiver);
		unregisterReceiver(loginTimeoutReceiver);
		unregisterReceiver(StopActivateTimer);
		isrunning=false;
	}

	private BroadcastReceiver getAuthCodeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String authCode = intent.getStringExtra("authCode");
			myHandler.obtainMessage(AUTHCODE, authCode).sendToTarget();
		}
	};

	private void registergetAuthCodeReceiver(Context context) {
		IntentFilter if2 = new IntentFilter();
		if2.addAction("com.blaze.authcode");
		MessagesReceiveService.registerAppReceiver(context, getAuthCodeReceiver, if2);
	}

	private BroadcastReceiver getAuthCodeErrorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			myHandler.obtainMessage(AUTHCODEFAILED).sendToTarget();
		}
	};

	private void registerAuthCodeErrorReceiver(Context context) {
		IntentFilter if2 = new IntentFilter();
		if2.addAction("com.blaze.authcodeerror");
		MessagesReceiveService.registerAppReceiver(context, getAuthCodeErrorReceiver, if2);
	}

	private BroadcastReceiver getAuthCodeTimeoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			myHandler.obtainMessage(AUTHCODETIMEOUT).sendToTarget();
		}
	};

	private void registerAuthCodeTimeoutReceiver(Context context) {
		IntentFilter if2 = new IntentFilter();
		if2.addAction("timeout_authcode");
		MessagesReceiveService.registerAppReceiver(context, getAuthCodeTimeoutReceiver, if2);
	}

	private BroadcastReceiver loginTimeoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			myHandler.obtainMessage(LOGINTIMEOUT).sendToTarget();
		}
	};

	private void loginTimeoutReceiver(Context context) {
		IntentFilter if2 = new IntentFilter();
		if2.addAction("com.blaze.logintimeout");
		MessagesReceiveService.registerAppReceiver(context, loginTimeoutReceiver, if2);
	}

	View.OnClickListener backClickListener = new View.OnClickListener() {
		// Returns to MainTabUI with the login name as "back" and the time-over flag as
		// "timeisover", plays the zoom transition, and finishes this screen.
		public void onClick(View v) {
			myHandler.obtainMessage(PULLSOFTPAN).sendToTarget();
			Intent intent = new Intent();
			intent.putExtra("back", MessagesReceiveService.lognName);
			intent.putExtra("timeisover", BooleanTimeOver);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(ActivateUI.this, MainTabUI.class);
			startActivity(intent);
			overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
			ActivateUI.this.finish();
		}
	};

	/**
	 * 按下任意键时返回主界面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key's down event, not only back, leaves through the same path as the repair button,
		// and the event is still passed on to super.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			myHandler.obtainMessage(PULLSOFTPAN).sendToTarget();
			Intent intent = new Intent();
			intent.putExtra("back", MessagesReceiveService.lognName);
			intent.putExtra("timeisover", BooleanTimeOver);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(ActivateUI.this, MainTabUI.class);
			startActivity(intent);
			overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
			ActivateUI.this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Static, so it outlives this instance; only the ACTIVITED_TIME_END branch sets it, and
	 * nothing in this class resets it to false.
	 */
	public static boolean BooleanTimeOver=false;

	private void pullSoftKeyPan() {
		// TimerTask is a Runnable, so the handler runs it on its own looper thread after the
		// delay, not on a Timer thread.
		myHandler.postDelayed(timerTask, 688);
	}

	TimerTask timerTask = new TimerTask() {

		@Override
		public void run() {
			input = (InputMethodManager) activateEt.getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			// toggleSoftInput flips the current keyboard state; since the window starts with the
			// keyboard hidden, the usual effect is to show it.
			input.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	};

	
	public TextView resendTime;
	public EditText edit_phone;
	
	public final static String SHOWSENDCODETIME="sendcodetime";
	/**
	 * Action of the broadcast sent from onCreate when the "show" extra is "one".
	 */
	public final static String SENDTIME_ACTIVETIME="com.blaze.authcode.time";
	public final static String DISPLAYSOFTPAN="diasplaysoftpan";
	
	public void registerStopActivateTimerReceiver(Context context) {
		IntentFilter intent = new IntentFilter();
		intent.addAction("com.blaze.stop.activated");
		MessagesReceiveService.registerAppReceiver(context, StopActivateTimer, intent);
	}
	
	/**
	 * Ends the activation time window by posting ACTIVITED_TIME_END to myHandler.
	 */
	public BroadcastReceiver StopActivateTimer = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			myHandler.obtainMessage(ACTIVITED_TIME_END).sendToTarget();
		}
	};

}
