/*
 * Preference screen with three check boxes (new-message notification, sound and vibrate) built
 * from the settings_notify XML. Each box starts from the matching SPSetting value. One shared
 * click listener writes the box's new state back to SPSetting, choosing the setting by preference
 * key. The list view is styled with a background and a bitmap divider before the boxes are bound.
 */
package com.calvotec.android.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.calvotec.android.R;
import com.calvotec.android.storage.SPSetting;

public class NotificationSettingUI extends BaseSettingActivity {

	/**
	 * This tag is used to log the key of each clicked preference.
	 */
	protected static final String TAG = "SettingUI";
	private static final CharSequence SETTING_NEW_MSG_NOTIFICATION = "settings_new_msg_notification";
	private static final CharSequence SETTING_SOUND = "settings_sound";
	private static final CharSequence SETTING_SHAKE = "settings_shake";

	private CheckBoxPreference notificationSetting;
	private CheckBoxPreference soundSetting, shakeSetting;
	private SPSetting setting;
	

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_notify);
		getListView().setBackgroundResource(R.drawable.bg_4);
		// A zero cache color hint keeps the list transparent while scrolling, so the background
		// resource stays visible.
		getListView().setCacheColorHint(0);
		getListView().setDividerHeight(1);
		Bitmap divide = BitmapFactory.decodeResource(getResources(), R.drawable.devide_line);
		getListView().setDivider(new BitmapDrawable(divide));
		setting = new SPSetting(this);

		// 初始化各个单选按钮
		notificationSetting = (CheckBoxPreference) findPreference(SETTING_NEW_MSG_NOTIFICATION);
		// The box is seeded from stored settings so the screen matches what was saved before, not
		// the XML default.
		notificationSetting.setChecked(setting.isNotificationOn());
		notificationSetting.setOnPreferenceClickListener(pListenre);
		soundSetting = (CheckBoxPreference) findPreference(SETTING_SOUND);
		soundSetting.setChecked(setting.isNotificationSoundOn());
		soundSetting.setOnPreferenceClickListener(pListenre);
		shakeSetting = (CheckBoxPreference) findPreference(SETTING_SHAKE);
		shakeSetting.setChecked(setting.isNotificationVibrateOn());
		shakeSetting.setOnPreferenceClickListener(pListenre);
		bindTitle();
	}

	// 各个通知选项的监听器
	Preference.OnPreferenceClickListener pListenre = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// By the time this listener runs, the check box has already toggled, so isChecked in
			// performClick reads the new state.
			Log.i(TAG, "key:" + preference.getKey());
			performClick(preference);
			// Returning false leaves the click unconsumed, so the framework carries on with its
			// default handling.
			return false;
		}

		private void performClick(Preference preference) {
			// The key constants are String literals, so String.equals matches them even though
			// they are typed as CharSequence.
			if (preference.getKey().equals(SETTING_NEW_MSG_NOTIFICATION)) {
				boolean check = notificationSetting.isChecked();
				setting.notificationOn(check);
			} else if (preference.getKey().equals(SETTING_SOUND)) {
					// Sound is saved as on only when the shake preference is enabled and the sound
					// box is checked; a disabled shake preference saves false.
					boolean z = shakeSetting.isEnabled() && soundSetting.isChecked();
					setting.setNotificationSoundOn(z);
			} else if (preference.getKey().equals(SETTING_SHAKE)) {
				// The same enabled test gates the vibrate setting, so a checked but disabled box
				// still stores false.
				boolean z = shakeSetting.isEnabled() && shakeSetting.isChecked();
				setting.setNotificationVibrateOn(z);
			}
		}
	};
}
