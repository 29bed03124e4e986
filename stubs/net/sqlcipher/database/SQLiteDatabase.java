/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase (third-party encrypted
 * SQLite, not served by the registries we use). It wraps a plain android.database.sqlite.SQLiteDatabase
 * and hands every call on to it; nothing is encrypted. Only the members the app calls are here.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class SQLiteDatabase {

	/**
	 * Cursor factory type of the SQLCipher constructors; it is an Android cursor factory, so it can
	 * be handed on unchanged.
	 */
	public interface CursorFactory extends android.database.sqlite.SQLiteDatabase.CursorFactory {
	}

	private final android.database.sqlite.SQLiteDatabase db;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	/** The wrapped Android database. */
	android.database.sqlite.SQLiteDatabase getDatabase() {
		return db;
	}

	/**
	 * SQLCipher loads its native libraries here. Android's SQLite needs none, so this does nothing.
	 */
	public static void loadLibs(Context context) {
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	public void execSQL(String sql) {
		db.execSQL(sql);
	}

	public void execSQL(String sql, Object[] bindArgs) {
		db.execSQL(sql, bindArgs);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return db.rawQuery(sql, selectionArgs);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) {
		return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return db.insert(table, nullColumnHack, values);
	}

	public long replace(String table, String nullColumnHack, ContentValues initialValues) {
		return db.replace(table, nullColumnHack, initialValues);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return db.update(table, values, whereClause, whereArgs);
	}
}
