/*
 * Settings menu screen: onCreate wires each row of the setting_chooser layout either to a
 * sub-screen or to a confirmation dialog, one for clearing chat history and one for logging out.
 * It also shows or hides a new-version marker through checkNewVersion, which reads the stored
 * update info. That check runs once at creation and again each time a "systemmsg" broadcast
 * reaches systemMsgReceiver. The receiver is registered at the start of onCreate and unregistered
 * in onDestroy, and onResume records this page in MessagesReceiveService's static state.
 */
package com.calvotec.android.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvotec.android.R;
import com.calvotec.android.domain.UpdateInfo;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.sms.EntityListManager;
import com.calvotec.android.util.DialogShowingHelper;
import com.calvotec.android.util.ResolveStr;

public class SettingChooseUI extends BaseActivity{
	
	static final int HAVENEWVERSION = 1001;	
	private Button BackBtn;
	public View selfInfoView;								     //个人信息
	public View noticeSet,voiceSet, blackList,clearChatMsg,modifySet ,aboutWeiLiao;		  //消息通知，语音清晰度，黑名单，清除聊天记录  ,关于位聊
	EntityListManager manager;								    //管理对象
	public boolean  haveNewVersion =false;                     //是否有新版本
	public ImageView newVersionTips;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerSystemMsgFaileReceiver(SettingChooseUI.this);
		// When no nickname is cached, user info is requested from the service first. An errcode of
		// 12 calls loginServer, and the screen is built whatever the result.
		if(setting.getUserInfo().getNickname() == null){
			int errcode = MessagesReceiveService.getUserInfo("", null);
			if(errcode == 12){
				MessagesReceiveService.loginServer(this,false);
			}
			Log.i("BaseActivity", "errcode="+errcode);
		}
		setContentView(R.layout.setting_chooser);
		((TextView) findViewById(R.id.title_text)).setText(getString(R.string.main_setting));
		BackBtn = (Button) findViewById(R.id.info_back_bt);
		((Button) findViewById(R.id.info_save)).setVisibility(View.GONE);
		manager = EntityListManager.initDefaultEntityListManage(this);
		// newVersionTips must be looked up before checkNewVersion runs, because that method sets
		// its visibility directly.
		newVersionTips = (ImageView) findViewById(R.id.newVersionTips);
		//判断是否有新版本
		checkNewVersion();
		selfInfoView =findViewById(R.id.selfInfo);
		selfInfoView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent =new Intent(SettingChooseUI.this,userInfoSetUI.class);
				// The comeFrom extra tells userInfoSetUI which screen opened it, using its
				// FROM_SettingChooseUI constant.
				intent.putExtra("comeFrom", userInfoSetUI.FROM_SettingChooseUI);
				startActivity(intent);
			}
		});
		
		BackBtn .setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		
		noticeSet = findViewById(R.id.noticeSet);
		noticeSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent =new Intent(SettingChooseUI.this,NotificationSettingUI.class);
				startActivity(intent);
			}
		});	
		
		voiceSet = findViewById(R.id.voiceSet);
		voiceSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent =new Intent(SettingChooseUI.this,SettingVoiceUI.class);
				startActivity(intent);
			}
		});	
		
		blackList = findViewById(R.id.blackList);
		blackList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent =new Intent(SettingChooseUI.this,BlacklistUI.class);
				startActivity(intent);
			}
		});		
		aboutWeiLiao = findViewById(R.id.aboutWeiLiao);
		aboutWeiLiao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent =new Intent(SettingChooseUI.this,AboutWeiliaoUI.class);
				startActivity(intent);
			}
		});	
		clearChatMsg =findViewById(R.id.clearChatMsg);
		clearChatMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the positive button does the clearing; the cancel button gets a null
				// listener, so it just closes the dialog.
				Dialog clearMsgDialog = DialogShowingHelper.createDialog(SettingChooseUI.this, getString(R.string.settings_clearMsg), getString(R.string.settings_clear_message), getString(R.string.clear_btn), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// After all stored chat entities are wiped, the unread count on the main
						// tabs is recomputed and posted notifications are cancelled, so the shown
						// counts match the emptied store.
						manager.clearAll();
						MainTabUI.updateUnreadMsgCnt(SettingChooseUI.this);
						if(MessagesReceiveService.notifySender.mNotificationManager != null){
							MessagesReceiveService.notifySender.mNotificationManager.cancelAll();
						}
					}
				},getString(R.string.app_cancel),null);
				clearMsgDialog.show();
			}
		});
		
		modifySet = findViewById(R.id.modify_passworld);
		modifySet.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(SettingChooseUI.this,ModifiPassworld.class);
				startActivity(intent);
			}
		});
		
		View loginout = findViewById(R.id.login_out);
		loginout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog logoutDialog = DialogShowingHelper.createDialog(SettingChooseUI.this, getString(R.string.settings_logout), getString(R.string.settings_logout_empty_message), getString(R.string.app_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Logout clears the cached user info, resets the room-name flag and
						// download size, logs out in the native layer and calls stopServer. It
						// then cancels notifications and ends the process, so nothing after these
						// lines runs.
						getSetting().clearUserInfo();
						getSetting().setGotRoomName(false);
						getSetting().resetDownloadSize();
						MessagesReceiveService.jni.logout();
						stopServer();
						if(MessagesReceiveService.notifySender.mNotificationManager != null){
							MessagesReceiveService.notifySender.mNotificationManager.cancelAll();
						}
						android.os.Process.killProcess(android.os.Process.myPid());
						System.exit(0);
					}
				},getString(R.string.app_cancel), null);
				logoutDialog.show();
			}
		});
	}

	/**
	 * Builds a brace-wrapped string from the stored enforce flag, version and update URL and lets
	 * ResolveStr judge it. The marker is visible only when isUpdateInfo returns true; it is hidden
	 * when there is no stored record.
	 */
	public void checkNewVersion(){
		UpdateInfo info = new UpdateInfo();
		info = publicDB.quryUpdateInfo();
		publicDB.close();
		if(info != null){
			String jsonstr = "{update: "+info.getEnforce()+","+info.getVersion()+","+info.getUpdateUrl()+"}";
			ResolveStr rstr = new ResolveStr(jsonstr,this);
			if(rstr.isUpdateInfo()){
				newVersionTips.setVisibility(View.VISIBLE);            //有新版本
			}else{
				newVersionTips.setVisibility(View.GONE);               //没有新版本				
			}
		}else{
			newVersionTips.setVisibility(View.GONE); 
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onCreate, so broadcasts stop calling checkNewVersion
		// once the screen is gone.
		unregisterReceiver(systemMsgReceiver);	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MessagesReceiveService.nowPage = MessagesReceiveService.settingChooseUIPage;
		MessagesReceiveService.contactListSort = true;
	}
	/**
	 * 监听广播-查看是否有新版本
	 * @param context
	 */
	public void registerSystemMsgFaileReceiver(Context context){
		// Only the "systemmsg" action is accepted, and registration goes through
		// MessagesReceiveService.registerAppReceiver rather than the activity itself.
		IntentFilter taskReceiverFilter = new IntentFilter();
		taskReceiverFilter.addAction("systemmsg");
		MessagesReceiveService.registerAppReceiver(context, systemMsgReceiver, taskReceiverFilter);
	}

	/**
	 * Any "systemmsg" broadcast re-runs checkNewVersion, so the marker updates while this screen
	 * is open; the intent's contents are not read.
	 */
	public BroadcastReceiver systemMsgReceiver =new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			checkNewVersion();
		}
	};
}
