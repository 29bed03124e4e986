/*
 * Keeps the current teacher's teaching rows in memory as a process-wide singleton. getInstance
 * compares the logged-in user id with the id the list was loaded for, and reloads from the
 * database whenever they differ, so switching accounts discards unsaved edits. Callers edit the
 * list from getInfoList() in place, then call saveTeachInfo, which rewrites all of that user's
 * rows from the list.
 */
package com.obnolio.xiaoxuntong.bj.setting;

import android.database.Cursor;

import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.db.SQL_DEF;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 当前教师的任教信息列表，与 teach_info_table 中该用户的行对应。
 * 调用者直接清空并重新填写 getInfoList()，再调用 saveTeachInfo() 保存。
 */
public class TeachInfoManager {
	private static TeachInfoManager manager = null;
	private SQLiteDatabase db = null;
	/** 列表所属的用户 */
	private long userId = -1;
	private ArrayList<TeachInfo> infoList = new ArrayList<TeachInfo>();

	private TeachInfoManager() {
		// The database handle is fetched only once, when the singleton is built; if it is null
		// then, load and save stay no-ops for the life of the instance.
		db = MSsqlite.getDb();
	}

	/**
	 * 用户变化（包括首次调用）时从数据库重新读取该用户的任教信息
	 */
	public static TeachInfoManager getInstance() {
		if (manager == null) {
			manager = new TeachInfoManager();
		}
		// The user id is read on every call, so a change of account is caught without an explicit
		// reset. The initial userId of -1 forces the first load unless the current id is itself
		// -1.
		long curUserId = UserManager.getInstance().getUserInfo().getUserId();
		if (manager.userId != curUserId) {
			manager.userId = curUserId;
			manager.loadTeachInfo();
		}
		return manager;
	}

	private void loadTeachInfo() {
		// The list is cleared before the null check, so a missing database leaves an empty list
		// rather than the previous user's rows.
		infoList.clear();
		if (db == null) {
			return;
		}
		// The one bound argument is the user id as a string; ascending _id returns rows in the
		// order saveTeachInfo inserted them.
		Cursor cursor = db.rawQuery(SQL_DEF.SELECT_TEACH_INFO + " order by _id asc", new String[] { userId + "" });
		if (cursor != null) {
			while (cursor.moveToNext()) {
				TeachInfo info = new TeachInfo(userId,
						cursor.getString(cursor.getColumnIndex(SQL_DEF.ACT_COURSE_CLASSES)),
						cursor.getString(cursor.getColumnIndex(SQL_DEF.ACT_TEACHER_CLASSES)),
						cursor.getString(cursor.getColumnIndex(SQL_DEF.ACT_SUBJECTS)),
						cursor.getString(cursor.getColumnIndex(SQL_DEF.ACT_SCHOOL)));
				infoList.add(info);
			}
			cursor.close();
		}
	}

	public ArrayList<TeachInfo> getInfoList() {
		return infoList;
	}

	/**
	 * 用内存中的列表替换该用户在表中的全部行
	 */
	public void saveTeachInfo() {
		if (db == null) {
			return;
		}
		// The delete and the inserts commit together in one transaction. An empty list simply
		// deletes every row of this user.
		db.beginTransaction();
		db.execSQL(SQL_DEF.DEL_TEACH_INFO, new Object[] { userId });
		for (int i = 0; i < infoList.size(); i++) {
			TeachInfo info = infoList.get(i);
			// 参数顺序与 INSERT_TEACH_INFO 的列顺序一致
			db.execSQL(SQL_DEF.INSERT_TEACH_INFO, new Object[] { userId,
					info.getAct_teacher_classes(), info.getAct_course_classes(),
					info.getAct_subjects(), info.getAct_school() });
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
}
