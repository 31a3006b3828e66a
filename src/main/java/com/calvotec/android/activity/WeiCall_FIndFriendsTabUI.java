/*
 * Find-friends screen built as an ActivityGroup that hosts two embedded activities, the contact
 * list and the phone-contact screen, in a TabHost. A radio group switches between them and swaps
 * the two buttons' text colors. The search button opens a popup menu, inflated once and reused,
 * whose three buttons dismiss it and then start the manual find screen, the online people screen,
 * or an SMS invitation when a SIM is present. prepareIntent must run before setupIntent because
 * the tab specs take those intents.
 */
package com.calvotec.android.activity;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.Toast;

import com.calvotec.android.R;
import com.calvotec.android.sms.PhoneContactInvitor;
import com.calvotec.android.util.DeviceImei;

public class WeiCall_FIndFriendsTabUI extends ActivityGroup implements
		RadioGroup.OnCheckedChangeListener, View.OnClickListener {

	private TabHost mTabHost;
	private RadioGroup mainTab;
	/**
	 * The chat tag holds the ContactListUI tab and the contacts tag holds PhoneContactUI;
	 * setupIntent adds no tab under TAB_TAG_NOTIFY.
	 */
	private static final String TAB_TAG_CURRENT_CHAT = "tab_tag_chat";
	private static final String TAB_TAG_CONTACTS = "tab_tag_contacts";
	private static final String TAB_TAG_NOTIFY = "tab_tag_nitify";
	private Intent mChatIntent;
	private Intent mContactsIntent;
	private ImageButton search_ib;

	private PopupWindow popupWindow;
	private View view;
	private RadioButton rbFriend, rbPhoneContact;

	private Button addFriendBtn, findOnlineBtn, smsInviteBtn;

	private MyApplication application;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_friend_menu);
		mainTab = (RadioGroup) findViewById(R.id.main_tab);
		search_ib = (ImageButton) findViewById(R.id.search_ib);
		mainTab.setOnCheckedChangeListener(this);
		rbFriend = (RadioButton) findViewById(R.id.radio_button1);
		rbPhoneContact = (RadioButton) findViewById(R.id.radio_button2);
		application=(MyApplication)getApplication();
		search_ib.setOnClickListener(this);
		prepareIntent();
		setupIntent();

	}

	private void prepareIntent() {
		mChatIntent = new Intent(this, PhoneContactUI.class);
		mContactsIntent = new Intent(this, ContactListUI.class);

	}

	private void setupIntent() {
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// Passing the local activity manager is what lets tabs host whole activities as their
		// content.
		mTabHost.setup(this.getLocalActivityManager());
		TabHost localTabHost = this.mTabHost;
		// The first tab added becomes the current tab at start, so ContactListUI shows first.
		localTabHost.addTab(buildTabSpec(TAB_TAG_CURRENT_CHAT, getString(R.string.app_contact),
				R.drawable.icon_1_n, this.mContactsIntent));
		localTabHost.addTab(buildTabSpec(TAB_TAG_CONTACTS, getString(R.string.app_conversation),
				R.drawable.icon_2_n, this.mChatIntent));

	}

	/**
	 * Builds one tab spec with a label, an icon from the given drawable resource and the given
	 * activity intent as its content.
	 */
	private TabHost.TabSpec buildTabSpec(String tag, String lable, int resIcon,
			final Intent content) {
		return this.mTabHost
				.newTabSpec(tag)
				.setIndicator(lable, getResources().getDrawable(resIcon))
				.setContent(content);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.radio_button2: {
			// White marks the selected radio button and gray the other.
			rbFriend.setTextColor(Color.GRAY);
			rbPhoneContact.setTextColor(Color.WHITE);
			mTabHost.setCurrentTabByTag(TAB_TAG_CONTACTS);
			break;
		}

		case R.id.radio_button1: {

			rbFriend.setTextColor(Color.WHITE);
			rbPhoneContact.setTextColor(Color.GRAY);
			mTabHost.setCurrentTabByTag(TAB_TAG_CURRENT_CHAT);
			break;
		}
		case R.id.radio_button3:
			mTabHost.setCurrentTabByTag(TAB_TAG_NOTIFY);
			break;
		}

	}

	private void showWindow(View parent) {
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHight = windowManager.getDefaultDisplay().getHeight();
		// The popup and its buttons are created on the first open only; later opens reuse them.
		if (popupWindow == null) {
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(R.layout.grop_list_pop, null);
			addFriendBtn = (Button) view.findViewById(R.id.grop_add_findfriend);
			findOnlineBtn = (Button) view.findViewById(R.id.grop_find_online);
			smsInviteBtn = (Button) view.findViewById(R.id.grop_sms_invite);
			addFriendBtn.setOnClickListener(this);
			findOnlineBtn.setOnClickListener(this);
			smsInviteBtn.setOnClickListener(this);
			 
			 
			// The width comes from the screen height and the height from the screen width; on a
			// 480x800 screen the popup is 450 wide and 250 tall.
			popupWindow = new PopupWindow(view, screenHight / 2 + 50, screenWidth/ 2 + 10);

		}
		
		
		// Focusable plus outside-touchable with a background drawable lets a touch outside the
		// popup dismiss it.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		
		 
		// On a 480-wide screen the popup is shifted 290 pixels right of the search button's left
		// edge.
		int xPos = windowManager.getDefaultDisplay().getWidth() / 2 + 50;
		Log.i("coder", "xPos:" + xPos);
		popupWindow.showAsDropDown(parent, xPos, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_ib:
			showWindow(v);
			break;
		case R.id.grop_add_findfriend:
			// Each menu button closes the popup before starting its action.
			popupWindow.dismiss();
			FindFriendInten();
			break;
		case R.id.grop_find_online:
			popupWindow.dismiss();
			onlineIntent();
			break;
		case R.id.grop_sms_invite:
			popupWindow.dismiss();
			InvitesIntent();
			break;
		default:
			break;
		}
	}

	private void onlineIntent() {
		Intent intent = new Intent(this,OnlinePeopleUI.class);
		// FLAG_ACTIVITY_NEW_TASK starts OnlinePeopleUI in a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private void InvitesIntent() {
		DeviceImei deviceImei=new DeviceImei(this);
		if(deviceImei.isHaveSim()){
			// An empty number is passed, so the invitation has no preset recipient.
			PhoneContactInvitor.invite1(this,"");
		}else{
			Toast.makeText(getBaseContext(), getString(R.string.sendsmsfuncation), Toast.LENGTH_LONG).show();
		}							
	}

	private void FindFriendInten() {
		Intent intent = new Intent(this,manualFindFriend.class);
		startActivity(intent);

	}

}
