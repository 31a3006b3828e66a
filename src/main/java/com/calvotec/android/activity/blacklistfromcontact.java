/*
 * Loads every contact stored for the current login name, drops the first one whose JID has no "@",
 * and shows the rest through BlackList1Adapter. The adapter also receives the database helper.
 */
package com.calvotec.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvotec.android.R;
import com.calvotec.android.adapter.BlackList1Adapter;
import com.calvotec.android.domain.Contact;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.storage.DBPersistentHelper;

import java.util.ArrayList;
import java.util.List;

public class blacklistfromcontact extends BaseActivity{
	private DBPersistentHelper DBHelpe;
	private List<Contact> blackList = new ArrayList<Contact>();
	private ListView blacklistLv;
	private BlackList1Adapter blacklistadapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blick_list_from_contact);
		findViewById(R.id.back_bt).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.title_text)).setText(getString(R.string.app_black));
		if (DBHelpe == null) {
			DBHelpe = new DBPersistentHelper(this, MessagesReceiveService.lognName);
		}
		blackList = DBHelpe.getAllContacts();
		DBHelpe.close();
		// The break right after remove ends the loop before the iterator advances over the changed
		// list. Only one entry is dropped, so ["self","a@x","b@x"] becomes ["a@x","b@x"].
		for(Contact c : blackList){ //剔除第一个没有@标志的联系人
			if(!c.getUserJID().contains("@")){
				blackList.remove(c);
				break;
			}
		}
		blacklistadapter = new BlackList1Adapter(this, blackList,DBHelpe);
		blacklistLv = (ListView) findViewById(R.id.Black_list_lv);
		blacklistLv.setAdapter(blacklistadapter);
	}
}
