/*
 * Serves as the app's entry screen and tab container. On creation it starts the background message
 * service, registers broadcast receivers and adds any missing server names to the public database.
 * It then shows either the phone/password login form or the tabbed main view, depending on whether
 * saved credentials exist. Login, auth-code and password-setup results arrive as broadcasts from
 * the service; most receivers only post a code to myHandler, so the UI reacts on the main thread
 * in one switch. Static fields of MessagesReceiveService (haveLogin, isOnline, lognName,
 * loginPassword, ServerNames, dbHelpler) are the state shared with the service. onDestroy
 * unregisters the same twelve receivers that onCreate registers, so the two lists must change
 * together.
 */
package com.calvotec.android.activity;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.calvotec.android.R;
import com.calvotec.android.domain.UpdateInfo;
import com.calvotec.android.domain.UserInfo;
import com.calvotec.android.domain.activateEntity;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.sms.EntityListManager;
import com.calvotec.android.storage.DBPersistentHelper;
import com.calvotec.android.storage.PublicDBPersistentHelper;
import com.calvotec.android.storage.SPSetting;
import com.calvotec.android.util.DeviceImei;
import com.calvotec.android.util.GetWebMsg;
import com.calvotec.android.util.InputDisappear;
import com.calvotec.android.util.MyAutoUpdate;
import com.calvotec.android.util.NetworkAvailable;
import com.calvotec.android.util.ResolveStr;
import com.calvotec.android.util.UserOperatingVerifier;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 程序初始login
 * 
 */
public class MainTabUI extends ActivityGroup implements
		RadioGroup.OnCheckedChangeListener {
	/**
	 * Server names that onCreate adds to the public database when they are not already stored; the
	 * service later reads the stored list back into ServerNames.
	 */
	String[] serverNames = new String[] { "c1.chatservice.example", "s1.chatservice.example",
			"chatservice.example" };
	/**
	 * Preferences file holding the "firstsoftkey" and "firstlogin" flags.
	 */
	private String PREFS_NAME = "com.calvotec.start";
	private DeviceImei di;
	private Intent mChatIntent, mSettingIntent, mFindFriemdsIntent,
			mServerChattingIntent, moreIntent;
	private InputMethodManager input;
	private RadioGroup mainTab;
	private SPSetting seSpSetting;
	private MyApplication application;
	private UserOperatingVerifier verifier;
	/**
	 * Static so the static updateUnreadMsgCnt can read update info; it is replaced on every
	 * onCreate and closed in onDestroy.
	 */
	protected static PublicDBPersistentHelper publicDB;
	/**
	 * Read once in onCreate; when both are null the login form is shown, otherwise the main view.
	 */
	private String saveUsername, savePassword;
	private ProgressDialog pDialog;
	/** 登录，用户名，密码控制器 */
	private EditText user_Accout, user_Passworld;
	private LinearLayout LinearLayout;
	private Button sLoginBt, showPassworld, hintPassworld, confirmBtn,
			cancleBtn;
	public TextView oldUserSetPassworld;
	/**
	 * Handler code whose message object is an UpdateInfo built by systemMsgReceiver.
	 */
	static final int SYSTEMMSGS = 4359;
	/**
	 * Handler code whose message object is a ResolveStr parsed from the web message fetched in
	 * onCreate.
	 */
	static final int UPDATEINFO = 1007;
	private LinearLayout hindeBtnLay;
	private ProgressBar bg_pb;
	private TextView bg_tv;
	public Button okBtn;
	/**
	 * Static so updateUnreadMsgCnt and systemMsgReceiver can reach them; they stay null until
	 * setMainView has inflated the main layout.
	 */
	public static TextView unReadMsgcount;
	public static TextView newVersion;
	public static final String BACKGROUND_PROCESS = "Background_Process";;
	private static final String TAB_TAG_CONTACTS = "tab_tag_contacts";
	private static final String TAB_TAG_CURRENT_CHAT = "tab_tag_chat";
	private static final String TAB_TAG_SETTING = "tab_tag_setting";
	private static final String TAB_TAG_NOTIFY = "tab_tag_notify";
	private static final String TAB_TAG_MORE = "tab_tag_intentcall";
	private TabHost mTabHost;
	protected String authCode;
	/**
	 * Handler codes; LOGIN is queued by the login button, and the others are posted by the
	 * broadcast receivers below.
	 */
	private static final int AUTHCODE = 1000;
	private static final int SUCCESS = 1001;
	private static final int FAILED = 1002;
	private static final int AUTHCODEFAILED = 1003;
	private static final int NETERROR = 1004;
	private static final int AUTHCODETIMEOUT = 1005;
	private static final int REMOTELOGIN = 1006;
	private static final int LOGINTIMEOUT = 1008;
	private static final int LOGIN = 10011;
	private static final int LOGIN_ERROR = 10012;

	protected static final int LOGIN_DIALOG_ID = 4353;
	private static final int ACTIVITED_TIME_SHOW = 1009;
	private static final String TAG = "MainTabUI";
	/**
	 * Cleared in onCreate and set whenever Back is pressed; public and static so other classes can
	 * read it.
	 */
	public static boolean isBack_mainT = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 开启后台服务
		isBack_mainT = false;
		// The service is started before anything else, because the receivers registered next
		// depend on broadcasts that it sends.
		Intent intent = new Intent(this, MessagesReceiveService.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(intent);
		createShorcut();
		registergetAuthCodeReceiver(this);
		registerLoginSucessReceiver(this);
		registerLoginFaileReceiver(this);
		registerAuthCodeErrorReceiver(this);
		registerAuthCodeTimeoutReceiver(this);
		registerNetErrorReceiver(this);
		registerRemoteLoginReceiver(this);
		registerSystemMsgFaileReceiver(this);
		loginTimeoutReceiver(this);
		registerLoginErrorReceiver(this);
		registerSetpassworld_Need_Receiver(this);
		registerSetPassworldYetReceiver(this);
		di = new DeviceImei(this);
		seSpSetting = new SPSetting(this);
		application = (MyApplication) getApplication();
		Log.e("============", "Product Model: " + Build.MODEL + ","
				+ Build.VERSION.SDK + "," + Build.VERSION.RELEASE);
		publicDB = new PublicDBPersistentHelper(this);
		// getSetting builds a fresh SPSetting on every call, so these reads see whatever is
		// currently stored.
		saveUsername = getSetting().getUserInfo().getJid();
		savePassword = getSetting().getUserInfo().getPassword();
		verifier = new UserOperatingVerifier(this);

		// Only names not yet present are inserted, so relaunching does not add duplicate rows.
		for (int i = 0; i < serverNames.length; i++) {
			if (!publicDB.haveInsert(serverNames[i])) {
				insertServerName(serverNames[i]);
			}
		}
		// A saved non-empty password lets the service check for a new version. A missing username
		// fetches the web message here instead. A saved username with an empty or null password
		// does neither.
		if (savePassword != null && !savePassword.equals("")) {
			MessagesReceiveService.checkNewVersion();
		} else if (saveUsername == null) {
			// The network read runs off the main thread. A recognised update is handed to
			// myHandler as UPDATEINFO, so the database and view work happens on the UI thread.
			new Thread() {
				@Override
				public void run() {
					GetWebMsg gwm = new GetWebMsg();
					String webMsg = gwm.getInput();
					Log.e("CheckNewVersion", "--- Recved Web Msg: " + webMsg);
					if (null != webMsg && !webMsg.equals("")) {
						ResolveStr rls = new ResolveStr(webMsg,
								MainTabUI.this);
						if (rls.isUpdateInfo()) {
							myHandler.obtainMessage(UPDATEINFO, rls)
									.sendToTarget();
						}
					}
				}
			}.start();
		}
		// Only the case where both values are null shows the login form; a saved username with a
		// null password still goes to setMainView.
		if (saveUsername == null && savePassword == null) {
			MessagesReceiveService.haveLogin = false;
			setLoginView1();
		} else {
			setMainView();
		}

	}

	/** 延时切换软键盘 */
	private class MyTimerTask extends TimerTask {
		public MyTimerTask() {
			super();
		}

		public void run() {
			input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			input.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	private Timer softKeyTimer;

	/**
	 * Any earlier timer is cancelled first so only one toggle is pending. The very first call
	 * waits 2000 ms and records "firstsoftkey"; every later call waits 300 ms.
	 */
	private void aumatiocSoftKeyBoard() {
		if (softKeyTimer != null) {
			softKeyTimer.cancel();
		}
		softKeyTimer = new Timer();
		SharedPreferences setting = getSharedPreferences(PREFS_NAME, 0);
		boolean FistStart = setting.getBoolean("firstsoftkey", false);
		if (!FistStart) {
			softKeyTimer.schedule(new MyTimerTask(), 2000);
			SharedPreferences.Editor editor = setting.edit();
			editor.putBoolean("firstsoftkey", true);
			editor.commit();
		} else {
			softKeyTimer.schedule(new MyTimerTask(), 300);
		}
	}

	/**
	 * Runs the keyboard-hiding helper once, immediately, then cancels its own Timer so the timer
	 * thread ends.
	 */
	private void aumatiocHideSoftKeyBoard() {
		final Timer timer = new Timer();
		TimerTask timerTask = new TimerTask() {
			public void run() {
				InputDisappear.inputDisappear(user_Accout, MainTabUI.this);
				timer.cancel();
			}
		};
		timer.schedule(timerTask, 0);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// After a completed login that is still online, the user-info step is re-run each time the
		// activity starts.
		if (MessagesReceiveService.haveLogin && MessagesReceiveService.isOnline) {
			MessagesReceiveService.goUserInfoSet(this,
					MessagesReceiveService.havaNickName);
		}
	}

	/** 创建指向启动引导界面的桌面快捷方式 */
	private void createShorcut() {
		// The "shorcut" value is set to 1 after the broadcast, so the install-shortcut request is
		// sent only until that preference exists.
		SharedPreferences hasShortcut = getSharedPreferences("createShorcut",
				0);
		int data = hasShortcut.getInt("shorcut", 0);
		if (data != 1) {
			String ACTION_ADD_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
			Intent addShortcut = new Intent(ACTION_ADD_SHORTCUT);

			// 快捷方式的标题
			addShortcut.putExtra("duplicate", false);
			addShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
					this.getString(R.string.app_name));

			// 快捷方式的动作
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// The shortcut launches StartGuide rather than this activity.
			intent.setClass(this, StartGuide.class);

			addShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
			// 快捷方式的图标
			Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource
					.fromContext(MainTabUI.this, R.drawable.icon);
			addShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);

			sendBroadcast(addShortcut);
			SharedPreferences hasShortcut1 = getSharedPreferences(
					"createShorcut", 0);
			SharedPreferences.Editor edSharedata = hasShortcut1.edit();
			edSharedata.putInt("shorcut", 1);
			edSharedata.commit();
		}
	}

	/**
	 * Works only before login. It rebuilds the stored fields into the text form ResolveStr parses,
	 * for example enforce "1" gives "{update: 1,<version>,<url>}". If that no longer counts as an
	 * update, the stored row is deleted; otherwise the update notice is shown.
	 */
	public void checkVerFromDB() {

		UpdateInfo updateInfo = publicDB.quryUpdateInfo();
		if (updateInfo != null && !MessagesReceiveService.haveLogin) {
			String verStr = "{update: " + updateInfo.getEnforce() + ","
					+ updateInfo.getVersion() + "," + updateInfo.getUpdateUrl()
					+ "}";
			ResolveStr rs = new ResolveStr(verStr, this);
			if (rs.isUpdateInfo()) {
				MyAutoUpdate mp = new MyAutoUpdate(this,
						updateInfo.getUpdateUrl(), updateInfo.getVersion());
				showUpdateTip(mp, updateInfo);
			} else {
				publicDB.deleteUpdateInfo();
			}
		}
	}

	/**
	 * Requires setLoginView1 to have run, because it uses the notice view and sLoginBt. With
	 * enforce "1" the login button is rebound to run the update check instead of logging in;
	 * tapping the notice always runs the check.
	 */
	public void showUpdateTip(final MyAutoUpdate mp, UpdateInfo updateInfo) {
		TextView notice = (TextView) this.findViewById(R.id.notice);
		notice.setVisibility(View.VISIBLE);

		if (updateInfo.getEnforce().equals("1")) {
			sLoginBt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mp.check(MainTabUI.this);
				}

			});
		}
		notice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mp.check(MainTabUI.this);
			}

		});
	}

	public void insertServerName(String serverName) {
		publicDB.insertServerName(serverName);
	}

	/**
	 * Hides the keyboard, opens ActivateUI with the phone number and "show" set to "one", and
	 * finishes this activity so Back does not return to the login form.
	 */
	private void setActiveView(String phone) {
		aumatiocHideSoftKeyBoard();
		Intent intent = new Intent(this, ActivateUI.class);
		intent.putExtra("phone", phone);
		intent.putExtra("show", "one");
		startActivity(intent);
		finish();
		// 添加Activity切换效果
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	}

	/**
	 * Builds the login form: the keyboard starts hidden, the window resizes for it, and the
	 * orientation is locked to portrait.
	 */
	public void setLoginView1() {
		setContentView(R.layout.intro2);
		user_Accout = (EditText) this.findViewById(R.id.intro_phone_number);
		user_Accout.setFocusable(true);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		sLoginBt = (Button) this.findViewById(R.id.intro_login);
		sLoginBt.setOnClickListener(loginListener);
		TextView forgetPassWorld = (TextView) findViewById(R.id.lose_passworld);
		oldUserSetPassworld = (TextView) findViewById(R.id.intro_old_setpassworld);
		Button registerBtn = (Button) findViewById(R.id.intro_register);
		confirmBtn = (Button) this.findViewById(R.id.registerbg_confirm);
		cancleBtn = (Button) this.findViewById(R.id.registerbg_cancle);
		showPassworld = (Button) findViewById(R.id.intro_show_passworld);
		hintPassworld = (Button) findViewById(R.id.intro_hint__passworld);
		user_Passworld = (EditText) this.findViewById(R.id.intro_passworld);
		LinearLayout = (LinearLayout) findViewById(R.id.register_grayfl);
		hindeBtnLay = (LinearLayout) findViewById(R.id.registerbg_ll_btn);
		TextView notice = (TextView) findViewById(R.id.notice);
		bg_pb = (ProgressBar) findViewById(R.id.register_bg_pb);
		bg_tv = (TextView) findViewById(R.id.register_bg_tv);
		okBtn = (Button) findViewById(R.id.register_ok);
		// Alpha 180 out of 255 leaves the gray overlay partly see-through.
		LinearLayout.getBackground().setAlpha(180);
		forgetPassWorld.setText(Html.fromHtml("<u>"
				+ getString(R.string.login_lose_password) + "</u>"));
		notice.setText(Html.fromHtml("<u>"
				+ getString(R.string.app_have_new_version) + "</u>"));
		forgetPassWorld.setOnClickListener(forgetPassWorldListener);
		oldUserSetPassworld.setText(Html.fromHtml("<u>"
				+ getString(R.string.olduser_setpassworld) + "</u>"));
		oldUserSetPassworld.setOnClickListener(oldUserSetPassworldListener);
		registerBtn.setOnClickListener(registerListener);
		showPassworld.setOnClickListener(showPassWorldListener);
		hintPassworld.setOnClickListener(hintPassWorldListener);
		confirmBtn.setOnClickListener(GotoRegisterLinstener);
		cancleBtn.setOnClickListener(hindeBGLinstener);
		okBtn.setOnClickListener(onBtn);
		// Called last, because showUpdateTip needs sLoginBt and the notice view assigned above.
		checkVerFromDB();

	}

	/** 登录 */
	private View.OnClickListener loginListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The entered values are copied into the service's static fields before validation;
			// the service login started from the LOGIN case reads them from there.
			String userName = user_Accout.getText().toString();
			String password = user_Passworld.getText().toString();
			MessagesReceiveService.lognName = userName;
			MessagesReceiveService.loginPassword = password;

			if (!verifier.checkMobilePhone(userName)) {
				user_Accout
						.setError(getString(R.string.input_right_phone_number));
				user_Accout.requestFocus();
			} else if (password.equals("")) {
				user_Passworld.requestFocus();
				user_Passworld
						.setError(getString(R.string.pleaseinput_passworld));
			} else {
				pDialog = ProgressDialog.show(MainTabUI.this, null,
						getString(R.string.app_loging), true, true);
				// The actual login continues in myHandler's LOGIN case once this message is
				// processed.
				myHandler.sendEmptyMessage(LOGIN);

			}
		}
	};
	/** 老用户设置密码 */
	private View.OnClickListener oldUserSetPassworldListener = new View.OnClickListener() {
		// Validates the phone number, then shows the overlay with a progress bar and sets
		// MODIFYBACK so Back closes the overlay. It then asks the service for an auth code from
		// the server at index serverNo. The outcome comes back through getAuthCodeReceiver or the
		// error and timeout receivers.
		public void onClick(View v) {
			InputDisappear();
			hindeBtnLay.setVisibility(View.GONE);
			String userName = user_Accout.getText().toString();
			if (!verifier.checkMobilePhone(userName)) {
				user_Accout.requestFocus();
				user_Accout
						.setError(getString(R.string.input_right_phone_number));
			} else {
				LinearLayout.setVisibility(View.VISIBLE);
				MODIFYBACK = true;
				bg_tv.setText(R.string.connect_server_chencknumber);
				bg_pb.setVisibility(View.VISIBLE);
				okBtn.setVisibility(View.GONE);
				if (NetworkAvailable.isNetworkAvailable(MainTabUI.this)) {
					MessagesReceiveService.getAuth(userName, di.getDeviceImei(),
							MessagesReceiveService.ServerNames
									.get(MessagesReceiveService.serverNo),
							false, MainTabUI.this);
				} else {
					LinearLayout.setVisibility(View.GONE);
					Toast.makeText(MainTabUI.this,
							getString(R.string.app_network_anomaly),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	/** 显示密码 */
	public View.OnClickListener showPassWorldListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Exactly one of the show and hide buttons is visible at a time; each listener swaps
			// the transformation and both buttons.
			user_Passworld
					.setTransformationMethod(HideReturnsTransformationMethod
							.getInstance());
			showPassworld.setVisibility(View.INVISIBLE);
			hintPassworld.setVisibility(View.VISIBLE);
		}
	};
	/** 隐藏密码 */
	public View.OnClickListener hintPassWorldListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			user_Passworld
					.setTransformationMethod(PasswordTransformationMethod
							.getInstance());
			showPassworld.setVisibility(View.VISIBLE);
			hintPassworld.setVisibility(View.INVISIBLE);
		}
	};

	private View.OnClickListener GotoRegisterLinstener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};
	/** 设置老用户密码 */
	private View.OnClickListener gotoOldUserSetPassworld = new View.OnClickListener() {
		// Passes the typed password as "serverpassworld" to OldUserSetPassWorld, publishes the
		// typed phone as lognName, and finishes this activity.
		public void onClick(View v) {
			Intent intent = new Intent(MainTabUI.this,
					OldUserSetPassWorld.class);
			String serverPassworld = user_Passworld.getText().toString();
			MessagesReceiveService.lognName = user_Accout.getText().toString();
			intent.putExtra("serverpassworld", serverPassworld);
			startActivity(intent);
			finish();
		}
	};

	/** 隐藏灰色背景 */
	private View.OnClickListener hindeBGLinstener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LinearLayout.setVisibility(View.GONE);
			MODIFYBACK = false;
		}
	};
	/**
	 * Closes the overlay but leaves MODIFYBACK unchanged.
	 */
	public View.OnClickListener onBtn = new View.OnClickListener() {
		public void onClick(View v) {
			LinearLayout.setVisibility(View.GONE);
		}
	};
	/** 找回密码 */
	public View.OnClickListener forgetPassWorldListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			findPassWorld();
		}
	};
	/** 注册 */
	private View.OnClickListener registerListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MainTabUI.this, RegisterActivity.class);
			startActivity(intent);
			finish();
		}
	};
	/**
	 * Returning false leaves every key event to the dialog's default handling.
	 */
	DialogInterface.OnKeyListener listener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
			return false;
		}
	};

	/* 找回密码，进入密码重置页面 */
	private void findPassWorld() {
		Intent intent = new Intent(this, Find_PassWorld.class);
		startActivity(intent);
	}

	/** 登陆成功后后切换到主界面 */
	private void setMainView() {
		long start = System.currentTimeMillis();
		setContentView(R.layout.main_menu);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// initFromServer runs first because, when offline, it sets lognName, which names the
		// per-user database opened next.
		initFromServer();
		if (MessagesReceiveService.dbHelpler == null) {
			MessagesReceiveService.dbHelpler = new DBPersistentHelper(this,
					MessagesReceiveService.lognName);
		}
		mainTab = (RadioGroup) findViewById(R.id.main_tab);
		mainTab.setOnCheckedChangeListener(this);
		unReadMsgcount = (TextView) findViewById(R.id.unReadMsgCount);
		newVersion = (TextView) findViewById(R.id.newversion);
		updateUnreadMsgCnt(this);
		SharedPreferences setting = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = setting.edit();
		editor.putBoolean("firstlogin", true);
		editor.commit();
		// Re-saves the stored activation count and time with an empty third argument.
		activateEntity entity = seSpSetting.getActivateInfo();
		seSpSetting.saveGetActivateCout(entity.getCout(), entity.getTime(), "");
		// The intents must exist before setupIntent adds them as tab contents.
		prepareIntent();
		setupIntent();
		Log.i("MainTabUI", " use  :" + (System.currentTimeMillis() - start));
	}

	/**
	 * Does nothing until setMainView has assigned unReadMsgcount. A count of 1 to 99 is shown as
	 * the number and 100 or more as "+"; for example 42 shows "42" and 150 shows "+". A count of
	 * zero hides the badge.
	 */
	public static void updateUnreadMsgCnt(Context context) {
		if (null != unReadMsgcount) {
			int allunReadMsgCount = MessagesReceiveService.dbHelpler
					.getAllUnReadMessageCount();
			if (allunReadMsgCount != 0) {
				if (allunReadMsgCount < 100) {
					unReadMsgcount.setText(Integer.toString(allunReadMsgCount));
				} else {
					unReadMsgcount.setText("+");
				}
				unReadMsgcount.setVisibility(View.VISIBLE);
			} else {
				unReadMsgcount.setVisibility(View.INVISIBLE);
			}
			// The freshly created object is replaced at once by the query result. The version
			// badge is only ever made visible here, never hidden.
			UpdateInfo updateInfo = new UpdateInfo();
			updateInfo = publicDB.quryUpdateInfo();
			if (updateInfo != null && null != newVersion) {
				String verStr = "{update: " + updateInfo.getEnforce() + ","
						+ updateInfo.getVersion() + ","
						+ updateInfo.getUpdateUrl() + "}";
				ResolveStr ver = new ResolveStr(verStr, context);
				if (ver.isUpdateInfo()) {
					newVersion.setVisibility(View.VISIBLE);
				}

			}
		}

	}

	/**
	 * Only when the service is not online. It initialises the native layer, loads server names
	 * from the database if they are not loaded yet, marks haveLogin, and starts a login with the
	 * saved credentials.
	 */
	private void initFromServer() {
		if (!MessagesReceiveService.isOnline) {
			MessagesReceiveService.jni.init();
			if (MessagesReceiveService.ServerNames == null) {
				MessagesReceiveService.ServerNames = publicDB
						.getAllServerNames();
			}
			MessagesReceiveService.haveLogin = true;
			// The name is joined to the first server and then cut at the first "@". For example
			// "abc" becomes "abc@<server>" and then "abc" again; a null saved username becomes the
			// text "null".
			String username = saveUsername + "@"
					+ MessagesReceiveService.ServerNames.get(0);
			MessagesReceiveService.lognName = username.substring(0,
					username.indexOf("@"));
			MessagesReceiveService.loginPassword = savePassword;
			MessagesReceiveService.loginServer(this, false);
		}

	}

	private SPSetting getSetting() {
		return new SPSetting(this);
	}

	private void prepareIntent() {
		mChatIntent = new Intent(this, ChatListUI.class);
		mFindFriemdsIntent = new Intent(this, WeiCall_CallTabUI.class);
		mServerChattingIntent = new Intent(this,
				WeiCall_FIndFriendsTabUI.class);
		mSettingIntent = new Intent(this, WeiCall_Dial.class);
		moreIntent = new Intent(this, More.class);
	}

	/**
	 * setup with the local activity manager lets each tab host an activity from an Intent. The
	 * addTab order fixes the tab indexes, and the tags must match those used in onCheckedChanged.
	 */
	private void setupIntent() {
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		final TabHost localTabHost = mTabHost;
		localTabHost.setup(this.getLocalActivityManager());
		localTabHost.addTab(buildTabSpec(TAB_TAG_CURRENT_CHAT,
				getString(R.string.app_conversation), R.drawable.icon_1_n,
				mChatIntent));
		localTabHost.addTab(buildTabSpec(TAB_TAG_CONTACTS,
				getString(R.string.app_contact), R.drawable.icon_2_n,
				mFindFriemdsIntent));
		localTabHost.addTab(buildTabSpec(TAB_TAG_NOTIFY,
				getString(R.string.app_notice), R.drawable.icon_3_n,
				mServerChattingIntent));
		localTabHost.addTab(buildTabSpec(TAB_TAG_SETTING,
				getString(R.string.main_setting), R.drawable.icon_4_n,
				mSettingIntent));
		// The fifth tab reuses the fourth tab's label and icon.
		localTabHost.addTab(buildTabSpec(TAB_TAG_MORE,
				getString(R.string.main_setting), R.drawable.icon_4_n,
				moreIntent));
	}

	private TabHost.TabSpec buildTabSpec(String tag, String lable, int resIcon,
			final Intent content) {
		return mTabHost.newTabSpec(tag)
				.setIndicator(lable, getResources().getDrawable(resIcon))
				.setContent(content);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.radio_button2:
			mTabHost.setCurrentTabByTag(TAB_TAG_CONTACTS);
			break;
		case R.id.radio_button1:
			mTabHost.setCurrentTabByTag(TAB_TAG_CURRENT_CHAT);
			break;
		case R.id.radio_button3:
			mTabHost.setCurrentTabByTag(TAB_TAG_NOTIFY);
			break;
		case R.id.radio_button4:
			mTabHost.setCurrentTabByTag(TAB_TAG_SETTING);
			application.setSTAY_WEICALL(true);
			break;
		case R.id.radio_button5:
			mTabHost.setCurrentTabByTag(TAB_TAG_MORE);
			break;
		default:
			break;
		}
	}

	/**
	 * Returns getLine1Number's result unchanged, with no fallback.
	 */
	public String getPhoneNumber() {
		TelephonyManager tm;
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String phoneNumber = tm.getLine1Number();
		return phoneNumber;
	}

	private void InputDisappear() {
		InputDisappear.inputDisappear(user_Accout, this);
	}

	/**
	 * Cancels the keyboard timer, unregisters all twelve receivers, broadcasts BACKGROUND_PROCESS
	 * and closes the public database.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (softKeyTimer != null) {
			softKeyTimer.cancel();
		}
		unregisterReceiver(getAuthCodeReceiver);
		unregisterReceiver(loginSuccessReceiver);
		unregisterReceiver(loginFaileReceiver);
		unregisterReceiver(getAuthCodeErrorReceiver);
		unregisterReceiver(netErrorReceiver);
		unregisterReceiver(getAuthCodeTimeoutReceiver);
		unregisterReceiver(remoteLoginReceiver);
		unregisterReceiver(systemMsgReceiver);
		unregisterReceiver(loginTimeoutReceiver);
		unregisterReceiver(loginErrorReceiver);
		unregisterReceiver(setpassworld_Need);
		unregisterReceiver(SetPassworldYet);
		Intent intent = new Intent(BACKGROUND_PROCESS);
		sendBroadcast(intent);
		if (publicDB != null) {
			publicDB.close();
		}

	}

	/**
	 * Expects the intent to carry extras and an authCode string. A password already reset and an
	 * invalid user show the same message; an empty code shows the not-logged message; any other
	 * code opens ActivateUI. okBtn is made visible first, so every text outcome can be dismissed.
	 */
	private BroadcastReceiver getAuthCodeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String authCode = intent.getStringExtra("authCode");
			final boolean pwdResetted = intent.getExtras().getBoolean(
					"pwdResetted");
			final boolean invalidUser = intent.getExtras().getBoolean(
					"invalidUser");
			okBtn.setVisibility(View.VISIBLE);
			MessagesReceiveService.lognName = user_Accout.getText().toString();
			if (pwdResetted) {
				bg_tv.setText(getString(R.string.cant_againsetpassworld));
				bg_pb.setVisibility(View.GONE);
			} else {
				if (invalidUser) {
					bg_pb.setVisibility(View.GONE);
					bg_tv.setText(getString(R.string.cant_againsetpassworld));
				} else {
					if (authCode.equals("")) {
						bg_pb.setVisibility(View.GONE);
						bg_tv.setText(getString(R.string.phone_number_notlogged));

					} else {
						setActiveView(MessagesReceiveService.lognName);
					}
				}
			}
		}
	};
	/**
	 * Like the other plain receivers below, this only posts a code to myHandler.
	 */
	private BroadcastReceiver netErrorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent arg1) {
			myHandler.obtainMessage(NETERROR).sendToTarget();
		}
	};
	private BroadcastReceiver getAuthCodeErrorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			myHandler.obtainMessage(AUTHCODEFAILED).sendToTarget();
		}
	};
	private BroadcastReceiver getAuthCodeTimeoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			myHandler.obtainMessage(AUTHCODETIMEOUT).sendToTarget();
		}
	};

	private BroadcastReceiver loginSuccessReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			myHandler.obtainMessage(SUCCESS).sendToTarget();
		}
	};
	private BroadcastReceiver loginErrorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			myHandler.obtainMessage(LOGIN_ERROR).sendToTarget();
		}
	};
	private BroadcastReceiver loginFaileReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The "resean" extra becomes the message object; the value "authError" selects the
			// wrong-password toast in the FAILED case.
			String resean = intent.getStringExtra("resean");
			myHandler.obtainMessage(FAILED, resean).sendToTarget();
		}
	};
	private BroadcastReceiver remoteLoginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent arg1) {
			myHandler.obtainMessage(REMOTELOGIN).sendToTarget();
		}
	};

	private BroadcastReceiver loginTimeoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent arg1) {
			myHandler.obtainMessage(LOGINTIMEOUT).sendToTarget();
		}
	};
	/**
	 * Every case runs on the main thread, so views can be updated directly here.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case AUTHCODEFAILED:
				if (pDialog != null) {
					pDialog.dismiss();
				}
				break;
			case NETERROR:
				// Waits one second on the main thread before switching the chat list status to
				// offline, and only if that status view exists.
				if (ChatListUI.state != null) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					ChatListUI.state.setText(getString(R.string.app_offline_onclick));
				}
				break;
			case AUTHCODETIMEOUT:
				if (pDialog != null) {
					pDialog.dismiss();
				}
				Toast.makeText(MainTabUI.this,
						getString(R.string.activate_get_code_longtime),
						Toast.LENGTH_SHORT).show();
				break;
			// Dismisses progress and marks the status online. On the first success before
			// haveLogin is set, it marks the login, records "firstlogin" and switches to the main
			// view. Afterwards it re-runs the user-info step and stores the login name and
			// password once per name.
			case SUCCESS:
				if (pDialog != null) {
					pDialog.dismiss();
				}
				if (ChatListUI.state != null) {
					ChatListUI.state.setText(getString(R.string.app_online));
				}
				if (!MessagesReceiveService.haveLogin) {
					MessagesReceiveService.haveLogin = true;
					SharedPreferences setting = getSharedPreferences(
							PREFS_NAME, 0);
					SharedPreferences.Editor editor = setting.edit();
					editor.putBoolean("firstlogin", true);
					editor.commit();
					if (pDialog != null) {
						pDialog.dismiss();
					}
					setMainView();
				}
				if (MessagesReceiveService.haveLogin
						&& MessagesReceiveService.isOnline) {
					MessagesReceiveService.goUserInfoSet(MainTabUI.this,
							MessagesReceiveService.havaNickName);
				}
				if (publicDB.haveInsertLoginInfo(MessagesReceiveService.lognName) == false) {
					publicDB.insertLoginInfo(MessagesReceiveService.lognName,
							MessagesReceiveService.loginPassword);
				}
				break;
			// The failure toasts appear only before a completed login. A null reason or any reason
			// other than "authError" waits one second and reports a connection failure;
			// "authError" reports a wrong password. The status view is set offline in every case.
			case FAILED:
				String resean = (String) msg.obj;
				if (!MessagesReceiveService.haveLogin) {
					if (pDialog != null) {
						pDialog.dismiss();
					}
					if (null != resean) {
						if (!resean.equals("authError")) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							Toast.makeText(MainTabUI.this,
									getString(R.string.activate_link_failure),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(MainTabUI.this,
									getString(R.string.input_right_passworld),
									Toast.LENGTH_SHORT).show();
						}
					} else {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Toast.makeText(MainTabUI.this,
								getString(R.string.activate_link_failure),
								Toast.LENGTH_SHORT).show();
					}
				}

				if (ChatListUI.state != null) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					ChatListUI.state
							.setText(getString(R.string.app_offline_onclick));
				}
				break;
			// Marks the status offline, then shows the non-cancelable dialog whose OK button ends
			// the process.
			case REMOTELOGIN:
				if (ChatListUI.state != null) {
					ChatListUI.state
							.setText(getString(R.string.app_offline_onclick));
				}
				remoteLoginDialog();
				break;
			case LOGINTIMEOUT:
				if (pDialog != null) {
					pDialog.dismiss();
				}
				Toast.makeText(MainTabUI.this,
						getString(R.string.activate_login_longtime),
						Toast.LENGTH_SHORT).show();
				break;

			// Acts only if the progress dialog exists. It hides the keyboard, then starts a
			// service login with true when a network is available; otherwise it dismisses the
			// dialog and shows a network toast.
			case LOGIN:
				aumatiocHideSoftKeyBoard();
				if (pDialog != null) {
					pDialog.setMessage(getString(R.string.login_logining));
					if (NetworkAvailable.isNetworkAvailable(MainTabUI.this)) {
						MessagesReceiveService.loginServer(MainTabUI.this, true);
					} else {
						pDialog.dismiss();
						Toast.makeText(
								MainTabUI.this,
								getString(R.string.app_network_anomaly),
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case LOGIN_ERROR:
				if (pDialog != null) {
					pDialog.dismiss();
				}
				break;
			case ACTIVITED_TIME_SHOW:
				break;
			// Builds a record from the parsed fields [0] enforce, [1] version and [2] url. With no
			// stored record it inserts one. A stored enforce "1" keeps the new record forced. A
			// non-forced stored record with the same version leaves the switch early, so no check
			// or notice follows. A different version replaces the stored record.
			case UPDATEINFO:
				ResolveStr rls = (ResolveStr) msg.obj;
				if (rls != null) {
					UpdateInfo updateInfo_new = new UpdateInfo();
					updateInfo_new = new UpdateInfo();
					UpdateInfo updateInfo_old = publicDB.quryUpdateInfo();
					updateInfo_new.setEnforce(rls.getSystemMsg()[0]);
					updateInfo_new.setVersion(rls.getSystemMsg()[1]);
					updateInfo_new.setUpdateUrl(rls.getSystemMsg()[2]);
					if (updateInfo_old == null) {
						publicDB.insertupdateInfo(updateInfo_new);
					} else {
						if (updateInfo_old.getEnforce().equals("1")) {
							updateInfo_new.setEnforce("1");
						} else {
							if (updateInfo_old.getVersion().equals(
									rls.getSystemMsg()[1])) {
								break;
							}
						}
						if (!updateInfo_old.getVersion().equals(
								rls.getSystemMsg()[1])) {
							publicDB.changeUpdateInfo(updateInfo_new);
						}
					}
					// Runs the update check, then shows the badge after login or the login-form
					// notice before it.
					MyAutoUpdate mp = new MyAutoUpdate(MainTabUI.this,
							rls.getSystemMsg()[2], rls.getSystemMsg()[1]);
					mp.check(MainTabUI.this);
					if (MessagesReceiveService.haveLogin) {
						newVersion.setVisibility(View.VISIBLE);
					}
					UpdateInfo updateInfo = publicDB.quryUpdateInfo();
					if (updateInfo != null && !MessagesReceiveService.haveLogin) {
						showUpdateTip(mp, updateInfo);
					}
				}
				break;
			// Forced updates from systemMsgReceiver run the update check at once.
			case SYSTEMMSGS:
				UpdateInfo updateInfos = (UpdateInfo) msg.obj;
				if (updateInfos != null) {
					MyAutoUpdate mt = new MyAutoUpdate(MainTabUI.this,
							updateInfos.getUpdateUrl(),
							updateInfos.getVersion());
					mt.check(MainTabUI.this);
				}
				break;
			}
		};
	};

	/** 延时切换账号输入框的软键盘 */
	TimerTask timerTask = new TimerTask() {
		public void run() {
			if (user_Accout != null) {
				input = (InputMethodManager) user_Accout.getContext()
						.getSystemService(INPUT_METHOD_SERVICE);
				input.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		}
	};

	/**
	 * Stores the given name as the jid together with the password through a new SPSetting.
	 */
	public void saveUserInfo(String userName, String password) {
		UserInfo info = new UserInfo();
		info.setJid(userName);
		info.setPassword(password);
		getSetting().saveInfo(info);
	}

	/**
	 * The dialog cannot be cancelled. OK clears saved user info and the room-name flag, stops the
	 * service, clears the entity list, cancels notifications and then kills the process.
	 */
	public void remoteLoginDialog() {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.app_tip))
				.setMessage(getString(R.string.app_you_account_other_login))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.app_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								EntityListManager manager = EntityListManager
										.initDefaultEntityListManage(MainTabUI.this);
								getSetting().clearUserInfo();
								getSetting().setGotRoomName(false);
								MainTabUI.this.stopService(new Intent(
										MainTabUI.this,
										MessagesReceiveService.class));
								manager.clearAll();
								if (null != MessagesReceiveService.notifySender.mNotificationManager) {
									MessagesReceiveService.notifySender.mNotificationManager
											.cancelAll();
								}
								android.os.Process
										.killProcess(android.os.Process.myPid());
								System.exit(0);
							}
						}).show();
	}

	/**
	 * Always writes the incoming record, inserting it or replacing the stored one even when the
	 * version is unchanged; once a stored record is forced, the new one stays forced. It shows the
	 * badge if it exists, and for state "1" posts SYSTEMMSGS so the check runs on the handler.
	 */
	public BroadcastReceiver systemMsgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String sysMsgState = intent.getStringExtra("sysMsgState");
			String updateUrl = intent.getStringExtra("updateUrl");
			String newVersion = intent.getStringExtra("version");
			UpdateInfo updateInfo_new = new UpdateInfo();
			updateInfo_new = new UpdateInfo();
			UpdateInfo updateInfo_old = publicDB.quryUpdateInfo();
			updateInfo_new.setEnforce(sysMsgState);
			updateInfo_new.setVersion(newVersion);
			updateInfo_new.setUpdateUrl(updateUrl);
			if (updateInfo_old == null) {
				publicDB.insertupdateInfo(updateInfo_new);
			} else {
				if (updateInfo_old.getEnforce().equals("1")) {
					updateInfo_new.setEnforce("1");
				}
				publicDB.changeUpdateInfo(updateInfo_new);
			}
			if (null != MainTabUI.newVersion) {
				MainTabUI.newVersion.setVisibility(View.VISIBLE);
			}
			if (sysMsgState.equals("1")) {
				myHandler.obtainMessage(SYSTEMMSGS, updateInfo_new)
						.sendToTarget();
			}
		}
	};

	public void registerSystemMsgFaileReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("systemmsg");
		registerAppReceiver(context, systemMsgReceiver, filter);
	}

	/**
	 * All registrations go through the service's helper with the given context.
	 */
	private static void registerAppReceiver(Context context,
			BroadcastReceiver receiver, IntentFilter filter) {
		MessagesReceiveService.registerAppReceiver(context, receiver, filter);
	}

	/**
	 * Each action string here must match the one the service broadcasts, or the receiver never
	 * fires.
	 */
	private void registergetAuthCodeReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.blaze.authcode");
		registerAppReceiver(context, getAuthCodeReceiver, filter);
	}

	private void registerNetErrorReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("net_error");
		registerAppReceiver(context, netErrorReceiver, filter);
	}

	private void registerAuthCodeErrorReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.blaze.authcodeerror");
		registerAppReceiver(context, getAuthCodeErrorReceiver, filter);
	}

	private void registerAuthCodeTimeoutReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("timeout_authcode");
		registerAppReceiver(context, getAuthCodeTimeoutReceiver, filter);
	}

	private void registerLoginSucessReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("login_sucess");
		registerAppReceiver(context, loginSuccessReceiver, filter);
	}

	private void registerLoginErrorReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("login_error");
		registerAppReceiver(context, loginErrorReceiver, filter);
	}

	private void registerLoginFaileReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("login_faile");
		registerAppReceiver(context, loginFaileReceiver, filter);
	}

	private void registerRemoteLoginReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("remoteLogin");
		registerAppReceiver(context, remoteLoginReceiver, filter);
	}

	private void loginTimeoutReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.blaze.logintimeout");
		registerAppReceiver(context, loginTimeoutReceiver, filter);
	}

	/* 设置密码 */
	private BroadcastReceiver setpassworld_Need = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isForgotPwd = intent.getExtras().getBoolean("isForgotPwd");

			LinearLayout.setVisibility(View.VISIBLE);
			if (null != pDialog) {
				pDialog.dismiss();
			}

			MODIFYBACK = true;
			if (isForgotPwd == true) {
				bg_pb.setVisibility(View.GONE);
				bg_tv.setText(getString(R.string.findpassworld_succed_askagainpassworld));
				hindeBtnLay.setVisibility(View.VISIBLE);
				okBtn.setVisibility(View.GONE);
				confirmBtn.setOnClickListener(gotoOldUserSetPassworld);
			} else {
				bg_pb.setVisibility(View.GONE);
				bg_tv.setText(getString(R.string.notsetpassworld_ask_setpassworld));
				hindeBtnLay.setVisibility(View.VISIBLE);
				okBtn.setVisibility(View.GONE);
				confirmBtn.setOnClickListener(gotoOldUserSetPassworld);
			}

		}

	};

	private void registerSetpassworld_Need_Receiver(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.blazevedio.set_passworld_need");
		registerAppReceiver(context, setpassworld_Need, filter);
	}

	private void registerSetPassworldYetReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.blazevedio.set_passworld_succed");
		registerAppReceiver(context, SetPassworldYet, filter);
	}

	/**
	 * Registered and unregistered like the others, but takes no action when a broadcast arrives.
	 */
	private BroadcastReceiver SetPassworldYet = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	};

	// Called when keyPad clicked;
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean back = false;
		super.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isBack_mainT = true;
			if (MODIFYBACK) {
				back = false;
				LinearLayout.setVisibility(View.GONE);
				MODIFYBACK = false;
			} else {
				back = true;
			}

		}
		return back;
	}

	@Override
	protected void onResume() {
		if (!MessagesReceiveService.haveLogin) {
			aumatiocSoftKeyBoard();
		}
		super.onResume();
	}

	/** 显示服务协议 */
	View.OnClickListener onClickListener3 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LayoutInflater layoutInflater = getLayoutInflater();
			View view = layoutInflater.inflate(R.layout.explain,
					(ViewGroup) findViewById(R.id.explain_info));
			AlertDialog.Builder builder = new AlertDialog.Builder(
					MainTabUI.this);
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
		}
	};

	/**
	 * Accepts checked-state changes but does nothing with them.
	 */
	CompoundButton.OnCheckedChangeListener cbListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
		}
	};
	/**
	 * True while the gray overlay is opened by the old-user or password-setup paths; onKeyDown
	 * reads it so Back closes the overlay instead of leaving.
	 */
	private boolean MODIFYBACK = false;

}
