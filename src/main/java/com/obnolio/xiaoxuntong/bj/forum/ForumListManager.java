/*
 * Per-user cache of forum records backed by the forum_table table of the app's SQLCipher database.
 * getInstance sets up the single manager on first use and re-reads the current user id on every
 * call. initDataFromDB fills the in-memory list from that user's rows, and saveData writes the
 * list back row by row. Queries read columns by position, so they rely on the column order of
 * forum_table.
 */
package com.obnolio.xiaoxuntong.bj.forum;

import android.content.ContentValues;
import android.database.Cursor;

import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class ForumListManager {

	private static ForumListManager		manager	= null;

	/**
	 * Static and overwritten by each getInstance call, so every query uses the user who was
	 * current at the most recent getInstance, not at construction.
	 */
	private static long					userId	= 0;

	private List<ForumInfo>				forumList;

	/**
	 * Taken once, when the instance is created, and reused for every query after that.
	 */
	private SQLiteDatabase				db		= null;

	private ForumListManager() {
		forumList = new ArrayList<ForumInfo>();
		db = MSsqlite.getDb();
	}

	/**
	 * The user id is re-read even when the instance already exists, so after switching accounts,
	 * callers must go through getInstance before they query.
	 */
	public static ForumListManager getInstance() {
		if (manager == null) {
			manager = new ForumListManager();
		}

		userId = UserManager.getInstance().getUserInfo().getUserId();
		return manager;
	}

	/**
	 * Runs the full select only to count the rows; a null cursor counts as 0, and the cursor is
	 * closed before returning.
	 */
	public int getDataCount() {
		Cursor c = db
				.rawQuery(
						"select * from forum_table where userId=? order by forum_id asc",
						new String[] { new StringBuilder(userId + "")
								.toString() });

		int count = 0;

		if (c == null) {
			count = 0;
		} else {
			count = c.getCount();
		}

		if (c != null) {
			c.close();
		}

		return count;
	}

	/**
	 * Clears the list before reading, so rows are never duplicated and no rows leaves the list
	 * empty. Columns 0 to 9 are mapped by position, in this order: user id, forum id, name,
	 * speaker id, speaker name, speaker URL, content, background URL, local path, role.
	 */
	public void initDataFromDB() {
		Cursor c = db
				.rawQuery(
						"select * from forum_table where userId=? order by forum_id asc",
						new String[] { new StringBuilder(userId + "")
								.toString() });
		forumList.clear();

		if (c != null) {
			while (c.moveToNext()) {
				// This local variable hides the static userId field for the rest of the loop.
				long userId = c.getLong(0);
				long forumId = c.getLong(1);
				String forumName = c.getString(2);
				long lastSpeaker = c.getLong(3);
				String lastSpeakerName = c.getString(4);
				String lastSpeakerUrl = c.getString(5);
				String content = c.getString(6);
				String backgroundImageUrl = c.getString(7);
				AppLogger.i("dcc","backgroundImageUrl="+backgroundImageUrl);
				String backgroundImageLocalPath = c.getString(8);
				AppLogger.i("dcc","backgroundImageLocalPath="+backgroundImageLocalPath);
				int role = c.getInt(9);

				ForumInfo item = new ForumInfo(userId, forumId, forumName,
						lastSpeaker, lastSpeakerName, lastSpeakerUrl, content,
						backgroundImageUrl,backgroundImageLocalPath, role);
				forumList.add(item);
			}

			c.close();
		}
	}

	private void updateData() {
		for (int i = 0; i < forumList.size(); i++) {
			ForumInfo forum = forumList.get(i);
			ContentValues cv = new ContentValues();
			cv.put("forum_id", forum.getForumId());
			cv.put("forum_name", forum.getForumName());
			cv.put("forum_last_speaker_id", forum.getLastSpeaker());
			cv.put("forum_last_content", forum.getLastContent());
			cv.put("forum_background", forum.getBackgroundImage());
			cv.put("forum_role", forum.getRole());

			db.update("forum_table", cv, "userId=?",
					new String[] { new StringBuilder(userId + "").toString() });
		}
	}

	/**
	 * replace inserts each row, or overwrites the row that clashes with it on a unique constraint.
	 * Unlike the load path, the columns here are named, and isChangedBG is not stored.
	 */
	public void saveData() {
		for (int i = 0; i < forumList.size(); i++) {
			ForumInfo forum = forumList.get(i);
			ContentValues cv = new ContentValues();
			cv.put("userId", userId);
			cv.put("forum_id", forum.getForumId());
			cv.put("forum_name", forum.getForumName());
			cv.put("forum_last_speaker_id", forum.getLastSpeaker());
			cv.put("forum_last_speaker_name", forum.getLastSpeakerName());
			cv.put("forum_last_speaker_url", forum.getLastSpeakerUrl());
			cv.put("forum_last_content", forum.getLastContent());
			cv.put("forum_background", forum.getBackgroundImage());
			AppLogger.i("dcc","info.getBackgroundImage()="+forum.getBackgroundImage());
			cv.put("forum_background_local_path",forum.getBackgroundImageLocalPath());
			cv.put("forum_role", forum.getRole());

			db.replace("forum_table", null, cv);
		}
	}

	/**
	 * Returns the live list, not a copy, so changes made by callers reach saveData.
	 */
	public List<ForumInfo> getForumList() {
		return forumList;
	}

	public void setForumList(List<ForumInfo> forumList) {
		this.forumList = forumList;
	}

	/**
	 * Linear scan that returns the first forum with a matching id, or null when none matches.
	 */
	public ForumInfo getForumInfoById(long forumId) {
		for (ForumInfo f : forumList) {
			if (f.getForumId() == forumId) {
				return f;
			}
		}

		return null;
	}

	/**
	 * Reads column 8 (the local background path) from every matching row, so if several rows
	 * match, the last one wins; if none match, it returns null.
	 */
	public String getForumBgLocalPath(long forumId) {
		Cursor c = db
				.rawQuery(
						"select * from forum_table where userId=? and forum_id=? order by forum_id asc",
						new String[] { new StringBuilder(userId + "")
						.toString(),new StringBuilder(forumId + "")
						.toString() });
		String backgroundImageLocalPath = null;
		if (c != null) {
			while (c.moveToNext()) {
				backgroundImageLocalPath = c.getString(8);
				AppLogger.i("dcc","backgroundImageLocalPath="+backgroundImageLocalPath);
			}

			c.close();
		}
		return backgroundImageLocalPath;
	}

	/**
	 * Static and given its own database handle, and it looks up the user id itself, so it does not
	 * depend on getInstance having been called.
	 */
	public static void clearForumListByUid(SQLiteDatabase db) {
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		db.execSQL("delete from forum_table where userId=?",
				new String[] { new StringBuilder(userId + "").toString() });
	}
}
