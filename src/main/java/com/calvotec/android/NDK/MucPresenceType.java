/*
 * Integer presence codes for room participants, valued 0, 5 and 9.
 */
package com.calvotec.android.NDK;

public class MucPresenceType {
    public static final int Available = 0;
    public static final int Unavailable = 5;
    public static final int Leave = 9;	
}
