/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteOpenHelper (third-party, not
 * served by the registries we use). It hands on to android.database.sqlite.SQLiteOpenHelper and gives
 * the subclass's onCreate/onUpgrade the wrapping net.sqlcipher SQLiteDatabase. No encryption.
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {

	private final android.database.sqlite.SQLiteOpenHelper helper;
	private SQLiteDatabase wrapper;

	public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		helper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
			@Override
			public void onCreate(android.database.sqlite.SQLiteDatabase db) {
				SQLiteOpenHelper.this.onCreate(wrap(db));
			}

			@Override
			public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
				SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
			}
		};
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	/**
	 * SQLCipher opens the file with this passphrase. Android's SQLite has no encryption, so the
	 * passphrase is taken and not used. The database returned is writable, as the callers write
	 * through it (SQLCipher's "readable" database is writable too unless the disk is full).
	 */
	public synchronized SQLiteDatabase getReadableDatabase(String password) {
		return wrap(helper.getWritableDatabase());
	}

	private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
		if (wrapper == null || wrapper.getDatabase() != db) {
			wrapper = new SQLiteDatabase(db);
		}
		return wrapper;
	}
}
