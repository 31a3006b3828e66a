/*
 * Lists chat rooms: eight built-in entries whose type equals their index, followed by the rooms
 * stored in the database as joined, with type 8. onResume rebuilds the list every time. A tap
 * opens ChatRoomUI with province and city extras chosen by type, while types 0 and 6 do nothing. A
 * long press on a joined room offers to delete it from both the list and the database.
 */
package com.calvotec.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.calvotec.android.R;
import com.calvotec.android.adapter.WeiLiao_ChatRoomAdapter;
import com.calvotec.android.domain.ChatRoom;
import com.calvotec.android.domain.UserInfo;
import com.calvotec.android.domain.WLChatRoom;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.storage.DBPersistentHelper;
import com.calvotec.android.storage.SPSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 *聊天室界面
 *
 */
public class WeiLiaoChatRoom extends BaseActivity{
	private ListView listView;//聊天室列表
	private WeiLiao_ChatRoomAdapter adapter;
	/**
	 * Shared with the adapter. Positions 0 to 7 hold built-in rooms and positions from 8 on hold
	 * joined rooms.
	 */
	private List<WLChatRoom> listViewData;//数据源
	private Button backBtn;
	protected SPSetting setting;
	private UserInfo settingUserInfo;
	private WLChatRoom wlChatRoom;
	private MyApplication application;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.weiliao_chatroom);
		initView();
	}
	
	private void initView(){
		listView =(ListView)this.findViewById(R.id.wl_chatroom_lv);
		backBtn =(Button)this.findViewById(R.id.back_bt);
		backBtn.setVisibility(View.VISIBLE);
		listViewData=new ArrayList<WLChatRoom>();
		setting=new SPSetting(this);
		settingUserInfo=setting.getUserInfo();
		application = (MyApplication)getApplication();
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				back();
			}
		});
		adapter = new WeiLiao_ChatRoomAdapter(this, listViewData);
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(onClickLong);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Types 0 and 6 get no city in initdata and ignore taps.
				if(listViewData.get(arg2).getType()!=0&&listViewData.get(arg2).getType()!=6){
					String provice = "";
					String city = "";
					Intent intent = new Intent(WeiLiaoChatRoom.this,ChatRoomUI.class);
					// For city chat, the location comes from the application's WlChatRoom when it
					// has a province or city. Otherwise it comes from the saved user info, so a
					// user in "Sichuan"/"Chengdu" with no WlChatRoom gets those two values. Only
					// this type sets show_view.
					if(listViewData.get(arg2).getType() == 7) {
						wlChatRoom = application.getWlChatRoom();
						if(wlChatRoom == null
								|| (wlChatRoom.getProvice()==null&&wlChatRoom.getCity()==null)){
							if(settingUserInfo.getProvince()!=null) {
								provice = settingUserInfo.getProvince();
								city = settingUserInfo.getCity();
							}
						} else {
							provice = wlChatRoom.getProvice();
							city = wlChatRoom.getCity();
						}
						intent.putExtra("show_view", true);
					} else if(listViewData.get(arg2).getType()==8) {
						provice = listViewData.get(arg2).getProvice();
						city = listViewData.get(arg2).getCity();
					} else {
						city = listViewData.get(arg2).getCity();
					}
					intent.putExtra("isback", true);
					intent.putExtra("provice", provice);
					intent.putExtra("city", city);
					intent.putExtra("gallerystatu",true);
					// The screen title repeats the city value.
					intent.putExtra("screenName", city);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Creates the database helper from lognName when the service has not created one. Each joined
	 * room is then appended as type 8, and its entity JID is kept as the room name for later
	 * deletion.
	 */
	private void initDBOdata(){
		 if(MessagesReceiveService.dbHelpler == null)
		 MessagesReceiveService.dbHelpler = new DBPersistentHelper(this,MessagesReceiveService.lognName);
		 if(MessagesReceiveService.dbHelpler.findAddChatRoom() != null) {
		 for(int i = 0; i<MessagesReceiveService.dbHelpler.findAddChatRoom().size();i++){//加入数据库数据
			 ChatRoom temp = MessagesReceiveService.dbHelpler.findAddChatRoom().get(i);
			 WLChatRoom wlChatRoom = new WLChatRoom();
			 wlChatRoom.setRoomName(temp.getEntityJID());
			 wlChatRoom.setCity(temp.getCity());
			 wlChatRoom.setProvice(temp.getProvince());
			 wlChatRoom.setType(8);
			 listViewData.add(wlChatRoom);
		 }
		 }
	}
	
	private void initdata(){
		// Exactly eight entries are built. The long-press check on position 8 depends on this
		// count.
		for (int i = 0; i < 8; i++) {
			WLChatRoom wlChatRoom = new WLChatRoom();
			if(i == 0){
			}else if(i == 1){
				wlChatRoom.setCity(getString(R.string.room_talk_stock));
			}else if(i == 2){
				wlChatRoom.setCity(getString(R.string.room_talk_music));
			}else if(i == 3){
				wlChatRoom.setCity(getString(R.string.room_talk_moive));
			}else if(i == 4){
				wlChatRoom.setCity(getString(R.string.room_talk_start));
			}else if(i == 5){
				wlChatRoom.setCity(getString(R.string.room_talk_school));
			}else if(i == 6){
			}else if(i == 7){
				wlChatRoom.setCity(getString(R.string.cityChatting));
			}
			wlChatRoom.setType(i);
			listViewData.add(wlChatRoom);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The list is cleared before rebuilding, so rooms joined or deleted elsewhere show up and
		// entries are not added twice.
		listViewData.clear();
		initdata();
		initDBOdata();
		adapter.notifyDataSetChanged();
	}
	
		// 长按已加入的聊天室，确认后删除
		private AdapterView.OnItemLongClickListener  onClickLong =new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int arg2, long arg3) {
				// Built-in rooms return false without showing a dialog.
				if(arg2 < 8) {
				}else{
				final int position =arg2 ;
				// The JID is captured now so the confirm button deletes the right room from the
				// database.
				final String roomJid = listViewData.get(arg2).getRoomName();
				final AlertDialog isExit = new AlertDialog.Builder(
						WeiLiaoChatRoom.this)
						.create();
				// The title joins province, city and the chat room label.
				isExit.setTitle(listViewData.get(position).getProvice()+listViewData.get(position).getCity()+getString(R.string.chatroom_liaotianshi));
				isExit.setMessage(getString(R.string.chatroom_delete));
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// Confirming removes the row from both the list and the database, then
						// refreshes the adapter.
						case AlertDialog.BUTTON1:// "确认"按钮删除聊天室
							listViewData.remove(position);
							MessagesReceiveService.dbHelpler.deleteRoom(roomJid);
							adapter.notifyDataSetChanged();
							break;
						case AlertDialog.BUTTON2:// "取消"第二个按钮取消对话框
							isExit.cancel();
							break;
						default:
							break;
						}
					}
				};
				isExit.setButton(getString(R.string.app_ok), listener);
				isExit.setButton2(getString(R.string.app_cancel), listener);
				isExit.show();
				return true;
				}
				return false;
			}
		};
		
	}
