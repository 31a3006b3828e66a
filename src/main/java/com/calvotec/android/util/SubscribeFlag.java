/*
 * Defines three distinct int constants, 0, 1 and 2, and no behavior.
 */
package com.calvotec.android.util;

public class SubscribeFlag {
	public final static int Subscribe_Request = 0;
	public final static int Subscribe_Roster = 1;
	public final static int Subscribe_Accept = 2;
}
