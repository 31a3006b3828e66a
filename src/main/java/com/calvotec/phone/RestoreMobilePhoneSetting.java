/*
 * Manages phone state around a call. RestoreSetting returns audio to normal mode with the
 * microphone unmuted. getUnlock wakes the screen and disables the keyguard if it was showing, and
 * releaseUnlock undoes both. releaseUnlock must follow getUnlock, since it uses the wake lock that
 * getUnlock creates.
 */
package com.calvotec.phone;

import android.app.KeyguardManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;

public class RestoreMobilePhoneSetting {
	
	private Context mContext = null ;
	private String TAG = "ScreenLockManager";
	private KeyguardManager.KeyguardLock mKeyguardLock ;
	//是否有锁屏
	private boolean isScreenLock ;
	private AudioManager audioManager ;
	private PowerManager.WakeLock mWakelock; 
	
	public RestoreMobilePhoneSetting(Context context){
		this.mContext = context ;
	}
	
	public void RestoreSetting(){
		audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setMicrophoneMute(false);
	}
	
	public void getUnlock(){
	   getWakeupScreen();
		KeyguardManager km = (KeyguardManager) mContext
				.getSystemService(Context.KEYGUARD_SERVICE);
		mKeyguardLock = km.newKeyguardLock(TAG);
		if (km.inKeyguardRestrictedInputMode()) {
			mKeyguardLock.disableKeyguard();
			isScreenLock = true ;
		}else{
			isScreenLock = false ;
		}
	}
	
	private void getWakeupScreen(){
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);  
		 // ACQUIRE_CAUSES_WAKEUP turns the screen on at once, and ON_AFTER_RELEASE keeps it lit
		 // briefly after release. Each call replaces the previous lock reference.
		 mWakelock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP  
	            |PowerManager.ON_AFTER_RELEASE, "SimpleTimer");  
	        mWakelock.acquire();  
	}
	
	public void releaseUnlock(){
		if( isScreenLock == true ){
			mKeyguardLock.reenableKeyguard();
			isScreenLock = false ;
		}
		 // Releasing a lock that is not held would throw, so it is checked first.
		 if( mWakelock.isHeld() ){
			  mWakelock.release();  
		  }
	}
}
