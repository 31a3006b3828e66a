/*
 * Base class for preference screens whose title row carries a back button. bindTitle finds the
 * "setting_title" preference, which must be a TitlePreferenceCategory, and asks to be called back
 * when its view is bound. The callback then wires the supplied button to back(), which finishes
 * the activity. Call bindTitle only after the preferences holding that key are loaded, or
 * findPreference returns null.
 */
package com.calvotec.android.activity;

import android.os.Handler;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.View;

import com.calvotec.android.ui.TitlePreferenceCategory;

public abstract class BaseSettingActivity extends PreferenceActivity{
	protected static final String TAG = "BaseSettingActivity";
	private static final CharSequence SETTING_TITLE = "setting_title";
	private TitlePreferenceCategory tilleSetting;
	private Handler myHandler=new Handler();
	protected void back(){
		finish();
	}
	
	protected void bindTitle(){
		tilleSetting = (TitlePreferenceCategory) findPreference(SETTING_TITLE);
		tilleSetting.setCallback(new TitlePreferenceCategory.OnBindViewCallBack() {
			
			@Override
			public void onBindView(final View titleButton) {
				Log.i(TAG, "titleButton="+titleButton);
		// The listener is set in a posted Runnable, so it is attached after onBindView has
		// returned.
		myHandler.post(new Runnable() {

			@Override
			public void run() {
				titleButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						back();
						
					}
				});
				
			}
		});
			}
		});
	}
	
}
