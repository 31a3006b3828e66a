/*
 * Shows the incoming voice-call screen for the caller whose jid arrives in the launching intent,
 * and rings until the call is accepted, declined or ended from outside. Accepting stops the ringer
 * and asks MessagesReceiveService.jni to accept the request. Only a status of 0 opens
 * WeiCall_DialInterface. The decline button, Home, a second Back press and a regular phone call
 * broadcast all go through declineAudioRequest. It records a history entry, declines through jni
 * and posts a missed-call notification. A hang-up broadcast records the same history and
 * notification, then finishes. Contact-change broadcasts pass through myHandler to redraw the
 * caller details. The three receivers are registered in onCreate and unregistered in onDestroy.
 */
package com.calvotec.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvotec.android.R;
import com.calvotec.android.domain.Contact;
import com.calvotec.android.domain.PhoneContact;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.sms.PhoneNotificatiion;
import com.calvotec.android.util.CheckPhone;
import com.calvotec.android.util.IOOperationUtil;
import com.calvotec.android.util.LocalIpAddress;
import com.calvotec.phone.DeclineAudioReason;
import com.calvotec.phone.RestoreMobilePhoneSetting;
import com.calvotec.phone.Ringer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

//语音来电界面
public class WeiCall_dialReceiverCVoice extends BaseActivity implements View.OnClickListener{
	
	private Button AcceptAudioBtn;//接听语音请求
	private Button RefuseAudioBtn;//拒绝语音请求
	/**
	 * True during the two-second window after a first Back press, when a second press declines the
	 * call. It is static, so onDestroy resets it for the next screen.
	 */
	private static Boolean isExit = false;
	/**
	 * Makes sure only one reset task is scheduled per Back window, even when Back is pressed again
	 * before the flags clear.
	 */
	private static Boolean hasTask = false;
	private PhoneNotificatiion notificatiion;
	private RestoreMobilePhoneSetting phoneSetting;
	private String jid;
	private TextView textFirst;
	private TextView textTitle;
	private TextView numberText;
	/**
	 * Set to true when the call is accepted and readable from other classes. This class never sets
	 * it back to false.
	 */
	public static boolean calling = false;
	private ImageView avatar;
	private TextView nickName;
	private LinearLayout layout;
	private TextView city;
	private LinearLayout titleLayout;
	/**
	 * Holds the caller avatar after it has been rounded, ready to wrap in a BitmapDrawable.
	 */
	private Bitmap tempBMP;
	private Ringer ringer;
	private SharedPreferences prefs;
	private MyApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weicall_dialreceivecrvoice);
		// The getUnlock done here is paired with releaseUnlock in onStop.
		phoneSetting=new RestoreMobilePhoneSetting(this);
		phoneSetting.getUnlock();
		// The jid must contain "@". CallHistory and the decline paths use the part before it, so
		// "12345@server" gives "12345", and a jid without "@" makes substring throw.
		jid=getIntent().getStringExtra("jid");//来电方jid
		AcceptAudioBtn = (Button)findViewById(R.id.weicall_first_btn);
		RefuseAudioBtn = (Button)findViewById(R.id.weicall_seconde_btn);
		AcceptAudioBtn.setText(getString(R.string.weicall_dial_connect));
		RefuseAudioBtn.setText(getString(R.string.weicall_dial_hangup));
		AcceptAudioBtn.setBackgroundResource(R.drawable.userinfomore_add_btn);
		layout = (LinearLayout)findViewById(R.id.dial_linearLayout2);
		layout = (LinearLayout)findViewById(R.id.dial_statu_linear);
		textFirst = (TextView)findViewById(R.id.dialvoice_firsttext);
		textFirst.setText(getString(R.string.weicall_dial_voice_come));
		AcceptAudioBtn.setText(getString(R.string.weicall_dial_connect));
		RefuseAudioBtn.setText(getString(R.string.weicall_dial_hangup));
		avatar = (ImageView)findViewById(R.id.weicall_headphoto);
		titleLayout = (LinearLayout)findViewById(R.id.dial_title_layout);
		numberText = (TextView)findViewById(R.id.dial_connect_title_num);
		textTitle = (TextView)findViewById(R.id.dial_connect_title);
		nickName = (TextView)findViewById(R.id.dialreceiver_nickname);
		city = (TextView)findViewById(R.id.dialvoice_area);
		// By this point layout refers to dial_statu_linear, which stays hidden while the call is
		// only ringing.
		layout.setVisibility(View.GONE);
		AcceptAudioBtn.setOnClickListener(this);
		RefuseAudioBtn.setOnClickListener(this);
		ringer = new Ringer(this);
		notificatiion = new PhoneNotificatiion(this);
		registerDialReceiverHandleHangUp(this);//注册handleHangUp广播
		registerNewCommonPhoneComing(this);//注册广播，来电处理
		registerContactInfo(this);//注册广播，更新用户信息
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		application = (MyApplication)getApplication();
		// DIAL_TAG stays true while this screen handles the call. declineAudioRequest and the
		// hang-up receiver set it back to false.
		application.setDIAL_TAG(true);
		startRing();//开始振铃。
		init();//初始话布局
	}
	@Override
	protected void onStop() {
		super.onStop();
		phoneSetting.releaseUnlock();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterHandleHangUp(this);
		unregisterContactInfo(this);
		unregisterNewCommonPhoneComing(this);
		stopRing();
		// Cancelling the timer drops any pending reset task. The static flags are then cleared by
		// hand, because that task will no longer run.
		tExit.cancel();
		isExit = false;
		hasTask = false;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Home reaches this method only because onAttachedToWindow changes the window type.
		if (KeyEvent.KEYCODE_HOME == keyCode) {//Home键
			/**处理通话**/
			declineAudioRequest();//中断通话
			handled = true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode && KeyEvent.ACTION_DOWN == event.getAction()) {//退出键
			// On the first press a toast is shown and the flags reset 2000 ms later. A press at
			// 1.5 s declines the call, while a press at 2.5 s only shows the toast again.
			if (!isExit) {//是否退出
				isExit = true;
				Toast.makeText(this, getString(R.string.weicall_double_click_decliceaudio), Toast.LENGTH_SHORT).show();
				/* 再按一次退出程序 */
				// 保证task在有效时间里只添加一次
				if (!hasTask) {
					if (null != task) {
						hasTask = true;
						// 每次调度新的TimerTask，同一个TimerTask不能重复调度
						tExit.schedule(new TimerTask() {
							@Override
							public void run() {
								task.run();
							}
						}, 2000);// 要执行的任务，过多久后执行，毫秒为单位
					}
				}
			} else {
				declineAudioRequest();//中断通话
			}
			handled = true; // 点击两次都是消费掉事件
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	// 两秒后重置退出状态
	Timer tExit = new Timer();
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			isExit = false; // 取消退出
			hasTask = false;
			task.cancel(); // 将原任务从队列中移除
		}
	};
	@Override
	public void onAttachedToWindow() {// 设置窗口类型，使onKeyDown能收到Home键
		getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
		super.onAttachedToWindow();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.weicall_first_btn:  {//接受请求
			// The ringer is stopped before the native accept so it does not keep sounding while
			// the call connects.
			stopRing();
			LocalIpAddress loadIP = new LocalIpAddress();//得到本地IP
			String localIp = loadIP.getLocalIpAddress();
			calling = true;
			MessagesReceiveService.dbHelpler.findContact(jid);
			// The native layer gets the jid with "/wl" appended, plus the local IP. Any status
			// other than 0 leaves this screen open, with the ringer already stopped and calling
			// already true.
			int statu = MessagesReceiveService.jni.acceptAudioRequest(jid+"/wl",8000,1,localIp);//后台处理
			if (statu == 0) {
				Intent i = new Intent(this, WeiCall_DialInterface.class);
                i.putExtra("diall_num", jid);
				startActivity(i);
				WeiCall_dialReceiverCVoice.this.finish();
			}
		}
			break;
		case R.id.weicall_seconde_btn://拒绝请求
			declineAudioRequest();
			break;
		}
	}
	public void init() {
		initView();
	}
	public void initView() {
		// An alpha of 40 out of 255 makes the title background mostly transparent.
		titleLayout.getBackground().setAlpha(40);
		Contact contact = MessagesReceiveService.dbHelpler.findContact(jid);
		// getView draws from the local record right away, and createContactInfo redraws whenever a
		// contact-change broadcast arrives.
		MessagesReceiveService.getUserInfo(jid,contact);
		getView(contact);
	}
	private void getView(Contact contact) {
		// With a null contact, nothing below runs and the views keep their layout defaults.
		String showNum = CheckPhone.getScreenNum(contact);
		textTitle.setVisibility(View.GONE);
		if(contact != null){
			if(contact.getVcard().getNickname() != null)
			nickName.setText(contact.getVcard().getNickname());
			if(contact.getCity() != null)
				city.setText(contact.getProvince()+"  "+contact.getCity());
			numberText.setPadding(118,8,0,0);
			numberText.setText(showNum);
			String avatar_dir = contact.getVcard().getAvatar();
			// The stored avatar path is used only when it is non-empty and the file exists.
			// Otherwise default_avatar_top is used, and both are rounded the same way.
			if (avatar_dir != null && !avatar_dir.equals("") && new File(avatar_dir).exists()){//如有头像
				tempBMP = BitmapFactory.decodeFile(avatar_dir);
				tempBMP = IOOperationUtil.getRoundedCornerBitmap(tempBMP,this);
			}
			else{
				tempBMP = BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar_top);
				tempBMP = IOOperationUtil.getRoundedCornerBitmap(tempBMP,this);
			}
			BitmapDrawable bmd = new BitmapDrawable(tempBMP);
			bmd.setBounds(0, 0, tempBMP.getWidth(), tempBMP.getHeight());
			avatar.setImageDrawable(bmd);
		}
	}
	/**
	 * Reached from the decline button, Home, a second Back press and a regular incoming call.
	 * Ringing stops first, then history is recorded, the request is declined natively, DIAL_TAG is
	 * cleared, the screen closes and the missed-call notification is posted.
	 */
	private void declineAudioRequest() {
			stopRing();
			Contact contact = MessagesReceiveService.dbHelpler.findContact(jid);//先查询，然后存
			if(contact == null) {
				// An unknown caller gets a placeholder contact row, and the user part of the jid
				// serves as the history name.
				MessagesReceiveService.dbHelpler.addContactIfNotHave(jid,"","0");
				CallHistory(3,jid.substring(0, jid.indexOf("@")),"");
			}else{
				CallHistory(3,contact.getVcard().getNickname(),contact.getVcard().getAvatar());
			}
			MessagesReceiveService.jni.declineAudioRequest(jid+"/wl", DeclineAudioReason.NOREASON);//拒绝语音请求
			application.setDIAL_TAG(false);
			// The contact is looked up again so getScreenNum can see a row added just above.
			contact = MessagesReceiveService.dbHelpler.findContact(jid);
			back();
			String num = CheckPhone.getScreenNum(contact);
			notificatiion.showNotification("未接电话", num);
			notificatiion.callNotification();
	}
	public void startRing() {
		// The ringer only starts when it is not already ringing, so repeat calls do not restart
		// the tone.
		if (!ringer.isRinging()) {
				ringer.ring(getRingtone());
		}
	}
	public void stopRing() {
		if (ringer.isRinging()) {
			ringer.stopRing();
		}
	}
	public String getRingtone() {
		// The "ringtone" preference falls back to the system default ringtone URI when the key is
		// missing or its value is an empty string.
		String ringtone = prefs.getString("ringtone",
				Settings.System.DEFAULT_RINGTONE_URI.toString());
		if (null == ringtone || TextUtils.isEmpty(ringtone)) {
			ringtone = Settings.System.DEFAULT_RINGTONE_URI.toString();
		}
		return ringtone;
	}
	/**
	 * Built as a field while the activity is constructed, so it runs on the main looper.
	 * Broadcasts post a Contact here so getView updates the views on that thread.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
		switch (msg.what) {
			case UPDATEINFO:
				Contact contact = (Contact)msg.obj;
				getView(contact);
				break;
			default:
				break ;
			}
		};
	};
	/**
	 * Handles "com.blazevedio.dial_receiver_handleHangup" by recording history, notifying and
	 * finishing. It makes no jni decline call, and the ringer stops in onDestroy.
	 */
	private BroadcastReceiver HandldeHangUp = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Contact contact2 = MessagesReceiveService.dbHelpler.findContact(jid);//先查询，然后存
			if(contact2 == null) {
				MessagesReceiveService.dbHelpler.addContactIfNotHave(jid,"","0");
				CallHistory(3,jid.substring(0, jid.indexOf("@")),"");
			}else{
				CallHistory(3,contact2.getVcard().getNickname(),contact2.getVcard().getAvatar());
			}
			/**处理通话**/
			Contact contact = MessagesReceiveService.dbHelpler.findContact(jid);
			String num = CheckPhone.getScreenNum(contact);
			notificatiion.showNotification("未接电话", num);
			notificatiion.callNotification();
			application.setDIAL_TAG(false);
			finish();
		}
	};
	private static final int UPDATEINFO = 10000;
	private BroadcastReceiver createContactInfo = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String fromWhere = intent.getStringExtra("fromWhere");
			// Intents with no fromWhere extra, or with "handlerUserinfo", are handled. Any other
			// value is ignored.
			if(fromWhere == null || fromWhere.equals("handlerUserinfo")) {
				String avatar = intent.getStringExtra("avatar");
				String nickname = intent.getStringExtra("nickname");
				String city =  intent.getStringExtra("city");;
				String provice = intent.getStringExtra("province");;
				String jid = intent.getStringExtra("jid");
				Contact contact = new Contact();
				contact.setNickname(nickname);
				contact.getVcard().setAvatar(avatar);
				contact.setUserJID(jid);
				contact.setProvince(provice);
				contact.setCity(city);
				
		          // 生成一个消息对象，并添加消息内容
				Message msg = myHandler.obtainMessage(UPDATEINFO,contact);
	          
	          // 发送这个消息到消息队列中
	          msg.sendToTarget();
          }
       }
      };
    /**
     * A regular phone call declines the pending voice request.
     */
    private BroadcastReceiver NewCommonPhoneComing = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
    	 //有普通来电时拒绝语音请求
    	  declineAudioRequest();
		}
	};
	private void registerDialReceiverHandleHangUp(Context context) {
		IntentFilter f = new IntentFilter(
				"com.blazevedio.dial_receiver_handleHangup");
		MessagesReceiveService.registerAppReceiver(context, HandldeHangUp, f);
	}
	private void unRegisterHandleHangUp(Context context){
		context.unregisterReceiver(HandldeHangUp);
	}
	private void registerContactInfo(Context context){
    	try {
    		IntentFilter f = new IntentFilter("com.blaze.receivecontactchange");
    		MessagesReceiveService.registerAppReceiver(context, createContactInfo, f);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
	private void unregisterContactInfo(Context context){
		context.unregisterReceiver(createContactInfo);
	}
    private void registerNewCommonPhoneComing(Context context) {
		try {
			IntentFilter f = new IntentFilter("phonestatereceiver.incoming_number");
			MessagesReceiveService.registerAppReceiver(context, NewCommonPhoneComing, f);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    private void unregisterNewCommonPhoneComing(Context context){
    	context.unregisterReceiver(NewCommonPhoneComing);
    }
    /**
     * Builds a history entry: the number is the user part of the jid, the history type is 1 and
     * the time is the current millis. The entry is appended to a copy of the application's list,
     * and that list starts empty when the application's is null. It is also inserted into the
     * database.
     */
    private void CallHistory(int Type,String userName,String avator){
    	PhoneContact phoneCon = new PhoneContact();
    	phoneCon.setPhone_type(Type);
		phoneCon.setPhone(jid.substring(0, jid.indexOf("@")));
		phoneCon.setName(userName);
		phoneCon.setHistory_type(1);
		phoneCon.setPhone_time(System.currentTimeMillis());
		phoneCon.setAvatar(avator);
		List<PhoneContact> phoneContact_list = new ArrayList<PhoneContact>();
		if(application.getContactHistory() != null)
			phoneContact_list.addAll(application.getContactHistory());
			phoneContact_list.add(phoneCon);
			application.setContactHistory(phoneContact_list);
			MessagesReceiveService.dbHelpler.insertContactData(phoneCon);
    }
}
