/*
 * Models a presence as two separate codes plus optional text: a type from 10 to 16 and a status
 * from 0 to 5. setType and setStatus reject values outside their range, but the three-argument
 * constructor stores its arguments unchecked. isOnline and isAway read these codes to classify the
 * presence.
 */
package com.calvotec.android.domain;

public final class Presence {

	public static final int TYPE_AVAILABLE = 10;

	public static final int TYPE_UNAVAILABLE = 11;
	
	public static final int TYPE_SUBSCRIBE = 12;
	
	public static final int TYPE_SUBSCRIBED = 13;
	
	public static final int TYPE_UNSUBSCRIBE = 14;
	
	public static final int TYPE_UNSUBSCRIBED = 15;
	
	public static final int TYPE_ERROR = 16;
	
	private int mType;
	public static final int AVAILABLE = 1;
	
	public static final int IDLE = 0;
	
	public static final int AWAY = 2;
	
	public static final int XA = 3;
	
	public static final int OFFLINE = 4;
	
	public static final int DO_NOT_DISTURB = 5;
	
	
	private int mStatus;
	
	private String mStatusText;
	
	public void setType(int type) {
        if (type < TYPE_AVAILABLE || type > TYPE_ERROR) {
            throw new IllegalArgumentException(
                    "invalid presence status value");
        }
        
        mType = type;
    }
	
	public int getType(){
		return mType;
	}
	
	public Presence() {
		// Defaults to the unavailable type with AVAILABLE status and no status text.
		this(Presence.TYPE_UNAVAILABLE, Presence.AVAILABLE, null);
	}
	public Presence(int type, int status, String statusText) {
		mType = type;
		mStatus = status;
		mStatusText = statusText;
	}
	
	/**
	 * True only for TYPE_AVAILABLE; the status code plays no part.
	 */
	public boolean isOnline() {
		
		
		if(mType == TYPE_AVAILABLE ){
			return true;
		}

        return false;
    }
	
	public int getStatus() {
        return mStatus;
    }
	/**
	 * Away only when the type is available and the status is AWAY, XA or DO_NOT_DISTURB. An IDLE
	 * or AVAILABLE status is not away, and any other type is never away.
	 */
	public boolean isAway() {
		
		if(mType == TYPE_AVAILABLE && (mStatus == AWAY || mStatus == XA || mStatus == DO_NOT_DISTURB)){
			return true;
		}

        return false;
    }
	
	public void setStatus(int status) {
		if (status < IDLE || status > DO_NOT_DISTURB) {
            throw new IllegalArgumentException(
                    "invalid presence status value");
        }
		mStatus = status;
	}

	public String getStatusText() {
		return mStatusText;
	}

	public void setStatusText(String statusText) {
		mStatusText = statusText;
	}
	
	
}
