package com.calvotec.android.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.calvotec.android.NDK.IEventHandler;
import com.calvotec.android.NDK.Jni;
import com.calvotec.android.NDK.LoginError;
import com.calvotec.android.R;
import com.calvotec.android.activity.MyApplication;
import com.calvotec.android.activity.WeiCall_dialReceiverCVoice;
import com.calvotec.android.activity.userInfoSetUI;
import com.calvotec.android.domain.ChatMessage;
import com.calvotec.android.domain.ChatRoom;
import com.calvotec.android.domain.Contact;
import com.calvotec.android.domain.Entity;
import com.calvotec.android.domain.OfflineFileInfo;
import com.calvotec.android.domain.PhoneContact;
import com.calvotec.android.domain.PhotoInfo;
import com.calvotec.android.domain.RecvFileInfo;
import com.calvotec.android.domain.RoomInfo;
import com.calvotec.android.domain.UpdateInfo;
import com.calvotec.android.domain.UserInfo;
import com.calvotec.android.domain.WLChatRoom;
import com.calvotec.android.receiver.PhoneStateReceiver;
import com.calvotec.android.sms.ChatMessageCreatorHelper;
import com.calvotec.android.sms.MessageReceiver;
import com.calvotec.android.sms.NotificationSender;
import com.calvotec.android.sms.PhoneContactManager;
import com.calvotec.android.sms.PhoneNotificatiion;
import com.calvotec.android.storage.DBPersistentHelper;
import com.calvotec.android.storage.PublicDBPersistentHelper;
import com.calvotec.android.storage.SPSetting;
import com.calvotec.android.util.CheckNetState;
import com.calvotec.android.util.CheckPhone;
import com.calvotec.android.util.CheckSysMsg;
import com.calvotec.android.util.DateParser;
import com.calvotec.android.util.DeviceImei;
import com.calvotec.android.util.FileDeskAllocator;
import com.calvotec.android.util.InfoParser;
import com.calvotec.android.util.LEDnotifyLight;
import com.calvotec.android.util.NowVersion;
import com.calvotec.android.util.ResolveStr;
import com.calvotec.android.util.UtcToLocal;
import com.calvotec.phone.DeclineAudioReason;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MessagesReceiveService extends Service {


	/**
	 * Cached MyApplication; set lazily in handleLogin and in createChatGroupReceiver, and read by
	 * the incoming-call receiver and CallHistory.
	 */
	private MyApplication application;
	private WLChatRoom appChatRoom;
	/**
	 * JIDs of the contacts picked for a new group. createChatGroupReceiver fills it before calling
	 * jni.createMUCRoom, and handleMUCRoomCreation reads it when the native side reports the new
	 * room, so the two must run in that order.
	 */
	private ArrayList<String> mContacts;
	/**
	 * Notification light helper: unreadMessageReceiver schedules it and LockScreenReceiver
	 * destroys it when the screen turns back on.
	 */
	public LEDnotifyLight dnotifyLight;
	public CheckNetState cn;
	
	static {
		// Static initializers run in textual order, so this load happens before the static jni
		// field below constructs its Jni object.
		System.loadLibrary("gloox");
	}

	/**
	 * Periodic room-join timer created by handleMUCRooms; cancelled on disconnect, when every
	 * pending room has been joined, and in onDestroy.
	 */
	public Timer JoinMucTimer;

	protected static final String TAG = "MessagesReceiveService";
	protected volatile MessageReceiver messageReceiver = null;
	/**
	 * Message codes for myHandler. DECSERVERSUC carries one comma-joined String, while the login,
	 * register and set-password codes carry a String[] whose field order each case unpacks by
	 * index.
	 */
	public static final int DECSERVERSUC = 1000;
	public static final int DECSERVERSUC_LOGIN = 1001;
	private static final int DECESERVERSUC_REGISTER = 1002;
	private static final int DECSERVERSUC_SETPASSWORLD = 1003;
	/**
	 * Intent action strings sent or received by this service; a receiver must register for the
	 * identical string value, so renaming a constant is safe but changing its text is not.
	 */
	public static final String RECEIVE_NEWMSG = "com.blaze.receivenewmsg";
	public static final String ISCONNECTING = "com.blaze.isconnecting";
	public static final String ADDBODDYTIMEOUT = "com.blaze.addboddyTimeout";
	public static final String LOGINTIMEOUT = "com.blaze.logintimeout";
	public static final String ADD_CONTACTS = "com.blaze.addcontacts";
	public static final String ADD_CHATROOM_SUCCED = "com.blaze.addchatroomsucced";
	public static final String REMOVE_CONTACTS = "com.blaze.removecontacts";
	public static final String SENDFILEFAIL = "sendFileFail";
	public static final String SENDFILEFAIL_MUC = "sendFileFail_NUC";
	public static final String SENDIMAGEPROGRESS = "sendImageProgress";
	public static final String SENDIMAGEPROGRESS_MUC = "sendImageProgress_muc";
	public static final String RECEIVEFILEERROR = "com.blaze.receiveFileError";
	public static final String RECEIVE_RESETMSGCOUNT="com.blaze.resetmsgcount";
	public static final String RECEIVE_CONTACTCHANGE = "com.blaze.receivecontactchange";
	public static final String RECEIVE_STATUS_CHANGE = "com.blaze.receivestatuschange";
	public static final String RECEIVE_VIBRATE_NEWMSG = "com.blaze.receive_vibrate";
	public static final String RECEIVE_HAVEREG = "com.blaze.receivehavereg";
	/**
	 * Permission passed to registerAppReceiver on devices older than Android 13 so that only
	 * holders of it can deliver to the app's receivers.
	 */
	public static final String APP_BROADCAST_PERMISSION = "com.calvotec.android.permission.APP_BROADCAST";
	public static final String RECEIVE_INVITION = "com.blaze.receiveinvition";
	public static final String RECEIVE_ORGIMAGE = "receive_orgImage";
	public static final String PCONTACT_CHANGE = "pcontact_change";
	public static final String PRESENCECHANGE="presence_changed";
	public static final String RECEIVE_NOCONTACT="com.blaze.receivenocontact";
	public static final String NOCONTACT_SERVER="com.blaze.nocontact_server";
	public static final String RECEIVE_MSGCOUNTCHANGE="com.blaze.msgcountchange";
	public static final String RECEIVE_STATUS_EDITMSG="com.blaze.receivestatuseditmsg";
	public static final String RECEIVE_STATUS_EDITMSGSTOP="com.blaze.receivestatuseditmsgStop";
	public static final String FINISH_CREATE_CHAT_GROUP_ACTION = "com.blazevedio.create.chatgroup.result";
	public static final String CHAT_ROOM_MEMBER_LEFT = "chat_room_member_left";
	public static final String CHAT_ROOM_MEMBER_JOIN = "chat_room_member_join";
	public static final String STOP_ACTIVATEDTIMER = "com.blaze.stop.activated";
	public static final String AGAIN_ACTIVATED = "com.blaze.againactivatedtime";
	public static final String FIND_HISTORY_MESSAGE = "com.blaze.findmessage";
	public static final String GET_SERVERTIME_FORGETHISTORYMESSAGE = "com.blaze.getservertime_historymessage";
	public static final String RECEIVE_SYSTEMMSG="systemmsg";
	public static final String NEW_MESSAGE_ACTION = "com.blazevedio.message";
	public static final String NEW_STATE_ACTION = "com.blazevedio.state";
	public static final String MESSAGE_SEND_ERROR = "com.blazevedio.error";
	public static final String QUERY_ONLINE_USER = "com.blazevedio.QUERYONLINEUSER";
	public static final String ONLINEQUERYTIMEOUT = "timeout_onlinequery";
	public static final String LOGIN_SUCCES = "login_sucess";
	public static final String LOGIN_FAILE = "login_faile";
	public static final String LOGIN_ERROR = "login_error";
	public static final String LOGIN_GET_CONNET_INFORMATION = "login_getconnect_info";
	public static final String NET_ERROR = "net_error";
	public static final String RECEIVE_NEWFILE = "com.blaze.receivenewfile";
	public static final String HAVERECEIVEFILE = "com.blaze.havereceivefile";
	public static final String SENDMESSAGE_RESULT = "com.blaze.sendMessageResult";
	public static final String OPTION="option";
	public static final String NOT_READ="not_read";
	public static final String READ="read";
	public static final String RECEIVE_AUTHCODE="com.blaze.authcode";
	public static final String RECEIVE_AUTHCODEERROR = "com.blaze.authcodeerror";
	public static final String QUERYTIMEOUT="timeout_query";
	public static final String AUTHCODETIMEOUT="timeout_authcode";
	public static final String UPLOADING_USERIMAGE_PROGRESS="com.blazevedio.upload_progress";
	public static final String UPLOADING_USERIMAGE_FAIL="com.blazevedio.USERIAMGE.FAIL";
	public static final String RECEIVERPHOTOSUCCED="com.blaze.receiverPhotosucced";
	public static final String DELETEPHOTO_RESULT="com.blazevedio.delete_photo";
	public static final String RECEIVE_ROOMMENBERS="com.blaze.getroommenbers";
	public static final String TALK = "talk";
	public static final String REMOTELOGIN="remoteLogin";
	/**
	 * 获取当前用户信息
	 * */
	public static final String RECEIVE_SELFINFO = "com.blaze.receiveselfinfo";
	public static final String RECEIVER_USERIMAGE_PROGRESS="com.blazevedio.receiver_progress";
	/**
	 * 打电话所用的广播
	 * */
	public static final String DIAL_CURRENT_VOICE_CONNECTION = "com.blazevedio.dial_cuvoice_connection";
	public static final String DIAL_RECEIVER_SEND_VOICEDATA = "com.blazevedio.dial_receiver_send_voicedata";
	public static final String DIAL_USERRECEIVER_CURRENT_VOICE_REQUSET = "com.blazevedio.dial_userrequsetcuvoice";
	public static final String DIAL_RECEIVER_DECLINEAUDIOREQUEST = "com.blazevedio.dial_declineaudiorequest";
	public static final String DIAL_RECEIVER_HANDLEHANGUP = "com.blazevedio.dial_receiver_handleHangup";
	public static final String DIAL_SENDVOICE_USER_NOTONLINE = "com.blazevedio.dial.usernotonline";
	public static final String DIAL_JINGLEERROR="com.blazevedio.dial_jineleerror";
	public static final String DIAL_HANDLEIIEGAUSER="com.blazevedio.handleiiegauser";
	public static final String DIAL_HANDE_USERLOWERVERSION="com.blazevedio.dial_heandeuserlowerversion";
	public static final String DIAL_DIALING_NEWINCOMING="com.blazevedio.dial_newincoming";
	public static final String DIAL_RECEICER_CURRENT_VOICEASK="com.blazevedio.receiver_cuvoice";
	public static final String REGISTER_ACCOUT_SUCCESS = "com.blazevedio.register_accout_success";
	public static final String REGISTER_ACCOUT_FAIL = "com.blazevedio.register_accout_fail";
	public static final String REGISTER_ACCOUT_HASEXIT = "com.blazevedio.register_accout_hasexit";
	public static final String SETPASSWORLD_SUCCE = "com.blazevedio.set_passworld_succe";
	public static final String SETPASSWORLD_FAILED = "com.blazevedio.set_passworld_faile";
	public static final String SETPASSWORLD_SUCCED_YET = "com.blazevedio.set_passworld_succed";
	public static final String SETPASSWORLD_NEED = "com.blazevedio.set_passworld_need";
	public static final String HANDLEPASSWORLD = "com.blazevedio.handlepassworld";
	public static final String FINDPASSWORLD_INVALIDUSE = "com.blazevedio.handleinvaliduse";
	//获取服务器名称
	public static List<String> ServerNames=null;
	/**
	 * The single native bridge used by every static helper and every handler in this service.
	 */
	public static Jni jni = new Jni();
	public static String loginServerName;
	/**
	 * Set true by handleLogin and false by handleDisconnect; task3 only triggers a login when this
	 * is false.
	 */
	public static boolean isOnline = false;
	/**
	 * loginServer starts a connection only while this is false; the disconnect handlers and
	 * failure paths clear it.
	 */
	public static boolean isconnecting = false;
	/**
	 * Subject applied to the next room created, through jni.setMUCRoomSubject in
	 * handleMUCRoomCreation.
	 */
	public static String updateSubject = "";
	/**
	 * Callback object handed to jni.recv and jni.send on every poll; checkNewVersion does nothing
	 * while it is null.
	 */
	public static IEventHandler eventHandler;
	/**
	 * Per-user database helper, created on the first handleLogin for lognName and then read by the
	 * handlers and by the static helpers such as getUserInfo and addFriend.
	 */
	public static DBPersistentHelper dbHelpler;
	public PhoneContactManager phoneContactManager;

	private Timer timershow;
	private TimerTask timershowTask;
	/**
	 * Countdown in 100 ms ticks for acitviteReceiver: 1800 ticks make 180 000 ms, so the countdown
	 * lasts three minutes.
	 */
	private int time_show=1800;
	/**
	 * Runs the keep-alive task every 60 s.
	 */
	private Timer timer;
	/**
	 * Runs task3, the 30 ms native receive/send pump.
	 */
	private Timer timer3;
	/**
	 * Guards one registration of unreadMessageReceiver on the first screen-off and its
	 * unregistration in onDestroy.
	 */
	private boolean unreadMessageRegistered = false;
	

	/**
	 * Cleared when the app moves to the background and set again by createRecMsgReceiver; task3
	 * reconnects only while this is true.
	 */
	public static boolean disconnectionISReconnect=true;
	
	public List<PhoneContact> phoneContactList;
	
	/**
	 * Maps a JID to "0" while its latest roster presence is 0; other presence values remove the
	 * entry, and handleLogin clears the map.
	 */
	public static HashMap<String, String> rtPresence = new HashMap<String, String>();
	/**
	 * Last message status code per JID; codes 2, 5 and 6 are not recorded here.
	 */
	public static HashMap<String, String> msgStatus = new HashMap<String, String>();
	/**
	 * handleAddBuddy removes the "noContact" key as soon as any buddy is added.
	 */
	public static HashMap<String, String> noContact = new HashMap<String, String>();

	public static NotificationSender notifySender;
	/**
	 * JID of the conversation currently open, or "" when none; incoming items from this JID do not
	 * raise unread counts, and task3 only sends the reset broadcast while it is "".
	 */
	public static String chattingJid = "";
	public static boolean isResetCount = false; 
	/**
	 * Auth-code attempts on the current server; reGetAuth allows one retry before
	 * changeSvrToGetAuth moves to the next server and resets it to 0.
	 */
	public static int reconnTimes = 0;
	/**
	 * Index into ServerNames of the server currently in use; advanced by changeServer,
	 * changeSvrToGetAuth and login timeouts, and wrapped back to 0 past the end.
	 */
	public static int serverNo=0;
	/**
	 * Set by the keep-alive task once saved credentials exist; decides whether a login timeout
	 * retries or reports LOGINTIMEOUT, and whether task3 may reconnect.
	 */
	public static boolean haveLogin=false;
	/**
	 * Credentials used by loginServer; the keep-alive task fills them from saved settings when
	 * either is null.
	 */
	public static String lognName;
	public static String loginPassword;
	public static PublicDBPersistentHelper publicDB;
	public static String rooName;
	public static String localCityChattingName;
	public static boolean isFirstGetUserInfo = true;
	/**
	 * Set when the server reports ConnConflictError; loginServer returns at once while it is true.
	 */
	public static boolean isConnConflictError = false;
	/**
	 * Reset to 0 when every server has failed to hand out an auth code.
	 */
	public static long lastActiveTime = 0;
	public static int queryPosition = 0;
	public static int nowPosition = 0;
	public static int queryOnlinePosition = 0;
	/**
	 * Contacts the user is adding; handleAddBuddy marks a matching JID to show its number and
	 * removes it from this list.
	 */
	public static List<Contact>addContact=new ArrayList<Contact>();
	/**
	 * Scratch unread count shared by the message, file, vibrate and invitation handlers: each
	 * reads the stored count, changes it and writes it back.
	 */
	public int count=0;
	private SPSetting setting;
	/**
	 * Rooms still waiting to be joined. handleMUCRooms appends, handleMUCParticipantPresence
	 * removes a room once the user's own presence arrives, and the join task copies it under the
	 * list's lock before iterating.
	 */
	public List<String>roomNameList=Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Member count stored for the next created room; handleMUCRoomCreation writes it and sets it
	 * back to 0.
	 */
	public static int MUCChooserNum=0;
	public static long lastRecordTime = 0;
	public static boolean havaNickName = true;
	public static String newVersion;
	public static String urlInfo;
	/**
	 * Server time of the last offline item, as a UTC string in the yyyyMMdd'T'HH:mm:ss pattern; ""
	 * until the first one arrives, and compared by checkOffLineMsgTime.
	 */
	public String offLineMsgTime = "";
	
	/**
	 * Set by checkNewVersion, passed to the next jni.keepAlive call and cleared right after it.
	 */
	private static boolean checkNewVersion = false;
	private static long lastCheckNewVersionTime = 0;

	public static boolean contactListSort = true;
	public static int nowPage = 0;
	public static int chatListUIPage = 1;
	public static int contactListUIPage = 2;
	public static int findFriendUIPage = 3;
	public static int settingChooseUIPage = 4;
	
	/**
	 * Asks the next keep-alive to check for a new version, at most once per 250 000 ms and only
	 * when a handler exists and no update is stored yet. With calls at 0 s, 100 s and 260 s only
	 * the first and third set the flag, because 100 s is under the 250 s gap.
	 */
	public static void checkNewVersion() {
		if (eventHandler != null && !eventHandler.hasNewVersion()) {
			long now = System.currentTimeMillis();
			
			if (now - lastCheckNewVersionTime >= 250000) {
				lastCheckNewVersionTime = now;
				checkNewVersion = true;	
			}			
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// The native layer is initialized before the polling timer starts calling recv and send.
		jni.init();
		
		timer3 = new Timer();
		// Starts the native pump after 30 ms and then every 30 ms; each tick passes whatever the
		// static eventHandler holds at that moment.
		timer3.schedule(task3, 30, 30);
		phoneContactManager = new PhoneContactManager(this);
		if (setting == null) setting = new SPSetting(this);
		// publicDB is static and may already exist from a static login helper, so it is created
		// only when absent.
		if(publicDB==null)publicDB=new PublicDBPersistentHelper(this);
		ServerNames=publicDB.getAllServerNames();
        notifySender = new NotificationSender(this);
		dnotifyLight = new LEDnotifyLight(this);
        // Records that the service is running; onDestroy stores false.
        setting.saveMessageServerState(true);
		cn = new CheckNetState(this); 
		 
		//联系人列表
		phoneContactList=phoneContactManager.getPhoneContacts();
		
		timer = new Timer();
		// First keep-alive after 1 s, then every 60 000 ms.
		timer.schedule(task, 1000, 60000);
		// Each receiver registered here has a matching unregisterReceiver call in onDestroy.
		registerStateRecever(this);
		registerSendMessageReceiver(this);
		
		registerBackProcessReceiver(this);
		registerAcitviteReceiver(this);
		
		registerLockScreen(this);
		registerDialCurrentVoiceASK(this);
		
		
		// The handler's callbacks are invoked from inside jni.recv and jni.send on the task3 timer
		// thread, so each one runs off the main thread unless it posts elsewhere.
		eventHandler = new IEventHandler() {
			
			@Override
			public void handleResourceBindError(int error) {
				
			}
			
			@Override
			public boolean hasNewVersion() {
				// Rebuilds the stored update record into the same "{update: enforce,version,url}"
				// text that handleNewVersion builds and lets ResolveStr decide; a missing record
				// means no new version. It opens and closes its own helper rather than using
				// publicDB.
				PublicDBPersistentHelper dbUpdateInfo = new PublicDBPersistentHelper(
						MessagesReceiveService.this);
				UpdateInfo updateInfo = dbUpdateInfo.quryUpdateInfo();
				dbUpdateInfo.close();
				if (updateInfo == null) return false;
				String verStr = "{update: " + updateInfo.getEnforce() + ","
						+ updateInfo.getVersion() + "," + updateInfo.getUpdateUrl()
						+ "}";
				boolean isUpdateInfo = false;
				ResolveStr ver = new ResolveStr(verStr,
						MessagesReceiveService.this);
				isUpdateInfo = ver.isUpdateInfo();
				return isUpdateInfo;
			}

			// On login: point the native layer at the user's avatar and message folders, make sure
			// the database exists, reset the connection counters, refresh the saved account if it
			// changed, request offline items, announce success, then fetch rooms and the blacklist
			// and re-create the system contact rows.
			@Override
			public void handleLogin() {

				jni.setUserinfoPath(FileDeskAllocator.allocateAvaterDir(
						MessagesReceiveService.this, true, lognName) + "/");
				jni.setSaveTempFilePath(FileDeskAllocator.allocateMsgDir(
						MessagesReceiveService.this, true, lognName) + "/");
				if (dbHelpler == null) dbHelpler = new DBPersistentHelper(MessagesReceiveService.this, lognName);
				if (application == null) application = (MyApplication) getApplication();
				isconnecting = false;
				isOnline = true;
				reconnTimes = 0;
				reconning = false;
			 loginServerName=MessagesReceiveService.getserverName();
				serverNo=0;
				rtPresence.clear();
				SPSetting setting = new SPSetting(MessagesReceiveService.this);
				int state = setting.getDegree();
				// Native voice quality is the saved degree minus one, so a saved degree of 3 is
				// passed as 2.
				jni.setVoiceQuality(state-1);
				String oldJid = setting.getUserInfo().getJid();
				// When no JID is saved, or the saved JID differs from lognName, the saved profile
				// is wiped, the new credentials are stored and the user's own info is requested
				// with an empty JID.
				if(oldJid==null||oldJid.equals("")){

					setting.clearUserInfo();
					saveUserInfo(lognName, loginPassword, setting); 
					jni.getUserinfo("");
				}else if(!oldJid.equals(lognName)){

					setting.clearUserInfo();
					saveUserInfo(lognName, loginPassword, setting); 
					jni.getUserinfo("");
				}

				jni.queryOfflineFile();
				jni.getOfflineMessage();
				long updateTime = publicDB.getUpdateTime();
				long nowTime = System.currentTimeMillis();
				// Integer division turns the age into whole days, so the server list is refreshed
				// when it was never fetched or at least 8 full days have passed: 7.5 days gives 7
				// and no refresh, while 8 days gives 8 and a refresh.
				if (updateTime == 0 || (nowTime - updateTime) / (1000 * 60 * 60 * 24) > 7){
					jni.queryServers();
				}
				
				/*
				 * 
				 * login sucess.
				 */
				Intent intent = new Intent(LOGIN_SUCCES);
				sendBroadcast(intent);
				

				jni.queryMUCRooms();

				jni.queryBlacklist();

								// Re-creates the system contact under the current server name: the
								// old row's unread count and last message are saved, the row is
								// deleted, the server contact and a second fixed contact are
								// re-added, and the saved values are written back onto them.
								String serverName = MessagesReceiveService.getserverName();
								if(serverName!=null&&!serverName.equals("")){
								
									Contact server = dbHelpler.getSerUnReadMsgCount();
									dbHelpler.deleteSerContact();
									dbHelpler.addContactIfNotHave(serverName, "系统信息", "1");
									dbHelpler.updateUserRecentContact(serverName, new Date(), "");
									dbHelpler.addContactIfNotHave("13012341234@", "股票推送", "1");
									dbHelpler.updateUserRecentContact("13012341234@", new Date(), "");
									dbHelpler.updateSerMsgJid(serverName);
									if(server!=null){
										dbHelpler.updateUnReadMessageCountByUserJID(serverName, server.getUnReadCount());
										dbHelpler.updateUserRecentContact("13012341234@", new Date(),server.getLastMessage());
										dbHelpler.updateUserRecentContact(serverName, new Date(),server.getLastMessage());
									}
								}

			}

			@Override
			public void handleConnectServer() {
				Intent intent = new Intent(LOGIN_GET_CONNET_INFORMATION);
				sendBroadcast(intent);
			}

			// Chooses what to do from the native disconnect code: transport failures move to the
			// next server, authentication problems are reported, a conflict stops further logins,
			// and timeouts retry.
			@Override
			public void handleDisconnect(int i) {
				isOnline = false;
				if(JoinMucTimer != null){
					 JoinMucTimer.cancel();
					 roomNameList.clear();
				}
				ConnectivityManager conMan;
				String username = setting.getUserInfo().getJid();
				String userPassword = setting.getUserInfo().getPassword();
				// The static lognName and loginPassword replace the saved pair unless the saved
				// JID is exactly the empty string.
				if(username == null || !username.equals("")){
					username = lognName;
					userPassword = loginPassword;
				}
				int error = i;
				// A refused connection is handled before the switch, which has no case for it and
				// falls to default: with a network the next server is tried, otherwise LOGIN_FAILE
				// goes out with reason "network".
				if (error == LoginError.ConnConnectionRefused) {
					isconnecting = false;
					conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo netinfo = conMan.getActiveNetworkInfo();
					if (cn.checkNetworkInfo(conMan, netinfo)) {
						changeServer(username, userPassword, MessagesReceiveService.this);
					} else {
						new Thread() {
							@Override
							public void run() {
								Intent intent = new Intent(LOGIN_FAILE);
								intent.putExtra("resean", "network");
								sendBroadcast(intent);
							}
						}.start();
					}
				}
				
				// Each of these codes clears the connecting flag and calls changeServer, which
				// moves serverNo forward and logs in again, or reports failure once the list is
				// exhausted.
				switch (error) {
				case LoginError.ConnStreamError:
				case LoginError.ConnStreamVersionError:
				case LoginError.ConnStreamClosed:
				case LoginError.ConnProxyAuthRequired:
				case LoginError.ConnProxyNoSupportedAuth:
				case LoginError.ConnIoError:
				case LoginError.ConnParseError:
				case LoginError.ConnDnsError:
				case LoginError.ConnOutOfMemory:
				case LoginError.ConnNoSupportedAuth:
				case LoginError.ConnTlsFailed:
				case LoginError.ConnCompressionFailed:
				case LoginError.ConnUserDisconnected:
				case LoginError.ConnNotConnected:
					isconnecting = false;
					changeServer(username, userPassword, MessagesReceiveService.this);
					break;
				// Toast needs a thread with a Looper, so the worker thread prepares one before
				// showing it; loop() then blocks and keeps that thread alive.
				case LoginError.ConnAuthenticationFailed:
					new Thread() {
						@Override
						public void run() {
							Looper.prepare();
							int i = R.string.login_exception_contact_weiliao;
							Toast.makeText(getApplicationContext(), getString(i),
									Toast.LENGTH_SHORT).show();
							Looper.loop();
						}
					}.start();
					Intent loginError = new Intent(LOGIN_ERROR);
					sendBroadcast(loginError);
					break;
				case LoginError.ConnAuthCodeError:
					 Log.e("disconn=======","====  login error===333333333====");
					 isconnecting = false;
					 Intent intent = new Intent(LOGIN_FAILE);
					 intent.putExtra("resean", "authError");
					 sendBroadcast(intent);
					break;
				// After a conflict, isConnConflictError makes every later loginServer call return
				// immediately, and REMOTELOGIN tells the UI.
				case LoginError.ConnConflictError:
					isOnline = false;
					isConnConflictError = true;
					Intent rlintent=new Intent(REMOTELOGIN);
					sendBroadcast(rlintent);
					
					break;
					
				// Moves to the next server and wraps: with 3 servers, serverNo 2 becomes 3, which
				// is not below 3, so it returns to 0. Before the first saved login the UI gets
				// LOGINTIMEOUT; afterwards the login is retried on the new server.
				case LoginError.LoginTimeOut:
		             isconnecting = false;
		             serverNo++;
		             if(serverNo>=ServerNames.size()){
		            	 serverNo=0;
		             }
		             if(!haveLogin){
		            	 Intent LoginTimeout = new Intent(LOGINTIMEOUT);
		     			sendBroadcast(LoginTimeout);	
		             }else{
		            	 loginServer(MessagesReceiveService.this,false);
		             }
			
					 
					break;
				// A keep-alive timeout retries on the same server and asks for the roster again.
				case LoginError.ConnKeepAliveTimeout:
					loginServer(MessagesReceiveService.this,true);
					break;
				default:
					break;
				}
			}

			@Override
			public void handleRegisterError(int error) {
				
			}

			@Override
			public void handleSessionCreateError(int i) {
				
			}

			@Override
			public void handleLog(int level, int area, String message) {
				
			}

			// Stores an incoming one-to-one text message: bumps the unread count unless the chat
			// is open, decides whether the bubble shows a timestamp, converts the server time of
			// offline messages, saves the row, then broadcasts and notifies.
			@Override
			public void handleMessage(String jidFrom, String message,
					String time) {
				// 收到消息 更新数据库
				
				if ((jidFrom == null || jidFrom.equals("")))
					return;
				
				ResolveStr rl = new ResolveStr(message, MessagesReceiveService.this);
				// System-format messages are dropped when ResolveStr does not accept them.
				if(CheckSysMsg.isSystemMsg(message) &&  ! rl.isValid()) return;
						
				if (!jidFrom.equals(MessagesReceiveService.chattingJid)) {
					// Any JID containing the fixed number is folded into the single "13012341234@"
					// contact seeded in handleLogin, so its unread count lands on that row.
					if(jidFrom.contains("13012341234")){
						jidFrom = "13012341234@";
					}
						MessagesReceiveService.this.count=dbHelpler.getUnReadMessageCountByUserJID(jidFrom);
								MessagesReceiveService.this.count++;
								addContact(jidFrom, count);
								if(jidFrom.contains("13012341234")){
									jidFrom = "13012341234@";
								}
								dbHelpler.updateUnReadMessageCountByUserJID(jidFrom, MessagesReceiveService.this.count);
					Intent intentCount = new Intent(RECEIVE_MSGCOUNTCHANGE);
					sendBroadcast(intentCount);

				}

				ChatMessage recMsg = ChatMessageCreatorHelper
						.createNormalMessage(jidFrom, 0, 0);
				recMsg.setContent(message);
				// A timestamp is shown for the first message of a contact or when more than 180
				// 000 ms passed since the last shown one: after 12:00:00, a message at 12:02:59 is
				// 179 s later and hides it, while 12:03:01 shows it.
				String showTime = "N";
				long lastShowTime = dbHelpler.getLastShowTime(recMsg
						.getOwner());
				if (lastShowTime == 0) {
					showTime = "Y";
					recMsg.setShowSendTime(true);
				} else {
					if ((recMsg.getSendTime().getTime() - lastShowTime) > 180000) {
						showTime = "Y";
						recMsg.setShowSendTime(true);
					} else {
						recMsg.setShowSendTime(false);
					}
				}

				// A non-empty time marks an offline message and overrides the rule above: the
				// first one always shows its time, later ones show it only when
				// checkOffLineMsgTime finds their formatted time differs from the previous one.
				if (time != null && !time.equals("")) {
					UtcToLocal uc = new UtcToLocal();
					if(!offLineMsgTime.equals("")){
						boolean isToday = checkOffLineMsgTime(time);
						if(!isToday){
							showTime = "Y";
							recMsg.setShowSendTime(true);
	
						}else{
							showTime = "N";
							recMsg.setShowSendTime(false);
						}
					}else{
						showTime = "Y";
						recMsg.setShowSendTime(true);
					}
					try {					
						// The UTC server time is converted to a local "yyyy-MM-dd HH:mm:ss" string
						// and parsed back into the send time; on a parse failure the creation time
						// stays and offLineMsgTime is not advanced.
						recMsg.setSendTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").
								parse(uc.utc2Local(time, "yyyyMMdd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss")));
					offLineMsgTime = time;
					} catch (ParseException e) {
						e.printStackTrace();
					}

				} else {
					time = "";
					
				}

		
				dbHelpler.addHistoryMessage(recMsg);

				Intent intent = new Intent(RECEIVE_NEWMSG);
				// Limits delivery of the new-message broadcast to this app's own package.
				intent.setPackage(getPackageName());
				intent.putExtra("jidFrom", jidFrom);
				intent.putExtra("message", message);
				intent.putExtra("showTime", showTime);
				intent.putExtra("time",time);
				sendBroadcast(intent);
				//============================================收到系统信息
				if(CheckSysMsg.isSystemMsg(jidFrom) && rl.isUpdateInfo()){
						newVersion = rl.getSystemMsg()[1];
						urlInfo = rl.getSystemMsg()[2];
						Intent intentSystem = new Intent(RECEIVE_SYSTEMMSG);
						intentSystem.putExtra("sysMsgState", rl.getSystemMsg()[0]);
						intentSystem.putExtra("version", rl
								.getSystemMsg()[1]);
						intentSystem.putExtra("updateUrl", rl
								.getSystemMsg()[2]);
						sendBroadcast(intentSystem);
						recMsg.setContent(getString(R.string.version_update_infomation));
				}
				//===============================================通知
				Contact contact = dbHelpler.findContact(recMsg.getOwner());
				
				notifySender.sendingDefault(recMsg, contact);
			}

			/*
			 * received message status.
			 */
			@Override
			public void handleMessageStatus(String jidFrom, int status,
					String fileHash) {
				// Status codes as handled here: 0 and 1 mark the chat read and send
				// RECEIVE_STATUS_EDITMSG, 2 sends RECEIVE_STATUS_EDITMSGSTOP, 3 marks read and
				// sends RECEIVE_STATUS_CHANGE, and 5 or 6 update one file message found by its
				// hash.
				if (status == 0|| status == 1) {
					dbHelpler.updateMessageReadStateToRead(jidFrom);	
					Intent intent = new Intent(RECEIVE_STATUS_EDITMSG);
					intent.putExtra("jidFrom", jidFrom);
					intent.putExtra("status", status);
					sendBroadcast(intent);
					
				}
				if(status==2){
					Intent intent = new Intent(RECEIVE_STATUS_EDITMSGSTOP);
					intent.putExtra("jidFrom", jidFrom);
					sendBroadcast(intent);
				}
				if (status ==3) {// 设置所有消息为已读
					dbHelpler.updateMessageReadStateToRead(jidFrom);

					Intent intent = new Intent(RECEIVE_STATUS_CHANGE);					
					intent.putExtra("jidFrom", jidFrom);
					sendBroadcast(intent);				

				}

				if (status != 2 && status !=5 &&status!= 6) {
					msgStatus.put(jidFrom, status + "");
				}
				if (status == 5 || status == 6) {
					ChatMessage cm = new ChatMessage();
					// The stored state comes from ChatMessage.getMsgState for this JID with
					// direction 1, and is written to the row matching fileHash.
					int msgState = cm.getMsgState(jidFrom, 1);
					dbHelpler.updateMessageReadStateByPacketId(jidFrom,msgState, fileHash);

					Intent intent = new Intent(HAVERECEIVEFILE);
					intent.putExtra("fileHash", fileHash);
					intent.putExtra("jidFrom", jidFrom);
					intent.putExtra("msgState", msgState);
					sendBroadcast(intent);

				}
			}

			

			@Override
			public void handleHangup(String jidFrom) {
				Intent intent = new Intent(DIAL_RECEIVER_HANDLEHANGUP);
				sendBroadcast(intent);
				
			}
			// Relays an incoming voice request; dialCurrentVoiceASK in this service receives this
			// action.
			@Override
			public void handleAudioRequest(String jidFrom, int srate, int channel) {
				Intent intent = new Intent(DIAL_RECEICER_CURRENT_VOICEASK);
				intent.putExtra("jidFrom", jidFrom);
				sendBroadcast(intent);
			}
			/** 用户不在线 监听 **/
			@Override
			public void handleUserOffline(String jid) {
				Intent intent = new Intent(DIAL_SENDVOICE_USER_NOTONLINE);
				sendBroadcast(intent);
			}
			@Override
			public void handleAcceptAudioRequest(String jidFrom, int srate, int channel) {
				Intent intent = new Intent(DIAL_USERRECEIVER_CURRENT_VOICE_REQUSET);
				intent.putExtra("jidfrom", jidFrom);
				sendBroadcast(intent);
			}

			@Override
			public void handleDeclineAudioRequest(String jidFrom, int reason) {
				Intent intent = new Intent(DIAL_RECEIVER_DECLINEAUDIOREQUEST);
				intent.putExtra("reason", reason);
				sendBroadcast(intent);
			}
			@Override
			public void handleVoiceReady(String jid) {
				Intent intent = new Intent(DIAL_CURRENT_VOICE_CONNECTION);
				intent.putExtra("jidfrom", jid);
				sendBroadcast(intent);
			}
			// Each chunk of raw voice bytes is forwarded as a broadcast extra.
			@Override
			public void handleVoiceData(String jidFrom, byte[] data) {
				Intent intent = new Intent(DIAL_RECEIVER_SEND_VOICEDATA);
				intent.putExtra("jidfrom", jidFrom);
				intent.putExtra("data", data);
				sendBroadcast(intent);
			}

			// Types 2 and 5, and type 1 when an original image size is given, create a new
			// message; every other case is treated as the original image of a message already
			// stored, found by its hash.
			@Override
			public void handleFile(RecvFileInfo recvFileInfo) {//生成消息
				 String jidFrom=recvFileInfo.getJidFrom();
				 int orgiImgFileSize = recvFileInfo.getOrgiImgFileSize();
				if (jidFrom == null || "".equals(jidFrom)) {
					return;
				}
				 
				if (recvFileInfo.getType() == 2 || (recvFileInfo.getType() == 1 && orgiImgFileSize>0) || recvFileInfo.getType() == 5) {
					if (!jidFrom.equals(chattingJid)) {
						
							count=dbHelpler.getUnReadMessageCountByUserJID(jidFrom);
							count++;
							addContact(jidFrom, count);
							dbHelpler.updateUnReadMessageCountByUserJID(jidFrom, count);
						Intent intentCount = new Intent(RECEIVE_MSGCOUNTCHANGE);
						sendBroadcast(intentCount);
					}
					int dergee = recvFileInfo.getDegree();
					// Quality degree from the audio format: 16-bit stereo at 8000, 16000, 32000 or
					// 48000 Hz gives 1 to 4, so 16000 Hz, 2 channels, 16 bits gives 2; any other
					// format keeps the degree sent with the file.
					if (recvFileInfo.getSrate() == 8000 && recvFileInfo.getChannel() == 2 && recvFileInfo.getBitdepth() == 16)
					{
						dergee = 1;
					}
						else if (recvFileInfo.getSrate() == 16000 && recvFileInfo.getChannel() == 2 && recvFileInfo.getBitdepth() == 16) 
					{
						dergee = 2;
					}
					else if (recvFileInfo.getSrate() == 32000 && recvFileInfo.getChannel() == 2 && recvFileInfo.getBitdepth() == 16) 
					{
						dergee = 3;
					}
					else if (recvFileInfo.getSrate() == 48000 && recvFileInfo.getChannel() == 2 && recvFileInfo.getBitdepth() == 16) 
					{
						dergee = 4;
					}
					// A type 2 file whose duration is zero or less is not stored.
					if(recvFileInfo.getType() == 2 && recvFileInfo.getTime() <= 0)
					{
						return;
					}
					ChatMessage recMsg = ChatMessageCreatorHelper
							.createNormalMessage(jidFrom, 0,
									recvFileInfo.getType());
					recMsg.setContent(recvFileInfo.getLocalPath());
					recMsg.setRecordTime(recvFileInfo.getTime());
					recMsg.setDegree(dergee);
					recMsg.setFileHash(recvFileInfo.getFileHash());
					recMsg.setStatus(5);
					Contact contact = dbHelpler.findContact(recMsg.getOwner());
					
					// Without a stored contact the file is neither notified nor saved.
					if (contact == null) {
						Log.e("MessageReceiveService", "handleFile error, contact is null, no such person.");
						return ;
					}
					notifySender.sendingDefault(recMsg, contact);
					// A row already stored under this sender and hash, such as a placeholder from
					// handleFileNotify, is updated instead of duplicated.
					if(!dbHelpler.getOneMessagesByUser(jidFrom, recvFileInfo.getFileHash())){
						dbHelpler.addHistoryMessage(recMsg);
					}else{
						dbHelpler.updateOneChatUIMsg(recMsg); 
					}
					Intent newFileintent = new Intent(RECEIVE_NEWFILE);
					newFileintent.putExtra("jidFrom",
							recvFileInfo.getJidFrom());
					newFileintent.putExtra("localPath",
							recvFileInfo.getLocalPath());
					newFileintent.putExtra("msgType", recvFileInfo.getType());
					newFileintent.putExtra("recordtime",recvFileInfo.getTime()+"");
					newFileintent.putExtra("degree",dergee);
					newFileintent.putExtra("fileHash", recvFileInfo.getFileHash());
					newFileintent.putExtra("fileSize", recvFileInfo.getOrgiImgFileSize());
					newFileintent.putExtra("orgImagePath", recvFileInfo.getOrgImagePath());
					newFileintent.putExtra("whitch", "handleFile");
					sendBroadcast(newFileintent);
				}else 
				{
					
					dbHelpler.updateOrgImagePath(recvFileInfo.getFileHash(), recvFileInfo.getLocalPath());
					Intent newFileintent = new Intent(RECEIVE_ORGIMAGE);
					newFileintent.putExtra("jidFrom",
							recvFileInfo.getJidFrom());
					newFileintent.putExtra("orgImagePath_fromServer",
							recvFileInfo.getLocalPath());
					newFileintent.putExtra("fileHash", recvFileInfo.getFileHash());
					newFileintent.putExtra("comeFrom", "handleFile");
					newFileintent.putExtra("type", recvFileInfo.getType());
					sendBroadcast(newFileintent);
				}

			}
			
			
			/**震动**/
			@Override
			public void handleVibrate(String jidFrom) {
				// Records a vibrate nudge as a text message built from the sender's nickname and a
				// localized suffix, follows the same unread and timestamp rules as text messages,
				// then vibrates for 260 ms if the setting allows.
				if(jidFrom == null || jidFrom.equals("")) return;
				if(!jidFrom.equals(chattingJid)){
					count = dbHelpler.getUnReadMessageCountByUserJID(jidFrom);
						
						count++;
						addContact(jidFrom, count);
						dbHelpler.updateUnReadMessageCountByUserJID(jidFrom, count);
					Intent intentCount = new Intent(RECEIVE_MSGCOUNTCHANGE);
					sendBroadcast(intentCount);
				}
				
				ChatMessage recMsg = ChatMessageCreatorHelper
						.createNormalMessage(jidFrom, 0, 0);
				Contact contac = dbHelpler.findContact(jidFrom);
				if(contac.getVcard().getNickname() == null)
					recMsg.setContent(getString(R.string.new_message_vibatred));
				else
					recMsg.setContent(contac.getVcard().getNickname() + getString(R.string.new_message_vibatred));
				String showTime = "N";
				long lastShowTime = dbHelpler.getLastShowTime(recMsg.getOwner());
				if (lastShowTime == 0) {
					showTime = "Y";
					recMsg.setShowSendTime(true);
				} else {
					if ((recMsg.getSendTime().getTime() - lastShowTime) > 180000) {
						showTime = "Y";
						recMsg.setShowSendTime(true);
					} else {
						recMsg.setShowSendTime(false);
					}
				}
				
				dbHelpler.addHistoryMessage(recMsg);
				
		

				Intent intent = new Intent(RECEIVE_NEWMSG);
				intent.putExtra("jidFrom", jidFrom);
				if(contac.getVcard().getNickname() == null)
					intent.putExtra("message", getString(R.string.new_message_vibatred));
				else
					intent.putExtra("message", contac.getVcard().getNickname() + getString(R.string.new_message_vibatred));
				intent.putExtra("showTime", showTime);
				intent.putExtra("time", "");
				sendBroadcast(intent);
			
				notifySender.sendingDefault(recMsg, contac);
				
				Intent vibrateIntent = new Intent(RECEIVE_VIBRATE_NEWMSG);
				sendBroadcast(vibrateIntent);
				if(setting.isNotificationVibrateOn()){
					Vibrator vibrate = (Vibrator) getSystemService(VIBRATOR_SERVICE);
					vibrate.vibrate(260);
				}
			
			}

			// The user's own presence in a room means the join succeeded, so that room leaves the
			// pending list; an empty list stops the join timer.
			@Override
			public void handleMUCParticipantPresence(String roomName, String username, int status) {
				
				if(username.equals(lognName) && roomNameList.contains(roomName)){
					roomNameList.remove(roomName);
				}
				
				if(roomNameList.size() == 0 && JoinMucTimer != null){
					JoinMucTimer.cancel();
				}
				// Status 9 lowers the stored member count but never below 0; status 0 appends the
				// username to the comma-separated member string unless that string already
				// contains it, and raises the count by one.
				if (status == 9) {
					int menbersCount = dbHelpler.getMenbersCount(roomName);
					if(menbersCount > 0){
						dbHelpler.updateMenbersCount(roomName,(menbersCount-1));
					}
					Intent intentCount = new Intent(RECEIVE_MSGCOUNTCHANGE);
					sendBroadcast(intentCount);
				} else if(status == 0) {
					String menbers = dbHelpler.getMembersStr(roomName);
					if(!menbers.contains(username)){
						menbers  = menbers + "," + username;
						
						dbHelpler.updateChatRoomMembers(roomName, menbers);
						int menbersCount = dbHelpler.getMenbersCount(roomName);
					    dbHelpler.updateMenbersCount(roomName,(menbersCount+1));
					    Intent intentCount = new Intent(RECEIVE_MSGCOUNTCHANGE);
						sendBroadcast(intentCount);
					}
				}
			}

			// An empty time with a non-empty message is a live message stamped now; anything else
			// takes the history path below, where the server time string is parsed.
			@Override
			public void handleMUCMessage(String roomName, String usernameFrom,
					String message, String time, boolean queriedLastMsg,boolean history) {
				
				if (time.equals("") && !message.equals("")) {
					
					ChatMessage createInfo = ChatMessageCreatorHelper.createNormalMessage(usernameFrom,
							0, 0);
					createInfo.setRoomJID(roomName);
					createInfo.setInChatGroup(true);
					createInfo.setContent(message);
					createInfo.setOwner(usernameFrom);
					createInfo.setSendTime(new Date());
					
					long MUCLastShowTime = dbHelpler.getMUCLastShowTime(createInfo.getRoomJID());
					if (MUCLastShowTime == 0) {
						createInfo.setShowSendTime(true);
					} else {
						if ((createInfo.getSendTime().getTime() - MUCLastShowTime) > 180000) {
							createInfo.setShowSendTime(true);
						} else {
							createInfo.setShowSendTime(false);
						}
					}
									
					// Every entity returned by getMulti_UserChats is cast to ChatRoom; the room
					// counts as a multi-user chat when any entry's JID equals roomName.
					List<Entity> multisChatsRoom = dbHelpler.getMulti_UserChats();
					boolean MultisChatRoomTag = false;
					List<ChatRoom> chatRooms = new ArrayList<ChatRoom>();
					for(int i = 0; i < multisChatsRoom.size(); i++){
						ChatRoom chatRoom = (ChatRoom) multisChatsRoom.get(i);
						chatRooms.add(chatRoom);
					}
					for (int i = 0; i < chatRooms.size(); i++) {
						if (roomName.equals(chatRooms.get(i).getEntityJID())) {
							MultisChatRoomTag = true;
						}
					}
					// Rooms in that list are saved with a notification and a count broadcast;
					// others are saved as chat-room messages and their unread count is set to 0.
					if(MultisChatRoomTag){
						saveAndNotify(createInfo, false);
						notifySender.sendingDefault(createInfo, null);
						Intent intentCount = new Intent(RECEIVE_MSGCOUNTCHANGE);
						sendBroadcast(intentCount);
					}else{
						saveAndNotifyForChatRoom(createInfo, false);
						dbHelpler.updateUnReadMessageCountByRoomJID(roomName, 0);
					}
					dbHelpler.updateChatRoomLastMessage(roomName, new Date(), message);
					return;
				}
			
				ChatMessage createInfo=null;
				// A history message sent by the logged-in account is stored with direction 1,
				// anything else with direction 0.
				if(!setting.getUserInfo().getJid().equals(usernameFrom)){						
					createInfo = ChatMessageCreatorHelper.createNormalMessage(usernameFrom,
							0, 0);						
				}else{
					createInfo = ChatMessageCreatorHelper.createNormalMessage(usernameFrom,
							1, 0);						
				}
				createInfo.setRoomJID(roomName);
				createInfo.setInChatGroup(true);
				createInfo.setContent(message);
				createInfo.setOwner(usernameFrom);
				createInfo.setTagHistory(true);
				// An empty time with an empty message also reaches this path, where parsing ""
				// throws and is caught, leaving the default send time.
				try {
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					createInfo.setSendTime(sdf.parse(time));
					createInfo.setShowSendTime(true);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// The contact lookup uses username@server, while a missing contact is added under
				// the bare username.
				String userJid = usernameFrom +"@"+ MessagesReceiveService.getserverName();
				if (dbHelpler.findContact(userJid) == null) {
					dbHelpler.addContactIfNotHave(usernameFrom, "", "0");
				}
				dbHelpler.updateUnReadMessageCountByRoomJID(roomName, 0);
				saveAndNotifyForChatRoom(createInfo, false);
			
				Intent mIntent = new Intent(FIND_HISTORY_MESSAGE);
				mIntent.putExtra("queriedlastmsg", queriedLastMsg);
				mIntent.putExtra("morehistory", history);
				sendBroadcast(mIntent);
			}

			@Override
			public void handleServerTime(String time) {
				Intent intent = new Intent(GET_SERVERTIME_FORGETHISTORYMESSAGE);
				intent.putExtra("servertime", time);
				sendBroadcast(intent);
			}

			// Same format-to-degree mapping as handleFile, defaulting to 0; types 1 to 3 are
			// stored as media with type 3 stored as voice (type 2), and any other type is stored
			// as a generic file carrying the sample rate in its degree field.
			@Override
			public void handleMUCFile(RecvFileInfo recvFileInfo) {
				int dergee = 0;
				if (recvFileInfo.getSrate() == 8000 && recvFileInfo.getChannel() == 2 && recvFileInfo.getBitdepth() == 16)
				{
					dergee = 1;
				}
				else if (recvFileInfo.getSrate() == 16000 && recvFileInfo.getChannel() == 2 && recvFileInfo.getBitdepth() == 16) 
				{
					dergee = 2;
				}
				else if (recvFileInfo.getSrate() == 32000 && recvFileInfo.getChannel() == 2 && recvFileInfo.getBitdepth() == 16) 
				{
					dergee = 3;
				}
				else if (recvFileInfo.getSrate() == 48000 && recvFileInfo.getChannel() == 2 && recvFileInfo.getBitdepth() == 16) 
				{
					dergee = 4;
				}
				boolean MultisChatRoomTag = false;
				int fileType = recvFileInfo.getType();
				if (fileType == 1 || fileType == 2 || fileType == 3) {
					ChatMessage createInfo = ChatMessageCreatorHelper.createNormalMessage(
							recvFileInfo.getJidFrom(), 0, 1);
					// The room's last message is set to the image text first and overwritten with
					// the voice text for types 2 and 3.
					dbHelpler.updateChatRoomLastMessage(recvFileInfo.getRoomName(), new Date(), getString(R.string.receive_image));
					if(fileType == 2 || fileType == 3){
						createInfo.setType(2);	
						dbHelpler.updateChatRoomLastMessage(recvFileInfo.getRoomName(), new Date(), getString(R.string.receive_voice));
						createInfo.setRecordTime(recvFileInfo.getTime());
						createInfo.setDegree(dergee);
					}
					createInfo.setRoomJID(recvFileInfo.getRoomName());
					createInfo.setInChatGroup(true);
					createInfo.setContent(recvFileInfo.getLocalPath());
					createInfo.setFileHash(recvFileInfo.getFileHash());
					createInfo.setStatus(5);
					
					List<Entity> multisChatsRoom = dbHelpler.getMulti_UserChats();
					List<ChatRoom> chatRooms = new ArrayList<ChatRoom>();
					for(int i = 0; i < multisChatsRoom.size(); i++){
						ChatRoom chatRoom = (ChatRoom) multisChatsRoom.get(i);
						chatRooms.add(chatRoom);
					}
					for (int i = 0; i < chatRooms.size(); i++) {
						if (recvFileInfo.getRoomName().equals(chatRooms.get(i).getEntityJID())) {
							MultisChatRoomTag = true;
						}
					}
					if(MultisChatRoomTag){
						saveAndNotify(createInfo, false);
						notifySender.sendingDefault(createInfo, null);
						MultisChatRoomTag = false;
					}else{
						//群聊聊天界面消息未读数清零
						dbHelpler.updateUnReadMessageCountByRoomJID(recvFileInfo.getRoomName(), 0);
						saveAndNotifyForChatRoom(createInfo, false);
					}
				}else{
					ChatMessage createInfo = ChatMessageCreatorHelper.createNormalMessage(
							recvFileInfo.getJidFrom(), 0, 3);
					dbHelpler.updateChatRoomLastMessage(recvFileInfo.getRoomName(),
							new Date(), "接收到文件");
					createInfo.setRoomJID(recvFileInfo.getRoomName());
					createInfo.setInChatGroup(true);
					createInfo.setContent(recvFileInfo.getLocalPath());
					createInfo.setDegree(recvFileInfo.getSrate());
					saveAndNotify(createInfo, false);
				}
				if(MultisChatRoomTag){
					Intent intentCount = new Intent(RECEIVE_MSGCOUNTCHANGE);
					sendBroadcast(intentCount);
				}
			}

			// The JID must contain "@", because the phone number is taken as everything before it
			// and substring(0, -1) would throw. Matching phone contacts are flagged, the contact
			// is created or re-marked as a friend, and a pending invitation from this JID is
			// cleared.
			@Override
			public void handleAddBuddy(String jid, String name) {
				noContact.remove("noContact");
				int isShowPhone = 0;
				phoneContactList=dbHelpler.getPhoneList();
				String phone=jid.substring(0, jid.indexOf("@"));
				for(PhoneContact phoneContact:phoneContactList){
					if(phone.equals(phoneContact.getPhone()))
						dbHelpler.updatePhoneContact(phone);						
				}	
				Contact localContact=dbHelpler.findContact(jid);
				if(localContact==null){
					dbHelpler.addContactIfNotHave(jid, name, "1");
					getUserInfo(jid, null);
				}else{
					dbHelpler.isContact(jid,1);
				}
				
				 // isShowPhone becomes 1 when the number is in the phone book or the JID was
				 // waiting in addContact.
				 CheckPhone checkPhone=new CheckPhone(MessagesReceiveService.this);
				 if(checkPhone.isPhoneContact(jid.substring(0, jid.indexOf("@")))){
					 dbHelpler.updateShowNumST(jid, 1);
					 isShowPhone=1;
				 }else{
					 for(int i=0;i<addContact.size();i++){
						 if(jid.equals(addContact.get(i).getUserJID())){
							 dbHelpler.updateShowNumST(jid, 1);
							 isShowPhone=1;
							 addContact.remove(i);
						 }
					 }
				 }
				Intent intent = new Intent(RECEIVE_HAVEREG);
				intent.putExtra("AddBuddy", true);
				intent.putExtra("jid", jid);
				intent.putExtra("which", 2);
				intent.putExtra("isShowPhone", isShowPhone);
				sendBroadcast(intent);
				// An invitation in state 0 removes one from the system contact's unread count,
				// rewrites its summary and marks the invitation as state 1.
				int invitionState = dbHelpler.haveInvition(jid);
				if(invitionState == 0){
					String serviceJId = MessagesReceiveService.getserverName();
					count = dbHelpler.getUnReadMessageCountByUserJID(serviceJId);					
						count--;
						dbHelpler.updateUnReadMessageCountByUserJID(serviceJId, count);
						updateSerRecentMsg(serviceJId, count);
						//发广播更新系统消息未读数量
						Intent intentCount = new Intent(RECEIVE_MSGCOUNTCHANGE);
						sendBroadcast(intentCount);
			
					dbHelpler.updateInviteMsg(1, jid);
				}

			}

			/*
			 * remove friend or delete friend.
			 */
			@Override
			public void handleRemoveBuddy(String jid) {
				// Removes invitations, then the contact, then its messages, and tells the UI.
				dbHelpler.deleteInviteMsg(jid);
				dbHelpler.deleteContact(jid);
				dbHelpler.deleteMessageByContact(jid);

				Intent intent = new Intent(REMOVE_CONTACTS);
				intent.putExtra("jid", jid);
				sendBroadcast(intent);

			}

			@Override
			public void handleAddToBlacklistTimeout(String[] jid) {

			}

			@Override
			public void handleRemoveFromBlacklistTimeout(String jid) {

			}

			/*
			 * when received user presence state.
			 */
			@Override
			public void handleRosterPresence(String jid, int presence, int terminaType, String model, String version) {
				// Presence 0 records the JID as present, stores its device model, terminal type
				// and version, and marks sent messages as reached; any other value drops the JID
				// from rtPresence.
				if (presence == 0) {
					rtPresence.put(jid, presence + "");
					dbHelpler.updateEquipmentCountByUserJID(jid, model, terminaType, version);
					dbHelpler.updateMessagesReadStateToReached(jid);
				} else {
					rtPresence.remove(jid);
				}

				Intent intent = new Intent(PRESENCECHANGE);
				intent.putExtra("jid", jid);
				intent.putExtra("presence", presence);
				sendBroadcast(intent);
			}

			@Override
			public void handleUserinfoResult(int dataTag, String jid, int result) {

			}

			// An empty username means the query timed out; for a registered number every matching
			// phone contact is flagged and announced, and the result broadcast is suppressed for
			// the fixed number.
			@Override
			public void handleQueryUserResult(String username, boolean exist) {
				
				if(username == null || username.equals("")){
					Intent intent = new Intent(QUERYTIMEOUT);
					sendBroadcast(intent);
					return;
				}
				if(exist){
					phoneContactList=phoneContactManager.getPhoneContacts();
					for(PhoneContact phoneContact:phoneContactList){
						if(username.equals(phoneContact.getPhone())){
							dbHelpler.updatePhoneContact( username);
							Intent intent = new Intent(PCONTACT_CHANGE);
							intent.putExtra("pcontactState", "stateChange");
							intent.putExtra("phoneNum", username);
							sendBroadcast(intent);
						}
					}
				}
				Intent intent = new Intent(RECEIVE_HAVEREG);
				intent.putExtra("isReg", exist);
				intent.putExtra("username", username);
				intent.putExtra("which", 1);

				if(!username.equals("13012341234"))
					sendBroadcast(intent);

			}

			/*
			 * user info result, either for the logged-in account or for another account.
			 */
			
			@Override
			public void handlerUserinfo(UserInfo userinfo) {
				// The part of the JID before "@" is compared with the saved JID to tell the user's
				// own profile from someone else's.
				String Jid = userinfo.getJid();
				String pn = Jid.substring(0,Jid.indexOf("@"));
				String ljid = setting.getUserInfo().getJid();
				if(pn.equals(ljid)){
					userinfo.setJid(pn);
					setting.saveInfoIfNotNull(userinfo);
					PhotoInfo[] photo = userinfo.getPhotos();
					List<PhotoInfo> photoInfoss=new ArrayList<PhotoInfo>();
					if(photo!=null){
						List<PhotoInfo> photoInfos = Arrays.asList(photo);
						// The photo matching the avatar hash goes to the front and the others go
						// to their own index: for photos A, B, C with avatar B the list grows [A],
						// [B, A], [B, A, C]; with avatar C it grows [A], [A, B], [C, A, B]. add(i,
						// ...) never fails because the list holds exactly i items when item i is
						// added.
						for(int i = 0 ;i<photo.length;i++){
							if((userinfo.getAvatarHash()).equals(photo[i].getHash())){
								photoInfos.get(i).setLocalPath(userinfo.getAvatar());							
								photoInfos.get(i).setAvatarValue("true");
								photoInfos.get(i).setJid(userinfo.getJid());
								photoInfoss.add(0,photoInfos.get(i));
							}else{
								photoInfos.get(i).setLocalPath("null");							
								photoInfos.get(i).setAvatarValue("false");
								photoInfos.get(i).setJid(userinfo.getJid());
								photoInfoss.add(i, photoInfos.get(i));
							}
						}
						dbHelpler.deletePhotoByHash();
						dbHelpler.savePhotoInfo(photoInfoss);
					}else{
						PhotoInfo info = new PhotoInfo();
						info.setLocalPath(userinfo.getAvatar());
						info.setAvatarValue("true");
						info.setJid(userinfo.getJid());
						dbHelpler.savePhotoInfo(info);
					}
					
					
					// Only the first own-profile result of the process is announced.
					if(isFirstGetUserInfo){
						Intent intent = new Intent(RECEIVE_SELFINFO);
						sendBroadcast(intent);
						isFirstGetUserInfo = false;
					}
				}else{
					String phoneName = "";
					PhoneContact p = phoneContactManager.getPhoneContact(pn);
					if(p != null){
						Log.i("MessagesReceiveService", p.toString());
						phoneName = p.getName();
					}
					// Another user's info creates a full contact row when none exists, otherwise
					// updates it together with the phone-book name.
					if(dbHelpler.findContact(userinfo.getJid()) == null){

							Contact contact = new Contact();
							contact.setUserJID(userinfo.getJid());
		                    contact.getVcard().setNickname(userinfo.getNickname());
		                    contact.setAvatar(userinfo.getAvatar());
		                    contact.setPhoneName(phoneName);
		                    contact.getVcard().setEmail(userinfo.getEmail());
		                    contact.setProvince(userinfo.getProvince());
		                    contact.setSecrecy(userinfo.getSecrecy());
		                    contact.setCity(userinfo.getCity());
		                    contact.setSex(userinfo.getSex());
		                    contact.setSignature(userinfo.getSignature());
		                    contact.setAge(userinfo.getAge());
							dbHelpler.addContactIfNotHave(contact);
					}else{
						dbHelpler.updateContact(userinfo.getJid(), userinfo, phoneName);
					}					
					
					PhotoInfo[] photo = userinfo.getPhotos();
					List<PhotoInfo> photoInfoss=new ArrayList<PhotoInfo>();
					if(photo!=null){
						boolean avatar = false;
						List<PhotoInfo> photoInfos = Arrays.asList(photo);
						for(int i = 0 ;i<photo.length;i++){
							if((userinfo.getAvatarHash()).equals(photo[i].getHash())){
								avatar = true;
								photoInfos.get(i).setLocalPath(userinfo.getAvatar());							
								photoInfos.get(i).setAvatarValue("true");
								photoInfos.get(i).setJid(userinfo.getJid());
								photoInfoss.add(0,photoInfos.get(i));
							}else{
								photoInfos.get(i).setLocalPath("null");							
								photoInfos.get(i).setAvatarValue("false");
								photoInfos.get(i).setJid(userinfo.getJid());
								photoInfoss.add(i, photoInfos.get(i));
							}
						}
						// When no photo matches the avatar hash, a synthetic avatar photo with
						// size "0" is put first.
						if(!avatar){
							PhotoInfo photoInfo = new PhotoInfo();
							photoInfo.setLocalPath(userinfo.getAvatar());
							photoInfo.setAvatarValue("true");
							photoInfo.setJid(userinfo.getJid());
							photoInfo.setHash(userinfo.getAvatarHash());
							photoInfo.setSize("0");
							photoInfoss.add(0, photoInfo);
						}
						dbHelpler.deleteWYPhotoByJid(userinfo.getJid());
						dbHelpler.saveWYPhotoInfo(photoInfoss);
					}

					
					// State 2 marks the profile as received, which getUserInfo uses to wait a day
					// before asking again.
					dbHelpler.updateQueryState(2, userinfo.getJid());
					if(dbHelpler.haveInvition(userinfo.getJid()) != -1){
						dbHelpler.updateInviteContent(null, userinfo.getJid(), userinfo.getNickname());
					}
					Intent intent = new Intent(RECEIVE_CONTACTCHANGE);
					intent.putExtra("fromWhere", "handlerUserinfo");
					intent.putExtra("jid", userinfo.getJid());
					intent.putExtra("nickname", userinfo.getNickname());
					intent.putExtra("email", userinfo.getEmail());
					intent.putExtra("avatar", userinfo.getAvatar());
					intent.putExtra("phoneName", phoneName);
					intent.putExtra("city", userinfo.getCity());
					intent.putExtra("province", userinfo.getProvince());
					intent.putExtra("signature", userinfo.getSignature());
					intent.putExtra("secrecy", userinfo.getSecrecy());	
					intent.putExtra("age", userinfo.getAge());
					intent.putExtra("sex", userinfo.getSex());
					sendBroadcast(intent);
				}
			}

			@Override
			public void handleException(String desc) {

			}

			// For each offline file: a history row is added when a file with this hash was already
			// received or the sender has no row for it; the size is recorded; a received file is
			// marked downloaded on the native side and replayed through handleFile, while any
			// other is requested for download.
			@Override
			public void handleFileInfo(OfflineFileInfo[] ofinfo) {//请求离线图片
				if (ofinfo == null)
					return;
				for (int i = 0; i < ofinfo.length; i++) 
				{
					String fileHash = ofinfo[i].getFileHash();
					String sendTime = ofinfo[i].getSendTime();
					if(sendTime == null)
						sendTime = "";
					ChatMessage chatMessage = dbHelpler.isHaveReceiveFile(fileHash);
					if (chatMessage != null || !dbHelpler.getOneMessagesByUser(ofinfo[i]
									.getJidFrom(), fileHash))
					{
						ChatMessage recMsg = ChatMessageCreatorHelper
								.createNormalMessage(ofinfo[i].getJidFrom(),
										0,
										ofinfo[i].getFileType());
						recMsg.setFileHash(fileHash);
						recMsg.setStatus(5);
						UtcToLocal uc = new UtcToLocal();
						String showTime = "N";
						try {
							// Timestamp rule as for offline text: shown unless a previous offline
							// time exists and checkOffLineMsgTime matches it; an empty send time
							// keeps the creation time but still becomes the new offLineMsgTime.
							if(!offLineMsgTime.equals("") && checkOffLineMsgTime(sendTime)){
								showTime = "N";
								recMsg.setShowSendTime(false);
							}else{
								showTime = "Y";
								recMsg.setShowSendTime(true);
							}	
								if(!sendTime.equals(""))
									recMsg.setSendTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").
										    parse(uc.utc2Local(sendTime, "yyyyMMdd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss")));
							offLineMsgTime = sendTime;
						} catch (ParseException e) {
							e.printStackTrace();
						}

						dbHelpler.addHistoryMessage(recMsg);
						Intent newFileintent = new Intent(RECEIVE_NEWFILE);
						newFileintent.putExtra("jidFrom", ofinfo[i]
								.getJidFrom());
						newFileintent.putExtra("msgType",
								ofinfo[i].getFileType());
						newFileintent.putExtra("fileHash", fileHash);
						newFileintent.putExtra("showTime", showTime);
						newFileintent.putExtra("offMsgTime", sendTime);
						newFileintent.putExtra("whitch", "handleFileNotify");
						sendBroadcast(newFileintent);
					}
					dbHelpler.updateFileSize(fileHash,ofinfo[i].getFileSize());
					if (chatMessage != null) {
						// 已存在文件
						jni.setFileDownloaded(ofinfo[i].getJidFrom(), fileHash);
						String orgImagePath;
						// The original image path is the encoded path for incoming rows (direction
						// 0) and the content path otherwise.
						if(chatMessage.getDirection() == 0)
							orgImagePath = chatMessage.getEncodePath();
						else
							orgImagePath = chatMessage.getContent();
						dbHelpler.updateOrgImagePath(fileHash,orgImagePath); 
						RecvFileInfo recvFileInfo = new RecvFileInfo();
						recvFileInfo.setJidFrom(ofinfo[i].getJidFrom());
						recvFileInfo.setFileHash(fileHash);
						recvFileInfo.setLocalPath(chatMessage.getContent());
						recvFileInfo.setType(ofinfo[i].getFileType());
						
						recvFileInfo.setOrgiImgFileSize(ofinfo[i].fileSize);
						recvFileInfo.setDegree(chatMessage.getDegree());
						recvFileInfo.setTime((int)chatMessage.getRecordTime());
						recvFileInfo.setOrgImagePath(orgImagePath);
						handleFile(recvFileInfo);
					} else {
						jni.getOfflineFile(ofinfo[i], true);
						Intent newFileintent = new Intent(RECEIVE_NEWFILE);
						newFileintent.putExtra("jidFrom", ofinfo[i]
								.getJidFrom());
						newFileintent.putExtra("fileHash", fileHash);
						newFileintent.putExtra("whitch", "handleFileInfo");
						newFileintent.putExtra("fileSize", ofinfo[i].getFileSize());
						sendBroadcast(newFileintent);
					}
				}
			}

			// Two threads run at the same time on the roster: one demotes stored friends missing
			// from it, the other adds roster JIDs not yet stored. With roster [a@s] and stored
			// friends a@s, b@s and c, only b@s is demoted, because entries without "@" are always
			// kept.
			@Override
			public void handleRoster(final String[] jids, String[] names) {// 获取好友列表
				if(jids!=null){				
					final String[] userJids = jids;
					Thread m_send_thread_one=new Thread(){
						public void run(){
							List<Contact>contacts=dbHelpler.getFriendsList();
							for(int i=0;i<contacts.size();i++){
								boolean isStore=false;
								Contact contact=contacts.get(i);
								for(int j=0;j<userJids.length;j++){
									if(contact.getUserJID()!=null){
										if(contact.getUserJID().equals(userJids[j])||!contact.getUserJID().contains("@")){
											isStore=true;
										}
									}
								}
								if(!isStore){
									dbHelpler.isContact(contact.getUserJID(), 0) ;
								}
							}
						}
					};
					
					
					
					m_send_thread_one.start();
					Thread m_send_thread_tow=new Thread(){
						public void run(){
							phoneContactList=phoneContactManager.getPhoneContacts();
							for(int i=0;i<userJids.length;i++){
								if(dbHelpler.findContact(userJids[i])==null){
									 dbHelpler.addContactIfNotHave(userJids[i], userJids[i],"1");
									 dbHelpler.isContact(userJids[i],1);
									 CheckPhone checkPhone=new CheckPhone(MessagesReceiveService.this);
									 // Each roster JID must contain "@" for the phone number to be
									 // cut out.
									 if(checkPhone.isPhoneContact(userJids[i].substring(0, userJids[i].indexOf("@")))){
										 dbHelpler.updateShowNumST(userJids[i], 1);
									 }
									 Intent intent = new Intent(RECEIVE_CONTACTCHANGE);
									 intent.putExtra("fromWhere", "handleRoster");
									 intent.putExtra("jid", userJids[i]);
									 sendBroadcast(intent);
								}
							}					
						}
					};
					
				       m_send_thread_tow.start();
				}
			
				}

			// Each blocked JID gets a placeholder contact if unknown and is then flagged as
			// blacklisted; the array itself must not be null.
			@Override
			public void handleBlacklist(String[] blocks, int what) {
				if (blocks.length > 0) {
					for (String blackContact : blocks) {
						if (dbHelpler.findContact(blackContact) == null) {
							Contact contact = new Contact();
							contact.setUserJID(blackContact);
							dbHelpler.addContactIfNotHave(contact);
						}
						dbHelpler.setInBlackList(blackContact, true);
						
						Log.i("MessagesReceiveService->blacklist", blackContact);
					}
				}

			}

			// A count of 0 is only logged, not broadcast.
			@Override
			public void handleOnlineUserCount(int userCoun) {
				
				if(userCoun!=0){
					Intent mIntent = new Intent(ONLINEQUERYTIMEOUT);
					mIntent.putExtra("opCount", userCoun);
					sendBroadcast(mIntent);
				}
				Log.e("MessagesReceiveService", ">>>>>>>>"+Integer.toString(userCoun));
			}
			// Flattens the users into parallel arrays sharing one index; a null array yields empty
			// arrays and the broadcast is still sent.
			@Override
			public void handleOnlineUser(UserInfo[] userinfos) {
				
				int Length;
			if(userinfos==null){
				Length=0;
			}else{
				Length=userinfos.length;
			}
				String[] userjids=new String[Length];
				String[] nicknames=new String[Length];
				String[] Sex=new String[Length];	
				String[] photocount=new String[Length];	
				String[] age=new String[Length];	
				for(int i=0;i<Length;i++){
					 userjids[i]=userinfos[i].jid;
					 nicknames[i]=userinfos[i].nickname;
					 Sex[i]=userinfos[i].getSex();
					 photocount[i]=userinfos[i].getPhotoCount();
					 age[i]=userinfos[i].getAge();
					
					}
				 	Intent mIntent = new Intent();  
				 	mIntent.setAction(QUERY_ONLINE_USER); 
				 	mIntent.putExtra("userjids", userjids);
				 	mIntent.putExtra("nicknames", nicknames);	
				 	mIntent.putExtra("sex", Sex);
				 	mIntent.putExtra("age", age);
				 	mIntent.putExtra("photocount", photocount);	
					sendBroadcast(mIntent);			
						
			}
			// Photos for the user's own full JID, or with an empty JID, update the own photo
			// tables and the others update the contact photo tables; thumbnails and full images go
			// to separate columns, and only another user's full image adds the "bigpath" extra.
			@Override
			public void handlePhoto(String jid, String photoHash,
					String localPath, boolean thumb) {
				
				
				String Jid = setting.getUserInfo().getJid();
				String bigImageJid=Jid+'@' + getserverName();
	            Intent intent=new  Intent();
	            intent.setAction(RECEIVERPHOTOSUCCED);
				intent.putExtra("photohash", photoHash);
				intent.putExtra("localpath", localPath);
				intent.putExtra("thumb", thumb);
				intent.putExtra("jid", jid);
				if(jid.equals("")||bigImageJid.equals(jid)){
					if(thumb){

						dbHelpler.updateSphotosByHash(localPath, photoHash);
					}else{
						dbHelpler.updateBphotosByHash(localPath, photoHash);
					}
				}else{
					if(thumb){
				         dbHelpler.updateSWLphotosByHash(localPath, photoHash);
					}else{
						intent.putExtra("bigpath", true);
						dbHelpler.updateBWLphotosByHash(localPath, photoHash);
					}
				}
				sendBroadcast(intent);
			}

			
			// Percent text with two decimals: 512 of 1024 bytes formats as 50.00%, using the
			// locale's percent style.
			@Override
			public void handleSendPhotoProgress(String filePath,
					int sendSize, int fileSize) {
				NumberFormat nf = NumberFormat.getPercentInstance();
				nf.setMinimumFractionDigits(2);
				String str=nf.format(((double)sendSize/fileSize));
				Intent mIntent = new Intent();  
				mIntent.setAction(UPLOADING_USERIMAGE_PROGRESS); 
				mIntent.putExtra("progress", str);
				mIntent.putExtra("filepath", filePath);
				mIntent.putExtra("fileSize", fileSize);
				sendBroadcast(mIntent);
			}
			@Override
			public void handleSendPhotoFailed(String filePath, String hash,int error) {
				Intent mIntent = new Intent();
				mIntent.setAction(UPLOADING_USERIMAGE_FAIL);
				mIntent.putExtra("error", error);
				mIntent.putExtra("filepath", filePath);
				mIntent.putExtra("filehash", hash);
				sendBroadcast(mIntent);
					
			}
			// Without a minimum fraction setting, 512 of 1024 formats as 50%.
			@Override
			public void handleRecvPhotoProgress(String hash, String jid,
					int recvSize, int fileSize) {
				NumberFormat nf = NumberFormat.getPercentInstance();
				String str=nf.format(((double)recvSize/fileSize));
				Intent mIntent = new Intent();  
				mIntent.setAction(RECEIVER_USERIMAGE_PROGRESS); 
				mIntent.putExtra("progress", str);
				mIntent.putExtra("hash", hash);
				mIntent.putExtra("jid", jid);
				sendBroadcast(mIntent);
			}

			@Override
			public void handleRecvPhotoFailed(String hash, String jid, int error) {
				
			}
			@Override
			public void handleDeletePhoto(String fileHash, int error) {
				Intent mIntent = new Intent();
				mIntent.setAction(DELETEPHOTO_RESULT);
				mIntent.putExtra("fileHash", fileHash);
				mIntent.putExtra("error", error);
				sendBroadcast(mIntent);
			}
			// The arrays are parallel and must not be null. Every room is queued for joining;
			// unknown rooms are stored with the user as first member and the owner flag from
			// owns[i].
			@Override
			public void handleMUCRooms(String[] roomNames, boolean[] owns) {
				if (roomNames.length > 0) {
					List<String> mucrn = dbHelpler.getAllChatRoomEntityJids();
					for (int i = 0; i < roomNames.length; i++) {		
						roomNameList.add(roomNames[i]);
						boolean isnot = true;
						for (String rn : mucrn)
							if (rn.equals(roomNames[i])) {
								isnot = false;	
								break;
							}
						if (isnot) {							
								ChatRoom cr = new ChatRoom();
						         cr.setEntityJID(roomNames[i]);
						         cr.setScreenName(roomNames[i]);
						         //把消息未读数置0
						         cr.setUnReadMessageCount(0);
						         cr.setWeiliaoChat("NO");
						         cr.addMenbers(setting.getUserInfo().getJid()+"@"+getserverName());
						         cr.setOwner(owns[i] ? 1 : 0);
							   dbHelpler.addChatRoom(cr);	
						}			
						
					}
					
					TimerTask joinTask = new TimerTask() {
						@Override
						public void run() {
							List<String> rooms;
							synchronized (roomNameList) {
								rooms = new ArrayList<String>(roomNameList);
							}
							for(int j = 0;j<rooms.size();j++){
								// Each run tries the first 11 pending rooms, indices 0 to 10: with
								// 15 pending, 11 joins are sent, and rooms confirmed by presence
								// drop out so later ones move into range. The first run is after
								// 5000 ms, then every 10 000 ms.
								if(j <= 10){
									jni.joinMUCRoom(rooms.get(j));
								}
							}
						}
					};
					JoinMucTimer = new Timer();
					JoinMucTimer.schedule(joinTask, 5000, 10000);
					Intent intentCount = new Intent(RECEIVE_MSGCOUNTCHANGE);
					sendBroadcast(intentCount);
				}
			}

			// An empty or null subject falls back to the room name.
			@Override
			public void handleMUCRoomInfo(String roomName, RoomInfo info) {
				
				String subject = info.getSubject();
				if(subject == null || subject.equals(""))
					subject = roomName;
				dbHelpler.updateMUCMenbers_num(roomName, subject, info.getMembers());
				Intent intentCount = new Intent(RECEIVE_MSGCOUNTCHANGE);
				sendBroadcast(intentCount);
				
			}

			// On a worker thread, stores the member count and the members as name@server joined by
			// commas with the trailing comma removed, so ["a", "b"] on server s becomes "a@s,b@s";
			// an empty array sets the count to 0 and leaves the stored list unchanged.
			@Override
			public void handleMUCRoomMembers(final String roomName,final String[] members) {
				new Thread() {
					public void run() {
						try {
							
							for (int j = 0; j < members.length; j++) {
							Log.i("MessagesReceiveService", "查询同城聊天室人数:"+members.length + roomName +"中的成员===" + members[j]);
							}
						super.run();
								
							dbHelpler.updateMenbersCount(roomName,
									members.length);
							StringBuilder sb = new StringBuilder();
							ArrayList<String> participants = new ArrayList<String>();
							String uJid;
							for (String member : members) {
								uJid = member + "@" + getserverName();
								sb.append(uJid).append(",");
								participants.add(uJid);
							}
							if (sb.length() > 0) {
								sb.deleteCharAt(sb.length() - 1);
								dbHelpler.updateChatRoomMembers(
										roomName, sb.toString());
							}
							Intent intent = new Intent(RECEIVE_ROOMMENBERS);
							intent.putExtra("participants", participants);
							sendBroadcast(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
				
			}

			// Stores the invited room, asks for its members, and passes the inviter as the only
			// member so finishCreateBroadcast writes the invitation line.
			@Override
			public void handleMUCInvitation(final String roomName,
					final String jidFrom) {

				ChatRoom cr = new ChatRoom();
				cr.setEntityJID(roomName);
				cr.setScreenName(roomName);
				// 把消息未读数置0
				cr.setUnReadMessageCount(0);
				cr.setLastMessage(getString(R.string.invit_enter_chat_room));
				cr.setOwner(0);
				cr.setWeiliaoChat("NO");
				final ArrayList<String> members = new ArrayList<String>();
				members.add(jidFrom);
				dbHelpler.addChatRoom(cr);
							
				jni.queryMUCRoomMembers(roomName);
				finishCreateBroadcast(roomName, members, true);
				Intent intentCount = new Intent(RECEIVE_MSGCOUNTCHANGE);
				sendBroadcast(intentCount);
			}

			// Completes a creation started by createChatGroupReceiver: every chosen contact is
			// invited and added, the room is saved with MUCChooserNum as member count, and the
			// pending subject is applied; error code 12 from the subject call triggers loginServer
			// and 0 stores the subject.
			@Override
			public void handleMUCRoomCreation(String roomName) {
		        	
					if (mContacts.size() > 0) {
						//在这里添加聊天室
						ChatRoom chatRoom = new ChatRoom();
						chatRoom.setEntityJID(roomName);
						chatRoom.setScreenName(roomName);
						chatRoom.setLastMessage(getString(R.string.you_invit) + generateRoomMenberInfo(mContacts) + getString(R.string.add_more_chat));
						chatRoom.setOwner(1);
						chatRoom.setWeiliaoChat("NO");
						if(roomName != null){
							for(String c : mContacts){	
								jni.inviteToMUCRoom(roomName, c);
								chatRoom.addMenbers(c);
							}
							dbHelpler.addChatRoom(chatRoom);
					        dbHelpler.updateMenbersCount(roomName, MUCChooserNum);
					        MUCChooserNum = 0;
					     
					        finishCreateBroadcast(roomName, mContacts, false);     
						}
						int errcode = jni.setMUCRoomSubject(roomName, updateSubject);
						if(errcode == 12){
							loginServer(MessagesReceiveService.this,false);
						}
						if(errcode == 0)
							dbHelpler.updateChatRoomSubject(roomName, updateSubject);
					}
					Intent intentCount = new Intent(RECEIVE_MSGCOUNTCHANGE);
					sendBroadcast(intentCount);

			}

			@Override
			public void handleMUCSubject(String roomName, String subject) {
				dbHelpler.updateChatRoomSubject(roomName, subject);
				Intent intentCount = new Intent(RECEIVE_MSGCOUNTCHANGE);
				sendBroadcast(intentCount);
			}

			// New server names are inserted once each, and the update time is stamped even when
			// the list is null, which resets the 8-day refresh check in handleLogin.
			@Override
			public void handleServers(String[] svrs) {
				if (svrs != null) {
					for (int i = 0; i < svrs.length; i++) {
						if (!publicDB.haveInsert(svrs[i])) {
							publicDB.insertServerName(svrs[i]);
						}
					}
				}
				publicDB.updateTime(System.currentTimeMillis());
			}

			// Auth results are delivered only inside this app's package.
			@Override
			public void handleAuthCode(String authCode, boolean pwdResetted, boolean invalidUser) {
				Intent intentCount = new Intent(RECEIVE_AUTHCODE);
				intentCount.setPackage(getPackageName());
				intentCount.putExtra("authCode", authCode);
				intentCount.putExtra("pwdResetted", pwdResetted);
				intentCount.putExtra("invalidUser", invalidUser);
				sendBroadcast(intentCount);
			}

			// A timeout is reported; any other auth-code error goes to reGetAuth, which retries or
			// switches server.
			@Override
			public void handleAuthCodeError(int error) {
				if (error == LoginError.AuthCodeTimeOut) {
					Intent intent = new Intent(AUTHCODETIMEOUT);
					sendBroadcast(intent);
				} else {
					reGetAuth();
				}
			}

			// Stores a placeholder incoming file with status 5 before its data arrives, using the
			// normal 180 s timestamp rule, and includes the new packet id so the UI can match it
			// later.
			@Override
			public void handleFileNotify(String jidFrom,String fileHash, int fileType) {
				
					ChatMessage recMsg = ChatMessageCreatorHelper.createNormalMessage(jidFrom, 0, fileType);
					
					recMsg.setFileHash(fileHash);
					recMsg.setStatus(5);
							
					String showTime = "N";
					long lastShowTime = dbHelpler.getLastShowTime(recMsg.getOwner());

					if (lastShowTime == 0) {
						showTime = "Y";
						recMsg.setShowSendTime(true);
					} else {
						if ((recMsg.getSendTime().getTime() - lastShowTime) > 180000) {
							showTime = "Y";
							recMsg.setShowSendTime(true);
						} else {
							recMsg.setShowSendTime(false);
						}
					}

					dbHelpler.addHistoryMessage(recMsg);
					Intent newFileintent = new Intent(RECEIVE_NEWFILE);
					newFileintent.putExtra("jidFrom", jidFrom);
					newFileintent.putExtra("msgType", fileType);
					newFileintent.putExtra("fileHash", fileHash);
					newFileintent.putExtra("whitch", "handleFileNotify");
					newFileintent.putExtra("packetId", recMsg.getPacketId());
					newFileintent.putExtra("showTime", showTime);
					
					sendBroadcast(newFileintent);
		
			}

			// Mirrors handleMUCMessage for files: an empty time is a live file stamped now,
			// anything else is history parsed from time.
			@Override
			public void handleMUCFileNotify(String roomName, String usernameFrom,
					String fileHash, int type, String time, boolean queriedLastMsg,boolean moreHistoryMsg) {
				if (time.equals("")) {
					ChatMessage createInfo = ChatMessageCreatorHelper.createNormalMessage(
							usernameFrom, 0, 1);
					dbHelpler.updateChatRoomLastMessage(roomName, new Date(), getString(R.string.receive_image));
					if(type == 2 || type == 3){
						createInfo.setType(2);	
						dbHelpler.updateChatRoomLastMessage(roomName, new Date(), getString(R.string.receive_voice));
					}
					createInfo.setRoomJID(roomName);
					createInfo.setInChatGroup(true);
					createInfo.setFileHash(fileHash);
					createInfo.setDirection(0);
					createInfo.setStatus(5);
					long MUCLastShowTime = dbHelpler.getMUCLastShowTime(createInfo.getRoomJID());
					if (MUCLastShowTime == 0) {
						createInfo.setShowSendTime(true);
					} else {
						if ((createInfo.getSendTime().getTime() - MUCLastShowTime) > 180000) {
							createInfo.setShowSendTime(true);
						} else {
							createInfo.setShowSendTime(false);
						}
					}
					
					
					List<Entity> multisChatsRoom = dbHelpler.getMulti_UserChats();
					boolean MultisChatRoomTag = false;
					List<ChatRoom> chatRooms = new ArrayList<ChatRoom>();
					for(int i = 0; i < multisChatsRoom.size(); i++){
						ChatRoom chatRoom = (ChatRoom) multisChatsRoom.get(i);
						chatRooms.add(chatRoom);
					}
					for (int i = 0; i < chatRooms.size(); i++) {
						if (roomName.equals(chatRooms.get(i).getEntityJID())) {
							MultisChatRoomTag = true;
						}
					}
					if(MultisChatRoomTag){
						saveAndNotify(createInfo, false);
					}else{
						saveAndNotifyForChatRoom(createInfo, false);
					}
				
				}else{
					ChatMessage createInfo=null;
					if(!setting.getUserInfo().getJid().equals(usernameFrom)){						
						createInfo = ChatMessageCreatorHelper.createNormalMessage(usernameFrom,
								0, 1);						
					}else{
						createInfo = ChatMessageCreatorHelper.createNormalMessage(usernameFrom,
								1, 1);						
					}
					// If parsing the time throws, the setters after the parse do not run, so the
					// row is saved without its room, hash or status.
					try {
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						createInfo.setSendTime(sdf.parse(time));
						if(type == 2 || type == 3){
							createInfo.setType(2);	
							dbHelpler.updateChatRoomLastMessage(roomName, sdf.parse(time), getString(R.string.receive_voice));
						}
						createInfo.setRoomJID(roomName);
						createInfo.setInChatGroup(true);
						createInfo.setFileHash(fileHash);
						createInfo.setStatus(5);
						createInfo.setTagHistory(true);
						createInfo.setShowSendTime(true);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
								
					dbHelpler.updateUnReadMessageCountByRoomJID(roomName, 0);
					saveAndNotifyForChatRoom(createInfo, false);
					Intent mIntent = new Intent(FIND_HISTORY_MESSAGE);
					mIntent.putExtra("queriedlastmsg",queriedLastMsg);
					mIntent.putExtra("morehistory", moreHistoryMsg);
					sendBroadcast(mIntent);
				}
			}
			// Integer percent: 300 of 1200 bytes gives 25.
			@Override
			public void handleSendMUCFileProgress(String filePath,String roomName, int sendSize, int fileSize) {
				int progress = (int) ((double) sendSize / fileSize * 100);
				Intent intent = new Intent(SENDIMAGEPROGRESS_MUC);
				intent.putExtra("filePath", filePath);
				intent.putExtra("roomName", roomName);
				intent.putExtra("progress",progress);
				sendBroadcast(intent);
			}
			@Override
			public void handleSendMUCFileFailed(String filePath, String roomName) {

					Intent intent = new Intent(SENDFILEFAIL_MUC);
					intent.putExtra("filePath", filePath);
					intent.putExtra("roomName", roomName);
					sendBroadcast(intent);
			}
			// Skipped when fileSize is 0. At 100 percent the reported path is mapped back to the
			// chat row, first as an image path and otherwise as an encoded voice path, and the
			// server hash is stored against it.
			@Override
			public void handleSendFileProgress(String filePath,String fileHash, String jidTo,
					int sendSize, int fileSize) {
			if(fileSize != 0){
				int progress = (int) ((double) sendSize /fileSize * 100);
				if (progress == 100) {
					ChatMessage chatMessage_image = dbHelpler.getSendingMsgByPath(jidTo, filePath);
					if(chatMessage_image != null){
						filePath = chatMessage_image.getContent();
					}else{
						ChatMessage chatMessage_record = dbHelpler.getMessagesByEncode(jidTo,filePath);
						if(chatMessage_record != null)
							filePath = chatMessage_record.getContent();						
					}
					dbHelpler.insertMsgHash(jidTo, filePath, fileHash,1);
				}
				dbHelpler.updateChatUIMsg(jidTo, filePath, progress);
				Intent intent = new Intent(SENDIMAGEPROGRESS);
				intent.putExtra("filePath", filePath);
				intent.putExtra("jidTo", jidTo);
				intent.putExtra("progress",progress);
				intent.putExtra("fileHash", fileHash);
				sendBroadcast(intent);
			}
				
			}

			@Override
			public void handleSendFileFailed(String filePath, String fileHash,
					String jidTo) {
				
				Intent intent = new Intent(SENDFILEFAIL);
				intent.putExtra("filePath", filePath);
				intent.putExtra("fileHash", fileHash);
				intent.putExtra("jidTo", jidTo);
				sendBroadcast(intent);
				
			}
			@Override
			public void handleAddBuddyTimeout(String jid) {
				
				Intent intent = new Intent(ADDBODDYTIMEOUT);
				sendBroadcast(intent);
				
			}

			@Override
			public void handleRemoveBuddyTimeout(String jid) {
			
				
			}

			@Override
			public void handleFirstLogin() {
				

			}
			
			// Stores a contact request as a message from the system contact; a repeat from the
			// same JID updates the existing invitation instead of adding a row.
			@Override
			public void handleAddRequest(String jid, String nickname, String msg) {
				String serviceJId = MessagesReceiveService.getserverName();
				ChatMessage recMsg = ChatMessageCreatorHelper.createNormalMessage(serviceJId, 0, 0);
				recMsg.setContent(msg);
				recMsg.setInvitorJid(jid);
				recMsg.setInviteNikName(nickname);
				int invitionState = dbHelpler.haveInvition(jid);	
				if(invitionState != -1){
					dbHelpler.updateInviteContent(recMsg, null, null);
				}else{
					dbHelpler.addHistoryMessage(recMsg);
					dbHelpler.updateInviteMsg(0, jid);
				}
				// Only requests whose previous state was not 0 notify and raise the system unread
				// count: a first request (-1) is counted, a second one while the first is still
				// pending (0) is not.
				if(invitionState != 0){
					if(!serviceJId.equals(chattingJid)){
						Contact contact = dbHelpler.findContact(serviceJId);
						notifySender.sendingDefault(recMsg, contact);
					}
					count = dbHelpler.getUnReadMessageCountByUserJID(serviceJId);
						count++;
						dbHelpler.updateUnReadMessageCountByUserJID(serviceJId, count);
						updateSerRecentMsg(serviceJId, count);
						//发广播更新系统消息未读数量
					Intent intentCount = new Intent(RECEIVE_MSGCOUNTCHANGE);
					sendBroadcast(intentCount);
				}
				Intent intent = new Intent(RECEIVE_INVITION);
				intent.putExtra("jid", jid);
				intent.putExtra("nickName", nickname);
				intent.putExtra("msg", msg);
				sendBroadcast(intent);
				
			}
			// The stored state comes from ChatMessage.getMsgState for this JID with direction 0,
			// and the UI gets it with a failed result.
			@Override
			public void handleSendMessageFailed(String jidTo, String message) {
			   	ChatMessage cm = new ChatMessage();	
				int msgState = cm.getMsgState(jidTo, 0);	
				dbHelpler.updateTextMsgStatus(jidTo, message, msgState);
				
				Intent intent = new Intent(SENDMESSAGE_RESULT);
				intent.putExtra("jidTo", jidTo);
				intent.putExtra("message", message);
				intent.putExtra("msgStatus", msgState);
				intent.putExtra("sendMsgResult", "resultFailed");
				sendBroadcast(intent);
				
			}
			
			/*KB为单位，保留两位小数 */
			String byteToKB(int sendSize){
				// Below 1024 bytes returns "0 KB"; 1536 gives "1.50 KB" and 3145728 gives "3.00
				// MB", with the locale's decimal separator.
				if(sendSize < 1024)
					return "0 KB";
				else if(sendSize < 1024 * 1024)
					return new DecimalFormat("0.00").format((float)sendSize/1024) + " KB";
				return new DecimalFormat("0.00").format((float)sendSize/1024/1024) + " MB";
			}
			// Skipped when fileSize is 0; 524288 of 1048576 bytes sends "512.00 KB / 1.00 MB" and
			// percent 50.
			@Override
			public void handleRecvFileProgress(String fileHash, String jidFrom, int sendSize,
					int fileSize) {
				if(fileSize == 0)
					return ;
				String prgrs = byteToKB(sendSize) + " / " + byteToKB(fileSize);
				int progress = (int) ((double) sendSize /fileSize * 100);
				Intent intent = new Intent(RECEIVE_ORGIMAGE);
				intent.putExtra("jidFrom", jidFrom);
				intent.putExtra("progress",prgrs);
				intent.putExtra("percent",progress);
				intent.putExtra("fileHash", fileHash);
				intent.putExtra("comeFrom", "handleRecvFileProgress");
				sendBroadcast(intent);
				
			}
			// Status 4 is stored for the failed file before the UI is told.
			@Override
			public void handleRecvFileFailed(String fileHash, String jidFrom) {
				dbHelpler.updateReceiveFileStatus(fileHash, 4);
				Intent intent = new Intent(RECEIVEFILEERROR);
				intent.putExtra("jidFrom", jidFrom);
				intent.putExtra("fileHash", fileHash);
				intent.putExtra("fromWhere", "handleRecvFileFailed");
				sendBroadcast(intent);
				
			}
			@Override
			public void handleSendMessageSucceeded(String jidFrom, String message) {
				ChatMessage cm = new ChatMessage();	
				int msgState = cm.getMsgState(jidFrom, 0);	
				dbHelpler.updateTextMsgStatus(jidFrom, message, msgState);
				
				Intent intent = new Intent(SENDMESSAGE_RESULT);
				intent.putExtra("jidTo", jidFrom);
				intent.putExtra("message", message);
				intent.putExtra("msgStatus", msgState);
				intent.putExtra("sendMsgResult", "resultSucces");
				sendBroadcast(intent);
				
			}
			// An abort is recorded as status 4 only when no received copy of the file is stored.
			@Override
			public void handleRecvFileAbort(String fileHash, String jidFrom) {
				if(dbHelpler.isHaveReceiveFile(fileHash) == null){
				
					dbHelpler.updateReceiveFileStatus(fileHash, 4);
					Intent intent = new Intent(RECEIVEFILEERROR);
					intent.putExtra("jidFrom", jidFrom);
					intent.putExtra("fileHash", fileHash);
					intent.putExtra("fromWhere", "handleRecvFileAbort");
					sendBroadcast(intent);
				}
				
			}
			
			// Both version and URL must be non-empty; the text follows the format hasNewVersion
			// builds, with the mandatory flag as "1" or "0".
			@Override
			public void handleNewVersion(String version, boolean mustUpdate,
					String downloadURL) {
				if ((version == null) || version.equals("") || (downloadURL == null)
						|| downloadURL.equals("")) return;
				final String message = "{update: " + (mustUpdate ? "1" : "0") 
						+ "," + version + "," + downloadURL + "}";
				ResolveStr rl = new ResolveStr(message,MessagesReceiveService.this);
				if(rl.isUpdateInfo()){			
						Log.e("New Version", message);
						newVersion = rl.getSystemMsg()[1];
						urlInfo = rl.getSystemMsg()[2];
						Intent intentSystem = new Intent(RECEIVE_SYSTEMMSG);
						intentSystem.putExtra("sysMsgState", rl.getSystemMsg()[0]);
						intentSystem.putExtra("version", rl
								.getSystemMsg()[1]);
						intentSystem.putExtra("updateUrl", rl
								.getSystemMsg()[2]);
						sendBroadcast(intentSystem);
				}
			}
			
			@Override
			public void handleIncompleteUserinfo() {
				havaNickName = false;
			}
			@Override
			public void abortStorePhoto(String fileLocalPath) {
				
			}
			
			
			@Override
			public void handleJingleError(int errorCode) {
				Intent intent = new Intent(DIAL_JINGLEERROR);
				sendBroadcast(intent);
			}
			@Override
			public void handleIllegalUser(String username) {
				Intent intent = new Intent(DIAL_HANDLEIIEGAUSER);
				sendBroadcast(intent);
			}

			@Override
			public void handleUserLowerVersion(String username) {
				Intent intent = new Intent();
				intent.setAction(DIAL_HANDE_USERLOWERVERSION); 
				sendBroadcast(intent);
			}
			// Accepts the call only when the caller's full JID equals the number the app is
			// dialling, otherwise reports the user as not calling.
			@Override
			public void handleIsCallingRequest(String username) {
				String jid = username + "@" + getserverName();
				String dial_Jid = application.getDial_Jid();
				if(dial_Jid.equals(jid)){
					jni.setCalling(jid, true);
					//同意通话
				} else {
					jni.setCalling(jid, false);
					//拒绝通话
				}
			}
			@Override
			public void handleRegisterSuccessed() {
				Intent intent = new Intent(	REGISTER_ACCOUT_SUCCESS);
				sendBroadcast(intent);
				Log.d("MessagesReceiveService", "注册账号成功。。。");
			}
			@Override
			public void handleRegisterFailed() {
				Intent intent = new Intent(	REGISTER_ACCOUT_FAIL);
				sendBroadcast(intent);
				Log.d("MessagesReceiveService", "注册账号失败。。。");
			}
			@Override
			public void handleAlreadyRegistered() {
				Intent intent = new Intent(	REGISTER_ACCOUT_HASEXIT);
				sendBroadcast(intent);
				Log.d("MessagesReceiveService", "注册的账号已经存在。。。");
			}
			@Override
			public void handleLoginFailed(int reason) {
				
				
			}
			@Override
			public void handleSetPasswordSuccessed() {
				Intent intent = new Intent(	SETPASSWORLD_SUCCE);
				sendBroadcast(intent);
				Log.d("MessagesReceiveService", "设置账号成功。。。。");
				
				
			}
			@Override
			public void handleSetPasswordFailed() {
				Intent intent = new Intent(	SETPASSWORLD_FAILED);
				sendBroadcast(intent);
			}
			@Override
			public void handlePasswordSetted() {
				Intent intent = new Intent(	SETPASSWORLD_SUCCED_YET);
				sendBroadcast(intent);
				Log.d("MessagesReceiveService", "已经设置了账号。。。。");
			}
			@Override
			public void handleRegConnectError(int errorCode) {
				
				
			}
			
			@Override
			public void handleResetPassword(boolean isForgotPwd) {
				Intent intent = new Intent(	SETPASSWORLD_NEED);
				intent.putExtra("isForgotPwd", isForgotPwd);
				sendBroadcast(intent);
			}
			@Override
			public void handlePassword(String passworld) {
				Intent intent = new Intent(	HANDLEPASSWORLD);
				intent.setPackage(getPackageName());
				intent.putExtra("passworld", passworld);
				sendBroadcast(intent);
				
			}
			@Override
			public void handleInvalidUser() {
				Intent intent = new Intent(	FINDPASSWORLD_INVALIDUSE);
				sendBroadcast(intent);
				
			}
		};
}

	/**
	 * Converts both UTC strings to local time, formats each with
	 * DateParser.parseTimeForCurrentChat and returns true when the texts match; a parse failure
	 * returns false.
	 */
	public boolean checkOffLineMsgTime(String time) {
		UtcToLocal uc = new UtcToLocal();
		try {
			Date lastTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").
					parse(uc.utc2Local(offLineMsgTime, "yyyyMMdd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss"));
			Date thisTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(uc.utc2Local(time, "yyyyMMdd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss"));
		
			    if(DateParser.parseTimeForCurrentChat(lastTime).equals(DateParser.
					            parseTimeForCurrentChat(thisTime))){
		
			    	return true;
	     }
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * The first failure on a server retries it (reconnTimes 0 becomes 1); the next one calls
	 * changeSvrToGetAuth, which moves on and resets the counter.
	 */
	public void reGetAuth() {

		DeviceImei di = new DeviceImei(this);
		if (reconnTimes < 1) {
			reconnTimes++;
			getAuth(lognName, di.getDeviceImei(),ServerNames.get(serverNo), false, this);
			
		} else {
			changeSvrToGetAuth(this);
		}
	}

	/**
	 * With 2 servers, serverNo 1 becomes 2, which is not below 2, so the auth error goes out (its
	 * action equals RECEIVE_AUTHCODEERROR) and the index returns to 0.
	 */
	public static void changeSvrToGetAuth(Context context) {
		serverNo++;
		reconnTimes = 0;
		DeviceImei di = new DeviceImei(context);
		if(serverNo < ServerNames.size() ){
			getAuth(lognName, di.getDeviceImei(),ServerNames.get(serverNo), false, context);
			
		}else{
           lastActiveTime = 0;
       	  
           Intent intentCount = new Intent("com.blaze.authcodeerror");
           context.sendBroadcast(intentCount);
           
           serverNo = 0;	
		}
		
	}

	/**
	 * Advances to the next server and logs in, asking for the roster when no saved login exists
	 * yet; past the end it wraps to 0 and broadcasts the LOGIN_FAILE action with reason "network".
	 */
	public static void changeServer(String username, String userPassword, Context context) {
		
		serverNo++;
		reconnTimes = 0;
			if (serverNo < ServerNames.size()) {
				if (!haveLogin) {
					loginServer(context, true);
				} else {
					loginServer(context, false);
				}
			} else {	
				serverNo = 0;
				isconnecting = false;
				Intent intent = new Intent("login_faile");	
				intent.putExtra("resean", "network");
				context.sendBroadcast(intent);
			}
		
	}

	public static void getAuth(final String name, final String deviceImei,final String serverName, final boolean isLocal,final Context context) {
			NowVersion nowVersion = new NowVersion(context);
			final String currentVersion = nowVersion.getCurrentVersion();
			
			long decTime = publicDB.getDecTime(serverName);
			final long nowTime = System.currentTimeMillis();
			// Whole hours since the last lookup; above 1 means at least two full hours, so 90
			// minutes gives 1 and reuses the cached IP, while 130 minutes gives 2 and resolves
			// again.
			long spacingTime = (nowTime - decTime) / (1000 * 60 * 60);
			if (decTime == 0 || spacingTime > 1) {
				// The name is resolved on a worker thread because InetAddress.getByName blocks on
				// the network and Android forbids network calls on the main thread; the result
				// returns through myHandler.
				new Thread() {
					public void run() {
					try {
						// toString() gives the host name, a slash and the literal address, so
						// removing the name and slash leaves just the address.
						String ip = InetAddress.getByName(serverName).toString()
								.replace(serverName + "/", "");
	
					// The four fields are joined with commas and split again in myHandler, so none
					// of them may contain a comma.
					final String msg = name + "," + deviceImei + "," + ip + "," + currentVersion;
					publicDB.updateDecTime(nowTime, serverName);
					publicDB.updateIP(serverName, ip);
					myHandler.obtainMessage(DECSERVERSUC, msg).sendToTarget();
						
					} catch (UnknownHostException e) {
						changeSvrToGetAuth(context);
					}
					}
				}.start();
			} else {
				jni.init();
				getAuthCode(name, deviceImei, publicDB.getAllServerIP(serverName), false, currentVersion);
			}
	}

	/**
	 * Same cache-or-resolve flow as getAuth, ending in jni.reg with the server's IP.
	 */
	public static void regServer(final String phone, final String passworld,final String serverName, final Context context) {
		final long decTime = publicDB.getDecTime(serverName);
		final long nowTime = System.currentTimeMillis();
		long spacingTime = (nowTime - decTime) / (1000 * 60 * 60);
		if (decTime == 0 || spacingTime > 1) {
			new Thread() {
				public void run() {

					try {
						String ip = InetAddress.getByName(serverName).toString()
								.replace(serverName + "/", "");
						String[] msg = new String[] { phone, passworld, ip };
						publicDB.updateDecTime(nowTime,serverName);
						publicDB.updateIP(serverName, ip);
						myHandler.obtainMessage(DECESERVERSUC_REGISTER, msg)
								.sendToTarget();
					} catch (UnknownHostException e) {
						changeSvrToGetAuth(context);
					}

				}
			}.start();
		} else {
			jni.init();
			jni.reg(phone, passworld, publicDB.getAllServerIP(serverName));
		}
	}

	/**
	 * Same cache-or-resolve flow, ending in jni.setPassword with new and old passwords and the
	 * server's IP.
	 */
	public static void setPassworld(final String phone,
			final String passworld, final String oldPassworld,
			final String serverName, final Context context) {
		final long decTime = publicDB.getDecTime(serverName);
		final long nowTime = System.currentTimeMillis();
		long spacingTime = (nowTime - decTime) / (1000 * 60 * 60);
		if (decTime == 0 || spacingTime > 1) {
			new Thread() {
				public void run() {
					try {
						String ip = InetAddress.getByName(serverName)
								.toString().replace(serverName + "/", "");
						String[] msg = new String[] { phone, passworld, oldPassworld, ip };
						publicDB.updateDecTime(nowTime, serverName);
						publicDB.updateIP(serverName, ip);
						myHandler.obtainMessage(DECSERVERSUC_SETPASSWORLD, msg)
								.sendToTarget();
					} catch (UnknownHostException e) {
						System.out.println("未知端口。。。。。");
						changeSvrToGetAuth(context);
					}
				};
			}.start();

		} else {
			jni.init();
			jni.setPassword(phone, passworld, oldPassworld, publicDB.getAllServerIP(serverName));
		}
	}
    
	 /**
	  * Starts a login on ServerNames[serverNo] unless a conflict was reported, a connection is in
	  * progress or no credentials are set; the JID sent is the login name, "@", and the server's
	  * IP.
	  */
	 public static void loginServer(final  Context context,final boolean getRostor) {
	 if(isConnConflictError){
		 return;
	 }
	    if(publicDB==null)publicDB=new PublicDBPersistentHelper(context);
	    if(ServerNames==null){
	    	ServerNames=publicDB.getAllServerNames();
	    }
		if (!isconnecting&& (lognName != null && loginPassword != null)) {
			boolean isGetRostor = getRostor;
			// The roster is forced when the user's local folder does not exist yet, even if the
			// caller passed false.
			if (!getRostor && !FileDeskAllocator.checkDir(lognName)) {
				isGetRostor = true;
			}
			Intent intent = new Intent(ISCONNECTING);
			context.sendBroadcast(intent);
			jni.init();
			long decTime = publicDB.getDecTime(ServerNames.get(serverNo));
			final long nowTime = System.currentTimeMillis();
			long spacingTime = (nowTime - decTime) / (1000 * 60 * 60);
			 final String serverName=ServerNames.get(serverNo);
			 final boolean getRosterList = isGetRostor;
				
				if (decTime == 0 || spacingTime > 1) {
					Log.e("MessagesReceiveService", "Login, Parsing IP...");
					new Thread() {
						public void run() {
							String username = lognName;
							String userPassword = loginPassword;
							try {
								String ip = InetAddress.getByName(serverName).toString()
										.replace(serverName + "/", "");
								publicDB.updateDecTime(nowTime, serverName);
								publicDB.updateIP(serverName, ip);
								username = username + "@" + ip;				
								String s = getRosterList ? "1" : "0";
								String[] loginInfo = new String[] { username, userPassword,
										new NowVersion(context).getCurrentVersion(),
										Build.MODEL, s };
							     myHandler.obtainMessage(DECSERVERSUC_LOGIN,
										loginInfo).sendToTarget();
								
							} catch (UnknownHostException e) {
								isconnecting = false;
								changeServer(username, userPassword, context);
							}

						};
					}.start();
				} else {

			        login(lognName + "@"
							+ publicDB.getAllServerIP(serverName),
							loginPassword, 1,Build.MODEL,
							new NowVersion(context).getCurrentVersion(), getRosterList);
				}
			
		}
	}

	/**
	 * Thin wrapper; every login here passes 1 as the type.
	 */
	public static void login(String jid, String authCode, int type, String model, String version, boolean getUserInfo) {
		jni.login(jid, authCode, type, model, version, getUserInfo);
	}
	public static int getAuthCode(String phoneNum, String phoneID, String svr, boolean isnative, String version) {
		return jni.getAuthCode(phoneNum, phoneID, svr, isnative, version);
	}
	/**
	 * A null JID returns -1. The subscribe mode is 2 when an invitation from this JID exists, 1
	 * when the number is a phone-book contact, and 0 otherwise; the JID must contain "@".
	 */
	public static int addFriend(String jid, String name, Context context) {
		if(jid == null)
			return -1;
		int Subscribe = 0;
		if(dbHelpler.haveInvition(jid) != -1){
			Subscribe = 2;
		}else{
		CheckPhone checkPhone=new CheckPhone(context);
		if (checkPhone.isPhoneContact(jid.substring(0, jid.indexOf("@")))) {
			Subscribe = 1;
		}else{
			Subscribe = 0;
		}}
		return jni.addBuddy(jid, name, Subscribe);
	}
	/**
	 * A sender with no contact row gets an unread placeholder; getUserInfo then decides whether to
	 * fetch its profile.
	 */
	public void addContact(String jidFrom,int count){
		if(jidFrom.contains("13012341234")){
			jidFrom = "13012341234@";
		}
		Contact contact=dbHelpler.findContact(jidFrom);
		if (contact == null) {
			dbHelpler.addUnreadMsg(jidFrom,count);
		}
		getUserInfo(jidFrom, contact);
	}
	/**
	 * Query states: 0 never asked, 1 requested (set here), 2 received (set by handlerUserinfo). A
	 * fetch is sent when the contact is unknown, never asked, pending over 30 s, or received over
	 * 86 400 s ago: state 1 asked 20 s ago is skipped, 40 s ago is sent again. It returns 0 when
	 * nothing is sent.
	 */
	public static int getUserInfo(String jid, Contact contact){
		int result = 0;
		long queryState = dbHelpler.quryUserInfoState(jid);
		long queryTime = dbHelpler.quryUserInfoTime(jid);
		long spaceTime = (System.currentTimeMillis() - queryTime) / 1000;
		
		if(contact == null || 
				queryState == 0 || 
				(queryState == 1 && spaceTime > 30)||
						(queryState == 2 && spaceTime > 86400)){
			result = jni.getUserinfo(jid);
			dbHelpler.updateQueryTime(System.currentTimeMillis(), jid);
			dbHelpler.updateQueryState(1, jid);
		}
		
		return result;
		
	}
	
    /**
     * Prefers the name reported by the native layer and falls back to the one cached at login.
     */
    public static String getserverName(){
    	String serverName=jni.getServerName();
		if(serverName==null||serverName.equals("")){
			return loginServerName;
		}
    	return serverName;
    }
    /**
     * The summary becomes "invitionCount###:N" for a non-zero count, for example
     * "invitionCount###:2", and "" for 0.
     */
    public static void updateSerRecentMsg(String jid,int count){
    	String lastMsg = "";
    	if(count != 0)
    		lastMsg = "invitionCount###:" + count;
		dbHelpler.updateUserRecentContact(jid, new Date(), lastMsg);
    }
    private void saveUserInfo(String userName, String password, SPSetting sp) {
		UserInfo info = new UserInfo();
		info.setJid(userName);
		info.setPassword(password);
		sp.saveInfo(info);
	}

	/**
	 * Opens the profile screen only when no nickname is set; FLAG_ACTIVITY_NEW_TASK is required to
	 * start an activity from a non-activity context.
	 */
	public static void goUserInfoSet(Context context, boolean haveNic) {
		if (!haveNic) {
			Intent intent = new Intent(context, userInfoSetUI.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("comeFrom", userInfoSetUI.FROM_service);
			context.startActivity(intent);
		}
	}


	/**
	 * Receives the resolved server data from the worker threads; each case re-initializes the
	 * native layer and then makes the call.
	 */
	private static Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DECSERVERSUC: {

				String[] infos = ((String) msg.obj).split(",");
				String name = infos[0];
				String deviceImei = infos[1];
				String serverIP = infos[2];
				String versions = infos[3];
				jni.init();
				getAuthCode(name, deviceImei, serverIP, false, versions);

			}
				break;
			case DECSERVERSUC_LOGIN: {

				final String[] loginInfos = (String[]) msg.obj;
				String username = loginInfos[0];
				String userPassword = loginInfos[1];
				String version = loginInfos[2];
				String model = loginInfos[3];
				// The roster flag travels as text: "0" means false and any other value true.
				boolean s = loginInfos[4].equals("0") ? false : true;
				MessagesReceiveService.login(username, userPassword, 1,model, version, s);
			}
				break;

			case DECESERVERSUC_REGISTER: {
				String[] registerInfos = (String[]) msg.obj;
				String phone = registerInfos[0];
				String passworld = registerInfos[1];
				String registerServerIP = registerInfos[2];
				jni.init();
				jni.reg(phone, passworld, registerServerIP);
			}
				break;
			case DECSERVERSUC_SETPASSWORLD: {
				String[] setInfos = (String[]) msg.obj;
				String setPhone = setInfos[0];
				String setPassworld = setInfos[1];
				String oldPassworld = setInfos[2];
				String setRegisterServerIP = setInfos[3];
				jni.init();
				jni.setPassword(setPhone, setPassworld, oldPassworld,
						setRegisterServerIP);
			}
				break;
			default:
				break;
			}
		}
	};
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	protected void insertFileMsg(File file, String requestor, int type) {
    	if (file == null || !file.isFile() || !file.canRead() | file.length() <= 0)
    		return;
    	
    	try {
    		ChatMessage message = ChatMessageCreatorHelper.createNormalMessage(
                      InfoParser.findOwner(requestor), 0, type);
    		message.setContent(file.toString());
    		
    		message.setPacketId(file.toString());
    		 if (type == 2) {
    			 int degree = InfoParser.parseAudioDegree(file.getName());
    			 Log.i(TAG, "recording degree is " + degree);
    			 message.setDegree(degree);
    		 }

    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	}
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
	}
	
	/**
	 * Incoming media rows with content (type not 0 or 4, direction not 1) update the existing row
	 * found by room and hash; everything else is inserted.
	 */
	protected void saveHistoryMessage(ChatMessage msg) {
		try {
			if(msg.getType() != 0 && msg.getType() != 4 && !(msg.getContent() == null || msg.getContent().equals("")) && msg.getDirection() != 1)
				dbHelpler.updateOneMUCChatUIMsg(msg.getRoomJID(), msg.getContent(), msg.getFileHash(), msg.getRecordTime(), msg.getDegree());
			else
				dbHelpler.insertChatMsg(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Stores with the same update-or-insert rule, posts a notification only when asked and the
	 * room is not the current entity and the content is non-empty, then broadcasts
	 * NEW_MESSAGE_ACTION with every field the chat screen reads; any exception is only printed.
	 */
	protected void saveAndNotify(ChatMessage msg, boolean notify) {
		try {
			if(msg.getType() != 0 && msg.getType() != 4 && !(msg.getContent() == null || msg.getContent().equals("")) && msg.getDirection() != 1)
				dbHelpler.updateOneMUCChatUIMsg(msg.getRoomJID(), msg.getContent(), msg.getFileHash(), msg.getRecordTime(), msg.getDegree());
			else
				dbHelpler.insertChatMsg(msg);
			Intent mIntent = new Intent(); 
			
			if (notify && 
				 (setting.getCurrentEntity() == null || !setting.getCurrentEntity().equals(msg.getRoomJID())) && !(msg.getContent() == null || msg.getContent().equals(""))) {
				 Contact contacts;
					contacts = dbHelpler.findContact(msg.getOwner());				
				 notifySender.sendingDefault(msg, contacts);
			}

			mIntent.setAction(NEW_MESSAGE_ACTION);
			mIntent.putExtra("sender", msg.getOwner());
			if (msg.isInChatGroup())
				mIntent.putExtra("room", msg.getRoomJID());
			mIntent.putExtra("content", msg.getContent());
			mIntent.putExtra("chatgroup", msg.isInChatGroup());
			String timeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
					                msg.getSendTime());
			mIntent.putExtra("show_time",timeString);
			mIntent.putExtra("recordtime",msg.getRecordTime());
			mIntent.putExtra("fileHash",msg.getFileHash());
			mIntent.putExtra("fileType",msg.getType());
			mIntent.putExtra("direction",msg.getDirection());
			mIntent.putExtra("degree",msg.getDegree());
			mIntent.putExtra("isShowTime",msg.isShowSendTime());
			mIntent.putExtra("taghistory",msg.isTagHistory());
			sendBroadcast(mIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Identical storage and broadcast as saveAndNotify, but it never posts a notification.
	 */
	protected void saveAndNotifyForChatRoom(ChatMessage msg,boolean notify) {
		try {
			if(msg.getType() != 0 && msg.getType() != 4 && !(msg.getContent() == null || msg.getContent().equals("")) && msg.getDirection() != 1)
				dbHelpler.updateOneMUCChatUIMsg(msg.getRoomJID(), msg.getContent(), msg.getFileHash(), msg.getRecordTime(), msg.getDegree());
			else
				dbHelpler.insertChatMsg(msg);
			Intent mIntent = new Intent(); 

			
			mIntent.setAction(NEW_MESSAGE_ACTION);
			mIntent.putExtra("sender", msg.getOwner());
			if (msg.isInChatGroup())
				mIntent.putExtra("room", msg.getRoomJID());
			mIntent.putExtra("content", msg.getContent());
			mIntent.putExtra("chatgroup", msg.isInChatGroup());
			String timeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
					                msg.getSendTime());
			mIntent.putExtra("show_time",timeString);
			mIntent.putExtra("recordtime",msg.getRecordTime());
			mIntent.putExtra("fileHash",msg.getFileHash());
			mIntent.putExtra("fileType",msg.getType());
			mIntent.putExtra("direction",msg.getDirection());
			mIntent.putExtra("degree",msg.getDegree());
			mIntent.putExtra("isShowTime",msg.isShowSendTime());
			mIntent.putExtra("taghistory",msg.isTagHistory());
			sendBroadcast(mIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * unreadMessageReceiver was registered only after a screen-off, so it is unregistered only
	 * when the flag says so.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		setting.saveMessageServerState(false);
		unregisterReceiver(createChatGroupReceiver);
		unregisterReceiver(sendMessageReceiver);
		unregisterLockScreen(this);
		unregisterReceiver(getbackProcessReceiver);
		unregisterReceiver(acitviteReceiver);
		unregisterReceiver(dialCurrentVoiceASK);
		if (unreadMessageRegistered) {
			unregisterReceiver(unreadMessageReceiver);
			unreadMessageRegistered = false;
		}
		if (timer != null) timer.cancel();
		if (timer3 != null) timer3.cancel();
		if (timershow != null) timershow.cancel();
		if (JoinMucTimer != null) JoinMucTimer.cancel();
	}
	
	/**
	 * Handles three kinds of request, chosen by which extra is present: a room name joins that
	 * room, a contact list starts creating a group, and a city joins a city room or a weiliao
	 * room.
	 */
	private BroadcastReceiver createChatGroupReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String fullName = intent.getExtras().getString("fullName");
			ArrayList<Contact> contacts = intent.getExtras().getParcelableArrayList("contacts");
			String city = intent.getExtras().getString("city"); 
			String province = intent.getExtras().getString("province");
			boolean wlChatRoom = intent.getBooleanExtra("wlchat", false);
			String localChatName = "";
			ChatRoom cr = null;
			
			if(application == null)
				application = (MyApplication) getApplication();
			appChatRoom = application.getWlChatRoom();
			if(appChatRoom == null)
				appChatRoom = new WLChatRoom();
		
			if (fullName != null) {//加入聊天室
				jni.joinMUCRoom(fullName);
				
			} else if(contacts != null){ //创建群聊
				
				mContacts = new ArrayList<String>();
						
				for(Contact c : contacts)
					mContacts.add(c.getEntityJID());
				
				// Only a non-empty selection starts creation; the room itself is finished in
				// handleMUCRoomCreation.
				if(mContacts.size() > 0)
					jni.createMUCRoom();
			}else if(city != null){
				if(!wlChatRoom){ //加入同城聊天室
					localChatName = jni.joinMUCRoomByCity(province, city);
					if(!localChatName.equals("")){
					 cr = new ChatRoom();
					 cr.setEntityJID(localChatName);
					 cr.setScreenName(province + city);
				      //把消息未读数置0
					 cr.setUnReadMessageCount(0);
					 cr.setOwner(0);
					 cr.setSpecial_handler("YES");
					 
					 // Known topic names map to fixed values (stock 1, music 2, movie 3, start 4,
					 // school 5, anything else 0) and the matching topics get a bundled icon.
					 int special_value = 0;
					 if(city.equals(getString(R.string.room_talk_moive)))
					 {
						 special_value = 3;
					 }
					 else if(city.equals(getString(R.string.room_talk_music)))
					 {
						 special_value = 2;
					 }
					 else if(city.equals(getString(R.string.room_talk_school)))
					 {
						 special_value = 5;
					 }
					 else if(city.equals(getString(R.string.room_talk_start)))
					 {
						 special_value = 4;
					 }
					 else if(city.equals(getString(R.string.room_talk_stock)))
					 {
						 special_value = 1;
					 }
					 cr.setSpecial_value(special_value);
					 
				     //在这里给默认头像	 
					 if(city.equals(getString(R.string.room_talk_stock))){
						 cr.setIconUrl(R.drawable.chatroom_stock);
					 }else if(city.equals(getString(R.string.room_talk_music))){
						 cr.setIconUrl(R.drawable.chatroom_music);
					 }else if(city.equals(getString(R.string.room_talk_school))){
						 cr.setIconUrl(R.drawable.chatroom_school);
					 }else if(city.equals(getString(R.string.room_talk_start))){
						 cr.setIconUrl(R.drawable.chatroom_start);
					 }else if(city.equals(getString(R.string.room_talk_moive))){
						 cr.setIconUrl(R.drawable.chatroom_movie);
					 }
					 dbHelpler.addChatRoom(cr);	
					 if(localChatName != ""){
							Intent addIntent = new Intent(ADD_CHATROOM_SUCCED);
							addIntent.putExtra("addroomname", localChatName);
							sendBroadcast(addIntent);
					 }
					}
			   
				}else{ //加入微聊
					// A weiliao room is saved as owned, recorded in the user's settings and the
					// application object, and made the current entity.
					localChatName = jni.joinMUCRoomByCity(province, city);
					cr = new ChatRoom();
					 cr.setEntityJID(localChatName);
					 cr.setScreenName(province + city);
				      //把消息未读数置0
					 cr.setUnReadMessageCount(0);
					 cr.setOwner(1);
					 cr.setWeiliaoChat("yes");
					 cr.setCity(city);
					 				 
					 cr.setProvince(province);
					 cr.setAddchattime(new Date());
					 dbHelpler.addChatRoom(cr);
					 UserInfo info = setting.getUserInfo();
					 info.setLocalChatName(localChatName);		
					 setting.saveInfoIfNotNull(info);
					
					 appChatRoom.setRoomName(localChatName);
					 appChatRoom.setCity(city);
					 appChatRoom.setProvice(province);
					 application.setWlChatRoom(appChatRoom);
					 setting.saveCurrentEntity(localChatName);
					
					 if(!"".equals(localChatName)){
						 Intent addIntent = new Intent(ADD_CHATROOM_SUCCED);
						 addIntent.putExtra("addroomname", localChatName);
						 sendBroadcast(addIntent);

					 }
				}
			}
		
		}
	};
	/**
	 * Sends a group text or file on a worker thread and records it as an outgoing message; any
	 * exception broadcasts MESSAGE_SEND_ERROR with error 1.
	 */
	private BroadcastReceiver sendMessageReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String address = intent.getStringExtra("address");
			final String message = intent.getStringExtra("message");
			final int type = intent.getExtras().getInt("type");
			final String file = intent.getStringExtra("file");
			final String encodefile = intent.getStringExtra("EncodeFile");
			final long recordtime = intent.getExtras().getLong("recordtime", 0);
			final String fileHash = intent.getStringExtra("fileHash");
			final int degree = intent.getIntExtra("degree", 0);

			new Thread() {
				@Override
				public void run() {
					try {
						if(message != null){
							int errcode = jni.sendMUCRoomMessage(address, message);
							 int vibrateResult = jni.vibrate(address); //send vibrate notify
							 Log.i("MessagesReceiveService", " jni.vibrate(address)=" + vibrateResult);
							// The outgoing row is stored either way; only a successful send
							// updates the room's last message.
							if(errcode == 0){
								ChatMessage createInfo = ChatMessageCreatorHelper.createNormalMessage(address, 
										1, 0);
								createInfo.setRoomJID(address);
								createInfo.setInChatGroup(true);
								createInfo.setContent(message);
								createInfo.setSendTime(new Date());
							
								long MUCLastShowTime = dbHelpler.getMUCLastShowTime(createInfo.getRoomJID());
								if (MUCLastShowTime == 0) {
									createInfo.setShowSendTime(true);
								} else {
									if ((createInfo.getSendTime().getTime() - MUCLastShowTime) > 180000) {
										createInfo.setShowSendTime(true);
									} else {
										createInfo.setShowSendTime(false);
									}
								}
							
								saveAndNotify(createInfo, false);
								dbHelpler.updateChatRoomLastMessage(address, new Date(), message);								
							}else{
								ChatMessage createInfo = ChatMessageCreatorHelper.createNormalMessage(address, 
										1, 0);
								createInfo.setRoomJID(address);
								createInfo.setInChatGroup(true);
								createInfo.setContent(message);
								createInfo.setSendTime(new Date());
							
								long MUCLastShowTime = dbHelpler.getMUCLastShowTime(createInfo.getRoomJID());
								if (MUCLastShowTime == 0) {
									createInfo.setShowSendTime(true);
								} else {
									if ((createInfo.getSendTime().getTime() - MUCLastShowTime) > 180000) {
										createInfo.setShowSendTime(true);
									} else {
										createInfo.setShowSendTime(false);
									}
								}
								saveAndNotify(createInfo, false);
							}
						} else if(file != null){
							int errcode = -1;
							String hashOfSendToServer = fileHash;
							if(fileHash == null)
								hashOfSendToServer = "";
							// Type 1 sends the image file; type 2 sends the encoded voice file and
							// needs a non-empty encoded path. Any other type sends nothing.
							if(type == 1){
								errcode = jni.sendMUCRoomFile(address, file, type, hashOfSendToServer);
								 jni.vibrate(address) ;
							}else if(type == 2 && !encodefile.equals("")){
								errcode = jni.sendMUCRoomFile(address, encodefile, type, hashOfSendToServer);
								 jni.vibrate(address) ;
							}				
							if(type == 2 && !encodefile.equals("") || type == 1 ){
								ChatMessage createInfo = ChatMessageCreatorHelper.createNormalMessage(address, 
										1, 1);
								dbHelpler.updateChatRoomLastMessage(address, new Date(), getString(R.string.send_image));
								if(type == 2){
									createInfo.setType(2);	
									createInfo.setRecordTime(recordtime);
									createInfo.setDegree(degree);
									dbHelpler.updateChatRoomLastMessage(address, new Date(), getString(R.string.send_voice));
								}
								createInfo.setRoomJID(address);
								createInfo.setInChatGroup(true);
								createInfo.setContent(file);
								// A failed send stores the message with progress 100.
								if(errcode != 0){
									createInfo.setProgress(100);
								}
								long MUCLastShowTime = dbHelpler.getMUCLastShowTime(createInfo.getRoomJID());
								if (MUCLastShowTime == 0) {
									createInfo.setShowSendTime(true);
								} else {
									if ((createInfo.getSendTime().getTime() - MUCLastShowTime) > 180000) {
										createInfo.setShowSendTime(true);
									} else {
										createInfo.setShowSendTime(false);
									}
								}
								saveAndNotify(createInfo, false);
							}else{
								Log.i(TAG, "Send file was fail!");
							}
						}
					} catch (Exception e) {
						Intent intent = new Intent();
						intent.setAction(MESSAGE_SEND_ERROR);
						intent.putExtra("error", 1);
						sendBroadcast(intent);
						e.printStackTrace();
					}
				}
			}.start();
		}
	};

	
	/**
	 * A null room name broadcasts the action alone; otherwise the room and members are added, and
	 * a non-empty member list also stores a type 4 system line saying who was invited.
	 */
	public void finishCreateBroadcast(String roomName, ArrayList<String> contacts, boolean isInvite){
		Intent intent = new Intent();
	    intent.setAction(FINISH_CREATE_CHAT_GROUP_ACTION);
	    if(roomName != null){
	    	intent.putExtra("chat_group_address", roomName);
	    	if(contacts.size() > 0){
	    	ChatMessage createInfo = ChatMessageCreatorHelper.createNormalMessage(
	    			roomName, 0, 4);
			createInfo.setRoomJID(roomName);
			createInfo.setInChatGroup(true);
			if(isInvite){
				createInfo.setContent(getString(R.string.you_invit_add_more_chat));
			}else{			
				createInfo.setContent(getString(R.string.you_invit) + generateRoomMenberInfo(contacts) + getString(R.string.add_more_chat));
			}
			saveAndNotify(createInfo, false);
	    	}
		   intent.putStringArrayListExtra("members", contacts);
	    }
		MessagesReceiveService.this.sendBroadcast(intent);
	}
	/**
	 * Members with an "@" show the part before it, and 11-digit numbers of contacts whose number
	 * is hidden are masked, so 12345678901 becomes 123****8901; entries are joined with "、" and
	 * the last separator is removed.
	 */
	private String generateRoomMenberInfo(List<String> members) {
		StringBuilder sb = new StringBuilder();
		for (String member : members) {
			int isShowNum = dbHelpler.isShowNum(member);
			if (member.indexOf("@") > 0) {
				String phoneNum = member.substring(0, member.indexOf("@"));
				if (isShowNum == 0 && phoneNum.length() == 11) {
					phoneNum = phoneNum.substring(0, 3) + "****" + phoneNum.substring(7, 11);
				}
				sb.append(phoneNum).append("、");
			} else {
				sb.append(member).append("、");
			}
		}
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}
	  
	private void registerStateRecever(final Context context) {
		try {
			IntentFilter filter = new IntentFilter("create_new_chat_group");
			registerAppReceiver(context, createChatGroupReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void registerSendMessageReceiver(final Context context) {
		try {
			IntentFilter filter = new IntentFilter("send_new_message");
			registerAppReceiver(context, sendMessageReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Registers a receiver for the app's own broadcasts, so that other apps' broadcasts are not
	 * delivered to it: RECEIVER_NOT_EXPORTED from Android 13, which ignores that flag before, and
	 * there the manifest's signature permission, which the app's own broadcasts hold.
	 */
	public static Intent registerAppReceiver(Context context,
			BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return context.registerReceiver(receiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		}
		return context.registerReceiver(receiver, filter,
				APP_BROADCAST_PERMISSION, null);
	}
	private void registerBackProcessReceiver(final Context context) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("Background_Process");
			registerAppReceiver(context, getbackProcessReceiver, filter);
	}
	private void registerRecMessageReceiver(final Context context) {
		try {
			IntentFilter filter = new IntentFilter(RECEIVE_NEWMSG);
			registerAppReceiver(context, createRecMsgReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void registerAcitviteReceiver(final Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.blaze.authcode.time");
		registerAppReceiver(context, acitviteReceiver, filter);
	}
	/**
	 * Screen on and off are system broadcasts, so this receiver is registered directly rather than
	 * through registerAppReceiver.
	 */
	private void registerLockScreen(final Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		context.registerReceiver(LockScreenReceiver, filter);
	}
	private void unregisterLockScreen(final Context context) {
		context.unregisterReceiver(LockScreenReceiver);
	}
	private void registerUnreadMessage(final Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("notification_sender_action");
		registerAppReceiver(context, unreadMessageReceiver, filter);
	}
	private void registerDialCurrentVoiceASK(final Context context) {
		try {
			IntentFilter filter = new IntentFilter(DIAL_RECEICER_CURRENT_VOICEASK);
			registerAppReceiver(context, dialCurrentVoiceASK, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Puts the native client in background mode and stops automatic reconnects; after 600 000 ms
	 * (10 minutes) MyTimerTask sets presence 10 and starts listening for new messages.
	 */
	private BroadcastReceiver getbackProcessReceiver = new BroadcastReceiver() {
		
		
		@Override
		public void onReceive(Context context, Intent intent) {
			jni.runAsBackground(true);
			disconnectionISReconnect = false;
			MyTimerTask timerTask = new MyTimerTask();
			Timer timer = new Timer();
			timer.schedule(timerTask, 600000);
		}
	};
	/**
	 * A new-message broadcast allows task3 to reconnect again.
	 */
	private BroadcastReceiver createRecMsgReceiver = new BroadcastReceiver() {
		
		
		@Override
		public void onReceive(Context context, Intent intent) {
			disconnectionISReconnect = true;
		}
	};
	
	/**
	 * Starts a 1800-tick countdown every 100 ms, broadcasting the ticks left each time and
	 * STOP_ACTIVATEDTIMER at zero, after which the timer cancels itself and the count is reset.
	 */
	private BroadcastReceiver acitviteReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			time_show = 1800;
			timershow = new Timer();
			timershowTask = new TimerTask() {
				@Override
				public void run() {
					time_show--;
					if(time_show==0){
						timershow.cancel();
						timershowTask.cancel();
						time_show = 1800;
						Intent timeIntent = new Intent(STOP_ACTIVATEDTIMER);
						sendBroadcast(timeIntent);
					}else{
						Intent timeIntent = new Intent(AGAIN_ACTIVATED);
				     	Bundle b = new Bundle();
				     	b.putLong("time", time_show);
				     	timeIntent.putExtras(b);
						 sendBroadcast(timeIntent);
					}
					
				};
			};
			 try{  
				 timershow.schedule(timershowTask, 0,100);  } catch (Exception e) {}
		}
	};
	/**
	 * The first screen-off registers the unread receiver; turning the screen on destroys the
	 * notification light.
	 */
	private BroadcastReceiver LockScreenReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
		    if (Intent.ACTION_SCREEN_OFF.equals(action)) {
		    	if (!unreadMessageRegistered) {
		    		registerUnreadMessage(MessagesReceiveService.this);
		    		unreadMessageRegistered = true;
		    	}
		    	
			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				dnotifyLight.destroy();
			}

		}

	};	
	/**
	 * Each unread notice arms the light's alarm and its receiver.
	 */
	private BroadcastReceiver unreadMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			dnotifyLight.scheduleAlarm();
			dnotifyLight.startReceiver();
		}
	};
	/**
	 * Handles an incoming call request: while already dialling it shows a missed-call notice,
	 * stores a type 3 call record and declines; otherwise it opens the incoming-call screen when
	 * the phone is idle and declines if not.
	 */
	private BroadcastReceiver dialCurrentVoiceASK = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String jid = intent.getStringExtra("jidFrom");  // 来电的话   的话用的都是这个jid
			String userJid = null;
			// A bare ID is used as is; otherwise the part before "@" is shown to the user.
			if(null != jid && !jid.contains("@")){
				userJid = jid;
			} else {
				userJid =  jid.substring(0, jid.indexOf("@"));
			}
			if(application != null && application.isDIAL_TAG() ){ //正在打电话中
				Log.e("MessagesReceiveService", "打电话中又有新电话过来。此时拦截新电话。。");
				Contact contact = dbHelpler.findContact(jid);
				PhoneNotificatiion notificatiion = new PhoneNotificatiion(context);
				notificatiion.showNotification("未接来电", userJid + "给您来电");
				
				if(contact != null){
					String userName = contact.getVcard().getNickname();
					String avatarURL = contact.getVcard().getAvatar();
					CallHistory(3, userJid, userName, avatarURL);
				}else{
					CallHistory(3, userJid, "", "");
				}
				
				jni.declineAudioRequest(jid + "/wl", DeclineAudioReason.CALING);
			} else { 
			Log.e("MessagesReceiveService", "收到实时语音请求");
			
			if(PhoneStateReceiver.PHONESTATE == TelephonyManager.CALL_STATE_IDLE && !application.isDIAL_TAG()){
			Intent CVASKintent = new Intent(context,WeiCall_dialReceiverCVoice.class);
			CVASKintent.putExtra("jid", jid);
			CVASKintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(CVASKintent);
			
			} else{
				jni.declineAudioRequest(jid + "/wl", DeclineAudioReason.CALING);
				}
			}
			
			
		}
	};
	/**
	 * Adds a call record to both the application's in-memory list and the database; an avatar path
	 * is kept only when that file exists.
	 */
	private void CallHistory(int Type, String phoneNum, String userName, String avatarURL){
		PhoneContact phoneContact = new PhoneContact();
        phoneContact.setPhone_type(Type);
        phoneContact.setPhone(phoneNum);
        phoneContact.setName(userName);
        if(avatarURL != null && !avatarURL.equals("") && new File(avatarURL).exists())
        	phoneContact.setAvatar(avatarURL);
        else
        	phoneContact.setAvatar("");
         phoneContact.setHistory_type(1);
         phoneContact.setPhone_time(System.currentTimeMillis());
		List<PhoneContact> contactHistory = new ArrayList<PhoneContact>();
		if(application.getContactHistory() != null)
			contactHistory.addAll(application.getContactHistory());
		contactHistory.add(phoneContact);
		application.setContactHistory(contactHistory);
		dbHelpler.insertContactData(phoneContact);
	}
	
	
/**
 * Every 60 s: marks the user as logged in when a saved password exists, sends a keep-alive that
 * may carry the version check, logs in again when it returns non-zero, and logs when no network is
 * available.
 */
TimerTask task = new TimerTask() {
	
	

	@Override
	public void run() {
		
		String saveUsername = setting.getUserInfo().getJid();
		String savePassword = setting.getUserInfo().getPassword();
		if(saveUsername != null && savePassword != null && !savePassword.equals("")){
			haveLogin = true;
			if(lognName == null || loginPassword == null){
				lognName = saveUsername;
				loginPassword = savePassword;
			}
		}
		
		if (haveLogin) {
			int getAlive = jni.keepAlive(checkNewVersion);
			if (checkNewVersion) checkNewVersion = false;
			if (getAlive != 0) {
				loginServer(MessagesReceiveService.this, false);
			}
		}
		
		 if(cn==null)cn = new CheckNetState(MessagesReceiveService.this);   
		try {   
		      ConnectivityManager  conMan = (ConnectivityManager) MessagesReceiveService.this.getSystemService(Context.CONNECTIVITY_SERVICE);   
		     	NetworkInfo netinfo = conMan.getActiveNetworkInfo();
		     	boolean isAvailable = cn.checkNetworkInfo(conMan, netinfo);
		    	if (!isAvailable) {
		    		Log.i(TAG, "network is not available");
		     	   }
		    	}                         
		  
		 catch (Exception e)   
		  {   
		   Log.e(TAG,"--------error----------");   
		  e.printStackTrace();   
		    }   
		
	}
};
/**
 * handleLogin sets this to false.
 */
public boolean reconning = true;

	/**
	 * Last known network availability; NET_ERROR is broadcast only when it changes from true to
	 * false.
	 */
	public boolean netState = true;
	/**
	 * Set while on mobile data, so that a later switch to Wi-Fi can trigger a reconnect.
	 */
	public boolean isMobible = false;
	/**
	 * Every 30 ms pumps the native receive and send queues, sends a pending unread-count reset
	 * when no chat is open, and tracks network changes for reconnection.
	 */
	TimerTask task3 = new TimerTask() {//接收and发送
		@Override
		public void run() {
			
			try {
				jni.recv(eventHandler);
				jni.send(eventHandler);
				if (MessagesReceiveService.isResetCount && MessagesReceiveService.chattingJid.equals("")) {
					Intent resetIntent = new Intent(RECEIVE_RESETMSGCOUNT);
					sendBroadcast(resetIntent);
					MessagesReceiveService.isResetCount = false;
				}

				if (cn == null)
					cn = new CheckNetState(MessagesReceiveService.this);

				ConnectivityManager conMan = (ConnectivityManager) MessagesReceiveService.this
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netinfo = conMan.getActiveNetworkInfo();
				if (netinfo != null && cn.getNowNet(netinfo).equals("mobile")) {
					isMobible = true;
				}
				if (!cn.checkNetworkInfo(conMan, netinfo)) {

					if (netState) {
						Intent intent = new Intent(NET_ERROR);
						sendBroadcast(intent);
					}
					netState = false;
				}
				// Reconnects only when reconnection is allowed, a login is saved, and either the
				// network has come back or the device moved from mobile data to Wi-Fi; the login
				// call itself happens only while offline.
				if ((disconnectionISReconnect) && (!netState
						&& cn.checkNetworkInfo(conMan, netinfo)
						|| isMobible && netinfo!=null&&cn.getNowNet(netinfo).equals("wifi")) && haveLogin) {
					
					if(netinfo!=null&&cn.getNowNet(netinfo).equals("wifi")){
						isMobible=false;
					}
					netState = cn.checkNetworkInfo(conMan, netinfo);
					if (!isOnline) {
						loginServer(MessagesReceiveService.this,false);
					}
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Runs ten minutes after the background notice: sets presence 10 and registers the new-message
	 * receiver that allows reconnects again.
	 */
	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			jni.setPresence(10);
			registerRecMessageReceiver(MessagesReceiveService.this);
		}
	}
}
