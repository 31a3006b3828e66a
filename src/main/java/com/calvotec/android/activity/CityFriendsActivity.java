/*
 * Shows a paged grid and list of online users that match a saved filter, plus a one-line preview
 * of the latest message in the local chat room. searchPeopleFromServer builds a QueryUserCondition
 * from the static filter fields and sends it through MessagesReceiveService.jni. Each reply
 * arrives as a broadcast that queryOnlineuser turns into OnlinePeople entries, appends to the
 * shared onlinePeoples list and pushes to both adapters. Scrolling either view to its end requests
 * the next page. Scroll-state changes start background threads that ask for profile details, and
 * those replies are applied by createContactInfo. The result and timeout broadcasts are handled
 * only while MessagesReceiveService.queryOnlinePosition is 2 and nowPosition is 4;
 * searchPeopleFromServer and onResume set those values.
 */
package com.calvotec.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.calvotec.android.R;
import com.calvotec.android.adapter.CityFriendsAdapter;
import com.calvotec.android.adapter.CityFriendsListAdapter;
import com.calvotec.android.domain.ChatMessage;
import com.calvotec.android.domain.Contact;
import com.calvotec.android.domain.OnlinePeople;
import com.calvotec.android.domain.PhoneContact;
import com.calvotec.android.domain.QueryUserCondition;
import com.calvotec.android.domain.UserInfo;
import com.calvotec.android.domain.WLChatRoom;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.sms.EntityListManager;
import com.calvotec.android.sms.PhoneContactManager;
import com.calvotec.android.sms.groupchat.ChatGroupClient;
import com.calvotec.android.storage.DBPersistentHelper;
import com.calvotec.android.storage.SPSetting;
import com.calvotec.android.ui.Rotate3d;
import com.calvotec.android.util.RegularVerifier;

import java.util.ArrayList;
import java.util.List;

public class CityFriendsActivity extends Activity {
	/**
	 * Message codes for myHandler. The login, network and remote-login receivers only post these
	 * codes, and the handler changes the status text.
	 */
	private static final int SUCCESS = 1001;
	private static final int FAILED = 1002;
	private static final int NETERROR = 1003;
	private static final int REMOTELOGIN = 1004;
	/**
	 * Posted 400 ms after the grid-to-list flip starts, which equals the animation duration, so
	 * the grid layout is hidden only once its animation has run.
	 */
	private static final int GONE_GRAIDVIEW = 1005;
	/**
	 * Filter codes that match the values the dialog listeners assign and searchPeopleFromServer
	 * reads: area 0 is same city and 1 is nationwide; avatar 1 means an avatar is required and 0
	 * means any; sex 1 is male, 2 is female and 0 is any.
	 */
	private static final int lookOutArea_nationwide_selected = 1;
	private static final int lookOutArea_sameCity_selected = 0;
	private static final int lookOutAvatar_have_selected = 1;
	private static final int lookOutAvatar_unLimit_selected = 0;
	private static final int lookOutSex_female_selected = 2;
	private static final int lookOutSex_male_selected = 1;
	private static final int lookOutSex_unLimit_selected = 0;
	private TabHost tabHost;
	private ProgressBar progressBar;
	private ListView listView;
	private GridView gridview;
	private LinearLayout layoutListView;
	private LinearLayout layoutGridView;
	private View searchingFriend;
	private ProgressBar searFriendProgressBar;
	private Button cityFriend_back_bt;
	private ImageView switchButtonGD;
	private ImageView switchButtonLV;
	private Rotate3d leftAnimation;
	private Rotate3d rightAnimation;
	/**
	 * Passed as the last two Rotate3d arguments in initFirst and initSecond.
	 */
	private int mCenterX = 160;
	private int mCenterY = 0;
	private CityFriendsAdapter cityFriendsAdapter;
	private CityFriendsListAdapter cityFriendsListAdapter;
	/**
	 * Backing list that both adapters share and the scroll threads read. The scroll threads'
	 * reads, setAdapter's clear and addToOnlinePeoples all lock on this list object itself.
	 */
	private ArrayList<OnlinePeople> onlinePeoples = new ArrayList<OnlinePeople>();
	/**
	 * Offset of the next page. Each result broadcast adds the current SIZE to it: 0 becomes 30
	 * after a first page of 30, then 50 after a page of 20. setAdapter resets it to 0.
	 */
	private int startIndex = 0;
	/**
	 * Size of the next request. It is 30 at start, 40 after a filter or sort change, and 20 once
	 * any page has arrived.
	 */
	private int SIZE = 30;//最开始查30个
	/**
	 * Grid position at which the last next-page request fired. A new request needs the first
	 * visible item to move past it, so the same end-of-list position cannot fire twice; -1 lets
	 * the first request through.
	 */
	private int firstVisiblePosition = -1;//GridView当前第一个可见的item position
	private int listFirstVisiblePosition = -1;//listView当前第一个可见的item position
	/**
	 * Starts true because onCreate sends the first request itself. It is cleared by a result
	 * broadcast or by the timeout error.
	 */
	private boolean isGetRoster = true;//是否正在获取用户
	public SPSetting spSetting;//数据存储类
	public PhoneContactManager phoneContactManager;//手机联系人管理类。
	private String tempProvice = "";//上次基础的省份
	private String tempcity = "";//上次基础的城市
	/**
	 * Total number of matching users, taken from the timeout_onlinequery broadcast. Paging stops
	 * once startIndex reaches it, and while it is 0 no further page is requested.
	 */
	private int onlineCount;//附近在线人数
	/**
	 * Static so that the status receivers can update it; showNetState assigns it.
	 */
	public static TextView netState;
	private View cityFriendTitleView;//网络状态
	private TextView searchingCondition;//搜索条件显示
	/**
	 * Built once per process with the user's password and kept across activity instances.
	 */
	public static DBPersistentHelper dbHelpler;
	/**
	 * First grid position whose details were last fetched. A scroll-state change with the same
	 * first position starts no fetch. It is reset to -1 on a new search so the next scroll fetches
	 * again.
	 */
	private int queryPosition = -1;
	public boolean isScrolling = false;
	public boolean SHOWVIEWTAG = true;
	public int listQueryPosition = -1;
	/**
	 * Scroll snapshots that onScroll writes on the UI thread and the detail-fetch threads read.
	 */
	public static int firstPosition = 0;
	public static int totalVisibleCount = 0;
	public static int listFirstPosition = 0;
	public static int listTotalVisibleCount = 0;
	/**
	 * Filter state. The dialog listeners edit these fields live, spSetting.saveLookoutCondition
	 * persists them and searchPeopleFromServer reads them.
	 */
	public static int lookOutSex_selected = 0;//按性别查找
	public static int lookOutArea_selected = 0;//按地区查找，默认同城
	public static int lookOutAvatar_selected = 1;//按头像查找
	/**
	 * Spinner entries. Index 0 means any age and the last index means 50 and over; every other
	 * entry is parsed as a start~end pair.
	 */
	private static final String [] ageRange = {"不限","18~25","26~30","31~35","36~40","41~50","50岁以上"}; //年龄范围
	/**
	 * Spinner index. searchPeopleFromServer derives lookOutAge_began and lookOutAge_end from it,
	 * and initLookoutCondition maps those bounds back to an index.
	 */
	public static int lookOutAge_selected = 0;//按年龄查找（下拉条的位置）
	public static int lookOutAge_began = 0;//起始年龄
	public static int lookOutAge_end = 0;//终止年龄
	/**
	 * Passed unchanged to condition.setSort on every request.
	 */
	public static int lookOutBySort = 2;//1代表最新，2代表最近
	/**
	 * Created while the activity is constructed, so it handles messages on the main thread. FAILED
	 * and NETERROR wait one second before showing the offline text, and REMOTELOGIN also opens the
	 * forced-logout dialog.
	 */
	private Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case SUCCESS:
				// netState is static and set by showNetState, so it is checked before use.
				if(netState != null){
					netState.setText(getString(R.string.app_online));
				}
				break;
			case FAILED:
				if(netState != null){
					try {
						Thread.sleep(1000l);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					netState.setText(getString(R.string.app_offline_onclick));
				}
				break;
			case NETERROR:
				if(netState != null){
					try {
						Thread.sleep(1000l);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					netState.setText(getString(R.string.app_offline_onclick));
				}
				break;
			case REMOTELOGIN:
				if(netState != null){
					netState.setText(getString(R.string.app_offline_onclick));
				}
				remoteLoginDialog();
				break;
			// Hides the grid after its flip animation; see wallA_leftMoveHandle.
			case GONE_GRAIDVIEW:
				layoutGridView.setVisibility(View.GONE);
				break;
			}
		}
	};
	private LinearLayout chatIconLinearLayout;
	private TextView chatCotent;
	/**
	 * Delivers chat-room messages to the listener added in onCreate and joins a new room after a
	 * city pick in onActivityResult.
	 */
	private ChatGroupClient client;
	private UserInfo userInfo;
	/**
	 * Room the user picked. It is read from the application and replaced in onActivityResult. When
	 * it has a province or city, it takes priority over the user's own location in searches and
	 * chat links.
	 */
	private WLChatRoom wlChatRoom;
	private MyApplication application;
	private String backCity;
	private TextView cityFriendLatest;//最新
	private TextView cityFriendRecent;//最近
	private TextView lookOutSex_male;
	private TextView lookOutSex_female;
	private TextView lookOutSex_unLimit;
	private TextView lookOutAvatar_have;
	private TextView lookOutAvatar_unlimit;
	private ArrayAdapter<String> ageRangeAdapter;
	private Spinner ageRangeSpinner;
	private Button SearchByCityBtn;//按地域选择
	private Button lookOutButton;
	/**
	 * Read from the launching intent. When it is true, initLookoutCondition forces a nationwide
	 * search.
	 */
	private boolean firstNoCity;//第一次打开是否弹出基础地址设置窗体
	/**
	 * 查询在线用户的广播接受者。
	 */
	private BroadcastReceiver queryOnlineuser = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Results are ignored unless a user search is the active query and this screen is
			// resumed.
			if(MessagesReceiveService.queryOnlinePosition == 2 && MessagesReceiveService.nowPosition == 4){//是否在查服务器
				isGetRoster = false;//在获取好友状态还原
				// Advances the paging offset by the size just requested and switches to pages of
				// 20. For example, the first reply moves startIndex from 0 to 30.
				startIndex = startIndex + SIZE;
				SIZE = 20;
				progressBar.setVisibility(View.GONE);
				searchingFriend.setVisibility(View.GONE);
				searFriendProgressBar.setVisibility(View.GONE);
				try{
					// The extras are parallel arrays indexed like userjids, so nicknames, sex, age
					// and photocount must each be at least as long. Any exception is printed and
					// the rest of the page is dropped.
					List<OnlinePeople> onlinePersons = new ArrayList<OnlinePeople>();
					String[] userjids = intent.getExtras().getStringArray("userjids");
					String[] nicknames = intent.getExtras().getStringArray("nicknames");
					String[] sex = intent.getExtras().getStringArray("sex");
					String[] age = intent.getExtras().getStringArray("age");
					String[] photoCount = intent.getExtras().getStringArray("photocount");
					for(int i=0 ;i<userjids.length;i++){
						if(userjids[i] != null && !userjids[i].equals("")){//跳过空的用户名
							OnlinePeople op = new OnlinePeople(userjids[i]);
							String showName = "";
							// Display name is the server nickname, replaced by the phone-book name
							// when the number is among the local contacts.
							if (nicknames[i] != null && nicknames[i] != "") {
								showName = nicknames[i];
							} 
							if (phoneContactManager != null) {
								PhoneContact p = phoneContactManager.getPhoneContact(userjids[i]);
								if (p != null) {
									showName = p.getName();
								}
							}
							// A stored contact supplies the avatar. Its sex and age are set first,
							// but the broadcast's values are written afterwards and take their
							// place.
							Contact friend = MessagesReceiveService.dbHelpler.findContact(userjids[i] + "@"+MessagesReceiveService.getserverName());
							if (friend != null) {
								op.setAvatar(friend.getVcard().getAvatar());
								op.setSex(friend.getSex());
								op.setAge(friend.getAge());
							}
							op.setNickname(showName);
							op.setSex(sex[i]);
							op.setPhotoCout(photoCount[i]);
							op.setAge(age[i]);
							// Users already on screen are skipped. addToOnlinePeoples checks again
							// under the lock, which also drops repeats within this page.
							if(!onlinePeoples.contains(op)){
                                onlinePersons.add(op);
							}
						}
					}
					// Both adapters wrap onlinePeoples, so both are notified after the append.
					addToOnlinePeoples(onlinePersons);
					cityFriendsAdapter.notifyDataSetChanged();
					cityFriendsListAdapter.notifyDataSetChanged();
					//开启服务器请求线程
					if(startIndex <= 40){//第一页（30个，重新筛选后40个）
						final List<OnlinePeople> queryOnlinePersons = onlinePersons;
						// Handles at most 26 entries, breaking after j reaches 25. It sleeps 2 s
						// after j = 0, 6, 12, 18 and 24 to space out the getUserInfo requests.
						new Thread(){
							public void run() {
								for(int j = 0; j<queryOnlinePersons.size(); j++){
								String userJid = queryOnlinePersons.get(j).getName()+"@"+MessagesReceiveService.getserverName();
							   	Contact contact = MessagesReceiveService.dbHelpler.findContact(userJid);
								// An unknown user gets a placeholder contact row first. The
								// earlier lookup result, possibly null, is still what goes to
								// getUserInfo.
								if(contact == null){
									MessagesReceiveService.dbHelpler.addContactIfNotHave(userJid, "", "0");
								}
								MessagesReceiveService.getUserInfo(userJid,contact);
								if(j%6==0){
									try {
										Thread.sleep(2000l);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								/*
								 * 限制请求用户信息的个数。
								 */
								if(j>24){
									break;
								}
							  }
							};
						}.start();
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	/**
	 * 查询在线好友是否超时。
	 */
	private BroadcastReceiver createTimeOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Same active-query check as the result receiver.
			if(MessagesReceiveService.queryOnlinePosition == 2 && MessagesReceiveService.nowPosition == 4){//是否在查服务器
				int opCount = intent.getIntExtra("opCount", -1);
				// An opCount of -1, which is also the default when the extra is absent, means the
				// query failed: spinners are hidden, the request flag is cleared and a
				// network-error toast is shown. Any other value becomes the total used to stop
				// paging.
				if(opCount == -1){
					progressBar.setVisibility(View.GONE); 
					searchingFriend.setVisibility(View.GONE);
					searFriendProgressBar.setVisibility(View.GONE);
					isGetRoster = false;//设置为获取结束
					Toast.makeText(CityFriendsActivity.this, getString(R.string.network_err), Toast.LENGTH_SHORT).show();
				}else{
					onlineCount = opCount;
				}
			}
		}
	};
	/**
	 * 查询用户信息。
	 */
	private BroadcastReceiver createContactInfo = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Accepts replies with no fromWhere or with fromWhere "handlerUserinfo".
			String fromWhere = intent.getStringExtra("fromWhere");
			if(fromWhere == null || fromWhere.equals("handlerUserinfo")){
				String jid = intent.getStringExtra("jid");
				String avatar = intent.getStringExtra("avatar");
				String sex = intent.getStringExtra("sex");
				intent.getStringExtra("age");
				// The jid must contain '@', because indexOf returns -1 otherwise and substring(0,
				// -1) throws. Entries are matched on the part before '@'.
				String phoneNum = jid.substring(0, jid.indexOf("@"));
				for(int i=0;i<onlinePeoples.size();i++){
					OnlinePeople onlinePeple = onlinePeoples.get(i);
					// Every matching entry gets the new avatar and sex, while its age and photo
					// count are written back unchanged.
					if(onlinePeple != null && phoneNum.equals(onlinePeple.getName())){
						onlinePeple.setAvatar(avatar);
						onlinePeple.setSex(sex);
						onlinePeple.setAge(onlinePeoples.get(i).getAge());
						onlinePeple.setPhotoCout(onlinePeoples.get(i).getPhotoCout());
						onlinePeoples.set(i, onlinePeple);
					}
				}
				// Both views are refreshed so the new avatars show in grid and list.
				cityFriendsAdapter.notifyDataSetChanged();
				cityFriendsListAdapter.notifyDataSetChanged();
			}
	    }
	};
	
	private BroadcastReceiver loginSuccessReceiver = new BroadcastReceiver(){
		 @Override
		 public void onReceive(Context context, Intent intent) {
			   myHandler.obtainMessage(SUCCESS).sendToTarget();
		 }
    };
    
    private BroadcastReceiver loginFaileReceiver = new BroadcastReceiver(){
		 public void onReceive(Context context, Intent intent) {
			   String resean = intent.getStringExtra("resean");
			   myHandler.obtainMessage(FAILED, resean).sendToTarget();
		 }
    };
    
    private BroadcastReceiver netErrorReceiver = new BroadcastReceiver(){
		 public void onReceive(Context context, Intent intent) {
			   myHandler.obtainMessage(NETERROR).sendToTarget();
		 }
    };
    
	private BroadcastReceiver remoteLoginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			myHandler.obtainMessage(REMOTELOGIN).sendToTarget();
		}};
    
	private BroadcastReceiver createIsconnecting = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Called for each "connecting" notice from the service to update the title bar.
			netState.setText(getString(R.string.app_connecting));
	    }
	};
	private BroadcastReceiver connectGetInfo = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			netState.setText(getString(R.string.app_getconnect_info));
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // firstNoCity must be read before initLookoutCondition, which uses it, and spSetting must
        // exist before both. getExtras() returns null when the intent carries no extras, which
        // would make this call throw.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cityfriends);
        //状态栏布局
        showNetState();
        spSetting = new SPSetting(this);
        firstNoCity = getIntent().getExtras().getBoolean("first_nocity");
        //初始化查找条件参数
        initLookoutCondition();
        phoneContactManager = new PhoneContactManager(this);
        setTitle("GridViewActivity");
        //进度条
        progressBar = (ProgressBar) findViewById(R.id.citityFriend_progress);
        listView = (ListView)findViewById(R.id.city_listview);
        gridview = (GridView) findViewById(R.id.grid_view);
        layoutListView = (LinearLayout) findViewById(R.id.nearby_layout_listview);
        layoutGridView = (LinearLayout) findViewById(R.id.nearby_layout_gridview);
        searchingFriend = findViewById(R.id.seachingFriendTips);
        searFriendProgressBar = (ProgressBar) findViewById(R.id.conditionSearch_progress);
        searchingCondition = (TextView) findViewById(R.id.searchingCondition);
        cityFriend_back_bt = (Button) findViewById(R.id.cityFriend_back_bt);
        switchButtonGD = (ImageView)findViewById(R.id.cityFriend_switch_gridview);
        switchButtonLV = (ImageView)findViewById(R.id.cityFriend_switch_listview);
        chatIconLinearLayout = (LinearLayout)findViewById(R.id.cityfriends_button_enter);
        chatCotent = (TextView)findViewById(R.id.city_friends_localcontent);
		client = new ChatGroupClient(this);
		userInfo = spSetting.getUserInfo();
		application = (MyApplication)getApplication();
		wlChatRoom = application.getWlChatRoom();
		// Only the first instance in the process builds the helper.
		if(dbHelpler == null){
			dbHelpler = new DBPersistentHelper(this, userInfo.getPassword());
		}
        switchButtonGD.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				wallA_leftMoveHandle();
			}
		});
        switchButtonLV.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				wallB_rightMoveHandle();
			}
		});
        cityFriend_back_bt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The back button leaves the local chat room first. A failure there is printed and
				// the activity finishes anyway.
				try {
					MessagesReceiveService.jni.leaveMUCRoom(userInfo.getLocalChatName());
				} catch (Exception e) {
					e.printStackTrace();
				}
				finish();
			}
		});
		
		// Shows a one-line preview of live room messages. History messages are ignored, and only
		// messages for the current wlChatRoom room name are displayed.
		client.addChatRoomMessageListener(new ChatGroupClient.ChatRoomMessageListener() {
			
			@Override
			public void onSendMessageFailed() {
				
			}
			
			@Override
			public void onNewMessageChatRoomReceived(ChatMessage message) {
				if(!message.isTagHistory()){
					chatCotent.setVisibility(View.VISIBLE);
					Contact contact =MessagesReceiveService.dbHelpler.findContact(message.getOwner()+"@"+MessagesReceiveService.getserverName());
					boolean tagBlackName = false;
					// A blacklisted sender is shown with the generic "somebody" label instead of a
					// nickname.
					if(contact != null && MessagesReceiveService.dbHelpler.isInBlackList(contact.getUserJID())){
						tagBlackName = true;
					}
					if ((wlChatRoom != null) && (wlChatRoom.getRoomName() != null) && message.getRoomJID().equals(wlChatRoom.getRoomName())) {
						// Type 0 is text, 1 a picture and 2 voice. Only text goes through
						// convertToEmotionSmall.
						if(message.getType() == 0){//文字
							if(tagBlackName){
								chatCotent.setText(BaseActivity.convertToEmotionSmall(
										CityFriendsActivity.this, getString(R.string.chat_room_somebody)+getString(R.string.chat_room_text)+message.getContent(),
										0));
							}else{
								if(contact != null && contact.getNickname() != null){
									// A nickname that checkMobilePhone accepts is not shown, and
									// the preview keeps its previous text.
									if(!RegularVerifier.checkMobilePhone(contact.getNickname()))
										chatCotent.setText(BaseActivity.convertToEmotionSmall(
												CityFriendsActivity.this, contact.getNickname()+getString(R.string.chat_room_text)+message.getContent(),
												0));
								}else{
									chatCotent.setText(BaseActivity.convertToEmotionSmall(
											CityFriendsActivity.this, getString(R.string.chat_room_somebody)+getString(R.string.chat_room_text)+message.getContent(),
											0));
								}
							}
						}else if(message.getType() == 1)//图片
						{
							if(tagBlackName){
								chatCotent.setText(getString(R.string.chat_room_somebody)+getString(R.string.chat_room_pic));
							}else{
								if(contact != null && contact.getNickname() != null ){
									if(!RegularVerifier.checkMobilePhone(contact.getNickname())) 
										chatCotent.setText(contact.getNickname()+getString(R.string.chat_room_pic));
								}else{
									chatCotent.setText(getString(R.string.chat_room_somebody)+getString(R.string.chat_room_pic));
								}
							}
						}else if(message.getType() == 2)//语音
						{
							if(tagBlackName){
								chatCotent.setText(getString(R.string.chat_room_somebody)+getString(R.string.chat_room_recode));
							}else{
								if(contact != null && contact.getNickname() != null){
									if(!RegularVerifier.checkMobilePhone(contact.getNickname())) 
										chatCotent.setText(contact.getNickname()+getString(R.string.chat_room_recode));
								}else{
									chatCotent.setText(getString(R.string.chat_room_somebody)+getString(R.string.chat_room_recode));
								}
							}
						}
					}
					
				}
			}
		});
		
		chatIconLinearLayout.setOnClickListener(new OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				// Re-reads the room from the application, then opens the chat UI for the picked
				// room, or for the user's own local room when none is set.
				Intent intent = new Intent(CityFriendsActivity.this, ChatRoomUI.class);
		    	intent.putExtra("gallerystatu", true);
		    	wlChatRoom = application.getWlChatRoom();
				if(wlChatRoom != null && (wlChatRoom.getProvice() != null || wlChatRoom.getCity() !=null))
				{
    	       		intent.putExtra("address", wlChatRoom.getRoomName());
        	   		intent.putExtra("screenName", wlChatRoom.getProvice() + " " + wlChatRoom.getCity());
				}else{
					intent.putExtra("address", userInfo.getLocalChatName());
               	    intent.putExtra("screenName", userInfo.getProvince() + " " + userInfo.getCity());
				}
    	       	intent.putExtra("query_tag", true);
    	       	startActivity(intent);
			}
		});
		
		chatCotent.setOnClickListener(new OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				// Uses the cached wlChatRoom and adds no address or title when no room has been
				// picked.
				Intent intent = new Intent(CityFriendsActivity.this, ChatRoomUI.class);
		    	intent.putExtra("gallerystatu", true);
		    	if(wlChatRoom != null && (wlChatRoom.getProvice() != null || wlChatRoom.getCity() !=null))
				{
    	       		intent.putExtra("address", wlChatRoom.getRoomName());
        	   		intent.putExtra("screenName", wlChatRoom.getProvice() + " " + wlChatRoom.getCity());
				}
    	       	intent.putExtra("query_tag", true);
    	       	startActivity(intent);
			}
		});
        cityFriendLatest = ((TextView)findViewById(R.id.cityFriendLatest));
        cityFriendRecent = ((TextView)findViewById(R.id.cityFriendRecent));
		// The sort tabs select 1 (newest) or 2 (most recent). Each restarts paging with pages of
		// 40 and resets the fetch positions so the new rows get details on the next scroll.
		cityFriendLatest.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				SIZE = 40;
				lookOutBySort = 1;
				queryPosition = -1;
				listQueryPosition = -1;
				cityFriendLatest.setBackgroundResource(R.drawable.left2_option_press_cityfriend);
				cityFriendRecent.setBackgroundResource(R.drawable.right2_option_normal_cityfriend);
				setAdapter();
			}});
		cityFriendRecent.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				SIZE = 40;
				lookOutBySort = 2;
				queryPosition = -1;
				listQueryPosition = 1;
				cityFriendLatest.setBackgroundResource(R.drawable.left2_option_normal_cityfriend);
				cityFriendRecent.setBackgroundResource(R.drawable.right2_option_press_cityfriend);
				setAdapter();
			}});
		
		lookOutButton = (Button)findViewById(R.id.cityFriend_lookOut);
		// Opens the filter dialog. Its listeners change the static filter fields immediately; OK
		// runs a new search and then saves, while Cancel reloads the saved values to undo the
		// edits.
		lookOutButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(CityFriendsActivity.this);
				builder.setCancelable(false).setTitle(getString(R.string.setLookoutRange)).setPositiveButton(getString(R.string.app_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						SIZE = 40;
						queryPosition = -1;
						listQueryPosition = -1;
						// setAdapter runs searchPeopleFromServer, which turns the spinner index
						// into lookOutAge_began and lookOutAge_end, so the save that follows
						// stores the new bounds.
						setAdapter();//查找时由年龄下拉条算出起止年龄，之后再保存
						spSetting.saveLookoutCondition(lookOutSex_selected, lookOutAge_began, lookOutAge_end, lookOutArea_selected, lookOutAvatar_selected);
					}
				}).setNegativeButton(getString(R.string.app_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Discards the live edits by reloading the saved filter.
						initLookoutCondition();
						dialog.cancel();
					}
				});
				View chooserView = LayoutInflater.from(CityFriendsActivity.this).inflate(R.layout.lookout_item, null);
				builder.setView(chooserView);
				// Called after inflation so the dialog's views exist; it also marks the current
				// choices.
				setLookoutCondition(chooserView);
				builder.show();
				
			}
		});
        listView.setSelector(new ColorDrawable(0));//去掉ListView点击效果
        // Fetches profile details for the visible rows when the scroll state changes, and requests
        // the next page when the last row becomes visible.
        listView.setOnScrollListener(new OnScrollListener() {
    		int visibleCount = 0;
    		@Override
    		public void onScrollStateChanged(AbsListView view, int scrollState) {
    			// Every state change starts a thread. The thread does nothing if the first visible
    			// row equals the last fetched position. It stops when listFirstPosition changes or
    			// the position passes the list size. For example, with rows 8 to 13 visible it
    			// requests 8 through 13 and sleeps 2 s after rows 8 and 12, the multiples of 4.
    			new Thread() {
    				public void run() {
    					super.run();
    					int latestFirstPosition = listFirstPosition;
    					if (listQueryPosition != listFirstPosition) {
    						listQueryPosition = listFirstPosition;
    						for (int j = listFirstPosition; j < listFirstPosition + visibleCount
    								&& latestFirstPosition == listFirstPosition; j++) {
    							// The UI thread may clear the list meanwhile (a new search).
    							OnlinePeople people;
    							synchronized (onlinePeoples) {
    								// A position past the current size ends the loop.
    								people = j < onlinePeoples.size() ? onlinePeoples.get(j) : null;
    							}
    							if (people == null)
    								break;
    							String userJid = people.getName()
    							+ "@"
    							+ MessagesReceiveService
    									.getserverName();
    							Contact contact = MessagesReceiveService.dbHelpler
    							.findContact(userJid);
    							// An unknown user gets a placeholder contact row before the info
    							// request.
    							if (contact == null) {
    								MessagesReceiveService.dbHelpler
    								.addContactIfNotHave(userJid, "", "0");
    							}
    							MessagesReceiveService.getUserInfo(userJid, contact);
    							if (j % 4 == 0) {
    								try {
    									Thread.sleep(2000l);
    								} catch (InterruptedException e) {
    									e.printStackTrace();
    								}
    							}
    						}
    					}
    				};
    			}.start();
    		}

    		@Override
    		public void onScroll(AbsListView view, int firstVisibleItem,
    				int visibleItemCount, int totalItemCount) {
    			listFirstPosition = firstVisibleItem;
    			visibleCount = visibleItemCount;
    			listTotalVisibleCount = visibleItemCount;
    			// Paging runs only after the first page has arrived (startIndex > 0) and while
    			// fewer than onlineCount users have been requested. For example, with 30 of 100
    			// loaded, the last row visible and no request pending, it asks for 20 more from
    			// offset 30.
    			if (startIndex > 0 && startIndex < onlineCount) {
    				if (firstVisibleItem + visibleItemCount == totalItemCount
    						&& listFirstVisiblePosition < firstVisibleItem
    						&& !isGetRoster) {
    					isGetRoster = true;
    					searchPeopleFromServer(startIndex, SIZE);
    					// Records where this request fired so the same end position cannot fire
    					// again.
    					listFirstVisiblePosition = firstVisibleItem;
    				}
    			}
    		}
    	});

        listView.setOnItemClickListener(new OnItemClickListener() {
        	
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			// Opening a profile requires a complete own profile. Otherwise a dialog offers to
    			// open the profile settings screen.
    			if(!isCompleteOfSelfInfo()) {
				    AlertDialog.Builder builder = new AlertDialog.Builder(CityFriendsActivity.this);
				    builder.setCancelable(false).setMessage(getString(R.string.completeSelfInfoTips)).setPositiveButton("确定",  new DialogInterface.OnClickListener() {
				    	@Override
				    	public void onClick(DialogInterface dialog, int id) {
						    Intent intent = new Intent(CityFriendsActivity.this,userInfoSetUI.class);
						    intent.putExtra("comeFrom", userInfoSetUI.FROM_CityFriendsActivity);
						    startActivity(intent);
					    }
				    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					    	public void onClick(DialogInterface dialog, int id) {
					    		dialog.cancel();
				    	    }
				   });
				    builder.show();
    			}else {
    				String serverName = MessagesReceiveService.getserverName();
    				// position indexes onlinePeoples directly because the adapter is built on that
    				// list.
    				String userJid = onlinePeoples.get(position).getName() + "@"+serverName;
    				Intent intent = new Intent(CityFriendsActivity.this,userInfoUI.class);
    				intent.putExtra("userjid", userJid);
    				intent.putExtra("userFrom", "userinfo_from_chatui");
    				startActivity(intent);
    			}
    		}
    	});
        
      //ListView 的适配器
    	cityFriendsListAdapter = new CityFriendsListAdapter(CityFriendsActivity.this, onlinePeoples);
    	listView.setAdapter(cityFriendsListAdapter);
        
       gridview.setSelector(new ColorDrawable(0));//去掉GridView点击效果
       // Same logic as the list listener, using firstPosition, queryPosition and
       // firstVisiblePosition for the grid.
       gridview.setOnScrollListener(new OnScrollListener() {  
    	    int visibleCount = 0;
			@Override  
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				new Thread() {
					public void run() {
						super.run();
						int latestFirstPosition = firstPosition;
						if (queryPosition != firstPosition) {
							queryPosition = firstPosition;
							for (int j = firstPosition; j < firstPosition + visibleCount
									&& latestFirstPosition == firstPosition; j++) {
								// The UI thread may clear the list meanwhile (a new search).
								OnlinePeople people;
								synchronized (onlinePeoples) {
									people = j < onlinePeoples.size() ? onlinePeoples.get(j) : null;
								}
								if (people == null)
									break;
								String userJid = people.getName()
										+ "@"
										+ MessagesReceiveService
												.getserverName();
								Contact contact = MessagesReceiveService.dbHelpler
										.findContact(userJid);
								if (contact == null) {
									MessagesReceiveService.dbHelpler
											.addContactIfNotHave(userJid, "", "0");
								}
								MessagesReceiveService.getUserInfo(userJid, contact);
								if (j % 4 == 0) {
									try {
										Thread.sleep(2000l);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						}
					};
				}.start();
			}  
		    @Override  
		    public void onScroll(AbsListView view, int firstVisibleItem,  
		                         int visibleItemCount, int totalItemCount) {  
		    	 firstPosition = firstVisibleItem;
		         visibleCount = visibleItemCount;
		         totalVisibleCount = visibleItemCount;
		        	if(startIndex>0 && startIndex<onlineCount){
		        		if(firstVisibleItem+visibleItemCount == totalItemCount && firstVisiblePosition < firstVisibleItem && !isGetRoster ){  
		        			isGetRoster = true;
		        			searchPeopleFromServer(startIndex, SIZE);
		        			firstVisiblePosition = firstVisibleItem;
		        		}  
		        	}
		    }  
		});
       gridview.setOnItemClickListener(new OnItemClickListener() {
       	
   		@Override
   		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
   			// Same completeness check as the list click.
   			if(!isCompleteOfSelfInfo()) {
				    AlertDialog.Builder builder = new AlertDialog.Builder(CityFriendsActivity.this);
				    builder.setCancelable(false).setMessage(getString(R.string.completeSelfInfoTips)).setPositiveButton("确定",  new DialogInterface.OnClickListener() {
				    	@Override
				    	public void onClick(DialogInterface dialog, int id) {
						    Intent intent = new Intent(CityFriendsActivity.this,userInfoSetUI.class);
						    intent.putExtra("comeFrom", userInfoSetUI.FROM_CityFriendsActivity);
						    startActivity(intent);
					    }
				    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					    	public void onClick(DialogInterface dialog, int id) {
					    		dialog.cancel();
				    	    }
				   });
				    builder.show();
   			}else {
   				String serverName = MessagesReceiveService.getserverName();
   				String userJid = onlinePeoples.get(position).getName() + "@"+serverName;
   				Intent intent = new Intent(CityFriendsActivity.this,userInfoUI.class);
   				intent.putExtra("userjid", userJid);
   				intent.putExtra("userFrom", "userinfo_from_chatui");
   				startActivity(intent);
   			}
   		}
   	});
        /*
         * gridView 的适配器
         */
       cityFriendsAdapter = new CityFriendsAdapter(
  		   		CityFriendsActivity.this, onlinePeoples);
   	   gridview.setAdapter(cityFriendsAdapter);
        //注册广播
       IntentFilter filter =new IntentFilter("com.blazevedio.QUERYONLINEUSER");
       MessagesReceiveService.registerAppReceiver(this, queryOnlineuser, filter);
       registerTimeOutReceiver(CityFriendsActivity.this);
       registerContactInfo(this);
       registerLoginSucessReceiver(this);
       registerLoginFaileReceiver(this);
       registerNetErrorReceiver(this);
       registerRemoteLoginReceiver(this);
       registerIsconnecting(this);
       regLogin_GetInfo(this);
        // First page request with startIndex 0 and SIZE 30.
        searchPeopleFromServer(startIndex, SIZE);
    }
    
    private TabSpec buildTabSpec(String tag, String lable, int resIcon,final Intent content) {
		return tabHost.newTabSpec(tag).setIndicator(lable,getResources().getDrawable(resIcon)).setContent(content);
	}
    
    /**
	 * 显示网络状态
	 */
	public void showNetState() {
	    // Sets the title text from the service flags. Tapping the title starts a login only when
	    // the service is neither online nor connecting.
	    netState = (TextView) findViewById(R.id.netState);
		cityFriendTitleView = findViewById(R.id.cityFriendTitleView);
		cityFriendTitleView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!MessagesReceiveService.isOnline && !MessagesReceiveService.isconnecting) {
					netState.setText(getString(R.string.app_connecting));
				    connToserver();
				}
			}
		});
		if (MessagesReceiveService.isOnline) {
		    netState.setText(getString(R.string.app_online));
		}
		else if (MessagesReceiveService.isconnecting) {
			netState.setText(getString(R.string.app_connecting));
		}
		else {
			netState.setText(getString(R.string.app_offline_onclick));
		}
	}
	
	/**
	 * 连接服务器
	 */
	public void connToserver() {
		MessagesReceiveService.loginServer(CityFriendsActivity.this, false);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A back press that is not an auto-repeat leaves the local chat room, then the default
		// handling closes the activity.
		if ( keyCode== KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			MessagesReceiveService.jni.leaveMUCRoom(userInfo.getLocalChatName());
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Starts a new search: it resets paging and the scroll triggers, empties the shared list under
	 * its lock, drops the adapter caches and requests from offset 0 with the current SIZE, which
	 * every caller here sets to 40.
	 */
	public void setAdapter(){
		startIndex = 0;
		firstVisiblePosition = -1;//GridView当前第一个可见的item position
		listFirstVisiblePosition = -1;//listView当前第一个可见的item position
		synchronized (onlinePeoples) {
			onlinePeoples.clear();
		}
		cityFriendsAdapter.clearCache();
		cityFriendsAdapter.notifyDataSetChanged();
		cityFriendsListAdapter.clearCache();
		cityFriendsListAdapter.notifyDataSetChanged();
		searchPeopleFromServer(startIndex, SIZE);
	}
	
	public void initLookoutCondition(){
		// Expects five ints in the order sex, age start, age end, area, avatar. Anything else
		// falls back to any sex, same city, avatar required and any age. firstNoCity forces
		// nationwide in both cases.
		int [] lookoutCondition =spSetting.getLookoutCondition();
		if(lookoutCondition!=null&&lookoutCondition.length==5){
			lookOutSex_selected = lookoutCondition[0];
			lookOutAge_began = lookoutCondition[1];
			lookOutAge_end = lookoutCondition[2];
			lookOutArea_selected = lookoutCondition[3];
			lookOutAvatar_selected = lookoutCondition[4];
			if(firstNoCity){//如果第一次进来，没有基础所在地，那么强制选择按地域查找的范围。
				lookOutArea_selected = 1;
			}
		}else{
			lookOutSex_selected = 0;
			lookOutArea_selected = 0;
			lookOutAvatar_selected = 1;
			lookOutAge_began = 0;
			lookOutAge_end = 0;
			if(firstNoCity){//如果第一次进来，没有基础所在地，那么强制选择按地域查找的范围。
				lookOutArea_selected = 1;
			}
		}
		// Maps the bounds back to a spinner index. 0 and 0 give index 0, a start of 50 gives the
		// last entry, and other bounds are matched as text; for example 26 and 30 form "26~30",
		// which is index 2. A pair that matches no entry keeps the previous index.
		if( lookOutAge_began ==0 && lookOutAge_end==0){
			lookOutAge_selected = 0;
		}else if(lookOutAge_began == 50){
			lookOutAge_selected = ageRange.length-1;
		}else{
			String range = lookOutAge_began+"~"+lookOutAge_end;
			for(int i=0;i<ageRange.length;i++){
				if(range.equals(ageRange[i].trim())){
					lookOutAge_selected = i;
				}
			}
		}
	}
	//判断自己的个人资料是否填写完整
	public boolean isCompleteOfSelfInfo() {
		// Returns true only when saved user info exists and its avatar, nickname, sex, age and
		// city are all non-null and non-empty.
		boolean isComplete = true;
		UserInfo userInfo = spSetting.getUserInfo();
		if(userInfo == null){
			isComplete = false;
		}else {
			if(userInfo.getAvatar() == null || userInfo.getAvatar().equals("")){//头像判断
				isComplete = false;
			}
			else if(userInfo.getNickname() == null || userInfo.getNickname().equals("")){//昵称判断
				isComplete = false;
			}
			else if(userInfo.getSex() == null || userInfo.getSex().equals("")){//性别判断
				isComplete = false;
			}
			else if(userInfo.getAge() == null || userInfo.getAge().equals("")){//年龄判断
				isComplete = false;
			}
			else if(userInfo.getCity() == null || userInfo.getCity().equals("")){//地域判断
				isComplete = false;
			}
		}
		return isComplete;
	}
	public void setLookoutCondition(View chooserView){
		// Clicking a choice requests focus and sets its code. Its focus listener sets the code
		// again and repaints the group, so the selection is shown through focus. Losing focus
		// repaints nothing, so a group keeps its highlight when focus moves to the other group.
		lookOutSex_male = (TextView)chooserView.findViewById(R.id.lookOutSex_male);
		lookOutSex_female = (TextView)chooserView.findViewById(R.id.lookOutSex_female);
		lookOutSex_unLimit = (TextView)chooserView.findViewById(R.id.lookOutSex_unLimit);
		lookOutAvatar_have = (TextView)chooserView.findViewById(R.id.lookOutAvatar_have);
		lookOutAvatar_unlimit = (TextView)chooserView.findViewById(R.id.lookOutAvatar_unlimit);
		ageRangeSpinner =(Spinner)chooserView.findViewById(R.id.lookoutAgeRange);
		SearchByCityBtn = (Button) chooserView.findViewById(R.id.lookoutcityRange);
		// The spinner's listener only stores the chosen index; the age bounds are computed at
		// search time.
		ageRangeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ageRange);
		ageRangeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ageRangeSpinner.setAdapter(ageRangeAdapter);
		ageRangeSpinner.setOnItemSelectedListener(new SpinnerSelectedListener());
		ageRangeSpinner.setVisibility(View.VISIBLE);
		ageRangeSpinner.setSelection(lookOutAge_selected);
		// The area button shows the picked room's province and city, or the same-city label.
		if(wlChatRoom != null && (wlChatRoom.getProvice() != null || wlChatRoom.getCity() !=null))
		{
			SearchByCityBtn.setText(wlChatRoom.getProvice() +wlChatRoom.getCity());
		}else{
			SearchByCityBtn.setText(getString(R.string.app_lookout_sameCity));
		}
		lookOutSex_male.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				lookOutSex_male.requestFocus();
				lookOutSex_selected = 1;
			}
		});
		lookOutSex_male.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					lookOutSex_selected = 1;
					lookOutSex_male.setBackgroundResource(R.drawable.lookout_sex_male_left_selected);
					lookOutSex_female.setBackgroundResource(R.drawable.lookout_sex_female);
					lookOutSex_unLimit.setBackgroundResource(R.drawable.lookout_sex_unlimit);
				}
			}
		});
		lookOutSex_female.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				lookOutSex_female.requestFocus();
				lookOutSex_selected = 2;
			}
		});
		lookOutSex_female.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					lookOutSex_selected = 2;
					lookOutSex_female.setBackgroundResource(R.drawable.lookout_sex_female_selected);
					lookOutSex_male.setBackgroundResource(R.drawable.lookout_sex_male_left);
					lookOutSex_unLimit.setBackgroundResource(R.drawable.lookout_sex_unlimit);
				}
			}
		});
		lookOutSex_unLimit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				lookOutSex_unLimit.requestFocus();
				lookOutSex_selected = 0;
			}
		});
		lookOutSex_unLimit.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					lookOutSex_selected = 0;
					lookOutSex_unLimit.setBackgroundResource(R.drawable.lookout_sex_unlimit_selected);
					lookOutSex_male.setBackgroundResource(R.drawable.lookout_sex_male_left);
					lookOutSex_female.setBackgroundResource(R.drawable.lookout_sex_female);
				}
			}
		});
		lookOutAvatar_have.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				lookOutAvatar_have.requestFocus();
				lookOutAvatar_selected = 1;
			}
		});
		lookOutAvatar_have.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					lookOutAvatar_selected = 1;
					lookOutAvatar_have.setBackgroundResource(R.drawable.lookout_sex_male_left_selected);
					lookOutAvatar_unlimit.setBackgroundResource(R.drawable.lookout_sex_unlimit);
				}
			}
		});
		lookOutAvatar_unlimit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				lookOutAvatar_unlimit.requestFocus();
				lookOutAvatar_selected = 0;
			}
		});
		/**
		 * 选择所居地。
		 */
		SearchByCityBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				// onActivityResult handles result code 1 from this screen and does not check
				// request code 6.
				Intent intent = new Intent(CityFriendsActivity.this, SetUserinfoCity.class);
				intent.putExtra("nolimit", true);
				startActivityForResult(intent, 6);
			}
		});
		lookOutAvatar_unlimit.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					lookOutAvatar_selected = 0;
					lookOutAvatar_have.setBackgroundResource(R.drawable.lookout_sex_male_left);
					lookOutAvatar_unlimit.setBackgroundResource(R.drawable.lookout_sex_unlimit_selected);
				}
			}
		});
		// Requests focus for the current choices so their focus listeners paint them. The avatar
		// request runs last, so focus ends in the avatar group.
		if(lookOutSex_selected == 2){//设置性别
			lookOutSex_female.requestFocus();
		}else if(lookOutSex_selected == 1){
			lookOutSex_male.requestFocus();
		}else{
			lookOutSex_unLimit.requestFocus();
		}
		if(lookOutAvatar_selected == 1){//设置头像
			lookOutAvatar_have.requestFocus();
		}else{
			lookOutAvatar_unlimit.requestFocus();
		}
		
	}
	
    /**
     * 告诉服务器条件查找。
     */
	private void searchPeopleFromServer(int startIndex,int size) {
		// Marks this screen's search as the active query. The result and timeout receivers check
		// this value.
		MessagesReceiveService.queryOnlinePosition = 2;
		String conditionShow = "";//筛选条件文字说明
		QueryUserCondition condition = new QueryUserCondition(false, true);
		condition.setSex(true);
		condition.setByCity(true);
		// Same city uses the picked room's province and city and falls back to the user's own.
		// Nationwide turns byCity off.
		if(lookOutArea_selected == 0){//按城市查找
			condition.setByCity(true);
			if(wlChatRoom != null && (wlChatRoom.getProvice() != null || wlChatRoom.getCity() !=null)){
				 conditionShow = wlChatRoom.getProvice() +" "+ wlChatRoom.getCity() ;
				 condition.setCity(wlChatRoom.getCity());
				 condition.setProvince(wlChatRoom.getProvice());
			}else if(userInfo != null) {
				 conditionShow = userInfo.getProvince() +" " + userInfo.getCity() ;
				 condition.setCity(userInfo.getCity());
				 condition.setProvince(userInfo.getProvince());
			}
		}else{
			condition.setByCity(false);
			conditionShow = getString(R.string.app_lookout_nationwidet);
		}
		if(lookOutSex_selected == 1){//性别
			condition.setBySex(1);
			// A comma separates parts only when some text is already present.
			if(!conditionShow.equals("")){
				conditionShow = conditionShow+",";
			}
			conditionShow = conditionShow+getString(R.string.app_male);
		}else if(lookOutSex_selected == 2){
			condition.setBySex(2);
			if(!conditionShow.equals("")){
				conditionShow = conditionShow+",";
			}
			conditionShow = conditionShow+getString(R.string.app_female);
		}else{
			condition.setBySex(0);
		}
		if(lookOutAvatar_selected == 1){//头像
			condition.setByAvatar(true);
			if(!conditionShow.equals("")){
				conditionShow = conditionShow+",";
			}
			conditionShow = conditionShow+getString(R.string.app_lookout_haveAvatar);
		}else{
			condition.setByAvatar(false);
		}
		// Turns the spinner index into bounds. Index 0 gives 0 and 0 (any age), the last index
		// gives 50 and 100, and the others are split on '~'; for example index 3, "31~35", gives
		// 31 and 35.
		if(lookOutAge_selected ==0){//年龄不限
			lookOutAge_began = 0;
			lookOutAge_end = 0;
		}else if(lookOutAge_selected == ageRange.length-1){
			lookOutAge_began = 50;
			lookOutAge_end = 100;
			if(!conditionShow.equals("")){
				conditionShow = conditionShow+"\n";
			}
			conditionShow = conditionShow + getString(R.string.app_lookout_fifty);
		}else{
			String[] age = ageRange[lookOutAge_selected].split("~");
			lookOutAge_began = Integer.parseInt(age[0]);
			lookOutAge_end = Integer.parseInt(age[1]);
			if(!conditionShow.equals("")){
				conditionShow = conditionShow+"\n";
			}
			conditionShow = conditionShow +lookOutAge_began+"~"+lookOutAge_end+getString(R.string.app_lookout_ageUnit);
		}
		condition.setAgeBegin(lookOutAge_began);
		condition.setAgeEnd(lookOutAge_end );
			
		 String sex = "";
		 String avatart = "";
		  
		if(condition != null)
		  {
		    	// Suffixes for the visible summary, taken from the condition just built.
		    	if(condition.getBySex() == 0){
					sex = "";
				}else if(condition.getBySex() == 1){
					sex = ",男";
				}else if(condition.getBySex() == 2){
					sex = ",女";
				}
		    	if(condition.byAvatar){
		    		avatart = ",有头像";
		    	}
		  }
		if(conditionShow.equals("")){
			searchingCondition.setVisibility(View.GONE);
		}else{
			searchingCondition.setVisibility(View.VISIBLE);
			// The text shown is mostly rebuilt from the condition's city and these suffixes. When
			// the part before the first comma is a single space, as with an empty province and
			// city, the user's own city is used, and nationwide mode shows the nationwide label.
			if(!conditionShow.equals(" ")){
			   if(conditionShow.contains(",") )
		   	   {
				   if(conditionShow.substring(0, conditionShow.indexOf(",")).equals(" ")){
			   		  searchingCondition.setText(userInfo.getCity() + sex +","+"有头像");
				   }else{
					   searchingCondition.setText(condition.getCity() + sex + avatart);
					    if(lookOutArea_selected == 1)
					    {
					        searchingCondition.setText(getString(R.string.app_lookout_nationwidet) + sex +","+"有头像");
					    }
				   }
			   }else{
			   searchingCondition.setText(condition.getCity() + sex + avatart );
			   }
			}
		}
		condition.setSort(lookOutBySort);
		// Later pages show the small progress bar, while a fresh search shows the full searching
		// tips.
		if(startIndex>0){
			progressBar.setVisibility(View.VISIBLE); 
			searchingFriend.setVisibility(View.GONE);
			searFriendProgressBar.setVisibility(View.GONE);
		}else{
			progressBar.setVisibility(View.GONE); 
			searchingFriend.setVisibility(View.VISIBLE);
			searFriendProgressBar.setVisibility(View.VISIBLE);
		}
		 // A return value of 12 from queryOnlineUser starts a login through the service.
		 if(MessagesReceiveService.jni.queryOnlineUser(startIndex, size, condition) == 12) {
			 MessagesReceiveService.loginServer(CityFriendsActivity.this, false);
		 }
	}
	public int getNowYear(){
        // Current year in the device's local time zone.
        Time t=new Time(); 
        t.setToNow();
        int year = t.year; 
        return year;
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Marks this screen as current (4), which the result and timeout receivers require.
		// onPause resets it to 0, so replies that arrive while the screen is paused are ignored.
		MessagesReceiveService.nowPosition = 4;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MessagesReceiveService.nowPosition = 0;
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters on this activity each receiver that onCreate registered.
		unregisterReceiver(queryOnlineuser);
		unregisterTimeOutReceiver(CityFriendsActivity.this);
		unregisterContactInfo(CityFriendsActivity.this);
	    unregisterReceiver(loginSuccessReceiver);
 	    unregisterReceiver(loginFaileReceiver);
 	    unregisterReceiver(netErrorReceiver);
 	    unregisterReceiver(remoteLoginReceiver);
 	    unregisterReceiver(createIsconnecting);
 	    unregLogin_GetInfo(CityFriendsActivity.this);
	}
	
	/**
	 * 远程登陆,该账号在其他设备登陆
	 */
	public void remoteLoginDialog() {
		// Non-cancelable notice that the account signed in elsewhere. OK clears the saved user
		// info and room flag, stops the message service, clears the stored lists, cancels
		// notifications and ends the process.
		new AlertDialog.Builder(this).setTitle(getString(R.string.app_tip))
		  .setMessage(getString(R.string.app_you_account_other_login))
		  .setCancelable(false)
		  .setPositiveButton(getString(R.string.app_ok), new DialogInterface.OnClickListener() {
			 
			  @Override
			  public void onClick(DialogInterface dialog, int which) {
						  EntityListManager manager = EntityListManager.initDefaultEntityListManage(CityFriendsActivity.this);
						  new SPSetting(CityFriendsActivity.this).clearUserInfo();
						  new SPSetting(CityFriendsActivity.this).setGotRoomName(false);
						  //关闭服务
						  stopService(new Intent(CityFriendsActivity.this, MessagesReceiveService.class));
						  //删除消息历史，联系人列表，只留登录的用户名，密码在 	SharedPreferences
						  manager.clearAll();
						  //消除通知
						  if(MessagesReceiveService.notifySender.mNotificationManager != null){
							  MessagesReceiveService.notifySender.mNotificationManager.cancelAll();
						  }
						  android.os.Process.killProcess(android.os.Process.myPid());
					      System.exit(0);
			 	}
			}).show();
	}
	
    private void addToOnlinePeoples(List<OnlinePeople> peoples) {
		// Appends in order and skips entries already present by equals, holding the lock shared
		// with setAdapter and the scroll threads.
		synchronized (onlinePeoples) {
			for (OnlinePeople p : peoples) {
				if(!onlinePeoples.contains(p)) {
					onlinePeoples.add(p);
				}
			}
		}
	}
	/**
	 * 注册超时提示。
	 */
    private void registerTimeOutReceiver(Context context){
 	   // Registration errors are printed rather than rethrown, so the screen still opens.
 	   try{
 		   IntentFilter filter = new IntentFilter("timeout_onlinequery");
 		   MessagesReceiveService.registerAppReceiver(context, createTimeOutReceiver, filter);
 	   }catch (Exception e) {
 		   e.printStackTrace();
 	   }
    }
    private void unregisterTimeOutReceiver(Context context){
 	   context.unregisterReceiver(createTimeOutReceiver);
    }
   /**
    *接收用户信息的变化。 
    */
   private void registerContactInfo(Context context){
 	   try{
 		   IntentFilter filter = new IntentFilter("com.blaze.receivecontactchange");
 		   MessagesReceiveService.registerAppReceiver(context, createContactInfo, filter);
 	   }catch (Exception e) {
 		   e.printStackTrace();
 	   }
    }
   private void unregisterContactInfo(Context context){
 	   context.unregisterReceiver(createContactInfo);
    }
   
   private void registerLoginSucessReceiver(Context context){
	      IntentFilter filter = new IntentFilter();
		  filter.addAction("login_sucess");
		  MessagesReceiveService.registerAppReceiver(context, loginSuccessReceiver, filter);
	}
	
	private void registerLoginFaileReceiver(Context context){
		  IntentFilter filter = new IntentFilter();
		  filter.addAction("login_faile");
		  MessagesReceiveService.registerAppReceiver(context, loginFaileReceiver, filter);
	}
	
	private void registerNetErrorReceiver(Context context){
		 IntentFilter filter = new IntentFilter();
		 filter.addAction("net_error");
		 MessagesReceiveService.registerAppReceiver(context, netErrorReceiver, filter);
	}
	
	private void registerRemoteLoginReceiver(Context remoteLoginContext){
		IntentFilter filter = new IntentFilter();
		filter.addAction("remoteLogin");
		MessagesReceiveService.registerAppReceiver(remoteLoginContext, remoteLoginReceiver, filter);
	}
	
	private void registerIsconnecting(Context activity){
		try {
			 IntentFilter filter = new IntentFilter("com.blaze.isconnecting");
		     MessagesReceiveService.registerAppReceiver(activity, createIsconnecting, filter);
		} catch (Exception e) {
			 e.printStackTrace();
		}
     }
	
	private void regLogin_GetInfo(Context activity){
		try {
			 IntentFilter filter = new IntentFilter("login_getconnect_info");
		     MessagesReceiveService.registerAppReceiver(activity, connectGetInfo, filter);
		} catch (Exception e) {
			 e.printStackTrace();
		}
   }
	private void unregLogin_GetInfo(Context activity) {
		activity.unregisterReceiver(connectGetInfo);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	  // Without returned data nothing changes.
    	  if (data != null)
    	  {
    	     switch (resultCode)
    	     {
    	          case 1:
    	        	  try{
		    	        	 Bundle b = data.getExtras();  //选择城市界面回传的数据
		    	        	 if (b != null)
		    	        	 {
		    	        		 // The nationwide label selects a nationwide search, the same-city
		    	        		 // label becomes the user's own province and city, and any other
		    	        		 // text is treated as a specific place.
		    	        		 backCity = b.getString("city");
		    	        		 if(backCity.equals(getString(R.string.app_lookout_nationwidet)))
		    	        		 {
		    	        			 lookOutArea_selected = 1;//按全国查找
		    	        		 }else if(backCity.equals(getString(R.string.app_lookout_sameCity))){
		    	        			 backCity = userInfo.getProvince() +" " + userInfo.getCity();
		    	        			 lookOutArea_selected = 0;
		    	        		 }else{
		    	        			 lookOutArea_selected = 0;
		    	        		 }
		    	        		 SearchByCityBtn.setText(backCity);
		    	        		
		    	        		 wlChatRoom = application.getWlChatRoom();
		    	        		 if(wlChatRoom == null)
		    	        			 wlChatRoom = new WLChatRoom();
		    	        		 // With no inner space the whole text is the city and the province
		    	        		 // stays empty. Otherwise the text before the first space is the
		    	        		 // province; for example "A B" gives province A and city B.
		    	        		 if(backCity .trim().lastIndexOf(" ") ==-1){
		    	        			 tempcity = backCity;
		    	        		 }else{
		    	        		     tempProvice = backCity.substring( 0, backCity.indexOf(" ") );
		    	        			 tempcity = backCity.substring(backCity.indexOf(" "), backCity.length()).trim();
		    	        		 }
		    	        		 wlChatRoom.setProvice(tempProvice);
		    	        		 wlChatRoom.setCity(tempcity);
		    	        		 // Stored on the application so the chat icon, the dialog's area
		    	        		 // button and same-city searches all use the new place.
		    	        		 application.setWlChatRoom(wlChatRoom);
		    	        		 client.requestJoinChatRoomChatGroup(tempProvice, tempcity);
		    	        		 // Cleared so that the next pick does not reuse this province or
		    	        		 // city.
		    	        		 tempcity = "";
		    	        		 tempProvice = "";
		    	        	 }
    	        	 }catch(Exception e){
    	        		 e.printStackTrace();
    	        	 }
    	             break;
    	     }
    	  }
   }

	/**
	 * 第一个
	 **/
	public void initFirst() {
		// Grid-to-list setup: the grid animation uses the (0, -90) pair and the list animation
		// uses (90, 0). Both last 400 ms and keep their end state.
		leftAnimation = new Rotate3d(0.0F, -90.0F, 0.0F, 0.0F,
				mCenterX, mCenterY);
		rightAnimation = new Rotate3d(90.0F, 0.0F, 0.0F, 0.0F,
				mCenterX, mCenterY);
		leftAnimation.setFillAfter(true); // 保持结束的状态
		leftAnimation.setDuration(400L); // 持续时间
		rightAnimation.setFillAfter(true);
		rightAnimation.setDuration(400L);
	}
	
	/**
	 * 第二个
	 */
	public void initSecond() {

		// List-to-grid setup: the list animation uses (0, 90) and the grid animation uses (-90,
		// 0), again 400 ms each.
		leftAnimation = new Rotate3d(-90.0F, 0.0F, 0.0F, 0.0F,
				mCenterX, mCenterY);
		rightAnimation = new Rotate3d(0.0F, 90.0F, 0.0F, 0.0F,
				mCenterX, mCenterY);
		leftAnimation.setFillAfter(true);
		leftAnimation.setDuration(400L);
		rightAnimation.setFillAfter(true);
		rightAnimation.setDuration(400L);
	}
	
   public void B2A(Rotate3d rightAnimation)
   {
	   listView.startAnimation(rightAnimation);
   }
   
   public void A2B(Rotate3d leftAnimation)
   {
	   gridview.startAnimation(leftAnimation);
   }

	/**
	 * 向左滚动动画效果
	 * **/
	public void wallA_leftMoveHandle() {
		// Shows both layouts so both animations are visible, animates the grid out and the list
		// in, and lets GONE_GRAIDVIEW hide the grid layout after 400 ms.
		initFirst();
		switchButtonLV.setVisibility(View.VISIBLE);
		layoutListView.setVisibility(View.VISIBLE);
		layoutGridView.setVisibility(View.VISIBLE);
		gridview.startAnimation(leftAnimation);
		switchButtonGD.setVisibility(View.GONE);
		B2A(rightAnimation);
		myHandler.sendEmptyMessageDelayed(GONE_GRAIDVIEW, 400);
	}
	
	/**向右滚动动画效果**/
	public void wallB_rightMoveHandle() {
		// Shows the grid layout, animates the list and then the grid with initSecond's pairs, and
		// hides the list switch button while leaving the list layout visible.
		initSecond();
		switchButtonGD.setVisibility(View.VISIBLE);
		layoutGridView.setVisibility(View.VISIBLE);
		switchButtonLV.setVisibility(View.VISIBLE);
		listView.startAnimation(rightAnimation);
		switchButtonLV.setVisibility(View.GONE);
		A2B(leftAnimation);
	}
	class SpinnerSelectedListener implements OnItemSelectedListener{

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view,
				int pos, long id) {
			// Stores only the index; searchPeopleFromServer turns it into age bounds.
			lookOutAge_selected = pos;
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}   
    }
}
