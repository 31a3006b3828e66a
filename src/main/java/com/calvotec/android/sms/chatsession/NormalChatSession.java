/*
 * Session for one participant that passes its outgoing state signals and file sends to the
 * NormalChatSessionManager it was built with. sendFile builds the outgoing message itself, stores
 * it in the session and reports the start before asking the manager to send it.
 */
package com.calvotec.android.sms.chatsession;

import com.calvotec.android.domain.ChatMessage;
import com.calvotec.android.sms.ChatMessageCreatorHelper;
import com.calvotec.android.util.InfoParser;

import java.util.List;

public class NormalChatSession extends ChatSession {
	private NormalChatSessionManager manager;

	NormalChatSession(String participant, NormalChatSessionManager manager,
			List<ChatMessage> historyMessages) {
		super(participant, manager,historyMessages);
		this.manager = manager;
	}
	
	public void sendStatusCanRead() {
		manager.sendStatusCanRead(this);
	}

	public void sendStatusCanNotRead() {
		manager.sendStatusCanNotRead(this);
	}

	public void sendStateEditing() {
		manager.sendStateEditing(this);
	}
	
	public void sendStopActionState() {
		manager.sendStopActionState(this);
	}
	
	public void sendFile(String receiveUser, String fileName, int type) {
		
		// ChatGroupClient fills this same argument slot with a message direction. Here the content
		// is set to the file name just below.
		ChatMessage message = ChatMessageCreatorHelper.createNormalMessage(receiveUser, 1, type);

		message.setContent(fileName);
		// if this message type is audio, we should set the degree of audio file
		if (type == 2) {
			// the audio degree is placed in the message content
			int degree = InfoParser.parseAudioDegree(fileName);
			message.setDegree(degree);
		}

		// The message is stored and the start is announced before the manager is asked to send it.
		addMessage(message);
		onStartSendMessage(message);
		manager.sendFile(this, message);
	}

	public void onParticipantReadStateChanged(int state) {


	}
	
	public void clearHistoryMessage() {
		// Empties the mHistoryMessages list inherited from ChatSession, in place.
		mHistoryMessages.clear();
	}

	public void sendTalkState() {
		manager.sendTalkState(this);
	}

}
