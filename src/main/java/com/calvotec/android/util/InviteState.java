package com.calvotec.android.util;

import android.content.Context;

import com.calvotec.android.service.MessagesReceiveService;

public class InviteState {

	public static final int UNPROCEED = 0;
	public static final int ACCEPT = 1;
	public static final int REFUSE = 2;
	public static final int ACCEPT_FROM = 3;

	public void acceptInvition(String invitorJid, Context context) {
		// Only a result of 12 from addFriend triggers a new login with false.
		if (MessagesReceiveService.addFriend(invitorJid, "", context) == 12) {
			MessagesReceiveService.loginServer(context, false);
		}
		
	}

	public void refuseInvition(String invitorJid) {
		MessagesReceiveService.dbHelpler.updateInviteMsg(
				REFUSE, invitorJid);
		String serviceJId = MessagesReceiveService.getserverName();
		// Takes one off the server conversation's unread count and writes it to the database and
		// the recent-message list. The count is not clamped at zero.
		int count = MessagesReceiveService.dbHelpler
				.getUnReadMessageCountByUserJID(serviceJId) - 1;
		MessagesReceiveService.dbHelpler.updateUnReadMessageCountByUserJID(
				serviceJId, count);
		MessagesReceiveService.updateSerRecentMsg(serviceJId, count);
	}
}
