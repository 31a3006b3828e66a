/*
 * Builds and migrates the per-account SQLite database: its file name is a fixed prefix plus the
 * phone number given to the constructor, and its schema version is the app's version code, so each
 * new app version makes SQLiteOpenHelper call onUpgrade. onCreate deletes a leftover file stored
 * under the bare prefix and creates the eight tables if they are absent. It then seeds five
 * chat_room rows and adds each later column only when getSql shows that the table's CREATE text
 * lacks it. onUpgrade drops only chat_room and reruns onCreate, so the other tables keep their
 * rows and only gain missing columns.
 */
package com.calvotec.android.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvotec.android.R;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.util.NowVersion;

import java.io.File;
import java.util.Date;

public class DBCreateHelper extends SQLiteOpenHelper {

	private static final String name = "CALVOTEC_DB";

	private String newName = "";

    /**
     * Kept for onCreate, which needs it to locate the old database file and to read the localized
     * room names.
     */
    Context context;

	public DBCreateHelper(Context context, String phoneNum) {
		// The phone number is appended with no separator, so phoneNum "123" opens the file
		// "CALVOTEC_DB123"; each account therefore gets its own file, all sharing one version
		// number.
		super(context, name + phoneNum, null, new NowVersion(context)
				.getVersionCode());
		this.context = context;
		newName = name+phoneNum;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Every step sits in one try block, so the first failing statement skips all later ones
		// and the error is only printed. onCreate still returns normally, so SQLiteOpenHelper
		// records the new version as done.
		try {
			// The file named by the bare prefix, with no phone number, is removed each time
			// onCreate runs, which includes each run through onUpgrade.
			File oldDbFile=context.getDatabasePath(name);
			if(oldDbFile.exists()){
				oldDbFile.delete();
			}

			// IF NOT EXISTS lets onUpgrade rerun these statements: tables that exist keep their
			// rows, and only absent tables are created.
			db.execSQL("CREATE TABLE IF NOT EXISTS messages_info (_id integer primary key autoincrement,packetid varchar(50) NOT NULL unique,userjid varchar(50),roomjid varchar(50),status integer,delay integer,type integer,content varchar(300),sendtime integer,size integer,direction integer,degree integer,inchatroom integer ,extend integer,data blob,ishowtime varchar(50),recordtime integer)");
            db.execSQL("CREATE TABLE IF NOT EXISTS user_contacts(_id integer primary key autoincrement,userjid varchar(50) NOT NULL UNIQUE,name varchar(50),nickname varchar(50),phonename varchar(50),email varchar(64),icon_url varchar(100),icon_data blob,recent_online integer ,in_blacklist integer DEFAULT 0,new_message_count integer DEFAULT 0, groups varchar(200),latest_message varchar(200),iscontact integer DEFAULT 0)");
            db.execSQL("CREATE TABLE IF NOT EXISTS chat_room (_id integer primary key autoincrement, entityjid varchar(50) NOT NULL UNIQUE, screenname varchar(50),recent_online integer ,new_message_count integer DEFAULT 0,latest_message varchar(200),members varchar(100),wlchatroom varchar(20),provice varchar(20),city varchar(20),lastaddtime integer,icon_url integer,icon_data blob,special_handler varchar(20),special_value integer,owner integer DEFAULT 0)");
            db.execSQL("CREATE TABLE IF NOT EXISTS phonecontact_info (_id integer primary key autoincrement,phoneid integer,name varchar(50),phone varchar(50),icon_data blob,weiliaoContact integer)");
            db.execSQL("CREATE TABLE  IF NOT EXISTS photoinfo (_id integer primary key autoincrement, hash varchar(50),localpath varchar(50),biglocalpath varchar(50),size varchar(50),avatarvalue varchar(50))");
        	db.execSQL("CREATE TABLE  IF NOT EXISTS wyphotoinfo (_id integer primary key autoincrement, hash varchar(50),localpath varchar(50), biglocalpath varchar(50),size varchar(50),userid varchar(50),avatarvalue varchar(50))");
        	db.execSQL("CREATE TABLE  IF NOT EXISTS collect(_id integer primary key autoincrement, name varchar(50),number varchar(50),iconurl varchar(50))");
        	db.execSQL("CREATE TABLE  IF NOT EXISTS conversehistory (_id integer primary key autoincrement, name varchar(50),number varchar(50),iconurl varchar(50), type integer,historytype integer,date long)");


			// Seeds five built-in rooms, told apart by special_value 1 to 5 and marked by
			// special_handler "YES". screenname and city take the same localized string, icon_url
			// holds a drawable resource id, and recent_online is the current time in milliseconds.
			// Because onUpgrade drops chat_room before calling here, these rows never meet an
			// existing row with the same UNIQUE entityjid.
			db.execSQL("insert into chat_room(entityjid,screenname, owner,city,icon_url,special_handler,special_value,recent_online) values(?,?,?,?,?,?,?,?)",new Object[]{
					"rmc348575d",
					context.getString(R.string.room_talk_stock),
					"0",
					context.getString(R.string.room_talk_stock),
					R.drawable.chatroom_stock,
					"YES",
					1,
					new Date().getTime()
			});

			db.execSQL("insert into chat_room(entityjid,screenname, owner,city,icon_url,special_handler,special_value,recent_online) values(?,?,?,?,?,?,?,?)",new Object[]{
					"rmef75e29b",
					context.getString(R.string.room_talk_music),
					"0",
					context.getString(R.string.room_talk_music),
					R.drawable.chatroom_music,
					"YES",
					2,
					new Date().getTime()
			});

			db.execSQL("insert into chat_room(entityjid,screenname, owner,city,icon_url,special_handler,special_value,recent_online) values(?,?,?,?,?,?,?,?)",new Object[]{
					"rmd2649034",
					context.getString(R.string.room_talk_moive),
					"0",
					context.getString(R.string.room_talk_moive),
					R.drawable.chatroom_movie,
					"YES",
					3,
					new Date().getTime()
			});

			db.execSQL("insert into chat_room(entityjid,screenname, owner,city,icon_url,special_handler,special_value,recent_online) values(?,?,?,?,?,?,?,?)",new Object[]{
					"rm502c3613",
					context.getString(R.string.room_talk_start),
					"0",
					context.getString(R.string.room_talk_start),
					R.drawable.chatroom_start,
					"YES",
					4,
					new Date().getTime()
			});

			db.execSQL("insert into chat_room(entityjid,screenname, owner,city,icon_url,special_handler,special_value,recent_online) values(?,?,?,?,?,?,?,?)",new Object[]{
					"rmb5e0bd10",
					context.getString(R.string.room_talk_school),
					"0",
					context.getString(R.string.room_talk_school),
					R.drawable.chatroom_school,
					"YES",
					5,
					new Date().getTime()
			});

			// Each later column is added only if its name does not appear in the table's CREATE
			// text from sqlite_master. SQLite rewrites that text on ADD COLUMN, so after one run
			// the messages_info text contains "imageprogress integer default 0" and the next run
			// skips the ALTER. The test is a plain substring match against the whole statement.
			if (!getSql(db, "phonecontact_info").contains("lookupKey")) {
                db.execSQL("alter table phonecontact_info add column lookupKey varchar(50) default null");
            }
			if (!getSql(db, "messages_info").contains("imageprogress")) {
				db.execSQL("alter table messages_info add column imageprogress integer default 0");
			}
			if (!getSql(db, "messages_info").contains("fileHash")) {
				db.execSQL("alter table messages_info add column fileHash varchar(50) default null");
			}
			if (!getSql(db, "messages_info").contains("encodepath")) {
				db.execSQL("alter table messages_info add column encodepath varchar(50) default null");
			}
            if (!getSql(db, "user_contacts").contains("isshowphonenum")) {
                db.execSQL("alter table user_contacts add column isshowphonenum integer default 0");
            }
            if (!getSql(db, "chat_room").contains("isdeleted")) {
                db.execSQL("alter table chat_room add column isdeleted integer default 0");
            }
			//用户的手机型号
            if (!getSql(db, "user_contacts").contains("equipment_model")) {
                db.execSQL("alter table user_contacts add column equipment_model varchar(50) default null");
            }
			//用户的手机类型
            if (!getSql(db, "user_contacts").contains("equipment_type")) {
                db.execSQL("alter table user_contacts add column equipment_type integer default 0");
            }
			//用户的版本号
            if (!getSql(db, "user_contacts").contains("version_wl")) {
                db.execSQL("alter table user_contacts add column version_wl varchar(50) default null");
            }
			//聊天室成员数量
			if (!getSql(db, "chat_room").contains("menbers_num")) {
				db.execSQL("alter table chat_room add column menbers_num integer default 1");
			}
            // 邀请好友相关字段
			if (!getSql(db, "messages_info").contains("invitorjid")) {
				db.execSQL("alter table messages_info add column invitorjid varchar(50) default null");
			}
			if (!getSql(db, "messages_info").contains("invitionstate")) {
				// Rows already in messages_info when this column is added read invitionstate as 1
				// through the default.
				db.execSQL("alter table messages_info add column invitionstate integer default 1");
			}
			if (!getSql(db, "messages_info").contains("invitnickname")) {
				db.execSQL("alter table messages_info add column invitnickname varchar(50) default null");
			}
            // 上次添加好友查询的时间
            if (!getSql(db, "user_contacts").contains("querytime")) {
                db.execSQL("alter table user_contacts add column querytime integer default 0");
            }
            // 添加好友查询的结果
            if (!getSql(db, "user_contacts").contains("querystate")) {
                db.execSQL("alter table user_contacts add column querystate integer default 0");
            }
			if (!getSql(db, "user_contacts").contains("province")) {
				db.execSQL("alter table user_contacts add column province varchar(50)");
			}
			if (!getSql(db, "user_contacts").contains("secrecy")) {
				// The default is the text '3', so rows that exist before this column is added read
				// secrecy as the string "3".
				db.execSQL("alter table user_contacts add column secrecy varchar(50) default '3'");
			}
			if (!getSql(db, "user_contacts").contains("city")) {
				db.execSQL("alter table user_contacts add column city varchar(50)");
			}
			if (!getSql(db, "user_contacts").contains("sex")) {
				db.execSQL("alter table user_contacts add column sex varchar(50)");
			}
			if (!getSql(db, "user_contacts").contains("signature")) {
				db.execSQL("alter table user_contacts add column signature varchar(200)");
			}
			if (!getSql(db, "user_contacts").contains("contactage")) {
				db.execSQL("alter table user_contacts add column contactage varchar(50)");
			}
            // 保存接收或者发送文件的总大小
            if (!getSql(db, "messages_info").contains("fileSize")) {
                db.execSQL("alter table messages_info add column fileSize integer default 0");
            }
            // Runs last, after the schema is complete; it is inside the try, so an exception here
            // is only printed, like a failed SQL step.
            MessagesReceiveService.jni.queryMUCRooms();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only chat_room is dropped, losing every room row including rooms added at runtime;
		// onCreate then rebuilds it with the five seed rows and its ALTER columns. oldVersion and
		// newVersion are not consulted, so every version change takes this same path.
		db.execSQL("DROP TABLE IF EXISTS chat_room");
		onCreate(db);
	}

	/**
	 * 查询表信息
	 */
	public String getSql(SQLiteDatabase db, String tableName) {
		// Returns the CREATE TABLE text of the first sqlite_master row with this table name and
		// type "table". It returns null when no such table exists or the query throws; onCreate
		// calls contains on the result, so a null makes that call throw and ends onCreate's try
		// block.
		String sql = "";
		Cursor cursor = null;
		try {
			String sql1 = "select sql from sqlite_master where tbl_name=? and type=?";
			cursor = db.rawQuery(sql1, new String[] { tableName, "table" });

			// The body returns on the first row, so later rows are never read.
			while (cursor.moveToNext()) {
				sql = cursor.getString(0);
				return sql;
			}
		} catch (Exception e) {
		} finally {
			// The cursor is closed on every path, including the early return inside the loop.
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

}
