package com.calvotec.android.sms;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

import com.calvotec.android.domain.Entity;
import com.calvotec.android.service.MessagesReceiveService;

/**
 * The one manager of the recent chats and their unread counts, kept in the service's database.
 */
public class EntityListManager {
	private static EntityListManager instance;
	private Context context;

	private EntityListManager(Context context) {
		this.context = context;
	}

	public static synchronized EntityListManager initDefaultEntityListManage(Context context) {
		if (instance == null)
			instance = new EntityListManager(context.getApplicationContext());
		return instance;
	}

	public List<Entity> getRecentContactList() {
		if (MessagesReceiveService.dbHelpler == null)
			return new ArrayList<Entity>();
		return MessagesReceiveService.dbHelpler.getRecentEntitys();
	}

	/**
	 * jid is a user's or a room's.
	 */
	public void resetUnReadMessageCount(String jid) {
		if (MessagesReceiveService.dbHelpler == null)
			return;
		MessagesReceiveService.dbHelpler.resetUnReadMessageCountByUserJID(jid);
		MessagesReceiveService.dbHelpler.resetUnReadMessageCountByRoomJID(jid);
	}

	/**
	 * Clears all chats: their messages, the recent list and the unread counts.
	 */
	public void clearAll() {
		if (MessagesReceiveService.dbHelpler == null)
			return;
		MessagesReceiveService.dbHelpler.deleteAllMessage();
		MessagesReceiveService.dbHelpler.clearRecentMsg();
		MessagesReceiveService.dbHelpler.clearAllUnReadMessageCount();
	}

	public void addFriends(String jid, String name) {
		if (MessagesReceiveService.addFriend(jid, name, context) == 12)
			MessagesReceiveService.loginServer(context, false);
	}
}
