/*
 * Counts and marks as read the current user's new-topic notices in forum_notice_topic_table, using
 * a database handle taken once when the single instance is created. Every getInstance call
 * refreshes the shared userId, and every query then filters by that userId. Counts come from the
 * number of rows a query returns.
 */
package com.obnolio.xiaoxuntong.bj.forum;

import android.content.ContentValues;
import android.database.Cursor;

import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.db.SQL_DEF;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 新话题通知管理类：forum_notice_topic_table 中当前用户的新话题通知（forum_notice_topic_isread 0 未读，1 已读），
 * 提供未读数和更新阅读状态。评论通知见 NoticeCommentManager。
 */
public class NoticeTopicManager {
	private static NoticeTopicManager manager = null;
	private SQLiteDatabase db;
	/**
	 * Static and overwritten by each getInstance call. A reference kept from an earlier call
	 * follows whichever user was current at the latest getInstance.
	 */
	private static long userId;

	/**
	 * userId 每次调用都重新读取，查询使用最近一次 getInstance 时的当前用户
	 */
	public static NoticeTopicManager getInstance() {
		if (manager == null) {
			manager = new NoticeTopicManager();
		}
		userId = UserManager.getInstance().getUserInfo().getUserId();
		return manager;
	}

	private NoticeTopicManager() {
		db = MSsqlite.getDb();
	}

	/**
	 * 所有论坛的未读新话题数
	 * @return
	 */
	public int getAllUnReadNoticeCount() {
		int count = 0;
		// The arguments are the read flag "0" for unread, then the userId, in the order of the
		// placeholders in the shared query. The count is the number of returned rows.
		Cursor c = db.rawQuery(SQL_DEF.SELECT_FORUM_NOTICE_TOPIC_TABLE_ALL, new String[] { "0", userId + "" });
		if (c != null) {
			count = c.getCount();
			c.close();
		}
		AppLogger.i("dcc", "getAllUnReadNoticeCount count=" + count);
		return count;
	}

	/**
	 * 指定论坛以外的其他论坛中的未读新话题数
	 * @param notThisForumId
	 * @return
	 */
	public int getUnReadNoticeCountInOtherForums(long notThisForumId) {
		int count = 0;
		// The excluded forum id is the third argument. Passing -1 matches no real forum, so all
		// forums are counted.
		Cursor c = db.rawQuery(SQL_DEF.SELECT_FORUM_NOTICE_TOPIC_TABLE_ALL_OTHER_FORUM,
				new String[] { "0", userId + "", notThisForumId + "" });
		if (c != null) {
			count = c.getCount();
			c.close();
		}
		return count;
	}

	/**
	 * 将指定论坛的新话题通知更新为已读
	 * @param forumId
	 */
	public void updateReadState(long forumId) {
		ContentValues cv = new ContentValues();
		cv.put(SQL_DEF.FORUM_NOTICE_TOPIC_ISREAD, 1);
		// Sets the read flag to 1 only for rows matching both this forum and the current user.
		db.update(SQL_DEF.FORUM_NOTICE_TOPIC_TABLE, cv, "forum_id=? and userId=?", new String[] { forumId + "", userId + "" });
	}

	/**
	 * 将当前用户所有论坛的新话题通知更新为已读
	 */
	public void updateReadState() {
		ContentValues cv = new ContentValues();
		cv.put(SQL_DEF.FORUM_NOTICE_TOPIC_ISREAD, 1);
		// Marks every forum's notices as read for the current user only. Other users' rows are
		// untouched.
		db.update(SQL_DEF.FORUM_NOTICE_TOPIC_TABLE, cv, "userId=?", new String[] { userId + "" });
	}
}
