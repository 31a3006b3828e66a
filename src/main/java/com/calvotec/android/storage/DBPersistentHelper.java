/*
 * Stores and reads the app's chat data in one SQLite database reached through a SQLiteOpenHelper:
 * chat messages in the messages_info table, plus the user_contacts, chat_room, conversehistory,
 * phonecontact_info, photoinfo, wyphotoinfo and collect tables. Each method fetches a handle from
 * the helper into the shared db field, runs raw SQL or a compiled statement, maps cursor columns
 * by position or by name into domain objects, and closes its cursor or statement in finally. Most
 * readers and updaters catch and print exceptions and return a default such as null, -1, 0, false
 * or a list, while many of the delete methods let errors reach the caller. Writing a message
 * through addHistoryMessage or updateOneChatUIMsg also refreshes the preview text and time of the
 * matching contact or room, which getRecentEntitys reads to build the recent-conversation list.
 * Jids without '@' are handled as a separate kind of account, skipped or targeted by several
 * scans.
 */
package com.calvotec.android.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.calvotec.android.R;
import com.calvotec.android.domain.ChatMessage;
import com.calvotec.android.domain.ChatRoom;
import com.calvotec.android.domain.Contact;
import com.calvotec.android.domain.Entity;
import com.calvotec.android.domain.Equipment;
import com.calvotec.android.domain.PhoneContact;
import com.calvotec.android.domain.PhotoInfo;
import com.calvotec.android.domain.UserInfo;
import com.calvotec.android.util.CheckSysMsg;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Synchronized methods lock on this instance. Methods without the modifier, such as
 * updateOneChatUIMsg and deleteRoom, run unlocked and can interleave with them, including their
 * writes to the shared db field.
 */
public class DBPersistentHelper {

	/**
	 * Used as the message table name, not a file name: each message query concatenates it into the
	 * SQL after FROM, INTO or UPDATE.
	 */
	public static final String DB_NAME = "messages_info";

	/**
	 * Only getRecentEntitys reads it, to fetch fixed room names from string resources.
	 */
	private Context context;

	private static final String TAG = "DBPersistentHelper";

	/**
	 * Source of every database handle. It is built once per instance from the context and
	 * phoneNum, and each method asks it for a readable or writable database instead of opening one
	 * itself.
	 */
	SQLiteOpenHelper helper = null;
	
	/**
	 * Holds whichever handle the latest call obtained. Nearly every method overwrites it before
	 * use, and close(), clearAllUnReadMessageCount and getAllUsers close it. SQLiteOpenHelper
	 * opens a fresh handle on the next get call after such a close.
	 */
	SQLiteDatabase db;

	/**
	 * Creating the helper opens nothing. The database is first opened by whichever method first
	 * calls getReadableDatabase or getWritableDatabase.
	 */
	public DBPersistentHelper(Context context, String phoneNum) {
		super();
		helper = new DBCreateHelper(context, phoneNum);
		this.context = context;
	}

	/**
	 * Saves a message, then in finally refreshes the preview line and time on the matching chat
	 * room or contact row so that getRecentEntitys shows it. The preview step runs even when the
	 * insert failed.
	 */
	public synchronized void addHistoryMessage(ChatMessage message) {
		// insertChatMsg catches its own SQL errors. This catch therefore sees only failures
		// outside that try, such as getting the writable database.
		try {
			insertChatMsg(message);
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		} finally {
			System.out.println("getContent:" + message.getContent());
			if (message.getContent() != null) {
				// Group messages update the chat_room row named by roomJID. One-to-one messages
				// update user_contacts instead.
				if (message.isInChatGroup()) {

					updateChatRoomLastMessage(message.getRoomJID(),
							message.getSendTime(), message.getScreenContent());
					Log.i(TAG, "room name=" + message.getRoomJID());
				} else {
					// Owners with '@' are ordinary contacts. A null owner is bound as NULL, and
					// userjid=NULL matches no row in SQL, so that update changes nothing.
					if (message.getOwner() == null
							|| message.getOwner().contains("@")) {
						updateUserRecentContact(message.getOwner(),
								message.getSendTime(), message.getScreenContent());
					} else {
						
						// For an owner without '@', the preview is written only when the first
						// user_contacts row without '@' holds an empty-string latest_message. A
						// null or non-empty preview on that row blocks the update.
						Contact sercontact = getSerUnReadMsgCount();
						if (sercontact != null
								&& sercontact.getLastMessage() != null
								&& sercontact.getLastMessage().equals("")) {
							updateUserRecentContact(message.getOwner(),
									message.getSendTime(),
									message.getScreenContent());
						}

					}
				}
			} else {
				// With no content, only an owner containing this hard-coded digit string gets its
				// preview and time refreshed.
				if (message != null && message.getOwner() != null
						&& message.getOwner().contains("13012341234")) {
					updateUserRecentContact(message.getOwner(),
							message.getSendTime(), message.getScreenContent());
				}
			}
		}
	}


	// 添加好号联系人记录
	public void insertContactData(final PhoneContact contact) {
		// A null contact is ignored. Otherwise the row is inserted only when no conversehistory
		// row has the same number and date, so the same call record passed twice is stored once.
		if (contact != null) {
			PhoneContact mcontact = getMessagesByPhoneNum(contact.getPhone(),contact.getPhone_time());
			if (mcontact != null) {

			} else {
				SQLiteStatement statement = null;
				db = helper.getWritableDatabase();

				try {
					statement = db.compileStatement("INSERT INTO conversehistory (name, number, type, date,iconurl,historytype) VALUES(?,?,?,?,?,?)");
					// A missing name falls back to the phone number, so this path does not write
					// NULL into the name column.
					if (contact.getName() == null) {
						statement.bindString(1, contact.getPhone());
					} else {
						statement.bindString(1, contact.getName());
					}
					
					statement.bindString(2, contact.getPhone());
					statement.bindLong(3, contact.getPhone_type());
					statement.bindLong(4, contact.getPhone_time());
					// A null avatar is replaced by an empty string on the caller's object as well,
					// because bindString rejects null.
					if(contact.getAvatar()==null)
					{
						contact.setAvatar("");
					}
					statement.bindString(5, contact.getAvatar());
					statement.bindLong(6, contact.getHistory_type());
					// Failures, including a null phone passed to bindString, are printed and the
					// row is not written. The caller gets no signal.
					statement.executeInsert();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (statement != null) {
						statement.close();
					}
				}
			}
		}
	}
	
	
	/**
	 * Removes the call record with this exact number and date. There is no try/catch, so SQL
	 * errors reach the caller.
	 */
	public void deleteContaData(String phone, long phone_time) {
		db = helper.getWritableDatabase();
		db.execSQL("DELETE FROM conversehistory where number=? and date=? ",
				new Object[] { phone , phone_time });
	}
	

	/**
	 * Returns the call record for this number and date, or null when none match, the phone is null
	 * or the query fails.
	 */
	public synchronized PhoneContact getMessagesByPhoneNum(String phone, long reqphone_time){
		if (phone == null || phone.trim() == "") {
			return null;
		}
		Cursor cursor = null;
		
		PhoneContact messageState = null;
		try {
			db = helper.getReadableDatabase();
			// Both arguments are bound as strings; the date goes through String.valueOf, so for
			// example 42 becomes "42".
			cursor = db.rawQuery(
					"SELECT _id, name, number, type, date ,iconurl,historytype FROM conversehistory WHERE number =? and date=?",
					new String[] { phone, String.valueOf(reqphone_time) });
		
			// Each pass overwrites messageState, so when several rows match, the last one read
			// wins.
			while (cursor.moveToNext()) {

				messageState = new PhoneContact();
				messageState.setName(cursor.getString(1));
				messageState.setPhone(cursor.getString(2));
				messageState.setPhone_type(cursor.getInt(3));
				messageState.setPhone_time(cursor.getLong(4));
				messageState.setAvatar(cursor.getString(5));
				messageState.setHistory_type(cursor.getInt(6));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {

			if (cursor != null) {
				cursor.close();
			}

		}
		return messageState;
	}

	/**
	 * Reads every call record by column name rather than position. It returns an empty list on
	 * failure. With no ORDER BY, rows come in SQLite's order.
	 */
	public synchronized List<PhoneContact> getAllConverseHistory() {
		List<PhoneContact> contacts = new ArrayList<PhoneContact>();
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db.rawQuery(
					"select * from conversehistory", null);
			
			while (cursor.moveToNext()) {
				PhoneContact converse = new PhoneContact();
				converse.setName(cursor.getString(cursor.getColumnIndex("name")));
				converse.setPhone(cursor.getString(cursor.getColumnIndex("number")));
				converse.setPhone_type(cursor.getInt(cursor.getColumnIndex("type")));
				converse.setPhone_time(cursor.getLong(cursor.getColumnIndex("date")));
				converse.setAvatar(cursor.getString(cursor.getColumnIndex("iconurl")));
				converse.setHistory_type(cursor.getInt(cursor.getColumnIndex("historytype")));
				contacts.add(converse);
			}
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return contacts;
	}


	/**
	 * Writes one message row with all 20 columns listed; a null message is ignored. bindString
	 * throws on null, so a null packet id or owner aborts the insert inside the try and nothing is
	 * stored, with only a stack trace printed.
	 */
	public void insertChatMsg(ChatMessage message) {
		if (message != null) {
			SQLiteStatement statement = null;
			
			db = helper
					.getWritableDatabase();
			try {
				statement = db.compileStatement("INSERT INTO "
						+ DB_NAME
						+ " (packetid, userjid, roomjid, status, delay, type, content, sendtime, size, direction, degree, imageprogress, fileHash, encodepath, ishowtime, inchatroom, data, recordtime, invitorjid, invitnickname) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

				statement.bindString(1, message.getPacketId());
				statement.bindString(2, message.getOwner());
				// One-to-one messages store an empty roomjid, so lookups keyed by a real room jid
				// skip them.
				if (message.isInChatGroup()) {
					statement.bindString(3, message.getRoomJID());
				} else {
					statement.bindString(3, "");
				}
				statement.bindLong(4, message.getStatus());

				// Booleans are stored as 1 or 0 and read back by comparing with 1.
				statement.bindLong(5, message.isDelay() ? 1 : 0);

				statement.bindLong(6, message.getType());

				if (message.getContent() != null) {
					statement.bindString(7, message.getContent());
				} else {
					statement.bindString(7, "");
				}
				// getSendTime must not be null. Its millisecond value is what getLastShowTime and
				// getSendTimeByType later return.
				statement.bindLong(8, message.getSendTime().getTime());
				statement.bindLong(9, message.getSize());
				statement.bindLong(10, message.getDirection());
				statement.bindLong(11, message.getDegree());
				statement.bindLong(12, message.getProgress());
				if (message.getFileHash() != null) {
					statement.bindString(13, message.getFileHash());
				} else {
					statement.bindString(13, "");
				}
				if (message.getEncodePath() != null) {
					statement.bindString(14, message.getEncodePath());
				} else {
					statement.bindString(14, "");
				}
				// ishowtime holds "Y" or "N". The readers call equals("Y") on this column and
				// would throw on NULL, so every row inserted here keeps them working.
				statement.bindString(15, message.isShowSendTime() ? "Y" : "N");
				statement.bindLong(16, (message.isInChatGroup() ? 1 : 0));

				// getFileData() must return an object. When it holds no bytes, parameter 17 stays
				// unbound and SQLite stores NULL in data.
				if (message.getFileData().getData() != null) {
					statement.bindBlob(17, message.getFileData().getData());
				}
				statement.bindLong(18, message.getRecordTime());

				// Invitation fields default to empty strings. deleteAllMessage uses an empty or
				// NULL invitorjid to tell ordinary messages apart from invitation rows.
				if (message.getInvitorJid() != null) {
					statement.bindString(19, message.getInvitorJid());
				} else {
					statement.bindString(19, "");
				}

				if (message.getInviteNikName() != null) {
					statement.bindString(20, message.getInviteNikName());
				} else {
					statement.bindString(20, "");
				}

				// The new row id is discarded, so callers learn nothing about success.
				statement.executeInsert();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (statement != null) {
					statement.close();
				}
			}
		}
	}

	/**
	 * Loads every message of one chat room. The SELECT lists 18 columns, and the indexes below
	 * follow that list, from 1 packetid to 17 roomjid, so a new column must keep the positions in
	 * step. Returns an empty list for a null room, no rows or an error.
	 */
	public synchronized List<ChatMessage> getMessagesByRoomJID(String roomName) {
		List<ChatMessage> messages = new ArrayList<ChatMessage>();
		if (roomName == null || roomName.trim() == "") {
			return messages;
		}
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db.rawQuery(
					"SELECT _id,packetid,userjid, status,delay,type, content ,sendtime,size,direction ,degree,inchatroom,data,ishowtime,recordtime,imageprogress ,fileHash, roomjid FROM "
							+ DB_NAME + " WHERE roomjid =?",
					new String[] { roomName });
			
			// There is no ORDER BY, so messages come in whatever order SQLite returns them.
			while (cursor.moveToNext()) {
				ChatMessage message = new ChatMessage();
				message.setPacketId(cursor.getString(1));

				message.setOwner(cursor.getString(2));
				message.setStatus((int) cursor.getLong(3));

				message.setDelay(cursor.getLong(4) == 1);
				message.setType((int) cursor.getLong(5));

				message.setContent(cursor.getString(6));

				message.setSendTime(new Date(cursor.getLong(7)));
				message.setSize((int) cursor.getLong(8));

				message.setDirection((int) cursor.getLong(9));
				message.setDegree((int) cursor.getLong(10));

				message.setInChatGroup(cursor.getLong(11) == 1 ? true : false);
				message.getFileData().setData(cursor.getBlob(12));
				// Column 13 is ishowtime. A NULL here throws, the catch ends the loop, and only
				// the messages read so far are returned.
				if (cursor.getString(13).equals("Y")) {
					message.setShowSendTime(true);
				} else {
					message.setShowSendTime(false);
				}
				message.setRecordTime(cursor.getLong(14));

				message.setProgress(cursor.getInt(15));
				message.setFileHash(cursor.getString(16));
				message.setRoomJID(cursor.getString(17));
				messages.add(message);
			}
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return messages;
	}

	/**
	 * Rewrites content, recordtime and degree of the room message carrying this fileHash.
	 * One-to-one rows do not match because their roomjid is empty.
	 */
	public void updateOneMUCChatUIMsg(String roomJID, String filePath,
			String fileHash, long recordTime, int degree) {
		try {

			db = helper.getWritableDatabase();
			db.execSQL(
					"UPDATE "
							+ DB_NAME
							+ " SET content=?,recordtime=?,degree = ? where roomjid=? and fileHash=?",
					new Object[] { filePath, recordTime, degree, roomJID,
							fileHash });

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取客户该jid的消息
	 * 
	 * @param userJID
	 * @return
	 */
	public synchronized List<ChatMessage> getMessagesByUser(String userJID) {
		// Returns the messages for one jid. Both branches select the same 22 columns in the order
		// getMessage expects.
		List<ChatMessage> messages = new ArrayList<ChatMessage>();
		Cursor cursor = null;
		db = helper.getReadableDatabase();
		// A placeholder message with packet id "-1" sits at index 0 of the result, ahead of the
		// real rows, so size() is at least 1 even with no history.
		ChatMessage ms = new ChatMessage();
		ms.setPacketId("-1");
		messages.add(ms);

		// For a null jid, every message whose userjid lacks '@' is returned instead of a single
		// conversation.
		if (userJID == null || userJID.trim() == "") {
			// This query runs outside any try, so an SQL error here propagates to the caller,
			// unlike in the else branch.
			cursor = db
					.rawQuery(
							"SELECT _id,packetid,userjid, status,delay,type, content ,sendtime,size,direction ,degree,inchatroom,data ,ishowtime,recordtime,imageprogress ,fileHash,encodepath ,invitorjid,invitnickname ,invitionstate, fileSize FROM "
									+ DB_NAME, null);

			try {
				while (cursor.moveToNext()) {

					String getJid = cursor.getString(2);
					// Rows with a NULL userjid are skipped, as well as those containing '@'.
					if (getJid != null && !getJid.contains("@")) {
						messages.add(getMessage(cursor));
					}
				}
			} finally {
				cursor.close();
			}
		} else {
			try {
				cursor = db
						.rawQuery(
								"SELECT _id,packetid,userjid, status,delay,type, content ,sendtime,size,direction ,degree,inchatroom,data ,ishowtime,recordtime,imageprogress ,fileHash,encodepath ,invitorjid,invitnickname ,invitionstate, fileSize FROM "
										+ DB_NAME + " WHERE userjid=?",
								new String[] { userJID });
				while (cursor.moveToNext()) {
					messages.add(getMessage(cursor));
				}
			} catch (Exception e) {
				Log.e(TAG, "error occur");
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return messages;
	}

	/**
	 * Maps the current cursor row to a ChatMessage by position. The cursor must come from a SELECT
	 * in exactly getMessagesByUser's column order, 0 _id through 21 fileSize. Any other layout
	 * fills the wrong fields or throws.
	 */
	public ChatMessage getMessage(Cursor cursor) {
		ChatMessage message = new ChatMessage();
		message.setPacketId(cursor.getString(1));
		message.setOwner(cursor.getString(2));
		message.setStatus((int) cursor.getLong(3));
		message.setDelay(cursor.getLong(4) == 1);
		message.setType((int) cursor.getLong(5));
		message.setContent(cursor.getString(6));

		message.setSendTime(new Date(cursor.getLong(7)));
		message.setSize((int) cursor.getLong(8));
		message.setDirection((int) cursor.getLong(9));
		message.setDegree((int) cursor.getLong(10));
		message.setInChatGroup(cursor.getLong(11) == 1);
		message.getFileData().setData(cursor.getBlob(12));
		// ishowtime must be non-null; insertChatMsg always stores Y or N there.
		if (cursor.getString(13).equals("Y")) {
			message.setShowSendTime(true);
		} else {
			message.setShowSendTime(false);
		}
		message.setRecordTime(cursor.getLong(14));
		message.setProgress(cursor.getInt(15));
		message.setFileHash(cursor.getString(16));
		message.setEncodePath(cursor.getString(17));
		message.setInvitorJid(cursor.getString(18));
		message.setInviteNikName(cursor.getString(19));
		message.setInvitionState(cursor.getInt(20));
		message.setFileSize(cursor.getInt(21));
		return message;
	}

	/**
	 * Finds the message of this jid and file hash whose status equals msgStatus and returns the
	 * first such row. Returns null for a blank jid or hash, no match or an error.
	 */
	public synchronized ChatMessage getMsgByHash(String userJID, String hash,
			int msgStatus) {
		ChatMessage message = new ChatMessage();

		if (userJID == null || userJID.trim() == ""
				|| hash == null
				|| hash.equals("")) {
			return null;
		}

		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db.rawQuery(
					"SELECT _id,packetid,userjid, status,delay,type, content ,sendtime,size,direction ,degree,inchatroom,data ,ishowtime,recordtime,imageprogress ,fileHash FROM "
							+ DB_NAME
							+ " WHERE userjid=? and fileHash=?",
					new String[] { userJID, hash });
			while (cursor.moveToNext()) {
				// Status is filtered in Java rather than in SQL. For example, with rows of status
				// 0 and 1 and msgStatus 1, the status-0 row is skipped and the status-1 row is
				// returned.
				if ((int) cursor.getLong(3) != msgStatus) {
					continue;
				}
				message.setPacketId(cursor.getString(1));
				message.setOwner(cursor.getString(2));
				message.setStatus((int) cursor.getLong(3));
				message.setDelay(cursor.getLong(4) == 1);
				message.setType((int) cursor.getLong(5));
				message.setContent(cursor.getString(6));
				message.setSendTime(new Date(cursor.getLong(7)));
				message.setSize((int) cursor.getLong(8));
				message.setDirection((int) cursor.getLong(9));
				message.setDegree((int) cursor.getLong(10));
				message.setInChatGroup(cursor.getLong(11) == 1);

				message.getFileData().setData(cursor.getBlob(12));

				if (cursor.getString(13).equals("Y")) {
					message.setShowSendTime(true);
				} else {
					message.setShowSendTime(false);
				}
				message.setRecordTime(cursor.getLong(14));
				message.setProgress(cursor.getInt(15));
				message.setFileHash(cursor.getString(16));
				return message;
			}
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Works like getMsgByHash but is keyed on the content column, which updateChatUIMsg and
	 * insertMsgHash also match against a file path. It returns the first row regardless of status.
	 */
	public synchronized ChatMessage getMsgByPath(String userJID,
			String path) {
		ChatMessage message = new ChatMessage();

		if (userJID == null || userJID.trim() == "" || path == null
				|| path.equals("")) {
			return null;
		}

		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db.rawQuery(
					"SELECT _id,packetid,userjid, status,delay,type, content ,sendtime,size,direction ,degree,inchatroom,data ,ishowtime,recordtime,imageprogress ,fileHash FROM "
							+ DB_NAME + " WHERE userjid=? and content=?",
					new String[] { userJID, path });
			while (cursor.moveToNext()) {
				message.setPacketId(cursor.getString(1));
				message.setOwner(cursor.getString(2));
				message.setStatus((int) cursor.getLong(3));
				message.setDelay(cursor.getLong(4) == 1);
				message.setType((int) cursor.getLong(5));
				message.setContent(cursor.getString(6));
				message.setSendTime(new Date(cursor.getLong(7)));
				message.setSize((int) cursor.getLong(8));
				message.setDirection((int) cursor.getLong(9));
				message.setDegree((int) cursor.getLong(10));
				message.setInChatGroup(cursor.getLong(11) == 1);

				message.getFileData().setData(cursor.getBlob(12));

				if (cursor.getString(13).equals("Y")) {
					message.setShowSendTime(true);
				} else {
					message.setShowSendTime(false);
				}
				message.setRecordTime(cursor.getLong(14));
				message.setProgress(cursor.getInt(15));
				message.setFileHash(cursor.getString(16));
				return message;
			}
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Finds an outgoing message (direction 1) for this jid and path whose imageprogress is still
	 * below 100.
	 */
	public synchronized ChatMessage getSendingMsgByPath(String userJID,
			String path) {
		ChatMessage message = new ChatMessage();

		if (userJID == null || userJID.trim() == ""
				|| path == null
				|| path.equals("")) {
			return null;
		}

		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db.rawQuery(
					"SELECT _id,packetid,userjid, status,delay,type, content ,sendtime,size,direction ,degree,inchatroom,data ,ishowtime,recordtime,imageprogress ,fileHash FROM "
							+ DB_NAME
							+ " WHERE userjid=? and content=? and imageprogress<100  and direction = 1",
					new String[] { userJID,
							path });
			// moveToLast jumps to the final matching row and the body returns at once, so the loop
			// runs at most one pass. With no ORDER BY, "final" means last in SQLite's result
			// order.
			while (cursor.moveToLast()) {
				message.setPacketId(cursor.getString(1));
				message.setOwner(cursor.getString(2));
				message.setStatus((int) cursor.getLong(3));
				message.setDelay(cursor.getLong(4) == 1);
				message.setType((int) cursor.getLong(5));
				message.setContent(cursor.getString(6));
				message.setSendTime(new Date(cursor.getLong(7)));
				message.setSize((int) cursor.getLong(8));
				message.setDirection((int) cursor.getLong(9));
				message.setDegree((int) cursor.getLong(10));
				message.setInChatGroup(cursor.getLong(11) == 1);

				message.getFileData().setData(cursor.getBlob(12));

				if (cursor.getString(13).equals("Y")) {
					message.setShowSendTime(true);
				} else {
					message.setShowSendTime(false);
				}
				message.setRecordTime(cursor.getLong(14));
				message.setProgress(cursor.getInt(15));
				message.setFileHash(cursor.getString(16));
				return message;
			}
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}


	/**
	 * 判断改jid是否是已经接受好的分享文件
	 * 
	 * @param userJID
	 * @param fileHash
	 * @return
	 */
	public synchronized boolean getOneMessagesByUser(String userJID,
			String fileHash) {

		// Existence test only: it is true as soon as any row matches the jid and fileHash,
		// whatever the status or progress. It is false for blank input, no match or an error.
		if (userJID == null || userJID.trim() == ""
				|| fileHash == null
				|| fileHash.equals("")) {
			return false;
		}
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db.rawQuery(
					"SELECT _id,packetid,userjid, status,delay,type, content ,sendtime,size,direction ,degree,inchatroom,data ,ishowtime,recordtime,imageprogress FROM "
							+ DB_NAME + " WHERE userjid=? and fileHash=?",
					new String[] { userJID, fileHash });

			if (cursor.moveToNext()) {
				return true;
			}
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Looks for a message with this file hash across all jids and rooms. It returns a partial
	 * ChatMessage carrying only content, recordtime, degree, encodepath, file size and direction,
	 * or null.
	 */
	public synchronized ChatMessage isHaveReceiveFile(String fileHash) {

		if (fileHash == null || fileHash.equals("")) {
			return null;
		}
		Cursor cursor = null;
		ChatMessage message = new ChatMessage();
		try {
			db = helper.getReadableDatabase();
			cursor = db.rawQuery(
					"SELECT _id, packetid, userjid, content ,recordtime, degree, encodepath , size , direction FROM "
							+ DB_NAME + " WHERE fileHash=? ",
					new String[] { fileHash });

			while (cursor.moveToNext()) {
				// Rows with NULL or empty content are skipped, and the first row that has a
				// content value is used.
				if (cursor.getString(3) == null
						|| cursor.getString(3).equals("")) {
					continue;
				}
				message.setContent(cursor.getString(3));
				message.setRecordTime(cursor.getLong(4));
				message.setDegree(cursor.getInt(5));
				message.setEncodePath(cursor.getString(6));
				// The file size comes from the size column here, while getMessage reads the
				// separate fileSize column.
				message.setFileSize((int) cursor.getLong(7));
				message.setDirection(cursor.getInt(8));
				return message;
			}
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;

	}

	/**
	 * Moves a text message out of status 0. It scans the rows matching jid and content and acts on
	 * the first one still at status 0.
	 */
	public synchronized void updateTextMsgStatus(String jid, String content,
			int msgStatus) {
		Cursor cursor = null;
		try {

			db = helper.getReadableDatabase();
			cursor = db.rawQuery(
					"SELECT _id, packetid, status FROM " + DB_NAME
							+ " WHERE userjid = ? and content = ?",
					new String[] { jid, content });

			while (cursor.moveToNext()) {

				int curStatus = cursor.getInt(2);
				if (curStatus != 0) {
					continue;
				}

				// The UPDATE filters on content alone, so every row with the same text gets
				// msgStatus, whatever its jid or current status.
				db.execSQL(
						"UPDATE " + DB_NAME
								+ " SET status=? where content = ?",
						new Object[] { msgStatus, content });
				// The break ensures that at most one UPDATE runs per call.
				break;
			}

		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		} finally {

			if (cursor != null) {
				cursor.close();
			}

		}

	}

	/**
	 * 获取该jid最后一条显示时间的消息的发送时间
	 * 
	 * @param userJID
	 * @return
	 */
	public synchronized long getLastShowTime(String userJID) {

		// A null jid returns 0, the same value as having no rows, so callers cannot tell the two
		// apart.
		if (userJID == null) {
			return 0;
		}
		long sendTime = 0;
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db.rawQuery(
					"SELECT sendtime FROM " + DB_NAME
							+ " WHERE userjid=? and ishowtime = ?",
					new String[] { userJID, "Y" });
			// Each matching row overwrites sendTime, so the value from the last row SQLite returns
			// wins. With no ORDER BY, that is not necessarily the largest time.
			while (cursor.moveToNext()) {
				sendTime = cursor.getLong(0);
			}
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return sendTime;
	}

	/**
	 * Send time in ms of the last vibrate (type 6). Returns 0 for a null jid or no row.
	 */
	public synchronized long getSendTimeByType(String userJID) {

		if (userJID == null) {
			return 0;
		}
		long sendTime = 0;
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db.rawQuery(
					"SELECT sendtime FROM " + DB_NAME
							+ " WHERE userjid=? and type = ?",
					new String[] { userJID, "6" });
			// As in getLastShowTime, the last row read wins.
			while (cursor.moveToNext()) {
				sendTime = cursor.getLong(0);
			}
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return sendTime;
	}

	/**
	 * Room counterpart of getLastShowTime, keyed on roomjid. It returns 0 for a null room or no
	 * rows.
	 */
	public synchronized long getMUCLastShowTime(String roomJID) {

		if (roomJID == null) {
			return 0;
		}
		long sendTime = 0;
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db.rawQuery(
					"SELECT sendtime FROM " + DB_NAME
							+ " WHERE roomjid=? and ishowtime = ?",
					new String[] { roomJID, "Y" });
			while (cursor.moveToNext()) {
				sendTime = cursor.getLong(0);
			}
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return sendTime;
	}

	/**
	 * Looks up a message by jid and encodepath and returns the first matching row, reading 18
	 * columns up to encodepath. Returns null for a null jid, no match or an error.
	 */
	public synchronized ChatMessage getMessagesByEncode(
			String userJID, String encodePath) {
		ChatMessage message = null;
		if (userJID == null || userJID.trim() == "") {
			return null;
		}
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db.rawQuery(
					"SELECT _id,packetid,userjid, status,delay,type, content ,sendtime,size,direction ,degree,inchatroom,data ,ishowtime,recordtime,imageprogress ,fileHash,encodepath FROM "
							+ DB_NAME
							+ " WHERE userjid=? and encodepath=?",
					new String[] { userJID, encodePath });
			while (cursor.moveToNext()) {
				message = new ChatMessage();
				message.setPacketId(cursor.getString(1));
				message.setOwner(cursor.getString(2));
				message.setStatus((int) cursor.getLong(3));

				message.setDelay(cursor.getLong(4) == 1);
				message.setType((int) cursor.getLong(5));

				message.setContent(cursor.getString(6));

				message.setSendTime(new Date(cursor.getLong(7)));
				message.setSize((int) cursor.getLong(8));
				message.setDirection((int) cursor.getLong(9));
				message.setDegree((int) cursor.getLong(10));

				message.setInChatGroup(cursor.getLong(11) == 1 ? true : false);
				message.getFileData().setData(cursor.getBlob(12));

				if (cursor.getString(13).equals("Y")) {
					message.setShowSendTime(true);
				} else {
					message.setShowSendTime(false);
				}
				message.setRecordTime(cursor.getLong(14));
				message.setProgress(cursor.getInt(15));
				message.setFileHash(cursor.getString(16));
				message.setEncodePath(cursor.getString(17));
				return message;
			}
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Sets status on every message that shares msg's fileHash, across jids and rooms.
	 */
	public void updateRecordState(ChatMessage msg) {
		try {

			db = helper.getWritableDatabase();
			db.execSQL(
					"UPDATE " + DB_NAME
							+ " SET status=? where fileHash=?",
					new Object[]
					// 更新你要更新的字段信息 后面是where语句的参数
					{ msg.getStatus(), msg.getFileHash() });

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets status on every row that carries msg's packet id.
	 */
	public void updateMsgByID(ChatMessage msg) {
		try {

			db = helper.getWritableDatabase();
			db.execSQL(
					"UPDATE " + DB_NAME
							+ " SET status=? where packetid=?",
					new Object[]
					// 更新你要更新的字段信息 后面是where语句的参数
					{ msg.getStatus(), msg.getPacketId() });

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates content, recordtime and degree of every row with msg's fileHash. It then refreshes
	 * the preview of the room or contact that msg belongs to.
	 */
	public void updateOneChatUIMsg(ChatMessage msg) {
		try {
			db = helper.getWritableDatabase();
			db.execSQL(
					"UPDATE " + DB_NAME
							+ " SET content=?,recordtime=?,degree=? where fileHash=?",
					new Object[] { msg.getContent(), msg.getRecordTime(),
							msg.getDegree(), msg.getFileHash() });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The preview refresh is skipped when content is null. A missing send time is replaced
			// by the current time, so the recent_online value written is never taken from null.
			if (msg.getContent() != null) {
				Date sendTime = msg.getSendTime();
				if (sendTime == null) {
					sendTime = new Date();
				}
				if (msg.isInChatGroup()) {

					updateChatRoomLastMessage(msg.getRoomJID(), sendTime,
							msg.getScreenContent());
					Log.i(TAG, "room name=" + msg.getRoomJID());
				} else {
					updateUserRecentContact(msg.getOwner(), sendTime,
							msg.getScreenContent());
				}
			}
		}
	}

	/**
	 * Runs the same UPDATE as updateRecordState but takes the hash and status directly.
	 */
	public void updateReceiveFileStatus(String fileHash, int status) {
		try {
			db = helper.getWritableDatabase();
			db.execSQL("UPDATE " + DB_NAME
					+ " SET status = ? where fileHash=?", new Object[] {
					status, fileHash });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes fileSize, the column getMessage reads at index 21, for every row with this hash.
	 */
	public void updateFileSize(String fileHash, int fileSize) {
		try {
			db = helper.getWritableDatabase();
			db.execSQL("UPDATE " + DB_NAME
					+ " SET fileSize = ? where fileHash=?", new Object[] {
					fileSize, fileHash });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches on content, the file path, across every jid and stores encodePath there.
	 * getMessagesByEncode later finds the row by that value.
	 */
	public void updateRecodeMsg(String filePath, String encodePath) {
		try {
			db = helper.getWritableDatabase();
			db.execSQL(
					"UPDATE " + DB_NAME
							+ " SET encodepath=? where content=?", new Object[] {
							encodePath, filePath });

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores orgImagePath in the encodepath column for every row with this hash, so the same
	 * column serves both uses.
	 */
	public void updateOrgImagePath(String fileHash, String orgImagePath) {
		try {
			db = helper.getWritableDatabase();
			db.execSQL("UPDATE " + DB_NAME
					+ " SET encodepath = ? where fileHash = ?", new Object[] {
					orgImagePath, fileHash });

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新消息进度
	 * 
	 * @param userJID
	 * @param filePath
	 * @param progress
	 */
	public void updateChatUIMsg(String userJID,
			String filePath, int progress) {
		// Writes imageprogress for the jid and path. Once it reaches 100, getSendingMsgByPath no
		// longer returns the row.
		try {
			db = helper.getWritableDatabase();
			db.execSQL("UPDATE " + DB_NAME
					+ " SET imageprogress=? where userjid=? and content=?",
					new Object[] { progress, userJID, filePath });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新消息状态
	 * 
	 * @param userJID
	 * @param filePath
	 * @param fileHash
	 * @param status
	 */
	public void insertMsgHash(String userJID,
			String filePath, String fileHash, int status) {
		try {
			db = helper.getWritableDatabase();
			// Although named insert, this is an UPDATE: only rows of this jid and path still at
			// status 0 receive the hash and the new status. For example, with two rows for that
			// path at statuses 0 and 2, only the first changes.
			db.execSQL("UPDATE " + DB_NAME
					+ " SET fileHash=?,status=? where userjid=? and content=? and status = ?",
					new Object[] { fileHash, status, userJID, filePath, 0 });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新群消息进度
	 * 
	 * @param roomName
	 * @param filePath
	 * @param progress
	 */
	public void insertMUCMsgProgress(String roomName,
			String filePath, int progress) {
		try {
			db = helper.getWritableDatabase();
			// Room version of updateChatUIMsg, keyed on roomjid and content.
			db.execSQL("UPDATE " + DB_NAME
					+ " SET imageprogress=? where roomjid=? and content=?",
					new Object[] { progress, roomName, filePath });
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sets invitionstate on every invitation row from inviteJid. The UPDATE sits inside the scan
	 * and repeats once per message row whose userjid lacks '@'. With no such row, nothing is
	 * updated.
	 */
	public void updateInviteMsg(int state, String inviteJid) {

		Cursor cursor = null;
		try {
			db = helper.getWritableDatabase();
			cursor = db.rawQuery("SELECT _id,userjid FROM " + DB_NAME + " ",
					null);
			while (cursor.moveToNext()) {

				// A NULL userjid throws here, the catch ends the scan, and the remaining updates
				// are skipped.
				if (cursor.getString(1).contains("@")) {
					continue;
				}

				db.execSQL(
						"UPDATE "
								+ DB_NAME
								+ " SET invitionstate=? where invitorjid=?",
						new Object[] { state, inviteJid });
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	/**
	 * Returns the invitionstate of the first row from inviteJid whose userjid lacks '@'. It
	 * returns -1 for a null jid, no match or an error, so -1 cannot serve as a real state.
	 */
	public int haveInvition(String inviteJid) {

		if (inviteJid == null) {
			return -1;
		}
		Cursor cursor = null;
		try {
			db = helper.getWritableDatabase();
			cursor = db
					.rawQuery("SELECT _id,userjid,invitorjid,invitionstate FROM "
							+ DB_NAME + " ", null);

			while (cursor.moveToNext()) {

				if (cursor.getString(1).contains("@")) {
					continue;
				}
				if (inviteJid.equals(cursor.getString(2))) {
					return cursor.getInt(3);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return -1;
	}

	/**
	 * Has two modes. With invitorJid null, msg supplies the nickname, content and invitor, and
	 * invitionstate resets to 0; otherwise only the nickname of rows from invitorJid changes. It
	 * returns early when both arguments are null, and as in updateInviteMsg the UPDATE repeats
	 * once per scanned row without '@'.
	 */
	public void updateInviteContent(ChatMessage msg, String invitorJid, String invitnickname) {
		if (msg == null && invitorJid == null) {
			return;
		}
		
		Cursor cursor = null;
		try {
			db = helper.getWritableDatabase();
			cursor = db.rawQuery("SELECT _id,userjid FROM " + DB_NAME + " ",
					null);
			while (cursor.moveToNext()) {

				if (cursor.getString(1).contains("@")) {
					continue;
				}
				
				// msg must be non-null in this branch. A null msg with a non-null invitorJid takes
				// the other branch.
				if (invitorJid == null) {
					db.execSQL(
							"UPDATE "
									+ DB_NAME
									+ " SET invitnickname = ? , content = ? ,invitionstate = ? where invitorjid=?",
							new Object[] { msg.getInviteNikName(),
									msg.getContent(), 0, msg.getInvitorJid() });
				} else {
					db.execSQL(
							"UPDATE " + DB_NAME
									+ " SET invitnickname = ?  where invitorjid=?",
							new Object[] { invitnickname, invitorJid });
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	/**
	 * Deletes every invitation row from jid. The DELETE runs inside a scan of rows lacking '@', so
	 * at least one such row must exist for anything to be removed.
	 */
	public void deleteInviteMsg(String jid) {
		if (jid == null) {
			return;
		}
		Cursor cursor = null;
		try {
			db = helper.getWritableDatabase();
			cursor = db.rawQuery("SELECT _id,userjid FROM " + DB_NAME + " ",
					null);
			while (cursor.moveToNext()) {

				if (cursor.getString(1).contains("@")) {
					continue;
				}

				db.execSQL("DELETE FROM " + DB_NAME
						+ " where invitorjid=?", new Object[] { jid });
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Removes only the contact row; its messages stay until deleteMessageByContact is called.
	 * There is no catch, so SQL errors reach the caller.
	 */
	public synchronized void deleteContact(String userJID) {
		db = helper.getWritableDatabase();
		db.execSQL("DELETE FROM user_contacts where userjid=?",
				new Object[] { userJID });
	}

	/**
	 * Deletes every row with this packet id. It is unsynchronized and has no catch.
	 */
	public void deleteMessageByPacketId(String packetId) {
		db = helper.getWritableDatabase();
		db.execSQL("DELETE FROM " + DBPersistentHelper.DB_NAME
				+ " where packetid=?", new Object[] { packetId });
	}

	/**
	 * Deletes every message stored under this userjid, room messages included, since the filter
	 * ignores roomjid and insertChatMsg stores the owner in userjid for group messages too.
	 */
	public synchronized void deleteMessageByContact(String userJID) {

		db = helper.getWritableDatabase();
		db.execSQL("DELETE FROM " + DBPersistentHelper.DB_NAME
				+ " where userjid=?", new Object[] { userJID });

	}

	/**
	 * Empties user_contacts; messages are left in place.
	 */
	public synchronized void deleteAllContact() {

		db = helper.getWritableDatabase();
		db.execSQL("DELETE FROM user_contacts ");

	}

	/**
	 * Empties chat_room. Messages with a roomjid remain and can be removed with
	 * deleteMessageByRoomJID.
	 */
	public synchronized void deleteAllChatRoom() {

		db = helper.getWritableDatabase();
		db.execSQL("DELETE FROM chat_room ");
		Log.i(TAG, "delete all chat room ....");
	}

	/**
	 * Soft delete: it sets the isdeleted flag instead of removing the row. getRecentEntitys and
	 * getMulti_UserChats list only rooms with isdeleted 0, so passing 0 restores a room.
	 */
	public void delFromChatList(String roomJID, int isdeleted) {
		try {

			db = helper.getWritableDatabase();
			db.execSQL(
					"UPDATE chat_room SET isdeleted=? where entityjid=?",
					new Object[] { isdeleted, roomJID });

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Deletes every message except invitation rows, keeping the rows whose invitorjid is
	 * non-empty.
	 */
	public synchronized void deleteAllMessage() {
		db = helper.getWritableDatabase();
		db.execSQL("DELETE FROM " + DBPersistentHelper.DB_NAME + " where invitorjid is null or invitorjid = ?",new String[] {""});
		Log.i(TAG, "delete all message....");
	}

	/**
	 * Zeroes the unread counts of contacts whose jid contains '@' and of all rooms. Contacts
	 * without '@' keep their counts.
	 */
	public void clearAllUnReadMessageCount() {
		try {
			db = helper.getWritableDatabase();
			db.execSQL("UPDATE user_contacts SET new_message_count=? where userjid  like '%@%'",
					new Object[] { 0 });
			db.execSQL("UPDATE chat_room SET new_message_count=?", new Object[] { 0 });

		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		} finally {
			// Closes the shared handle after the two updates. The next method call reopens it
			// through the helper.
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Contact previews are cleared to NULL, because new Object[1] binds one null, and that drops
	 * those contacts from getRecentEntitys, whose query requires latest_message is not null. Room
	 * previews become an empty string instead, so rooms stay listed.
	 */
	public void clearRecentMsg() {
		try {
			db = helper.getWritableDatabase();
			db.execSQL("UPDATE user_contacts SET latest_message=? where userjid  like '%@%'",
					new Object[1]);
			db.execSQL("UPDATE chat_room SET latest_message=?", new String[] { "" });
		} catch (Exception e) {
			Log.e(TAG, "error occur update User Last ContactTime");
			e.printStackTrace();
		}

	}

	/* Contact Database */

	public synchronized List<Contact> getAllUsers() {
		// Returns contacts that carry only their jid. The finally block closes the shared handle
		// after the list is built, which does not affect the return value.
		List<Contact> contacts = new ArrayList<Contact>();
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db.rawQuery(
					"SELECT _id,userjid FROM user_contacts", null);
			while (cursor.moveToNext()) {
				Contact contact = new Contact();
				contact.setUserJID(cursor.getString(1));
				contacts.add(contact);

			}
			Log.i(TAG, "contacts size:" + contacts.size());
			return contacts;
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
			return contacts;
		} finally {

			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}

	}

	/* Entity Database */
	public void deleteRoom(String roomJID) {
		// Removes only the chat_room row; its messages remain until deleteMessageByRoomJID is
		// called.
		db = helper.getWritableDatabase();
		db.execSQL("DELETE FROM chat_room where entityjid=?", new Object[] { roomJID });
	}

	public void deleteMessageByRoomJID(String roomJID) {
		db = helper.getWritableDatabase();
		db.execSQL("DELETE FROM " + DB_NAME
				+ " where roomjid=?", new Object[] { roomJID });
	}

	/**
	 * Inserts a room unless findChatRoom already finds one with the same entity jid. It returns
	 * the new row id, or -1 for a duplicate or a failed insert.
	 */
	public long addChatRoom(ChatRoom chatRoom) {
		SQLiteStatement statement = null;
		ChatRoom tmpChatRoom = findChatRoom(chatRoom.getEntityJID());
		if (tmpChatRoom != null) {

			return -1;
		}
		try {
			db = helper.getWritableDatabase();
			statement = db
					.compileStatement("INSERT INTO chat_room (entityjid,screenname,recent_online,latest_message,members,owner,wlchatroom,provice,city,lastaddtime,icon_url,special_handler,special_value) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)");
			statement.bindString(1, chatRoom.getEntityJID());
			statement.bindString(2, chatRoom.getScreenName());

			// A missing last-contact time defaults to now, which places a new room at the top of
			// the recent_online ordering.
			Date latestTime = chatRoom.getLastContactTime();
			if (latestTime == null) {
				latestTime = new Date();
			}
			statement.bindLong(3, latestTime.getTime());
			if (chatRoom.getLastMessage() == null) {
				chatRoom.setLastMessage("");
			}
			statement.bindString(4, chatRoom.getLastMessage());

			// getMenbers must not be null. Members are joined with commas and the trailing comma
			// is removed, so [a, b, c] gives "a,b,c". An empty list leaves parameter 5 unbound, so
			// members is NULL, which the readers treat as no members.
			List<String> menbers = chatRoom.getMenbers();
			if (menbers.size() > 0) {

				StringBuilder groupsStr = new StringBuilder();
				for (String group : menbers) {
					groupsStr.append(group).append(",");
				}
				groupsStr.deleteCharAt(groupsStr.length() - 1);
				Log.i(TAG, "members= " + groupsStr.toString());
				statement.bindString(5, groupsStr.toString());
			}

			// The owner and icon url are numeric and bound with bindLong; findChatRoom later
			// parses icon_url back with Integer.parseInt.
			statement.bindLong(6, chatRoom.getOwner());
			if (chatRoom.getWeiliaoChat() == null) {
				chatRoom.setWeiliaoChat("");
			}
			statement.bindString(7, chatRoom.getWeiliaoChat());

			if (chatRoom.getProvince() == null) {
				chatRoom.setProvince("");
			}
			statement.bindString(8, chatRoom.getProvince());

			if (chatRoom.getCity() == null) {
				chatRoom.setCity("");
			}
			chatRoom.setCity(chatRoom.getCity());
			statement.bindString(9, chatRoom.getCity());

			// A missing add time also defaults to now; findAddChatRoom orders by this column.
			Date addtimetime = chatRoom.getAddchattime();
			if (addtimetime == null) {
				addtimetime = new Date();
			}
			statement.bindLong(10, addtimetime.getTime());
			statement.bindLong(11, chatRoom.getIconUrl());
			if (chatRoom.getSpecial_handler() == null) {
				chatRoom.setSpecial_handler("");
			}
			statement.bindString(12, chatRoom.getSpecial_handler());
			statement.bindLong(13, chatRoom.getSpecial_value());
			return statement.executeInsert();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (statement != null) {
				statement.close();
			}
		}
		return -1;
	}

	/**
	 * Loads one room by entity jid and returns the first matching row, or null on no match or an
	 * error. The outer try exists so that the finally closes the cursor on every exit path,
	 * including the early return.
	 */
	public synchronized ChatRoom findChatRoom(String entityjid) {
		Cursor cursor = null;
		try {
			ChatRoom chatRoom = null;
			try {
				chatRoom = new ChatRoom();
				db = helper.getReadableDatabase();
				cursor = db.rawQuery(
						"SELECT _id,entityjid,screenname,recent_online,latest_message ,members, owner , menbers_num,"
								+ "wlchatroom,provice,city,lastaddtime, icon_url FROM chat_room "
								+ " where entityjid=?",
						new String[] { entityjid });

				// The body returns on the first row, so the loop acts as an if.
				while (cursor.moveToNext()) {
					chatRoom.setEntityJID(cursor.getString(1));
					chatRoom.setScreenName(cursor.getString(2));
					chatRoom.setLastContactTime(new Date(cursor.getLong(3)));
					chatRoom.setLastMessage(cursor.getString(4));
					String menbersStr = cursor.getString(5);
					if (menbersStr != null) {
						String[] menbers = menbersStr.split(",");
						for (int i = 0; i < menbers.length; i++) {
							chatRoom.addMenbers(menbers[i]);
						}
					}
					chatRoom.setOwner(cursor.getInt(6));
					chatRoom.setMenbers_num(cursor.getInt(7));

					// 显示名字出问题 ，纠正之
					String entij = chatRoom.getEntityJID();
					// When the stored screen name is just the entity jid and is longer than 8
					// characters, its first 7 characters are dropped. For example, a 13-character
					// name equal to the jid becomes its last 6 characters, while an 8-character
					// one is kept as is.
					String screenName = chatRoom.getScreenName();
					if (entij != null && screenName != null) {
						if (entij.equals(screenName)) {
							if (screenName.length() > 8) {
								screenName = screenName.substring(7,
										screenName.length());
								chatRoom.setScreenName(screenName);
							}
						}
					}
					chatRoom.setWeiliaoChat(cursor.getString(8));
					chatRoom.setProvince(cursor.getString(9));
					chatRoom.setCity(cursor.getString(10));
					chatRoom.setAddchattime(new Date(cursor.getLong(11)));
					// icon_url is parsed as an int. A NULL or non-numeric value throws, and the
					// catch makes the whole lookup return null.
					chatRoom.setIconUrl(Integer.parseInt(cursor.getString(12)));
					return chatRoom;
				}
			} catch (Exception e) {
				Log.e(TAG, "error occur");
				e.printStackTrace();
			}
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	/**
	 * Returns the rooms whose wlchatroom equals "yes", newest lastaddtime first. Unlike most list
	 * readers here, an error returns null rather than a partial or empty list.
	 */
	public synchronized List<ChatRoom> findAddChatRoom() {
		Cursor cursor = null;
		List<ChatRoom> chatRooms = new ArrayList<ChatRoom>();
		try {
			db = helper.getReadableDatabase();
			cursor = db.rawQuery("SELECT _id,entityjid,screenname,recent_online,latest_message ,members"
					+ ", owner , menbers_num, wlchatroom,provice,city,lastaddtime FROM chat_room"
					+ " where wlchatroom =? order by lastaddtime desc",
					new String[] { "yes" });

			while (cursor.moveToNext()) {
				ChatRoom chatRoom = new ChatRoom();
				chatRoom.setEntityJID(cursor.getString(1));
				chatRoom.setScreenName(cursor.getString(2));
				chatRoom.setLastContactTime(new Date(cursor.getLong(3)));
				chatRoom.setLastMessage(cursor.getString(4));
				String menbersStr = cursor.getString(5);
				if (menbersStr != null) {
					String[] menbers = menbersStr.split(",");
					for (int i = 0; i < menbers.length; i++) {
						chatRoom.addMenbers(menbers[i]);
					}
				}
				chatRoom.setOwner(cursor.getInt(6));
				chatRoom.setMenbers_num(cursor.getInt(7));

				// 显示名字出问题 ，纠正之
				String entij = chatRoom.getEntityJID();
				String screenName = chatRoom.getScreenName();
				if (entij != null && screenName != null) {
					if (entij.equals(screenName)) {
						if (screenName.length() > 8) {

							screenName = screenName.substring(7,
									screenName.length());
							chatRoom.setScreenName(screenName);
						}
					}
				}

				chatRoom.setWeiliaoChat(cursor.getString(8));
				chatRoom.setProvince(cursor.getString(9));
				chatRoom.setCity(cursor.getString(10));
				chatRoom.setAddchattime(new Date(cursor.getLong(11)));
				chatRooms.add(chatRoom);
			}
			return chatRooms;
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		} finally {

			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Sets the room's preview text and recent_online time. date must be non-null; otherwise the
	 * exception is caught and nothing changes.
	 */
	public void updateChatRoomLastMessage(String roomJID, Date date,
			String content) {
		try {

			db = helper.getWritableDatabase();
			db.execSQL("UPDATE chat_room SET recent_online=? , latest_message=? where entityjid=?",

					new Object[] { date.getTime(), content, roomJID });

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 获取该群的未读消息总量
	 * 
	 * @param entityJID
	 * @return
	 */
	public int getUnReadMessageCountByRoomJID(String entityJID) {
		// Returns 0 when the room has no row, an error occurs or the count is NULL.
		int count = 0;
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db .rawQuery(
							"SELECT _id ,new_message_count FROM chat_room WHERE entityjid=?",
							new String[] { entityJID });

			if (cursor.moveToNext()) {
				count = cursor.getInt(1);
			}
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * 更新该群的未读消息总量
	 * 
	 * @param entityJID
	 * @param newMessageCount
	 */
	public void updateUnReadMessageCountByRoomJID(String entityJID,
			int newMessageCount) {
		// Overwrites the count rather than adding to it, so callers pass the full new value.
		try {
			db = helper.getWritableDatabase();
			db.execSQL("UPDATE chat_room SET new_message_count=? where entityjid=?", new Object[] {
					newMessageCount, entityJID });
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		}
	}

	/**
	 * Stores the subject as the room's screenname.
	 */
	public void updateChatRoomSubject(String entityJID, String Subject) {
		try {
			db = helper.getWritableDatabase();
			db.execSQL("UPDATE chat_room SET screenname=? where entityjid=?", new Object[] {
					Subject, entityJID });
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		}
	}

	/**
	 * 获取某chatroom成员列表数组
	 * 
	 * @param roomJid
	 * @return
	 */
	public String[] getMembersByRoomJid(String roomJid) {
		// Returns the stored comma-separated members as an array. With no row, the empty string
		// splits into a one-element array holding "", not an empty array. A NULL members value
		// throws on split, and the catch returns null.
		Cursor cursor = null;
		String strMembers = "";
		try {
			db = helper.getReadableDatabase();
			cursor = db
					.rawQuery(
							"SELECT _id, members FROM chat_room where entityjid=?",
							new String[] { roomJid });

			while (cursor.moveToNext()) {
				strMembers = cursor.getString(1);
			}
			// For example, "a,b" splits to [a, b]. Java's split drops trailing empty strings, so
			// "a,b," also gives [a, b].
			String[] arrMembers = strMembers.split(",");
			return arrMembers;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Returns the members of the first matching row as stored, which is null for a NULL column. It
	 * returns "" when there is no row or an error.
	 */
	public String getMembersStr(String roomJid) {
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db
					.rawQuery(
							"SELECT _id, members FROM chat_room where entityjid=?",
							new String[] { roomJid });

			while (cursor.moveToNext()) {

				String str = cursor.getString(1);
				return str;

			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return "";
	}

	/**
	 * Replaces the whole members string, so callers pass the full comma-separated list.
	 */
	public synchronized void updateChatRoomMembers(String roomName, String members) {
		try {
			db = helper.getWritableDatabase();
			db.execSQL("UPDATE chat_room SET members=? WHERE entityjid=?", new String[] {
					members, roomName });
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		}
	}

	/**
	 * Writes the member count and the screen name in one statement.
	 */
	public synchronized void updateMUCMenbers_num(String roomName, String roomSubject,
			int members_num) {
		try {
			db = helper.getWritableDatabase();
			db.execSQL("UPDATE chat_room SET menbers_num=?,screenname=? WHERE entityjid=?",
					new Object[] { members_num, roomSubject, roomName });
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		}
	}

	/**
	 * Returns menbers_num of the first matching row, or 0 if there is none.
	 */
	public int getMenbersCount(String roomName) {
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db.rawQuery("SELECT menbers_num FROM chat_room where entityjid = ?",
					new String[] { roomName });
			while (cursor.moveToNext()) {
				return cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}

	/**
	 * Same as updateMUCMenbers_num, without touching the screen name.
	 */
	public synchronized void updateMenbersCount(String roomName, int menbers_num) {
		try {
			db = helper.getWritableDatabase();
			db.execSQL("UPDATE chat_room SET menbers_num=? WHERE entityjid=?", new Object[] {
					menbers_num, roomName });
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		}
	}

	/**
	 * Returns every room jid, soft-deleted rooms included, since isdeleted is not filtered.
	 */
	public List<String> getAllChatRoomEntityJids() {
		Cursor cursor = null;
		List<String> chatRoomEntityJids = new ArrayList<String>();
		try {
			db = helper.getReadableDatabase();
			cursor = db.rawQuery("SELECT _id,entityjid FROM chat_room", null);
			while (cursor.moveToNext()) {
				chatRoomEntityJids.add(cursor.getString(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return chatRoomEntityJids;
	}

	/**
	 * 如果没有该联系人，则增加Contacts表
	 * 
	 * @param contact
	 */

	public synchronized long addContactIfNotHave(Contact contact) {

		// Returns -1 when the jid already exists (nothing is updated) or when the insert fails.
		// Profile fields not known yet (province to avatar) are stored as NULL.
		Contact tmpContact = findContact(contact.getUserJID());
		if (tmpContact != null) {
			Log.i(TAG, "has data !");
			return -1;
		}
		SQLiteStatement statement = null;
		try {

			Log.e(TAG, "not contain contact :"
					+ contact.getUserJID());
			db = helper.getWritableDatabase();

			// Chooses between two INSERT variants. The icon_data column and a 13th parameter are
			// added only when vcard avatar bytes exist, so a contact without avatar data gets NULL
			// there.
			if (contact.getVcard().getAvatarData() == null) {
				statement = db
						.compileStatement("INSERT INTO user_contacts"
								+ " (userjid,name,nickname,recent_online,email,province ,secrecy "
								+ ",city ,sex ,signature ,contactage,icon_url) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)");
			} else {
				statement = db
						.compileStatement("INSERT INTO user_contacts"
								+ " (userjid,name,nickname,recent_online,email,province ,secrecy"
								+ " ,city ,sex ,signature ,contactage,icon_url,icon_data) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)");
			}
			// bindString throws on null, so a null jid, name or nickname aborts the insert, and
			// the method prints the stack trace and returns -1.
			statement.bindString(1, contact.getUserJID());

			statement.bindString(2, contact.getName());
			statement.bindString(3, contact.getNickname());
			// A missing last-contact time is also set to now on the caller's Contact.
			if (contact.getLastContactTime() == null) {
				contact.setLastContactTime(new Date());
			}
			statement
					.bindLong(4, contact.getLastContactTime().getTime());

			String email = contact.getVcard().getEmail();
			if (email == null) {
				statement.bindString(5, "");

			} else {
				statement.bindString(5, email);
			}
			// bindObjectToProgram binds null as NULL and picks the bind type from the value's
			// class, so these optional fields may be absent.
			DatabaseUtils.bindObjectToProgram(statement, 6, contact.getProvince());
			DatabaseUtils.bindObjectToProgram(statement, 7, contact.getSecrecy());
			DatabaseUtils.bindObjectToProgram(statement, 8, contact.getCity());
			DatabaseUtils.bindObjectToProgram(statement, 9, contact.getSex());
			DatabaseUtils.bindObjectToProgram(statement, 10, contact.getSignature());
			DatabaseUtils.bindObjectToProgram(statement, 11, contact.getAge());

			DatabaseUtils.bindObjectToProgram(statement, 12, contact.getAvatar());
			if (contact.getVcard().getAvatarData() != null) {
				
				statement.bindBlob(13, contact.getVcard().getAvatarData());
			}

			return statement.executeInsert();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (statement != null) {
				statement.close();
			}

		}
		return -1;
	}

	/**
	 * Adds each contact in turn. Duplicates and failures pass unnoticed because the -1 results are
	 * ignored.
	 */
	public synchronized void addContacts(List<Contact> contacts) {
		for (int i = 0; i < contacts.size(); i++) {
			Contact contact = contacts.get(i);
			addContactIfNotHave(contact);
		}
	}

	// jni pack addcontactact
	public synchronized void addContactsJni(String[] jids, String[] name) {

		// name must be at least as long as jids. Each entry is stored with iscontact "1", and
		// existing jids only have their name replaced.
		for (int i = 0; i < jids.length; i++) {
			addContactIfNotHave(jids[i], name[i],"1");
		}
	}
	
	/**
	 * Unlike the Contact overload, an existing jid is not just skipped: its name is overwritten,
	 * and -1 is still returned. A new jid gets a minimal row with only userjid, name and iscontact
	 * set.
	 */
	public synchronized long addContactIfNotHave(String jid,String name,String iscontact) {

		SQLiteStatement statement = null;
		db = helper.getWritableDatabase();
		
		Contact tmpContact = findContact(jid);
		if (tmpContact != null) {
			
			try {
				db = helper.getWritableDatabase();
				db.execSQL(
						"UPDATE user_contacts SET name=? where userjid=?",
						new Object[] { name, jid });
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return -1;
		}
		
		try {

			Log.i(TAG, "not contain contact :"
					+ jid);
			statement = db.compileStatement("INSERT INTO user_contacts (userjid,name,iscontact) VALUES(?,?,?)");

			statement.bindString(1, jid);

			statement.bindString(2, name);
			statement.bindString(3, iscontact);
			
			return statement.executeInsert();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (statement != null) {
				statement.close();
			}

		}
		return -1;
	}

	/**
	 * Creates a minimal contact row holding an unread count only when the jid is unknown. For an
	 * existing contact it returns -1 and leaves the count as it was;
	 * updateUnReadMessageCountByUserJID is the method that changes it.
	 */
	public synchronized long addUnreadMsg(String jid, int msgCount) {
		SQLiteStatement statement = null;
		
		db = helper.getWritableDatabase();
		
		Contact tmpContact = findContact(jid);
		if (tmpContact != null) 
		{
			return -1;
		}
		
		try {

			Log.i(TAG, "not contain contact :"
					+ jid);
			
			statement = db
					.compileStatement("INSERT INTO user_contacts (userjid,new_message_count) VALUES(?,?)");

			statement.bindString(1, jid);
			statement.bindLong(2, msgCount);
			
			return statement.executeInsert();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (statement != null) {
				statement.close();
			}

		}
		return -1;
	}
	
	
	/**
	 * Copies the profile fields from userinfo, plus the given phone name, onto an existing row. If
	 * the jid has no row, nothing is written.
	 */
	public synchronized void updateContact(String jid,UserInfo userinfo,String phoneName) {
		
		try {
			db = helper.getWritableDatabase();
			db.execSQL(
					"UPDATE user_contacts"
					+ " SET nickname=?,icon_url=? ,phonename=?,email=?,province = ?,secrecy = ?,city = ?,sex = ?,signature = ?,contactage = ? where userjid=?",
					new Object[] { 
						userinfo.getNickname(),
						userinfo.getAvatar(),
						phoneName,userinfo.getEmail(),userinfo.getProvince(),userinfo.getSecrecy(),
							userinfo.getCity(),userinfo.getSex(),userinfo.getSignature(),userinfo.getAge(), jid});
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

	public synchronized void updateShowNumST(String userJID, int isshowphonenum) {
		try {
			db = helper.getWritableDatabase();
			db.execSQL("UPDATE user_contacts SET isshowphonenum=? where userjid=?", new Object[] {
					isshowphonenum, userJID });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the isshowphonenum flag, or 0 for no row or any error; the exception is swallowed
	 * without logging.
	 */
	public synchronized int isShowNum(String userJID) {

		Cursor cursor = null;
		int showNum = 0;
		try {
			db = helper.getReadableDatabase();
			cursor = db
					.rawQuery(
							"SELECT isshowphonenum from user_contacts where userjid=?",
							new String[] { userJID });
			if (cursor.moveToNext()) {
				showNum = cursor.getInt(0);
			}

		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return showNum;
	}

	/**
	 * Loads a contact with its profile fields. With several rows for the jid the last one wins,
	 * and it returns null when none match or on error. The add methods above use it as their
	 * duplicate check.
	 */
	public synchronized Contact findContact(String userjid) {

		Cursor cursor = null;
		try {
			Contact contact = null;
			db = helper.getReadableDatabase();
			cursor = db
					.rawQuery(
							"SELECT _id,userjid,phonename,nickname,icon_url ,recent_online,in_blacklist,"
									+ "new_message_count,latest_message,icon_data,email,isshowphonenum "
									+ ",province,secrecy ,city ,sex ,signature ,contactage "
									+ " FROM user_contacts"
									+ " where userjid=?",
							new String[] { userjid });
			while (cursor.moveToNext()) {
				contact = new Contact();

				contact.setUserJID(cursor.getString(1));
				contact.setPhoneName(cursor.getString(2));
				contact.getVcard().setNickname(cursor.getString(3));
				contact.getVcard().setAvatar(cursor.getString(4));
				contact.setLastContactTime(new Date(cursor.getLong(5)));
				contact.setInBlacklist(cursor.getInt(6) == 1 ? true : false);
				contact.setUnReadCount((int) cursor.getLong(7));
				contact.setLastMessage(cursor.getString(8));
				contact.getVcard().setAvatarData(cursor.getBlob(9));
				contact.getVcard().setEmail(cursor.getString(10));
				contact.setIsShowNum(cursor.getInt(11));
				contact.setProvince(cursor.getString(12));
				contact.setSecrecy(cursor.getString(13));
				contact.setCity(cursor.getString(14));
				contact.setSex(cursor.getString(15));
				contact.setSignature(cursor.getString(16));
				contact.setAge(cursor.getString(17));
			}
			return contact;

		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();

			}
		}
		return null;

	}

	/**
	 * Same as findContact, but only for rows with iscontact = 1 and without the profile columns
	 * from province onward.
	 */
	public synchronized Contact findContactIsFriend(String userjid) {

		Cursor cursor = null;
		try {
			Contact contact = null;
			db = helper.getReadableDatabase();
			cursor = db
					.rawQuery(
							"SELECT _id,userjid,phonename,nickname,icon_url ,recent_online,in_blacklist,"
									+ "new_message_count,latest_message,icon_data,email,isshowphonenum FROM user_contacts"
									+ " where iscontact=1 and userjid=?",
							new String[] { userjid });
			while (cursor.moveToNext()) {
				contact = new Contact();
				contact.setUserJID(cursor.getString(1));
				contact.setPhoneName(cursor.getString(2));
				contact.getVcard().setNickname(cursor.getString(3));
				contact.getVcard().setAvatar(cursor.getString(4));
				contact.setLastContactTime(new Date(cursor.getLong(5)));
				contact.setInBlacklist(cursor.getInt(6) == 1 ? true : false);
				contact.setUnReadCount((int) cursor.getLong(7));
				contact.setLastMessage(cursor.getString(8));
				contact.getVcard().setAvatarData(cursor.getBlob(9));
				contact.getVcard().setEmail(cursor.getString(10));
				contact.setIsShowNum(cursor.getInt(11));
			}
			return contact;

		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();

			}
		}
		return null;

	}

	/**
	 * Returns all rows with iscontact = 1; the email and profile columns are not read.
	 */
	public synchronized List<Contact> getAllContacts() {
		List<Contact> contacts = new ArrayList<Contact>();

		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db
					.rawQuery(
							"SELECT _id,userjid,phonename,nickname,icon_url ,recent_online,in_blacklist,new_message_count,"
									+ "latest_message,icon_data ,isshowphonenum FROM user_contacts"
									+ " where iscontact = 1", null);

			while (cursor.moveToNext()) {
				Contact contact = new Contact();
				contact.setUserJID(cursor.getString(1));
				contact.setPhoneName(cursor.getString(2));
				contact.getVcard().setNickname(cursor.getString(3));
				contact.getVcard().setAvatar(cursor.getString(4));
				contact.setLastContactTime(new Date(cursor.getLong(5)));
				contact.setInBlacklist(cursor.getInt(6) == 1 ? true : false);
				contact.setUnReadCount((int) cursor.getLong(7));
				contact.setLastMessage(cursor.getString(8));
				contact.getVcard().setAvatarData(cursor.getBlob(9));
				contact.setIsShowNum(cursor.getInt(10));
				contacts.add(contact);

			}
			Log.i(TAG, "contacts size:" + contacts.size());
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return contacts;
	}

	/**
	 * Deletes every contact whose jid lacks '@', issuing one DELETE per row while the read cursor
	 * is still open.
	 */
	public synchronized void deleteSerContact() {

		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db
					.rawQuery(
							"SELECT _id,userjid FROM user_contacts ", null);
			while (cursor.moveToNext()) {

				
					if (!cursor.getString(1).contains("@")) {
						db.execSQL("DELETE FROM user_contacts where userjid=?",
								new Object[] { cursor.getString(1) });
					}
				

			}
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	/**
	 * Rewrites the jid of every one-to-one message (inchatroom 0) whose userjid lacks '@' to the
	 * given jid, merging those conversations under it.
	 */
	public synchronized void updateSerMsgJid(String jid) {

		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db
					.rawQuery(
							"SELECT _id,userjid ,inchatroom FROM "
									+ DB_NAME
									+ " ", null);
			while (cursor.moveToNext()) {

					if (!cursor.getString(1).contains("@")
							&& cursor.getInt(2) == 0) {
						db.execSQL(
								"UPDATE "
										+ DB_NAME
										+ " SET userjid = ? where userjid = ?",
								new Object[] { jid,cursor.getString(1) });
					}
				

			}
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	/**
	 * get Contacts state
	 * 
	 * @return List<Contact>
	 */
	
	public synchronized List<Contact> getFriendsList() 
	{
		// Builds the friend list from contacts with iscontact 1 that are not blacklisted, with a
		// system-message contact moved to the front.
		Contact contact = null;
		List<Contact> contacts = new ArrayList<Contact>();
		List<Contact> returnContact = new ArrayList<Contact>();
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db
					.rawQuery(
							"SELECT _id,userjid,phonename,nickname,icon_url ,recent_online,in_blacklist,new_message_count,"
									+ "latest_message,icon_data ,isshowphonenum FROM user_contacts"
									+ " where in_blacklist="
									+ (0) + " and iscontact=1", null);

			while (cursor.moveToNext()) {
				Contact reContact = new Contact();
				reContact.setUserJID(cursor.getString(1));
				reContact.setPhoneName(cursor.getString(2));
				reContact.getVcard().setNickname(cursor.getString(3));
				reContact.getVcard().setAvatar(cursor.getString(4));
				reContact.setLastContactTime(new Date(cursor.getLong(5)));
				reContact.setInBlacklist(cursor.getInt(6) == 1 ? true : false);
				reContact.setUnReadCount((int) cursor.getLong(7));
				reContact.setLastMessage(cursor.getString(8));
				reContact.getVcard().setAvatarData(cursor.getBlob(9));
				reContact.setIsShowNum(cursor.getInt(10));

				String userJID = reContact.getUserJID();
				// A jid that CheckSysMsg marks as a system message is held aside instead of being
				// listed; if several match, only the last one is kept.
				if (userJID != null && CheckSysMsg.isSystemMsg(userJID)) {
					contact = reContact;
					continue;
				}
				// This exact jid is left out of the list.
				if(!reContact.getUserJID().equals("13012341234@"))
				{
					contacts.add(reContact);
				}

			}

			// Prepending the held system contact puts it at index 0.
			if (contact != null) {
				returnContact.add(contact);
			}
			if (contacts != null) {
				for (int i = 0; i < contacts.size(); i++) 
				{
					if(!contacts.contains("13012341234"))
					{
						returnContact.add(contacts.get(i));
					}
					
				}
			}

			return returnContact;
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return returnContact;
	}

	/**
	 * get Contacts state
	 * 
	 * @return List<Contact>
	 */
	public synchronized List<Contact> getBlackList() {
		// Returns the blacklisted rows (in_blacklist = 1), whether or not they are contacts.
		List<Contact> contacts = new ArrayList<Contact>();
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db
					.rawQuery(
							"SELECT _id,userjid,phonename,nickname,icon_url ,recent_online,in_blacklist,new_message_count,"
									+ "latest_message,icon_data, isshowphonenum FROM user_contacts"
									+ " where in_blacklist=" + (1), null);

			while (cursor.moveToNext()) {
				Contact contact = new Contact();
				contact.setUserJID(cursor.getString(1));
				contact.setPhoneName(cursor.getString(2));
				contact.getVcard().setNickname(cursor.getString(3));
				contact.getVcard().setAvatar(cursor.getString(4));
				contact.setLastContactTime(new Date(cursor.getLong(5)));
				contact.setInBlacklist(cursor.getInt(6) == 1 ? true : false);
				contact.setUnReadCount((int) cursor.getLong(7));
				contact.setLastMessage(cursor.getString(8));
				contact.getVcard().setAvatarData(cursor.getBlob(9));
				contact.setIsShowNum(cursor.getInt(10));
				contacts.add(contact);
			}
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return contacts;
	}

	// get recent online info
	/**
	 * 最新会话
	 * 
	 * @return
	 */
	public synchronized List<Entity> getRecentEntitys() {
		Log.i(TAG, "get recent entitys called");
		// Builds the recent-conversation list in three passes: contacts with a preview, newest
		// recent_online first; then fixed special rooms by special_value; then ordinary rooms,
		// newest first. Each pass has its own try, so a failure in one still lets the others add
		// their rows.
		List<Entity> entitys = new ArrayList<Entity>();
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			// A NULL latest_message excludes a contact; clearRecentMsg and deleteRecentContact
			// rely on this to hide conversations.
			cursor = db
					.rawQuery(
							"SELECT _id,userjid,phonename,nickname,icon_url ,recent_online," +
							"icon_data ,latest_message,new_message_count,isshowphonenum FROM user_contacts"
						+ " where latest_message is not null order by  recent_online desc", null);			

			while (cursor.moveToNext()) {
				Log.i(TAG, "contact");
				Contact contact = new Contact();
				contact.setUserJID(cursor.getString(1));
				contact.setPhoneName(cursor.getString(2));
				contact.getVcard().setNickname(cursor.getString(3));
				contact.getVcard().setAvatar(cursor.getString(4));
				contact.setLastContactTime(new Date(cursor.getLong(5)));
				contact.getVcard().setAvatarData(cursor.getBlob(6));

				contact.setLastMessage(cursor.getString(7));
				contact.setUnReadCount(cursor.getInt(8));
				contact.setIsShowNum(cursor.getInt(9));
				entitys.add(contact);
				Log.i(TAG, "contact:" + contact);
			}

			if (entitys.size() == 0) {
				Log.i(TAG, "contact is null!");
			}

		} catch (Exception e) {
			Log.e(TAG, "getRecentEntitys error occur");
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// Special rooms are those not deleted and with special_handler "YES". They are ordered by
		// special_value ascending, so they follow the contacts in a fixed order.
		try {
			db = helper.getReadableDatabase();
			cursor = db
					.rawQuery(
							"SELECT _id,entityjid,screenname,recent_online,latest_message ,members ,owner,new_message_count,menbers_num,icon_url,special_value"
									+ " FROM chat_room"
									+ " where isdeleted = ? and special_handler=? order by special_value asc",
							new String[] { "0", "YES" });

			while (cursor.moveToNext()) {

				ChatRoom chatRoom = new ChatRoom();
				chatRoom.setEntityJID(cursor.getString(1));
				chatRoom.setScreenName(cursor.getString(2));
				chatRoom.setLastContactTime(new Date(cursor.getLong(3)));
				chatRoom.setLastMessage(cursor.getString(4));
				String menbersStr = cursor.getString(5);
				if (menbersStr != null) {
					String[] menbers = menbersStr.split(",");
					for (int i = 0; i < menbers.length; i++) {
						chatRoom.addMenbers(menbers[i]);
					}
				}
				chatRoom.setOwner(cursor.getInt(6));
				chatRoom.setUnReadMessageCount(cursor.getInt(7));
				chatRoom.setMenbers_num(cursor.getInt(8));
				chatRoom.setIconUrl(cursor.getInt(9));
				// special_value 1 to 5 selects a fixed name from resources (1 room_talk_stock, 2
				// room_talk_music, 3 room_talk_moive, 4 room_talk_start, 5 room_talk_school),
				// which replaces the stored name. Other values keep the stored name.
				chatRoom.setSpecial_value(cursor.getInt(10));

				// 设置群名称
				if (cursor.getInt(10) == 2 && !cursor.getString(2).equals(
						context.getString(R.string.room_talk_music))) {

					chatRoom.setScreenName(context
							.getString(R.string.room_talk_music));

				} else if (cursor.getInt(10) == 3 && !cursor.getString(2).equals(
						context.getString(R.string.room_talk_moive))) {

					chatRoom.setScreenName(context
							.getString(R.string.room_talk_moive));

				} else if (cursor.getInt(10) == 5 && !cursor.getString(2).equals(
						context.getString(R.string.room_talk_school))) {

					chatRoom.setScreenName(context
							.getString(R.string.room_talk_school));

				} else if (cursor.getInt(10) == 4 && !cursor.getString(2).equals(
						context.getString(R.string.room_talk_start))) {

					chatRoom.setScreenName(context
							.getString(R.string.room_talk_start));

				} else if (cursor.getInt(10) == 1 && !cursor.getString(2).equals(
						context.getString(R.string.room_talk_stock))) {

					chatRoom.setScreenName(context
							.getString(R.string.room_talk_stock));

				}
				// 显示名字出问题 ，纠正之
				String entij = chatRoom.getEntityJID();
				// The jid-prefix trim runs after the resource rename, so a renamed room is trimmed
				// only if its new name equals its jid.
				String screenName = chatRoom.getScreenName();
				if (entij != null && screenName != null) {
					if (entij.equals(screenName)) {
						if (screenName.length() > 8) {

							screenName = screenName.substring(7,
									screenName.length());
							chatRoom.setScreenName(screenName);
						}
					}
				}
				entitys.add(chatRoom);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// Ordinary rooms are those not deleted and with wlchatroom "NO"; rooms with any other
		// wlchatroom value are left out of this pass.
		try {

			db = helper.getReadableDatabase();

			cursor = db
					.rawQuery(
							"SELECT _id,entityjid,screenname,recent_online,latest_message ,members ,owner,new_message_count,menbers_num,icon_url"
									+ " FROM chat_room"
									+ " where isdeleted = ? and  wlchatroom= ? order by  recent_online desc",
							new String[] { "0", "NO" });

			while (cursor.moveToNext()) {
				ChatRoom chatRoom = new ChatRoom();
				chatRoom.setEntityJID(cursor.getString(1));
				chatRoom.setScreenName(cursor.getString(2));
				chatRoom.setLastContactTime(new Date(cursor.getLong(3)));
				chatRoom.setLastMessage(cursor.getString(4));
				String menbersStr = cursor.getString(5);
				if (menbersStr != null) {
					String[] menbers = menbersStr.split(",");
					for (int i = 0; i < menbers.length; i++) {
						chatRoom.addMenbers(menbers[i]);
					}
				}
				chatRoom.setOwner(cursor.getInt(6));
				chatRoom.setUnReadMessageCount(cursor.getInt(7));
				chatRoom.setMenbers_num(cursor.getInt(8));
				chatRoom.setIconUrl(cursor.getInt(9));

				// 显示名字出问题 ，纠正之
				String entij = chatRoom.getEntityJID();
				String screenName = chatRoom.getScreenName();
				if (entij != null && screenName != null) {
					if (entij.equals(screenName)) {
						if (screenName.length() > 8) {

							screenName = screenName.substring(7,
									screenName.length());
							chatRoom.setScreenName(screenName);
						}
					}
				}
				entitys.add(chatRoom);

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		Log.i(TAG, " Recent contacts size:" + entitys.size());
		return entitys;
	}

	/**
	 * Returns the same room set as the third pass of getRecentEntitys, without contacts or special
	 * rooms.
	 */
	public synchronized List<Entity> getMulti_UserChats() {
		Log.i(TAG, "get recent entitys called");
		List<Entity> entitys = new ArrayList<Entity>();
		Cursor cursor = null;

		try {

			db = helper.getReadableDatabase();

			cursor = db
					.rawQuery(
							"SELECT _id,entityjid,screenname,recent_online,latest_message ,members ,owner,new_message_count,menbers_num,icon_url"
									+ " FROM chat_room"
									+ " where isdeleted = ? and  wlchatroom= ? order by  recent_online desc",
							new String[] { "0", "NO" });

			while (cursor.moveToNext()) {
				ChatRoom chatRoom = new ChatRoom();
				chatRoom.setEntityJID(cursor.getString(1));
				chatRoom.setScreenName(cursor.getString(2));
				chatRoom.setLastContactTime(new Date(cursor.getLong(3)));

				chatRoom.setLastMessage(cursor.getString(4));
				String menbersStr = cursor.getString(5);
				if (menbersStr != null) {
					String[] menbers = menbersStr.split(",");
					for (int i = 0; i < menbers.length; i++) {
						chatRoom.addMenbers(menbers[i]);
					}
				}
				chatRoom.setOwner(cursor.getInt(6));
				chatRoom.setUnReadMessageCount(cursor.getInt(7));
				chatRoom.setMenbers_num(cursor.getInt(8));
				chatRoom.setIconUrl(cursor.getInt(9));

				// 显示名字出问题 ，纠正之
				String entij = chatRoom.getEntityJID();
				String screenName = chatRoom.getScreenName();
				if (entij != null && screenName != null) {
					if (entij.equals(screenName)) {
						if (screenName.length() > 8) {

							screenName = screenName.substring(7,
									screenName.length());
							chatRoom.setScreenName(screenName);
						}
					}
				}
				entitys.add(chatRoom);

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		Log.i(TAG, " Recent contacts size:" + entitys.size());
		return entitys;
	}

	/**
	 * 聊天室消息列表
	 * 
	 * @return
	 */
	public synchronized Entity getChatRoomEntitys(String entityjid) {
		// Loads one room for display with only its jid, name, time, preview, members, owner and
		// unread count. It returns the first matching row or null.
		Log.i(TAG, "get recent entitys called");

		Cursor cursor = null;
		try {

			db = helper.getReadableDatabase();

			cursor = db
					.rawQuery(
							"SELECT _id,entityjid,screenname,recent_online,latest_message ,members ,owner,new_message_count"
									+ " FROM chat_room"
									+ " where entityjid=?",
							new String[] { entityjid });

			while (cursor.moveToNext()) {
				ChatRoom chatRoom = new ChatRoom();
				chatRoom.setEntityJID(cursor.getString(1));
				chatRoom.setScreenName(cursor.getString(2));
				chatRoom.setLastContactTime(new Date(cursor.getLong(3)));
				chatRoom.setLastMessage(cursor.getString(4));
				String menbersStr = cursor.getString(5);
				if (menbersStr != null) {
					String[] menbers = menbersStr.split(",");
					for (int i = 0; i < menbers.length; i++) {
						chatRoom.addMenbers(menbers[i]);
					}
				}
				chatRoom.setOwner(cursor.getInt(6));

				chatRoom.setUnReadMessageCount(cursor.getInt(7));
				return chatRoom;

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Joins with commas, so [a, b] gives "a,b" and [a] gives "a". The list must not be empty: for
	 * size 0 the loop does nothing and groups.get(0) throws IndexOutOfBoundsException.
	 */
	protected String changeGroupListToStr(List<String> groups) {
		StringBuilder groupsStr = new StringBuilder();
		int i = 0;
		for (; i < (groups.size() - 1); i++) {
			groupsStr.append(groups.get(i)).append(",");
		}
		groupsStr.append(groups.get(i));
		return groupsStr.toString();
	}

	/**
	 * Inverse of changeGroupListToStr for non-empty input. "" yields a one-element list holding
	 * "", and a null string throws.
	 */
	protected List<String> changeGroupStrToList(String groupsStr) {
		List<String> groups = new ArrayList<String>();
		String[] groupsStrs = groupsStr.split(",");
		for (int i = 0; i < groupsStrs.length; i++) {
			groups.add(groupsStrs[i]);
		}
		return groups;
	}

	/**
	 * Sets latest_message to NULL, which removes the contact from getRecentEntitys without
	 * deleting its messages.
	 */
	public void deleteRecentContact(String userJID) {
		try {
			db = helper.getWritableDatabase();
			db.execSQL("UPDATE user_contacts SET latest_message=? where userjid=?",
					new Object[] { null, userJID });
		} catch (Exception e) {
			Log.e(TAG, "error occur deleteRecentContact");
			e.printStackTrace();
		}
	}

	/**
	 * Sets a contact's preview and time; getRecentEntitys orders contacts by this recent_online
	 * value. date must be non-null; otherwise the exception is caught and logged.
	 */
	public void updateUserRecentContact(String userJID, Date date,
			String content) {

		try {

			db = helper.getWritableDatabase();
			db.execSQL("UPDATE user_contacts SET recent_online=? , latest_message=? where userjid=?",
					new Object[] { date.getTime(), content, userJID });

			Log.i(TAG, "update user latest ContactTime success!" + " date: "
					+ date.toGMTString() + " content:" + content);
		} catch (Exception e) {
			Log.e(TAG, "error occur update User Last ContactTime");
			e.printStackTrace();
		}

	}

	/**
	 * 更新消息状态
	 * 
	 * @param packetId
	 * @param readState
	 * @param progress
	 */
	public void updateMessageReadStateByPacketId(String packetId,
			int readState, int progress) {
		// Sets the status and progress of every row with this packet id.
		try {
			db = helper.getWritableDatabase();
			db.execSQL(
					"UPDATE " + DB_NAME
							+ " SET status=? ,imageprogress=? where packetid=?",
					new Object[] { readState, progress, packetId });

		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		}
	}

	/**
	 * Despite the overload's name, this one matches jid and file hash, and it changes only rows
	 * currently at status 1.
	 */
	public void updateMessageReadStateByPacketId(String jid,
			int readState, String hash) {
		try {
			db = helper.getWritableDatabase();
			db.execSQL("UPDATE " + DB_NAME
					+ " SET status = ?  where userjid = ? and fileHash = ? and status = ?",
					new Object[] { readState, jid, hash, 1 });

		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		}
	}

	/**
	 * 更新所有该jid 已读消息状态 从非0 向3转状态
	 * 
	 * @param userJID
	 */
	public void updateMessageReadStateToRead(String userJID) {
		// Status steps up to 3 only for rows at 1 or 2, leaving 0 and values of 3 or more as they
		// are. For example, statuses 0, 1, 2, 3 become 0, 3, 3, 3.
		try {
			db = helper.getWritableDatabase();
			db.execSQL("UPDATE " + DB_NAME
					+ " SET status=? where userjid=? and status< ? and status> ?",
					new Object[] { 3, userJID, 3, 0 });
			Log.i(TAG, "update success !");
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		}
	}

	/**
	 * 更新所有该jid 已读消息状态 从非0 向2转状态，而且之前是向服务器发送的，没有送达 为已送达的
	 * 
	 * @param userJID
	 */
	public void updateMessagesReadStateToReached(String userJID) {
		// Only status 1 satisfies 0 < status < 2, so those rows become 2. For example, statuses 0,
		// 1, 2, 3 become 0, 2, 2, 3.
		try {
			db = helper.getWritableDatabase();
			db.execSQL("UPDATE " + DB_NAME
					+ " SET status=? where userjid=? and status<? and status>?",
					new Object[] { 2, userJID, 2, 0 });
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		}
	}

	/**
	 * 更新客户该jid的与自己未读消息总量
	 * 
	 * @param userJID
	 * @param newMessageCount
	 */
	public void updateUnReadMessageCountByUserJID(String userJID,
			int newMessageCount) {
		try {
			Log.e(TAG, "try update " + userJID + ""
					+ " read un message count:" + newMessageCount);

			// Overwrites the count; resetUnReadMessageCountByUserJID passes 0. The count is read
			// back afterwards only for the log line.
			db = helper.getWritableDatabase();
			db.execSQL("UPDATE user_contacts SET new_message_count=? where userjid=?", new Object[] {
					newMessageCount, userJID });
			int d = getUnReadMessageCountByUserJID(userJID);
			Log.e(TAG, "new count =" + d);
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		}
	}

	// 更新设备信息
	public void updateEquipmentCountByUserJID(String userJID,
			String equipment_model, int equipment_type, String version_wl) {
		// Writes the device model, type and version for an existing contact; without a row nothing
		// changes.
		try {
			db = helper.getWritableDatabase();
			db.execSQL("UPDATE user_contacts SET equipment_model=? , equipment_type=?,version_wl=? where userjid=?",
					new Object[] { equipment_model, equipment_type,
							version_wl, userJID });

		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		}
	}

	// 获取设备信息
	public Equipment getEquipment(String userJID) {
		// Returns the model and type of the first matching row, or null when the jid has no row or
		// the query fails.
		Cursor cursor = null;
		Equipment equipment = new Equipment();
		try {
			db = helper.getReadableDatabase();
			cursor = db
					.rawQuery(
							"SELECT equipment_model,equipment_type FROM user_contacts WHERE userjid=?",
							new String[] { userJID });

			if (cursor.moveToNext()) {
				equipment.setEquipment_model(cursor.getString(0));
				equipment.setEquipment_type(cursor.getInt(1));

			} else {
				return null;
			}
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return equipment;
	}

	// 获取版本信息
	public String getVersion(String userJID) {
		// Returns version_wl, or null for no row, a NULL column or an error.
		Cursor cursor = null;
		String version = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db.rawQuery("SELECT version_wl FROM user_contacts WHERE userjid=?",
					new String[] { userJID });

			if (cursor.moveToNext()) {
				version = cursor.getString(0);

			}
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return version;
	}

	/**
	 * Stores the flag as 1 or 0. getFriendsList excludes rows at 1, and getBlackList lists only
	 * those.
	 */
	public void setInBlackList(String userJID, boolean inBlackList) {
		if (userJID == null) {
			return;
		}
		try {
			db = helper.getWritableDatabase();
			db.execSQL("UPDATE user_contacts SET in_blacklist=? where userjid=?", new Object[] {
					inBlackList ? 1 : 0, userJID });
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		}
	}

	/**
	 * Returns false for no row or an error, as well as for a stored 0.
	 */
	public boolean isInBlackList(String userJID) {
		Cursor cursor = null;
		boolean inBlackList = false;
		try {
			db = helper.getReadableDatabase();
			cursor = db.rawQuery("SELECT _id ,in_blacklist FROM user_contacts WHERE userjid=?",
					new String[] { userJID });

			if (cursor.moveToNext()) {
				inBlackList = cursor.getInt(1) == 1 ? true : false;
			}
			Log.i(TAG,
					userJID + " is in blackList?"
							+ inBlackList);
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return inBlackList;
	}

	/**
	 * 重置客户该jid的与自己未读消息总量
	 * 
	 * @param userJID
	 */
	public void resetUnReadMessageCountByUserJID(String userJID) {
		// Sets the unread count back to 0 through the general update.
		updateUnReadMessageCountByUserJID(userJID, 0);
	}

	/**
	 * 获取客户该jid的与自己未读消息总量
	 * 
	 * @param userJID
	 * @return
	 */
	public int getUnReadMessageCountByUserJID(String userJID) {
		// Returns 0 when the jid has no row, the column is NULL or the query fails.
		int count = 0;
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db
					.rawQuery(
							"SELECT _id ,new_message_count FROM user_contacts WHERE userjid=?",
							new String[] { userJID });

			if (cursor.moveToNext()) {
				count = cursor.getInt(1);
			}
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}

	// 获取客服信息
	public Contact getSerUnReadMsgCount() {
		// Returns the first contact row whose jid is non-null and lacks '@', filled with only its
		// unread count, jid and preview, or null. addHistoryMessage reads its preview to decide
		// whether to update such a contact.
		Cursor cursor = null;
		Contact contact = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db
					.rawQuery(
							"SELECT _id ,new_message_count,userjid ,latest_message FROM user_contacts ",
							null);
			while (cursor.moveToNext()) {
				if (cursor.getString(2) == null) {
					continue;
				}
				if (!cursor.getString(2).contains("@")) {
					contact = new Contact();

					contact.setUnReadCount(cursor.getInt(1));
					contact.setUserJID(cursor.getString(2));
					contact.setLastMessage(cursor.getString(3));
					return contact;
				}

			}

		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * 获取所有联系人的未读消息总量
	 * 
	 * @return
	 */
	public int getAllUnReadMessageCountByUserJID() {
		// Sums new_message_count over every contact row, jids without '@' included; rooms are not
		// counted.
		int count = 0;
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db
					.rawQuery("SELECT _id ,new_message_count FROM user_contacts ", null);

			while (cursor.moveToNext()) {
				count = count + cursor.getInt(1);
			}
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * Adds the SQL sums of unread counts over contacts and rooms. SUM over an empty table yields
	 * NULL, which getInt reads as 0. For example, contacts totalling 3 and rooms totalling 2 give
	 * 5.
	 */
	public int getAllUnReadMessageCount() {
		int count = 0;
		Cursor cursor = null;
		Cursor cursor1 = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db
					.rawQuery("SELECT sum(new_message_count) FROM user_contacts ", null);

			while (cursor.moveToNext()) {
				count = count + cursor.getInt(0);
			}
			cursor1 = db
					.rawQuery("SELECT sum(new_message_count)  FROM chat_room ", null);

			while (cursor1.moveToNext()) {
				count = count + cursor1.getInt(0);
			}
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (cursor1 != null) {
				cursor1.close();
			}
		}
		return count;
	}

	/**
	 * Closes the last handle and ignores any exception. Later calls reopen a handle through the
	 * helper.
	 */
	public void close() {
		try {
			if (db != null) {
				db.close();
			}
		} catch (Exception e) {
		}

	}

	/**
	 * 重置客户该roomjid的与自己未读消息总量
	 * 
	 * @param roomJID
	 */
	public void resetUnReadMessageCountByRoomJID(String roomJID) {
		// Room counterpart of resetUnReadMessageCountByUserJID.
		updateUnReadMessageCountByRoomJID(roomJID, 0);
	}

	/**
	 * Inserts one phone-book entry with the registration flag stored as 1 or 0. Name, phone and
	 * lookup key must be non-null for bindString; a failure is logged as "save contact fail"
	 * without a stack trace.
	 */
	public synchronized void insertPhoneContacInfo(PhoneContact phoneContact) {
		SQLiteStatement statement = null;
		try {

			db = helper.getWritableDatabase();
			statement = db
					.compileStatement("INSERT INTO phonecontact_info"
							+ " (phoneid,name,phone,weiliaoContact,lookupKey,icon_data)"
							+ " VALUES(?,?,?,?,?,?)");
			statement.bindLong(1, phoneContact.getId());
			statement.bindString(2, phoneContact.getName());
			statement.bindString(3, phoneContact.getPhone());
			if (phoneContact.isIshaveReg()) {
				statement.bindLong(4, 1);
			} else {
				statement.bindLong(4, 0);
			}
			statement.bindString(5, phoneContact.getLookupKey());
			// Without icon bytes, parameter 6 stays unbound and icon_data is NULL.
			if (phoneContact.getContactIcon() != null) {
				statement.bindBlob(6, phoneContact.getContactIcon());
			}
			statement.executeInsert();
		} catch (Exception e) {
			Log.e(TAG, "save contact fail");
		} finally {
			if (statement != null) {
				statement.close();
			}
		}
	}

	/**
	 * 通讯录
	 * 
	 * @return
	 */
	public synchronized List<PhoneContact> getPhoneList() {
		// Returns all stored phone-book entries with their icon bytes. An error returns the
		// entries read so far.
		List<PhoneContact> phones = new ArrayList<PhoneContact>();
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db
					.rawQuery(
							"SELECT phoneid,name,phone,weiliaoContact,lookupKey ,icon_data FROM phonecontact_info",
							null);
			while (cursor.moveToNext()) {
				PhoneContact phoneContact = new PhoneContact();
				phoneContact.setId(cursor.getLong(0));
				phoneContact.setName(cursor.getString(1));
				phoneContact.setPhone(cursor.getString(2));
				if ((int) cursor.getLong(3) == 0) {
					phoneContact.setIshaveReg(false);
				} else {
					phoneContact.setIshaveReg(true);
				}
				phoneContact.setLookupKey(cursor.getString(4));
				phones.add(phoneContact);
				phoneContact.setContactIcon(cursor.getBlob(5));
			}
			return phones;
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return phones;
	}

	/**
	 * Takes no phone argument and scans every row into one PhoneContact, so the result holds the
	 * last row, or an empty PhoneContact when the table is empty.
	 */
	public synchronized PhoneContact getPhoneListByPhone() {
		PhoneContact phoneContact = new PhoneContact();
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db
					.rawQuery(
							"SELECT phoneid,name,phone,weiliaoContact,lookupKey ,icon_data FROM phonecontact_info",
							null);
			while (cursor.moveToNext()) {

				phoneContact.setId(cursor.getLong(0));
				phoneContact.setName(cursor.getString(1));
				phoneContact.setPhone(cursor.getString(2));
				if ((int) cursor.getLong(3) == 0) {
					phoneContact.setIshaveReg(false);
				} else {
					phoneContact.setIshaveReg(true);
				}
				phoneContact.setLookupKey(cursor.getString(4));
				phoneContact.setContactIcon(cursor.getBlob(5));
			}
			return phoneContact;
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return phoneContact;
	}

	/**
	 * Stores the avatar bytes on every phone-book row with this phone.
	 */
	public void updateContactAvatar(byte[] photo, String phone) {
		try {
			db = helper.getWritableDatabase();
			db.execSQL("UPDATE phonecontact_info SET icon_data=? where phone=?", new Object[] { photo,
					phone });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新联系人状态
	 * 
	 * @param phone
	 */
	public void updatePhoneContact(String phone) {
		// Marks the rows with this phone as registered by setting weiliaoContact to 1.
		try {
			db = helper.getWritableDatabase();
			db.execSQL("UPDATE phonecontact_info SET weiliaoContact=? where phone=?", new Object[] { 1,
					phone });
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		}
	}

	// 删除联系人
	public synchronized void deletePContact(String phone) {
		// There is no catch, so SQL errors propagate.
		db = helper.getWritableDatabase();
		db.execSQL("DELETE FROM phonecontact_info where phone=?", new Object[] { phone });
	}

	// 清空联系人
	public synchronized void deleteAllPhoneContact() {
		db = helper.getWritableDatabase();
		db.execSQL("DELETE FROM phonecontact_info ");
	}

	// 标识是否是联系人
	public void isContact(String userjid, int isc) {

		// Sets the iscontact flag, which getAllContacts, findContactIsFriend and getFriendsList
		// require to be 1.
		try {

			db = helper.getWritableDatabase();
			db.execSQL(
					"UPDATE user_contacts SET iscontact=? where userjid=?", new Object[] {
							isc, userjid });

		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		}
	}

	// 查询是否是联系人
	public long quryContactState(String userjid) {
		// Returns iscontact, or 0 for a null jid, no row, a NULL column or an error.
		long b = 0;
		if (userjid == null) {
			return b;
		}
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db.rawQuery(
					"SELECT iscontact from user_contacts where userjid=?", new String[] { userjid });
			while (cursor.moveToNext()) {

				// getString tells SQL NULL apart from a stored 0, which getLong alone would report
				// the same way.
				if (cursor.getString(0) == null) {
					return 0;
				}

				b = cursor.getLong(0);
				return b;
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}

	// 更新查询时间
	public void updateQueryTime(long querytime, String userjid) {
		// Records the value read back by quryUserInfoTime.
		try {
			db = helper.getWritableDatabase();
			db.execSQL(
					"UPDATE user_contacts SET querytime=? where userjid=?", new Object[] {
							querytime, userjid });

		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		}
	}

	// 查询最后查询时间
	public long quryUserInfoTime(String userjid) {
		// Returns querytime, or 0 when it is absent, NULL or the query fails.
		long b = 0;
		if (userjid == null) {
			return 0;
		}
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db.rawQuery(
					"SELECT querytime from user_contacts where userjid=?", new String[] { userjid });

			while (cursor.moveToNext()) {
				if (cursor.getString(0) == null) {
					return 0;
				}

				b = cursor.getLong(0);
				return b;
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}

	// 更新查询状态
	public void updateQueryState(int state, String userjid) {
		// Stores querystate, which quryUserInfoState reads.
		try {
			db = helper.getWritableDatabase();
			db.execSQL(
					"UPDATE user_contacts SET querystate=? where userjid=?", new Object[] {
							state, userjid });

		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		}
	}

	// 查询是够可以继续查询
	public long quryUserInfoState(String userjid) {
		// Returns querystate. A null jid gives 2, while no row or an error gives 0, so the two
		// cases differ.
		long b = 0;
		if (userjid == null) {
			return 2;
		}
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db.rawQuery(
					"SELECT querystate from user_contacts where userjid=?", new String[] { userjid });

			while (cursor.moveToNext()) {
				b = cursor.getLong(0);
				return b;
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}

	/**
	 * 批量插入图片信息表
	 * 
	 * @param photoInfos
	 */
	public synchronized void savePhotoInfo(List<PhotoInfo> photoInfos) {
		// Inserts each PhotoInfo with its own compiled statement and no transaction, so a failure
		// midway keeps the earlier rows and skips the rest.
		SQLiteStatement statement = null;

		db = helper.getWritableDatabase();
		try {
			Iterator<PhotoInfo> index = photoInfos.iterator();
			while (index.hasNext()) {
				PhotoInfo photoInfo = index.next();

				statement = db
						.compileStatement("insert into photoinfo(hash,size,localpath,avatarvalue,biglocalpath) values(?,?,?,?,?)");
				statement.bindString(1, photoInfo.getHash());
				statement.bindString(2, photoInfo.getSize());
				statement.bindString(3, photoInfo.getLocalPath());
				// getAvatarValue must be non-null; an empty value is stored as "false".
				if (photoInfo.getAvatarValue().equals("")) {
					photoInfo.setAvatarValue("false");
				}
				statement.bindString(4, photoInfo.getAvatarValue());
				if (photoInfo.getBigLocalPath() == null) {
					photoInfo.setBigLocalPath("");
				}
				statement.bindString(5, photoInfo.getBigLocalPath());
				statement.executeInsert();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (statement != null) {
				statement.close();
			}

		}
	}

	/**
	 * 单条插入图片信息表
	 * 
	 * @param photoInfos
	 */
	public long savePhotoInfo(PhotoInfo photoInfos) {
		// Inserts one photo row and returns its id, or -1 on failure. A null size becomes "0",
		// null paths become "", and a null avatar value gets a fixed default.
		SQLiteStatement statement = null;

		db = helper.getWritableDatabase();
		try {
			statement = db
					.compileStatement("INSERT INTO photoinfo(hash,size,localpath,avatarvalue,biglocalpath)"
							+ " VALUES(?,?,?,?,?)");
			statement.bindString(1, photoInfos.getHash());

			if (photoInfos.getSize() == null) {
				photoInfos.setSize("0");
			}
			if (photoInfos.getHash() == null) {
				photoInfos.setHash("");
			}

			statement.bindString(2, photoInfos.getSize());
			if (photoInfos.getLocalPath() == null) {
				photoInfos.setLocalPath("");
			}
			statement.bindString(3, photoInfos.getLocalPath());
			if (photoInfos.getAvatarValue() == null) {
				photoInfos.setAvatarValue("fasle");
			}
			statement.bindString(4, photoInfos.getAvatarValue());
			if (photoInfos.getBigLocalPath() == null) {
				photoInfos.setBigLocalPath("");
			}
			statement.bindString(5, photoInfos.getBigLocalPath());

			return statement.executeInsert();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (statement != null) {
				statement.close();
			}
		}
		return -1;
	}

	/**
	 * Sets the big-image path of the photo with this hash.
	 */
	public void updateBphotosByHash(String localpath, String hash) {
		try {

			db = helper.getWritableDatabase();
			db.execSQL(
					"UPDATE photoinfo" + " SET biglocalpath=?"
							+ " where hash=?", new Object[] { localpath, hash });

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets localpath for the photo with this hash.
	 */
	public void updateSphotosByHash(String localpath, String hash) {
		try {

			db = helper.getWritableDatabase();
			db.execSQL(
					"UPDATE photoinfo" + " SET localpath=?"
							+ " where hash=?", new Object[] { localpath, hash });

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates size on the rows matched by localpath.
	 */
	public void updateSphotoSizeByLocalPath(String size, String localpath) {
		try {

			db = helper.getWritableDatabase();
			db.execSQL(
					"UPDATE photoinfo" + " SET size=?"
							+ " where localpath=?",
					new Object[] { size, localpath });

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Assigns a hash to the rows matched by localpath, after which the hash-keyed updates above
	 * can find them.
	 */
	public void updateHashBySmallPath(String localpath, String hash) {
		try {

			db = helper.getWritableDatabase();
			db.execSQL(
					"UPDATE photoinfo" + " SET hash=?"
							+ " where localpath=?", new Object[] { hash,
							localpath });

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取图片信息表
	 * 
	 * @return
	 */
	public List<PhotoInfo> getPhotos() {
		// Returns every photoinfo row, reading columns by name. An error returns the rows read so
		// far.
		List<PhotoInfo> photoInfos = new ArrayList<PhotoInfo>();
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db.rawQuery("select * from photoinfo", null);
			while (cursor.moveToNext()) {
				String hash = cursor.getString(cursor.getColumnIndex("hash"));
				String size = cursor.getString(cursor.getColumnIndex("size"));
				String localpath = cursor.getString(cursor
						.getColumnIndex("localpath"));
				String avatarvalue = cursor.getString(cursor
						.getColumnIndex("avatarvalue"));

				String biglocalpath = cursor.getString(cursor
						.getColumnIndex("biglocalpath"));

				PhotoInfo photoinfo = new PhotoInfo();
				photoinfo.setHash(hash);
				photoinfo.setSize(size);
				photoinfo.setAvatarValue(avatarvalue);
				photoinfo.setLocalPath(localpath);
				photoinfo.setBigLocalPath(biglocalpath);
				photoInfos.add(photoinfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return photoInfos;
	}

	/**
	 * Removes the wyphotoinfo rows with this hash; there is no catch.
	 */
	public void deleteWYPhotoByHash(String id) {
		db = helper.getWritableDatabase();
		db.execSQL("DELETE FROM wyphotoinfo where hash=?",
				new Object[] { id });
	}

	/**
	 * Removes all wyphotoinfo rows whose userid column equals id.
	 */
	public void deleteWYPhotoByJid(String id) {
		db = helper.getWritableDatabase();
		db.execSQL("DELETE FROM wyphotoinfo where userid=?",
				new Object[] { id });
	}

	/**
	 * Empties wyphotoinfo.
	 */
	public void deleteWYPhoto() {
		db = helper.getWritableDatabase();
		db.execSQL("DELETE FROM wyphotoinfo");
	}

	/**
	 * Returns one user's photos from wyphotoinfo, reading columns by name. biglocalpath holds
	 * whatever updateBWLphotosByHash stored, or NULL.
	 */
	public List<PhotoInfo> getWLPhotos(String id) {
		List<PhotoInfo> photoInfos = new ArrayList<PhotoInfo>();
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db.rawQuery("select * from wyphotoinfo where userid= ? ",
					new String[] { id });
			while (cursor.moveToNext()) {
				String hash = cursor.getString(cursor.getColumnIndex("hash"));
				String size = cursor.getString(cursor.getColumnIndex("size"));
				String localpath = cursor.getString(cursor
						.getColumnIndex("localpath"));
				String avatarvalue = cursor.getString(cursor
						.getColumnIndex("avatarvalue"));

				String biglocalpath = cursor.getString(cursor
						.getColumnIndex("biglocalpath"));

				PhotoInfo photoinfo = new PhotoInfo();
				photoinfo.setHash(hash);
				photoinfo.setSize(size);
				photoinfo.setLocalPath(localpath);
				photoinfo.setAvatarValue(avatarvalue);
				photoinfo.setBigLocalPath(biglocalpath);
				photoInfos.add(photoinfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return photoInfos;
	}

	/**
	 * 批量插入图片信息表
	 * 
	 * @param photoInfos
	 */
	public synchronized void saveWYPhotoInfo(List<PhotoInfo> photoInfos) {
		// Batch insert into wyphotoinfo, with userid taken from getJid. There are no null
		// defaults, so any null field throws and stops the batch, keeping the earlier rows.
		SQLiteStatement statement = null;

		db = helper.getWritableDatabase();
		try {
			Iterator<PhotoInfo> index = photoInfos.iterator();
			while (index.hasNext()) {
				PhotoInfo photoInfo = index.next();
				statement = db
						.compileStatement("INSERT INTO wyphotoinfo(hash,size,localpath,avatarvalue,userid)"
								+ " VALUES(?,?,?,?,?)");
				statement.bindString(1, photoInfo.getHash());
				statement.bindString(2, photoInfo.getSize());
				statement.bindString(3, photoInfo.getLocalPath());
				statement.bindString(4, photoInfo.getAvatarValue());
				statement.bindString(5, photoInfo.getJid());
				statement.executeInsert();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (statement != null) {
				statement.close();
			}

		}
	}

	/**
	 * 单条插入图片信息表
	 * 
	 * @param photoInfos
	 */
	public long saveWYPhotoInfo(PhotoInfo photoInfos) {
		// Single insert into wyphotoinfo that returns the row id or -1. Every field must be
		// non-null.
		SQLiteStatement statement = null;

		db = helper.getWritableDatabase();
		try {
			statement = db
					.compileStatement("INSERT INTO wyphotoinfo(hash,size,localpath,avatarvalue,userid)"
							+ " VALUES(?,?,?,?,?)");
			statement.bindString(1, photoInfos.getHash());
			statement.bindString(2, photoInfos.getSize());
			statement.bindString(3, photoInfos.getLocalPath());
			statement.bindString(4, photoInfos.getAvatarValue());
			statement.bindString(5, photoInfos.getJid());

			return statement.executeInsert();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (statement != null) {
				statement.close();
			}
		}
		return -1;
	}

	/**
	 * Sets localpath in wyphotoinfo by hash.
	 */
	public void updateSWLphotosByHash(String localpath, String hash) {
		try {

			db = helper.getWritableDatabase();
			db.execSQL(
					"UPDATE wyphotoinfo" + " SET localpath=?"
							+ " where hash=?", new Object[] { localpath, hash });

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets biglocalpath in wyphotoinfo by hash.
	 */
	public void updateBWLphotosByHash(String localpath, String hash) {
		try {

			db = helper.getWritableDatabase();
			db.execSQL(
					"UPDATE wyphotoinfo" + " SET biglocalpath=?"
							+ " where hash=?", new Object[] { localpath, hash });

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the photoinfo rows with this hash; there is no catch.
	 */
	public void deletePhotoByHash(String id) {
		db = helper.getWritableDatabase();
		db.execSQL("DELETE FROM photoinfo where hash=?", new Object[] { id });
	}

	/**
	 * This no-argument overload deletes every photoinfo row.
	 */
	public void deletePhotoByHash() {
		db = helper.getWritableDatabase();
		db.execSQL("DELETE FROM photoinfo ");
	}

	/**
	 * Matches the biglocalpath column, not localpath.
	 */
	public void deletePhotoByLocalPath(String id) {
		db = helper.getWritableDatabase();
		db.execSQL("DELETE FROM photoinfo where biglocalpath=?",
				new Object[] { id });
	}

	/**
	 * Adds a favourite number to collect unless findContactFromLove already has it. It returns the
	 * row id, or -1 for a duplicate or a failure.
	 */
	public long addCollectnum(Contact contact) {

		Contact mcontact = findContactFromLove(contact.getVcard()
				.getPhoneNumber());
		if (mcontact != null) {
			return -1;
		}
		SQLiteStatement statement = null;

		try {
			db = helper.getWritableDatabase();
			statement = db
					.compileStatement("INSERT INTO collect (name,number,iconurl) VALUES(?,?,?)");

			// A missing name falls back to the phone number, which is also written onto the
			// caller's contact.
			if (contact.getName() == null) {
				contact.setName(contact.getVcard().getPhoneNumber());
			}

			statement.bindString(1, contact.getName());
			statement.bindString(2, contact.getVcard().getPhoneNumber());
			if (contact.getAvatar() == null) {
				contact.setAvatar("");
			}
			statement.bindString(3, contact.getAvatar());

			return statement.executeInsert();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (statement != null) {
				statement.close();
			}
		}
		return -1;
	}

	/**
	 * Returns every collect row as a Contact with its name, number and icon path.
	 */
	public synchronized List<Contact> getAllCollectNum() {
		List<Contact> contacts = new ArrayList<Contact>();
		Cursor cursor = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db.rawQuery("select * from collect", null);
			while (cursor.moveToNext()) {
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String phone = cursor.getString(cursor
						.getColumnIndex("number"));
				String path = cursor.getString(cursor
						.getColumnIndex("iconurl"));

				Contact contact = new Contact();
				contact.setName(name);
				contact.getVcard().setPhoneNumber(phone);
				contact.setAvatar(path);

				contacts.add(contact);
			}
		} catch (Exception e) {
			Log.e(TAG, "error occur");
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return contacts;
	}

	/**
	 * Returns the last collect row with this number, or null when there is none or on error.
	 */
	public synchronized Contact findContactFromLove(String number) {
		Cursor cursor = null;
		try {
			Contact contact = null;
			try {
				db = helper.getReadableDatabase();
				cursor = db.rawQuery(
						"SELECT _id,name,number,iconurl FROM collect"
								+ " where number=?", new String[] { number });

				while (cursor.moveToNext()) {
					contact = new Contact();
					contact.setName(cursor.getString(1));
					contact.getVcard().setPhoneNumber(cursor.getString(2));
					contact.setAvatar(cursor.getString(3));
				}
				return contact;
			} catch (Exception e) {
				Log.e(TAG, "error occur");
				e.printStackTrace();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Deletes the favourites with this number; there is no catch.
	 */
	public void deleteLoveByPhone(String phone) {
		db = helper.getWritableDatabase();
		db.execSQL("DELETE FROM collect where number=?", new Object[] { phone });

	}

}
