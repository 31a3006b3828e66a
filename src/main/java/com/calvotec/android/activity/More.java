/*
 * Shows the user's nickname, signature and avatar, read from stored settings on every resume, and
 * sends taps on five controls to other screens. Before it opens the city-friends screen, it asks
 * ChatGroupClient to join a chat group. The group comes from the app-wide WLChatRoom in
 * MyApplication; failing that, from the user's province and city; failing that, a nationwide room,
 * which it then stores back into MyApplication for later taps.
 */
package com.calvotec.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvotec.android.R;
import com.calvotec.android.domain.UserInfo;
import com.calvotec.android.domain.WLChatRoom;
import com.calvotec.android.sms.groupchat.ChatGroupClient;
import com.calvotec.android.storage.SPSetting;
import com.calvotec.android.util.IOOperationUtil;

import java.io.File;

public class More extends BaseActivity implements View.OnClickListener {
	private ImageView enterSet;
	private TextView titleText, nickName, intro;
	private ImageView chatRoom, cityMate, stockPush, avatar;
	private LinearLayout enterInfo;
	private UserInfo settingUserInfo;
	private ChatGroupClient client;
	private MyApplication application;
	private WLChatRoom wlChatRoom;
	private String avatarURL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		avatar = (ImageView) findViewById(R.id.person_image_show);
		nickName = (TextView) findViewById(R.id.text_nick_name_show);
		intro = (TextView) findViewById(R.id.text_signature_show);
		titleText = (TextView) findViewById(R.id.title_text);
		enterInfo = (LinearLayout) findViewById(R.id.enter_info);
		chatRoom = (ImageView) findViewById(R.id.find_chatroom_ib);
		cityMate = (ImageView) findViewById(R.id.find_cityFriend_ib);
		stockPush = (ImageView) findViewById(R.id.find_stock_push_ib);
		enterSet = (ImageView) findViewById(R.id.enterset_bt);
		titleText.setText(getString(R.string.more));
		settingUserInfo = setting.getUserInfo();
		client = new ChatGroupClient(this);
		setting = new SPSetting(this);
		settingUserInfo = setting.getUserInfo();
		application = (MyApplication) getApplication();
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The info is reloaded here rather than only in onCreate, so edits made on the screens
		// this one opens show up on return.
		settingUserInfo = setting.getUserInfo();
		initView();
	}

	private void init() {
		initOnclickListener();
	}

	private void initOnclickListener() {
		enterInfo.setOnClickListener(this);
		chatRoom.setOnClickListener(this);
		cityMate.setOnClickListener(this);
		stockPush.setOnClickListener(this);
		enterSet.setOnClickListener(this);
	}

	private void initView() {
		// An empty or null nickname leaves the view's existing text unchanged, while an empty
		// signature falls back to the prompt string below.
		if (settingUserInfo.getNickname() != null
				&& !settingUserInfo.getNickname().equals("")) {
			nickName.setText(settingUserInfo.getNickname());
		}

		if (settingUserInfo.getSignature() != null
				&& !settingUserInfo.getSignature().equals("")) {
			intro.setText(settingUserInfo.getSignature());
		} else {
			intro.setText(getString(R.string.writesignature));
		}

		// The avatar value is treated as a local file path. It is decoded only when that file
		// exists; otherwise the image view keeps whatever it showed before.
		avatarURL = settingUserInfo.getAvatar();
		if (avatarURL != null && !avatarURL.equals("")) {
			if(new File(avatarURL).exists()){
				Bitmap drawable = BitmapFactory.decodeFile(avatarURL);
				avatar.setImageBitmap(IOOperationUtil.getRoundedCornerBitmap(drawable, this));
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.enterset_bt:
			Intent intentSet = new Intent(More.this, SettingChooseUI.class);
			startActivity(intentSet);
			break;
		case R.id.enter_info:
			Intent intent = new Intent(More.this, userInfoSetUI.class);
			startActivity(intent);
			break;
		case R.id.find_chatroom_ib:
			Intent intentRoom = new Intent(More.this, WeiLiaoChatRoom.class);
			startActivity(intentRoom);
			break;
		case R.id.find_cityFriend_ib:
			Intent intentCity = new Intent(More.this,
					CityFriendsActivity.class);
			// This flag starts the city-friends activity as a new task.
			intentCity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// This defaults to false and is switched to true only in the nationwide fallback,
			// where no province or city was known.
			intentCity.putExtra("first_nocity", false);
			wlChatRoom = application.getWlChatRoom();
			// A fresh room object is made so the nationwide branch has something to fill in and
			// store in the application.
			if (wlChatRoom == null) {
				wlChatRoom = new WLChatRoom();
			}

			// A province or a city on its own is enough to join with the stored pair, even if the
			// other one is null.
			if (wlChatRoom != null
					&& (wlChatRoom.getProvice() != null || wlChatRoom.getCity() != null)) {
				client.requestJoinChatRoomChatGroup(wlChatRoom.getProvice(),
						wlChatRoom.getCity());
			} else {
				// no province and city known: join the nationwide room
				if ((settingUserInfo.getProvince() == null && settingUserInfo
						.getCity() == null)
						|| ("".equals(settingUserInfo.getProvince()) && ""
								.equals(settingUserInfo.getCity()))) {
					client.requestJoinChatRoomChatGroup("",
							getString(R.string.app_lookout_nationwidet));
					// Storing the nationwide name as the city means the next tap finds a non-null
					// city at the check above and joins that room directly.
					wlChatRoom.setCity(getString(R.string.app_lookout_nationwidet));
					application.setWlChatRoom(wlChatRoom);
					intentCity.putExtra("first_nocity", true);
				} else {
					client.requestJoinChatRoomChatGroup(
							settingUserInfo.getProvince(),
							settingUserInfo.getCity());
				}
			}
			// The activity starts right after the join request is issued; nothing here waits for
			// the join to finish.
			startActivity(intentCity);
			break;
		case R.id.find_stock_push_ib:
			Intent intentStock = new Intent(More.this, WeiStockMarket.class);
			startActivity(intentStock);
			break;
		default:
			break;
		}
	}
}
