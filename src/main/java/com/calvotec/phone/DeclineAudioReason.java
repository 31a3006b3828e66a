/*
 * Integer codes for a decline reason: NOREASON is 0, CALING is 0x01.
 */
package com.calvotec.phone;

public class DeclineAudioReason {
	public static int NOREASON = 0;
	public static int CALING = 0x01;
}
