/*
 * Lets a user request a forgotten password for the phone number typed in find_phone_et, and shows
 * the outcome in an overlay panel made of LinearLayout, RGResultContent, the confirm/cancel row,
 * okBtn and the progress bar. A click on find_Passworld_Bt checks the network, then on a worker
 * thread checks a per-day counter kept in SPSetting. If the counter allows it, the thread calls
 * MessagesReceiveService.jni; otherwise it posts PASSWORLDlIMITE to myHandler. The reply arrives
 * later as one of three broadcasts registered in onCreate and unregistered in onDestroy, and their
 * receivers rewrite the overlay. The counter goes up only in the reply path that shows the success
 * text.
 */
package com.calvotec.android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calvotec.android.R;
import com.calvotec.android.domain.activateEntity;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.storage.SPSetting;
import com.calvotec.android.util.DeviceImei;
import com.calvotec.android.util.InputDisappear;
import com.calvotec.android.util.NetworkAvailable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Find_PassWorld extends Activity implements OnClickListener
{
	private Button BackBtn;
	private LinearLayout LinearLayout;
	private TextView RGResultContent; 
	private Button RegisterBtn;
	private Button find_Passworld_Bt;
	private Button okBtn;
	private Button confirmBtn;
	private LinearLayout hideBtnLayout;
	private ProgressBar proBar;
	private Button cancleBtn;
	private EditText find_phone_et;
	private InputMethodManager input;
	private DeviceImei di;
	/**
	 * Message code the worker thread sends to myHandler when the daily limit is reached; it is
	 * used only as a what value, not as a time.
	 */
	private static final int PASSWORLDlIMITE=10000;
	private SPSetting seSpSetting;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.findpassworld);
		// Starts with the keyboard hidden and lets the layout resize when it opens; onResume then
		// toggles the keyboard after a delay.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setRequestedOrientation(ActivityInfo .SCREEN_ORIENTATION_PORTRAIT);
		di = new DeviceImei(this);
		seSpSetting=new SPSetting(this);

		find_phone_et = (EditText)findViewById(R.id.find_phone_et);

		BackBtn = (Button)findViewById(R.id.findpassworld_back);
		LinearLayout = (LinearLayout)findViewById(R.id.register_grayfl);
		RGResultContent = (TextView)findViewById(R.id.register_bg_tv);
		RegisterBtn = (Button)findViewById(R.id.findpassworld_register);
		// Alpha 180 out of 255 makes the overlay background partly see-through over the form.
		LinearLayout.getBackground().setAlpha(180);
		find_Passworld_Bt = (Button)findViewById(R.id.find_passworld_bt);
		confirmBtn = (Button)findViewById(R.id.registerbg_confirm);
		cancleBtn = (Button)findViewById(R.id.registerbg_cancle);
		hideBtnLayout = (LinearLayout)findViewById(R.id.registerbg_ll_btn);
		okBtn = (Button)findViewById(R.id.register_ok);
		proBar = (ProgressBar)findViewById(R.id.register_bg_pb);
		// The find button has its own listener, while the other buttons go through onClick below.
		find_Passworld_Bt.setOnClickListener(findPassWorldListener);
		
		okBtn.setOnClickListener(this);
		BackBtn.setOnClickListener(this);
		RegisterBtn.setOnClickListener(this);
		confirmBtn.setOnClickListener(this);
		cancleBtn.setOnClickListener(this);
		
		
		// onDestroy unregisters each of these three receivers, so the registrations here and the
		// unregister calls there must stay matched.
		registerSetpassworld_Need_Receiver(this);
		registerHandlePassWorldReceiver(this);
		registerInvalidUserReceiver(this);
		

	}
	private void InputDisappear()
	{
		InputDisappear.inputDisappear(find_phone_et, this);
	}
	
	private void pullSoftKeyPan()
	{
        // MyTimerTask is a Runnable, so the Handler runs it on the main thread after 300 ms; no
        // Timer is involved.
        myHandler.postDelayed(new MyTimerTask(), 300);
	}
	
	@Override
	protected void onResume() 
	{
		pullSoftKeyPan();
		super.onResume();
	}
	
	

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(setpassworld_Need);
		unregisterReceiver(InvalidUser);
		unregisterReceiver(HandlePassWorld);
	}
	/**
	 * Returns the installed versionName, or an empty string when it is null, empty or the lookup
	 * throws; the result is sent along with the password request.
	 */
	public static String getAppVersionName(Context context) 
	{
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            
        }
        return versionName;
    }
	
	private void registerSetpassworld_Need_Receiver(Context context) 
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.blazevedio.set_passworld_need");
        MessagesReceiveService.registerAppReceiver(context, setpassworld_Need, filter);
    }
	
	/**
	 * On this broadcast the overlay shows a question with the confirm/cancel row and hides okBtn.
	 */
	private BroadcastReceiver setpassworld_Need = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
				LinearLayout.setVisibility(View.VISIBLE);
				RGResultContent.setText(getString(R.string.findpassworld_succed_askagainpassworld));
				hideBtnLayout.setVisibility(View.VISIBLE);
				okBtn.setVisibility(View.GONE);
				// This replaces the binding made in onCreate for the rest of this Activity's life,
				// so later confirm clicks open OldUserSetPassWorld instead of RegisterActivity.
				confirmBtn.setOnClickListener(gotoOldUserSetPassworld);
		}
		
	};
	
	private void registerInvalidUserReceiver(Context context) 
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.blazevedio.handleinvaliduse");
        MessagesReceiveService.registerAppReceiver(context, InvalidUser, filter);
    }

    /**
     * Shows R.string.find_passworldnotwl with the confirm/cancel row and hides the spinner;
     * confirm leads to RegisterActivity unless setpassworld_Need has rebound it.
     */
    private BroadcastReceiver InvalidUser = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	RGResultContent.setText(getString(R.string.find_passworldnotwl));
        	hideBtnLayout.setVisibility(View.VISIBLE);
        	proBar.setVisibility(View.GONE);
        }
    };
	private void registerHandlePassWorldReceiver(Context context)
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.blazevedio.handlepassworld");
        MessagesReceiveService.registerAppReceiver(context, HandlePassWorld, filter);
    }
    
    /**
     * Handles the reply to the request: it hides the button row and spinner and always shows
     * okBtn, which closes the screen.
     */
    private BroadcastReceiver HandlePassWorld = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	hideBtnLayout.setVisibility(View.GONE);
        	proBar.setVisibility(View.GONE);

        	String passworld = intent.getStringExtra("passworld");
        	// The number is read from the field when the reply arrives, so editing the field after
        	// sending changes the number stored with the counter.
        	String phone=find_phone_et.getText().toString();
        	// a non-empty value from the server means the lookup failed
        	if( passworld != null && !passworld.equals(""))
			{
				okBtn.setVisibility(View.VISIBLE);
				RGResultContent.setText(getString(R.string.find_passworld_fail));
			}else{
				RGResultContent.setText(getString(R.string.find_passworld_succed_tip));
				okBtn.setVisibility(View.VISIBLE);
				// Uses the same yyyy-MM-dd day key as the request thread, so equal strings mean
				// the same calendar day. For example, a record dated today with count 2 becomes 3,
				// which makes the next click hit the limit, while a record with an older date
				// restarts at 1.
				Date Date1 = new Date();
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				String nowDate = df.format(Date1);
				activateEntity activateinfo= seSpSetting.getActivateInfo();
				if(activateinfo.getTime().equals(nowDate)){
					seSpSetting.saveGetActivateCout(activateinfo.getCout()+1, activateinfo.getTime(),phone);
				}else{
					seSpSetting.saveGetActivateCout(1, nowDate,phone);
				}
			}
        }
    };
	
	private void gotoRegister()
	{
		Intent intent = new Intent(this,RegisterActivity.class);
		startActivity(intent);
		finish();
	}
		/**
		 * Shared handler for the buttons bound with this in onCreate.
		 */
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.findpassworld_back:
					finish();
					break;
				case R.id.findpassworld_register:
					gotoRegister();
					break;
				// Reached only while confirm still has its onCreate binding.
				case R.id.registerbg_confirm:
					gotoRegister();
					break;
				case R.id.registerbg_cancle:
					LinearLayout.setVisibility(View.GONE);
					break;
				case R.id.register_ok:
					LinearLayout.setVisibility(View.GONE);
					finish();
					break;
			}
		}
		
		private OnClickListener onSure = new OnClickListener()
        {
             
            @Override
            public void onClick(View v) 
            {
            	LinearLayout.setVisibility(View.GONE);
            }
        };
		
		
		/**
		 * Hands the typed number to MessagesReceiveService through its static lognName field
		 * before opening OldUserSetPassWorld, then closes this screen.
		 */
		private OnClickListener gotoOldUserSetPassworld = new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				 Intent intent = new Intent(Find_PassWorld.this,OldUserSetPassWorld.class);
				 MessagesReceiveService.lognName = find_phone_et.getText().toString();
				 startActivity(intent);
				 finish();
			}
		};
		
		/**
		 * Created on the main thread, so its messages run there; that is how the worker thread can
		 * hide the overlay and show the Toast.
		 */
		private Handler myHandler = new Handler() 
		{  
		   
		  public void handleMessage(Message msg) 
		  {   
		    switch (msg.what) 
		    {   
		         case PASSWORLDlIMITE:
		        	 LinearLayout.setVisibility(View.GONE);
		        	 Toast.makeText(Find_PassWorld.this, getString(R.string.find_passworld_limti), Toast.LENGTH_SHORT).show();
		        	 break;
		         default:
		             break;   
		      }   
		   }  
		 };
		 
		private OnClickListener findPassWorldListener = new OnClickListener()
		{
			
			@Override
			public void onClick(View v) 
			{
				// The overlay is shown before the network check, and the no-network branch hides
				// it again.
				LinearLayout.setVisibility(View.VISIBLE);
				find_phone_et.setCursorVisible(false);
				RGResultContent.setText(getString(R.string.fp_find_passworlding));
				InputDisappear();
			if(NetworkAvailable.isNetworkAvailable(Find_PassWorld.this))
            {
            	Thread thread = new Thread(new Runnable()
				{
					
					@Override
					public void run() 
					{
						// The rest runs off the main thread, so the limit check and the native
						// call do not block the UI.
						String phone=find_phone_et.getText().toString();
						Date Date1 = new Date();
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
						String nowDate = df.format(Date1);
						activateEntity activateinfo= seSpSetting.getActivateInfo();
						
						// A missing record, or one from an earlier day, is replaced by count 0 for
						// today and read back, so the check below always compares today's count.
						// For example, a record from yesterday with count 3 becomes today with
						// count 0, so the request goes out.
						if(activateinfo==null){
							 seSpSetting.saveGetActivateCout(0, nowDate,phone);
							 activateinfo= seSpSetting.getActivateInfo();
						}
						if(!activateinfo.getTime().equals(nowDate)){
							 seSpSetting.saveGetActivateCout(0, nowDate,phone);
							 activateinfo= seSpSetting.getActivateInfo();
						}
						
						// at most three password requests per day
						if(activateinfo.getCout()<3){
							// Sends the number, the device IMEI, the server name chosen by
							// serverNo and the app version; the result comes back through the
							// broadcasts above, not as a return value.
							MessagesReceiveService.jni.forgotPassword(find_phone_et.getText().toString(),
									di.getDeviceImei(), MessagesReceiveService.ServerNames.get(MessagesReceiveService.serverNo), getAppVersionName(Find_PassWorld.this));
						}else{
							// Sends no request; the main thread hides the overlay and shows the
							// limit Toast.
							myHandler.obtainMessage(PASSWORLDlIMITE).sendToTarget(); 
						}
					}
				});
				thread.start();
			}else{
				Toast.makeText(Find_PassWorld.this, getString(R.string.app_network_anomaly), Toast.LENGTH_SHORT).show();
				LinearLayout.setVisibility(View.GONE);
			}
			}
		};
		TimerTask timerTask = new TimerTask() 
		{ 
			@Override 
			public void run() 
			{ 
				input=(InputMethodManager)find_phone_et.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
				input.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
				if(timerTask !=null){
					timerTask.cancel();
				}
			} 
		};
		
		/**
		 * toggleSoftInput with HIDE_IMPLICIT_ONLY shows the keyboard when it is hidden. Because
		 * onCreate starts the screen with the keyboard hidden, this opens it for the phone field
		 * on each resume.
		 */
		private class MyTimerTask extends TimerTask{
			public MyTimerTask(){
			}

			@Override
			public void run(){
				input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				input.toggleSoftInput(0, 
						InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
	}
}
