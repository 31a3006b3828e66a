/*
 * Launch screen that decides where the app goes first, using two flags in the "com.calvotec.start"
 * preferences and the application's activation flag. onCreate only posts a message; the handler
 * then shows the swipe guide, or opens MainTabUI or ActivateUI and finishes. On the guide, the
 * start button hides the pages and posts the same message that leads to MainTabUI. Page changes
 * reported by GuideScrollLayout update currentItem.
 */
package com.calvotec.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.calvotec.android.R;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.storage.PublicDBPersistentHelper;
import com.calvotec.android.util.GuideScrollLayout;

/** 主欢迎类  **/
public class StartGuide extends Activity  implements GuideScrollLayout.OnViewChangeListener{
	
	private GuideScrollLayout mScrollLayout;    
	
	private LinearLayout pointLLayout; 
	
	private Button  startBtn;
	private int count;  
    private int currentItem; 
    
    /* 判断是否第一次登陆用于第一次进入界面 */
    private String PREFS_NAME = "com.calvotec.start";
    
    private static final int FIRSTSTART = 1;  
    private static final int DONTFIRSTSTART = 2; 
    private static final int ENTER_LOADING = 3;
    private static final int ENTER_ACTIVATE = 4;
    protected static PublicDBPersistentHelper publicDB; 
    private MyApplication application;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		SharedPreferences setting = getSharedPreferences(PREFS_NAME, 0);
		// Both flags default to false, so a fresh install takes the guide path.
		boolean FistStart = setting.getBoolean("firststart", false);   
		boolean FistLogin = setting.getBoolean("firstlogin", false);
		publicDB = new PublicDBPersistentHelper(this);
		application = (MyApplication) getApplication();
		// An activation flag set on MyApplication takes priority over both preference flags.
		if(application.isAcvitivateUI()){
			handler.obtainMessage(ENTER_ACTIVATE).sendToTarget();
			overridePendingTransition(R.anim.zoom_enter,R.anim.zoom_exit);
		}else{
			// The loading path needs both flags true. This screen writes only "firststart", so the
			// guide keeps appearing on each launch while "firstlogin" is still false.
			if(FistStart && FistLogin){
				// 不是第一次启动的就进入加载界面
				handler.sendEmptyMessage(ENTER_LOADING);
			}else{
				// 第一次启动的就进入引导界面
				SharedPreferences.Editor editor = setting.edit();
				editor.putBoolean("firststart", true);
				editor.commit();// 提交修改
				handler.sendEmptyMessage(FIRSTSTART);
			}
		}
		
	}
	
	/**  初始化视图 初始化 滑动条  **/
	private void initView()   
    {  
        mScrollLayout = (GuideScrollLayout) findViewById(R.id.ScrollLayout);  
        pointLLayout = (LinearLayout)findViewById(R.id.llayout);  
        
        startBtn = (Button) findViewById(R.id.startBtn);  
        startBtn.setOnClickListener(onClick);
        
        // count holds the number of guide pages and bounds the positions that setcurrentPoint
        // accepts.
        count = mScrollLayout.getChildCount();  
        mScrollLayout.SetOnViewChangeListener(this);  
        
    }  
	
	/** 开始程序启动页 进入程序主界面 **/ 
	
	 private View.OnClickListener onClick =  new View.OnClickListener() {  
	        @Override  
	        public void onClick(View v)   
	        {  
	            switch (v.getId())   
	            {  		           
					case R.id.startBtn:   
					{
						mScrollLayout.setVisibility(View.GONE);
						pointLLayout.setVisibility(View.GONE);							
						handler.sendEmptyMessage(ENTER_LOADING);
						break;  
					}  
	                	             
	                default:  
	                    break;  
	            }  
	              
	        }     
	    };  
	
	 
	 /** 滑动条切换时 更新当前页 **/ 
	 
	@Override
	public void OnViewChange(int position) {
		setcurrentPoint(position);     
		
	}
	
	
	private void setcurrentPoint(int position)   
    {  
        // Positions outside 0..count-1, or equal to the current one, are ignored; with three
        // pages, a position of 3 or -1 leaves currentItem unchanged.
        if (position < 0 || position > count - 1 || currentItem == position)   
        {  
            return;  
        }  
          
        currentItem = position;  
    }  
	
	 /** 消息处理队列  判断界面（start ，loading ，main）  **/
	 
	 private Handler handler = new Handler(new Handler.Callback(){   
		    // Routing through this handler makes the chosen screen change run after onCreate has
		    // returned. Returning false lets the Handler's own handleMessage run as well, and that
		    // method is the empty default here.
		    public boolean handleMessage(Message message) {   
		    	switch (message.what) {   
		    	case FIRSTSTART:  
			    	setContentView(R.layout.guide);  
			    	initView();  
					break;		    		
		    	case DONTFIRSTSTART:
					Intent intent = new Intent(StartGuide.this,  MainTabUI.class);   
					startActivity(intent); 
					finish();
					break;
		    	case ENTER_LOADING:
		    		// The splash layout is set just before MainTabUI starts and this activity
		    		// finishes.
		    		setContentView(R.layout.splash);
		    		Intent intent1 = new Intent(StartGuide.this,  MainTabUI.class);   
		    		startActivity(intent1); 
		    		finish();
		    		break;
		    	case ENTER_ACTIVATE:
	    			Intent intent2 = new Intent(StartGuide.this,ActivateUI.class);
	    			// ActivateUI receives the service's login name as "phone", plus a "show" extra
	    			// of "two".
	    			intent2.putExtra("phone", MessagesReceiveService.lognName);
	    			intent2.putExtra("show", "two");
	    			startActivity(intent2); 
	    			finish();
	    			overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
		    		break;
				}   
				return false;   
		    }   
		});   
		  
}
