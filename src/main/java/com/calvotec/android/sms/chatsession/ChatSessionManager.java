/*
 * Keeps the open chat sessions and a list of listeners, and leaves building a session and sending
 * messages to subclasses. createChatSession returns the stored session whose participant equals
 * the requested one, adding any history to it. If none matches, it asks getDeclaredChatSesson for
 * a new session, tells every listener, then stores it. The listener methods and createChatSession
 * lock on the manager; closeChatSession does not.
 */
package com.calvotec.android.sms.chatsession;

import android.util.Log;

import com.calvotec.android.domain.ChatMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public abstract class ChatSessionManager {
	private static final String TAG = "ChatSessionManager";

	/**
	 * Scanned in order by createChatSession, which returns the first session whose participant
	 * equals the requested one.
	 */
	protected Vector<ChatSession> mSessions;

	private ArrayList<ChatSessionListener> mListeners;

	ChatSessionManager() {
		mListeners = new ArrayList<ChatSessionListener>();
		mSessions = new Vector<ChatSession>();
	}

	public synchronized void addChatSessionListener(ChatSessionListener listener) {
		if (listener == null)
			return;
		// Null and already registered listeners are skipped, so each listener is called once per
		// created session.
		if (!mListeners.contains(listener))
			mListeners.add(listener);
	}

	public synchronized void removeChatSessionListener(ChatSessionListener listener) {
		mListeners.remove(listener);
	}

	public synchronized ChatSession createChatSession(String participant,
			List<ChatMessage> historyMessages) {
		for (Iterator<ChatSession> iter = mSessions.iterator(); iter.hasNext();) {
			ChatSession s = iter.next();
			if (s.getParticipant().equals(participant)) {
				Log.i(TAG, "chat session with " + participant
						+ " is already exist....");

				if (historyMessages != null)
					s.addAllMessage(historyMessages);

				return s;
			} else {
				Log.i(TAG, "create chat session with " + participant
						+ " not exist... create new...");
			}
		}

		// Listeners are called before the session is added to mSessions, so a lookup through
		// mSessions inside onChatSessionCreated does not find it yet.
		ChatSession session = getDeclaredChatSesson(participant, historyMessages);

		for (ChatSessionListener l : mListeners)
			l.onChatSessionCreated(session);

		mSessions.add(session);
		return session;
	}

	public abstract ChatSession getDeclaredChatSesson(String participant, List<ChatMessage> historyMessages);

	public void closeChatSession(ChatSession session) {
		mSessions.remove(session);
	}

	protected abstract void sendMessageAsync(ChatSession chatSession, ChatMessage message);
}
