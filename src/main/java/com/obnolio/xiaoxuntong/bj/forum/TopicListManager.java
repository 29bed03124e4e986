/*
 * Caches forum topics, their comments and their image URLs in local SQLCipher tables, and reads
 * them back into an in-memory page list of TopicInfo objects. Server data arrives through
 * replaceData, which writes each topic row, its comments and its images in one transaction.
 * getTopicListForRefresh then loads the newest 10 topics of the current forum into topicList, and
 * getTopicListNextPage appends the next older 10, using the last loaded id as the cursor. One
 * shared instance holds the current forum id, a static user id refreshed from UserManager on every
 * getInstance call, and id lists of deleted topics and comments that synchToDelete later purges.
 * Author names are replaced by contact aliases when saved, and updateAlias rewrites them
 * afterward.
 */
package com.obnolio.xiaoxuntong.bj.forum;

import android.content.ContentValues;
import android.database.Cursor;

import com.obnolio.microschool.protocol.ForumGetTopicProtocol;
import com.obnolio.xiaoxuntong.bj.contact.Contact;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

public class TopicListManager 
{
	/**
	 * Lazily created shared instance, so topicList and the forum settings below are seen by every
	 * caller of getInstance.
	 */
	private static TopicListManager manager = null;
	
	private SQLiteDatabase db;
	private List<TopicInfo> topicList = null;
	
	/**
	 * Static and overwritten on every getInstance call, so a value set through setUserId lasts
	 * only until the next getInstance. It scopes the forum_table joins and the notice-table
	 * deletes to the current user.
	 */
	private static long userId = 0;
	
	
	/**
	 * Only stored and returned here; no query in this class reads it.
	 */
	private boolean isManagerRole = false;
	
	/**
	 * Must be set before saving or paging: saveTopicData stamps every saved topic with this id,
	 * not with an id taken from the topic itself.
	 */
	private long forumId;
	private String forumName;
	
	private boolean isShowRefresh = false;
	
	//记录本次操作中，新增、删除的帖子
	private List<Long> addTopicIds = new ArrayList<Long>();
	/**
	 * Filled by callers through the getters; synchToDelete reads both delete lists but does not
	 * empty them.
	 */
	private List<Long> deletedTopicIds = new ArrayList<Long>();
	private List<Long> deletedCommentIds = new ArrayList<Long>();
	
	private TopicListManager()
	{
		topicList = new ArrayList<TopicInfo>();
		db = MSsqlite.getDb();
	}
	
	public static TopicListManager getInstance()
	{
		if(manager == null){
			manager = new TopicListManager();
		}
		// Runs on every call, not only on creation, so the id always matches the user UserManager
		// currently reports.
		userId = UserManager.getInstance().getUserInfo().getUserId();
		return manager;
	}
	
	public long getForumId() {
		return forumId;
	}

	public void setForumId(long forumId) {
		this.forumId = forumId;
	}

	/**
	 * Joins forum_table so only a forum linked to the current user counts. Because the order is
	 * descending, the first row holds the largest id. Returns 0 when no row matches, for example
	 * on an empty cache.
	 */
	public long getMaxTopicId()
	{
		long maxId = 0;
		Cursor c = db.rawQuery("select b.forum_topic_id from forum_table a, forum_topic_table b "+
				" where a.userId=? and  a.forum_id=b.forum_id and  a.forum_id=?  order by b.forum_topic_id desc "
				, new String[]{userId+"",forumId+""});
		if(c!=null)
		{
			if(c.moveToNext())
			{
				maxId = c.getLong(0);
			}
			c.close();
		}
		return maxId;
	}
	
	/**
	 * All writes share one transaction. If any topic throws, endTransaction runs without
	 * setTransactionSuccessful and the whole batch rolls back. An empty list commits nothing.
	 */
	public void replaceData(List<ForumGetTopicProtocol.Topic> topics)
	{
		db.beginTransaction();
		try {
		for (int i = 0; i < topics.size(); i++) {
			ForumGetTopicProtocol.Topic topic = topics.get(i);
			saveTopicData(topic);
			saveCommentData(topic.id, topic.comments);
			
			//这里针对图片做处理，作为本地化保存
			saveImageData(topic.id,topic.imgUrl,topic.thumbUrl);
		}
		db.setTransactionSuccessful();
		} finally {
		db.endTransaction();
		}
	}
	
	/**
	 * db.replace inserts the row or overwrites the existing row that has the same key, so saving a
	 * topic again refreshes it in place.
	 */
	public void saveTopicData(ForumGetTopicProtocol.Topic topic)
	{
		ContentValues cv = new ContentValues();
		
		cv.put("forum_topic_id", topic.id);
		cv.put("forum_id", forumId);
		cv.put("forum_topic_author_id", topic.author);
		// A local contact alias takes precedence over the name sent by the server; a null result
		// (no such contact) falls back to topic.authorName.
		String tempName = replaceNameByAlias(topic.author);
		tempName = tempName == null ? topic.authorName : tempName;
		cv.put("forum_topic_author_name", tempName);
		
		cv.put("forum_topic_author_url", topic.authorURL);
		cv.put("forum_topic_content", topic.content);
		cv.put("forum_topic_imgCount", topic.imgCount);
		cv.put("forum_topic_time", Util.DateToString(topic.time,"yyyy-MM-dd HH:mm:ss"));
		cv.put("forum_topic_type", topic.type);
		// type 3: shared content, stored as JSON in the topic body
		if(topic.type == 3){
			// For shared topics the content column still keeps the raw JSON; the parsed fields go
			// into four extra share columns.
			String json = topic.content;
			parseShareContent(cv, json);
		}
		
		db.replace("forum_topic_table", null, cv);
	}
	
	/**
	 * Missing keys become "" through optString. Malformed JSON is caught and logged, so the topic
	 * row is still saved, just without the share columns.
	 */
	private void parseShareContent(ContentValues cv,String resultJSON){
		try {
			AppLogger.v("json", "ResultJSON:"+resultJSON);
			JSONObject jobj = new JSONObject(resultJSON);
			String shareTitle = jobj.optString("title","");
			String shareImgUrl = jobj.optString("imageUrl","");
			String shareDesc = jobj.optString("comment","");
			String sharePageUrl = jobj.optString("url","");
			
			cv.put("forum_topic_share_title", shareTitle);
			cv.put("forum_topic_share_image_url", shareImgUrl);
			cv.put("forum_topic_share_desc", shareDesc);
			cv.put("forum_topic_share_page_url", sharePageUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public String replaceNameByAlias(long replyId)
	{
		// Returns null when MSContact knows no contact with this id; every caller treats null as
		// "use the server-supplied name".
		Contact contact = MSContact.getContact().getAContact(replyId);
		if (contact != null) {
			return contact.getAlias();
		}else {
			return null;
		}
	}
	
	/**
	 * One replace per comment, keyed by comment id. Both the author name and the replier name go
	 * through the alias lookup. It has no transaction of its own; when called from replaceData it
	 * runs inside that batch. The start and end log lines record timing.
	 */
	public void saveCommentData(long topicId,List<ForumGetTopicProtocol.Comment> comments)
	{
		ContentValues cv = null;
		
		AppLogger.i("dcc", "saveCommentData start "+Util.DateToString(new Date(), "HH:mm:ss SSS"));
		for (int i = 0; i < comments.size(); i++) {
			ForumGetTopicProtocol.Comment comment = comments.get(i);
			cv = new ContentValues();
			cv.put("forum_comment_id", comment.id);
			cv.put("forum_topic_id", topicId);
			cv.put("forum_comment_author_id", comment.author);
			String tempAuthName = replaceNameByAlias(comment.author);
			tempAuthName = tempAuthName == null ? comment.authorName : tempAuthName;
			cv.put("forum_comment_author_name", tempAuthName);
			
			cv.put("forum_comment_reply_id", comment.replier);
			String tempReplyName = replaceNameByAlias(comment.replier);
			tempReplyName = tempReplyName == null ? comment.replyName : tempReplyName;
			cv.put("forum_comment_reply_name", tempReplyName);
			
			cv.put("forum_comment_content", comment.content);
			cv.put("forum_comment_time", Util.DateToString(comment.time,"yyyy-MM-dd HH:mm:ss"));
			
			
			db.replace("forum_comment_table", null, cv);
		}
		AppLogger.i("dcc", "saveCommentData end "+Util.DateToString(new Date(), "HH:mm:ss SSS"));
	}
	
	public void saveImageData(long topicId,String[] urls,String[] thumbUrls)
	{
		ContentValues cv = null;
		
		// If either array is null, no images are saved. thumbUrls must be at least as long as
		// urls, or indexing it throws.
		if(urls!=null&&thumbUrls!=null)
		{
			for (int i = 0; i < urls.length; i++) 
			{
				cv = new ContentValues();
				// The id is the topic id followed by the 1-based position as text; for example,
				// topic 42's second image gets "422".
				cv.put("forum_image_id",""+topicId+""+(i+1));
				cv.put("forum_topic_id", topicId);
				cv.put("forum_image_url", urls[i]);
				//保存手机本地路径
				cv.put("forum_image_path","");
				cv.put("forum_image_thumb_url", thumbUrls[i]);
				cv.put("forum_image_thumb_path", "");
				db.replace("forum_image_table", null, cv);
			}
		}
		
	}
	
	
	/**
	 * Reads columns by position, so it depends on the forum_topic_table column order: 0 id, 1
	 * forum, 2 to 5 author and content, 7 time, 8 type, 9 to 12 share fields. Column 6 is not
	 * read. Unlike getMaxTopicId, it does not filter by user.
	 */
	public void getTopicListForRefresh()
	{
		Cursor c = db.rawQuery("select * from forum_topic_table where forum_id=? order by forum_topic_id desc limit 0 , ?"
				, new String[]{forumId+"","10"});
		if(c!=null)
		{
			// Cleared only after the query returns a cursor, so the old page remains if the cursor
			// is null.
			topicList.clear();
			
			while(c.moveToNext())
			{
				long topicId = c.getLong(0);
				long forumId = c.getLong(1);
				
				long authorId = c.getLong(2);
				String authorName = c.getString(3);
				String authorUrl = c.getString(4);
				String content = c.getString(5);
				String time = c.getString(7);
				// The type is stored as text and parsed back; a null or non-numeric value throws
				// NumberFormatException and aborts the load.
				byte type = Byte.parseByte(c.getString(8));
				
				//------分享-----------------------------------------------------------------------
				String shareTitle = c.getString(9);
				String shareImageUrl = c.getString(10);
				String shareDesc = c.getString(11);
				String sharePageUrl = c.getString(12);
				
				TopicInfo info = new TopicInfo(topicId, forumId, authorId, authorName, authorUrl, 
						content, Util.StringToDate(time,"yyyy-MM-dd HH:mm:ss"), type,
						shareTitle, shareImageUrl, shareDesc, sharePageUrl);
				//获取图片
				getImagesByTopicId(info);
				//获取评论
				getCommentsByTopicId(info);
				topicList.add(info);
			}
			c.close();
		}
	}
	
	/**
	 * Requires a non-empty topicList; otherwise get(size-1) throws. The list is ordered by
	 * descending id, so its last id is the cursor: if the last id is 120, this loads up to 10
	 * topics with ids below 120. Returns the number of rows fetched, so 0 means no older topics
	 * remain.
	 */
	public int getTopicListNextPage()
	{
		int count = 0;
		Cursor c = db.rawQuery("select * from forum_topic_table where forum_id=? and forum_topic_id<? " +
				"order by forum_topic_id desc limit 0 , ?"
				, new String[]{forumId+"",topicList.get(topicList.size()-1).getId()+"","10"});
		if(c!=null){
			count = c.getCount();
			while(c.moveToNext())
			{
				long topicId = c.getLong(0);
				long forumId = c.getLong(1);
				
				long authorId = c.getLong(2);
				String authorName = c.getString(3);
				String authorUrl = c.getString(4);
				String content = c.getString(5);
				String time = c.getString(7);
				byte type = Byte.parseByte(c.getString(8));
				//------分享-----------------------------------------------------------------------
				String shareTitle = c.getString(9);
				String shareImageUrl = c.getString(10);
				String shareDesc = c.getString(11);
				String sharePageUrl = c.getString(12);
				
				TopicInfo info = new TopicInfo(topicId, forumId, authorId, authorName, authorUrl, 
						content, Util.StringToDate(time,"yyyy-MM-dd HH:mm:ss"), type,
						shareTitle, shareImageUrl, shareDesc, sharePageUrl);
				//获取图片
				getImagesByTopicId(info);
				//获取评论
				getCommentsByTopicId(info);
				topicList.add(info);
			}
			c.close();
		}
		return count;
	}
	
	private void getImagesByTopicId(TopicInfo info)
	{
		Cursor c = db.rawQuery("select * from forum_image_table where forum_topic_id=?" +
				"order by forum_image_id asc "
				, new String[]{info.getId()+""});
		if(c!=null)
		{
			while(c.moveToNext())
			{
				// Column 2 is the remote URL and column 4 the thumbnail URL; the local-path
				// columns 3 and 5 are read but not used.
				String url = c.getString(2);
				c.getString(3);
				String thumUrl = c.getString(4);
				c.getString(5);
				
				TopicImageInfo imageInfo = new TopicImageInfo(thumUrl, url); 
				
				info.getImagesList().add(imageInfo);
			}
			c.close();
		}
	}
	
	private void getCommentsByTopicId(TopicInfo info)
	{
		Cursor c = db.rawQuery("select * from forum_comment_table where forum_topic_id=?" +
				"order by forum_comment_id asc "
				, new String[]{info.getId()+""});
		if(c!=null)
		{
			while(c.moveToNext())
			{
				// Column 1, the topic id, is skipped because the caller's TopicInfo already
				// supplies it.
				long id = c.getLong(0);
				long author = c.getLong(2);
				String authorName = c.getString(3);
				long reply = c.getLong(4);
				String replyName = c.getString(5);
				String content = c.getString(6);
				String time = c.getString(7);
				
				TopicCommentInfo commentInfo = new TopicCommentInfo(id, author, authorName, reply, replyName, content, Util.StringToDate(time,"yyyy-MM-dd HH:mm:ss"));
				
				info.getCommentsList().add(commentInfo);
				
			}
			c.close();
		}
	}
	
	public void synchToDelete()
	{
		// For each deleted topic, removes its images, comments, topic row and this user's notice
		// entry, then deletes the individually removed comments. All of these run in one
		// transaction.
		db.beginTransaction(); 
		
		for (int i = 0; i < deletedTopicIds.size(); i++) 
        {
			db.execSQL("delete from forum_image_table where forum_topic_id=?", new String []{deletedTopicIds.get(i)+""});
			db.execSQL("delete from forum_comment_table where forum_topic_id=?", new String []{deletedTopicIds.get(i)+""});
			db.execSQL("delete from forum_topic_table where forum_topic_id=?", new String []{deletedTopicIds.get(i)+""});
			db.execSQL("delete from forum_notice_topic_table where forum_notice_topic_id=? and userId=?", new String []{deletedTopicIds.get(i)+"",""+userId});
        }
		
		for (int i = 0; i < deletedCommentIds.size(); i++) 
        {
			db.execSQL("delete from forum_comment_table where forum_comment_id=?", new String []{deletedCommentIds.get(i)+""});
        }
		
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Unlike saveCommentData, this stores the names exactly as given, with no alias lookup.
	 */
	public void saveCommentDataByCommentId(TopicCommentInfo commentInfo)
	{
		ContentValues cv = new ContentValues();
		
		cv.put("forum_comment_id", commentInfo.getId());
		cv.put("forum_topic_id", commentInfo.getTopicId());
		cv.put("forum_comment_author_id", commentInfo.getAuthor());
		cv.put("forum_comment_author_name", commentInfo.getAuthorName());
		cv.put("forum_comment_reply_id", commentInfo.getReply());
		cv.put("forum_comment_reply_name", commentInfo.getReplyName());
		cv.put("forum_comment_content", commentInfo.getContent());
		cv.put("forum_comment_time", Util.DateToString(commentInfo.getTime(),"yyyy-MM-dd HH:mm:ss"));
		
		db.replace("forum_comment_table", null, cv);
	}
	
	public void getCommentsByCommentId(TopicInfo topicInfo,long id)
	{
		// Appends every matching row to the topic's comment list without checking for duplicates,
		// so calling it twice adds the comment twice.
		Cursor c = db.rawQuery("select * from forum_comment_table where forum_comment_id=?"
				, new String[]{id+""});
		if(c!=null)
		{
			while(c.moveToNext())
			{
				long author = c.getLong(2);
				String authorName = c.getString(3);
				long reply = c.getLong(4);
				String replyName = c.getString(5);
				String content = c.getString(6);
				String time = c.getString(7);
				
				TopicCommentInfo commentInfo = new TopicCommentInfo(id, author, authorName, reply, replyName, content, Util.StringToDate(time,"yyyy-MM-dd HH:mm:ss"));
				
				topicInfo.getCommentsList().add(commentInfo);
				
			}
			c.close();
		}
	}
	
	public void deleteComment(long id)
	{
		db.execSQL("delete from forum_comment_table where forum_comment_id=?", new String []{id+""});
	}
	
	/**
	 * Same cascade as one iteration of synchToDelete, but each delete is committed on its own,
	 * without a transaction.
	 */
	public void deleteTopicById(long id)
	{
		db.execSQL("delete from forum_image_table where forum_topic_id=?", new String []{id+""});
		db.execSQL("delete from forum_comment_table where forum_topic_id=?", new String []{id+""});
		db.execSQL("delete from forum_topic_table where forum_topic_id=?", new String []{id+""});
		db.execSQL("delete from forum_notice_topic_table where forum_notice_topic_id=? and userId=?",new String []{id+"",""+userId});
	}
	
	public List<TopicInfo> getTopicList() {
		return topicList;
	}

	public void setTopicList(List<TopicInfo> topicList) {
		this.topicList = topicList;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		TopicListManager.userId = userId;
	}

	public List<Long> getDeletedTopicIds() {
		return deletedTopicIds;
	}

	public void setDeletedTopicIds(List<Long> deletedTopicIds) {
		this.deletedTopicIds = deletedTopicIds;
	}

	public List<Long> getDeletedCommentIds() {
		return deletedCommentIds;
	}

	public void setDeletedCommentIds(List<Long> deletedCommentIds) {
		this.deletedCommentIds = deletedCommentIds;
	}

	public List<Long> getAddTopicIds() {
		return addTopicIds;
	}

	public void setAddTopicIds(List<Long> addTopicIds) {
		this.addTopicIds = addTopicIds;
	}

	/**
	 * 更新作者名称
	 * @param authorId
	 * @param alias
	 */
	public void updateAuthorName(long authorId,String alias)
	{
		ContentValues cv = new ContentValues();
		cv.put("forum_topic_author_name", alias);
		
		db.update("forum_topic_table", cv, "forum_topic_author_id=?", new String[]{authorId+""});
	}
	
	/**
	 * 更新评论作者名称
	 * @param authorId
	 * @param alias
	 */
	public void updateCommentAuthorName(long authorId,String alias)
	{
		ContentValues cv = new ContentValues();
		cv.put("forum_comment_author_name", alias);
		db.update("forum_comment_table", cv, "forum_comment_author_id=?", new String[]{authorId+""});
	}
	
	/**
	 * 更新评论回复者名称
	 * @param replyId
	 * @param alias
	 */
	public void updateCommentReplyName(long replyId,String alias)
	{
		ContentValues cv = new ContentValues();
		cv.put("forum_comment_reply_name", alias);
		db.update("forum_comment_table", cv, "forum_comment_reply_id=?", new String[]{replyId+""});
	}
	
	/**
	 * 综合更新作者名称
	 * @param contactId
	 * @param alias
	 */
	public void updateAlias(long contactId,String alias)
	{
		//更新名片：帖子作者名称
		updateAuthorName(contactId, alias);
		
		//更新评论作者名称
		updateCommentAuthorName(contactId, alias);
		
		//更新评论回复名称
		updateCommentReplyName(contactId, alias);
	}

	public boolean isManagerRole() {
		return isManagerRole;
	}

	public void setManagerRole(boolean isManagerRole) {
		this.isManagerRole = isManagerRole;
	}

	/**
	 * 根据指定帖子id获取数据
	 * @param topicId
	 */
	public TopicInfo getTopicInfoByTopicId(long topicId) {
		AppLogger.i("dcc", "getTopicInfoByTopicId");
		// Stays null when no row has this id. The topic is looked up by id alone, without a forum
		// or user filter.
		TopicInfo info = null;
		Cursor c = db.rawQuery("select * from forum_topic_table where forum_topic_id=?",new String[]{topicId+""});
		if(c!=null){
			while (c.moveToNext()) {
				long forumId = c.getLong(1);
				
				long authorId = c.getLong(2);
				String authorName = c.getString(3);
				String authorUrl = c.getString(4);
				String content = c.getString(5);
				String time = c.getString(7);
				byte type = Byte.parseByte(c.getString(8));
				//------分享-----------------------------------------------------------------------
				String shareTitle = c.getString(9);
				String shareImageUrl = c.getString(10);
				String shareDesc = c.getString(11);
				String sharePageUrl = c.getString(12);
				
				info = new TopicInfo(topicId, forumId, authorId, authorName, authorUrl, 
						content, Util.StringToDate(time,"yyyy-MM-dd HH:mm:ss"), type,
						shareTitle, shareImageUrl, shareDesc, sharePageUrl);
				//获取图片
				getImagesByTopicId(info);
				//获取评论
				getCommentsByTopicId(info);
			}
			c.close();
		}
		return info;
	}

	public int getTopicCount(long contactUserId) {
		int count = 0;
		// Counts topics written by contactUserId in every forum linked to the current user, not
		// only the current forum.
		Cursor c = db.rawQuery(
				"select forum_topic_id from forum_topic_table a , " +
				"forum_table b  where a.forum_topic_author_id=?  " +
				"and b.userId=? and  a.forum_id=b.forum_id",new String[]{contactUserId+"",""+userId});
		if(c!=null){
			count = c.getCount();
			c.close();
		}
			
		return count;
	}

	public String getForumName() {
		return forumName;
	}

	public void setForumName(String forumName) {
		this.forumName = forumName;
	}

	public boolean isShowRefresh() {
		return isShowRefresh;
	}

	public void setShowRefresh(boolean isShowRefresh) {
		this.isShowRefresh = isShowRefresh;
	}
	
}
