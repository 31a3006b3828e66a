/*
 * Shows the user's favourite contacts in a list, where a tap calls the entry's number and a long
 * press removes it from favourites after a confirmation dialog. onCreate builds the views around
 * an empty list. Every onResume reloads the favourites from the service's shared database helper
 * and installs a fresh adapter, so the list is current each time the screen returns. The contacts
 * field is shared by the adapter and both click handlers, which index it by list position.
 */
package com.calvotec.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvotec.android.R;
import com.calvotec.android.adapter.LoveListAdapter;
import com.calvotec.android.domain.Contact;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.storage.DBPersistentHelper;

import java.util.ArrayList;
import java.util.List;

/*
 * 联系人收藏列表
 */
public class WeiCallLove extends Activity implements AdapterView.OnItemClickListener {

	private ListView listView;
	private LoveListAdapter adapter;
	private List<Contact> contacts;
	/**
	 * Own helper, opened under the service's login name. It is used here only for deletions, while
	 * loading goes through the service's static helper.
	 */
	private DBPersistentHelper dbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weicall_love);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume runs right after onCreate, so the adapter built in init over the empty list is
		// replaced at once by one over the loaded favourites.
		contacts = this.getAllCollectNum();
		setAdapter();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void init() {
		initResource();
		initListView();
		setAdapter();
	}

	public void initResource() {
		((TextView) this.findViewById(R.id.title_text))
				.setText(R.string.weicall_bottom_love);
		listView = (ListView) this.findViewById(R.id.love_listview);
		dbHelper = new DBPersistentHelper(this,
				MessagesReceiveService.lognName);
		contacts = new ArrayList<Contact>();
	}

	public void initListView() {
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(onClickLong);
	}

	/*
	 * 处理长按item事件处理函数
	 */
	private AdapterView.OnItemLongClickListener onClickLong = new AdapterView.OnItemLongClickListener() {

		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Captured as final so the dialog callback removes this same object, not whatever sits
			// at the position when the user answers.
			final Contact contact = contacts.get(position);
			final AlertDialog isExit = new AlertDialog.Builder(WeiCallLove.this)
					.create();
			// 设置标题
			isExit.setTitle(getString(R.string.weicall_addphone_collect_finsh));
			String name = contacts.get(position).getName();
			// 设置内容
			isExit.setMessage(getString(R.string.weicall_addphone_collect_askcontent)
					+ name + getString(R.string.weicall_addphone_collect_remove));
			// 设置回调监听
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					// BUTTON1 is the button set with setButton (OK). The entry leaves the
					// in-memory list first so the view refreshes at once, then its row is deleted
					// from the database by phone number.
					case DialogInterface.BUTTON1:
						contacts.remove(contact);
						adapter.notifyDataSetChanged();
						dbHelper.deleteLoveByPhone(contact.getVcard().getPhoneNumber());
						break;
					case DialogInterface.BUTTON2:
						isExit.cancel();
						break;
					}
				}
			};
			isExit.setButton(WeiCallLove.this.getString(R.string.app_ok), listener);
			isExit.setButton2(WeiCallLove.this.getString(R.string.app_cancel), listener);
			isExit.show();
			return true;
		}
	};

	/**
	 * Builds a new adapter around the current contacts list rather than updating the previous
	 * adapter, so it must run after any reassignment of contacts.
	 */
	private void setAdapter() {
		adapter = new LoveListAdapter(this, contacts);
		listView.setAdapter(adapter);
	}

	/**
	 * 从sqlite数据库中找到用户收藏的好友信息
	 * 
	 */
	public List<Contact> getAllCollectNum() {
		// Stores the result in the field as well as returning it, so callers that ignore the
		// return value still see the new list.
		contacts = MessagesReceiveService.dbHelpler.getAllCollectNum();
		return contacts;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String phoneNumber = contacts.get(position).getVcard().getPhoneNumber();
		String telUrl = createTelUrl(phoneNumber);
		if (telUrl != null) {
			Intent intent = new Intent(Intent.ACTION_CALL,
					Uri.parse(telUrl));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 新堆栈运行
			startActivity(intent);
		}
	}

	private String createTelUrl(String phoneNumber) {
		String prefix = "tel:";
		return prefix + phoneNumber;
	}
}
