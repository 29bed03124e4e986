/*
 * Records and counts the current user's new contact requests in new_contact_notice_table. It uses
 * a single instance, and each getInstance call refreshes the static userId. A request is saved
 * only when the pair is not already present. Clearing removes all of the user's rows.
 */
package com.obnolio.xiaoxuntong.bj.message;

import android.database.Cursor;

import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.db.SQL_DEF;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 新联系人请求提示：在 new_contact_notice_table 中记录当前用户收到的新联系人请求，
 * 供通讯录“新的联系人”一栏显示数量。
 */
public class ContactManager {
	private static ContactManager manager = null;
	private SQLiteDatabase db = null;
	/**
	 * Static and overwritten on every getInstance, so all callers act for the user who was current
	 * at the latest call.
	 */
	private static long userId = 0;

	private ContactManager() {
		db = MSsqlite.getDb();
	}

	/**
	 * userId 每次调用都重新读取，与其它管理类相同
	 */
	public static ContactManager getInstance() {
		if (manager == null) {
			manager = new ContactManager();
		}
		userId = UserManager.getInstance().getUserInfo().getUserId();
		return manager;
	}

	/**
	 * 记录一个新联系人请求，同一个联系人只记一次
	 * @param contactId
	 */
	public void saveNewContactRequestNum(long contactId) {
		// Duplicates are avoided by checking for an existing row first. A second request from the
		// same contact leaves the count unchanged.
		Cursor cursor = db.rawQuery(SQL_DEF.SELECT_A_NEW_CONTACT_NOTICE, new String[] { userId + "", contactId + "" });
		boolean exists = false;
		if (cursor != null) {
			exists = cursor.getCount() > 0;
			cursor.close();
		}
		if (!exists) {
			db.execSQL(SQL_DEF.INSERT_NEW_CONTACT_NOTICE, new Object[] { userId, contactId });
		}
	}

	/**
	 * 当前用户未处理的新联系人请求数
	 * @return
	 */
	public int getNewContactNoticeCount() {
		int count = 0;
		// The count is the number of rows returned for the current user, one for each distinct
		// contact.
		Cursor cursor = db.rawQuery(SQL_DEF.SELECT_NEW_CONTACT_NOTICE_TABLE, new String[] { userId + "" });
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	/**
	 * 清除当前用户的全部新联系人请求
	 */
	public void clearNewContactRequest() {
		// Removes all of this user's rows, so the next count is 0.
		db.execSQL(SQL_DEF.CLEAR_NEW_CONTACT_NOTICE, new Object[] { userId });
	}
}
