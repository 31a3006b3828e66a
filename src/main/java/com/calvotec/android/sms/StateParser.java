/*
 * Declares a public class with no fields or methods.
 */
package com.calvotec.android.sms;

public class StateParser {

}
