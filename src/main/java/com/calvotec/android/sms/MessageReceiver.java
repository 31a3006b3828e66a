/*
 * Declares an interface with no members, so implementing it requires nothing.
 */
package com.calvotec.android.sms;

public interface MessageReceiver {
}
