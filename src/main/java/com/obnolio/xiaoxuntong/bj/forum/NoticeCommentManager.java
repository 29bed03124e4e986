/*
 * Stores a user's forum comment notifications in the local SQLite table forum_notice_comment_table
 * and reads them back for display. The save methods take protocol objects, skip forums that
 * ForumListManager does not know, prefer contact aliases over the names sent, and write rows with
 * replace. The read methods rebuild NoticeCommentInfo objects by column position into one shared
 * list. getUnReadNoticeList clears and refills that list, while the paging and new-notice readers
 * only add to it, so it has to run first. Queries filter by a static userId that getInstance
 * refreshes from UserManager on every call, and a forumId of -1 means all forums in the methods
 * that have that branch.
 */
package com.obnolio.xiaoxuntong.bj.forum;

import android.content.ContentValues;
import android.database.Cursor;

import com.obnolio.microschool.protocol.CommentNoticeContent;
import com.obnolio.microschool.protocol.NoticeForumCommentProtocol;
import com.obnolio.xiaoxuntong.bj.contact.Contact;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.Util;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 管理新评论管理类: 提供  存储新评论通知数据到DB；删除新评论通知数据；提供列表数据；更新阅读状态等功能。
 *
 */
public class NoticeCommentManager {
	/**
	 * The single instance, created lazily by getInstance.
	 */
	private static NoticeCommentManager manager = null;
	/**
	 * The shared list that the reader methods fill and return. Callers holding a returned list see
	 * all later changes to it.
	 */
	private List<NoticeCommentInfo> noticeList;
	private SQLiteDatabase db;
	/**
	 * The user that every query, update and delete filters by. It is refreshed only inside
	 * getInstance, so a reference kept across a user change keeps the old id until getInstance is
	 * called again.
	 */
	private static long userId;
	/**
	 * The ids from the last pulled batch, at the same indexes as that batch's array.
	 */
	private long[] pullNoticeCommentIDs;
	
	public static NoticeCommentManager getInstance(){
		if(manager==null){
			manager = new NoticeCommentManager();
		}
		// Runs on every call, not only the first, so that userId follows the current user.
		userId = UserManager.getInstance().getUserInfo().getUserId();
		return manager;
	}
	
	private NoticeCommentManager(){
		noticeList = new ArrayList<NoticeCommentInfo>();
		// The handle is taken once here, and every method reuses it.
		db = MSsqlite.getDb();
	}
	
	/**
	 * Returns the very list object that the readers clear and add to, not a copy.
	 */
	public List<NoticeCommentInfo> getNoticeList() {
		return noticeList;
	}
	
	public void setNoticeList(List<NoticeCommentInfo> noticeList) {
		this.noticeList = noticeList;
	}
	
	
	/**
	 * 推送单条数据的场合!
	 */
	public void saveNoticeData(NoticeForumCommentProtocol pro){
//		当本地不存在该论坛信息的时候,不予以存储!
		if(null != ForumListManager.getInstance().getForumInfoById(pro.forumID)){
			ContentValues cv = new ContentValues();
			cv.put("forum_notice_comment_id", pro.replyID);
			cv.put("forum_topic_id", pro.topicID);
			cv.put("forum_notice_comment_author_id", pro.followerID);
			// A contact's alias wins over the name sent in the protocol. replaceNameByAlias
			// returns null when there is no contact or no alias, and then pro.followerName is
			// stored instead.
			String relativeName = replaceNameByAlias(pro.followerID);
			cv.put("forum_notice_comment_author_name", (relativeName==null?pro.followerName:relativeName));
			// A commentID above zero marks a reply to an earlier comment. Only in that case are
			// the replied-to author's id and name stored; otherwise those two columns are left out
			// of the row.
			if(pro.commentID > 0){
				//---------评论回复的场合-------------
				cv.put("forum_notice_comment_reply_id", pro.commentAuthorID);//评论回复的场合,被评论的ID
				String commentAuthorRelativeName = replaceNameByAlias(pro.commentAuthorID);
				cv.put("forum_notice_comment_reply_name", (commentAuthorRelativeName==null?pro.commentAuthorName:commentAuthorRelativeName));
			}
			//------原有信息评论的场合,这些字段维持为空--------
			
			//---------公共信息-------------
			cv.put("forum_notice_comment_content", pro.content);
			// This is the same pattern the readers pass to Util.StringToDate. Changing it on only
			// one side would break the parsing of stored times.
			cv.put("forum_notice_comment_time", Util.DateToString(pro.date, "yyyy-MM-dd HH:mm:ss"));
			cv.put("forum_notice_comment_isread", "0");
			cv.put("forum_notice_comment_avatar", pro.followerAvatarURL);
			cv.put("forum_notice_comment_reply_comment_id", pro.commentID);
			// Reads the id from UserManager directly rather than using the static userId; both
			// come from the same call.
			cv.put("userId", UserManager.getInstance().getUserInfo().getUserId());
			
			cv.put("forum_id", pro.forumID);
			
			// Stored as the text "1" or "0". The readers read column 13 as an int and treat only 1
			// as a topic with a picture.
			if(pro.topicWithGfx){
				cv.put("forum_notice_comment_topic_content_type", "1");
			}else{
				cv.put("forum_notice_comment_topic_content_type", "0");
			}
			cv.put("forum_notice_comment_topic_content", pro.topicContent);
			// replace is SQLite's INSERT OR REPLACE. If the table declares a unique key, a row
			// that clashes with it is removed and this one is inserted, so a repeated notice
			// overwrites instead of failing.
			db.replace("forum_notice_comment_table", null, cv);
			
			// 用发文人的最新头像来更新评论列表的老字段
			if(pro.followerAvatarURL != null && !"".equals(pro.followerAvatarURL)){
				// Runs after the insert, so the new row is updated as well. All of this follower's
				// rows for the current user get the latest avatar, and a null or empty URL skips
				// the update so stored avatars are not blanked.
				updateContactNewestAvartarUrl(pro.followerID, pro.followerAvatarURL);
			}
		
		}
	}

	/**
	 * 存储从服务器拉取到的一组评论通知数据
	 * @param commentNotices
	 */
	public void saveNoticeCommentArrayData(CommentNoticeContent[] commentNotices){
		pullNoticeCommentIDs = null;
		// The array is rebuilt on each call with the same length as the input, so a null input
		// array throws at .length. Entries for notices in unknown forums stay 0: for example,
		// three notices with the middle one skipped give {id0, 0, id2}.
		pullNoticeCommentIDs = new long[commentNotices.length];
		
		for(int k=0; k<commentNotices.length; k++){
			CommentNoticeContent pro = commentNotices[k];
			// 当本地不存在该论坛信息的时候,不予以存储!
			if(null != ForumListManager.getInstance().getForumInfoById(pro.forumID)){
				//记录服务器发送过来了哪些评论通知,暂存于内存中
				pullNoticeCommentIDs[k] = pro.replyID;
				ContentValues cv = new ContentValues();
				cv.put("forum_notice_comment_id", pro.replyID);
				cv.put("forum_topic_id", pro.topicID);
				cv.put("forum_notice_comment_author_id", pro.followerID);
				String relativeName = replaceNameByAlias(pro.followerID);
				cv.put("forum_notice_comment_author_name", (relativeName==null?pro.followerName:relativeName));
				if(pro.commentID > 0){
					//---------评论回复的场合-------------
					cv.put("forum_notice_comment_reply_id", pro.commentAuthorID);//评论回复的场合,被评论的ID
					String commentAuthorRelativeName = replaceNameByAlias(pro.commentAuthorID);
					cv.put("forum_notice_comment_reply_name", (commentAuthorRelativeName==null?pro.commentAuthorName:commentAuthorRelativeName));
				}
				//------原有信息评论的场合,这些字段维持为空--------
				
				//---------公共信息-------------
				cv.put("forum_notice_comment_content", pro.content);
				cv.put("forum_notice_comment_time", Util.DateToString(pro.date, "yyyy-MM-dd HH:mm:ss"));
				cv.put("forum_notice_comment_isread", "0");
				cv.put("forum_notice_comment_avatar", pro.followerAvatarURL);
				cv.put("forum_notice_comment_reply_comment_id", pro.commentID);
				cv.put("userId", UserManager.getInstance().getUserInfo().getUserId());
				cv.put("forum_id", pro.forumID);
				
				if(pro.topicWithGfx){
					cv.put("forum_notice_comment_topic_content_type", "1");
				}else{
					cv.put("forum_notice_comment_topic_content_type", "0");
				}
				cv.put("forum_notice_comment_topic_content", pro.topicContent);
				
				// Uses the same row layout as saveNoticeData, but no avatar refresh of older rows
				// follows.
				db.replace("forum_notice_comment_table", null, cv);
			}
			
		}
	}
	
	// 用发文人的最新头像来更新评论列表的老字段
	public void updateContactNewestAvartarUrl(long followerID, String followerAvatarURL){
		// Matches on the author id and the static userId, so only this user's notices from that
		// follower change. The read state is left as it is.
		ContentValues cv = new ContentValues();
		cv.put("forum_notice_comment_avatar", followerAvatarURL);
		db.update("forum_notice_comment_table", cv, "forum_notice_comment_author_id=? and userId=?", new String[]{
				followerID+"", userId+""
		});
	}
	
	/**
	 * 优先显示别名
	 * @param authorId
	 * @return
	 */
	public String replaceNameByAlias(long authorId){
		// Returns null when MSContact has no contact for the id. The alias itself may also be
		// null, and the callers then fall back to the protocol name.
		String relativeName = null;
		Contact aContact = MSContact.getContact().getAContact(authorId);
		if(aContact!=null){
			relativeName = aContact.getAlias();
		}
		return relativeName;
	}
	
	
	/**
	 * 取得未读评论通知(-1表示全部论坛)
	 * @param forumId
	 */
	public List<NoticeCommentInfo> getUnReadNoticeList(long forumId){
		Cursor c = null;
		AppLogger.i("dcc", "getUnReadNoticeList");
		
		// A value of -1 means all forums; any other value adds a forum_id filter. Rows come back
		// with the highest notice id first.
		if(forumId == -1){
			c = db.rawQuery("select * from forum_notice_comment_table where forum_notice_comment_isread=? and userId=? order by forum_notice_comment_id desc ",
					new String[]{"0"+"", userId+""});
		}else{
			c = db.rawQuery("select * from forum_notice_comment_table where forum_notice_comment_isread=? and userId=? and forum_id=?  order by forum_notice_comment_id desc ",
					new String[]{"0"+"", userId+"", forumId+""});
		}
		
		if(c!=null){
			// The list is cleared only when the cursor is non-null, right before the refill. This
			// is the call that starts a fresh list for the paging methods to extend.
			noticeList.clear();
			while(c.moveToNext()){
				// Columns are read by position from select *, so indexes 0 to 10, 13 and 14 must
				// match the table's column order. Indexes 11 and 12 are not read.
				long noticeCommentID = c.getLong(0);
				long topicID = c.getLong(1);
				long followerID = c.getLong(2);
				String followerName = c.getString(3);
				long commentAuthorID = c.getLong(4);
				String commentAuthorName = c.getString(5);
				String content = c.getString(6);
				String time = c.getString(7);
				String isRead = c.getString(8);
				String followerAvatarURL = c.getString(9);
				long noticeCommentCommentID = c.getLong(10);
				int topicContentTypeInt = c.getInt(13);
				String topicContent = c.getString(14);
				
				// Only the value 1 marks a topic with a picture; 0 or any other value gives false.
				boolean topicWithGfx = (topicContentTypeInt==1)?true:false;
				
				// The notice id from column 0 goes into the replyCommentID slot, and the
				// replied-to comment id from column 10 goes into commentID. forumId is the method
				// argument, so it is -1 for the all-forum query.
				NoticeCommentInfo info = new NoticeCommentInfo(
						followerID, followerName, followerAvatarURL, topicID, 
						noticeCommentCommentID, noticeCommentID, 
						content, 
						Util.StringToDate(time, "yyyy-MM-dd HH:mm:ss"), 
						isRead, forumId, commentAuthorID, commentAuthorName
						
						, topicWithGfx, topicContent);
				noticeList.add(info);
			}
			c.close();
			c=null;
		}
		return noticeList;
	}
	
	/**
	 * 将指定论坛下的所有通知更新为已读
	 * @param forumId
	 */
	public void updateReadState(long forumId){
		ContentValues cv = new ContentValues();
		cv.put("forum_notice_comment_isread", 1);
		// Marks every notice in one forum as read for this user. There is no -1 branch here, so -1
		// is matched literally as a forum id.
		db.update("forum_notice_comment_table", cv, "forum_id=? and userId=?", new String[]{forumId+"", userId+""});
	}

	/**
	 * 按下一页取已读通知(ID小于__commentId),追加到列表,返回本页条数
	 * @param forumId -1表示全部论坛
	 * @param __commentId
	 * @return
	 */
	public int getReadNoticeListNextPage(long forumId, long __commentId) {
		Cursor c = null;
		int result=0;
		AppLogger.i("dcc", "getReadNoticeListNextPage");
		// Keyset paging: only read rows with an id below __commentId, ten per page, highest id
		// first. For example, if the last listed id is 57, passing 57 returns up to 10 read rows
		// with ids from 56 downward.
		if(forumId == -1){
			c = db.rawQuery("select * from forum_notice_comment_table where forum_notice_comment_isread=? and userId=? and forum_notice_comment_id < ? order by forum_notice_comment_id desc limit 0 , 10",
					new String[]{"1"+"", userId+"", __commentId+""});
		}else{
			c = db.rawQuery("select * from forum_notice_comment_table where forum_notice_comment_isread=? and userId=? and forum_id=? and forum_notice_comment_id < ? order by forum_notice_comment_id desc limit 0 , 10",
					new String[]{"1"+"", userId+"", forumId+"", __commentId+""});
		}
		
		if(c!=null){
			// The count covers this page only, so it ranges from 0 to 10. A value below 10 means
			// no older read rows were left at the time of the query.
			result=c.getCount();
			while(c.moveToNext()){
				long noticeCommentID = c.getLong(0);
				long topicID = c.getLong(1);
				long followerID = c.getLong(2);
				String followerName = c.getString(3);
				long commentAuthorID = c.getLong(4);
				String commentAuthorName = c.getString(5);
				String content = c.getString(6);
				String time = c.getString(7);
				String isRead = c.getString(8);
				String followerAvatarURL = c.getString(9);
				long noticeCommentCommentID = c.getLong(10);
				int topicContentTypeInt = c.getInt(13);
				String topicContent = c.getString(14);

				boolean topicWithGfx = (topicContentTypeInt==1)?true:false;
				NoticeCommentInfo info = new NoticeCommentInfo(followerID, followerName, followerAvatarURL, topicID, 
						noticeCommentCommentID, noticeCommentID, 
						content, 
						Util.StringToDate(time, "yyyy-MM-dd HH:mm:ss"), 
						isRead, forumId, commentAuthorID, commentAuthorName
						,topicWithGfx, topicContent);
				// Appended after what is already listed; the list is not cleared.
				noticeList.add(info);
			}
			c.close();
			c=null;
			
		}
		
		return result;
	}
	
	/**
	 * 将指定论坛的未读通知按顺序插入到列表开头
	 * @param forumId
	 * @return
	 */
	public List<NoticeCommentInfo> getUnReadNoticeListWhenNewNotice(long forumId) {
		Cursor c = null;
		AppLogger.i("dcc", "getUnReadNoticeListWhenNewNotice");
		int i=0;
		// This method has no -1 branch; it always filters by the given forum.
		c = db.rawQuery("select * from forum_notice_comment_table where forum_notice_comment_isread=? and userId=? and forum_id=?  order by forum_notice_comment_id desc ",
					new String[]{"0"+"", userId+"", forumId+""});
		if(c!=null){
			while(c.moveToNext()){
				long noticeCommentID = c.getLong(0);
				long topicID = c.getLong(1);
				long followerID = c.getLong(2);
				String followerName = c.getString(3);
				long commentAuthorID = c.getLong(4);
				String commentAuthorName = c.getString(5);
				String content = c.getString(6);
				String time = c.getString(7);
				String isRead = c.getString(8);
				String followerAvatarURL = c.getString(9);
				long noticeCommentCommentID = c.getLong(10);
				int topicContentTypeInt = c.getInt(13);
				String topicContent = c.getString(14);
				
				boolean topicWithGfx = (topicContentTypeInt==1)?true:false;
				
				NoticeCommentInfo info = new NoticeCommentInfo(
						followerID, followerName, followerAvatarURL, topicID, 
						noticeCommentCommentID, noticeCommentID, 
						content, 
						Util.StringToDate(time, "yyyy-MM-dd HH:mm:ss"), 
						isRead, forumId, commentAuthorID, commentAuthorName
						
						, topicWithGfx, topicContent);
				// Inserting at i++ keeps these rows in descending order at the front: rows 30 and
				// 29 land at positions 0 and 1, ahead of the existing entries. Nothing already in
				// the list is removed or checked, so an unread row that is already listed is
				// inserted a second time.
				noticeList.add(i++, info);
			}
			c.close();
			c=null;
		}
		return noticeList;
	}

	/**
	 * 删除所有通知评论
	 * @param forumId
	 */
	public void deleteAllNotice(long forumId) {
		// A value of -1 deletes every notice of this user in all forums; otherwise only the given
		// forum's notices are deleted.
		if(forumId == -1){
			db.execSQL("delete from forum_notice_comment_table where userId=?", new String[]{userId+""});
		}else{
			db.execSQL("delete from forum_notice_comment_table where userId=? and forum_id=? ", new String[]{userId+"", forumId+""});
		}
	}
	
	public void deleteNoticeByCommentId(long replyId) {
		// replyId is matched against forum_notice_comment_id, the column where the saves store the
		// protocol's replyID.
		db.execSQL("delete from forum_notice_comment_table where forum_notice_comment_id=? and userId=?", new String[]{replyId+"", userId+""});
	}

	
	/**
	 * Loads the first page of read notices for one forum, up to ten, and appends them to the list
	 * without clearing it. There is no -1 branch, and the return value is the number of rows on
	 * this page.
	 */
	public int getReadNoticeListNextPage(long forumId) {
		Cursor c = null;
		int result=0;
		AppLogger.i("dcc", "getReadNoticeListNextPage");
			c = db.rawQuery("select * from forum_notice_comment_table where forum_notice_comment_isread=? and userId=? and forum_id=? order by forum_notice_comment_id desc limit 0 , 10",
					new String[]{"1"+"", userId+"", forumId+""});
		
		if(c!=null){
			result=c.getCount();
			while(c.moveToNext()){
				long noticeCommentID = c.getLong(0);
				long topicID = c.getLong(1);
				long followerID = c.getLong(2);
				String followerName = c.getString(3);
				long commentAuthorID = c.getLong(4);
				String commentAuthorName = c.getString(5);
				String content = c.getString(6);
				String time = c.getString(7);
				String isRead = c.getString(8);
				String followerAvatarURL = c.getString(9);
				long noticeCommentCommentID = c.getLong(10);
				
				// 话题内容相关字段的索引位置为13,14
				int topicContentTypeInt = c.getInt(13);
				String topicContent = c.getString(14);
				
				boolean topicWithGfx = (topicContentTypeInt==1)?true:false;
				NoticeCommentInfo info = new NoticeCommentInfo(followerID, followerName, followerAvatarURL, topicID, 
						noticeCommentCommentID, noticeCommentID, 
						content, 
						Util.StringToDate(time, "yyyy-MM-dd HH:mm:ss"), 
						isRead, forumId, commentAuthorID, commentAuthorName
						
						,topicWithGfx, topicContent);
				noticeList.add(info);
			}
			c.close();
			c=null;
			
		}
		
		return result;
	}
	
	public void deleteNoticeByTopicId(long topicId) {
		db.execSQL("delete from forum_notice_comment_table where forum_topic_id=? and userId=?", new String[]{topicId+"", userId+""});
	}
	
	//按下一页 取 已读通知的数量.
	public int getReadNoticeListCountNextPage(long forumId, long __commentId) {
		Cursor c = null;
		int result=0;
		AppLogger.i("dcc", "getReadNoticeListCountNextPage");
		// Runs the same query as the forum branch of the paged reader but only counts the rows,
		// from 0 to 10. It tells whether older read rows exist without changing the list.
		c = db.rawQuery("select * from forum_notice_comment_table where forum_notice_comment_isread=? and userId=? and forum_id=? and forum_notice_comment_id < ? order by forum_notice_comment_id desc limit 0 , 10",
				new String[]{"1"+"", userId+"", forumId+"", __commentId+""});
		
		if(c!=null){
			result=c.getCount();
			c.close();
			c=null;
		}
		
		return result;
	}
	
	//返回 未读通知总数
	public int getUnReadNoticeListTotalCount(){
		Cursor c = null;
		AppLogger.i("dcc", "getUnReadNoticeListTotalCount");
		int cnt = 0;
		// Counts all unread rows of this user across every forum; the order by clause does not
		// affect the count.
		c = db.rawQuery("select * from forum_notice_comment_table where forum_notice_comment_isread=? and userId=? order by forum_notice_comment_id desc ",
					new String[]{"0"+"", userId+""});
		if(c!=null){
			cnt= c.getCount();
			c.close();
			c = null;
		}
		return cnt;
	}
	
	//获得 某论坛的 未读 信息!
	/**
	 * 包含 数量 + 最新发表评论者的头像
	 * @param forumId
	 * @return
	 */
	public NoticeForumInfo getUnReadNoticeCountAndAvatar(long forumId) {
		Cursor c = null;
		AppLogger.i("dcc", "getUnReadNoticeCountAndAvatar");
		NoticeForumInfo noticeForumInfo = null;
		// Returns null when the forum has no unread rows. Otherwise it returns the total count
		// together with the avatar from the first row, the one with the highest notice id.
		c = db.rawQuery("select * from forum_notice_comment_table where forum_notice_comment_isread=? and userId=? and forum_id=?  order by forum_notice_comment_id desc ",
					new String[]{"0"+"", userId+"", forumId+""});
		if(c!=null && c.getCount() > 0){
			while(c.moveToNext()){
				String followerAvatarURL = c.getString(9);
				// The break means only the first row is used.
				noticeForumInfo = new NoticeForumInfo(c.getCount(), followerAvatarURL);
				break;
			}
			
		}
		c.close();
		c = null;
		
		return noticeForumInfo;
	}
	
	/**
	 * 查询其他论坛(非指定论坛)下的未读评论通知数
	 * @param notThisForumId
	 * @return
	 */
	public int getUnReadNoticeCountInOtherForums(long notThisForumId) {
		int count = 0;
		Cursor c = null;
		AppLogger.i("dcc", "getUnReadNoticeCountInOtherForums");
		// forum_id<>? counts the unread notices of every forum except the given one.
		c = db.rawQuery("select * from forum_notice_comment_table where forum_notice_comment_isread=? and userId=? and forum_id<>?  order by forum_notice_comment_id desc ",
					new String[]{"0"+"", userId+"", notThisForumId+""});
		if(c!=null){
			count = c.getCount();
			c.close();
			c = null;
		}
		return count;
	}
	
	/**
	 * 查询指定论坛的未读通知数(-1表示全部论坛)
	 * @param passByForumId
	 * @return
	 */
	public int getUnReadNoticeCountByForumId(long passByForumId){
		int count = 0;
		Cursor c = null;
		AppLogger.i("dcc", "getUnReadNoticeCountByForumId");
		if(passByForumId == -1){
			c = db.rawQuery("select * from forum_notice_comment_table where forum_notice_comment_isread=? and userId=? order by forum_notice_comment_id desc ",
					new String[]{"0"+"", userId+""});
		}else{
			c = db.rawQuery("select * from forum_notice_comment_table where forum_notice_comment_isread=? and userId=? and forum_id=?  order by forum_notice_comment_id desc ",
					new String[]{"0"+"", userId+"", passByForumId+""});
		}
		if(c!=null){
			count = c.getCount();
			c.close();
			c = null;
		}
		return count;
	}
	
	/**
	 * 查询所有通知(已读和未读)的数量(-1表示全部论坛)
	 * @param passByForumId
	 * @return
	 */
	public int getAllReadNoticeCountByForumId(long passByForumId){
		int count = 0;
		Cursor c = null;
		AppLogger.i("dcc", "getAllReadNoticeCountByForumId");
		if(passByForumId == -1){
			// Counts read and unread rows alike, despite the method name; -1 drops the forum
			// filter.
			c = db.rawQuery("select * from forum_notice_comment_table where userId=? order by forum_notice_comment_id desc ",
					new String[]{userId+""});
		}else{
			c = db.rawQuery("select * from forum_notice_comment_table where userId=? and forum_id=?  order by forum_notice_comment_id desc ",
					new String[]{ userId+"", passByForumId+""});
		}
		if(c!=null){
			count = c.getCount();
			c.close();
			c = null;
		}
		return count;
	}
	
	/**
	 * 返回最近一次拉取到的评论通知的ID
	 * @return
	 */
	public long[] getPullNoticeCommentIDs() {
		// Returns the array itself, or null before the first pull. A 0 entry marks a notice that
		// was skipped.
		return pullNoticeCommentIDs;
	}

	/**
	 * 设置拉取到的评论通知的ID
	 * @param pullNoticeCommentIDs
	 */
	public void setPullNoticeCommentIDs(long[] pullNoticeCommentIDs) {
		this.pullNoticeCommentIDs = pullNoticeCommentIDs;
	}
}
