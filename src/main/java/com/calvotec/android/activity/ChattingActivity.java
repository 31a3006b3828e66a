/*
 * Abstract chat screen that lets the user type text with inline emotion images, pick or capture an
 * image, send a vibration, or press and hold an icon to record audio. Recording and audio encoding
 * run on background threads, and their results come back as messages to myHandler on the UI
 * thread, which turns them into sends. The finish handler works out a recording's duration from
 * its file size, deletes recordings that are too short or cancelled, and sends the rest twice:
 * once right away with no encoded text, and again once encoding is done. The touch listener, the
 * finish handler and checkMovePosition share the recorder, isCancel and the popup and screen
 * sizes. Subclasses supply the actual sending through the abstract methods.
 */
package com.calvotec.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.calvotec.android.R;
import com.calvotec.android.adapter.emotionAdapter;
import com.calvotec.android.domain.ChatMessage;
import com.calvotec.android.domain.CopyInfo;
import com.calvotec.android.record.AudioConfig;
import com.calvotec.android.record.AudioRecorder;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.storage.SPSetting;
import com.calvotec.android.util.DialogShowingHelper;
import com.calvotec.android.util.EncodeImageUtil;
import com.calvotec.android.util.FileDeskAllocator;
import com.calvotec.android.util.IOOperationUtil;
import com.calvotec.android.util.InputDisappear;
import com.calvotec.android.util.MyListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public abstract class ChattingActivity extends BaseActivity {
	private static final String TAG = "ChattingActivity";

	/**
	 * Message.what codes that the recording and encoding threads post to myHandler; the switch
	 * only needs them to differ.
	 */
	private static final int RECORDING_TIME = 65;
	private static final int RECORDING_ERROR = 81;
	private static final int RECORDING_FINISH = 97;
	private static final int ENCODING_FAILD = 113;
	private static final int ENCODING_FINISH = 129;

	/**
	 * A RECORDING_FINISH payload is the file path, this mark, the length, and MARK_END; the
	 * handler keeps the text before the first mark as the path.
	 */
	private static final String MARK_SPREADER = "#";
	private static final String MARK_END = "@";
	/**
	 * Message id passed with every send started here; sendMessage replaces it with the packet id
	 * when it is given a ChatMessage.
	 */
	private static final String MSG_ID_DUMMY = "-1";

	protected TextView chttingName;
	protected TextView chattingStatus;
	public ListView messageHistoryLv;

	private View recordTipsView = null;
	private TextView recordTimeTv;// 显示录音时间
	public EditText textEditor;
	public Button sendBtn;
	public View viewPopu;
	private ImageView switchToTextIv, switchToAudioIv, recording_icon;
	private GridView gridview;
	private MyListView myListView;
	private ImageView sendImageBtn, captureImageBtn, vibrateBtn;
	/**
	 * Recorder for the current press; each new press and each release or cancel stops it and sets
	 * it to null.
	 */
	private volatile AudioRecorder audioRecorder;

	/**
	 * Duration in whole seconds of the last recording that was kept; it is reset to 0 before each
	 * finished recording is checked.
	 */
	private long recordtime = 0;

	// audio degree
	private int degree = 1;
	/** voice screen show **/
	public static int showTypeVoice = 0;
	/**
	 * onResume compares the static showTypeVoice with this value; on a match it resets the flag to
	 * 0 and shows the voice panel once.
	 */
	private static final int TO_TEXT = 2;
	private AudioManager audioManager;
	/**
	 * Path the camera is told to write to; it is set just before request 1 starts and read back in
	 * onActivityResult.
	 */
	private String imageCapturePath = null;

	private TextView beginTalk;// 显示 开始录音还是取消录音
	private TextView cancelTalk;// 第二行显示 文字
	/**
	 * Size of the recording popup, saved when it opens, and the screen size from onCreate;
	 * checkMovePosition uses all four to test whether the finger is over the popup.
	 */
	int popupWindowWidth = 0;
	int popupWindowHeight = 0;
	int screenHeight = 0;
	int screenWidth = 0;
	/**
	 * Set on ACTION_CANCEL or while the finger is inside the popup; RECORDING_FINISH reads it to
	 * throw the recording away.
	 */
	boolean isCancel = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatting);
		chttingName = (TextView) findViewById(R.id.chatting_contact_name);
		viewPopu = LayoutInflater.from(this)
				.inflate(R.layout.chat_function, null);
		// Function popup, full width and as tall as its content; showFunction opens it and
		// dismissFunWindow closes it.
		funWindow = new PopupWindow(viewPopu,
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		findViewById(R.id.chat_room_back_bt).setOnClickListener(clickListener);
		captureImageBtn = (ImageView) findViewById(R.id.capture_image);
		sendImageBtn = (ImageView) findViewById(R.id.send_image);

		vibrateBtn = (ImageView) findViewById(R.id.send_vibrate);
		chattingStatus = (TextView) findViewById(R.id.chatting_contact_status);
		messageHistoryLv = (ListView) findViewById(R.id.chatting_history_lv);
		recordTimeTv = (TextView) findViewById(R.id.record_time);
		sendBtn = (Button) findViewById(R.id.send_button);

		switchToTextIv = (ImageView) findViewById(R.id.switch_to_text);
		switchToAudioIv = (ImageView) findViewById(R.id.switch_to_audio);

		recording_icon = (ImageView) findViewById(R.id.recording_icon);
		myListView = (MyListView) findViewById(R.id.chatting_history_mylv);
		myListView.setVisibility(View.INVISIBLE);
		switchToAudioIv.setOnClickListener(clickListener);
		switchToTextIv.setOnClickListener(clickListener);
		sendImageBtn.setOnClickListener(clickListener);
		vibrateBtn.setOnClickListener(clickListener);

		captureImageBtn.setOnClickListener(clickListener);
		sendBtn.setOnClickListener(clickListener);

		recording = findViewById(R.id.recording);
		// Pressing and holding this icon drives the whole recording flow in onTouchListener.
		recording_icon.setOnTouchListener(this.onTouchListener);
		textEditor = (EditText) findViewById(R.id.text_editor);
		textEditor.requestFocus();

		// Tapping the editor closes the function popup if it is open.
		textEditor.setOnClickListener(lvOnClick);

		LongClick longClick = new LongClick();
		textEditor.setOnLongClickListener(longClick);

		DisplayMetrics displaysMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaysMetrics);

		gridview = (GridView) findViewById(R.id.emotion_gv);
		gridview.setAdapter(new emotionAdapter(this));

		gridview.setOnItemClickListener(gridListener);

		// Clears every notification the receive service has posted once the chat opens; onResume
		// does the same on each return.
		if (MessagesReceiveService.notifySender != null
				&& MessagesReceiveService.notifySender.mNotificationManager != null) {
			MessagesReceiveService.notifySender.mNotificationManager
					.cancelAll();
		}

		WindowManager manage = this.getWindowManager();
		Display display = manage.getDefaultDisplay();
		// The screen size is read once here; checkMovePosition uses it to find the centred popup.
		this.screenHeight = display.getHeight();
		this.screenWidth = display.getWidth();

	}

	/**
	 * mThumbIds[position] is a drawable resource id written into the img src. The image getter
	 * parses it back to an int and loads that drawable at 30 by 30, so the editor gains an
	 * ImageSpan whose source is the id. sendMessage later maps that id back to emotion text.
	 */
	private AdapterView.OnItemClickListener gridListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			Html.ImageGetter imageGetter = new Html.ImageGetter() {
				public Drawable getDrawable(String source) {
					int id = Integer.parseInt(source);
					Drawable d = getResources().getDrawable(id);
					d.setBounds(0, 0, 30, 30);
					return d;
				}
			};

			Spanned spanned = Html.fromHtml("<img src='"
					+ mThumbIds[position] + "'/>", imageGetter, null);
			Log.i(TAG, textEditor.getSelectionStart() + "   "
					+ textEditor.getSelectionEnd());
			textEditor.append(spanned);
			textEditor.requestFocus();
			// Toggles the soft keyboard, then shows the text panel in place of the talk panel.
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.toggleSoftInput(0,
					InputMethodManager.HIDE_NOT_ALWAYS);
			findViewById(R.id.talk_panel).setVisibility(View.GONE);
			findViewById(R.id.text_panel).setVisibility(View.VISIBLE);
		}
	};

	public ListView getMessageHistoryLv() {
		return messageHistoryLv;
	}

	public void setMessageHistoryLv(ListView messageHistoryLv) {
		this.messageHistoryLv = messageHistoryLv;
	}

	private File inputFile;

	/**
	 * Created on the UI thread, so it runs every recording and encoding result there; the recorder
	 * and encoder threads only post to it.
	 */
	final private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RECORDING_TIME:
				// msg.obj is the elapsed time in ms; 75300 becomes 75 seconds, shown as "01:15".
				long time = (Long) msg.obj / 1000;
				String timeStr = generateTimeStr(time);
				recordTimeTv.setText(timeStr);
				break;
			case RECORDING_ERROR:
				Toast.makeText(ChattingActivity.this,
						getString(R.string.app_recording_failure),
						Toast.LENGTH_SHORT).show();
				recordTimeTv.setText("00:00");

				break;
			case RECORDING_FINISH:
				String str = (String) msg.obj;
				String path = str.substring(0, str.indexOf(MARK_SPREADER));
				File feFile = new File(path);

				// The duration comes from the file size at the current degree, not from the length
				// in the payload.
				long tm = ComputeRecodTime(feFile, getSetting().getDegree());

				Log.e(TAG, "---- record time: " + tm);

				recordTimeTv.setText("00:00");
				recordtime = 0;

				// Recordings under 360 ms, or released while cancelled, are deleted and nothing is
				// sent.
				if (tm < 360 || isCancel) {
					if (feFile != null && feFile.exists()) {
						feFile.delete();
					}

				} else {
					// Converts ms to whole seconds with a floor of 1, so a 900 ms clip gives 0 and
					// is sent as 1.
					recordtime = tm / 1000;
					if (recordtime < 1) {
						recordtime = 1;
					}
					startSendAudioFile(path, "", recordtime, MSG_ID_DUMMY,
							getSetting().getDegree(), null);
					// The file parsed from this message is encoded, with the length and degree
					// used for the first send.
					encodeAudio(feFile, null, recordtime, getSetting().getDegree());
				}

				break;
			case ENCODING_FAILD:
				Toast.makeText(ChattingActivity.this,
						getString(R.string.app_compression_recording_failure),
						Toast.LENGTH_SHORT).show();
				break;
			case ENCODING_FINISH:
				Log.e("nnnnnnnnnnnn", "=============recordtime:" + recordtime);
				// The array layout is [path, file hash, encoded text, length in seconds, degree],
				// in the order encodeAudio builds it.
				Object[] object = (Object[]) msg.obj;
				String inputpath = (String) object[0];
				String fileHash = (String) object[1];
				// The encoded text, length and degree are the ones the encoding thread posted for
				// this file.
				startSendAudioFile(inputpath, (String) object[2], (Long) object[3],
						MSG_ID_DUMMY, (Integer) object[4], fileHash);

				break;
			default:
				break;
			}
		}

		// Formats seconds as zero-padded mm:ss, for example 5 gives "00:05", 42 gives "00:42" and
		// 605 gives "10:05"; 100 minutes or more print in three digits.
		private String generateTimeStr(long time) {
			String timeStr = new String();
			if (time < 10) {
				timeStr = "00:0" + time;
			} else if (time < 60) {
				timeStr = "00:" + time;
			} else {
				long m = time / 60;
				long mm = time % 60;
				if (m < 10) {
					if (mm < 10) {
						timeStr = "0" + m + ":" + "0" + mm;
					} else {
						timeStr = "0" + m + ":" + mm;
					}
				} else {
					if (mm < 10) {
						timeStr = m + ":" + "0" + mm;
					} else {
						timeStr = m + ":" + mm;
					}
				}
			}
			return timeStr;
		}

	};

	/**
	 * Encodes an existing audio file off the UI thread and posts ENCODING_FINISH with everything
	 * needed to send it again, or ENCODING_FAILD. The directory it allocates only serves as a
	 * check that storage can be used. On null it shows a toast and encodes nothing.
	 */
	private void encodeAudio(final File file, final String fileHash,
			final long timeLen, final int fileDegree) {
		try {
			if (null != file && file.exists()) {
				File audioFile = FileDeskAllocator.allocateMsgDir(this, true,
						MessagesReceiveService.lognName);
				if (audioFile == null) {

					Toast.makeText(this, getString(R.string.app_detect_sd_not_use),
							Toast.LENGTH_SHORT).show();
					return;
				}
				// The native encode call may be slow, so it runs on its own thread; a null or
				// empty result counts as a failure.
				new Thread() {
					@Override
					public void run() {
						final String encoded = MessagesReceiveService.jni
								.encode(file.toString());
						if (encoded == null || encoded.equals("")) {
							myHandler.obtainMessage(ENCODING_FAILD)
									.sendToTarget();
						} else {
							myHandler.obtainMessage(ENCODING_FINISH,
									new Object[] { file.toString(), fileHash,
											encoded, timeLen, fileDegree })
									.sendToTarget();

						}

					}
				}.start();
			}
		} catch (Exception ex) {
			// Only exceptions raised while setting up are caught here; anything thrown inside the
			// thread is not.
			ex.printStackTrace();
		}

	}

	/**
	 * Treats the file as raw 16-bit samples: bytes per second are channels times rate times 2, and
	 * the result is in ms. For example, mono at 8000 Hz gives 16000 bytes per second, so a
	 * 32000-byte file is 32000*1000/16000 = 2000 ms.
	 */
	public long ComputeRecodTime(File feFile, int degree) {
		long filelength = feFile.length();
		AudioConfig audioConfig = AudioConfig.getAudioConfig(degree);
		int channel = audioConfig.getChannelConfiguration();
		if (channel == AudioFormat.CHANNEL_CONFIGURATION_MONO) {
			channel = 1;
		} else if (channel == AudioFormat.CHANNEL_CONFIGURATION_STEREO) {
			channel = 2;
		}
		int rate = audioConfig.getFrequency();
		int size = channel * rate * 2;
		long tm = filelength * 1000 / size;
		return tm;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The degree is read again on each start; startRecord records at this value, while the
		// finish handler reads the setting itself.
		degree = getSetting().getDegree();
		Log.i(TAG, "audio degree =" + degree);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (showTypeVoice == TO_TEXT) {
			showTypeVoice = 0;
			setVoiceShowScreen();
		}
		Log.i(TAG, "save current entity:" + getEntityName());
		SPSetting spSetting = getSetting();
		// While this screen is in front, the setting holds this chat's entity name; onPause sets
		// it back to null.
		if (spSetting != null) {
			spSetting.saveCurrentEntity(getEntityName());
		}
		if (MessagesReceiveService.notifySender != null
				&& MessagesReceiveService.notifySender.mNotificationManager != null) {
			MessagesReceiveService.notifySender.mNotificationManager
					.cancelAll();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		SPSetting spSetting = getSetting();
		if (spSetting != null) {
			spSetting.saveCurrentEntity(null);
		}
		dismissFunWindow();
	}

	/**
	 * Setting isShowPopu to true means the next audio-switch click opens the popup again rather
	 * than closing it.
	 */
	private void dismissFunWindow() {
		if (funWindow != null) {
			funWindow.dismiss();
			isShowPopu = true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {// 获取上传图片
		switch (requestCode) {
		case 1:
			try {
				// The camera wrote to imageCapturePath. An encoded copy is made in the message
				// directory, and both paths go to the preview screen, which returns under request
				// 4.
				if (imageCapturePath != null) {
					File fileDir = FileDeskAllocator.allocateMsgDir(this, true,
							MessagesReceiveService.lognName);
					String encodeImagePath = EncodeImageUtil.encodeImage(
							imageCapturePath, fileDir.toString(),
							MSG_ID_DUMMY);
					File file = new File(imageCapturePath.toString());
					if (file.exists()) {
						Intent intent = new Intent(this, ImageBrowserUI.class);
						intent.putExtra("image_file_path",
								imageCapturePath.toString());
						intent.putExtra("encodeImagePath",
								encodeImagePath);
						intent.putExtra("fromWhere",
								"sendImage");
						this.startActivityForResult(intent, 4);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, getString(R.string.app_detect_sd_not_use),
						Toast.LENGTH_SHORT).show();
			}

			break;
		case 2:
			try {
				Uri uri = data.getData();
				AssetFileDescriptor fd = getContentResolver()
						.openAssetFileDescriptor(uri, "r");
				Log.i(TAG, "original file length" + fd.getLength());
				File fileDir = FileDeskAllocator.allocateMsgDir(this, true,
						MessagesReceiveService.lognName);
				// The picked content is copied into a timestamp-named jpg in the message directory
				// first, so the encoder and the preview work on a local file.
				File realFile = new File(fileDir, System.currentTimeMillis()
						+ ".jpg");
				IOOperationUtil.writeToFile(realFile, fd.createInputStream());
				String encodeImagePath = EncodeImageUtil.encodeImage(
						realFile.toString(), fileDir.toString(),
						MSG_ID_DUMMY);
				if ((new File(realFile.toString()).exists())) {
					Intent intent = new Intent(this, ImageBrowserUI.class);
					intent.putExtra("image_file_path",
							realFile.toString());
					intent.putExtra("encodeImagePath",
							encodeImagePath);
					intent.putExtra("fromWhere",
							"sendImage");
					this.startActivityForResult(intent, 4);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 3:
			try {
				String fileName = data.getExtras().getString("_file");
				Log.i(TAG, "-------------------fileName:" + fileName);
				Toast.makeText(this, "file:" + fileName, Toast.LENGTH_LONG)
						.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 4:
			if (data != null) {
				String sendImagePath = data.getExtras().getString(
						"sendImagePath");
				// Object type 1 sends an image with length 0; audio goes through
				// startSendAudioFile with type 2.
				sendFile(sendImagePath, "", 1, 0, MSG_ID_DUMMY, null,
						getSetting().getDegree());
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys change the music stream with flag 1, FLAG_SHOW_UI, and are consumed so they
		// have no other effect; all other keys go to the base class.
		if (audioManager == null) {
			audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		}
		boolean isConsumed;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, 1);
			isConsumed = true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, 1);
			isConsumed = true;
		} else {
			isConsumed = super.onKeyDown(keyCode, event);
		}
		return isConsumed;
	}

	protected abstract String getEntityName();

	boolean isshowkeyboard = false;

	/**
	 * Hold-to-talk handling: a press starts a recording into a new file, moving over the centred
	 * popup marks it for cancelling, and a release or cancel stops it. RECORDING_FINISH then
	 * decides whether to send.
	 */
	View.OnTouchListener onTouchListener = new View.OnTouchListener() {

		private long start;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				isCancel = false;
				// Any recorder left running from an earlier press is stopped before a new one
				// starts.
				if (audioRecorder != null) {
					audioRecorder.stopRecord();
					audioRecorder = null;
				}
				start = System.currentTimeMillis();
				// Presses within 1000 ms of the last release are ignored; returning false on
				// ACTION_DOWN also means the rest of this gesture never reaches the listener.
				if (start - MessagesReceiveService.lastRecordTime < 1000) {
					return false;
				}

				sendTalkingState();

				((ImageView) v.findViewById(R.id.recording_icon))
						.setImageResource(R.drawable.chatting_home_hold_to_talk_press_icon_d);
				ViewGroup root = (ViewGroup) findViewById(R.id.chat_root);

				recordTipsView = LayoutInflater.from(ChattingActivity.this)
						.inflate(R.layout.audio_recorder_ring, null);
				// Fixed 180 by 180 tips popup, centred 50 px up; its size is saved for the
				// cancel-area test.
				menuWindow = new PopupWindow(recordTipsView, 180, 180);
				recordTipsView.findViewById(R.id.recorder_ring).setVisibility(
						View.VISIBLE);
				beginTalk = (TextView) recordTipsView
						.findViewById(R.id.beginTalk);
				cancelTalk = (TextView) recordTipsView
						.findViewById(R.id.calcelTalk);
				beginTalk.setText(getString(R.string.app_begin_talk));
				cancelTalk.setVisibility(View.VISIBLE);
				recordTipsView
						.setBackgroundResource(R.drawable.press_to_speak_icon);
				menuWindow.showAtLocation(root, Gravity.CENTER, 0, -50);
				popupWindowWidth = menuWindow.getWidth();
				popupWindowHeight = menuWindow.getHeight();

				File dir = FileDeskAllocator.allocateMsgDir(
						ChattingActivity.this, true,
						MessagesReceiveService.lognName);
				if (dir == null) {
					Toast.makeText(ChattingActivity.this,
							getString(R.string.app_detect_sd_not_use),
							Toast.LENGTH_SHORT).show();
				} else {
					// Each recording goes to a new timestamp-named file, and its open stream is
					// handed to the recorder.
					inputFile = new File(dir, System.currentTimeMillis()
							+ ".inspeex");
					if (null != inputFile) {
						try {
							final FileOutputStream fout = new FileOutputStream(
									inputFile);

							startRecord(fout, inputFile.toString());

						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				// There is no break here, so a cancel marks isCancel and then runs the same
				// release steps.
				isCancel = true;
			case MotionEvent.ACTION_UP:
				sendStopTalkingState();

				((ImageView) v.findViewById(R.id.recording_icon))
						.setImageResource(R.drawable.chatting_home_hold_to_talk_press_icon_n);
				if (menuWindow != null) {
					menuWindow.dismiss();
				}

				Log.d(TAG, "---onTouchEvent action:ACTION_UP");
				if (audioRecorder != null) {
					audioRecorder.stopRecord();
					audioRecorder = null;
				}
				/* 记录结束时，记下当前时间 */
				MessagesReceiveService.lastRecordTime = System
						.currentTimeMillis();
				break;
			case MotionEvent.ACTION_MOVE:
				// Re-evaluated on every move, so moving back out of the popup area undoes the
				// cancel and restores the prompt.
				isCancel = checkMovePosition(screenHeight, screenWidth,
						event.getRawX(), event.getRawY(), popupWindowWidth,
						popupWindowHeight);
				if (beginTalk != null && cancelTalk != null) {
					if (!isCancel) {
						beginTalk.setText(getString(R.string.app_begin_talk));
						cancelTalk.setVisibility(View.VISIBLE);
						if (recordTipsView != null) {
							recordTipsView
									.setBackgroundResource(R.drawable.press_to_speak_icon);
						}
					} else {
						beginTalk.setText(getString(R.string.app_cancel_talk));
						cancelTalk.setVisibility(View.INVISIBLE);
						if (recordTipsView != null) {
							recordTipsView
									.setBackgroundResource(R.drawable.presstostop_big_ico);
						}
					}
				}

				break;
			default:
				break;
			}

			return true;
		}

		// The recorder thread calls the listener; each callback only posts to myHandler, so all UI
		// changes and sends happen on the UI thread.
		public synchronized void startRecord(final OutputStream out,
				final String inputFilePath) {
			// Made here, not on the thread, so that a release that comes first stops it.
			final AudioRecorder recorder = audioRecorder = new AudioRecorder();
			new Thread() {
				@Override
				public void run() {
					recorder
							.startRecord(out, degree, new AudioRecorder.RecordingListener() {
								public void recoding(long recordingTime) {
									myHandler.obtainMessage(RECORDING_TIME,
											recordingTime).sendToTarget();

								}

								public void onRecodingByte(byte[] buffer,
										int length) {
								}

								public void onRecodingFilesh(long fileLength) {
									String str = inputFilePath + MARK_SPREADER
											+ fileLength + MARK_END;
									myHandler.obtainMessage(RECORDING_FINISH,
											str).sendToTarget();
								}

								public void onRecodingError(Exception ex) {
									myHandler.obtainMessage(RECORDING_ERROR)
											.sendToTarget();

								}
							}, ChattingActivity.this);
				}
			}.start();

		}
	};

	private View recording;

	private View.OnClickListener lvOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismissFunWindow();
		}
	};

	protected PopupWindow funWindow = null;

	/**
	 * Handles clicks on the views registered in onCreate by comparing view ids.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == sendBtn.getId()) {
				sendMessage(null);

			} else if (v.getId() == sendImageBtn.getId()) {
				Intent i = new Intent();
				i.setType("image/*");
				i.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(i, 2);

			} else if (v.getId() == captureImageBtn.getId()) {
				// The camera writes to a timestamp-named jpg; its path is kept for request 1.
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File outputFileDir = FileDeskAllocator.allocateMsgDir(
						ChattingActivity.this, true,
						MessagesReceiveService.lognName);
				if (outputFileDir != null) {
					File tagFile = new File(outputFileDir,
							System.currentTimeMillis() + ".jpg");
					Uri outputFileUri = Uri.fromFile(tagFile);
					imageCapturePath = outputFileUri.getPath();
					intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
					startActivityForResult(intent, 1);
				}
			} else if (v.getId() == switchToTextIv.getId()) {
				findViewById(R.id.talk_panel).setVisibility(View.GONE);
				findViewById(R.id.text_panel).setVisibility(View.VISIBLE);
			} else if (v.getId() == vibrateBtn.getId()) {
				sendVibrate(MSG_ID_DUMMY,
						getString(R.string.send_message_vibatre));
			} else if (v.getId() == switchToAudioIv.getId()) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// While isShowPopu is true the popup is closed, so this opens it; otherwise it
				// closes it and resets the flag.
				if (funWindow != null && isShowPopu) {
					showFunction(false);
				} else if (funWindow != null) {
					funWindow.dismiss();
					isShowPopu = true;
				}
			} else if (v.getId() == R.id.chat_room_back_bt) {
				back();
			}
		}
	};

	/**
	 * Static, so every instance of this screen shares it; true means the function popup is closed.
	 */
	public static boolean isShowPopu = true;

	/**
	 * Opens the function popup above the bottom of the text panel and wires up its four options
	 * again on each call. Every option closes the popup after it runs. The argument is stored in
	 * isShowPopu, and callers pass false to mark the popup as open.
	 */
	public void showFunction(boolean isShow) {
		isShowPopu = isShow;
		ViewGroup root = (ViewGroup) findViewById(R.id.text_panel);
		// 拍照
		TextView cameror_btn = (TextView) viewPopu
				.findViewById(R.id.cameror_btn);
		// 表情
		TextView emotion_btn = (TextView) viewPopu
				.findViewById(R.id.emotion_btn);
		// 语音
		TextView voice_btn = (TextView) viewPopu.findViewById(R.id.voice_btn);
		// 图片
		TextView image_btn = (TextView) viewPopu.findViewById(R.id.image_btn);

		View.OnClickListener lFunction = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The emotion option hides the recording view and shows the emotion grid inside
				// the talk panel.
				if (v.getId() == emotion_btn.getId()) {
					findViewById(R.id.recording).setVisibility(View.GONE);
					findViewById(R.id.emtion_ll).setVisibility(View.VISIBLE);
					findViewById(R.id.text_panel).setVisibility(View.GONE);
					findViewById(R.id.talk_panel).setVisibility(View.VISIBLE);

				} else if (v.getId() == voice_btn.getId()) {
					setVoiceShowScreen();
				} else if (v.getId() == cameror_btn.getId()) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					File outputFileDir = FileDeskAllocator.allocateMsgDir(
							ChattingActivity.this, true,
							MessagesReceiveService.lognName);
					if (outputFileDir == null) {
						return;
					}
					File tagFile = new File(outputFileDir,
							System.currentTimeMillis() + ".jpg");
					Uri outputFileUri = Uri.fromFile(tagFile);
					imageCapturePath = outputFileUri.getPath();
					intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
					startActivityForResult(intent, 1);

				} else if (v.getId() == image_btn.getId()) {
					Intent i = new Intent();
					i.setType("image/*");
					i.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(i, 2);
				}
				dismissFunWindow();
			}
		};

		cameror_btn.setOnClickListener(lFunction);
		emotion_btn.setOnClickListener(lFunction);
		voice_btn.setOnClickListener(lFunction);
		image_btn.setOnClickListener(lFunction);

		funWindow.showAtLocation(root, Gravity.BOTTOM, 0, root.getHeight());
	}

	/**
	 * Puts text on the clipboard; a later paste compares the clipboard with CopyInfo.filePath to
	 * decide whether it was a copied file.
	 */
	public void setPasteInfo(String info) {
		ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clip.setText(info);
	}

	@Override
	protected void back() {
		if (textEditor != null) {
			InputDisappear.inputDisappear(textEditor, this);
		}
		finish();
	}

	/**
	 * Long-press menu for the editor: item 0 toggles the keyboard, and item 1, offered only when
	 * the clipboard has text, pastes.
	 */
	private class LongClick implements View.OnLongClickListener {
		ClipboardManager clip;
		String[] items1 = { getString(R.string.app_input_method),
				getString(R.string.app_paste) };

		String[] items2 = { getString(R.string.app_input_method) };

		@Override
		public boolean onLongClick(View v) {
			clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			AlertDialog dialog;
			if (clip.hasText()) {
				if ("image".equals(CopyInfo.fileType)
						|| "record".equals(CopyInfo.fileType)) {
					dialog = DialogShowingHelper.createDialog(
							ChattingActivity.this, null, items1, itemListener);

				} else {
					dialog = DialogShowingHelper.createDialog(
							ChattingActivity.this, null, items1, itemListener);
				}
			} else {
				dialog = DialogShowingHelper.createDialog(ChattingActivity.this,
						null, items2, itemListener);
			}

			dialog.show();
			return true;
		}

		DialogInterface.OnClickListener itemListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.e(TAG, new StringBuilder().append(which).toString());
				switch (which) {
				case 0:
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					textEditor.requestFocus();
					break;
				case 1:
					// CopyInfo.fileType decides what a paste means. For an image or a record that
					// the clipboard still holds as copied, its path is sent as a file. Otherwise
					// the text is converted to emotions and inserted.
					boolean copied = clip.getText().toString().equals(CopyInfo.filePath);
					if (copied && "image".equals(CopyInfo.fileType)) {
						String imagePath = clip.getText().toString();
						sendFile(imagePath, "", 1, 0, MSG_ID_DUMMY,
								CopyInfo.fileHash, getSetting().getDegree());
						InputDisappear.inputDisappear(textEditor,
								ChattingActivity.this);
					} else if (copied && "record".equals(CopyInfo.fileType)) {
						String recordPath = clip.getText().toString();
						// The duration is worked out from the file at the degree it was copied
						// with, then cut to seconds, so 2000 ms gives 2. The file is sent, then
						// encoded and sent again, as for a new recording.
						long time = ComputeRecodTime(new File(recordPath),
								CopyInfo.recordDegree);
						startSendAudioFile(recordPath, "", time / 1000,
								MSG_ID_DUMMY, CopyInfo.recordDegree,
								CopyInfo.fileHash);
						encodeAudio(new File(recordPath), CopyInfo.fileHash,
								time / 1000, CopyInfo.recordDegree);
						InputDisappear.inputDisappear(textEditor,
								ChattingActivity.this);
					} else {
						textEditor
								.append(convertToEmotion(ChattingActivity.this,
										clip.getText().toString(), 0));
					}
					break;
				}
			}
		};

	}

	private PopupWindow menuWindow = null;// 弹出式菜单窗口

	/**
	 * Builds the outgoing text from the editor, or from msg when one is given, in which case its
	 * packet id is used. Each object replacement character is replaced by the strEmotions entry
	 * whose mThumbIds id matches the next ImageSpan's source. For example, "hi" followed by an
	 * image whose source equals mThumbIds[3] becomes "hi" plus strEmotions[3]. The ImageSpans are
	 * always taken from the editor.
	 */
	public void sendMessage(ChatMessage msg) {
		String msgId = MSG_ID_DUMMY;
		dismissFunWindow();
		SpannableStringBuilder ssb = (SpannableStringBuilder) textEditor
				.getText();
		ImageSpan[] is = ssb.getSpans(0, ssb.length(), ImageSpan.class);
		String content;
		if (msg != null) {
			content = msg.getContent();
			msgId = msg.getPacketId();
		} else {
			content = textEditor.getText().toString();
		}
		int mesLen = content.length();
		int imageCount = 0;
		char[] cnt = new char[mesLen];
		String mstr = "";
		// imageCount moves through the spans in step with the replacement characters; extra
		// characters beyond the span count are kept as they are.
		for (int i = 0; i < mesLen; i++) {
			cnt[i] = content.charAt(i);
			// each emotion image shows up as an object replacement character;
			// swap it for the matching emotion text
			if (cnt[i] == '\ufffc' && imageCount < is.length) {
				int mSource = Integer.parseInt(is[imageCount].getSource());
				for (int j = 0; j < mThumbIds.length; j++) {
					if (mSource == mThumbIds[j].intValue()) {
						mstr = mstr + strEmotions[j];
						break;
					}
				}
				imageCount++;
			} else {
				mstr = mstr + cnt[i];
			}
		}
		if (mstr != null) {
			// Carriage returns, tabs, newlines and form feeds are removed and the result is
			// trimmed. Blank text is not sent, but the editor is cleared either way.
			String sendStr = mstr.replaceAll("\r", "").replaceAll("\t", "")
					.replaceAll("\n", "").replaceAll("\f", "");
			if (!sendStr.trim().equals("")) {
				sendMessageAsync(sendStr.trim(), msgId);
				setStateEditSent(false);
			}
		}
		textEditor.setText("");
	}

	/**
	 * Callers here pass object type 1 for images and 2 for audio; handCode carries the encoded
	 * audio text, which is empty on the first audio send.
	 */
	public abstract void sendFile(String path, String handCode,
			int objectType, long timeLen, String msgId, String fileHash,
			int degree);

	protected abstract void sendMessageAsync(String content, String msgId);

	/**
	 * Audio send: forwards to sendFile as object type 2 with the length in seconds.
	 */
	public void startSendAudioFile(String inputpath, String encode,
			long recordtime, String msgID, int degree, String fileHash) {

		Log.i(TAG, "start send file");
		sendFile(inputpath, encode, 2, recordtime, msgID, fileHash, degree);
	}

	public abstract void sendVibrate(String msgId, String fileHash);

	protected abstract void sendTalkingState();

	protected abstract void sendStopTalkingState();

	protected abstract void setStateEditSent(boolean reset);

	private void setVoiceShowScreen() {
		recording.setVisibility(View.VISIBLE);
		findViewById(R.id.emtion_ll).setVisibility(View.GONE);
		findViewById(R.id.text_panel).setVisibility(View.GONE);
		findViewById(R.id.talk_panel).setVisibility(View.VISIBLE);
	}

	/**
	 * True when the touch is strictly inside a popup-sized box centred on the screen. For example,
	 * on a 480 by 800 screen with a 180 by 180 popup, x must be in (150, 330) and y in (310, 490),
	 * so (240, 400) returns true.
	 */
	public boolean checkMovePosition(int screenHeight, int screenWidth,
			float moveX, float moveY, int popupWindowWidth,
			int popupWindowHeight) {
		boolean isCancel = false;
		int popupWindowLeftX = (screenWidth - popupWindowWidth) / 2;
		int popupWindowRightX = (screenWidth + popupWindowWidth) / 2;
		int popupWindowTopY = (screenHeight - popupWindowHeight) / 2;
		int popupWindowBottomY = (screenHeight + popupWindowHeight) / 2;
		if (moveX > popupWindowLeftX && moveX < popupWindowRightX
				&& moveY > popupWindowTopY && moveY < popupWindowBottomY) {
			isCancel = true;
		}
		return isCancel;
	}
}
