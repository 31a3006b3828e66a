/*
 * Int flag codes 0 to 2, named for the TerminaInfo_ settings.
 */
package com.calvotec.android.NDK;

public class SetTerminaInfo {
	public static final int TerminaInfo_GetAuthCodeTimeout = 1;
	public static final int TerminaInfo_LoginTimeout = 2;
	public static final int TerminaInfo_Model = 0;
}
