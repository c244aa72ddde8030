/*
 * Keeps a local SQLite table of saved accounts behind one process-wide helper. getInstance must
 * run first, because every data method works through the static instance. Each method opens the
 * writable database, runs one statement and closes it again. selectAll returns the rows as JSON
 * objects, newest lastDate first.
 */
package com.calnodor.wuhen1k2k.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSQL extends SQLiteOpenHelper {
    private static final String SQL_NAME = "user_account.db";
    private static final int SQL_VERSION = 1;
    /**
     * Created lazily on the first getInstance call; the context passed in that first call is the
     * one kept, and later contexts are ignored.
     */
    private static UserSQL instance;

    private UserSQL(Context context) {
        super(context, SQL_NAME, null, SQL_VERSION);
    }

    /**
     * userID and userName are not unique, so saving the same account twice gives two rows. The
     * userNick default applies only when the column is left out; insertUser always puts it, so a
     * null nick breaks the not-null rule and the insert returns -1.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table user_1k2k(user_id integer primary key autoincrement," +
                "userID varchar(200) not null," +
                "userName varchar(200) not null," +
                "userNick varchar(200) not null default '社区玩家'," +
                "password varchar(200)," +
                "isRemember integer default 0," +
                "lastDate varchar(200));");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    public static UserSQL getInstance(Context context) {
        if (instance == null) {
            synchronized (UserSQL.class) {
                if (instance == null) {
                    instance = new UserSQL(context);
                }
            }
        }
        return instance;
    }

    /**
     * 添加用户账号记录
     */
    public boolean insertUser(String userID, String userName, String userNick, String password,
                              boolean isRemember) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("userID", userID);
        contentValues.put("userName", userName);
        contentValues.put("userNick", userNick);
        contentValues.put("password", password);
        contentValues.put("isRemember", isRemember ? 1 : 0);
        // Stored as epoch milliseconds in a text column; each insert stamps the current time.
        contentValues.put("lastDate", new Date().getTime());
        SQLiteDatabase sqLiteDatabase = instance.getWritableDatabase();
        long insert = sqLiteDatabase.insert("user_1k2k", null, contentValues);
        sqLiteDatabase.close();
        // SQLiteDatabase.insert returns -1 when the row could not be written, so the method
        // reports success only when a row id came back.
        return insert != -1;
    }

    public boolean upNick(String userName, String newNick) {
        SQLiteDatabase sqLiteDatabase = instance.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("userNick", newNick);
        // Changes every row with that userName, and returns true if at least one row changed.
        int count = sqLiteDatabase.update("user_1k2k", values, "userName  = ?", new String[]{userName});
        sqLiteDatabase.close();
        return count != 0;
    }

    public boolean deleteUserForID(String userID) {
        SQLiteDatabase sqLiteDatabase = instance.getWritableDatabase();
        // Deletes every row with that userID, and returns true if at least one was removed.
        long delete = sqLiteDatabase.delete("user_1k2k", "userID=?",
                new String[]{userID});
        sqLiteDatabase.close();
        return delete != 0;
    }

    public boolean deleteUserForName(String userName) {
        SQLiteDatabase sqLiteDatabase = instance.getWritableDatabase();
        long delete = sqLiteDatabase.delete("user_1k2k", "userName=?",
                new String[]{userName});
        sqLiteDatabase.close();
        return delete != 0;
    }

    public JSONArray selectAll() {
        return selectAll(new JSONArray());
    }

    /**
     * Appends to the caller's array and keeps its existing entries. isRemember becomes true only
     * for a stored 1, and lastDate is read back as a string. A JSONException ends the loop, and
     * the rows added so far are still returned.
     */
    public JSONArray selectAll(JSONArray list) {
        SQLiteDatabase sqLiteDatabase = instance.getWritableDatabase();
        Cursor cursor = sqLiteDatabase.query("user_1k2k", null,
                null, null,
                null, null, "lastDate desc", null);
        try {
            while (cursor.moveToNext()) {
                JSONObject jsonUser = new JSONObject();
                jsonUser.put("userID", cursor.getString(cursor.getColumnIndex("userID")));
                jsonUser.put("userName", cursor.getString(cursor.getColumnIndex("userName")));
                jsonUser.put("userNick", cursor.getString(cursor.getColumnIndex("userNick")));
                jsonUser.put("password", cursor.getString(cursor.getColumnIndex("password")));
                jsonUser.put("isRemember", cursor.getInt(cursor.getColumnIndex("isRemember")) == 1);
                jsonUser.put("lastDate", cursor.getString(cursor.getColumnIndex("lastDate")));
                list.put(jsonUser);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Closed after the try block, so the cursor and the database are released even when JSON
        // building stops early.
        cursor.close();
        sqLiteDatabase.close();
        return list;
    }

}
