/*
 * A screen where the user types a phone number to look up another user through the messaging
 * service, then either opens that user's profile or offers to send an SMS invitation. The click
 * listener checks the number and the connection, calls queryUser, and shows a progress dialog. The
 * answer arrives later as a broadcast. The "com.blaze.receivehavereg" receiver closes the dialog
 * and acts on the result, and the "timeout_query" receiver closes it with an error toast. Both
 * receivers are registered in onStart and removed in onDestroy. A one-shot timer raises the
 * keyboard shortly after creation.
 */
package com.calvotec.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.calvotec.android.R;
import com.calvotec.android.domain.Contact;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.sms.PhoneContactInvitor;
import com.calvotec.android.util.DeviceImei;
import com.calvotec.android.util.DialogShowingHelper;

import java.util.Timer;
import java.util.TimerTask;

public class manualFindFriend extends BaseActivity {

	protected Button BackBtn;
	protected EditText phoneEt;
	protected Button findBtn;
	/**
	 * The message code the lookup receiver posts when the number is registered. It is the only
	 * case handleMessage acts on.
	 */
	protected static final int HAVEREG = 1001;// 已经注册
	private ProgressDialog pDialog;
	private String content;
	private Timer timer;

	/**
	 * Created as a field during activity construction on the main thread, so its messages run
	 * there. msg.obj holds the full "username@server" jid, which is forwarded as "userjid".
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HAVEREG:

				String jid = (String) msg.obj;
				Intent intentInfo = new Intent(manualFindFriend.this,
						userInfoUI.class);
				intentInfo.putExtra("userjid", jid);
				intentInfo.putExtra("userFrom", "userinfo_from_chatui");
				startActivity(intentInfo);

				break;
			}
		};
	};

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The listener is only attached to findBtn. This id check keeps other views from
			// reaching the lookup.
			if (v.getId() == findBtn.getId()) {
				// Kept in a field because the result receiver later builds the jid from this typed
				// number.
				content = phoneEt.getText().toString();
				// A number that fails verification is ignored silently, with no toast.
				if (verifier.verifyMobilePhone(content)) {
					if (!MessagesReceiveService.isOnline) {
						Toast.makeText(manualFindFriend.this,
								getString(R.string.app_offline_not_play),
								Toast.LENGTH_SHORT).show();
						phoneEt.requestFocus();
					} else if (content.equals(getSetting().getUserInfo()
							.getJid())) {
						Log.i("BaseActivity", getSetting().getUserInfo()
								.getJid());
						Toast.makeText(
								manualFindFriend.this,
								getString(R.string.app_input_myself_phone_number),
								Toast.LENGTH_SHORT).show();
						phoneEt.requestFocus();
					} else {
						// queryUser only returns a status code at once. Whether the user is
						// registered comes later by broadcast.
						int errcode = MessagesReceiveService.jni
								.queryUser(content);
						// Code 12 makes the service log in again and shows no dialog, so the user
						// has to tap find again.
						if (errcode == 12) {
							MessagesReceiveService
									.loginServer(manualFindFriend.this, false);
						} else if (errcode == 0) {
							// The dialog is indeterminate and cancelable. It is kept in pDialog so
							// the result and timeout receivers can close it.
							pDialog = ProgressDialog
									.show(manualFindFriend.this,
											null,
											getString(R.string.app_selecting_whether_weiliao_contact),
											true, true);
						} else {
							Toast.makeText(manualFindFriend.this,
									getString(R.string.app_select_failure),
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manual_find_friend);
		phoneEt = (EditText) findViewById(R.id.bind_weiliao_hao);
		findBtn = (Button) findViewById(R.id.bind_find_friend_btn);
		findBtn.setOnClickListener(clickListener);
		BackBtn = (Button) findViewById(R.id.back_bt);
		BackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});

		// The task fires once after 300 ms on the timer's thread and toggles the soft keyboard so
		// it shows for the number field. onDestroy cancels the timer.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) manualFindFriend.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(0,
						InputMethodManager.HIDE_NOT_ALWAYS);
				Log.i("BaseActivity", "keyboard has show!");
			}

		}, 300);
	}

	@Override
	protected void onStart() {
		super.onStart();
		registerHaveRegReceiver(this);
		registerTimeOutReceiver(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
		unregisterHaveRegReceiver(this);
		unregisterTimeOutReceiver(this);
	}

	private void registerHaveRegReceiver(Context context) {
		try {
			// Only broadcasts with this action reach createHaveRegReceiver.
			IntentFilter filter = new IntentFilter("com.blaze.receivehavereg");
			registerAppReceiver(context, createHaveRegReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterHaveRegReceiver(Context context) {
		context.unregisterReceiver(createHaveRegReceiver);
	}

	private BroadcastReceiver createHaveRegReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			// "which" selects the case: 1 is a lookup result and 2 is an add-contact result. A
			// missing extra defaults to 0 and does nothing.
			int which = intent.getIntExtra("which", 0);
			if (which == 1) {
				boolean exist = intent.getBooleanExtra("isReg", false);
				pDialog.cancel();
				// Built from the broadcast's username, not the typed text. It goes to the handler
				// and, before "@", into the SMS invite.
				final String username = intent.getStringExtra("username") + "@"
						+ MessagesReceiveService.getserverName();

				if (exist) {
					// This jid is built from the typed number kept in content.
					String jid = content + "@"
							+ MessagesReceiveService.getserverName();
					Contact c = MessagesReceiveService.dbHelpler
							.findContact(jid);
					// A contact row is inserted only if none exists, with an empty name and state
					// "0". c stays null and is passed to getUserInfo as is.
					if (c == null) {
						MessagesReceiveService.dbHelpler
								.addContactIfNotHave(jid, "", "0");
					}
					MessagesReceiveService.getUserInfo(jid, c);
					// The profile screen is opened through the handler rather than directly from
					// the receiver.
					myHandler.obtainMessage(HAVEREG, username).sendToTarget();
				} else {
					DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DeviceImei deviceImei = new DeviceImei(
									manualFindFriend.this);
							// An invitation is sent only when the device has a SIM. Otherwise a
							// long toast is shown.
							if (deviceImei.isHaveSim()) {
								PhoneContactInvitor.invite1(
										manualFindFriend.this,
										username.substring(0,
												username.indexOf("@")));
							} else {
								Toast.makeText(manualFindFriend.this,
										getString(R.string.sendsmsfuncation),
										Toast.LENGTH_LONG).show();
							}
						}
					};
					DialogShowingHelper.createDialog(
							(Activity) context,
							getString(R.string.app_added_directly),
							getString(R.string.app_input_phone_not_weiliao_message),
							getString(R.string.app_ok), okListener,
							getString(R.string.app_cancel), null).show();
				}
			}
			if (which == 2) {
				boolean addBuddy = intent.getBooleanExtra("AddBuddy", false);
				if (addBuddy) {
					Toast.makeText(manualFindFriend.this,
							getString(R.string.app_success_add_contact),
							Toast.LENGTH_SHORT).show();
					// After a successful add the field is cleared for the next number. On failure
					// the text is kept.
					phoneEt.setText("");
				} else {
					Toast.makeText(manualFindFriend.this,
							getString(R.string.app_failure_add_contact),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	private void registerTimeOutReceiver(Context context) {
		try {
			IntentFilter filter = new IntentFilter("timeout_query");
			registerAppReceiver(context, createTimeOutReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Delegates registration to the service, so both receivers use the same registration path.
	 */
	private static void registerAppReceiver(Context context,
			BroadcastReceiver receiver, IntentFilter filter) {
		MessagesReceiveService.registerAppReceiver(context, receiver, filter);
	}

	private void unregisterTimeOutReceiver(Context context) {
		context.unregisterReceiver(createTimeOutReceiver);
	}

	private BroadcastReceiver createTimeOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			// The error toast only shows if a query dialog was created. A timeout before any query
			// passes silently.
			if (pDialog != null) {
				pDialog.dismiss();
				Toast.makeText(manualFindFriend.this,
						getString(R.string.network_err), Toast.LENGTH_SHORT)
						.show();
			}
		}
	};
}
