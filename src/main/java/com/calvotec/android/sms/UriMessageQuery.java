/*
 * Loads one chat message from a content URI by mapping the first row's columns, by position 1 to
 * 12, into a ChatMessage. Column 0 is not read. Returns null when the query yields no row.
 */
package com.calvotec.android.sms;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.calvotec.android.domain.ChatMessage;

import java.util.Date;

public class UriMessageQuery {
	public static ChatMessage queryChatMessage(Context context,Uri conversionUri){
		ContentResolver cr =context.getContentResolver();
		ChatMessage chatMessage = null;
		Cursor cursor = cr.query(conversionUri, null, null, null, null);
		// Only the first row is read. Columns 4 and 11 become true only for the value 1. Column 7
		// holds the send time in milliseconds.
		if(cursor.moveToNext()){
		chatMessage = new ChatMessage();
		chatMessage.setInChatGroup(true);
		chatMessage.setPacketId(cursor.getString(1));
		chatMessage.setOwner(cursor.getString(2));
		chatMessage.setStatus((int)cursor.getLong(3));
		chatMessage.setDelay(cursor.getLong(4)==1?true:false);
		chatMessage.setType((int)cursor.getLong(5));
		chatMessage.setContent(cursor.getString(6));
		chatMessage.setSendTime(new Date(cursor.getLong(7)));
		chatMessage.setSize((int)cursor.getLong(8));
		chatMessage.setDirection((int)cursor.getLong(9));
		chatMessage.setDegree((int)cursor.getLong(10));
		chatMessage.setInChatGroup(cursor.getLong(11)==1?true:false);
		chatMessage.getFileData().setData(cursor.getBlob(12));
		
		}
		cursor.close();
		return chatMessage;

	}
}
