/*
 * Builds a chat message for the given owner, direction and type, with a random UUID packet id, the
 * current time as send time and the history flag cleared.
 */
package com.calvotec.android.sms;

import com.calvotec.android.domain.ChatMessage;

import java.util.Date;
import java.util.UUID;

public class ChatMessageCreatorHelper {
    public static ChatMessage createNormalMessage(String owner, int direction, int type){

        ChatMessage message = new ChatMessage();
        message.setPacketId(UUID.randomUUID() + "");
        message.setOwner(owner);
        message.setDirection(direction);
        message.setType(type);

        message.setSendTime(new Date());
        message.setTagHistory(false);
        return message;
    }
}
