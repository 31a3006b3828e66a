/*
 * Constants for call-history kind and call direction; historyWeicall_type and INCOMING_TYPE share
 * the value 1, so the two groups must not be mixed.
 */
package com.calvotec.phone;

public class PhoneType {

	public final static int historyCall_type = 0;
	public final static int historyWeicall_type = 1;
	/**
	 * 来电
	 */
	public static final int INCOMING_TYPE = 1;
	/**
	 * 去电
	 */
	public static final int OUTGOING_TYPE = 2;
	/**
	 * 错过
	 */
	public static final int MISSEDCALL_TYPE = 3;
}
