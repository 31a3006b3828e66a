/*
 * Dial-pad screen: keypad buttons feed synthetic key events into the digits field while optional
 * DTMF tones play. The dial button turns the typed number into a jid of the form number@server,
 * makes sure a local contact row exists, sends an audio request through the service's jni object
 * and opens the in-call screen. A background thread first reconciles the device phonebook with the
 * database contact table, so the text watcher can show a name once 11 digits are typed. The
 * add-contact button asks the server whether the number is registered and shows a progress dialog.
 * Two broadcast receivers, registered in onCreate and unregistered in onDestroy, close that dialog
 * and then open the user info screen through myHandler, offer an SMS invitation, or report a
 * timeout. The tone generator is created in onResume and released in onPause under one shared
 * lock.
 */
package com.calvotec.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calvotec.android.R;
import com.calvotec.android.domain.Contact;
import com.calvotec.android.domain.PhoneContact;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.sms.PhoneContactInvitor;
import com.calvotec.android.sms.PhoneContactManager;
import com.calvotec.android.util.DeviceImei;
import com.calvotec.android.util.DialogShowingHelper;
import com.calvotec.android.util.LocalIpAddress;
import com.calvotec.phone.Ringer;

import java.util.ArrayList;
import java.util.List;

public class WeiCall_Dial extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {

	private ImageButton dialIMB, deleteIMB;

	private EditText mDigits;

	// 拨号显示区域
	private TextView ContactName;

	private SharedPreferences prefs;

	/**
	 * onCreate stores the caller's diall_num extra here, but dialButtonPressed overwrites it with
	 * the typed digits before using it.
	 */
	private String phoneNum;// 拨号号码
	private Ringer ringer;
	/**
	 * Number typed when add-contact was pressed; the have-reg receiver builds its jid from this
	 * field, so it must still hold the queried number when the reply arrives.
	 */
	private String content;

	private MyApplication application;// 自定义的Application类
	private PhoneContactManager phoneContactManager;// 我的联系人
	/**
	 * Starts empty and is replaced from the background thread by getPContactList, so the text
	 * watcher finds no names until that thread finishes.
	 */
	private List<PhoneContact> phoneContactList = new ArrayList<PhoneContact>();

	/**
	 * Result of the database lookup for the last dialed jid; it stays null when the row had to be
	 * added, and that null is what gets passed to getUserInfo.
	 */
	private Contact contact;
	/**
	 * Shown only when queryUser returns 0; both receivers close it, and it is not reset to null
	 * afterwards.
	 */
	private ProgressDialog pDialog; //进度条

	

	/* 状态常量 */
	protected static final int HAVEREG = 1001;
	
	
	/**
	 * Key tones use the music stream at relative volume 80 out of ToneGenerator's 0 to 100 scale,
	 * each lasting 150 ms.
	 */
	private static final int DIAL_TONE_STREAM_TYPE = AudioManager.STREAM_MUSIC;
	private static final int TONE_RELATIVE_VOLUME = 80;
	private static final int TONE_LENGTH_MS = 150;

	private static final String DIAL_SENDVOICE_USER_NOTONLINE = "com.blazevedio.dial.usernotonline";

	private ToneGenerator mToneGenerator;
	/**
	 * Guards mToneGenerator, which onResume creates, onPause releases and playTone uses.
	 */
	private Object mToneGeneratorLock = new Object();
	/**
	 * Reread from the system DTMF setting on every onResume; an unset setting counts as 1, meaning
	 * tones on.
	 */
	private boolean mDTMFToneEnabled;
	
	private static final String weiCallVersion="2.0.0";

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weicall_dial);
	
		phoneNum = getIntent().getStringExtra("diall_num");

		phoneContactManager = new PhoneContactManager(this);
		application = (MyApplication) getApplication();
		// The sync runs on its own thread and only touches the database and phoneContactList, so
		// it can start before the views are looked up.
		insertPContactList();
		mDigits = (EditText) findViewById(R.id.digits);
		mDigits.addTextChangedListener(textWatcher);
		mDigits.requestFocus();
		deleteIMB = (ImageButton) findViewById(R.id.delete_back);
		dialIMB = (ImageButton) findViewById(R.id.start_dial);
		ContactName = (TextView) findViewById(R.id.dial_contacts_name);
		deleteIMB.setOnClickListener(this);
		deleteIMB.setOnLongClickListener(this);
		dialIMB.setOnClickListener(this);
		
		ringer = new Ringer(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		setupKeypad();// 设置拨号按钮

		   
		// Each receiver registered here is unregistered in onDestroy, so the two pairs must stay
		// matched.
		registerTimeOutReceiver(this);
		registerHaveRegReceiver(this);
		
	}

	/**
	 * 初始化
	 */
	private void setupKeypad() {
		// Setup the listeners for the buttons
		findViewById(R.id.zero).setOnClickListener(this);
		findViewById(R.id.one).setOnClickListener(this);
		findViewById(R.id.two).setOnClickListener(this);
		findViewById(R.id.three).setOnClickListener(this);
		findViewById(R.id.four).setOnClickListener(this);
		findViewById(R.id.five).setOnClickListener(this);
		findViewById(R.id.six).setOnClickListener(this);
		findViewById(R.id.seven).setOnClickListener(this);
		findViewById(R.id.eight).setOnClickListener(this);
		findViewById(R.id.nine).setOnClickListener(this);
		findViewById(R.id.star).setOnClickListener(this);
		findViewById(R.id.pound).setOnClickListener(this);
		// The add-contact button shares onClick, which routes it to AddContact; the delete and
		// dial buttons are wired in onCreate instead.
		findViewById(R.id.add_contart).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Check if keys should be play tones.
		mDTMFToneEnabled = Settings.System.getInt(getContentResolver(),
				Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
		synchronized (mToneGeneratorLock) {
			// Created only when absent; if construction throws, the field stays null and playTone
			// then returns silently.
			if (mToneGenerator == null) {
				try {
					mToneGenerator = new ToneGenerator(DIAL_TONE_STREAM_TYPE,
							TONE_RELATIVE_VOLUME);

					// After the successful creation of the Tone generator,
					// set the volume control stream to allow the stream volume
					// to be controlled by volume keys
					this.setVolumeControlStream(DIAL_TONE_STREAM_TYPE);
				} catch (RuntimeException e) {
					mToneGenerator = null;
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		synchronized (mToneGeneratorLock) {
			if (mToneGenerator != null) {
				// Releasing frees the native audio resource, and nulling the field lets the next
				// onResume build a fresh one.
				mToneGenerator.release();
				mToneGenerator = null;
			}
		}
	}

	/* 设置联系人 */
	public void insertPContactList() {
		new Thread() {
			public void run() {
				List<PhoneContact> dbphoneContactList = MessagesReceiveService.dbHelpler
						.getPhoneList();
				List<PhoneContact> phoneList1 = new ArrayList<PhoneContact>();
				List<PhoneContact> phoneList2 = new ArrayList<PhoneContact>();
				List<PhoneContact> phoneContactLists = phoneContactManager
						.getPhoneContacts();
				// phoneList1 collects phonebook entries missing from the database, which are
				// inserted; phoneList2 collects database entries missing from the phonebook, which
				// are deleted by phone. For example, phonebook {A,B} and database {B,C} insert A
				// and delete C. Matching uses PhoneContact's equals.
				for (int i = 0; i < phoneContactLists.size(); i++) {
					if (!dbphoneContactList.contains(phoneContactLists.get(i))) {
						phoneList1.add(phoneContactLists.get(i));
					}
				}
				for (int i = 0; i < dbphoneContactList.size(); i++) {

					if (!phoneContactLists.contains(dbphoneContactList.get(i))) {
						phoneList2.add(dbphoneContactList.get(i));
					}
				}
				for (PhoneContact phoneContact : phoneList1) {
					MessagesReceiveService.dbHelpler
							.insertPhoneContacInfo(phoneContact);
				}
				for (PhoneContact phoneContact : phoneList2) {
					MessagesReceiveService.dbHelpler
							.deletePContact(phoneContact.getPhone());
				}
				
				// The list is reloaded only after both passes, so the watcher sees the reconciled
				// table.
				getPContactList();

			}
		}.start();
		
	}
	
	public void getPContactList(){
		this.phoneContactList=MessagesReceiveService.dbHelpler.getPhoneList();
	}

	/* 点击事件处理 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.one: {
			// The playTone arguments match ToneGenerator's TONE_DTMF_0 to TONE_DTMF_9, whose
			// values are 0 to 9.
			playTone(1);
			keyPressed(KeyEvent.KEYCODE_1);
			break;
		}
		case R.id.two: {
			playTone(2);
			keyPressed(KeyEvent.KEYCODE_2);
			break;
		}
		case R.id.three: {
			playTone(3);
			keyPressed(KeyEvent.KEYCODE_3);
			break;
		}
		case R.id.four: {
			playTone(4);
			keyPressed(KeyEvent.KEYCODE_4);
			break;
		}
		case R.id.five: {
			playTone(5);
			keyPressed(KeyEvent.KEYCODE_5);
			break;
		}
		case R.id.six: {
			playTone(6);
			keyPressed(KeyEvent.KEYCODE_6);
			break;
		}
		case R.id.seven: {
			playTone(7);
			keyPressed(KeyEvent.KEYCODE_7);
			break;
		}
		case R.id.eight: {
			playTone(8);
			keyPressed(KeyEvent.KEYCODE_8);
			break;
		}
		case R.id.nine: {
			playTone(9);
			keyPressed(KeyEvent.KEYCODE_9);
			break;
		}

		case R.id.star: {
			// 10 is ToneGenerator.TONE_DTMF_S, the star tone.
			playTone(10);
			keyPressed(KeyEvent.KEYCODE_STAR);
			break;
		}
		case R.id.zero: {
			playTone(0);
			keyPressed(KeyEvent.KEYCODE_0);
			break;
		}
		case R.id.pound: {
			// 11 is ToneGenerator.TONE_DTMF_P, the pound tone.
			playTone(11);
			keyPressed(KeyEvent.KEYCODE_POUND);
			break;
		}
		// 添加 联系人
		case R.id.add_contart: {

			AddContact();
			break;
		}
		// 拨号
		case R.id.start_dial: {
			dialButtonPressed();
			break;
		}
		// 删除
		case R.id.delete_back: {
			// Delete plays no tone; KEYCODE_DEL makes the EditText remove the character before the
			// cursor.
			keyPressed(KeyEvent.KEYCODE_DEL);
			break;
		}
		default:
			break;
		}

	}

	/**
	 * #Method: 拨号 #Description: #Parameters: #Return:
	 */
	void dialButtonPressed() {
		phoneNum = mDigits.getText().toString();
		LocalIpAddress address = new LocalIpAddress();
		// The device's local IP is sent along with the audio request below.
		String ip = address.getLocalIpAddress();
		// 用户没有输入 或本地用户拨号则不拨号
		if (!verifier.verifyMobilePhoneForDial(phoneNum)) {
		} else {
			// Dialing one's own number is caught by comparing the raw digits with the stored user
			// jid.
			if (phoneNum.equals(getSetting().getUserInfo().getJid())) {
				Toast.makeText(this,
						getString(R.string.app_input_myself_phone_number),
						Toast.LENGTH_SHORT).show();
			} else {

				// For example, digits 12345678901 become 12345678901@ followed by the service's
				// server name.
				String userJid = phoneNum + "@"
						+MessagesReceiveService.getserverName();
				
				contact = MessagesReceiveService.dbHelpler
						.findContact(userJid);
				// The lookup result is kept in contact before the insert, so a newly added row
				// still leaves contact null.
				if (contact==null) {
					MessagesReceiveService.dbHelpler.addContactIfNotHave(userJid, "", "0");
				}
				MessagesReceiveService.getUserInfo(userJid, contact);
				// The request is addressed to the jid with the "/wl" resource appended.
				MessagesReceiveService.jni.sendAudioRequest(userJid + "/wl", 8000, 1, ip);
				Intent intent = new Intent(this, WeiCall_DialInterface.class);
				intent.putExtra("diall_num", phoneNum);
				startActivity(intent);
				// Records on the shared application object that a dial was started and to which
				// jid.
				application.setDIAL_TAG(true);
				application.setDial_Jid(userJid);

			}
		}
	}

	/**
	 * #Method: 来电响铃 #Description: #Parameters: #Return:
	 */
	public void startRing() {
		// The isRinging guard keeps a second call from restarting a ring already in progress.
		if (!ringer.isRinging()) {
			ringer.ring(getRingtone());
		}

	}

	/**
	 * #Method: 停止响铃 #Description: #Parameters: #Return:
	 */
	public void stopRing() {
		if (ringer.isRinging()) {
			ringer.stopRing();
		}
	}

	// 获取手机来电铃声
	public String getRingtone() {
		// Falls back to the system default ringtone URI both when the preference is missing and
		// when it holds an empty string.
		String ringtone = prefs.getString("ringtone",
				Settings.System.DEFAULT_RINGTONE_URI.toString());
		if (ringtone == null || TextUtils.isEmpty(ringtone)) {
			ringtone = Settings.System.DEFAULT_RINGTONE_URI.toString();
		}
		return ringtone;
	}

	/*
	 * 播放按键声音
	 */
	void playTone(int tone) {
		// No tone when DTMF is disabled, the ringer is silent or vibrate, or the generator could
		// not be created.
		if (!mDTMFToneEnabled) {
			return;
		}

		// Also do nothing if the phone is in silent mode.
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audioManager.getRingerMode();
		if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
				|| (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
			return;
		}

		synchronized (mToneGeneratorLock) {
			if (mToneGenerator == null) {
				return;
			}

			// Start the new tone (will stop any playing tone)
			mToneGenerator.startTone(tone, TONE_LENGTH_MS);
		}
	}

	// 监听输入未 --快捷键
	private TextWatcher textWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Only a text of exactly 11 characters is looked up; the whole list is scanned, so the
			// last matching entry's name is shown. Any other length clears the name.
			if (s.toString().length() == 11) {// 手机号码长度 设置为11
				for (int i = 0; i < phoneContactList.size(); i++) {
					if (s.toString().equals(
							phoneContactList.get(i).getPhone().toString())) {
						ContactName.setText(phoneContactList.get(i).getName());
					}
				}
			} else {
				ContactName.setText("");
			}

		}

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}
	};

	/**
	 * Handle key presses.
	 */
	private void keyPressed(int keyCode) {
		// Only ACTION_DOWN is sent; the EditText inserts the digit at the cursor as a hardware key
		// would.
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
		mDigits.onKeyDown(keyCode, event);

	}

	/** 添加联系人 */
	private void AddContact() {
		
		// Saved in the field because the have-reg receiver later rebuilds the jid from it.
		content = mDigits.getText().toString();
		if (!verifier.verifyMobilePhoneForDial(content)) {

		} else {
			// 检查网络是否正常连接
			if (MessagesReceiveService.isOnline) {
				if (content.equals(getSetting().getUserInfo().getJid())) {
					Log.i("BaseActivity", getSetting().getUserInfo().getJid());
					Toast.makeText(
							WeiCall_Dial.this,
							getString(R.string.app_input_myself_phone_number),
							Toast.LENGTH_SHORT).show();
					mDigits.requestFocus();
				} else {
					// 构造 消息 问询
					int errcode = MessagesReceiveService.jni.queryUser(content);
					// Code 12 starts a server login and shows no dialog; 0 shows a cancelable
					// progress dialog that the receivers close; any other code shows a failure
					// toast.
					if (errcode == 12) {// 没有登陆
						MessagesReceiveService.loginServer(WeiCall_Dial.this,
								false);
					} else if (errcode == 0) {// 查询成功不关掉
												// 等待服务器
												// 返回消息
						pDialog = ProgressDialog.show(this,null,
								getString(R.string.app_selecting_whether_weiliao_contact),
								true,  true); //进度条
					} else {
						Toast.makeText(this, getString(R.string.app_select_failure),
								Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				Toast.makeText(
						WeiCall_Dial.this,
						getString(R.string.app_offline_not_play),
						Toast.LENGTH_SHORT).show();
				mDigits.requestFocus();
			}
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters both receivers registered in onCreate.
		unregisterTimeOutReceiver(this);
		unregisterHaveRegReceiver(this);
		
	}

	/* 长按点击事件 */
	@Override
	public boolean onLongClick(View view) {
		final Editable digits = mDigits.getText();
		boolean retval = true;
		switch (view.getId()) {
		case R.id.delete_back: {
			// A long press on delete clears the whole number; returning true consumes the press so
			// the single-character delete in onClick does not also run.
			digits.clear();
			break;
		}

		default: {
			retval = false;
			break;
		}
		}
		return retval;
	}
	
	/**
	 * 自己的广播 判断接受自己的联系人
	 */
	private void registerHaveRegReceiver(Context context) {
		try {
			// Listens for the "com.blaze.receivehavereg" action; a registration failure is only
			// printed.
			IntentFilter filter = new IntentFilter("com.blaze.receivehavereg");
			MessagesReceiveService.registerAppReceiver(context, createHaveRegReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private BroadcastReceiver createHaveRegReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// which 1 carries the registration-query result and which 2 the add-buddy result; a
			// missing extra defaults to 0 and matches neither branch.
			int which = intent.getIntExtra("which", 0);
			if (which == 1) {
				boolean exist = intent.getBooleanExtra("isReg", false);
				if(pDialog!=null){
					pDialog.cancel();
				}
				// username comes from the broadcast, while the jid below is rebuilt from the
				// content field.
				final  String username=intent.getStringExtra("username")+"@"+MessagesReceiveService.getserverName();
				if (exist) {
					String jid=content +"@"+MessagesReceiveService.getserverName();
					Contact c=MessagesReceiveService.dbHelpler
					.findContact(jid);
					if (c==null) {
						MessagesReceiveService.dbHelpler.addContactIfNotHave(jid, "", "0");		
					}
					// c can still be null here when the row was just added.
					MessagesReceiveService.getUserInfo(jid, c);
					// Opening the user info screen goes through myHandler with the broadcast's
					// username jid as the payload.
					Message createHaveReg = myHandler.obtainMessage(
							HAVEREG, username);
					createHaveReg.sendToTarget();
				} else {
					
					
					
					DialogInterface.OnClickListener onOkListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DeviceImei deviceImei=new DeviceImei(WeiCall_Dial.this);
							if(deviceImei.isHaveSim()){
								// With a SIM present, the invitation goes to the part of username
								// before "@"; without one, only a toast explains that SMS is
								// unavailable.
								PhoneContactInvitor.invite1(WeiCall_Dial.this,String.valueOf(username.substring(0, username.indexOf("@"))));
							}else{
								Toast.makeText(WeiCall_Dial.this, getString(R.string.sendsmsfuncation), Toast.LENGTH_LONG).show();
							}						
						}
					};
					
					// The dialog offers an SMS invitation; cancel has no listener and just closes
					// it.
					DialogShowingHelper.createDialog((Activity) context,
							getString(R.string.app_added_directly),
							getString(R.string.app_input_phone_not_weiliao_message),
							getString(R.string.app_ok), onOkListener,
							getString(R.string.app_cancel), null).show();
				}

			}
			// Only a toast reports whether adding the buddy succeeded.
			if(which == 2){
				boolean addBuddy=intent.getBooleanExtra("AddBuddy", false);
				if(addBuddy){
					Toast.makeText(WeiCall_Dial.this, getString(R.string.app_success_add_contact),
					Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(WeiCall_Dial.this,
							getString(R.string.app_failure_add_contact), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	private void unregisterHaveRegReceiver(Context context) {
		context.unregisterReceiver(createHaveRegReceiver);
	}

	
	
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HAVEREG:
				// msg.obj is the username jid placed there by the have-reg receiver.
				String jid = (String) msg.obj;
				Intent i = new Intent(WeiCall_Dial.this, userInfoUI.class);
				i.putExtra("userjid", jid);
				i.putExtra("userFrom", "userinfo_from_chatui");
				startActivity(i);
				break;
			}

		}
	};

//后台返回timeout 查询是否有联系人
	private void registerTimeOutReceiver(Context context) {
		try {
			IntentFilter filter = new IntentFilter(
					"timeout_query");
			MessagesReceiveService.registerAppReceiver(context, createTimeOutReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private BroadcastReceiver createTimeOutReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// The dialog is dismissed and a network-error toast shown only when a query has shown
			// a dialog at some point.
			if (pDialog!=null) {
				pDialog.dismiss();
				Toast.makeText(WeiCall_Dial.this, getString(R.string.network_err),
						Toast.LENGTH_SHORT).show();
			}
			
		}
	};

	private void unregisterTimeOutReceiver(Context context) {
		context.unregisterReceiver(createTimeOutReceiver);
	}

}
