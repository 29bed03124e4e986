/*
 * Keeps one draft, a type plus text, per user, mirrored between memory and sms_draft_table.
 * getInstance is the only entry point: it creates the singleton once and reloads the draft
 * whenever the logged-in user id differs from the one cached in the static userId. Each setter
 * writes the whole row back, so the table holds at most one row per user.
 */
package com.obnolio.xiaoxuntong.bj.message;

import android.content.ContentValues;
import android.database.Cursor;

import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 作业、短信、成绩、评语的草稿（type 0 作业，1 短信，2 成绩，3 评语）。
 * SendSmsScreen 写入内容，MessageListScreen 回到前台时把它作为文字消息发出并清空。
 * 草稿按用户保存在数据库的 sms_draft_table 中（SQL_DEF 里没有这张表，由本类自己建立），
 * 这样在两个界面之间进程被回收也不会丢失。
 */
public class SmsManager {
	private static SmsManager manager = null;
	private SQLiteDatabase db = null;
	/**
	 * This is static so getInstance can compare it with the current user before using the
	 * instance.
	 */
	private static long userId = 0;

	private int type = 0;
	private String smsContent = null;

	private SmsManager() {
		db = MSsqlite.getDb();
		if (db != null) {
			db.execSQL("create table if not exists sms_draft_table"
					+ "(userId integer PRIMARY KEY, sms_type integer, sms_content text )");
		}
	}

	/**
	 * 用户切换时重新从数据库读取该用户的草稿
	 */
	public static SmsManager getInstance() {
		if (manager == null) {
			manager = new SmsManager();
			userId = UserManager.getInstance().getUserInfo().getUserId();
			manager.loadDraft();
		} else {
			long curUserId = UserManager.getInstance().getUserInfo().getUserId();
			if (curUserId != userId) {
				userId = curUserId;
				manager.loadDraft();
			}
		}
		return manager;
	}

	private void loadDraft() {
		// The fields are reset first, so a user with no saved row gets type 0 and null content
		// instead of the previous user's draft.
		type = 0;
		smsContent = null;
		if (db == null) {
			return;
		}
		Cursor cursor = db.rawQuery("select sms_type, sms_content from sms_draft_table where userId=?",
				new String[] { userId + "" });
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				type = cursor.getInt(0);
				smsContent = cursor.getString(1);
			}
			cursor.close();
		}
	}

	private void saveDraft() {
		if (db == null) {
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("userId", userId);
		cv.put("sms_type", type);
		cv.put("sms_content", smsContent);
		// Because userId is the primary key, replace acts as insert-or-update.
		db.replace("sms_draft_table", null, cv);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
		saveDraft();
	}

	public String getSmsContent() {
		return smsContent;
	}

	/**
	 * 保存草稿内容，"" 表示清空
	 */
	public void setSmsContent(String smsContent) {
		this.smsContent = smsContent;
		saveDraft();
	}
}
