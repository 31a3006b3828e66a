/*
 * Voice quality picker: a single-choice list of four levels, each tied to a degree from 4
 * (highest) down to 1. The chosen degree is saved to SPSetting as soon as an item is clicked.
 * onPause compares it with the value read in onCreate and pushes it to the native layer only if it
 * changed.
 */
package com.calvotec.android.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvotec.android.R;
import com.calvotec.android.adapter.SettingVoiceAdapter;
import com.calvotec.android.domain.SettingVoiceItem;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.storage.SPSetting;

import java.util.ArrayList;
import java.util.List;

public class SettingVoiceUI extends BaseActivity {
	protected static final String TAG = "SettingVoiceUI";
	private ListView settingVoiceLv;
	private SettingVoiceAdapter settingVoiceAdapter;
	private List<SettingVoiceItem> settingVoiceItems;
	public SPSetting setting;
	private int oldDegree;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_voice);
		findViewById(R.id.back_bt).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.title_text)).setText(getString(R.string.app_voice_quality));
		settingVoiceLv = (ListView) findViewById(R.id.setting_voice_lv);
		settingVoiceLv.setOnItemClickListener(l);
		// prepareDataForSetting reads the saved degree through getSetting(), since the setting
		// field is only assigned a few lines later.
		prepareDataForSetting();
		settingVoiceAdapter = new SettingVoiceAdapter(this, settingVoiceItems);
		settingVoiceLv.setAdapter(settingVoiceAdapter);
		setting = new SPSetting(this);
		// The degree at screen creation is the baseline that onPause compares against.
		oldDegree = setting.getDegree();
	}

	AdapterView.OnItemClickListener l = new  AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Log.e("----------------------", "position "+position+" has clicked");
			// Single choice: uncheck every item, then check the clicked one and save its degree,
			// which onPause reads from SPSetting.
			for(SettingVoiceItem item : settingVoiceItems){
				item.setChecked(false);
			}
			settingVoiceItems.get(position).setChecked(true);
			setting.setDegree(settingVoiceItems.get(position).getDegree());
			settingVoiceAdapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		int dg = setting.getDegree();
		if(dg != oldDegree){
			// Degrees 1 to 4 map to native values 0 to 3; for example, the top item, degree 4, is
			// sent as 3.
			int errcode = MessagesReceiveService.jni.setVoiceQuality(dg - 1);//支持的值：0~3
			if(errcode == 12){//token失效
				MessagesReceiveService.loginServer(SettingVoiceUI.this, false);
			}
			Log.e("+++++++++++++++++++", "setVoiceQuality errcode:"+errcode+"  &Degree:"+dg);
		}
	}
	
	/**
	 * Builds the four items unchecked, then checks the first one whose degree equals the saved
	 * degree. If the saved degree matches none of them, nothing is checked.
	 */
	public void prepareDataForSetting(){
		settingVoiceItems = new ArrayList<SettingVoiceItem>();
		settingVoiceItems.add(new SettingVoiceItem(getString(R.string.app_high_quality), getString(R.string.app_spend_more_traffic), false, 4));
		settingVoiceItems.add(new SettingVoiceItem(getString(R.string.app_better), getString(R.string.app_spend_general_traffic), false, 3));
		settingVoiceItems.add(new SettingVoiceItem(getString(R.string.app_general), getString(R.string.app_spend_less_traffic), false, 2));
		settingVoiceItems.add(new SettingVoiceItem(getString(R.string.app_poor), getString(R.string.app_spend_minimum_traffic), false, 1));
		int degree = getSetting().getDegree();
		for(SettingVoiceItem item : settingVoiceItems){
			if(item.getDegree() == degree){
				item.setChecked(true);
				break;
			}
		}
	}
}
