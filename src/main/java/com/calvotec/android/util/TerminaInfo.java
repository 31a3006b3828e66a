/*
 * Defines five int constants, 0 through 4; TerminaUnknow takes 0 and the others follow in order.
 */
package com.calvotec.android.util;

public class TerminaInfo {
	public final static int TerminaUnknow = 0;
	public final static int TerminaInfo_android = 1;
	public final static int TerminaInfo_iphone = 2;
	public final static int TerminaSymbian = 3;
	public final static int TerminaWindowsPhone = 4;

}
