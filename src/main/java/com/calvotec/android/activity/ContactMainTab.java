/*
 * Shows two tabs whose content both comes from ContactListUI, switched by a radio group in the
 * find_friend_menu layout rather than by the tab widgets. onCreate registers the radio listener,
 * builds the intents and then adds the tabs. onCheckedChanged maps each radio id to a tab tag and
 * recolors the two buttons. The intents must exist before setupIntent runs, because the tab specs
 * take them as content.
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

public class ContactMainTab extends TabActivity implements
		OnCheckedChangeListener {
	/**
	 * These tags are used both when the tabs are added and when onCheckedChanged selects them. The
	 * chat tag holds the tab built from mContactsIntent, and the contacts tag holds the one built
	 * from mChatIntent.
	 */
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

		// prepareIntent has to run first, because setupIntent passes mChatIntent and
		// mContactsIntent into the tab specs and would otherwise hand them null content.
		prepareIntent();
		setupIntent();
	}

	private void prepareIntent() {
		mChatIntent = new Intent(this, ContactListUI.class);
		mContactsIntent = new Intent(this, ContactListUI.class);

	}

	private void setupIntent() {
		// mTabHost is assigned here, before any buildTabSpec call, because buildTabSpec reads the
		// field and not the local copy.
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
		// Each spec pairs a tag with a label, an icon drawable and an Intent, so the tab's content
		// is the activity that Intent starts.
		return mTabHost.newTabSpec(tag).setIndicator(lable,
				getResources().getDrawable(resIcon)).setContent(content);
	}

	public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
		// Button 1 shows the first tab (tag tab_tag_chat) and turns its own text white and button
		// 2 gray; button 2 does the reverse for the second tab. Any other id changes nothing.
		switch (checkId) {
	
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
