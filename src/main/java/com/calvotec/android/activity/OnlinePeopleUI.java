/*
 * Shows a paged list of users the messaging service reports as online, lets the user filter that
 * list, and keeps a connection-state label up to date. A query goes out through the service's
 * native interface in searchPeopleFromServer. Results come back as a broadcast handled by
 * queryOnlineuser, which builds OnlinePeople entries on a worker thread, marks local contacts and
 * passes them to notifyDataSetChagned. That method merges them on the UI thread and moves the
 * paging cursor forward. A timeout broadcast supplies the total count that decides when paging
 * stops, and login, network and remote-login broadcasts go through myHandler to update the label.
 */
package com.calvotec.android.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvotec.android.R;
import com.calvotec.android.adapter.OnlinePeopleListAdapter;
import com.calvotec.android.domain.Contact;
import com.calvotec.android.domain.OnlinePeople;
import com.calvotec.android.domain.PhoneContact;
import com.calvotec.android.domain.QueryUserCondition;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.sms.EntityListManager;
import com.calvotec.android.sms.PhoneContactManager;
import com.calvotec.android.storage.DBPersistentHelper;
import com.calvotec.android.storage.SPSetting;
import com.calvotec.android.util.InputDisappear;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity holding the online-people list, the filter dialog's views and the paging state
 * (startIndex, hasMore, loading, onlineCount) shared between the query path and the result path.
 */
public class OnlinePeopleUI extends BaseActivity
{
	protected static final String TAG = "OnlinePeopleUI";
	private ListView onLinePeopleLv;
	private OnlinePeopleListAdapter adapter;
	private Button BackBtn;
	private Button onlinePeople_lookOut;
	/**
	 * The filter dialog's widgets are only assigned in slectCondition, so they stay null until the
	 * filter dialog has been opened once; getSelecteCondition checks for that.
	 */
	public ImageView nickNameOrPhoneRb;
	public ImageView endPhonePhoneRb;
	public ImageView noCondition;
	public EditText nickNameOrPhoneEdit;
	public EditText firstThreeEdit;
	public EditText endFoureEdit;
	
	/**
	 * Backing list shared with the adapter, and read by the scroll thread and the result threads;
	 * entries are appended only through addToOnlinePeoples.
	 */
	private ArrayList<OnlinePeople> onlinePeoples = new ArrayList<OnlinePeople>();
	/**
	 * Static so the label persists across instances, and reassigned by showNetState each time an
	 * instance is created.
	 */
	public static TextView netState_online;
	/**
	 * Total number of online users, taken from the opCount extra of the timeout broadcast; paging
	 * stops once the list reaches this size.
	 */
	private int onlineCount;
	private View onlinePersonTitle;
	private TextView title;
	/**
	 * Page size for each query, and the step by which startIndex advances after a page adds rows.
	 */
	private static final int SIZE = 20;
	private TextView footer;

	private ProgressDialog pDialog;
	/**
	 * Offset of the next page to request; reset to 0 whenever a new filter is applied.
	 */
	private int startIndex = 0;
	public PhoneContactManager phoneContactManager;
	/**
	 * Cleared when the list size equals onlineCount; while false, footer clicks send no query.
	 */
	private boolean hasMore = true;
	private boolean loading = false;

	/**
	 * Message codes posted to myHandler by the login, network-error and remote-login receivers.
	 */
	private static final int SUCCESS = 1001;
	private static final int FAILED = 1002;
	private static final int NETERROR = 1003;
	private static final int REMOTELOGIN = 1004;
	//条件
	public static int conditionSelected = 2;
	/**
	 * Search text built by getSelecteCondition and sent with every page query, including footer
	 * "load more" requests, so paging keeps the active filter.
	 */
	public static String fuzzySearch = "";
	
	/**
	 * True until the first result batch arrives, after a new filter is applied; that batch also
	 * triggers a delayed user-info lookup.
	 */
	public boolean isFirstQuery = true;
	/**
	 * Runs on the main thread and turns the receivers' status codes into label text; a failure or
	 * network error waits one second before the offline text is shown.
	 */
	private Handler myHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case SUCCESS:
				if (netState_online != null)
				{
					netState_online.setText(getString(R.string.app_online));
				}
				break;
				
			case FAILED:
				if (netState_online != null)
				{
					try
					{
						Thread.sleep(1000);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					netState_online.setText(getString(R.string.app_offline_onclick));
				}
				break;
				
			case NETERROR:
				if (netState_online != null)
				{
					try
					{
						Thread.sleep(1000);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					netState_online.setText(getString(R.string.app_offline_onclick));
				}
				break;
				
			// A remote login sets the label to offline, then shows a dialog whose only button logs
			// out and ends the process.
			case REMOTELOGIN:
				if (netState_online != null)
				{
					netState_online.setText(getString(R.string.app_offline_onclick));
				}
				remoteLoginDialog();
				break;
				
			default:
				break;
			}
		}
	};
	
	/**
	 * Sets up the list, its footer and the back button, registers every broadcast receiver that
	 * onDestroy later unregisters, and wires the filter dialog; the first query itself is sent
	 * from onStart.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_contact_list);
		showNetState();

		findViewById(R.id.back_bt).setVisibility(View.VISIBLE);

		title = (TextView) findViewById(R.id.title_text);
		title.setText(getString(R.string.app_look_for_contact));

		onLinePeopleLv = (ListView) findViewById(R.id.online_contacts_lv);
		// Fetches user info for the rows in view once scrolling has stopped and the position has
		// stayed unchanged for two seconds, so fast flinging sends no lookups.
		onLinePeopleLv.setOnScrollListener(new OnScrollListener()
		{
			// Updated by onScroll and read by the delayed thread, which compares them to the
			// position captured when scrolling stopped.
			int visibleCount = 0;

			Thread thread;

			int nowPostion = 0;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE)
				{
					try
					{
						final String serverJid = MessagesReceiveService.getserverName();
						// Captured at idle time; after the sleep it is compared with nowPostion,
						// which onScroll keeps current, to see whether the user moved on.
						final int firstPosition = onLinePeopleLv.getFirstVisiblePosition();
						if (serverJid != null)
						{
							thread = new Thread()
							{
								@Override
								public void run()
								{
									super.run();
									try
									{
										Thread.sleep(2000);
									} catch (InterruptedException e)
									{
										e.printStackTrace();
									}
									if (nowPostion == firstPosition)
									{
										// Covers only the visible rows that exist in the list, for
										// example first position 5, visibleCount 8 and 10 entries
										// query indices 5 to 9.
										for (int i = firstPosition; (i < (firstPosition + visibleCount)) && (i < onlinePeoples.size()); i++)
										{
											// A user's JID is the entry's name, then "@", then the
											// server name obtained from the service.
											final String userJid = onlinePeoples.get(i).getName() + "@" + serverJid;
											queryUserInfo(userJid);
										}
									}
								}
							};
							thread.start();
						}
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				visibleCount = visibleItemCount;
				nowPostion = onLinePeopleLv.getFirstVisiblePosition();
			}
		});

		// The adapter shares the onlinePeoples list itself, so rows added through
		// addToOnlinePeoples become visible after notifyDataSetChanged.
		adapter = new OnlinePeopleListAdapter(this, onlinePeoples, MessagesReceiveService.dbHelpler);
		phoneContactManager = new PhoneContactManager(this);
		footer = new TextView(this);
		footer.setGravity(Gravity.CENTER);
		footer.setTextColor(Color.BLACK);
		footer.setText(getString(R.string.app_look_for_more_contact));
		footer.setTextSize(25);
		footer.setHeight(60);
		footer.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		footer.setBackgroundResource(R.drawable.select_more);
		// The footer stays invisible until the first batch of results arrives;
		// notifyDataSetChagned makes it visible.
		footer.setVisibility(View.INVISIBLE);
		onLinePeopleLv.addFooterView(footer);
		// The grey background marks the press; notifyDataSetChagned restores the select_more
		// background when more pages remain.
		footer.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				footer.setBackgroundColor(Color.GRAY);
				if (hasMore  )
				{
					// Requests the next page at the current startIndex, using the filter currently
					// stored in fuzzySearch.
					searchPeopleFromServer(startIndex, SIZE,fuzzySearch);
				}
			}
		});
		BackBtn = (Button) findViewById(R.id.back_bt);
		BackBtn.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				back();
			}

		});
		onLinePeopleLv.setAdapter(adapter);
		//注册好友在线查询广播监听器
		IntentFilter filter = new IntentFilter("com.blazevedio.QUERYONLINEUSER");
		MessagesReceiveService.registerAppReceiver(this, queryOnlineuser, filter);// 注册广播接收器
		registerHaveRegReceiver(this);
		registerTimeOutReceiver(this);
		registerContactInfo(this);
		registerLoginSucessReceiver(this);
		registerLoginFaileReceiver(this);
		registerNetErrorReceiver(this);
		registerRemoteLoginReceiver(this);
		registerIsconnecting(this);
		
		onlinePeople_lookOut = (Button) findViewById(R.id.onlinePeople_lookOut);
		// Opens the filter dialog; its positive button validates the input and, if it is valid,
		// restarts the list from the first page with the new filter.
		onlinePeople_lookOut.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(OnlinePeopleUI.this);
				builder.setCancelable(false).setTitle(getString(R.string.setLookouttype)).setPositiveButton(getString(R.string.app_ok), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
					  // Validation failed: mShowing on the Dialog superclass is set to false so
					  // the click's dismiss treats the dialog as already closed and leaves it on
					  // screen for correction.
					  if(getSelecteCondition()==-1)
					  {
						  try
						  {
								Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
								field.setAccessible(true);
								// 将mShowing变量设为false，表示对话框已关闭
								field.set(dialog, false);
							} catch (Exception e)
							{
							}
					  }else
					  {
						  try
						  {
								// Validation passed: mShowing is set back to true so this click's
								// dismiss closes the dialog normally.
								Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
								field.setAccessible(true);
								// 恢复mShowing为true，使对话框正常关闭
								field.set(dialog, true);
							} catch (Exception e)
							{
								e.printStackTrace();
							}
							InputDisappear.inputDisappear(nickNameOrPhoneEdit, OnlinePeopleUI.this);
							InputDisappear.inputDisappear(firstThreeEdit, OnlinePeopleUI.this);
							InputDisappear.inputDisappear(endFoureEdit, OnlinePeopleUI.this);
							// The progress dialog exists only after onStart has created it while
							// online.
							if (MessagesReceiveService.isOnline)
								{
								    if (pDialog != null)
								    {
	                                    pDialog.show();
								    }
								}
							else
								{
									Toast.makeText(OnlinePeopleUI.this, getString(R.string.app_offline_not_get_infomation), 0).show();
								}
							// A new filter starts over: the offset goes back to 0, old rows are
							// dropped, and the next batch is treated as the first query again.
							startIndex = 0;
							onlinePeoples.clear();
							isFirstQuery = true;
							searchPeopleFromServer(startIndex, SIZE,fuzzySearch);
					  }
					}
				}).setNegativeButton(getString(R.string.app_cancel), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						InputDisappear.inputDisappear(nickNameOrPhoneEdit, OnlinePeopleUI.this);
						InputDisappear.inputDisappear(firstThreeEdit, OnlinePeopleUI.this);
						InputDisappear.inputDisappear(endFoureEdit, OnlinePeopleUI.this);
					}
				});
				
				// slectCondition must run on this inflated view before the positive button is
				// clicked, since getSelecteCondition reads the EditTexts it assigns.
				View chooserView = LayoutInflater.from(OnlinePeopleUI.this).inflate(R.layout.lookout_onlinepeople_item,null);
				builder.setView(chooserView);
				slectCondition(chooserView);
				builder.show();
			}
		});
	}
	
	/**
	 * Binds the state label, lets a tap on the title area start a login when the service is
	 * neither online nor connecting, and sets the initial text from the service's flags.
	 */
	public void showNetState()
	{
		netState_online = (TextView) findViewById(R.id.netState_online);
		onlinePersonTitle = findViewById(R.id.onlinePersonTitle);
		onlinePersonTitle.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(!MessagesReceiveService.isOnline&&!MessagesReceiveService.isconnecting)
				{
					netState_online.setText(getString(R.string.app_connecting));
					connToserver();
				}
					
			}
		});
		
		if (MessagesReceiveService.isOnline)
		{
			netState_online.setText(getString(R.string.app_online));
		}else if(MessagesReceiveService.isconnecting)
		{
			netState_online.setText(getString(R.string.app_connecting));
		}
		else
		{
			netState_online.setText(getString(R.string.app_offline_onclick));
		}
	}
	public void connToserver()
	{
		MessagesReceiveService.loginServer(this,false);
	}
	/**
	 * Ensures the user has a row in the local database before asking the service for the user's
	 * info; the contact passed on is the lookup made before any insertion, so it is null for a
	 * user just added.
	 */
	public void queryUserInfo(String userJid)
	{
		Contact contact = MessagesReceiveService.dbHelpler.findContact(userJid);
		//若是联系人没有注册，将其注册到本地数据库中
		if (contact == null)
		{
			MessagesReceiveService.dbHelpler.addContactIfNotHave(userJid, "", "0");
		}
		MessagesReceiveService.getUserInfo(userJid, contact);
	}
	
	/**
	 * Binds the filter dialog's views and keeps the three radio images and conditionSelected in
	 * step, so that tapping an image, tapping a field or focusing a field all select that field's
	 * option.
	 */
	public void slectCondition(View chooserView)
	{
		nickNameOrPhoneRb = (ImageView) chooserView.findViewById(R.id.nickNameOrPhoneRb);
		endPhonePhoneRb = (ImageView) chooserView.findViewById(R.id.endPhonePhoneRb);
		noCondition = (ImageView) chooserView.findViewById(R.id.noCondition);
		nickNameOrPhoneEdit = (EditText) chooserView.findViewById(R.id.nickNameOrPhoneEdit);
		firstThreeEdit = (EditText) chooserView.findViewById(R.id.firstThreeEdit);
		endFoureEdit = (EditText) chooserView.findViewById(R.id.endFoureEdit);
		//设置缺省选项
		if (conditionSelected == 0)
		{
			nickNameOrPhoneRb.setBackgroundResource(R.drawable.setting_audio_radio_button_down);
			endPhonePhoneRb.setBackgroundResource(R.drawable.setting_audio_radio_button_normal);
			noCondition.setBackgroundResource(R.drawable.setting_audio_radio_button_normal);
		} else if (conditionSelected == 1)
		{
			nickNameOrPhoneRb.setBackgroundResource(R.drawable.setting_audio_radio_button_normal);
			endPhonePhoneRb.setBackgroundResource(R.drawable.setting_audio_radio_button_down);
			noCondition.setBackgroundResource(R.drawable.setting_audio_radio_button_normal);
		}else
		{
			nickNameOrPhoneRb.setBackgroundResource(R.drawable.setting_audio_radio_button_normal);
			endPhonePhoneRb.setBackgroundResource(R.drawable.setting_audio_radio_button_normal);
			noCondition.setBackgroundResource(R.drawable.setting_audio_radio_button_down);
		}
		nickNameOrPhoneRb.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
			    nickNameOrPhoneEdit.requestFocus();
			    conditionSelected=0;
			    nickNameOrPhoneRb.setBackgroundResource(R.drawable.setting_audio_radio_button_down);
				endPhonePhoneRb.setBackgroundResource(R.drawable.setting_audio_radio_button_normal);
				noCondition.setBackgroundResource(R.drawable.setting_audio_radio_button_normal);
			}
		});   
		nickNameOrPhoneEdit.setOnFocusChangeListener(new OnFocusChangeListener()
		{
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus)
                {
                    conditionSelected=0;
                    nickNameOrPhoneRb.setBackgroundResource(R.drawable.setting_audio_radio_button_down);
                    endPhonePhoneRb.setBackgroundResource(R.drawable.setting_audio_radio_button_normal);
                    noCondition.setBackgroundResource(R.drawable.setting_audio_radio_button_normal);
                }
            }
        });
        nickNameOrPhoneEdit.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                    conditionSelected=0;
                    nickNameOrPhoneRb.setBackgroundResource(R.drawable.setting_audio_radio_button_down);
                    endPhonePhoneRb.setBackgroundResource(R.drawable.setting_audio_radio_button_normal);
                    noCondition.setBackgroundResource(R.drawable.setting_audio_radio_button_normal);
            }
        });
		endPhonePhoneRb.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				firstThreeEdit.requestFocus();
				conditionSelected=1;
				nickNameOrPhoneRb.setBackgroundResource(R.drawable.setting_audio_radio_button_normal);
				endPhonePhoneRb.setBackgroundResource(R.drawable.setting_audio_radio_button_down);
				noCondition.setBackgroundResource(R.drawable.setting_audio_radio_button_normal);
			}
		});
		firstThreeEdit.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus)
                {
                    conditionSelected=1;
                    nickNameOrPhoneRb.setBackgroundResource(R.drawable.setting_audio_radio_button_normal);
                    endPhonePhoneRb.setBackgroundResource(R.drawable.setting_audio_radio_button_down);
                    noCondition.setBackgroundResource(R.drawable.setting_audio_radio_button_normal);
                }
            }
        });
		// Both the first-three and the last-four fields belong to option 1, so focusing either one
		// selects it.
		endFoureEdit.setOnFocusChangeListener(new OnFocusChangeListener()
		{
		    @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus)
                {
                    conditionSelected=1;
                    nickNameOrPhoneRb.setBackgroundResource(R.drawable.setting_audio_radio_button_normal);
                    endPhonePhoneRb.setBackgroundResource(R.drawable.setting_audio_radio_button_down);
                    noCondition.setBackgroundResource(R.drawable.setting_audio_radio_button_normal);
                }
            }
		  });
		 firstThreeEdit.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                    conditionSelected=1;
                    nickNameOrPhoneRb.setBackgroundResource(R.drawable.setting_audio_radio_button_normal);
                    endPhonePhoneRb.setBackgroundResource(R.drawable.setting_audio_radio_button_down);
                    noCondition.setBackgroundResource(R.drawable.setting_audio_radio_button_normal);
            }
        });
        endFoureEdit.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                    conditionSelected=1;
                    nickNameOrPhoneRb.setBackgroundResource(R.drawable.setting_audio_radio_button_normal);
                    endPhonePhoneRb.setBackgroundResource(R.drawable.setting_audio_radio_button_down);
                    noCondition.setBackgroundResource(R.drawable.setting_audio_radio_button_normal);
            }
        });
		// Choosing no condition hides the keyboard for all three fields, because none of them is
		// needed.
		noCondition.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				InputDisappear.inputDisappear(nickNameOrPhoneEdit, OnlinePeopleUI.this);
				InputDisappear.inputDisappear(firstThreeEdit, OnlinePeopleUI.this);
				InputDisappear.inputDisappear(endFoureEdit, OnlinePeopleUI.this);
				conditionSelected=2;
				nickNameOrPhoneRb.setBackgroundResource(R.drawable.setting_audio_radio_button_normal);
				endPhonePhoneRb.setBackgroundResource(R.drawable.setting_audio_radio_button_normal);
				noCondition.setBackgroundResource(R.drawable.setting_audio_radio_button_down);
			}
		});
	}
	/**
	 * Turns the dialog input into fuzzySearch and returns 0, or shows a toast and returns -1
	 * leaving fuzzySearch unchanged; for example "138" and "5678" under option 1 give "138*5678",
	 * while option 2 gives an empty string.
	 */
	public int getSelecteCondition()
	{
	    String condittion="";
	    if(conditionSelected==0&&nickNameOrPhoneEdit!=null)
	    {
	        String str=nickNameOrPhoneEdit.getText().toString();
	        if(str==null||str.equals(""))
	        {
	            Toast.makeText(this, getString(R.string.error_null), 1).show();
	            return -1;
	        }else if(str.equals(MessagesReceiveService.lognName))
	        {
	            Toast.makeText(this, getString(R.string.app_input_myself_phone_number), 0).show();
	            return -1;
	        }else
	        {
	            condittion=str;
	        }
	        
	    }
	    if(conditionSelected==1&&firstThreeEdit!=null&&endFoureEdit!=null)
	    {
	        String firstThreeStr=firstThreeEdit.getText().toString();
	        String endFoureStr=endFoureEdit.getText().toString();
            if(firstThreeStr==null||firstThreeStr.equals("")||endFoureStr==null||endFoureStr.equals(""))
            {
                Toast.makeText(this, getString(R.string.error_null), 1).show();
                return -1;
            }else
            {
                String phoneNumber=firstThreeStr+"*"+endFoureStr;
                condittion=phoneNumber;
            }
            
	    }
	    // This is reached for option 2 too, and then stores the empty string, so the next query
	    // has no filter.
	    fuzzySearch=condittion;
	return 0;
	}
	/**
	 * Marks this screen as the one in front; the result and timeout receivers only act while
	 * nowPosition is 3.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		MessagesReceiveService.nowPosition=3;
	}

	/**
	 * Clearing the marker makes the receivers ignore results that arrive while the screen is in
	 * the background.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		MessagesReceiveService.nowPosition=0;
	}

	/**
	 * Sends one page request through the service's native interface; the results arrive
	 * asynchronously at queryOnlineuser, not as a return value.
	 */
	private void searchPeopleFromServer(int startIndex, int size,String fuzzySearch)
	{
		// Marks that this screen issued the query, which the result and timeout receivers check
		// before acting.
		MessagesReceiveService.queryOnlinePosition=1;
		QueryUserCondition condition = new QueryUserCondition(true, true);
		condition.setFuzzySearch(fuzzySearch);
		int errcode = MessagesReceiveService.jni.queryOnlineUser(startIndex,size,condition);
		
		// On error code 12 the service is asked to log in again, and no new query is made here.
		if (errcode == 12)
		{
			MessagesReceiveService.loginServer(this,false);
		}
		Log.i(TAG, "queryOnlineUser errcode:" + errcode);
	}

	/**
	 * Handles a batch of query results only when this screen issued the query and is in front; the
	 * parallel userjids and nicknames arrays are read on the main thread, then turned into entries
	 * on a worker thread.
	 */
	private BroadcastReceiver queryOnlineuser = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			
		if(MessagesReceiveService.queryOnlinePosition==1&&MessagesReceiveService.nowPosition==3)
		{
			try
			{
				final String[] userjids = intent.getExtras().getStringArray("userjids");
				final String[] nicknames = intent.getExtras().getStringArray("nicknames");
				new Thread()
				{
					@Override
					public void run()
					{
						List<OnlinePeople> onlinePersons = new ArrayList<OnlinePeople>();
						for (int i = 0; i < userjids.length; i++)
						{
							// Empty or null JIDs are skipped, so a batch can produce fewer entries
							// than the array holds.
							if (userjids[i] == null || userjids[i].equals(""))
								continue;
							OnlinePeople op = new OnlinePeople(userjids[i]);
							String showName = "";
							if (nicknames[i] != null && nicknames[i] != "")
								showName = nicknames[i];
							// A matching phone-book entry's name takes precedence over the
							// nickname from the server.
							if (phoneContactManager != null)
							{
								PhoneContact p = phoneContactManager.getPhoneContact(userjids[i]);
								if (p != null)
									showName = p.getName();
							}
							op.setNickname(showName);
							// Entries already in the list are left out of the batch, so a page
							// that overlaps the list adds only new users.
							if (!onlinePeoples.contains(op))
							{
								onlinePersons.add(op);
							}
						}
						Log.i(TAG, "peoples size:" + onlinePersons.size());
						findWeiliaoFriends(onlinePersons, MessagesReceiveService.dbHelpler);
						notifyDataSetChagned(onlinePersons);
						// On the first batch after a reset, a second thread waits five seconds and
						// then requests info for up to twelve users, since the loop breaks once
						// the index passes 10.
						if (isFirstQuery)
						{
							final List<OnlinePeople> queryOnlinePersons = onlinePersons;
							final String serverJid = MessagesReceiveService.getserverName();
							new Thread()
							{
								@Override
								public void run()
								{
									isFirstQuery = false;
									try
									{
										Thread.sleep(5000);
									} catch (InterruptedException e)
									{
										e.printStackTrace();
									}
									for (int i = 0; i < queryOnlinePersons.size(); i++)
									{
										final String userJid = onlinePeoples.get(i).getName() + "@" + serverJid;
										queryUserInfo(userJid);
										if (i > 10)
											break;
									}
								}
							}.start();
						}
					}
				}.start();
			} catch (Exception e)
			{
				// If reading the extras fails, loading is released so onStart can send a query
				// again.
				loading = false;
				e.printStackTrace();
			}
		 }
		}
	};

	/**
	 * Marks each entry whose JID has contact state 1 in the local database, and copies that
	 * contact's show-number flag onto it for the adapter.
	 */
	private void findWeiliaoFriends(List<OnlinePeople> peoples, DBPersistentHelper db)
	{
		for (OnlinePeople p : peoples)
		{
			String userJid=p.getName() + "@" + MessagesReceiveService.getserverName();
			long iscontact = db.quryContactState(userJid);
			int isShowCompleteNum=db.isShowNum(userJid);
			//如果为微聊联系人，添加微聊标示
			if (iscontact == 1)
			{
				Log.i(TAG, "has equal:" + p.getName());
				p.setWeiliaoContact(true);
				p.setiShowNum(isShowCompleteNum);
			}
		}
	}

	/**
	 * Appends only entries for which contains reports no match, so repeated or overlapping batches
	 * do not duplicate rows.
	 */
	private void addToOnlinePeoples(List<OnlinePeople> peoples)
	{
		for (OnlinePeople p : peoples)
		{
			if (!onlinePeoples.contains(p))
			{
				onlinePeoples.add(p);
			}
		}
	}

	/**
	 * Applies a batch on the main thread and decides the paging state: if the list size now equals
	 * onlineCount paging stops, otherwise startIndex moves forward by SIZE unless no rows were
	 * added.
	 */
	private void notifyDataSetChagned(final List<OnlinePeople> onlinePersons)
	{
		myHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				addToOnlinePeoples(onlinePersons);
				loading = false;
				if (pDialog != null)
				{
					pDialog.cancel();
				}
				footer.setVisibility(View.VISIBLE);

				if (onlineCount == onlinePeoples.size())
				{
					hasMore = false;
					footer.setText(getString(R.string.app_Loaded));
				} else
				{
					// No growth in the list since the last page shows an error toast and keeps
					// startIndex in place, so the next footer tap asks for the same page again;
					// for example 20 rows and startIndex 20.
					if (onlinePeoples.size() == startIndex)
					{
						Toast.makeText(OnlinePeopleUI.this, getString(R.string.queryOnlinePepleError), 1).show();
					} else
					{
						 // For example, from startIndex 0 a batch of 20 rows gives size 20, so the
						 // next request starts at 20.
						 startIndex = startIndex + SIZE;
					}
					hasMore = true;
					footer.setText(getString(R.string.app_look_for_more_contact));
					footer.setBackgroundResource(R.drawable.select_more);
				}

				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Sends the first query with no filter only when online, the list is empty and no load is in
	 * progress, so returning to the screen does not reload rows it already shows.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onStart()
	{
		super.onStart();
		try
		{
			if (MessagesReceiveService.isOnline)
			{
				if (onlinePeoples.size() == 0 && !loading)
				{
					pDialog = ProgressDialog.show(this, null, getString(R.string.app_Loading_after), true, true);
					searchPeopleFromServer(startIndex, SIZE,"");
					Log.i(TAG, "onResume  run again!!");
				}
			}else
			{
				Toast.makeText(this, getString(R.string.app_offline_not_get_infomation), 0).show();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Unregisters each receiver registered in onCreate; the queryOnlineuser receiver must also be
	 * removed here, since it refers to this activity's list and views.
	 */
	@Override
	protected void onDestroy()
	{
		unregisterReceiver(queryOnlineuser);
		unregisterHaveRegReceiver(this);
		unregisterTimeOutReceiver(this);
		unregisterContactInfo(this);
		unregisterReceiver(loginSuccessReceiver);
		unregisterReceiver(loginFaileReceiver);
		unregisterReceiver(netErrorReceiver);
		unregisterReceiver(remoteLoginReceiver);
		unregisterReceiver(createIsconnecting);
		super.onDestroy();
	}
	/**
	 * Logs out after the account is used elsewhere: clears the stored user info and room flag,
	 * stops the service, empties the entity lists, cancels notifications and then ends the
	 * process.
	 */
	public void remoteLoginDialog()
	{
		new AlertDialog.Builder(this).setTitle(getString(R.string.app_tip)).setMessage(getString(R.string.app_you_account_other_login)).setCancelable(false)
		.setPositiveButton(getString(R.string.app_ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				EntityListManager manager = EntityListManager.initDefaultEntityListManage(OnlinePeopleUI.this);
				//退出登录，清空保存的用户信息
				new SPSetting(OnlinePeopleUI.this).clearUserInfo();
				new SPSetting(OnlinePeopleUI.this).setGotRoomName(false);
				stopService(new Intent(OnlinePeopleUI.this, MessagesReceiveService.class));
				manager.clearAll();
				if (MessagesReceiveService.notifySender.mNotificationManager != null)
				{
					MessagesReceiveService.notifySender.mNotificationManager.cancelAll();
				}
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
		})
		.show();
	}
	private void registerHaveRegReceiver(Context context)
	{
		try
		{
			IntentFilter filter = new IntentFilter("com.blaze.receivehavereg");
			MessagesReceiveService.registerAppReceiver(context, createHaveRegReceiver, filter);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * A broadcast with which equal to 2 marks the entry with the matching full JID as a contact,
	 * stores its show-phone flag and reports whether adding the buddy succeeded.
	 */
	private BroadcastReceiver createHaveRegReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// 注册联系人消息
			int which = intent.getIntExtra("which", 0);
			String userJid = intent.getStringExtra("jid");
			int isShowPhone=intent.getIntExtra("isShowPhone", 0);
			
			if (which == 2)
			{
				addBodySucces(userJid);
				for (int i = 0; i < onlinePeoples.size(); i++)
				{
					if (onlinePeoples.get(i).getFullName().equals(userJid))
					{
						OnlinePeople onlinePeople = onlinePeoples.get(i);
						onlinePeople.setWeiliaoContact(true);

						onlinePeople.setiShowNum(isShowPhone);
						onlinePeoples.set(i, onlinePeople);
						adapter.notifyDataSetChanged();
					}
				}
				//我主动加人取consent的结果
				boolean AB = intent.getBooleanExtra("AddBuddy", false);
				//AB=true时代表我主动加人成功了。
				if (AB)
				{
					Toast.makeText(OnlinePeopleUI.this, getString(R.string.app_success_add_contact), 0).show();
				} else
				{
					Toast.makeText(OnlinePeopleUI.this, getString(R.string.app_failure_add_contact), 0).show();
				}
			}
		}
	};
	private void unregisterHaveRegReceiver(Context context)
	{
		context.unregisterReceiver(createHaveRegReceiver);
	}
	private void registerTimeOutReceiver(Context context)
	{
		try
		{
			IntentFilter filter = new IntentFilter("timeout_onlinequery");
			MessagesReceiveService.registerAppReceiver(context, createTimeOutReceiver, filter);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Ignored unless this screen issued the query and is in front; a missing or -1 opCount ends
	 * loading with a network-error toast, any other value becomes the total used to stop paging.
	 */
	private BroadcastReceiver createTimeOutReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(MessagesReceiveService.queryOnlinePosition==1&&MessagesReceiveService.nowPosition==3)
			{
			int opCount = intent.getIntExtra("opCount", -1);
			if (opCount == -1)
			{
				if (pDialog != null)
				{
					pDialog.dismiss();
					Toast.makeText(OnlinePeopleUI.this, getString(R.string.network_err), 0).show();
				}
			} else
			{
				onlineCount = opCount;
			}
		}
		}
	};
	private void unregisterTimeOutReceiver(Context context)
	{
		context.unregisterReceiver(createTimeOutReceiver);
	}
	private void registerContactInfo(Context context)
	{
		try
		{
			IntentFilter filter = new IntentFilter("com.blaze.receivecontactchange");
			MessagesReceiveService.registerAppReceiver(context, createContactInfo, filter);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Refreshes the rows when contact info changes, but only for broadcasts that carry no
	 * fromWhere or come from "handlerUserinfo".
	 */
	private BroadcastReceiver createContactInfo = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String fromWhere = intent.getStringExtra("fromWhere");
			if (fromWhere == null || fromWhere.equals("handlerUserinfo"))
			{
				adapter.notifyDataSetChanged();
			}
		}
	};
	private void unregisterContactInfo(Context context)
	{
		context.unregisterReceiver(createContactInfo);
	}
	private void registerLoginSucessReceiver(Context context)
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("login_sucess");
		MessagesReceiveService.registerAppReceiver(context, loginSuccessReceiver, filter);
	}
	
	  /**
	   * Broadcasts for login success, login failure, network error and remote login are each
	   * passed to myHandler as one of its message codes, so the label is only changed on the main
	   * thread.
	   */
	  private BroadcastReceiver loginSuccessReceiver = new BroadcastReceiver()
	  {
	    public void onReceive(Context context, Intent intent)
	    {
	        myHandler.obtainMessage(SUCCESS).sendToTarget();
	    }
	  };

	  private void registerLoginFaileReceiver(Context context)
	  {
	    IntentFilter filter = new IntentFilter();
	    filter.addAction("login_faile");
	    MessagesReceiveService.registerAppReceiver(context, loginFaileReceiver, filter);
	  }

	  private BroadcastReceiver loginFaileReceiver = new BroadcastReceiver()
	  {
	    public void onReceive(Context context, Intent intent)
	    {
	      String resean = intent.getStringExtra("resean");
	        myHandler.obtainMessage(FAILED, resean).sendToTarget();
	    }
	  };

	  private void registerNetErrorReceiver(Context context)
	  {
	    IntentFilter filter = new IntentFilter();
	    filter.addAction("net_error");
	    MessagesReceiveService.registerAppReceiver(context, netErrorReceiver, filter);
	  }

	  private BroadcastReceiver netErrorReceiver = new BroadcastReceiver()
	  {
	    public void onReceive(Context context, Intent intent)
	    {
	        myHandler.obtainMessage(NETERROR).sendToTarget();
	    }
	  };

	  private void registerRemoteLoginReceiver(Context context)
	  {
	    IntentFilter filter = new IntentFilter();
	    filter.addAction("remoteLogin");
	    MessagesReceiveService.registerAppReceiver(context, remoteLoginReceiver, filter);
	  }

	  private BroadcastReceiver remoteLoginReceiver = new BroadcastReceiver()
	  {
	    public void onReceive(Context context, Intent intent)
	    {
	        myHandler.obtainMessage(REMOTELOGIN).sendToTarget();
	    }
	  };
	  private void registerIsconnecting(Context context)
	    {
	        try
	        {
	            IntentFilter filter = new IntentFilter("com.blaze.isconnecting");
	            MessagesReceiveService.registerAppReceiver(context, createIsconnecting, filter);
	        } catch (Exception e)
	        {
	            e.printStackTrace();
	        }
	    }
	    /**
	     * Sets the label to connecting whenever the service reports that a connection attempt has
	     * started.
	     */
	    private BroadcastReceiver createIsconnecting = new BroadcastReceiver()
	    {
	        @Override
	        public void onReceive(Context context, Intent intent)
	        {
	            netState_online.setText(getString(R.string.app_connecting));
	        }
	    };
}
