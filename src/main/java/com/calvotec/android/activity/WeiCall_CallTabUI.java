/*
 * Hosts two tabs, the all-contacts screen and the missed-call screen, and switches between them
 * from a radio group rather than the tab widget's own indicators. Each check change recolours the
 * two buttons so the checked one is white. It also stores in MyApplication whether the
 * all-contacts tab is shown, then selects the tab by its tag.
 */
package com.calvotec.android.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.calvotec.android.R;

public class WeiCall_CallTabUI extends TabActivity  implements  RadioGroup.OnCheckedChangeListener{
	private TabHost mTabHost;
	private static final String TAB_TAG_CURRENT_CHAT = "tab_tag_chat";
	private static final String TAB_TAG_CONTACTS = "tab_tag_contacts";
	private Intent mChatIntent;
	private Intent mContactsIntent;
	private RadioGroup mainTab;
	private RadioButton rbFriend;
	private RadioButton rbPhoneContact;
	private MyApplication application;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weicall_call_menu);
		mainTab = (RadioGroup) findViewById(R.id.main_tab);
		// 监听事件
		mainTab.setOnCheckedChangeListener(this);
		application= (MyApplication) getApplication();
		rbFriend = (RadioButton) findViewById(R.id.radio_button1);
		rbPhoneContact = (RadioButton) findViewById(R.id.radio_button2);
		// prepareIntent must run first, since setupIntent builds each tab from these intents and a
		// null intent would leave the tab without content.
		prepareIntent();
		setupIntent();
	}
	
	private void prepareIntent() {
		mChatIntent = new Intent(WeiCall_CallTabUI.this, WeiCallAllContacts.class);
		mContactsIntent = new Intent(WeiCall_CallTabUI.this, WeiCallMissedCall.class);
	}
	
	private void setupIntent() {
		this.mTabHost = getTabHost();
		TabHost localTabHost = this.mTabHost;
		// Added first, so the tab running WeiCallAllContacts is the one shown at start.
		localTabHost.addTab(buildTabSpec(TAB_TAG_CURRENT_CHAT, this.getString(R.string.app_contact),
				R.drawable.icon_1_n, this.mChatIntent));
		localTabHost.addTab(buildTabSpec(TAB_TAG_CONTACTS, this.getString(R.string.app_conversation),
				R.drawable.icon_2_n, this.mContactsIntent));
	}
	

	/**
	 * Each tab gets its label with a drawable icon and runs the given activity as its content.
	 */
	private TabHost.TabSpec buildTabSpec(String tag, String lable, int resIcon, final Intent content) {
		return this.mTabHost.newTabSpec(tag).setIndicator(lable, getResources().getDrawable(resIcon)).setContent(content);
	}
	/**
	 * Acts on the checked button's id; any other id changes nothing.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch(checkedId){
		case R.id.radio_button2:
			rbFriend.setTextColor(Color.GRAY);
			rbPhoneContact.setTextColor(Color.WHITE);
			application.setALL_CONTACT(false);
			mTabHost.setCurrentTabByTag(TAB_TAG_CONTACTS);
			break;
		case R.id.radio_button1:
			rbFriend.setTextColor(Color.WHITE);
			rbPhoneContact.setTextColor(Color.GRAY);
			application.setALL_CONTACT(true);
			mTabHost.setCurrentTabByTag(TAB_TAG_CURRENT_CHAT);
			break;
			
		}
	}

}
