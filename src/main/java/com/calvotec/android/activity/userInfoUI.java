/*
 * Shows one user's profile, chosen by the "userjid" extra, and offers the actions that fit how
 * that user relates to the account. onCreate reads the stored contact from the service database,
 * fills the profile fields through setShow, and builds one of six button layouts through
 * setShowScreen. setShowScreen asks checkJidFrom for a case number from 0 to 5, worked out from
 * the "userFrom" extra, the stored contact state, pending invitations and the blacklist. Receivers
 * registered in onCreate and unregistered in onDestroy pass friend-added, friend-removed,
 * contact-refreshed and photo-downloaded events to myHandler, which updates the screen on the main
 * thread. The photo gallery is backed by imageData, which both initImages and the download
 * receiver append to.
 */
package com.calvotec.android.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvotec.android.R;
import com.calvotec.android.adapter.UserImageAdapter;
import com.calvotec.android.domain.Contact;
import com.calvotec.android.domain.Equipment;
import com.calvotec.android.domain.PhotoInfo;
import com.calvotec.android.gallery.MyAdapterView;
import com.calvotec.android.gallery.MyGallery;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.util.CheckPhone;
import com.calvotec.android.util.DialogShowingHelper;
import com.calvotec.android.util.IOOperationUtil;
import com.calvotec.android.util.InviteState;
import com.calvotec.android.util.LocalIpAddress;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 本类是用来显示及其联系人信息
 * 
 * @category 陌生人，好友及非好友信息显示
 * 
 *           存在对应的视图
 */
public class userInfoUI extends BaseActivity {
	
	/**
	 * Buttons of the inline action rows. Which of them get looked up and wired depends on the case
	 * setShowScreen takes, so in any one layout only some of them are assigned.
	 */
	private Button buttonVoice,button,black,remove,button_delete_3,button_addblack_3,app_dial,
	button_add_5,button_addblack_5,button_black_6,button_cancle;
	/**
	 * Action rows in the layout; each setShowScreen case hides some of them and shows others.
	 */
	private View viewFriend,viewNotFriend,viewNothing,viewFriend_3,viewFriend_5,viewBlack_6;
	
	/**
	 * dailogBtn and dailogBtn1 take turns being visible as the open and close toggles of
	 * dailogLinearLayout. headImageView is assigned only by setShow, so initGallery can attach the
	 * avatar click only when setShow ran first in onCreate, that is when the contact was found
	 * locally.
	 */
	private ImageView dailogBtn,dailogBtn1,headImageView;
	private LinearLayout dailogLinearLayout;
	/**
	 * Buttons inside the drop-down panel. setShowScreen decides which of them are shown and which
	 * panel listener handles them.
	 */
	private Button addBuddyBtn,delectBuddyBtn,addBalckBtn,cancleBtn,removeBlackBtn;
	private ImageView imageView, systemImageView;
	
	/**
	 * The "what" codes for myHandler. Receivers and actions post one of these, and handleMessage
	 * does the matching database and UI work on the main thread.
	 */
	private static final int DELETE_FRIEND_SUCCESS = 1004;
	private static final int ADD_FRIEND_SUCCESS = 1005;
	private static final int DOWNLOAD_PHOTO_SUCCED = 1006;
	protected static final int CONTACT_ADDED_INFOMATION = 1020;
	private Button blackNotFriend,blackNotFriendNotDbAcept,blackNotFriendNotRef,buttonNotVoice,
	buttonNotFriend,buttonNotAddFriend;
	/**
	 * JID of the shown user, taken from the "userjid" extra. Database lookups, server calls and
	 * the receivers' jid checks all compare against it.
	 */
	private String userjid; 
	/**
	 * ContactInfo is the stored contact row, or null when the user is not kept locally.
	 * contactInfoFriend only needs to be non-null; setShow uses it to decide whether an age with
	 * secrecy "2" may be shown.
	 */
	private Contact ContactInfo,contactInfoFriend;
	private MyApplication application;
	/**
	 * Source tag from the "userFrom" extra. checkJidFrom reads the extra only while this is still
	 * null, and setRefuse overwrites it for a moment around posting its message.
	 */
	String userFrom;
	/**
	 * Local list of blacklisted contacts. setBlack appends to it, and the blacklist-removal dialog
	 * reloads it from the database.
	 */
	private List<Contact> blackList = new ArrayList<Contact>();
	private List<PhotoInfo> photoInfos = new ArrayList<PhotoInfo>();
	/**
	 * Last Contact delivered through CONTACT_ADDED_INFOMATION. setTalk and setVoice take their
	 * extras from it when ContactInfo is null.
	 */
	Contact contact = null;
	/**
	 * Local file path of the avatar, set by setShow. The avatar click uses it for a head-only
	 * preview when the user has no album photos.
	 */
	private String avatarURL;

	private LinearLayout galleryLayout;				  // 用户相册LinearLayout
	private MyGallery gridView;                                   // 用户相册内容加载
	private UserImageAdapter userImageAdapter;          // gridView 显示适配器
	/**
	 * Backing list of the gallery adapter. Each entry has the keys "hash", "localpath" and "add"
	 * set to "2". Because the adapter holds this same list, an append shows up only after a
	 * DOWNLOAD_PHOTO_SUCCED message calls notifyDataSetChanged.
	 */
	List<HashMap<String, String>> imageData = new ArrayList<HashMap<String, String>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call below, or those lookups find
		// nothing.
		setContentView(R.layout.userinfo);
	
		findViewById(R.id.back_bt).setVisibility(View.VISIBLE);

		dailogBtn = (ImageView)findViewById(R.id.liebiao);
		dailogBtn1 = (ImageView)findViewById(R.id.liebiao_1);
		dailogLinearLayout = ((LinearLayout)findViewById(R.id.userinfo_dailog_ll));

		((TextView)findViewById(R.id.title_text)).setText(getString(R.string.app_userinfo_infomation));
		
		// The JID extra is required. The stored contact and its friend row are both looked up by
		// it straight away.
		userjid = getIntent().getExtras().getString("userjid");
		ContactInfo = MessagesReceiveService.dbHelpler.findContact(userjid);
		contactInfoFriend = MessagesReceiveService.dbHelpler.findContactIsFriend(userjid);
		application = (MyApplication)getApplication();

		// The four receivers are registered here and unregistered in onDestroy, so they stay
		// active for the whole life of the activity.
		searchContactPerson(this);
		removeContactPerson(this);
		addContactPerson(this);
		registerDownLoadPhotoSucced(this);
		
		// When a stored row exists, the profile, layout and account number come from it. Otherwise
		// the layout is built from the raw JID, and the number is cut from the JID and masked as
		// needed.
		if(ContactInfo != null){
			setShow(ContactInfo);
			setShowScreen(userjid);
			// getScreenNum decides from the contact row which form of the account number to
			// display.
			String showNum = CheckPhone.getScreenNum(ContactInfo);
			((TextView)findViewById(R.id.text_acount_show)).setText(showNum);
		} else if(getIntent() == null || "".equals(getIntent())){
			return;
		}else {
			// 本地没有存储联系人的信息，就从服务器获得
			String phone = getIntent().getStringExtra("userjid");
			
			setShowScreen(phone);
			if(null != phone){
				String phoneNumbers = phone;
				// The domain part is removed before the phone check, e.g. "13812345678@host"
				// becomes "13812345678".
				int index = phone.indexOf("@");  
				if(index != -1) phoneNumbers = phone.substring(0, index);
				CheckPhone checkPhone = new CheckPhone(this);
				boolean isPhone = checkPhone.isPhoneContact(phoneNumbers);
				// An 11-character number that is not in the phone's contacts is masked. The first
				// three and the last four characters are kept, so "13812345678" is shown as
				// "138****5678". Other numbers are shown in full.
				if (!isPhone && phoneNumbers.length() == 11) {
					String showNumber = phone.substring(0, 3) + "****" + phone.substring(7, 11);
					((TextView)findViewById(R.id.text_acount_show)).setText(showNumber);
				} else {
					((TextView)findViewById(R.id.text_acount_show)).setText(phoneNumbers);
				}
			}		
		} 
		// A return value of 12 from getUserInfo leads to loginServer(this, false). Other service
		// calls in this class are checked the same way.
		if(MessagesReceiveService.getUserInfo(userjid, ContactInfo) == 12)
			MessagesReceiveService.loginServer(this, false);
		
		// initGallery must run before initImages. initImages touches galleryLayout and posts
		// DOWNLOAD_PHOTO_SUCCED, which calls notifyDataSetChanged on the adapter that initGallery
		// creates.
		LieBiaoAction();
		initGallery();  // 初始化相册界面
		initImages();   // 初始化图片信息
		
		}
	
	/**
	 * 下拉框事件处理
	 */
	private void LieBiaoAction(){
		// Opening the panel swaps the toggle icons. dailogBtn1 then shows and closes the panel
		// again, so exactly one of the two icons is visible after either click.
		dailogBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dailogLinearLayout.setVisibility(View.VISIBLE);
				dailogBtn1.setVisibility(View.VISIBLE);
				dailogBtn.setVisibility(View.GONE);
				
			}
		});
		dailogBtn1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dailogLinearLayout.setVisibility(View.GONE);
				dailogBtn1.setVisibility(View.GONE);
				dailogBtn.setVisibility(View.VISIBLE);
			}
		});
	}
	/**
	 * Loads the user's photo rows from the database and skips every row whose avatar value is not
	 * "false". A photo that already has a local path goes straight into imageData; any other photo
	 * is requested through jni.getPhoto, and its arrival is handled later by the
	 * DownloadPhotoSucced receiver.
	 */
	private void initImages(){
		// 获取用户其他照片
        photoInfos = MessagesReceiveService.dbHelpler.getWLPhotos(userjid);
        
        // The gallery is shown as soon as any photo row exists, even if every row turns out to be
        // an avatar entry.
        if (photoInfos.size() != 0) {
        	galleryLayout.setVisibility(View.VISIBLE);
		}

        for(int i = 0; i< photoInfos.size(); i++){
			  
			  if (photoInfos.get(i).getAvatarValue().equals("false")) {   // 去除头像信息
				  
				  PhotoInfo photo_info = new PhotoInfo();
				  photo_info = photoInfos.get(i);   //对照片进行遍历
				  
				  // A stored path may be the literal text "null", which counts the same as no
				  // path.
				  if(photo_info.getLocalPath()!=null && !photo_info.getLocalPath().equals("null")){ //判断照片内容
					  
				  // 将图片的地址和Hash保存到imageData中
				  HashMap<String,String> map=new HashMap<String, String>();
					map.put("hash",photo_info.getHash());
					map.put("localpath", photo_info.getLocalPath());
					map.put("add","2");
					imageData.add(map);
				  // One refresh is posted for each local photo, and each refresh moves the gallery
				  // selection back to 0.
				  myHandler.sendEmptyMessage(DOWNLOAD_PHOTO_SUCCED);
				  
			  }else{
				  // The stored size must parse as an int; Integer.parseInt throws
				  // NumberFormatException otherwise.
				  MessagesReceiveService.jni.getPhoto(userjid, photo_info.getHash(), Integer.parseInt(photo_info.getSize()), true);  	  
			  }// end if(判断照片内容)
			}// end if(去除头像信息)
        }// end for(循环所有图片信息)
	}
	
	/**
	 * Binds the adapter to the imageData list itself, so later appends to that list appear after a
	 * notifyDataSetChanged.
	 */
	private void initGallery(){
		galleryLayout = (LinearLayout)findViewById(R.id.userinfo_gallery_ll);
		gridView = (MyGallery)findViewById(R.id.userinfo_gallery);
		userImageAdapter = new UserImageAdapter(this, imageData);
		gridView.setAdapter(userImageAdapter);
		gridView.setSelection(0);
		gridView.setOnItemClickListener(onItemClickListener);
		if(headImageView != null){
			headImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(userInfoUI.this, PreviewBuddyImagesActivity.class);
					// The photo count is read again at click time, so photos stored after the
					// screen opened are counted.
					if(MessagesReceiveService.dbHelpler.getWLPhotos(userjid).size() == 0){
						// 没有相册照片时只预览头像
						if(avatarURL != null && !avatarURL.equals("")){
							List<PhotoInfo> photoInfos = new ArrayList<PhotoInfo>();
							PhotoInfo info = new PhotoInfo();
							info.setLocalPath(avatarURL);
							info.setAvatarValue("true");
							info.setSize("0");
							info.setHash("");
							info.setJid(userjid);
							photoInfos.add(info);
							// With no album photos, the preview gets "oldbn" set to true, index 0
							// and the avatar path as "head_url". If there is no avatar path
							// either, nothing is started.
							intent.putExtra("oldbn", true);
							intent.putExtra("index", 0);
							intent.putExtra("user_id", userjid);
							intent.putExtra("head_url", avatarURL);
							startActivity(intent);
						}
					}else{
						// With album photos, the preview gets "oldbn" set to false and index 0,
						// and is started without an avatar path.
						intent.putExtra("oldbn", false);
						intent.putExtra("index", 0);
						intent.putExtra("user_id", userjid);
						startActivity(intent);
					}
				}
			});
		}
	}
	
	/**
	 * Any exception from registering is printed and swallowed, so onCreate goes on without this
	 * receiver.
	 */
	private void searchContactPerson(Context context){
		try{
			IntentFilter filter = new IntentFilter("com.blaze.receivecontactchange");
			registerAppReceiver(context, searchContactPerson, filter);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void removeContactPerson(Context context){
		try{
			IntentFilter filter = new IntentFilter("com.blaze.removecontacts");
			registerAppReceiver(context, removeContactPerson, filter);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void addContactPerson(Context context){
		try{
			IntentFilter filter = new IntentFilter("com.blaze.receivehavereg");
			registerAppReceiver(context, addContactPerson, filter);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Called from onDestroy. It pairs with addContactPerson, which registered the receiver in
	 * onCreate.
	 */
	private void unregisterAddContactPerson(Context context){
		context.unregisterReceiver(addContactPerson);
	}
	
	private void unregisterRemoveContactPerson(Context context){
		context.unregisterReceiver(removeContactPerson);
	}
	
	private void unregistersearchContactPerson(Context context){
		context.unregisterReceiver(searchContactPerson);
	}
	
	// 注册用户照片下载完成的广播
	private void registerDownLoadPhotoSucced(Context context){
		// Receives the photo-download notices that fill the gallery for photos requested in
		// initImages.
		IntentFilter filter = new IntentFilter("com.blaze.receiverPhotosucced");
		registerAppReceiver(context, DownloadPhotoSucced, filter);
	}
	
	// 只接收本应用发出的广播
	private void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter){
		MessagesReceiveService.registerAppReceiver(context, receiver, filter);
	}
	
	private void unregisterDownLoadPhotoSucced(Context context){
		context.unregisterReceiver(DownloadPhotoSucced);
	}
	
	/**
	 * Created as a field during construction of the activity, so it handles messages on the main
	 * thread. Receivers and the delete thread post here, and UI changes happen only in
	 * handleMessage.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch(msg.what){
				case DELETE_FRIEND_SUCCESS:
					{
						// Deletes the user's messages first and the contact row second, then opens
						// MainTabUI.
						String jid = (String)msg.obj;
						MessagesReceiveService.dbHelpler.deleteMessageByContact(jid);
						MessagesReceiveService.dbHelpler.deleteContact(jid);
						Intent intent = new Intent(userInfoUI.this, MainTabUI.class);
						startActivity(intent);
					}
					break;
				case ADD_FRIEND_SUCCESS:
					{
						String jids = (String)msg.obj;
						
						// Only the shown user's JID is taken. A Contact holding only the entity
						// JID is appended to MessagesReceiveService.addContact, and the layout is
						// recomputed through checkJidFrom.
						if(jids != null && jids.equals(userjid)){
							Contact contact = new Contact();
							contact.getUserJID();
							contact.setEntityJID(jids);
							MessagesReceiveService.addContact.add(contact);
							setShowScreen(jids);
							// A JID without "@" updates the layout but leaves the account text as
							// it is.
							if(jids.contains("@")) {
								String phones = jids.substring(0, jids.indexOf("@"));
								CheckPhone checkPhone = new CheckPhone(userInfoUI.this);
								boolean isPhone = checkPhone.isPhoneContact(phones);
								if (!isPhone && phones.length() == 11) {
									// Same masking as in onCreate: "13812345678@host" is shown as
									// "138****5678".
									String showNumber = jids.substring(0, 3) + "****" + jids.substring(7, 11);
									((TextView) findViewById(R.id.text_acount_show)).setText(showNumber);									
								} else {
									((TextView) findViewById(R.id.text_acount_show)).setText(phones);		
								}
							}
						}
					}
					break;
				case DOWNLOAD_PHOTO_SUCCED:
					// Redraws the gallery from imageData and jumps back to its first item.
					userImageAdapter.notifyDataSetChanged();             // 刷新用户相册
					 gridView.setSelection(0);
					break;
					
				case CONTACT_ADDED_INFOMATION:							
					// Stored in the field so that setTalk and setVoice can use it when ContactInfo
					// is null. A null contact changes nothing else.
					contact=(Contact) msg.obj;
					if (contact != null) {
						setShow(contact);
						// The layout is rebuilt from the contact's user JID, and the account
						// number is refreshed only when the entity JID contains "@".
						setShowScreen(contact.getUserJID());
						
						String jidd = contact.getEntityJID();
						if(jidd != null && !"".equals(jidd) && jidd.contains("@")){
							String phones = CheckPhone.getScreenNum(contact);
							((TextView) findViewById(R.id.text_acount_show)).setText(phones);
						}
					}
					break;
			}
		}
	};
    
	MyAdapterView.OnItemClickListener onItemClickListener=new MyAdapterView.OnItemClickListener() {

		  @Override
		  public void onItemClick(MyAdapterView<?> parent, View v, int position, long id) {
			  Intent intent3 = new Intent(userInfoUI.this, PreviewBuddyImagesActivity.class);
			  // Gallery items are sent as position + 1, so the first album photo is index 1. The
			  // avatar click in initGallery sends index 0.
			  intent3.putExtra("index", position + 1);
			  intent3.putExtra("user_id", userjid);
			  startActivity(intent3);
		  }

	};
	
	private BroadcastReceiver addContactPerson = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String jid = intent.getStringExtra("jid");
			
			// Any jid is forwarded here; the ADD_FRIEND_SUCCESS case in the handler checks it
			// against userjid.
			myHandler.obtainMessage(ADD_FRIEND_SUCCESS,jid).sendToTarget();
			
		}
		
	};
	
	private BroadcastReceiver removeContactPerson = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String jid = intent.getStringExtra("jid");
			// Only the shown user's removal closes this screen.
			if(userjid.equals(jid))
				myHandler.obtainMessage(DELETE_FRIEND_SUCCESS,jid).sendToTarget();
		}
		
	};
	
	/**
	 * Acts only when "fromWhere" is missing or equals "handlerUserinfo" and the jid is the shown
	 * user. It then reloads the gallery and the profile from the database.
	 */
	private BroadcastReceiver searchContactPerson = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String jid = intent.getStringExtra("jid");
			String fromWhere = intent.getStringExtra("fromWhere");
				if(fromWhere==null || fromWhere.equals("handlerUserinfo"))
				if(jid != null && jid.equals(userjid)){
	  
	  // The list is cleared before initImages so that reloaded photos are not added a second time.
	  imageData.clear();  // 清空图片信息
	  
			initImages();     // 初始化面板信息
			
			// The row is read again here and handed to the handler, which redraws the profile and
			// layout; a null row makes the handler do nothing.
			Contact contact = MessagesReceiveService.dbHelpler.findContact(userjid);
			myHandler.obtainMessage(CONTACT_ADDED_INFOMATION,contact).sendToTarget();
			}
		}
		
	};
	
	private BroadcastReceiver DownloadPhotoSucced = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			HashMap<String,String> map=new HashMap<String, String>();
			
			String hash = intent.getStringExtra("photohash");
			String localpath = intent.getStringExtra("localpath");
			
            
			// getBoolean returns false when "bigpath" is absent.
			boolean bigPathTag=intent.getExtras().getBoolean("bigpath");
			
			// Downloads marked as "bigpath" or "avater" are ignored. Every other download adds a
			// gallery entry and a refresh.
			if(!bigPathTag&&!intent.getBooleanExtra("avater", false)){	
			map.put("hash", hash);
	        map.put("localpath", localpath);
			map.put("add","2");
			imageData.add(map);
				myHandler.obtainMessage(DOWNLOAD_PHOTO_SUCCED).sendToTarget();
			}
		}
		
	};
	
	View.OnClickListener listener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Each check compares the clicked view's id with one button's id, and every matching
			// branch runs.
			if(v.getId() == button.getId()){//与好友聊天
				
				setTalk();
			}
			if(v.getId() == buttonVoice.getId()){
				
				setVoice();
			}
			if(v.getId() == remove.getId())
			{
				setRemove();
			}
			if(v.getId() == black.getId())
			{
				setBlack();
			}
		}
		
	};
	
	View.OnClickListener listenerNotFriend = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Handles the non-friend actions: blacklist, voice, chat and add friend.
			if(v.getId() == blackNotFriend.getId())
			{
				setBlack();
			}
			if(v.getId() == buttonNotVoice.getId())
			{
				setVoice();
			}
			if(v.getId() == buttonNotFriend.getId())
			{
				setTalk();
			}
			if(v.getId() == buttonNotAddFriend.getId())
			{
				addContact();
			}
		}
	};
	
	View.OnClickListener listenerNotFriendNotDb = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Accept or refuse a pending friend invitation; these buttons are wired in case 2 of
			// setShowScreen.
			if(v.getId() == blackNotFriendNotDbAcept.getId())
			{
				setAccept();
			}
			if(v.getId() == blackNotFriendNotRef.getId())
			{
				setRefuse();
				}
		}	
	};
	
	View.OnClickListener listener_3 = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// The first two buttons open chat or voice chat. Any other view, which in practice is
			// app_dial, starts a voice call to the stored contact's user JID, and does nothing
			// when ContactInfo is null.
			if(v.getId() == button_delete_3.getId()){   // 与好友聊天
				
				setTalk();
			}else if(v.getId() == button_addblack_3.getId()){   // 与好友语音
				
				setVoice();
			}
			else {
				if(ContactInfo != null) {
					String jid =ContactInfo.getUserJID();
					startWeiCallDialActivity(jid);
				}					
			}
		}
	};
	View.OnClickListener listener_5 = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Wired in case 4 of setShowScreen: add the user as a friend, or blacklist them.
			if(v.getId() == button_add_5.getId())
			{
				addContact();
			}
			if(v.getId() == button_addblack_5.getId())
			{
				setBlack();
			}
		}
		
	};
	
	View.OnClickListener listener_6 = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if(v.getId() == button_black_6.getId())
			{
				setBlackRemove();
			}
		}
		
	};
	
	View.OnClickListener linstenercanCle = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Closes the profile screen; this button is wired only in the blacklisted layout of
			// case 5.
			if(v.getId() == button_cancle.getId()){
				finish();
			}
			
		}
	};
	
	View.OnClickListener linstenerDailog1 = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			
			// Add and blacklist hide the panel before acting. Cancel also puts the toggle icons
			// back to their closed state.
			if(v.getId() == addBuddyBtn.getId()){
				dailogLinearLayout.setVisibility(View.GONE);
				addContact();
				
			}
			if(v.getId() == addBalckBtn.getId()){
				dailogLinearLayout.setVisibility(View.GONE);
				setBlack();
			}
			if(v.getId() == cancleBtn.getId()){
				dailogLinearLayout.setVisibility(View.GONE);
				dailogBtn1.setVisibility(View.GONE);
				dailogBtn.setVisibility(View.VISIBLE);
			}
		}
	};
	
	View.OnClickListener linstenerDailog2 = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			
			// Panel used for a stored friend in case 3, where the user can be deleted instead of
			// added.
			if(v.getId() == delectBuddyBtn.getId()){

				dailogLinearLayout.setVisibility(View.GONE);
				setRemove();
				
			}
			if(v.getId() == addBalckBtn.getId() ){
				dailogLinearLayout.setVisibility(View.GONE);
				setBlack();
				
			}
			if(v.getId() == cancleBtn.getId() ){
				dailogLinearLayout.setVisibility(View.GONE);
				dailogBtn1.setVisibility(View.GONE);
				dailogBtn.setVisibility(View.VISIBLE);
				
			}
		}
	};

	View.OnClickListener linstenerDailog3 = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Panel used for a blacklisted user in case 5. Remove only opens a confirmation dialog
			// and leaves the panel open.
			if(v.getId() == removeBlackBtn.getId()){
				
				setBlackRemove();
			}
			if(v.getId() == cancleBtn.getId() ){

				dailogLinearLayout.setVisibility(View.GONE);
				dailogBtn1.setVisibility(View.GONE);
				dailogBtn.setVisibility(View.VISIBLE);
			}
		}
	};
	
	DialogInterface.OnClickListener blackRemoveListener =	new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Return codes: 12 leads to loginServer, 0 means the user was removed from the
			// blacklist, and any other code shows a failure toast.
			int errcode = MessagesReceiveService.jni.removeFromBlacklist(userjid);
			if(errcode == 12)
				MessagesReceiveService.loginServer(userInfoUI.this, false);
			else if(errcode == 0){
				Toast.makeText(userInfoUI.this,  getString(R.string.black_have_remove), Toast.LENGTH_SHORT).show();
				// The list is reloaded from the database, and the flag is cleared only on these
				// in-memory copies; the database flag is handled below.
				blackList = MessagesReceiveService.dbHelpler.getBlackList();
				for(Contact c:blackList)
				{
					if(c.getEntityJID().equals(userjid))
					{
						c.setInBlacklist(false);
						Intent intent = new Intent (userInfoUI.this, MainTabUI.class);
						startActivity(intent);
					}
				}
				// A stored state of 1 keeps the row and clears its blacklist flag. Any other state
				// means the row is deleted outright.
				if(MessagesReceiveService.dbHelpler.quryContactState(userjid) == 1)
				{
					MessagesReceiveService.dbHelpler.setInBlackList(userjid, false);
					Intent intent = new Intent (userInfoUI.this, MainTabUI.class);
					startActivity(intent);
				}
				else
					MessagesReceiveService.dbHelpler.deleteContact(userjid);
			}
			else
				Toast.makeText(userInfoUI.this,  getString(R.string.black_not_remove), Toast.LENGTH_SHORT).show();
		};
	};
	
	/**
	 * Confirmation handler for deleting a friend. The work runs on a new thread, and results that
	 * touch the UI go back through myHandler. Nothing happens when userjid contains no "@".
	 */
	DialogInterface.OnClickListener iOnClickListener = new DialogInterface.OnClickListener() {
		
		public void onClick(DialogInterface dialog, int which) {
			new Thread() {
				public void run() {
					if(userjid.contains("@")){
						// With state 0 the contact is only removed locally. Otherwise only the
						// server call is made here, and local deletion then happens solely through
						// DELETE_FRIEND_SUCCESS messages posted by the removeContactPerson
						// receiver.
						if(MessagesReceiveService.dbHelpler.quryContactState(userjid) == 0){
							myHandler.obtainMessage(DELETE_FRIEND_SUCCESS,userjid).sendToTarget();
						}else{
							int errcode = MessagesReceiveService.jni.removeBuddy(userjid);
							if(errcode == 12)
								MessagesReceiveService.loginServer(userInfoUI.this, false);
						}
					}
				}
			}.start();
		}
	};
	
   /**
    * Unregisters all four receivers that were registered in onCreate.
    */
   protected void onDestroy() {
        
      
        super.onDestroy();
        unregistersearchContactPerson(this);
        unregisterRemoveContactPerson(this);
        unregisterAddContactPerson(this);
        unregisterDownLoadPhotoSucced(this);    // 注销用户照片下载完成的广播
    };
	   
	protected void onPause() {
		super.onPause();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void setBlack(){
			// A contact already flagged as blacklisted only gets a toast. Otherwise the server
			// call goes first, and local state changes only after it returns 0.
			if(ContactInfo != null && ContactInfo.isInBlacklist()){
				Toast.makeText(
						userInfoUI.this,getString(R.string.black_have_been_black),
						Toast.LENGTH_SHORT).show();
			}else{
				// addToBlacklist takes an array, here holding one JID. A return of 12 leads to
				// loginServer, any code other than 0 or 12 gives a failure toast, and 0 continues
				// below.
				String[] jidArray = {userjid};
				int errcode = MessagesReceiveService.jni.addToBlacklist(jidArray);
				if(errcode == 12)
					MessagesReceiveService.loginServer(userInfoUI.this, false);
				else if(errcode == 0){
					
					// An in-memory entry with a cleared avatar is appended to the local list
					// before the database is updated.
					Contact contact = new Contact();
					contact.setUserJID(jidArray[0]);
					contact.setInBlacklist(true);
					contact.getVcard().setAvatar(null);
					blackList.add(contact);	
					
					// Either way the contact ends up in the database flagged as blacklisted and
					// the main tab screen opens. The row is added first when findContact returns
					// null, from ContactInfo or, for a user not kept here, from the jid alone.
					if(MessagesReceiveService.dbHelpler.findContact(userjid) == null){

						if(ContactInfo != null)
							MessagesReceiveService.dbHelpler.addContactIfNotHave(ContactInfo);
						else
							MessagesReceiveService.dbHelpler.addContactIfNotHave(userjid, "", "0");
						MessagesReceiveService.dbHelpler.setInBlackList(userjid, true);
						Toast.makeText(userInfoUI.this, getString(R.string.black_have_been_join_black),
								Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(userInfoUI.this, MainTabUI.class);
						startActivity(intent);
					}else{
						MessagesReceiveService.dbHelpler.setInBlackList(userjid, true);
						Toast.makeText(userInfoUI.this, getString(R.string.black_have_been_join_black),
								Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(userInfoUI.this, MainTabUI.class);
						startActivity(intent);
					}
				}
				else
					Toast.makeText(userInfoUI.this,  getString(R.string.app_request_failure_after_try), Toast.LENGTH_SHORT).show();
			}
		
	}
	
	private void setTalk(){
		// The static showTypeVoice is set to 1 before ChattingUI starts, and setVoice sets it to
		// 2. ChattingUI is opened with "user" only, or with profile extras from ContactInfo, or
		// failing that from contact.
		ChattingActivity.showTypeVoice = 1;
		Intent intent = new Intent(this, ChattingUI.class);
		intent.putExtra("user", userjid);
		if(ContactInfo != null){
			// IsShowNum is sent as a String, not as an int.
			intent.putExtra("IsShowNum", String.valueOf(ContactInfo.getIsShowNum()));
			intent.putExtra("PhoneName", ContactInfo.getPhoneName());
			intent.putExtra("NickName", ContactInfo.getVcard().getNickname());
			intent.putExtra("name", ContactInfo.getName());
			intent.putExtra("userName", ContactInfo.getScreenName());
		}else if(contact != null){
			intent.putExtra("IsShowNum", String.valueOf(contact.getIsShowNum()));
			intent.putExtra("PhoneName", contact.getPhoneName());
			intent.putExtra("NickName", contact.getVcard().getNickname());
			intent.putExtra("name", contact.getName());
			intent.putExtra("userName", contact.getScreenName());
		}
		startActivity(intent);
	}
	
	
	private void setVoice(){
		Intent intent = new Intent(userInfoUI.this, ChattingUI.class);
		// An empty bundle is attached first. It holds no values, so the extras added after it are
		// what ChattingUI receives.
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		intent.putExtra("user", userjid);
		if(ContactInfo != null){
			intent.putExtra("IsShowNum", String.valueOf(ContactInfo.getIsShowNum()));
			intent.putExtra("PhoneName", ContactInfo.getPhoneName());
			intent.putExtra("NickName", ContactInfo.getVcard().getNickname());
			intent.putExtra("name", ContactInfo.getName());
			intent.putExtra("userName", ContactInfo.getScreenName());
		}else if(contact != null){
			intent.putExtra("IsShowNum", String.valueOf(contact.getIsShowNum()));
			intent.putExtra("PhoneName", contact.getPhoneName());
			intent.putExtra("NickName", contact.getVcard().getNickname());
			intent.putExtra("name", contact.getName());
			intent.putExtra("userName", contact.getScreenName());
		}
		intent.setClass(userInfoUI.this, ChattingUI.class);
		// Unlike setTalk, the showTypeVoice flag here is set just before the activity starts.
		ChattingActivity.showTypeVoice = 2;
		startActivity(intent);
	}
	
	private void setRemove(){
		// The OK button runs iOnClickListener; cancel has no listener, so the dialog just closes.
		Dialog deleteDialog = DialogShowingHelper.createDialog(
				userInfoUI.this, getString(R.string.app_delete),
				getString(R.string.app_confirm_delete_this_contact),
				getString(R.string.app_ok), iOnClickListener,
				getString(R.string.app_cancel), null);
		deleteDialog.show();
	}
	
	private void addContact(){
		// The toast announces the request whenever the service is online. The return value of
		// addFriend is not checked here, unlike in setAccept.
		if(!MessagesReceiveService.isOnline)
			Toast.makeText(userInfoUI.this, getString(R.string.app_offline_not_play), Toast.LENGTH_SHORT)
			.show();
		else{
			MessagesReceiveService.addFriend(userjid, "", this);
			Toast.makeText(userInfoUI.this,getString(R.string.app_request_have_been_send_wait),
					Toast.LENGTH_SHORT).show();
		}
	}
	
	
   private void setAccept() {
	   // Return codes: 12 leads to loginServer, 0 shows a sent toast, and any other code shows a
	   // failure toast.
	   int errcode = MessagesReceiveService.addFriend(userjid, "", userInfoUI.this);
		if (errcode == 12)
			MessagesReceiveService.loginServer(userInfoUI.this, false);
		else if (errcode == 0)
			Toast.makeText(userInfoUI.this,	getString(R.string.app_request_have_been_send),
					Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(userInfoUI.this, getString(R.string.app_request_failure_after_try),
					Toast.LENGTH_SHORT).show();
	   
   }
   
   private void setBlackRemove(){
	   
	   // The OK button runs blackRemoveListener; cancel does nothing.
	   Dialog removeBlackDialog = DialogShowingHelper.createDialog(
				userInfoUI.this, getString(R.string.app_black),
				getString(R.string.black_is_not_remove),
				getString(R.string.app_ok), blackRemoveListener, getString(R.string.app_cancel),
				null);
			removeBlackDialog.show();
   }

   private void setRefuse(){
	   
	   // Refuses the invitation, reads the stored row again and posts it as
	   // CONTACT_ADDED_INFOMATION so the handler redraws the profile and layout.
	   InviteState inviteState = new InviteState();
		inviteState.refuseInvition(userjid);
		Contact findContact = MessagesReceiveService.dbHelpler
				.findContact(userjid);
		userFrom = "userinfo_from_chatui";
		myHandler.obtainMessage(CONTACT_ADDED_INFOMATION,findContact).sendToTarget();
		userFrom = null;
   }
   
	private void setShow(Contact contact){
		// Secrecy "1" hides the age. "2" shows it only when a friend row was found in onCreate.
		// Any other value, including null, shows it.
		if(!"1".equals(contact.getSecrecy())){
			if("2".equals(contact.getSecrecy())){
				if(contactInfoFriend != null)
					((TextView)findViewById(R.id.text_brithday_show)).setText(contact.getAge());
			}else{
				((TextView)findViewById(R.id.text_brithday_show)).setText(contact.getAge());
			}
		}
		avatarURL = contact.getVcard().getAvatar();
		Bitmap tempBMP;
		// The avatar file must exist on disk; otherwise the default avatar resource is used. Both
		// go through the same rounded-corner conversion.
		if(avatarURL != null && !avatarURL.equals("")&&new File(avatarURL).exists())
		{
			tempBMP = BitmapFactory.decodeFile(avatarURL);
			tempBMP = IOOperationUtil.getRoundedCornerBitmap(tempBMP, this);
		}
		else{
			// default avatar
			tempBMP = BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar_top);
			tempBMP = IOOperationUtil.getRoundedCornerBitmap(tempBMP, this);
		}
		// Also sets headImageView, which initGallery needs in order to attach the avatar preview
		// click.
		Drawable drawable = new BitmapDrawable(tempBMP);
		drawable.setBounds(0, 0, tempBMP.getWidth(), tempBMP.getHeight());
		headImageView  = (ImageView)findViewById(R.id.person_image_show);
		headImageView.setImageDrawable(drawable);
		((TextView)findViewById(R.id.text_nick_name_show)).setText(contact.getVcard().getNickname());
		// A null signature shows the placeholder text. An empty one leaves the view as it was, and
		// anything else is shown as is.
		if(contact.getSignature() != null)
		{
			if(!contact.getSignature().equals("")){
				((TextView)findViewById(R.id.text_signature_show))
				.setText(contact.getSignature());
			}
		}else{
			((TextView)findViewById(R.id.text_signature_show))
			.setText(getString(R.string.userinfo_no_singnature));
		}
		// Shown as the province, two spaces, then the city, e.g. "A  B".
		if(contact.getCity() != null){
			((TextView)findViewById(R.id.text_city_show))
				.setText(contact.getProvince()+"  "+contact.getCity());
		}
		// These are two separate checks, not if/else. A sex value matching neither string leaves
		// the icon view untouched.
		if(getString(R.string.app_male).equals(contact.getSex())){
			imageView = (ImageView) findViewById(R.id.avatar_sex_edit);
			imageView.setBackgroundResource(R.drawable.male_ico);
			imageView.setVisibility(View.VISIBLE);
		}if(getString(R.string.app_female).equals(contact.getSex())){
			imageView = (ImageView) findViewById(R.id.avatar_sex_edit);
			imageView.setBackgroundResource(R.drawable.female_ico);
			imageView.setVisibility(View.VISIBLE);
		}
		// 从数据库取得客户端类型数据
		Equipment equipment = MessagesReceiveService.dbHelpler.getEquipment(userjid);
		// Without a stored equipment row, the device icon stays as it was and the account number
		// is not refreshed here.
		if(equipment != null){
			equipment.getEquipment_type();
			
			systemImageView = (ImageView) findViewById(R.id.avatar_system_edit);
			systemImageView.setVisibility(View.VISIBLE);

			// Types 1 and 2 get a 35-pixel minimum size and their icon, type 3 gets its icon
			// without a minimum size, and any other type hides the view.
			if(equipment.getEquipment_type() == 1){
		      	 systemImageView.setMinimumWidth(35);
		         systemImageView.setMinimumHeight(35);
		         systemImageView.setBackgroundResource(R.drawable.userinfo_android_ico);
				
			}else if(equipment.getEquipment_type() == 2 ){

				systemImageView.setMinimumWidth(35);
				systemImageView.setMinimumHeight(35);
		         systemImageView.setBackgroundResource(R.drawable.userinfo_apple_ico);
			}else if(equipment.getEquipment_type() == 3){
				
				systemImageView.setBackgroundResource(R.drawable.userinfo_symbian_ico);
			}else 
			
				systemImageView.setVisibility(View.GONE);
			
			String showNum = CheckPhone.getScreenNum(contact);
			((TextView)findViewById(R.id.text_acount_show)).setText(showNum);
		}
		
	}
	private void setShowScreen(String userJID){
		
		// Each else-if calls checkJidFrom again, so the database is queried once for every branch
		// tested until one matches.
		if(checkJidFrom(userJID) == 1){
			viewFriend_3 = findViewById(R.id.text_friend_3);
			viewNothing = findViewById(R.id.text_request_friend);
			viewNothing.setVisibility(View.GONE);
			viewFriend_5 = findViewById(R.id.text_friend_5);
			viewFriend_5.setVisibility(View.GONE);
			viewBlack_6 = findViewById(R.id.text_friend_6);
			viewBlack_6.setVisibility(View.GONE);
			buttonVoice = (Button)findViewById(R.id.text_voice_voice);
			button = (Button)findViewById(R.id.text_talk_talk);
			black = (Button)findViewById(R.id.text_blank_blank);
			// Case 1 wires two row buttons to listener_3 and the panel's add, blacklist and cancel
			// buttons to linstenerDailog1.
			button_delete_3 = (Button)findViewById(R.id.text_talk_not_friend);
			button_addblack_3 = (Button)findViewById(R.id.text_voice_not_friend);

			button_delete_3.setOnClickListener(listener_3);
			button_addblack_3.setOnClickListener(listener_3);
			button_addblack_3.setOnClickListener(listener_3);
			
			addBuddyBtn = (Button)findViewById(R.id.dtext_add_friend_not_friend);
			addBalckBtn = (Button)findViewById(R.id.dtext_blank_not_friend);
			cancleBtn = (Button)findViewById(R.id.duserinfo_cancle);
			addBalckBtn.setVisibility(View.VISIBLE);
			addBuddyBtn.setVisibility(View.VISIBLE);
			cancleBtn.setVisibility(View.VISIBLE);
			addBalckBtn.setOnClickListener(linstenerDailog1);
			addBuddyBtn.setOnClickListener(linstenerDailog1);
			cancleBtn.setOnClickListener(linstenerDailog1);
		}
		else if(checkJidFrom(userJID) == 0){
			// Case 0 wires the chat, voice and dial buttons to listener_3 and uses the same add
			// and blacklist panel as case 1.
			viewFriend_3 = findViewById(R.id.text_friend_3);
			viewNothing = findViewById(R.id.text_request_friend);
			viewNothing.setVisibility(View.GONE);
			viewFriend_5 = findViewById(R.id.text_friend_5);
			viewFriend_5.setVisibility(View.GONE);
			viewBlack_6 = findViewById(R.id.text_friend_6);
			viewBlack_6.setVisibility(View.GONE);
			
			blackNotFriend = (Button)findViewById(R.id.text_blank_not_friend);
			buttonNotAddFriend = (Button)findViewById(R.id.text_add_friend_not_friend);
			button_delete_3 = (Button)findViewById(R.id.text_talk);
			button_addblack_3 = (Button)findViewById(R.id.voice_talk);
			
			app_dial =(Button)findViewById(R.id.app_dial);
			app_dial.setOnClickListener(listener_3);
			
			button_delete_3.setOnClickListener(listener_3);
			button_addblack_3.setOnClickListener(listener_3);
			
			addBuddyBtn = (Button)findViewById(R.id.dtext_add_friend_not_friend);
			addBalckBtn = (Button)findViewById(R.id.dtext_blank_not_friend);
			cancleBtn = (Button)findViewById(R.id.duserinfo_cancle);
			addBalckBtn.setVisibility(View.VISIBLE);
			addBuddyBtn.setVisibility(View.VISIBLE);
			cancleBtn.setVisibility(View.VISIBLE);
			addBalckBtn.setOnClickListener(linstenerDailog1);
			addBuddyBtn.setOnClickListener(linstenerDailog1);
			cancleBtn.setOnClickListener(linstenerDailog1);
		}
		else if(checkJidFrom(userJID) == 2)
		{
			// Case 2 shows only the invitation row, with accept and refuse wired to
			// listenerNotFriendNotDb, and keeps the add and blacklist panel.
			viewFriend_3 = findViewById(R.id.text_friend_3);
			viewFriend_3.setVisibility(View.GONE);;
			viewFriend_5 = findViewById(R.id.text_friend_5);
			viewFriend_5.setVisibility(View.GONE);
			viewBlack_6 = findViewById(R.id.text_friend_6);
			viewBlack_6.setVisibility(View.GONE);
			
			viewNothing = findViewById(R.id.text_request_friend);
			viewNothing.setVisibility(View.VISIBLE);
			blackNotFriendNotDbAcept = (Button)findViewById(R.id.text_accept_4);
			blackNotFriendNotRef = (Button)findViewById(R.id.text_refuse_4);
			
			blackNotFriendNotDbAcept.setOnClickListener(listenerNotFriendNotDb);
			blackNotFriendNotRef.setOnClickListener(listenerNotFriendNotDb);
			
			addBuddyBtn = (Button)findViewById(R.id.dtext_add_friend_not_friend);
			addBalckBtn = (Button)findViewById(R.id.dtext_blank_not_friend);
			cancleBtn = (Button)findViewById(R.id.duserinfo_cancle);
			addBalckBtn.setVisibility(View.VISIBLE);
			addBuddyBtn.setVisibility(View.VISIBLE);
			cancleBtn.setVisibility(View.VISIBLE);
			addBalckBtn.setOnClickListener(linstenerDailog1);
			addBuddyBtn.setOnClickListener(linstenerDailog1);
			cancleBtn.setOnClickListener(linstenerDailog1);
		}
		else if(checkJidFrom(userJID) == 3)
		{
			// Case 3 shows row 3 with chat, voice and dial, and switches the panel to delete and
			// blacklist through linstenerDailog2.
			viewFriend = findViewById(R.id.text_friend);
			viewFriend.setVisibility(View.GONE);
			viewNotFriend = findViewById(R.id.text_not_friend);
			viewNotFriend.setVisibility(View.GONE);
			viewNothing = findViewById(R.id.text_request_friend);
			viewNothing.setVisibility(View.GONE);
			viewFriend_5 = findViewById(R.id.text_friend_5);
			viewFriend_5.setVisibility(View.GONE);
			viewBlack_6 = findViewById(R.id.text_friend_6);
			viewBlack_6.setVisibility(View.GONE);
			viewFriend_3 = findViewById(R.id.text_friend_3);
			viewFriend_3.setVisibility(View.VISIBLE);
			
			button_delete_3 = (Button)findViewById(R.id.text_talk);
			button_addblack_3 = (Button)findViewById(R.id.voice_talk);
			app_dial =(Button)findViewById(R.id.app_dial);
			app_dial.setOnClickListener(listener_3);
			button_delete_3.setOnClickListener(listener_3);
			button_addblack_3.setOnClickListener(listener_3);
			
			delectBuddyBtn = (Button)findViewById(R.id.duserinfo_delectbuddy);
			addBalckBtn = (Button)findViewById(R.id.dtext_blank_not_friend);
			cancleBtn = (Button)findViewById(R.id.duserinfo_cancle);
			addBalckBtn.setVisibility(View.VISIBLE);
			delectBuddyBtn.setVisibility(View.VISIBLE);
			cancleBtn.setVisibility(View.VISIBLE);
			addBalckBtn.setOnClickListener(linstenerDailog2);
			delectBuddyBtn.setOnClickListener(linstenerDailog2);
			cancleBtn.setOnClickListener(linstenerDailog2);
		}
		else if(checkJidFrom(userJID) == 4)
		{
			// Case 4 wires the row-5 add and blacklist buttons to listener_5 and the chat, voice
			// and dial buttons to listener_3, and keeps the add and blacklist panel.
			viewFriend = findViewById(R.id.text_friend);
			viewNothing = findViewById(R.id.text_request_friend);
			viewNothing.setVisibility(View.GONE);
			viewFriend_3 = findViewById(R.id.text_friend_3);
			viewBlack_6 = findViewById(R.id.text_friend_6);
			viewBlack_6.setVisibility(View.GONE);
			viewNotFriend = findViewById(R.id.text_not_friend);
			viewNotFriend.setVisibility(View.GONE);
			button_add_5 = (Button)findViewById(R.id.text_talk_5);
			button_addblack_5 = (Button)findViewById(R.id.text_blank_5);
			
			button_delete_3 = (Button)findViewById(R.id.text_talk);
			button_addblack_3 = (Button)findViewById(R.id.voice_talk);
			app_dial =(Button)findViewById(R.id.app_dial);
			app_dial.setOnClickListener(listener_3);
			
			button_add_5.setOnClickListener(listener_5);
			button_addblack_5.setOnClickListener(listener_5);
			button_delete_3.setOnClickListener(listener_3);
			button_addblack_3.setOnClickListener(listener_3);
			
			addBuddyBtn = (Button)findViewById(R.id.dtext_add_friend_not_friend);
			addBalckBtn = (Button)findViewById(R.id.dtext_blank_not_friend);
			cancleBtn = (Button)findViewById(R.id.duserinfo_cancle);
			addBalckBtn.setVisibility(View.VISIBLE);
			addBuddyBtn.setVisibility(View.VISIBLE);
			cancleBtn.setVisibility(View.VISIBLE);
			addBalckBtn.setOnClickListener(linstenerDailog1);
			addBuddyBtn.setOnClickListener(linstenerDailog1);
			cancleBtn.setOnClickListener(linstenerDailog1);
		}
		else if(checkJidFrom(userJID) == 5)
		{
			// Case 5 hides the friend, request and non-friend rows. It wires the close button, and
			// the panel offers only removal from the blacklist.
			viewFriend_5 = findViewById(R.id.text_friend_5);
			viewFriend_5.setVisibility(View.GONE);
			viewNotFriend = findViewById(R.id.text_not_friend);
			viewNotFriend.setVisibility(View.GONE);
			viewNothing = findViewById(R.id.text_request_friend);
			viewNothing.setVisibility(View.GONE);
			viewFriend_3 = findViewById(R.id.text_friend_3);
			viewFriend_3.setVisibility(View.GONE);
			
			button_cancle = (Button)findViewById(R.id.userinfo_canle_black);
			button_cancle.setOnClickListener(linstenercanCle);
			removeBlackBtn =(Button)findViewById(R.id.dtext_blank_6);
			cancleBtn = (Button)findViewById(R.id.duserinfo_cancle);
			removeBlackBtn.setVisibility(View.VISIBLE);
			cancleBtn.setVisibility(View.VISIBLE);
			removeBlackBtn.setOnClickListener(linstenerDailog3);
			cancleBtn.setOnClickListener(linstenerDailog3);
		}
	}
	
	/**
	 * 该方法判断该页面是属于哪个方面调用的
	 */
	public int checkJidFrom(String userJid){
		// The extra is read only while the field is null; a value set by setRefuse is used as it
		// is.
		if( userFrom == null){
			userFrom = getIntent().getExtras().getString("userFrom");
		}
		// Without a source tag, the result is always 1.
		if( userFrom == null){
			return 1;
		}else{
			// The contact state is looked up with the userjid field, while the blacklist and
			// invitation checks use the parameter.
			long isContact = MessagesReceiveService.dbHelpler.quryContactState(userjid);
			boolean in_blacklist = MessagesReceiveService.dbHelpler.isInBlackList(userJid);
			
			// A blacklisted user gives 5 whatever the source. After that the source and contact
			// state decide: "userinfo_from_chatui" gives 3 or 4, the find, group and other sources
			// give 1 or 0, and an unknown source gives 1.
			if(in_blacklist){
				return 5;
			}else{
				if( userFrom.equals("userinfo_from_findui")){
					if (isContact == 1){
						return 1;
					}else{
						return 0;
					}
				}else if(userFrom.equals("userinfo_from_invite")){
					if (isContact == 1){
						return 1;
					}else{
						// Invitation state 0 gives 2 and state 2 gives 0. Any other value falls
						// through to the final return, so "userinfo_from_invite" with state 1
						// gives 1.
						int isInvitionState = MessagesReceiveService.dbHelpler.haveInvition(userJid);
						if (isInvitionState == 0){   // 未接受邀请
							return 2;
						}
						if(isInvitionState == 2){   // 已接受邀请
							return 0;
						}
					}
				}else if(userFrom.equals("userinfo_from_chatui")){
					if (isContact == 1){
						return 3;
					}else{
						return 4;
					}
				}else if(userFrom.equals("userinfo_from_chatgroup")){
					if (isContact == 1){
						return 1;
					}else{
						return 0;
					}
				}else if(userFrom.equals("userinfo_from_other")){
					if (isContact == 1){
						return 1;
					}else{
						return 0;
					}
				}else{
					return 1;
				}
			}
		}
		return 1;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// When the service's current page is the contact list page, the contactListSort flag is
		// turned off when this screen starts.
		if(MessagesReceiveService.nowPage == MessagesReceiveService.contactListUIPage){
			MessagesReceiveService.contactListSort = false;
		}
	}
	
	// 语音呼叫
	private void startWeiCallDialActivity(String userJID){
		// Offline users only get a toast. userJID must contain "@", since the dialed number is the
		// part before it; without "@", substring throws StringIndexOutOfBoundsException.
		if (!MessagesReceiveService.isOnline) {
			Toast.makeText(this, this.getString(R.string.app_offline_not_play), Toast.LENGTH_SHORT)
					.show();
		}else{
			LocalIpAddress ipAddress = new LocalIpAddress();
			String localIp = ipAddress.getLocalIpAddress();

			String number = userJID.substring(0, userJID.indexOf("@"));
			// 发送语音请求给对方
			MessagesReceiveService.jni.sendAudioRequest(userJID +"/wl", 8000, 1, localIp);
			
			// After the audio request is sent, the dial screen opens with the number, and the
			// application records that a call is in progress along with the called JID.
			Intent intent = new Intent(this, WeiCall_DialInterface.class);
			intent.putExtra("diall_num",number);
			startActivity(intent);
			application.setDIAL_TAG(true);
			application.setDial_Jid(userJID);
		}
	}
}
