/*
 * Defines an encrypted open helper whose school, class and user contact tables live in a per-user
 * file, plus static getDb accessors that lazily build one helper and cache one open handle. The
 * accessors construct an MSsqlite rather than this class, so the handle they return is for
 * MSsqlite's file. getDb(Context) must run once before the no-argument getDb returns anything but
 * null.
 */
package com.obnolio.xiaoxuntong.bj.db;

import android.content.Context;

import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper implements SQL_DEF {

    private static SQLiteDatabase db;

    private static MSsqlite theInstance;

    /**
     * Returns null only when no helper exists and no context is given. loadLibs runs before the
     * first getReadableDatabase, so the native SQLCipher libraries are present when the file
     * opens.
     */
    public static SQLiteDatabase getDb(Context context) {
        if (theInstance == null && context == null) {
            return null;
        }
        if (theInstance == null) {
            theInstance = new MSsqlite(context);
            SQLiteDatabase.loadLibs(context);
        }
        if (db == null) {
            db = theInstance.getReadableDatabase("OBNOLIO");
        }
        return db;
    }

    public static SQLiteDatabase getDb() {
        if (theInstance == null) {
            return null;
        }
        if (db == null) {
            db = theInstance.getReadableDatabase("OBNOLIO");
        }
        return db;
    }

    private static final String name = "bjxxt";
    private static final String DATABASE_NAME_EXT = ".db";

    /**
     * Any change to this number makes onUpgrade drop and recreate all three tables, and their rows
     * are lost.
     */
    private static final int version = 176;

    protected DatabaseHelper(Context context) {
        super(context, getDataBaseName(), null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists notice_contact_school_table(school_id integer PRIMARY KEY, school_name text )");
        db.execSQL("create table if not exists notice_contact_class_table(class_id integer PRIMARY KEY, class_name text, " +
        		"class_type integer, school_id integer )");
        db.execSQL("create table if not exists notice_contact_user_info_table(user_id integer, user_name text, role integer, " +
        		"class_id integer, avatar text )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        deleteAllTable(db);
        onCreate(db);
        AppLogger.d("peng", "db update");
    }

    private void deleteAllTable(SQLiteDatabase db) {
        db.execSQL("drop table if exists notice_contact_school_table");
        db.execSQL("drop table if exists notice_contact_class_table");
        db.execSQL("drop table if exists notice_contact_user_info_table");
    }

    public static void resetDB(SQLiteDatabase db) {

    }

    // one database file per logged-in user
    private static String getDataBaseName() {
        // The name is fixed when the constructor runs, so user id 123 gives bjxxt123.db.
        // UserManager must already hold user info at that point.
        String dbNane = name + UserManager.getInstance().getUserInfo().getUserId() + DATABASE_NAME_EXT;
        return dbNane;
    }

}
