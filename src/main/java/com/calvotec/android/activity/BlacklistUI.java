/*
 * Shows and edits the list of blocked numbers. setAdapter reloads the list from
 * MessagesReceiveService.dbHelpler and runs in both onCreate and onResume, so database changes
 * made elsewhere appear on return. The set button asks the service's jni object to block
 * "number@server"; on code 0 it adds the contact to the list and the database. A long press offers
 * to unblock, and on code 0 removes the contact from list and database, then broadcasts
 * "com.blaze.removecontacts". Error 12 from either call starts MessagesReceiveService.loginServer.
 */
package com.calvotec.android.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.calvotec.android.R;
import com.calvotec.android.adapter.BlackListAdapter;
import com.calvotec.android.domain.Contact;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.util.DialogShowingHelper;

import java.util.ArrayList;
import java.util.List;

public class BlacklistUI extends BaseActivity {
	private Button BackBtn;
	private Button Set_BlackBtn;
	private Button Add_BlackBtn;
	private ListView blacklistLv;
	private EditText BlackList_et;
	private BlackListAdapter blacklistadapter;
	/**
	 * Replaced by the database result each time setAdapter runs.
	 */
	private List<Contact> blackList = new ArrayList<Contact>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.black_list);
		blacklistLv = (ListView) findViewById(R.id.Black_list_lv);
		BackBtn = (Button) findViewById(R.id.back_bt);
		Set_BlackBtn = (Button) findViewById(R.id.Set_BlackList_btn);
		Add_BlackBtn = (Button) findViewById(R.id.backAdd_bt);
		BlackList_et = (EditText) findViewById(R.id.BlackList_et);

		setAdapter();
		blacklistLv.setOnItemLongClickListener(itemLongClickListener);

		BackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				back();
			}
		});
		Set_BlackBtn.setOnClickListener(new View.OnClickListener() {
			String content;

			public void onClick(View v) {
				content = BlackList_et.getText().toString();
				// Input that fails verifyMobilePhone is dropped with no message.
				if (verifier.verifyMobilePhone(content)) {
					// Blacklist entries are addressed by number@server, e.g. input "123" with
					// server name "s" gives "123@s".
					String[] c = { content + "@"
							+ MessagesReceiveService.getserverName() };

					// The raw input is compared with the logged-in name so the user cannot block
					// their own number.
					if (content.equals(MessagesReceiveService.lognName)) {
						Toast.makeText(BlacklistUI.this,
								getString(R.string.app_input_myself_phone_number),
								Toast.LENGTH_SHORT).show();
					} else {
						int errcode = MessagesReceiveService.jni.addToBlacklist(c);

						// Only 12 triggers a new login and 0 updates the list and database; any
						// other code just shows the request-failure toast.
						if (errcode == 12) {
							MessagesReceiveService.loginServer(BlacklistUI.this, false);
						} else if (errcode == 0) {
							Contact contact = new Contact();
							contact.setUserJID(content + "@"
									+ MessagesReceiveService.getserverName());
							contact.setInBlacklist(true);
							contact.getVcard().setAvatar(null);
							blackList.add(contact);
							blacklistadapter.notifyDataSetChanged();
							// The contact row is created first when missing, so the following
							// setInBlackList always has a row to flag.
							if (MessagesReceiveService.dbHelpler.findContact(contact.getUserJID()) == null) {
								MessagesReceiveService.dbHelpler.addContactIfNotHave(contact);
								MessagesReceiveService.dbHelpler.setInBlackList(
										contact.getUserJID(), true);
							} else {
								MessagesReceiveService.dbHelpler.setInBlackList(
										contact.getUserJID(), true);
							}
						} else {
							Toast.makeText(BlacklistUI.this,
									getString(R.string.app_server_request_failure),
									Toast.LENGTH_SHORT).show();
						}

					}
				}
			}

		});
		Add_BlackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(BlacklistUI.this,
						blacklistfromcontact.class);
				startActivity(intent);

			}

		});

	}

	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Looked up by the clicked position in the adapter's current list; being final lets
			// the dialog listener use it later.
			final Contact contact = blacklistadapter.getCurrentContactList()
					.get(position);
			final String userJID = contact.getUserJID();

			DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
				@SuppressWarnings("static-access")
				public void onClick(DialogInterface dialog, int which) {
					int errcode = MessagesReceiveService.jni.removeFromBlacklist(userJID);
					Log.e("111111111111111", "==========remove state:"
							+ errcode + "========userJID:" + userJID);
					// On 12 the re-login runs and, since 12 is not 0, the "not removed" toast is
					// shown as well.
					if (errcode == 12) {
						MessagesReceiveService.loginServer(BlacklistUI.this, false);
					}
					if (errcode == 0) {
						Toast.makeText(BlacklistUI.this,
								getString(R.string.black_have_remove),
								Toast.LENGTH_SHORT).show();
						blackList.remove(contact);
						contact.setInBlacklist(false);
						// Deletes the whole contact row rather than clearing its flag, then
						// announces the JID to other listeners.
						MessagesReceiveService.dbHelpler.deleteContact(userJID);
						blacklistadapter.notifyDataSetChanged();
						Intent intent = new Intent("com.blaze.removecontacts");
						intent.putExtra("jid", userJID);
						sendBroadcast(intent);
					}
					else {
						Toast.makeText(BlacklistUI.this,
								getString(R.string.black_not_remove),
								Toast.LENGTH_SHORT).show();
					}
				}
			};
			// The confirmation only appears for contacts flagged as blacklisted; returning false
			// leaves the long press unconsumed.
			if (contact.isInBlacklist()) {
				Dialog d = DialogShowingHelper.createDialog(BlacklistUI.this,getString(R.string.app_black),new StringBuilder(String.valueOf(getString(R.string.app_indeed))).append(contact.getScreenName()).append(getString(R.string.black_is_not_remove)).toString(),getString(R.string.app_ok), l,getString(R.string.app_cancel), null);
				d.show();
			}
			return false;
		}
	};

	private void setAdapter() {
		blackList = MessagesReceiveService.dbHelpler.getBlackList();
		System.out.println("blackList:" + blackList);
		blacklistadapter = new BlackListAdapter(BlacklistUI.this, blackList,
				MessagesReceiveService.dbHelpler);
		blacklistLv.setAdapter(blacklistadapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up database changes made while this screen was in the
		// background.
		setAdapter();
	}
}
