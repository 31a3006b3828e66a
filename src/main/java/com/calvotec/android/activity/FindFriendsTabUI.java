/*
 * Hosts two tabs in the find_friend_menu layout: the first shows ContactListUI and the second
 * PhoneContactUI, and a radio group switches between them instead of the tab widgets. onCreate
 * registers the radio listener, creates both intents and then adds the tabs. onCheckedChanged maps
 * each radio id to a tab tag and recolors buttons 1 and 2. The intents must be built before
 * setupIntent, which places them in the tab specs.
 */
package com.calvotec.android.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TabHost;

import com.calvotec.android.R;

public class FindFriendsTabUI extends TabActivity implements
		OnCheckedChangeListener {
	private static final String TAB_TAG_NOTIFY = "tab_tag_nitify";
	private static final String TAB_TAG_CURRENT_CHAT = "tab_tag_chat";
	private static final String TAB_TAG_CONTACTS = "tab_tag_contacts";
	private TabHost mTabHost;
	private Intent mChatIntent;
	private Intent mContactsIntent;
	private RadioButton rbFriend;
	private RadioButton rbPhoneContact;
	private RadioGroup mainTab;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.find_friend_menu);
		mainTab = (RadioGroup) findViewById(R.id.main_tab);
		mainTab.setOnCheckedChangeListener(this);
		rbFriend = (RadioButton) findViewById(R.id.radio_button1);
		rbPhoneContact = (RadioButton) findViewById(R.id.radio_button2);

		prepareIntent();
		setupIntent();
	}

	private void prepareIntent() {
		// mChatIntent starts PhoneContactUI and fills the second tab (tag tab_tag_contacts), while
		// mContactsIntent starts ContactListUI for the first tab.
		mChatIntent = new Intent(this, PhoneContactUI.class);
		mContactsIntent = new Intent(this, ContactListUI.class);

	}

	private void setupIntent() {
		// The field is set before buildTabSpec runs, because buildTabSpec reads mTabHost directly.
		mTabHost = getTabHost();
		TabHost localTabHost = this.mTabHost;
		localTabHost
				.addTab(buildTabSpec(TAB_TAG_CURRENT_CHAT, getString(R.string.app_contact),
						R.drawable.icon_1_n, mContactsIntent));
		localTabHost.addTab(buildTabSpec(TAB_TAG_CONTACTS,
				getString( R.string.app_conversation), R.drawable.icon_2_n, mChatIntent));
	}

	private TabHost.TabSpec buildTabSpec(String tag, String lable, int resIcon,
			final Intent content) {
		return mTabHost.newTabSpec(tag).setIndicator(lable,
				getResources().getDrawable(resIcon)).setContent(content);
	}

	public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
		switch (checkId) {
		// radio_button3 selects by the notify tag and leaves both button colors as they are.
		case R.id.radio_button3:
			mTabHost.setCurrentTabByTag(TAB_TAG_NOTIFY);
			break;
		// Button 1 selects the first tab and turns its own text white and button 2 gray; button 2
		// does the reverse for the second tab.
		case R.id.radio_button1:
			rbFriend.setTextColor(Color.WHITE);
			rbPhoneContact.setTextColor(Color.GRAY);
			mTabHost.setCurrentTabByTag(TAB_TAG_CURRENT_CHAT);
			break;
		case R.id.radio_button2:
			rbFriend.setTextColor(Color.GRAY);
			rbPhoneContact.setTextColor(Color.WHITE);
			mTabHost.setCurrentTabByTag(TAB_TAG_CONTACTS);
			break;

		}
	}

}
