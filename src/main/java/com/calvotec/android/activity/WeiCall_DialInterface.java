/*
 * Runs the call screen for one voice call to the number or address in the "diall_num" extra.
 * onCreate fills the views, plays the dialing tone, records the call in history, starts a
 * 60-second timer and registers broadcast receivers that drive the call: connection starts
 * recording, received voice chunks are played and remote hang-up, decline, time-out or errors end
 * the screen. Receivers and the recording thread post to myHandler, so UI, playback and sendVoice
 * run on the main thread. An 11-character phoneNum is a bare number with the server name appended;
 * any other phoneNum is expected to contain "@".
 */
package com.calvotec.android.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvotec.android.R;
import com.calvotec.android.domain.Contact;
import com.calvotec.android.domain.PhoneContact;
import com.calvotec.android.record.AudioRecorder;
import com.calvotec.android.record.RealAudioPlayer;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.sms.PhoneNotificatiion;
import com.calvotec.android.util.CheckPhone;
import com.calvotec.android.util.CompareVersion;
import com.calvotec.android.util.IOOperationUtil;
import com.calvotec.phone.DeclineAudioReason;
import com.calvotec.phone.PlayCallSound;
import com.calvotec.phone.RestoreMobilePhoneSetting;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class WeiCall_DialInterface extends BaseActivity implements View.OnClickListener {

	private static final String LOG_TAG = "WeiCall_DialInterface";
	/**
	 * initVersionJudge builds a CompareVersion from this string and one from the callee's stored
	 * version; when hasNewVersion returns false, the low-version screen is shown.
	 */
	private static final String weiCallVersion = "1.2.0";
	private Button hangUpBtn, dialBtn;
	private TextView connectTitle, connectNUM, textOne, nickName,
			textTwo;
	private LinearLayout statuLiner, layout2, layout3, layoutTitle;
	private Button btnSecond;
	private String dialStatu, phoneNum, userName;

	private ImageView headView, signView;
	private String dialTitle;
	private MyApplication application;
	private Contact contact;
	private Bitmap tempBMP;
	/**
	 * True when the displayed number is masked (fourth character '*'); it disables the
	 * ordinary-call button and keeps btnSecond hidden on every failure screen.
	 */
	private boolean DIAL_STATU;
	private PhoneNotificatiion notificatiion;
	private AudioManager audioManager;
	private String jid;
	/**
	 * Set in startRecord and cleared by hangUp, HandldeHangUp and onDestroy; the recording thread
	 * holds its own final reference, so clearing this field does not change what that thread uses.
	 */
	private volatile AudioRecorder audioRecorder;

	/**
	 * Passed to both player.start and the recorder; this class never changes it from 1.
	 */
	private int degree = 1;

	private AnimationDrawable animationSign;


	/**
	 * Codes for myHandler messages and StructureSound cases; they only need to differ from one
	 * another, and they all do.
	 */
	private static final int DIAL_VERSION_LOW = 65;

	private static final int DIAL_CONNECT = 10000;
	private static final int DIAL_RECEIVER_DATA = 153;
	private static final int RECORDING_FINISH = 97;
	private static final int RECORDING_ERROR = 81;
	private static final int DIAL_DIALING_NEWINCOMING = 3;
	private static final int DIAL_NO_ANSWER = 900;
	private static final int DIAL_DECLINEAUDIOREQUEST = 9002;
	private static final int DIAL_USEROFFONLINE = 10001;
	private static final int DIAL_NOTWEILIAOUSER = 2329;
	/**
	 * Static double-Back state: the first Back sets isExit and the reset task clears it 2000 ms
	 * later, so a second Back inside that window hangs up. onDestroy resets both for the next
	 * instance.
	 */
	private static Boolean isExit = false;
	private static Boolean hasTask = false;
	private RestoreMobilePhoneSetting phoneSetting;
	private RealAudioPlayer player = new RealAudioPlayer();

	/**
	 * CONNECT_TAG turns true when the connection broadcast arrives; CANT_CALL_TAG turns true once
	 * a failure screen is shown, after which Back and key 3 get default handling; HANGUP stops a
	 * late offline broadcast from replacing the screen.
	 */
	private boolean CONNECT_TAG = false;
	private boolean CANT_CALL_TAG = false;
	private boolean HANGUP = false;

	/**
	 * Tick counters, one per second, for the 11-character ring timer (index) and the other path's
	 * timer (indexAcpt).
	 */
	private int index = 0;
	private int indexAcpt = 0;

	private Timer timer;
	private TimerTask task;

	private Timer acptetimer;
	private TimerTask accepterTask;
	/**
	 * Set by the decline receiver; hangUp then skips sending a hang-up in every case except a
	 * connected call to an "@" address.
	 */
	private boolean Busy = false;

	/**
	 * tExit runs the delayed reset of the double-Back flags; monitorTask holds that reset and is
	 * only invoked from inside a fresh TimerTask, never scheduled itself.
	 */
	Timer tExit = new Timer();
	TimerTask monitorTask = new TimerTask() {
		public void run() {
			isExit = false;
			hasTask = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setInit must run before insertHistory, which reads the contact and userName that setInit
		// loads; receivers are registered only afterwards, so broadcasts sent earlier are not
		// seen.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weicall_dialreceivecrvoice);
		hangUpBtn = (Button) findViewById(R.id.weicall_seconde_btn);
		statuLiner = (LinearLayout) findViewById(R.id.dial_statu_linear);
		layout2 = (LinearLayout) findViewById(R.id.dial_linearLayout2);
		layout3 = (LinearLayout) findViewById(R.id.dial_linearLayout3);
		layoutTitle = (LinearLayout) findViewById(R.id.dial_title_layout);
		connectTitle = (TextView) findViewById(R.id.dial_connect_title);
		connectNUM = (TextView) findViewById(R.id.dial_connect_title_num);
		btnSecond = (Button) findViewById(R.id.weicall_first_btn);
		textOne = (TextView) findViewById(R.id.dialvoice_firsttext);
		textTwo = (TextView) findViewById(R.id.dialvoice_secondtext);
		dialStatu = getString(R.string.weicall_dial_statu_dialing);
		dialTitle = getString(R.string.weicall_dial_statu_weicall);
		headView = (ImageView) findViewById(R.id.weicall_headphoto);

		signView = (ImageView) findViewById(R.id.weicall_sign);
		signView.setBackgroundResource(R.drawable.weicall_dial_signal);
		nickName = (TextView) findViewById(R.id.dialreceiver_nickname);
		// Either an 11-character number or an address containing "@"; the string is used
		// throughout as the call's identity.
		phoneNum = getIntent().getStringExtra("diall_num");

		// Alpha ranges 0 to 255, so 40 leaves the title background mostly transparent.
		layoutTitle.getBackground().setAlpha(40);
		statuLiner.setVisibility(View.VISIBLE);
		btnSecond.setVisibility(View.GONE);
		layout2.setVisibility(View.GONE);
		application = (MyApplication) getApplication();
		hangUpBtn.setOnClickListener(this);
		btnSecond.setOnClickListener(this);
		notificatiion = new PhoneNotificatiion(WeiCall_DialInterface.this);
		phoneSetting = new RestoreMobilePhoneSetting(this);

		initRadioButton();
		setInit();
		insertHistory();

		registerDialUserRequestCVoice(this);
		registerDeclineAudioRequest(this);
		registerDialConnectionCVoice(this);
		registerDialReceiverVoiceData(this);
		registerDialReceiverHandleHangUp(this);
		registerTimeOutReceiver(this);
		registerHaveRegReceiver(this);
		registerUserOfLine(this);
		registerContactInfo(this);
		registerJingleError(this);
		registerNewCommonPhoneComing(this);
		registerUserLowerVersion(this);
		registerhandleIllegalUser(this);
		
		

		// The cast requires weicall_dial_signal, set as the background above, to be an animation
		// list; opdl starts it once drawing begins.
		animationSign = (AnimationDrawable) signView.getBackground();
		signView.getViewTreeObserver().addOnPreDrawListener(opdl);
	}

	@Override
	protected void onStop() {
		// Stops tones, playback and the unlock from onResume, but leaves the screen and any
		// recording running; those end in hangUp or onDestroy.
		if (PlayCallSound.mediaPlayer != null)
			PlayCallSound.stop();
		application.setDIAL_TAG(false);
		DIAL_STATU = false;
		phoneSetting.releaseUnlock();
		player.stop();

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Each receiver registered in onCreate is unregistered here, and tExit is cancelled so a
		// pending reset does not run after the screen is gone.
		super.onDestroy();
		unregisterUserOfLine(this);
		unRegisterHandleHangUp(this);
		unregisterContactInfo(this);
		unregisterJingleError(this);
		unregisterHaveRegReceiver(this);
		unregisterTimeOutReceiver(this);
		unRegisterDialReceiverVoice(this);
		unRegisterDialUserRequestCVoice(this);
		unRegisterDeclineAudioRequest(this);
		unRegisterDialConnectionCVoice(this);
		unregisterNewCommonPhoneComing(this);
		unregisterUserLowerVersion(this);
		unregisterhandleIllegalUser(this);
		tExit.cancel();
		isExit = false;
		hasTask = false;
		// A call that ends without hangUp (time-out, error, decline) stops its ring timer and
		// recording here.
		if (timer != null)
			timer.cancel();
		if (acptetimer != null)
			acptetimer.cancel();
		if (audioRecorder != null) {
			audioRecorder.stopRecord();
			audioRecorder = null;
		}
		// initRadioButton put the audio in call mode.
		phoneSetting.RestoreSetting();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with releaseUnlock in onStop, so the unlock is held only while the screen is
		// visible.
		phoneSetting.getUnlock();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// btnSecond, shown only on failure screens, places an ordinary call with ACTION_CALL to
		// phoneNum and closes this screen.
		case R.id.weicall_first_btn:
			Intent intent = new Intent(Intent.ACTION_CALL, Uri
					.parse("tel:" + phoneNum));
			startActivity(intent);
			finish();
			break;
		case R.id.weicall_seconde_btn:
			hangUp();
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Back toast tells the user what a second press will do; a connected call gets a
		// different prompt from a ringing one.
		String backPrompt = this.getString(R.string.weicall_double_click_hangpu);
		if (CONNECT_TAG)
			backPrompt = this
					.getString(R.string.weicall_double_click_decliceaudio);

		// Key code 3 is KeyEvent.KEYCODE_HOME; during a live attempt it hangs up instead of
		// leaving the call running.
		if (3 == keyCode) {
			if (CANT_CALL_TAG) {
				return super.onKeyDown(keyCode, event);
			} else {
				hangUp();
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (CANT_CALL_TAG) {
				return super.onKeyDown(keyCode, event);
			} else {
				// Example: Back at 0 s shows the toast and schedules the reset for 2 s; Back at
				// 1.5 s hangs up; Back at 2.5 s finds isExit cleared and shows the toast again.
				if (isExit == false) {
					isExit = true;
					Toast.makeText(this, backPrompt, Toast.LENGTH_SHORT).show();
					if (!hasTask && monitorTask != null) {
						tExit.schedule(new TimerTask() {
							public void run() {
								monitorTask.run();
							}
						}, 2000);
					}
				} else {
					hangUp();
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onAttachedToWindow() {
		// The window type is set before super runs, so it is in place when the window attaches.
		getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
		super.onAttachedToWindow();
	}

	/**
	 * Ends the call from a button, a key, a timer thread or an incoming phone call. The hang-up
	 * target is phoneNum@server/wl for 11 characters and phoneNum/wl otherwise; for example
	 * "12345678901" with server "s" gives "12345678901@s/wl". Before connection nothing is sent
	 * once the callee declined (Busy).
	 */
	private void hangUp() {
		HANGUP = true;

		if (audioRecorder != null) {
			audioRecorder.stopRecord();
			audioRecorder = null;
		}
		if (!CONNECT_TAG) {

			if (!Busy) {
				if (phoneNum.length() == 11) {
					MessagesReceiveService.jni.hangup(phoneNum + "@"
							+ MessagesReceiveService.getserverName() + "/wl");
					Log.e(LOG_TAG, "挂掉自己拨打的而号码。。。" + phoneNum + "@"
							+ MessagesReceiveService.getserverName() + "/wl");

				} else {
					MessagesReceiveService.jni.hangup(phoneNum + "/wl");
				}

			}

		} else {
			if (phoneNum.length() == 11) {
				if (!Busy) {
					MessagesReceiveService.jni.hangup(phoneNum + "@"
							+ MessagesReceiveService.getserverName() + "/wl");
					Log.e(LOG_TAG, "挂掉自己拨打的而号码。。。" + phoneNum + "@"
							+ MessagesReceiveService.getserverName() + "/wl");
				}

			} else {
				MessagesReceiveService.jni.hangup(phoneNum + "/wl");
			}
		}

		// Only a connected call leaves a "finished" notification; a call that never connected ends
		// silently.
		if (CONNECT_TAG) {
			dialTitle = getString(R.string.weicall_dial_statu_finshed);
			dialStatu = getString(R.string.weicall_dial_statu_finshed);
			notificatiion.showNotification(dialStatu, dialTitle);
			notificatiion.callNotification();
		}

		application.setDIAL_TAG(false);

		// finish only schedules the close, so the player and tone are still stopped below in this
		// same call.
		finish();

		player.stop();
		if (PlayCallSound.mediaPlayer != null) {
			PlayCallSound.stop();
		}

	}

	private void initRadioButton() {
		dialBtn = (Button) findViewById(R.id.dial_dial_btn);
		// Volume keys go to the voice-call stream and the audio mode switches to in-call;
		// onDestroy restores the phone's settings.
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		audioManager.setMode(AudioManager.MODE_IN_CALL);

		dialBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				ordinaryCallDialog();
			}
		});
	}

	/**
	 * Loads the contact and its avatar, city and nickname, picks the title and masked-number flag,
	 * then starts the timer and the version check. An unknown contact is added with empty fields,
	 * leaving the default avatar and a blank nickname.
	 */
	private void setInit() {

		TextView city = (TextView) findViewById(R.id.dialvoice_area);
		String userJid = "";

		// An 11-character number gets "@" plus the server name appended; any other phoneNum is
		// used as-is.
		if (phoneNum.length() != 11) {
			userJid = phoneNum;
		} else {
			userJid = phoneNum
					+ "@"
					+ MessagesReceiveService.getserverName();
		}
		hangUpBtn.setText(getString(R.string.hangup));
		contact = MessagesReceiveService.dbHelpler.findContact(userJid);
		// The dialing tone is prepared for both paths, but only the 11-character path plays it
		// below.
		PlayCallSound.initMediaPlay(this, R.raw.dialling_tone);
		if (contact == null) {
			MessagesReceiveService.dbHelpler.addContactIfNotHave(userJid, "",
					"0");

		} else {
			String avatarURL = contact.getVcard().getAvatar();
			if (avatarURL != null && !avatarURL.equals("")
					&& new File(avatarURL).exists()) {
				tempBMP = BitmapFactory.decodeFile(avatarURL);
				tempBMP = IOOperationUtil
						.getRoundedCornerBitmap(tempBMP, this);
			} else {
				tempBMP = BitmapFactory.decodeResource(getResources(),
						R.drawable.default_avatar_top);
				tempBMP = IOOperationUtil
						.getRoundedCornerBitmap(tempBMP, this);
			}
			Drawable drawable = new BitmapDrawable(tempBMP);
			drawable.setBounds(0, 0, tempBMP.getWidth(), tempBMP.getHeight());
			headView.setImageDrawable(drawable);
			if (contact.getCity() != null) {
				city.setText(contact.getProvince() + "  " + contact.getCity());
			}
			if (contact.getVcard().getNickname() != null) {
				userName = contact.getVcard().getNickname();
			}
		}
		nickName.setText(userName);

		MessagesReceiveService.getUserInfo(userJid, contact);

		if (phoneNum.length() == 11) {
			connectTitle.setText(getString(R.string.weicall_dial_ing));
			PlayCallSound.play();
			String showNum = CheckPhone.getScreenNum(contact);

			// A masked number such as "123****8901" has '*' at index 3, so DIAL_STATU turns true;
			// this branch needs more than 4 characters, while the other branch below assumes at
			// least 4.
			if (showNum.length() > 4) {
				if (showNum.subSequence(3, 4).equals("*")) {
					DIAL_STATU = true;
				}
			}
			connectNUM.setText("(" + showNum + ")");
		} else {
			connectTitle.setText(getString(R.string.weicall_conect));
			String showNum = CheckPhone.getScreenNum(contact);
			if (showNum.subSequence(3, 4).equals("*")) {
				DIAL_STATU = true;
			}

			connectNUM.setText("(" + showNum + ")");
		}

		if (DIAL_STATU) {
			dialBtn.setEnabled(false);
			dialBtn.setTextColor(getResources().getColor(R.color.putongbohao));
			dialBtn.setBackgroundResource(R.drawable.gsm_disable);
		}
		initTimer();
		// May post DIAL_VERSION_LOW; myHandler runs it on the main thread after onCreate returns,
		// replacing the dialing screen.
		initVersionJudge();
	}

	private void initTimer() {
		// An 11-character number runs the no-answer timer; the other path runs TimerAccept, which
		// ends the call if it is not connected within 60 ticks.
		if (phoneNum.length() == 11) {
			Timer();
		} else {
			TimerAccept();
		}
	}

	private void insertHistory() {
		// History type 2 carries the nickname for an 11-character number; type 1 carries the part
		// before "@" for an address.
		if (phoneNum.length() == 11) {
			CallHistory(2, userName);
		} else {
			CallHistory(1, phoneNum.substring(0, phoneNum.indexOf("@")));
		}

	}

	@SuppressWarnings("unused")
	private void initMode() {
		AudioManager audioManager;
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	private void initVersionJudge() {

		String userJid = phoneNum
				+ "@" + MessagesReceiveService.getserverName();
		// With no stored version the check is skipped and the call goes ahead.
		String version = MessagesReceiveService.dbHelpler.getVersion(userJid);
		CompareVersion version2 = new CompareVersion(weiCallVersion);
		if (version != null) {
			CompareVersion userVersion = new CompareVersion(version);
			if (!version2.hasNewVersion(userVersion)) {

				myHandler.obtainMessage(DIAL_VERSION_LOW).sendToTarget();
			}
		}

	}

	/**
	 * Created on the main thread, so every message below runs there. Failure codes switch to the
	 * failure screen: the status row is hidden, layout2 is shown, the ordinary-dial button is
	 * offered unless the number is masked, and CANT_CALL_TAG returns Back to default handling.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DIAL_VERSION_LOW:
				CANT_CALL_TAG = true;
				signView.setBackgroundResource(R.drawable.weicall_tips_0);
				if (PlayCallSound.mediaPlayer != null) {
					PlayCallSound.stop();
				}
				connectTitle.setVisibility(View.GONE);
				connectNUM.setPadding(118, 8, 0, 0);
				statuLiner.setVisibility(View.GONE);
				layout2.setVisibility(View.VISIBLE);
				layout3.setVisibility(View.GONE);
				textTwo.setVisibility(View.VISIBLE);
				if (!DIAL_STATU) {
					btnSecond.setVisibility(View.VISIBLE);
				}
				connectTitle.setVisibility(View.GONE);
				textOne.setText(getString(R.string.weicall_dial_voice_lowver));
				hangUpBtn.setText(getString(R.string.weicall_dial_voice_finsh));
				btnSecond.setText(getString(R.string.weicall_normal_dial));
				break;

			case DIAL_RECEIVER_DATA:
				byte[] recvVoiceDate = (byte[]) msg.obj;
				// The player starts lazily on the first received chunk and then plays each chunk
				// in arrival order.
				if (!player.playing()) {
					player.start(degree);
				}
				player.play(recvVoiceDate);
				break;
			case DIAL_CONNECT:
				PlayCallSound.stop();
				connectTitle.setText(getString(R.string.weicall_conect_finsh));
				// Recording starts only once the connection is reported, so no voice is sent while
				// ringing.
				startRecord();
				break;

			case RECORDING_FINISH:
				byte[] voiceDate = (byte[]) msg.obj;
				// Each recorded chunk goes to jid, the sender address last taken from the
				// connection or voice-data broadcast.
				MessagesReceiveService.jni.sendVoice(jid, voiceDate);
				break;

			case DIAL_DIALING_NEWINCOMING:
				PlayCallSound.initMediaPlay(WeiCall_DialInterface.this,
						R.raw.notarrieved_tone);
				PlayCallSound.play();
				break;

			case DIAL_NOTWEILIAOUSER:
				CANT_CALL_TAG = true;
				signView.setBackgroundResource(R.drawable.weicall_tips_0);
				statuLiner.setVisibility(View.GONE);
				layout2.setVisibility(View.VISIBLE);
				layout3.setVisibility(View.GONE);
				textTwo.setVisibility(View.GONE);
				if (!DIAL_STATU) {
					btnSecond.setVisibility(View.VISIBLE);
				}
				connectTitle.setVisibility(View.GONE);
				connectNUM.setPadding(118, 8, 0, 0);
				signView.setVisibility(View.GONE);
				if (PlayCallSound.mediaPlayer != null) {
					PlayCallSound.stop();
				}


				textOne
						.setText(getString(R.string.weicall_dial_dontweiliao));
				hangUpBtn.setText(getString(R.string.weicall_dial_voice_finsh));
				btnSecond.setText(getString(R.string.weicall_normal_dial));
				break;
			case DIAL_USEROFFONLINE:
				CANT_CALL_TAG = true;
				signView.setBackgroundResource(R.drawable.weicall_tips_0);
				statuLiner.setVisibility(View.GONE);
				layout2.setVisibility(View.VISIBLE);
				layout3.setVisibility(View.GONE);

				if (!DIAL_STATU) {
					btnSecond.setVisibility(View.VISIBLE);
				}
				connectTitle.setVisibility(View.GONE);
				connectNUM.setPadding(118, 8, 0, 0);
				if (PlayCallSound.mediaPlayer != null) {
					PlayCallSound.stop();
				}


				textOne
						.setText(getString(R.string.weicall_dial_voice_offline));
				textTwo.setVisibility(View.GONE);
				hangUpBtn.setText(getString(R.string.weicall_dial_voice_finsh));
				btnSecond.setText(getString(R.string.weicall_normal_dial));
				String phone = "";
				if (phoneNum.length() != 11) {
					phone = phoneNum.substring(0, phoneNum.indexOf("@"));
				}

				break;
			default:
				break;
			}
		}
	};

	/**
	 * Records on a new thread; the listener's callbacks run on that thread and only post to
	 * myHandler, so sending and UI work stay on the main thread.
	 */
	public synchronized void startRecord() {
		// Made here, not on the thread, so that a hang-up that comes first stops it.
		final AudioRecorder recorder = audioRecorder = new AudioRecorder();
		new Thread() {
			public void run() {
				recorder.startRecordObtainOutputStream(
						degree,
						new AudioRecorder.RecordingListener() {
							
							@Override
							public void recoding(long proportion) {
								
								
							}
							
							@Override
							public void onRecodingError(Exception ex) {
								
								myHandler.obtainMessage(RECORDING_ERROR)
										.sendToTarget();

							}
							
							@Override
							public void onRecodingFilesh(long recodingProportion) {
								
								
							}
							
							@Override
							public void onRecodingByte(byte[] bytes, int len) {
								
								final byte[] bs = bytes;
								myHandler.obtainMessage(RECORDING_FINISH, bs)
										.sendToTarget();
								
								
							}

						}, WeiCall_DialInterface.this);
			};
		}.start();
	}

	/**
	 * Builds one history entry: the phone is the text before "@" (the whole string when there is
	 * none), the avatar path is kept only if the file exists, and the time is now. The
	 * application's list is copied, extended and set back, then the entry is written to the
	 * database.
	 */
	private void CallHistory(int Type, String userName) {
		PhoneContact phoneContact = new PhoneContact();
		phoneContact.setPhone_type(Type);
		phoneContact.setPhone(phoneNum.split("@")[0]);
		phoneContact.setName(userName);
		if (contact != null) {
			String avatarURL = contact.getVcard().getAvatar();
			if (avatarURL != null && !avatarURL.equals("")
					&& new File(avatarURL).exists()) {
				phoneContact.setAvatar(avatarURL);
			} else {
				phoneContact.setAvatar("");
			}
		} else {
			phoneContact.setAvatar("");
		}
		phoneContact.setHistory_type(1);
		phoneContact.setPhone_time(System.currentTimeMillis());

		List<PhoneContact> contactHistory = new ArrayList<PhoneContact>();
		if (application.getContactHistory() != null)
			contactHistory.addAll(application.getContactHistory());

		contactHistory.add(phoneContact);
		application.setContactHistory(contactHistory);
		MessagesReceiveService.dbHelpler.insertContactData(phoneContact);
	}

	/**
	 * Each register helper listens for one action broadcast elsewhere in the app and is paired
	 * with an unregister in onDestroy.
	 */
	private void registerDialUserRequestCVoice(Context context) {
		IntentFilter filter = new IntentFilter(
				"com.blazevedio.dial_userrequsetcuvoice");
		MessagesReceiveService.registerAppReceiver(context, dialUserRequestCVoice, filter);
	}

	private void unRegisterDialUserRequestCVoice(Context context) {
		context.unregisterReceiver(dialUserRequestCVoice);
	}

	private void registerDeclineAudioRequest(Context context) {
		IntentFilter filter = new IntentFilter(
				"com.blazevedio.dial_declineaudiorequest");
		MessagesReceiveService.registerAppReceiver(context, DeclineAudioRequest, filter);
	}

	private void unRegisterDeclineAudioRequest(Context context) {
		context.unregisterReceiver(DeclineAudioRequest);
	}

	private void registerDialConnectionCVoice(Context context) {
		IntentFilter filter = new IntentFilter(
				"com.blazevedio.dial_cuvoice_connection");
		MessagesReceiveService.registerAppReceiver(context, dialConnetionCVoice, filter);
	}

	private void unRegisterDialConnectionCVoice(Context context) {
		context.unregisterReceiver(dialConnetionCVoice);
	}

	private void registerDialReceiverVoiceData(Context context) {
		IntentFilter filter = new IntentFilter(
				"com.blazevedio.dial_receiver_send_voicedata");
		MessagesReceiveService.registerAppReceiver(context, dialReceiverVoiceData, filter);
	}

	private void unRegisterDialReceiverVoice(Context context) {
		context.unregisterReceiver(dialReceiverVoiceData);
	}

	private void registerDialReceiverHandleHangUp(Context context) {
		IntentFilter filter = new IntentFilter(
				"com.blazevedio.dial_receiver_handleHangup");
		MessagesReceiveService.registerAppReceiver(context, HandldeHangUp, filter);
	}

	private void unRegisterHandleHangUp(Context context) {
		context.unregisterReceiver(HandldeHangUp);
	}

	private void registerHaveRegReceiver(Context context) {
		try {
			IntentFilter filter = new IntentFilter(
					"com.blaze.receivehavereg");
			MessagesReceiveService.registerAppReceiver(context, createHaveRegReceiver, filter);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterHaveRegReceiver(Context context) {
		context.unregisterReceiver(createHaveRegReceiver);
	}

	private void registerTimeOutReceiver(Context context) {
		try {
			IntentFilter filter = new IntentFilter("timeout_query");
			MessagesReceiveService.registerAppReceiver(context, createTimeOutReceiver, filter);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterTimeOutReceiver(Context context) {
		context.unregisterReceiver(createTimeOutReceiver);
	}

	private void registerUserOfLine(Context context) {
		try {
			IntentFilter filter = new IntentFilter("com.blazevedio.dial.usernotonline");
			MessagesReceiveService.registerAppReceiver(context, UserOfLine, filter);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterUserOfLine(Context context) {
		context.unregisterReceiver(UserOfLine);
	}

	private void registerContactInfo(Context context) {
		try {
			IntentFilter filter = new IntentFilter("com.blaze.receivecontactchange");
			MessagesReceiveService.registerAppReceiver(context, createContactInfo, filter);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterContactInfo(Context context) {
		context.unregisterReceiver(createContactInfo);
	}

	/**
	 * Ticks every 1000 ms starting at once, so the first run gives index 1 and the 60th run, about
	 * 59 s in, plays the not-arrived tone and a short sound and hangs up. It runs on the Timer
	 * thread, so hangUp runs off the main thread too.
	 */
	private void Timer() {

		index = 0;
		timer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				index++;
				if (index == 60) {
					CancleTimer(true, DIAL_NO_ANSWER);

					SoundPool soundPool = new SoundPool(1,
							AudioManager.STREAM_MUSIC, 0);
					int messageID = soundPool.load(
							WeiCall_DialInterface.this, R.raw.messsage, 1);
					// SoundPool.play's last two arguments are loop and rate: loop 1 repeats the
					// sound once and rate 2 plays it at double speed.
					soundPool.play(messageID, 1, 1, 1, 1, 2);
					hangUp();
				}
			}
		};

		try {
			timer.schedule(task, 0, 1000);
		} catch (Exception e) {
		}
	}

	/**
	 * indexAcpt is not reset, starting from the field's 0. At tick 60 the timer cancels itself; a
	 * connected call just stops counting, while an unconnected one stops the tone and hangs up.
	 */
	private void TimerAccept() {
		acptetimer = new Timer();
		accepterTask = new TimerTask() {
			@Override
			public void run() {
				indexAcpt++;
				if (indexAcpt == 60) {
					if (CONNECT_TAG) {
						acptetimer.cancel();
						accepterTask.cancel();
					} else {
						acptetimer.cancel();
						accepterTask.cancel();
						
						if (PlayCallSound.mediaPlayer != null) {
							PlayCallSound.stop();
						}
						hangUp();
					}
				}
			}
		};
		acptetimer.schedule(accepterTask, 0, 1000);
	}

	/**
	 * Stops whatever tone is playing before loading the next, so only one tone plays: not-arrived
	 * for no answer, busy for a decline.
	 */
	private void StructureSound(int Type) {
		switch (Type) {

		case DIAL_NO_ANSWER:
			if (PlayCallSound.mediaPlayer != null) {
				PlayCallSound.stop();
			}
			PlayCallSound.initMediaPlay(WeiCall_DialInterface.this,
					R.raw.notarrieved_tone);
			PlayCallSound.play();
			break;
		case DIAL_DECLINEAUDIOREQUEST:
			if (PlayCallSound.mediaPlayer != null) {
				PlayCallSound.stop();
			}
			PlayCallSound.initMediaPlay(WeiCall_DialInterface.this,
					R.raw.busy_tone);
			PlayCallSound.play();

			break;
		default:
			break;
		}
	}

	/**
	 * Called with sound false, phoneStatu is ignored; for example the ringing receiver passes 0.
	 */
	private void CancleTimer(boolean sound, int phoneStatu) {
		index = 0;
		// Only the 11-digit dial path (Timer) has these; the other path runs TimerAccept.
		if (timer != null) {
			timer.cancel();
			task.cancel();
		}

		if (sound)
			StructureSound(phoneStatu);

	}

	private void registerJingleError(Context context) {
		try {
			IntentFilter filter = new IntentFilter(
					"com.blazevedio.dial_jineleerror");
			MessagesReceiveService.registerAppReceiver(context, JingleError, filter);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterJingleError(Context context) {
		context.unregisterReceiver(JingleError);
	}

	private void registerUserLowerVersion(Context context) {
		try {
			IntentFilter filter = new IntentFilter(
					"com.blazevedio.dial_heandeuserlowerversion");
			MessagesReceiveService.registerAppReceiver(context, UserLowerVersion, filter);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterUserLowerVersion(Context context) {
		context.unregisterReceiver(UserLowerVersion);
	}

	private void registerNewCommonPhoneComing(Context context) {
		try {
			IntentFilter filter = new IntentFilter(
					"phonestatereceiver.incoming_number");
			MessagesReceiveService.registerAppReceiver(context, NewCommonPhoneComing, filter);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterNewCommonPhoneComing(Context context) {
		context.unregisterReceiver(NewCommonPhoneComing);
	}

	private void registerhandleIllegalUser(Context context) {
		try {
			IntentFilter filter = new IntentFilter("com.blazevedio.handleiiegauser");
			MessagesReceiveService.registerAppReceiver(context, handleIllegalUser, filter);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterhandleIllegalUser(Context context) {
		context.unregisterReceiver(handleIllegalUser);
	}

	private BroadcastReceiver dialUserRequestCVoice = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			// The callee side has answered the request, so the no-answer timer stops without a
			// tone and the title changes.
			connectTitle.setText(getString(R.string.weicall_conect));
			CancleTimer(false, 0);

		}
	};

	private BroadcastReceiver DeclineAudioRequest = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			// Busy is set before either branch so a later hangUp does not send a hang-up. For
			// reason CALING the busy tone plays and the screen stays; any other reason shows a
			// toast and closes.
			int reason = arg1.getExtras().getInt("reason");
			Busy = true;
			if (reason == DeclineAudioReason.CALING) {
				CancleTimer(true, DIAL_DECLINEAUDIOREQUEST);
			} else {
				Toast.makeText(WeiCall_DialInterface.this, "对方拒绝了你的语音请求", Toast.LENGTH_SHORT).show();
				CancleTimer(false, DIAL_DECLINEAUDIOREQUEST);
				finish();
			}

		}
	};

	private BroadcastReceiver dialConnetionCVoice = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			// CONNECT_TAG changes the Back prompt, hangUp's target choice and notification, and
			// TimerAccept's outcome.
			CONNECT_TAG = true;
			dialStatu = getString(R.string.weicall_dial_connect);

			// "jidfrom" becomes the address recorded voice is sent to.
			jid = arg1.getStringExtra("jidfrom");
			
			String phone = "";
			if (phoneNum.length() != 11) {
				phone = phoneNum.substring(0, phoneNum.indexOf("@"));
			}
			myHandler.sendEmptyMessage(DIAL_CONNECT);
		}
	};

	private BroadcastReceiver dialReceiverVoiceData = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			// Voice data also refreshes jid, so outgoing chunks follow the latest sender.
			jid = arg1.getStringExtra("jidfrom");
			byte[] receByte = arg1.getByteArrayExtra("data");
			myHandler.obtainMessage(DIAL_RECEIVER_DATA, receByte)
					.sendToTarget();
		}
	};

	private BroadcastReceiver HandldeHangUp = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			// The other side hung up: recording stops and the screen closes without sending a
			// hang-up; onDestroy does the rest.
			if (audioRecorder != null) {
				audioRecorder.stopRecord();
				audioRecorder = null;
			}
			finish();
		}
	};
	private BroadcastReceiver createHaveRegReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean exist;
			// A missing "isReg" extra defaults to false and so also shows the not-registered
			// screen.
			exist = intent.getBooleanExtra("isReg", false);
			if (!exist)
				myHandler.obtainMessage(DIAL_NOTWEILIAOUSER).sendToTarget();

		}
	};

	private BroadcastReceiver createTimeOutReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A query time-out shows the same message as a call error and closes the screen.
			Toast.makeText(WeiCall_DialInterface.this,
					getString(R.string.weicall_dial_jingleerror),
					Toast.LENGTH_SHORT).show();
			String phone = "";
			if (phoneNum.length() != 11) {
				phone = phoneNum.substring(0, phoneNum.indexOf("@"));
			}

			finish();
		}
	};

	private BroadcastReceiver UserOfLine = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Once this side has hung up, an offline notice no longer changes the screen.
			if (!HANGUP) {
				myHandler.obtainMessage(DIAL_USEROFFONLINE).sendToTarget();
			}

		}
	};

	private BroadcastReceiver createContactInfo = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String fromWhere = intent.getStringExtra("fromWhere");

			if (fromWhere == null || fromWhere.equals("handlerUserinfo")) {
				String avatarURL = intent.getStringExtra("avatar");
				if (avatarURL != null && !avatarURL.equals("")) {
					Bitmap bitmap = BitmapFactory.decodeFile(avatarURL);

				}
			}

		}
	};

	private BroadcastReceiver JingleError = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, final Intent intent) {
			Toast.makeText(WeiCall_DialInterface.this,
					getString(R.string.weicall_dial_jingleerror),
					Toast.LENGTH_SHORT).show();

			String phone = "";
			if (phoneNum.length() != 11) {
				phone = phoneNum.substring(0, phoneNum.indexOf("@"));
			}
			finish();
		}
	};

	private BroadcastReceiver UserLowerVersion = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, final Intent intent) {

			// Shows the same low-version screen that initVersionJudge can trigger.
			myHandler.obtainMessage(DIAL_VERSION_LOW).sendToTarget();

		}
	};

	private BroadcastReceiver NewCommonPhoneComing = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, final Intent intent) {

			// An ordinary incoming phone call ends this call through the normal hang-up path.
			hangUp();

		}
	};

	private BroadcastReceiver handleIllegalUser = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, final Intent intent) {

			// Shows the same screen as an unregistered callee.
			myHandler.obtainMessage(DIAL_NOTWEILIAOUSER).sendToTarget();

		}
	};

	class AsyncLoadImg extends AsyncTask<Object, Object, Void> {

		/**
		 * Keeps the avatar cache bounded: once it holds at least totalVisibleCount + 32 entries,
		 * at most one entry outside [firstPosition - 16, firstPosition + 32 + totalVisibleCount]
		 * is removed before the new one is put. Example: firstPosition 40 and totalVisibleCount 10
		 * give the window 24..82, checked once the map has 42 entries.
		 */
		@Override
		protected void onProgressUpdate(Object... values) {
			Map<Integer, Drawable> avatar = (Map<Integer, Drawable>) values[0];
			int position = (Integer) values[1];
			Drawable drawable = (Drawable) values[2];
			if (drawable != null) {
				if (avatar.size() >= CityFriendsActivity.totalVisibleCount + 32) {
					int first = CityFriendsActivity.firstPosition - 16;
					int last = CityFriendsActivity.firstPosition + 32
							+ CityFriendsActivity.totalVisibleCount;
					Iterator<Map.Entry<Integer, Drawable>> iter = avatar.entrySet()
							.iterator();
					while (iter.hasNext()) {
						Map.Entry<Integer, Drawable> entry = iter.next();
						int key = entry.getKey();
						if (key < first || key > last) {
							iter.remove();
							break;
						}
					}
				}
				avatar.put(position, drawable);
			}
		}

		@Override
		protected Void doInBackground(Object... params) {
			Map<Integer, Drawable> avatar = (Map<Integer, Drawable>) params[0];
			String url = (String) params[1];
			int position = (Integer) params[2];
			Drawable drawable = null;
			publishProgress(avatar, position, drawable);
			return null;
		}
	}

	private void ordinaryCallDialog() {
		// This local dialog shadows the static isExit flag inside this method only.
		final AlertDialog isExit = new AlertDialog.Builder(WeiCall_DialInterface.this).create();
		isExit.setTitle("转拨普通电话");
		isExit.setMessage("是否转为普通电话呼叫该联系人");

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case AlertDialog.BUTTON_POSITIVE:
					// Playback stops before the ordinary call starts; the number is phoneNum
					// as-is, or its part before "@", dialled with ACTION_CALL before the screen
					// closes.
					player.stop();
					String phone;
					Intent intent = new Intent(Intent.ACTION_CALL);
					if (phoneNum.length() == 11) {
						phone = phoneNum;
					} else {
						phone = phoneNum.substring(0, phoneNum.indexOf("@"));
					}

					intent.setData(Uri.parse("tel:" + phone));
					startActivity(intent);
					finish();
					break;

				case AlertDialog.BUTTON_NEGATIVE:
					isExit.cancel();
					break;
				default:
					break;
				}
			}
		};
		isExit.setButton(getString(R.string.app_ok), listener);
		isExit.setButton2(getString(R.string.app_cancel), listener);
		isExit.show();
	}
	
	/**
	 * Starts the signal animation from a pre-draw callback, once the view is about to draw;
	 * returning true lets the drawing go ahead.
	 */
	ViewTreeObserver.OnPreDrawListener opdl = new ViewTreeObserver.OnPreDrawListener() {
		  @Override
		  public boolean onPreDraw() {

			  	animationSign.start();
			  return true;
		  }
		};

}
