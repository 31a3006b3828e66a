/*
 * Reads and writes the shared database through a PublicDBCreateHelper, with one short SQL
 * statement or query per method. Each method fetches the database from the helper into the db
 * field, which all methods share, and close() closes whichever database was fetched last. Most
 * methods swallow or just log errors, and reads then fall back to fixed values such as 0, "", "0",
 * false or null. Lookups take the first matching row, except getDecTime and getUpdateTime, which
 * keep the last one. The insert methods do not check for duplicates; haveInsert and
 * haveInsertLoginInfo exist for that.
 */
package com.calvotec.android.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.calvotec.android.domain.UpdateInfo;

import java.util.ArrayList;
import java.util.List;

public class PublicDBPersistentHelper {

    private static final String TAG = "DBPersistentHelper";

    /**
     * SQLiteOpenHelper opens the database lazily, on the first get call made through it.
     */
    SQLiteOpenHelper helper = null;
    /**
     * Overwritten by every method call, so it refers only to the database fetched most recently.
     */
    SQLiteDatabase db;

    public PublicDBPersistentHelper(Context context) {
        helper = new PublicDBCreateHelper(context);

    }

    public static final String DB_NAME = "messages_info";

    /**
     * A null name is ignored. Only servername is set, so updatetime and server_ip start as NULL
     * and decodetime starts at its default 0. The column written as serverName matches servername
     * because SQLite column names ignore case.
     */
    public synchronized void insertServerName(String name) {
        SQLiteStatement statement = null;
        if (name != null) {
            try {
                db = helper.getWritableDatabase();
                statement = db
                        .compileStatement("INSERT INTO server_name (serverName) VALUES(?)");
                statement.bindString(1, name);
                statement.executeInsert();
            } catch (Exception e) {
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }
        }
    }

    public synchronized List<String> getAllServerNames() {
        // Collects every stored name in table order, including duplicates; an error leaves
        // whatever was collected before it, or an empty list.
        List<String> list = new ArrayList<String>();
        Cursor c = null;
        try {
            db = helper.getReadableDatabase();
            c = db.rawQuery("SELECT servername from server_name", null);

            while (c.moveToNext()) {
                String serverName = c.getString(0);
                list.add(serverName);
            }

        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }

        }
        return list;
    }

    public synchronized long getUpdateTime() {
        Cursor c = null;
        long time = 0;
        try {
            db = helper.getReadableDatabase();
            c = db.rawQuery("SELECT updatetime from server_name", null);

            // Each row overwrites time, so with several rows the last row's value is returned, and
            // with no rows the result is 0.
            while (c.moveToNext()) {
                time = c.getLong(0);
            }

        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }

        }
        return time;
    }

    public void updateTime(long updateTime) {
        try {
            db = helper.getWritableDatabase();
            // There is no WHERE clause, so every server_name row gets the same updatetime;
            // getUpdateTime reads this one shared value back.
            db.execSQL("UPDATE server_name SET updatetime=?",
                    new Object[] { updateTime });

        } catch (Exception ee) {
            Log.e(TAG, "error occur");
            ee.printStackTrace();
        }
    }

    // 更新ip
    public void updateIP(String serverName, String serverIP) {
        try {
            // Only rows whose servername matches are changed; for an unknown name nothing happens
            // and no row is created, so insertServerName has to store the name first.
            db = helper.getWritableDatabase();
            // 更新对应的服务器
            db.execSQL(
                    "UPDATE server_name SET server_ip=? where servername=?",
                    new Object[] { serverIP, serverName});

        } catch (Exception ee) {
            Log.e(TAG, "error occur");
            ee.printStackTrace();
        }
    }

    //根据名字更新寻址时间
    public void updateDecTime(long updateTime, String serverName) {
        try {
            // Same rule as updateIP: only matching rows change, and no row is inserted when the
            // name is absent.
            db = helper.getWritableDatabase();
            // 更新对应的寻址记录
            db.execSQL("UPDATE server_name SET decodetime=? where servername=? ",
                    new Object[] { updateTime, serverName });

        } catch (Exception ee) {
            Log.e(TAG, "error occur");
            ee.printStackTrace();
        }
    }

    // 获取寻址的时间
    public synchronized long getDecTime(String serverName) {
        Cursor c = null;
        long time = 0;
        try {
            db = helper.getReadableDatabase();
            // Gives 0 when the server is unknown, when its stored value is 0, or when the query
            // fails; if several rows share the name, the last one's value is returned.
            c = db.rawQuery("SELECT decodetime from server_name where servername=?", new String[]{serverName});
            while (c.moveToNext()) {
                time = c.getLong(0);
            }

        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }

        }
        return time;
    }

    // 获取服务器ip
    public synchronized String getAllServerIP(String name) {
        Cursor c = null;
        try {
            db = helper.getReadableDatabase();
            // The first matching row's address is returned; "" covers both no match and any error.
            c = db.rawQuery("SELECT server_ip from server_name where servername=?", new String[]{name});
            while (c.moveToNext()) {
                return  c.getString(0);
            }
        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return "";
    }

    /**
     * 判断该服务器是否被插入过
     *
     * @param name
     * @return
     */
    public boolean haveInsert(String name) {
        Cursor c = null;
        try {
            db = helper.getReadableDatabase();

            // Scans every name in Java instead of filtering in SQL. A null name throws on the
            // first comparison, and the catch turns that into false; an empty table also gives
            // false.
            c = db.rawQuery("SELECT servername from server_name", null);
            while (c.moveToNext()) {
                String back = c.getString(0);
                if (name.equals(back)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    public synchronized void insertLoginInfo(String username, String password) {
        SQLiteStatement statement = null;
        try {
            db = helper.getWritableDatabase();
            statement = db
                    .compileStatement("INSERT INTO historylogin_info (username,password) VALUES(?,?)");
            // bindString throws on a null argument, and the catch swallows it, so a null username
            // or password inserts nothing. Repeated calls add duplicate rows.
            statement.bindString(1, username);
            statement.bindString(2, password);
            statement.executeInsert();
        } catch (Exception e) {
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * 判断该username是否被插入
     *
     * @param username
     * @return
     */
    public boolean haveInsertLoginInfo(String username) {
        Cursor c = null;
        try {
            db = helper.getReadableDatabase();

            c = db.rawQuery("SELECT username from historylogin_info", null);
            while (c.moveToNext()) {
                String back = c.getString(0);
                if (username.equals(back)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    /**
     * 根据用户名查询登录密码
     */
    public String quryHistoryInfo(String username) {
        Cursor c = null;
        try {
            db = helper.getReadableDatabase();
            // Returns the first stored password for the username, or "0" when there is none or the
            // query fails.
            c = db.rawQuery(
                    "SELECT password from historylogin_info where username=?",
                    new String[] { username });
            while (c.moveToNext()) {
                String backupZipName = c.getString(0);
                return backupZipName;
            }

        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return "0";
    }

    /**
     * 插入激活信息
     *
     * @param phonenum
     * @param activetime
     */
    public synchronized void insertActiveInfo(String phonenum,
                                              long activetime) {
        SQLiteStatement statement = null;
        try {
            db = helper.getWritableDatabase();
            statement = db
                    .compileStatement("INSERT INTO historyactive_info (phonenum,activetime) VALUES(?,?)");
            statement.bindString(1, phonenum);
            statement.bindLong(2, activetime);
            statement.executeInsert();
        } catch (Exception e) {
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    public long quryActiveInfo(String phonenum) {
        Cursor c = null;
        try {
            db = helper.getReadableDatabase();
            c = db.rawQuery(
                    "SELECT activetime from historyactive_info where phonenum=?",
                    new String[] { phonenum });
            while (c.moveToNext()) {
                long activetime = 0;
                // Testing getString first makes a NULL activetime read as 0. Only the first row
                // for the phone number is used, and 0 is also returned for no row or an error.
                if (c.getString(0) != null) {
                    activetime = c.getLong(0);
                }
                return activetime;
            }
        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return 0;
    }

    // 更新上次激活时间
    public void updateActiveTime(long activetime, String phonenum) {
        try {
            db = helper.getWritableDatabase();
            // Changes every row for this phone number and adds none, so insertActiveInfo has to
            // have stored the number first.
            db.execSQL(
                    "UPDATE historyactive_info SET activetime=? where phonenum=?",
                    new Object[] { activetime, phonenum });

        } catch (Exception ee) {
            Log.e(TAG, "error occur");
            ee.printStackTrace();
        }
    }

    // 查询最新更新升级包信息
    public UpdateInfo quryUpdateInfo() {
        Cursor c = null;
        UpdateInfo updateInfo = new UpdateInfo();
        try {
            db = helper.getReadableDatabase();
            // Only the first update_info row is read. The prepared object is returned only when a
            // row exists; otherwise the result is null, and it is also null on error.
            c = db.rawQuery("SELECT enforce,version,updateUrl from update_info ", null);

            while (c.moveToNext()) {
                updateInfo.setEnforce(c.getString(0));
                updateInfo.setVersion(c.getString(1));
                updateInfo.setUpdateUrl(c.getString(2));
                return updateInfo;
            }
            return null;
        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    public synchronized void deleteUpdateInfo() {
        // Unlike the other methods there is no try block, so a failure to open the database or to
        // delete reaches the caller.
        db = helper.getWritableDatabase();
        db.execSQL("DELETE FROM update_info ");
    }

    // 修改升级包信息
    public void changeUpdateInfo(UpdateInfo updateInfo) {
        try {
            db = helper.getWritableDatabase();
            // There is no WHERE clause, so every row is overwritten; on an empty table nothing is
            // written, and insertupdateInfo is needed to create the row.
            db.execSQL("UPDATE update_info SET enforce=?,version=?,updateUrl=?",
                    new Object[] { updateInfo.getEnforce(),
                            updateInfo.getVersion(), updateInfo.getUpdateUrl() });

        } catch (Exception ee) {
            Log.e(TAG, "error occur");
            ee.printStackTrace();
        }
    }

    /**
     * 插入升级包信息
     *
     * @param updateInfo
     */
    public synchronized void insertupdateInfo(UpdateInfo updateInfo) {
        SQLiteStatement statement = null;
        try {
            db = helper.getWritableDatabase();
            statement = db
                    .compileStatement("INSERT INTO update_info (enforce,version,updateUrl) VALUES(?,?,?)");
            // A null enforce, version or URL makes bindString throw; the catch swallows it and no
            // row is added.
            statement.bindString(1, updateInfo.getEnforce());
            statement.bindString(2, updateInfo.getVersion());
            statement.bindString(3, updateInfo.getUpdateUrl());
            statement.executeInsert();
        } catch (Exception e) {
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }


    public void close() {
        try {
            // Closes only the database last stored in db; a later method call opens it again
            // through the helper.
            if (db != null) {
                db.close();
            }
        } catch (Exception e) {
        }
    }
}
