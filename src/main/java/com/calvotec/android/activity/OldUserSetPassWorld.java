/*
 * A screen where a signed-in user sets a new password. The user enters it twice, and the request
 * is sent through MessagesReceiveService.setPassworld. Three broadcast receivers react to the
 * outcome (success, failure, already set). Each one posts a code to myHandler, which updates a
 * dimmed result overlay on the main thread. On success the credentials are stored and the screen
 * returns to MainTabUI after three seconds. The receivers are registered in onCreate after the
 * views exist and are unregistered in onDestroy.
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
import com.calvotec.android.storage.PublicDBPersistentHelper;
import com.calvotec.android.util.DeviceImei;
import com.calvotec.android.util.InputDisappear;
import com.calvotec.android.util.UserOperatingVerifier;

import java.util.Timer;
import java.util.TimerTask;

public class OldUserSetPassWorld extends BaseActivity implements View.OnClickListener{
	
	private final String TAG = "OldUserSetPassWorld";
	private Button commitPassWorld;
	/**
	 * Static, but it is replaced by a new helper on every onCreate, so it always points at the
	 * newest instance of this screen.
	 */
	protected static PublicDBPersistentHelper publicDB;
	private InputMethodManager input;
	private TextView PhoneTv;
	private String serverPasswrold;
	private DeviceImei di;
	private EditText passWorldEt,affirmPassworldEt;
	private Button show_Passworld,hint_Passworld;
	private View LinearLayout;
	private LinearLayout hindeBtnLay;
	private ProgressBar progressBar;
	private TextView RGResultContent,SPResultContent;
	private Button okBtn,backBtn;
	public boolean intentTag = false;
	private UserOperatingVerifier verifier;//用户操作验证类
	/**
	 * Message codes sent to myHandler by the receivers.
	 */
	private static final int SETPASSWORLDSUCCESS = 1000;
	private static final int AUTHCODEFAILED = 1002;	
	private static final int AUTHCODETIMEOUT = 1003;
	private static final int SETPASSWORLDFAIL = 1005;
	private static final int HANDLEPASSWORLD = 1006;
	private static final int YETSETPASSWORLD = 1004;
	private static final int SETPASSWORLD = 10001;
	
	private Handler myHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SETPASSWORLDSUCCESS://设置密码成功
				SPResultContent.setText(getString(R.string.setpassworld_succed));
				if(!MessagesReceiveService.haveLogin){
					MessagesReceiveService.haveLogin = true;
				}
				// Only inserts the login row when none exists for this login name, so repeated
				// successes don't add duplicate rows. It reads loginPassword, which the success
				// receiver has already set before posting this code.
				if(!publicDB.haveInsertLoginInfo(MessagesReceiveService.lognName)){
					publicDB.insertLoginInfo(MessagesReceiveService.lognName, MessagesReceiveService.loginPassword);
				}
				aumatiocBack();
				break;
			case AUTHCODEFAILED://获取验证码失败
				Toast.makeText(OldUserSetPassWorld.this, getString(R.string.activate_link_failure), Toast.LENGTH_SHORT).show();
				break;
			case AUTHCODETIMEOUT://获取验证码超时
				Toast.makeText(OldUserSetPassWorld.this, getString(R.string.activate_link_failure), Toast.LENGTH_SHORT).show();
				break;
			case YETSETPASSWORLD:
				SPResultContent.setText(getString(R.string.cant_againsetpassworld));
				okBtn.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				break;
			case SETPASSWORLDFAIL:
				progressBar.setVisibility(View.GONE);
				SPResultContent.setText(getString(R.string.setpassworld_fial));
				okBtn.setVisibility(View.VISIBLE);
				break;
			case HANDLEPASSWORLD:
				SPResultContent.setText(getString(R.string.find_passworld_succed_tip));
				break;
			default:
				break;
			}
			
		}
		
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oldusersetpassworld);		
		// The helpers and views are set up before the receivers are registered, because any
		// broadcast leads to handler code that touches these views and publicDB.
		publicDB = new PublicDBPersistentHelper(this);
		verifier = new UserOperatingVerifier(OldUserSetPassWorld.this);
		di = new DeviceImei(this);
		initView();
		registerSetPassworldSucceReceiver(this);
		registerSetPassworldFailReceiver(this);
		registergetAuthCodeReceiver(this);
		registerSetPassworldYetReceiver(this);
	}
	
	private void initView(){
		commitPassWorld = (Button) findViewById(R.id.oldu_commitpassworld);
		PhoneTv = (TextView) findViewById(R.id.olduset_phone_number);
		passWorldEt = (EditText) findViewById(R.id.olduset_passworld);
		affirmPassworldEt = (EditText) findViewById(R.id.olduset_affirm_passworld);
		show_Passworld = (Button) findViewById(R.id.oldu_show_passworld);
		hint_Passworld = (Button) findViewById(R.id.oldu_hint__passworld);
		// SPResultContent and RGResultContent are bound to the same view id, so setText on either
		// one replaces the same text.
		SPResultContent = (TextView) findViewById(R.id.register_bg_tv);
		LinearLayout = findViewById(R.id.register_grayfl);
		hindeBtnLay = (LinearLayout) findViewById(R.id.registerbg_ll_btn);
		RGResultContent = (TextView) findViewById(R.id.register_bg_tv);
		okBtn = (Button) findViewById(R.id.register_ok);
		backBtn = (Button) findViewById(R.id.oldu_back);
		progressBar = (ProgressBar) findViewById(R.id.register_bg_pb);
		passWorldEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
		PhoneTv.setText(MessagesReceiveService.lognName);
		// Passed unchanged to setPassworld. It is null if the launching intent has no
		// "serverpassworld" extra.
		serverPasswrold = getIntent().getStringExtra("serverpassworld");		
		// An alpha of 180 out of 255 leaves the overlay background partly see-through.
		LinearLayout.getBackground().setAlpha(180);
		commitPassWorld.setOnClickListener(this);
		PhoneTv.setOnClickListener(this);
		passWorldEt.setOnClickListener(this);
		show_Passworld.setOnClickListener(this);
		hint_Passworld.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		okBtn.setOnClickListener(this);
	}
	@Override
	protected void onResume() {
		pullSoftKeyPan();
		super.onResume();
	}
	
	private void pullSoftKeyPan(){
		// MyTimerTask is used only as a Runnable here. Posting it to myHandler runs it on the main
		// thread after 300 ms, giving the layout time to appear before the keyboard is toggled.
		myHandler.postDelayed(new MyTimerTask(), 300);
	}
	private class MyTimerTask extends TimerTask{

		@Override
		public void run() {
			input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// Toggles the soft keyboard. Because of the onResume delay, it pops up shortly after
			// the screen becomes visible.
			input.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		
	}
	//隐藏键盘
	private void InputDisappear(){
		InputDisappear.inputDisappear(passWorldEt, this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.oldu_back:
			backMainTabUI();
			break;
		case R.id.oldu_commitpassworld:
			CommitSetPassWorld();
			InputDisappear();
			break;
		// Shows both fields in plain text and swaps which toggle button is visible. The next case
		// undoes this, so exactly one of the two buttons is visible at a time.
		case R.id.oldu_show_passworld:
			hint_Passworld.setVisibility(View.VISIBLE);
			show_Passworld.setVisibility(View.INVISIBLE);
			passWorldEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			affirmPassworldEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());	
			break;
		case R.id.oldu_hint__passworld:
			hint_Passworld.setVisibility(View.INVISIBLE);
			show_Passworld.setVisibility(View.VISIBLE);
			passWorldEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
			affirmPassworldEt.setTransformationMethod(PasswordTransformationMethod.getInstance());	
			break;
		case R.id.register_ok:
			// Closes the result overlay so the user can edit and submit again after a failure or
			// an "already set" reply.
			LinearLayout.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(SetPassworldSucce);
		unregisterReceiver(SetPassworldFail);
		unregisterReceiver(SetPassworldYet);
	}
	
	public void CommitSetPassWorld(){
		String password = passWorldEt.getText().toString();
		String affirmPassworld = affirmPassworldEt.getText().toString();
		// Hides the button row and the OK button before validation, so a submitted overlay shows
		// no dismiss option until a failure or "already set" reply makes OK visible again.
		hindeBtnLay.setVisibility(View.GONE);
		okBtn.setVisibility(View.GONE);
		// Mismatched entries are rejected with a toast before the length check runs.
		if(affirmPassworld.equals(password)){
			// Accepts 5 to 19 characters. For example, "abcd" (4) and a 20-character entry are
			// rejected, while "abcde" passes.
			if(password.length()>=5&&password.length()<20){
				RGResultContent.setText(getString(R.string.setpassworld_ing));
				MessagesReceiveService.setPassworld(MessagesReceiveService.lognName, password, serverPasswrold,
						MessagesReceiveService.ServerNames.get(MessagesReceiveService.serverNo), this);
				LinearLayout.setVisibility(View.VISIBLE);
				// Written to the same view as RGResultContent above, so this text replaces the "in
				// progress" text just set.
				SPResultContent.setText(getString(R.string.commit_setpassworld_content));
			}else{
				passWorldEt.setError(getString(R.string.passworld_limit));
				passWorldEt.requestFocus();
			}
		}else{
			Toast.makeText(this, getString(R.string.passworld_disagreement), Toast.LENGTH_SHORT).show();
		}	
	}
	
	//按下返回键回到主界面
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			// Opens the main tab screen and finishes this one before the default back handling
			// runs.
			backMainTabUI();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	//返回到主界面
	public void backMainTabUI(){
		Intent intent = new Intent(this,MainTabUI.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
		finish();
	}
	private void saveUserInfo(String jid, String password){
		UserInfo info = new UserInfo();
		info.setJid(jid);
		info.setPassword(password);
		getSetting().saveInfo(info);
	}
	
	/**
	 * Schedules the return to MainTabUI on a Timer thread three seconds after success, so the
	 * success message stays readable.
	 */
	private void aumatiocBack(){
		final Timer timer = new Timer();
		TimerTask timerTask = new TimerTask(){

			@Override
			public void run() {
				Intent intent = new Intent(OldUserSetPassWorld.this, MainTabUI.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
				finish();
				// Cancelling ends the Timer's background thread once its single run is done.
				timer.cancel();
			}
			
		};
		//3秒后执行一次，不再重复
		timer.schedule(timerTask, 3000);
	}
	
	/*------------------------------- 注： 以下是Broadcast Receiver注册 ----------------------------------------------------*/
	//设置密码成功
	private BroadcastReceiver SetPassworldSucce =new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println("设置密码成功。。。。。");
			// Reads the password field at the moment the broadcast arrives, not the value captured
			// at submit time.
			String passworld = passWorldEt.getText().toString();
			// loginPassword must be set before the message is posted, because the
			// SETPASSWORLDSUCCESS handler stores it in publicDB.
			MessagesReceiveService.loginPassword = passworld;
			saveUserInfo(MessagesReceiveService.lognName, passworld);
			myHandler.obtainMessage(SETPASSWORLDSUCCESS).sendToTarget();
		}	
	};
	
	private BroadcastReceiver SetPassworldFail = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println("设置密码失败。。。");
			// The handler hides the progress bar and shows OK so the user can close the overlay
			// and retry.
			myHandler.sendEmptyMessage(SETPASSWORLDFAIL);
		}
		
	};

	private BroadcastReceiver SetPassworldYet = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			myHandler.sendEmptyMessage(YETSETPASSWORLD);
		}
		
	};

	//注册broadcast receiver接收设置密码成功的消息
	private void registerSetPassworldSucceReceiver(Context context){
		IntentFilter filter = new IntentFilter();
		// Action for a successful set. It differs from the "_succed" action used by the "already
		// set" receiver below.
		filter.addAction("com.blazevedio.set_passworld_succe");
		MessagesReceiveService.registerAppReceiver(context, SetPassworldSucce, filter);
	}
	
	private void registerSetPassworldFailReceiver(Context context){
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.blazevedio.set_passworld_faile");
		MessagesReceiveService.registerAppReceiver(context, SetPassworldFail, filter);
	}
	
	//只创建验证码消息的过滤器，不注册接收器
	private void registergetAuthCodeReceiver(Context context){
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.blaze.authcode");
	}
	private void registerSetPassworldYetReceiver(Context context){
		IntentFilter filter = new IntentFilter();
		// This "_succed" action is mapped to YETSETPASSWORLD, which shows the "cannot set again"
		// text, not success.
		filter.addAction("com.blazevedio.set_passworld_succed");
		MessagesReceiveService.registerAppReceiver(context, SetPassworldYet, filter);
	}
}
