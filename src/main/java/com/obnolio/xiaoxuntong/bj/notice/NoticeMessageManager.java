/*
 * Process-wide holder of the notice-sending screen's state: the chosen contact tree, the selected
 * school, the draft text and a refresh flag, plus the school groups loaded for contacts. Those
 * groups nest as school, then contact groups, then users, and saveData writes all three levels
 * into three tables of the app database fetched once in the constructor. clearData empties both
 * the in-memory list and the tables. getInstance lazily creates and then returns one shared
 * instance.
 */
package com.obnolio.xiaoxuntong.bj.notice;

import android.content.ContentValues;

import com.obnolio.microschool.protocol.notice.ContactGroup;
import com.obnolio.microschool.protocol.notice.SchoolGroup;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 通知发送页面单例
 * 
 */
public class NoticeMessageManager {

	private List<NoticeMessage> messageList = null;
	private ContactTreeNode treeNode = null;// 选定的联系人树
	private static NoticeMessageManager manager = null;
	private boolean isShowRefresh = false;
	/**
	 * Static, and rewritten from the current user info on every getInstance call, not only when
	 * the instance is created.
	 */
	private static long userId = 0;
	
	/**
	 * Starts as an empty list, so saveData writes nothing and clearData does not fail before any
	 * setSchoolGroups call; a setter call replaces it with the caller's list.
	 */
	private List<SchoolGroup> schoolGroups = new ArrayList<SchoolGroup>();
	private SQLiteDatabase db = null;
	private SchoolGroup mSelectedSchool;
	private String noticeMessage;

	public NoticeMessageManager() {
		messageList = new ArrayList<NoticeMessage>();
		db = DatabaseHelper.getDb();
		
	}

	public static NoticeMessageManager getInstance() {
		if (null == manager) {
			manager = new NoticeMessageManager();
		}
		userId = UserManager.getInstance().getUserInfo().getUserId();

		return manager;
	}

	public boolean isShowRefresh() {
		return isShowRefresh;
	}

	public void setShowRefresh(boolean isShowRefresh) {
		this.isShowRefresh = isShowRefresh;
	}

	public ContactTreeNode getTreeNode() {
		return treeNode;
	}

	public void setTreeNode(ContactTreeNode treeNode) {
		this.treeNode = treeNode;
	}

	public List<SchoolGroup> getSchoolGroups() {
		return schoolGroups;
	}

	public void setSchoolGroups(List<SchoolGroup> schoolGroups) {
		this.schoolGroups = schoolGroups;
	}

	public SchoolGroup getSelectedSchool() {
		return mSelectedSchool;
	}

	public void setSelectedSchool(SchoolGroup mSelectedSchool) {
		this.mSelectedSchool = mSelectedSchool;
	}

	public String getNoticeMessage() {
		return noticeMessage;
	}

	public void setNoticeMessage(String noticeMessage) {
		this.noticeMessage = noticeMessage;
	}

	/**
	 * 更新联系人到数据库中
	 */
	private void updateData() {
		// Walks the same school, group, user nesting as saveData, writing users before their group
		// and each group before its school, but through update rather than replace.
		ContentValues cv = null;
		ContentValues user_cv = null;
		ContentValues class_cv = null;

		for (int i = 0; i < schoolGroups.size(); i++) {
			SchoolGroup info = schoolGroups.get(i);
			for (ContactGroup group : info.groups) {
				for (com.obnolio.microschool.protocol.notice.UserInfo user : group.members) {
					user_cv = new ContentValues();
					user_cv.put("class_id", group.groupId);
					user_cv.put("user_id", user.userId);
					user_cv.put("user_name", user.userName);

					user_cv.put("role", user.role);
					user_cv.put("avatar", user.avatar);

					db.update("notice_contact_user_info_table", user_cv, null, null);
				}

				class_cv = new ContentValues();
				class_cv.put("class_id", group.groupId);
				class_cv.put("class_name", group.groupName);
				class_cv.put("class_type", group.groupType);
				class_cv.put("school_id", info.groupId);
				db.update("notice_contact_class_table", class_cv, null, null);
			}

			cv = new ContentValues();
			cv.put("school_id", info.groupId);
			cv.put("school_name", info.groupName);
			db.update("notice_contact_school_table", cv, null, null);
		}
	}

	/**
	 * 保存联系人到数据库中
	 * */
	public void saveData() {
		ContentValues cv = null;
		ContentValues user_cv = null;
		ContentValues class_cv = null;

		// Each user row carries its group id and each group row its school id, linking the three
		// tables; replace inserts a row or, when it clashes with an existing row on a unique key,
		// deletes that row and inserts the new one.
		for (int i = 0; i < schoolGroups.size(); i++) {
			SchoolGroup info = schoolGroups.get(i);

			for (ContactGroup group : info.groups) {
				for (com.obnolio.microschool.protocol.notice.UserInfo user : group.members) {
					user_cv = new ContentValues();
					user_cv.put("class_id", group.groupId);
					user_cv.put("user_id", user.userId);
					user_cv.put("user_name", user.userName);

					user_cv.put("role", user.role);
					user_cv.put("avatar", user.avatar);

					db.replace("notice_contact_user_info_table", null, user_cv);
				}

				class_cv = new ContentValues();
				class_cv.put("class_id", group.groupId);
				class_cv.put("class_name", group.groupName);
				class_cv.put("class_type", group.groupType);
				class_cv.put("school_id", info.groupId);
				db.replace("notice_contact_class_table", null, class_cv);
			}

			cv = new ContentValues();
			cv.put("school_id", info.groupId);
			cv.put("school_name", info.groupName);
			db.replace("notice_contact_school_table", null, cv);
		}
	}

	/**
	 * Empties the in-memory groups first, then deletes every row from the school, class and user
	 * tables; the list object is kept, so anyone holding it from getSchoolGroups sees it empty.
	 */
	public void clearData() {
		schoolGroups.clear();
		db.execSQL("delete from notice_contact_school_table");
		db.execSQL("delete from notice_contact_class_table");
		db.execSQL("delete from notice_contact_user_info_table");
	}
}
