/*
 * Shows and edits the signed-in user's profile (account, nickname, sex, birthday, city, signature,
 * avatar and a photo gallery) and sends changes through the service's native interface. Edits go
 * into the temp* fields, while the old* fields hold the values loaded in updateSetting. The save
 * button merges both into a new UserInfo, stores any newly picked photos and sends the profile. A
 * picked image is copied, encoded and cropped to a square before it joins photoinfoList and the
 * imageData list behind the gallery. Broadcast receivers pass server events (profile arrival,
 * photo downloads, upload progress, failures) to myHandler, which updates the views on the main
 * thread; the last upload completion ends the save flow.
 */
package com.calvotec.android.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvotec.android.R;
import com.calvotec.android.adapter.UserImageAdapter;
import com.calvotec.android.domain.PhotoInfo;
import com.calvotec.android.domain.UserInfo;
import com.calvotec.android.domain.WLChatRoom;
import com.calvotec.android.gallery.MyAdapterView;
import com.calvotec.android.gallery.MyGallery;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.storage.DBPersistentHelper;
import com.calvotec.android.util.EncodeImageUtil;
import com.calvotec.android.util.FileDeskAllocator;
import com.calvotec.android.util.IOOperationUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class userInfoSetUI extends BaseActivity {

	/**
	 * Request codes for the image picker. 401 is the avatar path, whose crop result lands in
	 * PHOTOHEADRESOULT; 402 is the gallery-photo path, whose crop result lands in PHOTORESOULT.
	 */
	private static final int USER_HEAD_IMAGES = 401;
	private static final int USER_IMAGES = 402;
	/**
	 * These codes mix activity request codes (PHOTORESOULT, PHOTOHEADRESOULT,
	 * HEAD_IMAGE_TACK_PICTURE) with myHandler message codes. All values differ, so no number is
	 * shared between a request code and a message code.
	 */
	private static final int Store_AVATER = 1011;
	private static final int PHOTORESOULT = 1012;
	private static final int PHOTOHEADRESOULT = 1014;
	private static final int SAVE_UPDATE_AVATER = 1013;
	public static final int RECEIVE_SELFINFO = 1001;
	private static final int UPDATE_AVATER = 1007;
	private static final int ABOUT_IMAGE_FAIL = 1003;
	private static final int DOWNLOAD_PHOTO_SUCCED = 1004;
	private static final int UPLOADING_SETAVATER = 1005;
	private static final int HEAD_IMAGE_TACK_PICTURE = 1006;
	private static final int UPLOAD_PHOTO_FINSHEND = 1016;
	private static final int UPDATEGALLERY_PHOTO = 1017;
	private Button BackBtn, saveBtn;
	private TextView textAcountShow, textNickName, textBrithdayShow,
			textSignatureShow, textCityShow;
	private TextView sexRequiredHint;
	private ImageView avatar_edit, sexImage;
	private UserImageAdapter userImageAdapter;

	private MyGallery gallery;
	/**
	 * Origin of the screen, read from the "comeFrom" intent extra. It decides which empty fields
	 * get red hints, whether the back button and back key work, and where a successful save leads.
	 */
	public static final int FROM_SettingChooseUI = 0;
	public static final int FROM_CityFriendsActivity = 1;
	public static final int FROM_service = 2;
	public static final int FROM_NotificationSender = 3;
	public int comeFrom = FROM_SettingChooseUI;

	/**
	 * Avatar file path read at load time; the UPDATE_AVATER handler clears it after drawing.
	 */
	private String avatarURL;
	private UserInfo ui;
	private DBPersistentHelper DBHelpe;

	/**
	 * Index last tapped in the sex dialog. If the user confirms without tapping, it keeps its
	 * previous value, which starts at 0.
	 */
	private int positionGender;
	DateFormat fmtDateAndTime;
	Calendar dateAndTime;
	/**
	 * Camera output file; it is reused as the crop input once the camera returns.
	 */
	private File tagFile = null;
	String CompressavatarPath, CompressavatarPaths, CompressImagePath;
	/**
	 * Path of the pending camera capture. It is non-null only between launching the camera and
	 * handling its result.
	 */
	private String imageCramePath;
	Bitmap cameraBitmap;
	/**
	 * Edited values. Each starts equal to its old* snapshot set in updateSetting and is
	 * overwritten by editor results, the date picker or the sex dialog.
	 */
	private String tempnickname = "", tempSex = "", tempSignature = "",
			tempAge = "", tempEmail = "", tempCity = "", tempProvince = "";
	/**
	 * Keeps this default unless the loaded profile has a non-null secrecy value.
	 */
	private String tempSecrecyShow = "3";
	private String imageHash;
	private View avatarNicknameEdit, avatarCityEdit, avatarSexEdit,
			avatarBrithdayEdit;
	private UserInfo settingUserInfo;
	/**
	 * Values as loaded; the save handler compares them with the temp* values when building the
	 * UserInfo it sends.
	 */
	private String oldNickName, oldAvatar, oldEmail, oldSex, oldSignature,
			oldAge, oldCity, oldProvince, oldSecrecy;
	private MyApplication application;
	/**
	 * Thumbnail path of a photo picked while the profile had no avatar. On save, the pending photo
	 * with this path supplies the avatar and its hash.
	 */
	private String StoreAvatarPath = "";
	/**
	 * While true, onStop skips unregistering the photo-download receiver, which stays registered
	 * across the preview screen. onStop always resets it, so the flag covers one stop only.
	 */
	public static boolean BackFormPreview = false;
	/**
	 * Tracks whether DownloadPhotoSucced is registered, so onResume does not register it again
	 * after an onStop that kept it.
	 */
	private boolean downloadPhotoRegistered = false;
	private ImageView noPicAndAdd;
	public int isNotHidden;
	/**
	 * Fallback birthday text, used when the profile has no age or a picked date is rejected; empty
	 * here.
	 */
	String date = "";
	private RelativeLayout relativeLayoutGallery;
	/**
	 * Backing list of the gallery adapter. Photo entries carry "hash", "localpath" and "add"="2";
	 * the add tile carries only "add"="1" and sits at the end. Whenever the size reaches 8, index
	 * 7 is removed, which keeps the list at 7 entries.
	 */
	List<HashMap<String, String>> imageData = new ArrayList<HashMap<String, String>>();// 图片的地址
	/**
	 * Photos picked and cropped in this session but not yet stored. onActivityResult fills it; the
	 * upload progress receiver drains it, or the progress dialog aborts it.
	 */
	private List<PhotoInfo> photoinfoList = new ArrayList<PhotoInfo>();
	/**
	 * Encoded full-size image path from the pick or capture step. It becomes the photo's big path
	 * beside the cropped thumbnail, and is reset after a gallery photo is queued.
	 */
	private String fileLocal;
	private String avatarLocal;
	private ImageView avater_tips;
	/**
	 * Number of pending photos actually sent for storage in the current save; photos whose hash is
	 * already in the database are subtracted. The save completes when it reaches 0.
	 */
	private int addPhotoSize;
	private String Avatar;
	private ProgressDialog progressDialog = null;
	/**
	 * When set, onRestart rebuilds the gallery from the database and then clears the flag.
	 */
	public static boolean TAG_REFRESH = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinfosetting);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		((TextView) findViewById(R.id.title_text))
				.setText(getString(R.string.app_person_infomation));

		avatar_edit = (ImageView) findViewById(R.id.person_image_show);
		avater_tips = (ImageView) findViewById(R.id.person_image_tip);
		avatarNicknameEdit = findViewById(R.id.personnickname);
		avatarBrithdayEdit = findViewById(R.id.pserson_brithday);
		avatarCityEdit = findViewById(R.id.pserson_city);
		textAcountShow = (TextView) findViewById(R.id.text_acount_show);
		textNickName = (TextView) findViewById(R.id.text_nick_name_show);
		sexRequiredHint = (TextView) findViewById(R.id.sex_required);
		textSignatureShow = (TextView) findViewById(R.id.text_signature_show);
		textCityShow = (TextView) findViewById(R.id.text_city_show);
		textBrithdayShow = (TextView) findViewById(R.id.text_brithday_show);
		sexImage = (ImageView) findViewById(R.id.user_avatar_sex_edit);

		gallery = (MyGallery) findViewById(R.id.userinfosetting_gallery);
		avatarSexEdit = findViewById(R.id.user_pserson_sex);
		relativeLayoutGallery = (RelativeLayout) findViewById(R.id.user_infosetting_gallery_rl);
		noPicAndAdd = (ImageView) findViewById(R.id.no_photo_add);
		noPicAndAdd.setOnClickListener(listener);
		avatarNicknameEdit.setOnClickListener(listener);
		avatarSexEdit.setOnClickListener(listener);
		avatarBrithdayEdit.setOnClickListener(listener);
		textSignatureShow.setOnClickListener(listener);
		avatarCityEdit.setOnClickListener(listener);
		saveBtn = (Button) findViewById(R.id.info_save);
		saveBtn.setText(getString(R.string.app_save));
		BackBtn = (Button) findViewById(R.id.info_back_bt);
		saveBtn.setOnClickListener(listenerSave);
		BackBtn.setOnClickListener(listenerSave);
		avatar_edit.setOnClickListener(listenerSave);
		avater_tips.setOnClickListener(listenerSave);

		// The database helper is keyed by the login name held by the service.
		if (DBHelpe == null) {
			DBHelpe = new DBPersistentHelper(this,
					MessagesReceiveService.lognName);
		}
		// Falls back to the settings origin when the extra is absent.
		comeFrom = getIntent().getIntExtra("comeFrom", FROM_SettingChooseUI);
		settingUserInfo = setting.getUserInfo();
		application = (MyApplication) getApplication();

		// updateImage reads settingUserInfo, so it must run after that is set. The handler
		// messages it posts run only after onCreate returns, by which time InitGallery has
		// attached the adapter those messages refresh.
		updateImage();
		updateSetting();
		InitGallery();
		// These three receivers live for the whole activity and are removed in onDestroy; the
		// download receiver follows onResume and onStop instead.
		registerUpdateInfo(this);
		registerAboutImageFail(this);
		registerUploadingPhotoProgress(this);

		// 进入现有页面，没有填写昵称等基本资料企泡提示该项需要上传（红色提醒 ）

	}

	private void updateImage() {
		boolean tagAdd = false;
		int addPostion = 0;
		// With at most one stored photo, asks the server for the user's profile, addressed as
		// jid@server.
		if (MessagesReceiveService.dbHelpler.getPhotos().size() <= 1) {
			MessagesReceiveService.jni.getUserinfo(settingUserInfo.getJid()
					+ '@' + MessagesReceiveService.getserverName());
		}
		for (int i = 0; i < MessagesReceiveService.dbHelpler.getPhotos().size(); i++) {
			PhotoInfo photoInfo = new PhotoInfo();
			photoInfo = MessagesReceiveService.dbHelpler.getPhotos().get(i);

			// A photo counts as on disk only when its path is non-null, not the literal "null" and
			// not empty. Otherwise its download is requested by hash and size.
			if (photoInfo.getLocalPath() != null
					&& !photoInfo.getLocalPath().equals("null")
					&& !photoInfo.getLocalPath().equals("")) {
				// The photo whose hash matches the avatar stays out of the gallery and instead
				// triggers the UPDATE_AVATER display.
				if (!photoInfo.getHash().equals(settingUserInfo.getAvatarHash())) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("hash", photoInfo.getHash());
					map.put("localpath", photoInfo.getLocalPath());
					map.put("add", "2");
					imageData.add(addPostion, map);
					addPostion++;
					// Keeps one add tile after the photos. Example: the first photo gives [p1]; at
					// j=0 no tile has been seen, so one is inserted at 1, giving [p1, add]. At j=1
					// the tile is found and addPostion becomes 1, so the next photo goes in at 1,
					// giving [p1, p2, add].
					for (int j = 0; j < imageData.size(); j++) {
						if (imageData.get(j).get("add").equals("1")) {
							tagAdd = true;
							addPostion = j;
						}
						if (tagAdd == false) {
							HashMap<String, String> mapadd = new HashMap<String, String>();
							mapadd.put("add", "1");
							imageData.add(addPostion, mapadd);
						}
					}
					if (imageData.size() == 8) {
						imageData.remove(7);
					}
					myHandler.sendEmptyMessage(DOWNLOAD_PHOTO_SUCCED);
				} else {
					myHandler.sendEmptyMessage(UPDATE_AVATER);
				}
			} else {
				// Not on disk yet: requests the photo by hash, with its stored size parsed as an
				// int. A non-numeric size throws NumberFormatException here.
				MessagesReceiveService.jni.getPhoto(settingUserInfo.getJid()
						+ '@' + MessagesReceiveService.getserverName(),
						photoInfo.getHash(),
						Integer.parseInt(photoInfo.getSize()), true);
			}
		}
		// With at most one stored photo, the empty-state layout replaces the gallery.
		if (MessagesReceiveService.dbHelpler.getPhotos().size() <= 1) {
			gallery.setVisibility(View.GONE);
			relativeLayoutGallery.setVisibility(View.VISIBLE);
		} else {
			gallery.setVisibility(View.VISIBLE);
			relativeLayoutGallery.setVisibility(View.GONE);
		}
	}

	private void updateSetting() {
		Log.i("BaseActivity", "nickName:" + settingUserInfo);
		Log.i("BaseActivity", "email:" + settingUserInfo.getEmail());
		// Screens opened from the service or a notification hide the back button.
		if (comeFrom == FROM_service || comeFrom == FROM_NotificationSender) {
			BackBtn.setVisibility(View.GONE);
		}
		// Empty required fields get a red hint only for the origins checked in each branch.
		// Nickname, sex and city are flagged for the service and city-friends origins; birthday is
		// flagged for city-friends alone.
		if (settingUserInfo.getNickname() != null
				&& !settingUserInfo.getNickname().equals("")) {
			textNickName.setText(settingUserInfo.getNickname());
		} else {
			if (comeFrom == FROM_service || comeFrom == FROM_CityFriendsActivity) {
				textNickName.setHintTextColor(Color.RED);
				textNickName.setHint(getString(R.string.namecompletSelfInfoTips));
			}
		}
		String sex = settingUserInfo.getSex();
		if ((comeFrom == FROM_CityFriendsActivity || comeFrom == FROM_service)
				&& (sex == null || sex.equals(""))) {
			sexRequiredHint.setVisibility(View.VISIBLE);
			sexRequiredHint.setHintTextColor(Color.RED);
			sexRequiredHint.setHint(getString(R.string.completSelfInfoTips));
		}

		if (settingUserInfo.getJid() != null) {
			textAcountShow.setText(settingUserInfo.getJid());
		}
		if (settingUserInfo.getSignature() != null) {
			textSignatureShow.setText(settingUserInfo.getSignature());
		}

		if (settingUserInfo.getCity() != null
				&& !settingUserInfo.getCity().equals("")) {
			textCityShow.setText(settingUserInfo.getCity());
		} else {
			if (comeFrom == FROM_CityFriendsActivity
					|| comeFrom == FROM_service) {
				textCityShow.setVisibility(View.VISIBLE);
				textCityShow.setHintTextColor(Color.RED);
				textCityShow
						.setHint(getString(R.string.completSelfInfoTips));
			}
		}
		// With a province, the city label becomes province, two spaces, then city. The save
		// handler and the city result split on that two-space separator: province P and city C
		// show as "P  C" and split back into [P, C].
		if (settingUserInfo.getProvince() != null
				&& !"".equals(settingUserInfo.getProvince())) {
			textCityShow.setText(settingUserInfo.getProvince() + "  "
					+ settingUserInfo.getCity());
		}
		if (settingUserInfo.getAge() != null
				&& !"".equals(settingUserInfo.getAge())) {
			textBrithdayShow.setText(settingUserInfo.getAge());
		} else {
			if (comeFrom == FROM_CityFriendsActivity) {
				textBrithdayShow.setHintTextColor(Color.RED);
				textBrithdayShow
						.setHint(getString(R.string.completSelfInfoTips));
			}
		}
		this.avatarURL = settingUserInfo.getAvatar();
		// The avatar is drawn only if its file exists; otherwise the tip image is shown so the
		// user can pick one.
		if (avatarURL != null && !avatarURL.equals("")
				&& new File(avatarURL).exists()) {
			Bitmap avatarBitmap = BitmapFactory.decodeFile(avatarURL);
			avater_tips.setVisibility(View.GONE);
			avatar_edit.setVisibility(View.VISIBLE);
			avatar_edit.setImageBitmap(IOOperationUtil.getRoundedCornerBitmap(
					avatarBitmap, this));
		} else {
			Bitmap avatarBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.default_avatar);
			if (comeFrom == FROM_CityFriendsActivity
					|| comeFrom == FROM_service) {
				avater_tips.setVisibility(View.VISIBLE);
			} else {
				avater_tips.setVisibility(View.VISIBLE);
			}
			avatar_edit.setVisibility(View.VISIBLE);
		}
		// Snapshots for change detection. Each temp value starts equal to its old value, so an
		// untouched field saves what was loaded.
		tempnickname = oldNickName = settingUserInfo.getNickname();
		if (settingUserInfo.getAvatar() != null) {
			oldAvatar = settingUserInfo.getAvatar();
		} else {
			oldAvatar = "";
		}
		tempEmail = oldEmail = settingUserInfo.getEmail();
		tempSex = oldSex = settingUserInfo.getSex();
		// The sex icon follows the stored sex string; any other value leaves the icon unchanged.
		if ("男".equals(settingUserInfo.getSex())) {
			sexImage.setBackgroundResource(R.drawable.male_ico);
		} else if ("女".equals(settingUserInfo.getSex())) {
			sexImage.setBackgroundResource(R.drawable.female_ico);
		} else {
			settingUserInfo.getSex();
		}
		tempSignature = oldSignature = settingUserInfo.getSignature();
		// An empty age falls back to date, so the birthday picker sees an empty tempAge and opens
		// at its built-in default.
		if (settingUserInfo.getAge() != null
				&& !"".equals(settingUserInfo.getAge())) {
			tempAge = oldAge = settingUserInfo.getAge();
		} else {
			tempAge = oldAge = date;
		}
		tempCity = oldCity = settingUserInfo.getCity();
		tempProvince = oldProvince = settingUserInfo.getProvince();
		if (settingUserInfo.getSecrecy() != null) {
			tempSecrecyShow = oldSecrecy = settingUserInfo.getSecrecy();
		}
		Avatar = oldAvatar;
	}

	/**
	 * Creates the gallery adapter over imageData; the handler refreshes it with
	 * notifyDataSetChanged after imageData changes.
	 */
	private void InitGallery() {
		userImageAdapter = new UserImageAdapter(this, imageData);
		gallery.setAdapter(userImageAdapter);
		gallery.setSelection(0);
		gallery.setOnItemClickListener(onItemClickListener);
	}

	/**
	 * Avatar taps open the image picker; the header buttons save or go back.
	 */
	View.OnClickListener listenerSave = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == avatar_edit.getId()) {
				SelectPhoto();
			}
			if (v.getId() == avater_tips.getId()) {
				SelectPhoto();
			}
			// Save builds a fresh UserInfo from the temp/old pairs. A field whose temp value is
			// null is left unset on ui.
			if (v.getId() == saveBtn.getId()) {
				ui = new UserInfo();
				if (tempnickname != null) {
					if (tempnickname.equals(oldNickName)) {
						ui.setNickname(oldNickName);
					} else {
						ui.setNickname(tempnickname);
					}
				}
				if (tempEmail != null) {
					if (tempEmail.equals(oldEmail)) {
						ui.setEmail(oldEmail);
					} else if (tempEmail != null) {
						ui.setEmail(tempEmail);
					}
				}
				// The avatar comes from the current settingUserInfo, which the crop handlers
				// update when a new avatar is picked.
				if (settingUserInfo != null) {
					oldAvatar = settingUserInfo.getAvatar();
					String hash = settingUserInfo.getAvatarHash();
					ui.setAvatar(oldAvatar);
					ui.setAvatarHash(hash);
				}
				if (tempSex != null) {
					if (tempSex.equals(oldSex)) {
						ui.setSex(oldSex);
					} else {
						ui.setSex(tempSex);
					}
				}
				if (tempSignature != null) {
					if (tempSignature.equals(oldSignature)) {
						ui.setSignature(oldSignature);
					} else {
						ui.setSignature(tempSignature);
					}
				}
				if (tempAge != null) {
					if (tempAge.equals(oldAge)) {
						ui.setAge(oldAge);
					} else {
						ui.setAge(tempAge);
					}
				}
				// City is read from the displayed label. One part means no province, so the
				// province is sent empty and the city comes from tempCity; two parts are province
				// and city. Example: "P  C" splits to [P, C], while "C" gives [C] and an empty
				// province.
				if (tempCity != null) {
					String showCity = textCityShow.getText().toString();
					if (showCity != null && !"".equals(showCity)) {
						String[] citys = showCity.split("  ");
						if (citys.length == 1) {
							if (tempCity.equals(oldCity)) {
								ui.setCity(oldCity);
								ui.setProvince("");
							} else {
								ui.setCity(tempCity);
								ui.setProvince("");
							}
						} else {
							if (citys[0].equals(oldProvince)) {
								ui.setProvince(oldProvince);
							} else {
								ui.setProvince(citys[0]);
							}

							if (citys[1].equals(oldCity)) {
								ui.setCity(oldCity);
							} else {
								ui.setCity(citys[1]);
							}
						}
					}
				}
				if (tempSecrecyShow != null) {
					if (tempSecrecyShow.equals(oldSecrecy)) {
						ui.setSecrecy(oldSecrecy);
					} else {
						ui.setSecrecy(tempSecrecyShow);
					}
				}

				// The server is given the full address jid@server.
				ui.setJid(settingUserInfo.getJid() + '@'
						+ MessagesReceiveService.getserverName());
				ui.setPassword(settingUserInfo.getPassword());
				// Starts as the number of pending photos; each one already in the database is
				// subtracted below.
				addPhotoSize = photoinfoList.size();

				// Nothing is sent unless avatar, nickname, sex and city are all filled.
				if (isCompleteOfSelfInfo(ui)) {
					uploadInfoDialog();
					// 检查本地缓存图片列表中是否已经上传的图片，判断是否上传
					for (int i = 0; i < photoinfoList.size(); i++) {

						PhotoInfo photoInfo = new PhotoInfo();
						photoInfo = photoinfoList.get(i);
						// A pending photo is skipped when the hash of its full-size file matches a
						// stored photo. Otherwise storePhoto sends both files and returns a hash,
						// which is saved with the record.
						String hashTag = MessagesReceiveService.jni
								.calcFileHash(photoInfo.getBigLocalPath());
						boolean exitTag = true;
						for (int j = 0; j < MessagesReceiveService.dbHelpler
								.getPhotos().size(); j++) {
							PhotoInfo dbPhotoInfo = new PhotoInfo();
							dbPhotoInfo = MessagesReceiveService.dbHelpler
									.getPhotos().get(j);
							if (hashTag.equals(dbPhotoInfo.getHash())) {
								exitTag = false;
							}
						}
						if (exitTag) {

							String hash = MessagesReceiveService.jni.storePhoto(
									photoInfo.getBigLocalPath(),
									photoInfo.getLocalPath());
							// The pending photo picked as the first avatar supplies the avatar
							// path and hash of the profile being sent.
							if (StoreAvatarPath
									.equals(photoInfo.getLocalPath())) {
								ui.setAvatar(photoInfo.getLocalPath());
								ui.setAvatarHash(hash);
							}
							photoInfo.setHash(hash);
							MessagesReceiveService.dbHelpler
									.savePhotoInfo(photoInfo);
						} else {
							addPhotoSize--;
						}
					}
					// With no avatar, the first stored photo becomes the avatar.
					if (settingUserInfo.getAvatar() == "") {
						if (MessagesReceiveService.dbHelpler.getPhotos().size() >= 1) {
							PhotoInfo photoInfo = new PhotoInfo();
							photoInfo = MessagesReceiveService.dbHelpler
									.getPhotos().get(0);
							ui.setAvatar(photoInfo.getLocalPath());
							ui.setAvatarHash(photoInfo.getHash());
						}
					}
					// A return of 0 takes the success path; any other value takes the failure
					// path.
					int errcode = MessagesReceiveService.jni.setUserinfo(ui);

					// The final copy lets the background thread use the profile after ui is
					// cleared.
					final UserInfo saveUserInfo = ui;

					ui = null;
					if (errcode == 0) {
						// Settings are written off the main thread. The finish message ends the
						// flow only if addPhotoSize is already 0; otherwise the progress receiver
						// posts it when the last upload reaches 100%.
						new Thread() {
							@Override
							public void run() {
								setting.saveInfoIfNotNull(saveUserInfo);
								myHandler.obtainMessage(UPLOAD_PHOTO_FINSHEND)
										.sendToTarget();
								if (saveUserInfo.getNickname() != null
										&& !saveUserInfo.getNickname().equals(
												"")) {
									MessagesReceiveService.havaNickName = true;
								}
							}
						}.start();
					} else {
						// Code 12 starts a fresh login to the server before the failure toast.
						if (errcode == 12) {
							MessagesReceiveService
									.loginServer(userInfoSetUI.this, false);
						}
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						// Stored photos with an empty hash are deleted by their full-size path.
						for (int k = 0; k < MessagesReceiveService.dbHelpler
								.getPhotos().size(); k++) {
							PhotoInfo info = new PhotoInfo();
							info = MessagesReceiveService.dbHelpler.getPhotos()
									.get(k);
							if (info.getHash().equals("")) {
								MessagesReceiveService.dbHelpler
										.deletePhotoByLocalPath(info
												.getBigLocalPath());
							}
						}
						Toast.makeText(
								userInfoSetUI.this,
								getString(R.string.app_to_set_server_failure),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Log.e("BaseActivity", "Ui.upload fuail..." + ui);
					Toast.makeText(
							userInfoSetUI.this,
							getString(R.string.user_seting_perfect_info),
							Toast.LENGTH_SHORT).show();
				}

			}
			if (v.getId() == BackBtn.getId()) {
				Log.e("BaseActivity", "Ui.upload back...");
				back();
			}
		}
	};

	/**
	 * The add tile opens the camera/gallery choice. A photo opens the preview with index position
	 * + 1, but only when the database holds more than position + 1 photos; otherwise a toast asks
	 * the user to save first. Example: tapping position 0 with 1 stored photo shows the toast,
	 * while with 3 stored photos it opens index 1.
	 */
	MyAdapterView.OnItemClickListener onItemClickListener = new MyAdapterView.OnItemClickListener() {

		public void onItemClick(MyAdapterView<?> parent, View view,
				int position, long id) {

			if (imageData.get(position).get("add").equals("1")) {
				DialogInfo();
			} else {
				Intent intent = new Intent(userInfoSetUI.this,
						PreviewBuddyImagesActivity.class);
				if (MessagesReceiveService.dbHelpler.getPhotos().size() <= position + 1) {
					Toast.makeText(userInfoSetUI.this, "请点击保存，保存照片",
							Toast.LENGTH_SHORT).show();
				} else {
					intent.putExtra("index", position + 1);
					intent.putExtra("user_id", settingUserInfo.getJid());
					startActivity(intent);
				}

			}

		}
	};

	/**
	 * Opens a content picker for any image; the result takes the avatar ("head") crop path.
	 */
	private void SelectPhoto() {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("image/*");
		startActivityForResult(i, USER_HEAD_IMAGES);
	}

	/**
	 * Handles the choice from DialogInfo: 0 captures with the camera and 1 picks from the gallery.
	 * Both end in the gallery-photo crop path.
	 */
	DialogInterface.OnClickListener select = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0: {

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The capture is written to a time-stamped file in the avatar directory. If no
				// directory is available, the camera is not launched.
				File outputFileDir = FileDeskAllocator.allocateAvaterDir(
						userInfoSetUI.this, true,
						MessagesReceiveService.lognName);
				if (outputFileDir != null) {
					tagFile = new File(outputFileDir,
							System.currentTimeMillis() + ".jpg");
					Uri outputFileUri = Uri.fromFile(tagFile);
					imageCramePath = outputFileUri.getPath();

					intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
					startActivityForResult(intent,
							HEAD_IMAGE_TACK_PICTURE);
				}
			}
				break;
			case 1:
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.setType("image/*");
				startActivityForResult(i, USER_IMAGES);
				break;
			default:
				break;
			}
		}
	};

	private void DialogInfo() {
		String[] choices = {
				getString(R.string.selectattach_camera),
				getString(R.string.selectattach_imagebook) };
		AlertDialog dialog = new AlertDialog.Builder(userInfoSetUI.this)
				.setTitle(getString(R.string.uploading_image)).setItems(
						choices, select).create();
		dialog.show();
		// 对话框的返回键
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Backing out with at most one entry in imageData (only the add tile, or nothing)
				// restores the empty-state layout. Returning false lets the dialog still close.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (imageData.size() <= 1) {
						gallery.setVisibility(View.GONE);
						relativeLayoutGallery.setVisibility(View.VISIBLE);
					}
				}
				return false; // 默认返回 false
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {

			// Editor screens report which field changed through the result code, not the request
			// code: 1 is city, 12 is signature and 13 is nickname. A missing bundle ends handling
			// at once.
			switch (resultCode) {
			case 1:
				try {
					Bundle b = data.getExtras();
					if (b != null) {
						String city = b.getString("city");
						tempCity = city;
						textCityShow.setText(tempCity);
						// The city string is province, two spaces, then city. With no separator,
						// citys[1] throws; the catch absorbs it after tempCity and the label have
						// already been updated.
						String[] citys = tempCity.split("  ");
						WLChatRoom wlChatRoom = new WLChatRoom();
						wlChatRoom.setProvice(citys[0]);
						wlChatRoom.setCity(citys[1]);
						application.setWlChatRoom(wlChatRoom);
					} else {
						return;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 12:
				try {
					Bundle b = data.getExtras();
					if (b != null) {
						String signature = b.getString("signature");
						tempSignature = signature;
						textSignatureShow.setText(tempSignature);
					} else {
						return;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case 13:
				try {
					Bundle b = data.getExtras();
					if (b != null) {
						String nickname = b.getString("nickname");
						tempnickname = nickname;
						textNickName.setText(tempnickname);
					}

					else {
						return;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case USER_IMAGES:
				data.getExtras();
				break;
			}
		}
		// A null intent means the pick was cancelled, so the gallery or the empty state is
		// restored from the stored photo count.
		if (requestCode == USER_IMAGES) {
			try {
				if (data == null) {
					if (MessagesReceiveService.dbHelpler.getPhotos().size() <= 1) {
						gallery.setVisibility(View.GONE);
						relativeLayoutGallery.setVisibility(View.VISIBLE);
					} else {
						gallery.setVisibility(View.VISIBLE);
						relativeLayoutGallery.setVisibility(View.GONE);
						gallery.setSelection(0);
					}
					return;
				}
				// The picked content is copied to a time-stamped file in the avatar directory and
				// encoded into fileLocal; the original URI goes to the crop screen.
				Uri uri = data.getData();
				AssetFileDescriptor fd = getContentResolver()
						.openAssetFileDescriptor(uri, "r");
				Log.i("BaseActivity", "original file length" + fd.getLength());
				File fileDir = FileDeskAllocator.allocateAvaterDir(
						userInfoSetUI.this, true,
						MessagesReceiveService.lognName);
				File realFile = new File(fileDir, System.currentTimeMillis()
						+ ".jpg");
				IOOperationUtil.writeToFile(realFile, fd.createInputStream());
				fileLocal = EncodeImageUtil.encodeImage(
						realFile.toString(),
						fileDir.toString(),
						"-1");
				startPhotoZoom(data.getData(), "image");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == USER_HEAD_IMAGES) {
			try {
				if (data == null) {
					if (MessagesReceiveService.dbHelpler.getPhotos().size() <= 1) {
						gallery.setVisibility(View.GONE);
						relativeLayoutGallery.setVisibility(View.VISIBLE);
					} else {
						gallery.setVisibility(View.VISIBLE);
						relativeLayoutGallery.setVisibility(View.GONE);
						gallery.setSelection(0);
					}
					return;
				}
				Uri uri = data.getData();
				AssetFileDescriptor fd = getContentResolver()
						.openAssetFileDescriptor(uri, "r");
				Log.i("BaseActivity", "original file length" + fd.getLength());
				File fileDir = FileDeskAllocator.allocateAvaterDir(
						userInfoSetUI.this, true,
						MessagesReceiveService.lognName);
				File realFile = new File(fileDir, System.currentTimeMillis()
						+ ".jpg");
				IOOperationUtil.writeToFile(realFile, fd.createInputStream());
				fileLocal = EncodeImageUtil.encodeImage(
						realFile.toString(),
						fileDir.toString(),
						"-1");
				startPhotoZoom(data.getData(), "head");
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (requestCode == HEAD_IMAGE_TACK_PICTURE) {
			// Camera capture. imageCramePath is cleared after use, so later results with this code
			// are ignored until a new capture starts.
			if (imageCramePath != null) {
				File fileDir = FileDeskAllocator.allocateAvaterDir(
						userInfoSetUI.this, true,
						MessagesReceiveService.lognName);
				fileLocal = EncodeImageUtil.encodeImage(imageCramePath,
						fileDir.toString(), "-1");
				startPhotoZoom(Uri.fromFile(tagFile), "image");
				imageCramePath = null;
			}
		} else if (requestCode == PHOTORESOULT) {
			Bitmap photo = null;
			Bundle extras = null;
			if (data != null) {
				extras = data.getExtras();
			}
			// The crop returns its bitmap in the "data" extra because startPhotoZoom asks for
			// return-data. No bitmap counts as cancelled and restores the empty state.
			if (extras != null && extras.getParcelable("data") != null) {
				photo = extras.getParcelable("data");
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				photo.compress(Bitmap.CompressFormat.JPEG, 60, stream);
				if (photo != null) {
					// The cropped thumbnail is saved under a new time-stamped name in the avatar
					// directory.
					avatarLocal = FileDeskAllocator.allocateAvaterDir(
							userInfoSetUI.this, true,
							MessagesReceiveService.lognName).toString()
							+ "/" + System.currentTimeMillis() + ".jpg";
				}
				IOOperationUtil.writeToFile(photo, avatarLocal);
				final PhotoInfo photoInfo = new PhotoInfo();
				photoInfo.setBigLocalPath(fileLocal);
				photoInfo.setLocalPath(avatarLocal);
				// Queues the photo only when the encoded full-size path is non-empty and the
				// thumbnail path is set.
				if (!fileLocal.equals("") && avatarLocal != null) {
					photoinfoList.add(photoInfo);
					// If the profile already has an avatar, the photo joins the gallery just
					// before the add tile, or is followed by a new tile if none exists. Example:
					// [p1, add] has size 2, so the photo goes in at 1, giving [p1, new, add].
					// Without an avatar, the photo becomes the pending avatar instead.
					if (!settingUserInfo.getAvatar().equals("")) {
						boolean tagAdd = false;
						int addPosition = imageData.size();
						for (int i = 0; i < imageData.size(); i++) {
							if (imageData.get(i).get("add").equals("1")) {
								tagAdd = true;
							}

						}
						if (tagAdd == false) {
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("localpath", avatarLocal);
							map.put("add", "2");
							imageData.add(addPosition, map);
							HashMap<String, String> mapadd = new HashMap<String, String>();
							mapadd.put("add", "1");
							imageData.add(mapadd);
						} else {
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("localpath", avatarLocal);
							map.put("add", "2");
							imageData.add(addPosition - 1, map);
						}
						myHandler.obtainMessage(UPDATEGALLERY_PHOTO)
								.sendToTarget();
					} else {
						StoreAvatarPath = avatarLocal;
						myHandler.obtainMessage(SAVE_UPDATE_AVATER, photoInfo)
								.sendToTarget();
					}
					// Cleared so the next pick starts without stale paths.
					fileLocal = null;
					avatarLocal = null;
				}
			} else {
				gallery.setVisibility(View.GONE);
				relativeLayoutGallery.setVisibility(View.VISIBLE);
				fileLocal = null;
				avatarLocal = null;
			}
		} else if (requestCode == PHOTOHEADRESOULT) {
			Bitmap photo = null;
			Bundle extras = null;
			if (data != null) {
				extras = data.getExtras();
			}
			// Avatar crop: the thumbnail is queued for upload, marked as the pending avatar and
			// shown at once. settingUserInfo holds the new path, so the save sends it.
			if (extras != null && extras.getParcelable("data") != null) {
				photo = extras.getParcelable("data");
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				photo.compress(Bitmap.CompressFormat.JPEG, 60, stream);
				if (photo != null) {
					avatarLocal = FileDeskAllocator.allocateAvaterDir(
							userInfoSetUI.this, true,
							MessagesReceiveService.lognName).toString()
							+ "/" + System.currentTimeMillis() + ".jpg";
				}
				IOOperationUtil.writeToFile(photo, avatarLocal);
				PhotoInfo photoInfo = new PhotoInfo();
				photoInfo.setBigLocalPath(fileLocal);
				photoInfo.setLocalPath(avatarLocal);
				photoinfoList.add(photoInfo);
				StoreAvatarPath = avatarLocal;
				settingUserInfo.setAvatar(avatarLocal);
				Bitmap SaveAvater = BitmapFactory.decodeFile(photoInfo
						.getLocalPath());
				avatar_edit.setVisibility(View.VISIBLE);
				avater_tips.setVisibility(View.INVISIBLE);
				avatar_edit.setImageBitmap(IOOperationUtil
						.getRoundedCornerBitmap(SaveAvater, this));
				settingUserInfo.setAvatar(photoInfo.getLocalPath());
			}
		}

	}

	/**
	 * Starts the platform crop action for a square 156×156 crop, returned inline as a bitmap. Tag
	 * "image" sends the result to the gallery handler; any other tag sends it to the avatar
	 * handler.
	 */
	public void startPhotoZoom(Uri uri, String tag) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 156);
		intent.putExtra("outputY", 156);
		intent.putExtra("return-data", true);
		if (tag.equals("image")) {
			startActivityForResult(intent, PHOTORESOULT);
		} else {
			startActivityForResult(intent, PHOTOHEADRESOULT);
		}
	}

	/**
	 * The scroll is posted so it runs after pending layout, when the content height is known.
	 */
	public void scrollToBottom() {
		final ScrollView mScrollView = (ScrollView) findViewById(R.id.scrollViewUserSet);
		mScrollView.post(new Runnable() {

			@Override
			public void run() {

				mScrollView.fullScroll(View.FOCUS_DOWN);

			}

		});
	}

	/**
	 * Returns today's year, zero-based month and day of month. Callers add 1 to the month before
	 * comparing it with a formatted month.
	 */
	private int[] getSystemYear() {
		int[] systemDate = new int[3];
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		systemDate[0] = year;
		systemDate[1] = month;
		systemDate[2] = day;
		return systemDate;
	}

	/**
	 * Rejects a birthday on or after today: a later year, a later month this year, or this month
	 * with a day not before today resets the label and tempAge to date. Example: if today is month
	 * index 4, day 10 of year Y, then "Y-05-10" has month 5 = 4 + 1 and day 10 >= 10, so it is
	 * rejected; "Y-05-09" passes.
	 */
	private void updateLabel() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		dateAndTime.getTime();
		String brithdayShow = formatter.format(dateAndTime.getTime());
		String[] arr = brithdayShow.split("-");
		if (Integer.parseInt(arr[0]) > getSystemYear()[0]) {
			Toast.makeText(this,
					getString(R.string.app_can_not_exceed_current_date),
					Toast.LENGTH_SHORT).show();
			textBrithdayShow.setText(date);
			tempAge = date;
		} else if (Integer.parseInt(arr[0]) == getSystemYear()[0]) {
			if (Integer.parseInt(arr[1]) > getSystemYear()[1] + 1) {
				Toast.makeText(this,
						getString(R.string.app_can_not_exceed_current_date),
						Toast.LENGTH_SHORT).show();
				textBrithdayShow.setText(date);
				tempAge = date;
			} else if (Integer.parseInt(arr[1]) == getSystemYear()[1] + 1
					&& Integer.parseInt(arr[2]) >= getSystemYear()[2]) {
				Toast.makeText(this,
						getString(R.string.app_can_not_exceed_current_date),
						Toast.LENGTH_SHORT).show();
				textBrithdayShow.setText(date);
				tempAge = date;
			} else {
				textBrithdayShow.setText(formatter.format(dateAndTime.getTime()));
				tempAge = brithdayShow;
			}
		} else {
			textBrithdayShow.setText(formatter.format(dateAndTime.getTime()));
			tempAge = brithdayShow;
		}
	}

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Nickname and signature both open ContactNickName, told which field to edit by
			// "personinfo" and seeded with the current text. The edited value comes back through
			// the result-code switch in onActivityResult.
			if (v.getId() == avatarNicknameEdit.getId()) {
				// 连接昵称的修改界面
				String nicName = "";
				if (textNickName != null) {
					nicName = textNickName.getText().toString();
				}
				Intent intent = new Intent(userInfoSetUI.this,
						ContactNickName.class);
				intent.putExtra("personinfo", "nickname");
				intent.putExtra("nickname", nicName);
				startActivityForResult(intent, 10);
			} else if (v.getId() == textSignatureShow.getId()) {
				String editSignature = oldSignature;
				if (textSignatureShow != null) {
					editSignature = textSignatureShow.getText().toString();
				}
				Intent intent = new Intent(userInfoSetUI.this,
						ContactNickName.class);
				intent.putExtra("personinfo", "signature");
				intent.putExtra("signature", editSignature);
				startActivityForResult(intent, 9);
			} else if (v.getId() == avatarBrithdayEdit.getId()) {
				// The picker opens at the current birthday, or at a fixed default when tempAge is
				// empty. The month string is one-based, so 1 is subtracted: "Y-03-07" splits to
				// [Y, 03, 07] and opens at month index 2, day 7.
				fmtDateAndTime = DateFormat.getDateTimeInstance();
				dateAndTime = Calendar.getInstance(Locale.CHINA);
				DatePickerDialog.OnDateSetListener d = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						dateAndTime.set(Calendar.YEAR, year);
						dateAndTime.set(Calendar.MONTH, monthOfYear);
						dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);

						updateLabel();
					}
				};
				String[] ss;
				if (tempAge.equals("")) {
					ss = "1990-01-01".split("-");
				} else {
					ss = tempAge.split("-");
				}
				new DatePickerDialog(userInfoSetUI.this, d, Integer
						.parseInt(ss[0]), Integer.parseInt(ss[1]) - 1,
						Integer.parseInt(ss[2])).show();
			} else if (v.getId() == avatarCityEdit.getId()) {
				// 连接城市的修改界面
				Intent intent = new Intent(userInfoSetUI.this,
						SetUserinfoCity.class);
				// The city editor is started with the "romvelocal" flag set; its answer arrives
				// with result code 1.
				intent.putExtra("romvelocal", true);
				startActivityForResult(intent, 6);

			} else if (v.getId() == avatarSexEdit.getId()) {
				// Sex is chosen from R.array.sex with the first item preselected. OK applies
				// positionGender: 0 and 1 set tempSex from the male or female string, update the
				// icon and hide the required hint, while 2 and 3 change nothing.
				AlertDialog dialog = new AlertDialog.Builder(userInfoSetUI.this)
						.setTitle(getString(R.string.informationcenter_gender))
						.setSingleChoiceItems(R.array.sex, 0,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialgoi,
											int whichButton) {
										positionGender = whichButton;
									}
								}).setPositiveButton(
								getString(R.string.app_ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialgoi,
											int whichButton) {
										switch (positionGender) {
										case 0:
											tempSex = getString(R.string.app_male);
											sexImage.setBackgroundResource(R.drawable.male_ico);
											sexRequiredHint
													.setVisibility(View.GONE);
											break;
										case 1:
											tempSex = getString(R.string.app_female);
											sexImage.setBackgroundResource(R.drawable.female_ico);
											sexRequiredHint
													.setVisibility(View.GONE);
											break;
										case 2:
											break;
										case 3:
											break;
										}
									}
								}).setNegativeButton(
								getString(R.string.app_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).create();
				dialog.show();
			} else if (v.getId() == noPicAndAdd.getId()) {
				// The gallery is shown before the choice dialog opens; backing out of the dialog
				// restores the empty state.
				gallery.setVisibility(View.VISIBLE);
				relativeLayoutGallery.setVisibility(View.GONE);
				DialogInfo();
			}
		}
	};

	@Override
	protected void onResume() {
		// Registers the download receiver unless it is still registered from a stop that kept it.
		super.onResume();
		if (!downloadPhotoRegistered) {
			registerDownLoadPhotoSucced(this);
		}
	}

	@Override
	protected void onStop() {
		if (BackFormPreview == false) {
			unregisterDownLoadPhotoSucced(this);
		}
		BackFormPreview = false;
		super.onStop();
	}

	protected void onDestroy() {
		// Removes the three receivers registered in onCreate; the download receiver is handled in
		// onStop.
		super.onDestroy();
		unregisterUpdateInfo(this);
		unregisterReceiver(aboutImageFail);
		unregisterUpLoadingPhotoProgress(this);
	}

	protected void onRestart() {
		super.onRestart();
		// Rebuilds imageData from the database: every photo except the avatar, then one add tile,
		// capped at 7 entries. The avatar is redrawn from the reloaded settings.
		if (TAG_REFRESH) {
			imageData.clear();
			settingUserInfo = setting.getUserInfo();
			myHandler.sendEmptyMessage(UPDATE_AVATER);
			for (int i = 0; i < MessagesReceiveService.dbHelpler.getPhotos()
					.size(); i++) {
				PhotoInfo photoInfo = new PhotoInfo();
				photoInfo = MessagesReceiveService.dbHelpler.getPhotos().get(i);
				if (!settingUserInfo.getAvatarHash().equals(
						photoInfo.getHash())) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("hash", photoInfo.getHash());
					map.put("localpath", photoInfo.getLocalPath());
					map.put("add", "2");
					imageData.add(map);
				}
			}

			HashMap<String, String> mapadd = new HashMap<String, String>();
			mapadd.put("add", "1");
			imageData.add(mapadd);
			if (imageData.size() == 8) {
				imageData.remove(7);
			}
			myHandler.obtainMessage(DOWNLOAD_PHOTO_SUCCED).sendToTarget();
			TAG_REFRESH = false;

		}
	}

	/**
	 * Runs view updates on the main thread for messages from broadcasts, the save thread and the
	 * pick flow.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case RECEIVE_SELFINFO:
				updateSetting();
				break;

			case ABOUT_IMAGE_FAIL:
				Toast.makeText(userInfoSetUI.this, "上传照片失败",
						Toast.LENGTH_LONG).show();
				break;

			case Store_AVATER:
				// Takes the profile carrying the downloaded avatar, draws the avatar and persists
				// the profile.
				settingUserInfo = (UserInfo) msg.obj;
				Bitmap StroeAvater = BitmapFactory.decodeFile(settingUserInfo
						.getAvatar());
				avatar_edit.setVisibility(View.VISIBLE);
				avater_tips.setVisibility(View.GONE);
				avatar_edit.setImageBitmap(IOOperationUtil
						.getRoundedCornerBitmap(StroeAvater, userInfoSetUI.this));
				setting.saveInfoIfNotNull(settingUserInfo);

				break;
			case DOWNLOAD_PHOTO_SUCCED:
				// Returns to the first item and redraws after imageData changed.
				gallery.setSelection(0);
				userImageAdapter.notifyDataSetChanged();
				break;
			case UPLOAD_PHOTO_FINSHEND:
				// Posted by the save thread and the progress receiver, but acts only once no
				// uploads remain. It then resends the saved profile, reports success and leaves
				// the screen, opening the main tabs when the screen came from a notification.
				if (addPhotoSize == 0) {

					UserInfo userInfo = new UserInfo();
					userInfo = setting.getUserInfo();

					MessagesReceiveService.jni.setUserinfo(userInfo);
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					Toast.makeText(userInfoSetUI.this,
							getString(R.string.app_set_server_success),
							Toast.LENGTH_SHORT).show();
					if (comeFrom == FROM_NotificationSender) {
						Intent intent = new Intent(userInfoSetUI.this,
								MainTabUI.class);
						startActivity(intent);
					} else {
						back();
					}

				}

				break;
			case UPDATE_AVATER:
				// With an empty avatar path and at least one stored photo, the first stored photo
				// becomes the avatar, is sent to the server and saved locally, and the first
				// gallery entry is removed. With no photos the tip image is shown instead.
				// Otherwise the stored avatar file is drawn.
				if (settingUserInfo != null && settingUserInfo.getAvatar() != null
						&& settingUserInfo.getAvatar().equals("")) {
					UserInfo ui = new UserInfo();
					ui = setting.getUserInfo();
					if (MessagesReceiveService.dbHelpler.getPhotos().size() >= 1) {
						PhotoInfo photoInfo = new PhotoInfo();
						photoInfo = MessagesReceiveService.dbHelpler
								.getPhotos().get(0);
						ui.setAvatar(photoInfo.getLocalPath());
						ui.setAvatarHash(photoInfo.getHash());
						MessagesReceiveService.jni.setUserinfo(ui);
						setting.saveInfoIfNotNull(ui);
						Bitmap avatarBitmap = BitmapFactory
								.decodeFile(photoInfo.getLocalPath());
						avater_tips.setVisibility(View.GONE);
						avatar_edit.setVisibility(View.VISIBLE);
						avatar_edit
								.setImageBitmap(IOOperationUtil
										.getRoundedCornerBitmap(avatarBitmap,
												userInfoSetUI.this));
						avatarURL = null;
						imageData.remove(0);
						myHandler.obtainMessage(DOWNLOAD_PHOTO_SUCCED)
								.sendToTarget();
					} else {
						avater_tips.setVisibility(View.VISIBLE);
						avatar_edit.setVisibility(View.GONE);
					}

				} else {
					Bitmap avatarBitmap = BitmapFactory
							.decodeFile(settingUserInfo.getAvatar());
					avater_tips.setVisibility(View.GONE);
					avatar_edit.setVisibility(View.VISIBLE);
					avatar_edit.setImageBitmap(IOOperationUtil
							.getRoundedCornerBitmap(avatarBitmap,
									userInfoSetUI.this));
					avatarURL = null;
				}

				break;
			case UPLOADING_SETAVATER:
				InitGallery();
				break;
			case SAVE_UPDATE_AVATER:
				// Shows a newly picked first avatar before it is uploaded; settingUserInfo holds
				// its path, so the save sends it.
				PhotoInfo photoInfo = (PhotoInfo) msg.obj;
				Bitmap SaveAvater = BitmapFactory.decodeFile(photoInfo
						.getLocalPath());
				avatar_edit.setVisibility(View.VISIBLE);
				avater_tips.setVisibility(View.INVISIBLE);
				avatar_edit.setImageBitmap(IOOperationUtil
						.getRoundedCornerBitmap(SaveAvater, userInfoSetUI.this));
				settingUserInfo.setAvatar(photoInfo.getLocalPath());
				break;
			case UPDATEGALLERY_PHOTO:
				// Scrolls so the newest photos stay in view: sizes 5 to 8 select items 1 to 4.
				// Size 8 also drops index 7 to keep the 7-entry cap.
				gallery.setSelection(0);
				switch (imageData.size()) {
				case 5:
					gallery.setSelection(1);
					break;
				case 6:
					gallery.setSelection(2);
					break;
				case 7:
					gallery.setSelection(3);
					break;
				case 8:
					gallery.setSelection(4);
					imageData.remove(7);
					break;
				}
				userImageAdapter.notifyDataSetChanged();

				break;
			}
		}
	};

	/**
	 * A profile-updated broadcast re-runs updateSetting through the handler.
	 */
	private BroadcastReceiver createUpdateInfo = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			myHandler.obtainMessage(RECEIVE_SELFINFO).sendToTarget();
		}
	};

	/**
	 * Acts only on error codes 13 and 100. Each dismisses the progress dialog, deletes the photo
	 * record by its hash and shows its own failure message; other codes are ignored.
	 */
	private BroadcastReceiver aboutImageFail = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int error = intent.getIntExtra("error", -1);
			String filehash = intent.getStringExtra("filehash");
			String filepath = intent.getStringExtra("filepath");
			if (error == 13) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				MessagesReceiveService.dbHelpler.deletePhotoByHash(filehash);
				Toast.makeText(userInfoSetUI.this, getString(R.string.store_fail_jx), Toast.LENGTH_SHORT).show();
			} else if (error == 100) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				MessagesReceiveService.dbHelpler.deletePhotoByHash(filehash);
				Toast.makeText(userInfoSetUI.this, getString(R.string.store_fail_cs), Toast.LENGTH_SHORT).show();
			}
		}

	};
	/**
	 * A downloaded photo whose hash differs from the avatar's joins the gallery before the add
	 * tile, adding the tile if missing, under the 7-entry cap. The avatar's own photo updates
	 * settingUserInfo and is drawn through Store_AVATER.
	 */
	private BroadcastReceiver DownloadPhotoSucced = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			HashMap<String, String> map = new HashMap<String, String>();
			String PhotoHash = intent.getStringExtra("photohash");
			String LocalPath = intent.getStringExtra("localpath");

			if (!settingUserInfo.getAvatarHash().equals(PhotoHash)) {
				boolean tagAdd = false;
				int addPosition = imageData.size();
				for (int i = 0; i < imageData.size(); i++) {
					if (imageData.get(i).get("add").equals("1")) {
						tagAdd = true;
					}

				}
				map.put("hash", PhotoHash);
				map.put("localpath", LocalPath);
				map.put("add", "2");
				if (tagAdd == false) {
					imageData.add(addPosition, map);
					HashMap<String, String> mapadd = new HashMap<String, String>();
					mapadd.put("add", "1");
					imageData.add(mapadd);
				} else {
					imageData.add(addPosition - 1, map);
				}
				if (imageData.size() == 8) {
					imageData.remove(7);
				}
				myHandler.obtainMessage(DOWNLOAD_PHOTO_SUCCED).sendToTarget();
			} else {
				settingUserInfo.setAvatarHash(PhotoHash);
				settingUserInfo.setAvatar(LocalPath);
				myHandler.obtainMessage(Store_AVATER, settingUserInfo)
						.sendToTarget();
			}
		}
	};
	/**
	 * Counts down pending uploads when a progress broadcast reads exactly "100.00%". With two
	 * pending photos, the first completion sets addPhotoSize to 1 and removes index 1. The second
	 * sets it to 0, removes index 0, clears the list and posts the finish message.
	 */
	private BroadcastReceiver UploadingPhotoProgress = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String progressValue = intent.getStringExtra("progress");
			String localpath = intent.getStringExtra("filepath");
			String size = intent.getStringExtra("fileSize");
			if (progressValue.equals("100.00%")) {

				if (addPhotoSize != 0) {
					addPhotoSize--;
				}
				photoinfoList.remove(addPhotoSize);
				if (addPhotoSize == 0) {
					photoinfoList.clear();
					myHandler.sendEmptyMessage(UPLOAD_PHOTO_FINSHEND);
				}
				// In both branches the stored size is updated by the uploaded file's local path.
				if (StoreAvatarPath.equals(localpath)) {
					MessagesReceiveService.dbHelpler.updateSphotoSizeByLocalPath(size,localpath);
				} else {
					MessagesReceiveService.dbHelpler.updateSphotoSizeByLocalPath(size,localpath);
				}
			}
		}
	};

	private void registerUpdateInfo(Context context) {
		try {
			IntentFilter filter = new IntentFilter(
					"com.blaze.receiveselfinfo");
			registerAppReceiver(context, createUpdateInfo, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void registerAboutImageFail(Context context) {
		try {
			IntentFilter filter = new IntentFilter(
					"com.blazevedio.USERIAMGE.FAIL");
			registerAppReceiver(context, aboutImageFail, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterUpdateInfo(Context context) {
		context.unregisterReceiver(createUpdateInfo);
	}

	private void registerDownLoadPhotoSucced(Context context) {
		IntentFilter filter = new IntentFilter(
				"com.blaze.receiverPhotosucced");
		registerAppReceiver(context, DownloadPhotoSucced, filter);
		downloadPhotoRegistered = true;
	}

	private void unregisterDownLoadPhotoSucced(Context context) {
		context.unregisterReceiver(DownloadPhotoSucced);
		downloadPhotoRegistered = false;
	}

	private void registerUploadingPhotoProgress(Context context) {
		IntentFilter filter = new IntentFilter(
				"com.blazevedio.upload_progress");
		registerAppReceiver(context, UploadingPhotoProgress, filter);
	}

	/**
	 * Every receiver here registers through the service's helper.
	 */
	private static void registerAppReceiver(Context context,
			BroadcastReceiver receiver, IntentFilter filter) {
		MessagesReceiveService.registerAppReceiver(context, receiver, filter);
	}

	private void unregisterUpLoadingPhotoProgress(Context context) {
		context.unregisterReceiver(UploadingPhotoProgress);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// From the service origin the back key is consumed without leaving; other keys and origins
		// get default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && comeFrom == FROM_service) {
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

	/**
	 * Returns the external storage root only when it is mounted and writable, otherwise null.
	 */
	private static String getExternalStoragePath() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (Environment.getExternalStorageDirectory().canWrite()) {
				File userDir = new File(Environment
						.getExternalStorageDirectory().getPath());
				return userDir.getPath();
			}
		}
		return null;
	}

	/**
	 * Shows a progress dialog for the save. Back dismisses it, aborts each pending store by its
	 * full-size path and deletes the matching database rows, then returns false so default key
	 * handling continues.
	 */
	private void uploadInfoDialog() {
		progressDialog = ProgressDialog.show(this, "",
				getString(R.string.userinfosetui_upload));
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (progressDialog != null) {
						progressDialog.dismiss();

						for (int i = 0; i < photoinfoList.size(); i++) {
							PhotoInfo info = new PhotoInfo();
							info = photoinfoList.get(i);
							MessagesReceiveService.jni
									.abortStorePhoto(info.getBigLocalPath());
							MessagesReceiveService.dbHelpler
									.deletePhotoByLocalPath(info
											.getBigLocalPath());
						}
					}
				}
				return false;
			}
		});

	}

	/**
	 * Checks avatar, nickname, sex and city in that order; any null or empty one makes the result
	 * false, as does a null info. Email, age and signature are not checked.
	 */
	public boolean isCompleteOfSelfInfo(UserInfo info) {
		boolean isComplete = true;
		UserInfo userInfo = info;
		if (userInfo == null) {
			isComplete = false;
		} else {
			if (userInfo.getAvatar() == null
					|| userInfo.getAvatar().equals("")) {
				isComplete = false;
			} else if (userInfo.getNickname() == null
					|| userInfo.getNickname().equals("")) {
				isComplete = false;
			} else if (userInfo.getSex() == null
					|| userInfo.getSex().equals("")) {
				isComplete = false;
			} else if (userInfo.getCity() == null
					|| userInfo.getCity().equals("")) {
				isComplete = false;
			}
		}
		return isComplete;
	}

}
