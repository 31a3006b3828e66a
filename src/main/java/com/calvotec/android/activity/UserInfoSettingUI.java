/*
 * Shows the signed-in user's nickname, email, jid and avatar as preference summaries read from
 * SPSetting. It also lets the user open screens to edit the name and email, or pick a new avatar.
 * The name, email and avatar rows share one click listener. A picked image comes back through
 * onActivityResult, which saves its path locally, redraws the screen, and then sends the path to
 * the server through MessagesReceiveService.jni. updateSetting redraws every summary from the
 * stored UserInfo, and the SPSetting instance serves as the lock around saving and reading that
 * info.
 */
package com.calvotec.android.activity;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.calvotec.android.R;
import com.calvotec.android.domain.UserInfo;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.storage.SPSetting;
import com.calvotec.android.ui.ImageOptionPreference;
import com.calvotec.android.util.ImageUtil;

import java.io.File;

public class UserInfoSettingUI extends BaseSettingActivity {
	/**
	 * These keys must match preferences in R.xml.settting_account, because onCreate calls methods
	 * on what findPreference returns.
	 */
	private final static CharSequence SETTING_EMAIL_ADDR = "settings_email_addr";
	private final static CharSequence SETTING_USER_AVATAR = "settings_change_avatar";
	private final static CharSequence SETTING_PHONE_NUMBER = "settings_phone_number";
	/**
	 * Message codes for modifyHandler: a MODIFY_SUCCESS message carries a UserInfo in obj, and
	 * MODIFY_FAILED only shows a toast.
	 */
	private static final int MODIFY_SUCCESS = 0;
	private static final int MODIFY_FAILED = 1;
	protected static final String TAG = "SettingUI";
	private static final String SETTINGS_NAME = "settings_name";
	private ImageOptionPreference avatarSetting;
	private Preference nameSetting;
	private Preference emailSetting;
	private Preference phoneSetting;
	private SPSetting setting;

	/**
	 * Returning false leaves the click to the default preference handling after the matching
	 * screen or picker has been started.
	 */
	Preference.OnPreferenceClickListener pListenre = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			Log.i(TAG, "key:" + preference.getKey());
			performClick(preference);
			return false;
		}

		private void performClick(Preference preference) {
			if (preference.getKey().equals(SETTINGS_NAME)) {
				Intent intent = new Intent(UserInfoSettingUI.this,
						SettingModifyNameUI.class);
				UserInfoSettingUI.this.startActivity(intent);
			} else if (preference.getKey().equals(SETTING_EMAIL_ADDR)) {
				Intent intent = new Intent(UserInfoSettingUI.this,
						SettingModifyEmailUI.class);
				UserInfoSettingUI.this.startActivity(intent);
			} else if (preference.getKey().equals(SETTING_USER_AVATAR)) {
				// Request code 2 is the same code the gallery choice in itemListener uses, so this
				// result goes through the DATA-column branch of onActivityResult.
				Intent i = new Intent();
				i.setType("image/*");
				i.setAction(Intent.ACTION_GET_CONTENT);
				i.putExtra("outputX", 156);
				i.putExtra("outputY", 156);
				startActivityForResult(i, 2);

			}
		}
	};

	/**
	 * On success, it stores the non-null fields of the sent UserInfo under the setting lock and
	 * then redraws the summaries.
	 */
	private Handler modifyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MODIFY_SUCCESS:
				UserInfo info = (UserInfo) msg.obj;
				synchronized (setting) {
					setting.saveInfoIfNotNull(info);
				}
				Toast.makeText(UserInfoSettingUI.this,
						getString(R.string.app_success_modify_title),
						Toast.LENGTH_SHORT).show();
				updateSetting();
				break;
			case MODIFY_FAILED:
				Toast.makeText(UserInfoSettingUI.this,
						getString(R.string.app_err_modify_title),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences must be inflated before any findPreference call below.
		this.addPreferencesFromResource(R.xml.settting_account);
		getListView().setBackgroundResource(R.drawable.bg_4);
		getListView().setCacheColorHint(Color.TRANSPARENT);
		getListView().setDividerHeight(1);
		Bitmap divide = BitmapFactory.decodeResource(getResources(),
				R.drawable.devide_line);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(divide);
		getListView().setDivider(bitmapDrawable);
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		sp
				.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
					public void onSharedPreferenceChanged(
							SharedPreferences sharedPreferences, String key) {
						if (key.equals("settings_account")) {
						}
					}
				});

		// Created before updateSetting runs, because updateSetting and modifyHandler both lock on
		// this object.
		setting = new SPSetting(this);

		avatarSetting = (ImageOptionPreference) findPreference(SETTING_USER_AVATAR);
		avatarSetting.setOnPreferenceClickListener(pListenre);

		nameSetting = this.findPreference(SETTINGS_NAME);
		nameSetting.setOnPreferenceClickListener(pListenre);

		emailSetting = findPreference(SETTING_EMAIL_ADDR);
		emailSetting.setOnPreferenceClickListener(pListenre);

		// The phone row gets no click listener, so it only displays the jid.
		phoneSetting = findPreference(SETTING_PHONE_NUMBER);

		bindTitle();
		updateSetting();
	}

	/**
	 * Choice 0 picks from the gallery (request code 2) and choice 1 launches the camera (request
	 * code 1), matching the cases in onActivityResult.
	 */
	DialogInterface.OnClickListener itemListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			Log.e(TAG, which + "");
			switch (which) {
			case 0:
				Intent i = new Intent();
				i.setType("image/*");
				i.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(i, 2);
				break;
			case 1:
				Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(it, 1);

			}
		}
	};

	// requestCode 1: photo taken with the camera, 2: image picked from the gallery
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that come back without an Intent are ignored. Exceptions in either branch are
		// only printed.
		if (data != null) {
			switch (requestCode) {
			case 1:
				try {
					// The camera returns a Bitmap in the "data" extra, which is handed to
					// ImageUtil.createAvatar. This branch stores no path and does not call
					// updateSetting.
					Bitmap b = (Bitmap) data.getExtras().get("data");
					prepareSave(b);

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				try {
					Uri uri = data.getData();
					Log.i(TAG, "uri:" + uri.getPath());
					ContentResolver cr = getContentResolver();
					Cursor cursor = cr.query(uri, null, null, null, null);
					String fp;
					try {
						cursor.moveToFirst();
						// The DATA column of the first row is stored as the avatar path. updateSetting
						// shows it only if a file exists there.
						fp = cursor.getString(cursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}

					// The local avatar is saved and shown before the server call, so it stays
					// changed even when the server returns an error code.
					UserInfo info = new UserInfo();
					info.setAvatar(fp);
					setting.saveInfoIfNotNull(info);
					Toast.makeText(this,
							getString(R.string.app_set_image_success),
							Toast.LENGTH_SHORT).show();
					updateSetting();
					int errcode = MessagesReceiveService.jni.setAvatar(fp);
					// A code of 12 calls loginServer with false instead of showing a toast. Any
					// other nonzero code shows the failure toast.
					if(errcode == 12)
					{
						MessagesReceiveService.loginServer(this,false);
						
					}
					else if(errcode != 0)
					{
						Toast.makeText(this,
								getString(R.string.app_set_server_failure),
								Toast.LENGTH_SHORT).show();
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	}

	private void prepareSave(Bitmap b) {
		if (b != null) {
			ImageUtil.createAvatar(b);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateSetting();
	}

	/**
	 * A summary is only overwritten when its field is non-null, so a null nickname, email or jid
	 * keeps whatever summary the row already shows.
	 */
	private void updateSetting() {
		synchronized (setting) {
			UserInfo info = setting.getUserInfo();
			Log.i(TAG, "nickName:" + info.getNickname());
			Log.i(TAG, "email:" + info.getEmail());
			if (info.getNickname() != null)
				nameSetting.setSummary(info.getNickname());
			if (info.getEmail() != null)
				emailSetting.setSummary(info.getEmail());
			if (info.getJid() != null)
				phoneSetting.setSummary(info.getJid());
			Bitmap drawable;
			String avatarURL = setting.getUserInfo().getAvatar();
			// Falls back to the bundled default avatar when the stored path is null, empty, or
			// names no existing file, for example a gallery image that was later deleted.
			if (avatarURL != null && !avatarURL.equals("")
					&& new File(avatarURL).exists())
				drawable = BitmapFactory.decodeFile(avatarURL);
			else
				drawable = BitmapFactory.decodeResource(getResources(),
						R.drawable.default_avatar);
			avatarSetting.changePersonalAvatar(new BitmapDrawable(drawable));
		}
	}

}
