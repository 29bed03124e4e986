/*
 * Loads and caches one author's topics for a personal page, limited to forums the logged-in user
 * belongs to. replaceData stores server topics in the shared topic tables, and the refresh and
 * next-page methods read matching ids newest first. Full TopicInfo objects, with images and
 * comments, come from TopicListManager. Deletions are collected in the id lists and applied
 * together by synchToDelete.
 */
package com.obnolio.xiaoxuntong.bj.forum;

import android.content.ContentValues;
import android.database.Cursor;

import com.obnolio.microschool.protocol.ForumGetTopicProtocol;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.Util;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

/**
 * 个人主页的话题列表：一位作者在登录用户所加入的论坛中发表的话题。
 * 每个个人主页建一个实例。话题、评论、图片与论坛话题列表存在同一组表中，
 * 与论坛无关的读写交给 TopicListManager，本类只负责按作者（跨论坛）取数据。
 */
public class PersonalTopicListManager 
{
	/**
	 * Ten topics per page, used both for the first load and for each further page.
	 */
	private static final int PAGE_SIZE = 10;
	
	private SQLiteDatabase db;
	private List<TopicInfo> topicList = null;
	
	/** 主页的主人 */
	private SpeakerInfo speakerInfo = null;
	
	//记录本次操作中，新增、删除的帖子
	private List<Long> addTopicIds = new ArrayList<Long>();
	private List<Long> deletedTopicIds = new ArrayList<Long>();
	private List<Long> deletedCommentIds = new ArrayList<Long>();
	
	/**
	 * The argument is the page owner's id, not the logged-in user, whose id is read when needed.
	 */
	public PersonalTopicListManager(long userId)
	{
		topicList = new ArrayList<TopicInfo>();
		db = MSsqlite.getDb();
		speakerInfo = new SpeakerInfo(userId);
	}
	
	public SpeakerInfo getSpeakerInfo() {
		return speakerInfo;
	}
	
	public String getUserName() {
		return speakerInfo.getName();
	}
	
	/**
	 * 保存服务器返回的话题（含评论、图片），话题的论坛取自话题本身
	 */
	public void replaceData(List<ForumGetTopicProtocol.Topic> topics)
	{
		// All topics, comments and images are written in one transaction, so a failure partway
		// rolls back the whole batch.
		TopicListManager topicListManager = TopicListManager.getInstance();
		db.beginTransaction();
		try {
		for (int i = 0; i < topics.size(); i++) {
			ForumGetTopicProtocol.Topic topic = topics.get(i);
			saveTopicData(topic);
			topicListManager.saveCommentData(topic.id, topic.comments);
			topicListManager.saveImageData(topic.id, topic.imgUrl, topic.thumbUrl);
		}
		db.setTransactionSuccessful();
		} finally {
		db.endTransaction();
		}
	}
	
	private void saveTopicData(ForumGetTopicProtocol.Topic topic)
	{
		ContentValues cv = new ContentValues();
		
		cv.put("forum_topic_id", topic.id);
		cv.put("forum_id", topic.forumId);
		cv.put("forum_topic_author_id", topic.author);
		// 本地联系人的备注名优先
		String tempName = TopicListManager.getInstance().replaceNameByAlias(topic.author);
		tempName = tempName == null ? topic.authorName : tempName;
		cv.put("forum_topic_author_name", tempName);
		
		cv.put("forum_topic_author_url", topic.authorURL);
		cv.put("forum_topic_content", topic.content);
		cv.put("forum_topic_imgCount", topic.imgCount);
		// Stored as text in this format, which keeps time order when sorted as text.
		cv.put("forum_topic_time", Util.DateToString(topic.time,"yyyy-MM-dd HH:mm:ss"));
		cv.put("forum_topic_type", topic.type);
		// type 3: 分享内容，JSON 存在话题内容中
		if(topic.type == 3){
			parseShareContent(cv, topic.content);
		}
		
		// replace overwrites any existing row with the same key, so saving a topic again updates
		// it instead of duplicating it.
		db.replace("forum_topic_table", null, cv);
	}
	
	private void parseShareContent(ContentValues cv,String resultJSON){
		try {
			// If the JSON cannot be parsed, the share columns are simply left out, and the topic
			// is still saved with its raw content.
			JSONObject jobj = new JSONObject(resultJSON);
			cv.put("forum_topic_share_title", jobj.optString("title",""));
			cv.put("forum_topic_share_image_url", jobj.optString("imageUrl",""));
			cv.put("forum_topic_share_desc", jobj.optString("comment",""));
			cv.put("forum_topic_share_page_url", jobj.optString("url",""));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 读取最新的一页（10条）
	 */
	public void getTopicListForRefresh()
	{
		// The join with forum_table limits results to forums the logged-in user belongs to. Ids
		// descend, so the newest topics come first.
		Cursor c = db.rawQuery("select b.forum_topic_id from forum_table a, forum_topic_table b "
				+ " where a.userId=? and a.forum_id=b.forum_id and b.forum_topic_author_id=? "
				+ " order by b.forum_topic_id desc limit 0 , ?",
				new String[]{getLoginUserId()+"", speakerInfo.getUserId()+"", PAGE_SIZE+""});
		if(c!=null)
		{
			// The list is cleared only after the query gives a cursor, so a failed query keeps the
			// old list.
			topicList.clear();
			addTopics(c);
			c.close();
		}
	}
	
	/**
	 * 在列表后追加比最后一条更早的一页，返回追加的条数，0 表示没有更多。列表不能为空。
	 */
	public int getTopicListNextPage()
	{
		int count = 0;
		// Works like a cursor: it fetches up to PAGE_SIZE ids smaller than the last loaded id. For
		// example, if the last id is 120, it returns ids below 120.
		Cursor c = db.rawQuery("select b.forum_topic_id from forum_table a, forum_topic_table b "
				+ " where a.userId=? and a.forum_id=b.forum_id and b.forum_topic_author_id=? "
				+ " and b.forum_topic_id<? order by b.forum_topic_id desc limit 0 , ?",
				new String[]{getLoginUserId()+"", speakerInfo.getUserId()+"",
						topicList.get(topicList.size()-1).getId()+"", PAGE_SIZE+""});
		if(c!=null){
			count = addTopics(c);
			c.close();
		}
		return count;
	}
	
	/**
	 * Ids that TopicListManager cannot resolve are skipped, so the count returned can be smaller
	 * than the cursor's row count.
	 */
	private int addTopics(Cursor c)
	{
		int count = 0;
		TopicListManager topicListManager = TopicListManager.getInstance();
		while(c.moveToNext())
		{
			// 话题及其图片、评论
			TopicInfo info = topicListManager.getTopicInfoByTopicId(c.getLong(0));
			if (info != null) {
				topicList.add(info);
				count++;
			}
		}
		AppLogger.i("dcc", "PersonalTopicListManager addTopics count=" + count);
		return count;
	}
	
	private long getLoginUserId()
	{
		return UserManager.getInstance().getUserInfo().getUserId();
	}
	
	/**
	 * 删除本次记录的话题（及其图片、评论、通知）和评论
	 */
	public void synchToDelete()
	{
		// All topic and comment deletions run in one transaction. The collected id lists are not
		// cleared here.
		TopicListManager topicListManager = TopicListManager.getInstance();
		db.beginTransaction(); 
		for (int i = 0; i < deletedTopicIds.size(); i++) 
		{
			topicListManager.deleteTopicById(deletedTopicIds.get(i));
		}
		for (int i = 0; i < deletedCommentIds.size(); i++) 
		{
			topicListManager.deleteComment(deletedCommentIds.get(i));
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	public void saveCommentDataByCommentId(TopicCommentInfo commentInfo)
	{
		TopicListManager.getInstance().saveCommentDataByCommentId(commentInfo);
	}
	
	public void getCommentsByCommentId(TopicInfo topicInfo,long id)
	{
		TopicListManager.getInstance().getCommentsByCommentId(topicInfo, id);
	}
	
	public void deleteComment(long id)
	{
		TopicListManager.getInstance().deleteComment(id);
	}
	
	public void deleteTopicById(long id)
	{
		TopicListManager.getInstance().deleteTopicById(id);
	}
	
	public List<TopicInfo> getTopicList() {
		return topicList;
	}

	public List<Long> getDeletedTopicIds() {
		return deletedTopicIds;
	}

	public List<Long> getDeletedCommentIds() {
		return deletedCommentIds;
	}

	public List<Long> getAddTopicIds() {
		return addTopicIds;
	}
}
