/*
 * Creates the database shared by all accounts under one fixed file name, with tables for server
 * names and addresses, login history, activation times and update package details. Its version is
 * also the app version code. onUpgrade only reruns onCreate and drops nothing, so on each version
 * change absent tables are created, and server_ip and decodetime are added when getSql's CREATE
 * text lacks them.
 */
package com.calvotec.android.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvotec.android.util.NowVersion;

public class PublicDBCreateHelper extends SQLiteOpenHelper {

    private static final String name = "CALVOTEC_PublicDB";

    public PublicDBCreateHelper(Context context) {
        super(context, name, null, new NowVersion(context).getVersionCode());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // As in the per-account helper, one try block covers every step, so an error skips the
        // remaining steps and is only printed.
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS server_name (_id integer primary key autoincrement,servername varchar(50),updatetime integer)");
            db.execSQL("CREATE TABLE IF NOT EXISTS historylogin_info (_id integer primary key autoincrement,username varchar(50),password integer)");
            db.execSQL("CREATE TABLE IF NOT EXISTS historyactive_info (_id integer primary key autoincrement,phonenum varchar(50),activetime integer)");
            db.execSQL("CREATE TABLE IF NOT EXISTS update_info (_id integer primary key autoincrement,enforce varchar(50),version varchar(50),updateUrl varchar(50))");
            // 服务器ip地址
            if (!getSql(db, "server_name").contains("server_ip")) {
                db.execSQL("alter table server_name add column server_ip varchar(50) default null");
            }
            // 上次寻址的时间
            if (!getSql(db, "server_name").contains("decodetime")) {
                db.execSQL("alter table server_name add column decodetime integer default 0");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No table is dropped: the IF NOT EXISTS creates and the guarded ALTERs leave existing
        // tables and rows as they are.
        onCreate(db);
    }
    /**
     * 查询表信息
     */
    public String getSql(SQLiteDatabase db, String tableName) {
        // Same lookup as in the per-account helper: it returns the first matching CREATE text, or
        // null when the table is absent or the query fails.
        String sql = "";
        Cursor cursor = null;
        try {
            String sql1 = "select sql from sqlite_master where tbl_name=? and type=?";
            cursor = db.rawQuery(sql1, new String[]{tableName, "table"});

            while (cursor.moveToNext()) {
                sql = cursor.getString(0);
                return sql;
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

}
