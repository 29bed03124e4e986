/*
 * Keeps the signed-in user's conversation topics and their messages in memory, backed by SQLCipher
 * tables, through one lazily built shared instance. Construction calls loadTopics, which sets the
 * database handle, reads the topic rows, loads the newest ten messages of each topic with their
 * per-receiver states, then sorts the list; later queries depend on that handle. Paging methods
 * put older messages in front of a topic's list. Each loaded or added message goes into a pool
 * keyed by id, so state updates by session or receiver can change the in-memory copy as well as
 * the table. Pinned topics are tracked in a second list and a counter next to the main list.
 */
package com.obnolio.xiaoxuntong.bj.message;

import android.content.ContentValues;
import android.database.Cursor;

import com.obnolio.xiaoxuntong.bj.contact.Contact;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.contact.Receiver;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.db.SQL_DEF;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Holds the shared instance plus the topic list, the pinned subset, the outgoing queue and the
 * message pool. Most queries are scoped to the current user id from UserManager.
 */
public class MessageManager implements SQL_DEF
{
	/**
	 * Created by getManager and set back to null by resetMessageManager, so the next getManager
	 * call builds a fresh manager and reloads from the database.
	 */
	static MessageManager instance;

	/**
	 * Orders topics in ascending order. Pinned topics (group 5) go at the end, and the rest are
	 * ordered from oldest to newest latest-receive time, so the most recent unpinned topic sits
	 * just before the pinned block.
	 */
	public class TopicCompare implements Comparator<Topic>
	{
		public int compare(Topic object1, Topic object2)
		{
			// A null topic sorts first. A missing time sorts before the other topics of its group.
			if (object1 == null || object2 == null)
			{
				return object1 == object2 ? 0 : (object1 == null ? -1 : 1);
			}

			// top topics (group 5) sort after all others
			boolean top1 = object1.mTopicGroup == 5;
			boolean top2 = object2.mTopicGroup == 5;
			if (top1 != top2)
			{
				return top1 ? 1 : -1;
			}

			// Two pinned topics compare equal. Collections.sort is stable, so pinned topics keep
			// the order they already had in sTopics.
			if (top1)
			{
				return 0;
			}

			if (object1.mLatestRecTime == null || object2.mLatestRecTime == null)
			{
				return object1.mLatestRecTime == object2.mLatestRecTime ? 0 : (object1.mLatestRecTime == null ? -1 : 1);
			}

			// For example, a topic last received at 10:00 sorts after one last received at 09:00.
			if (object1.mLatestRecTime.after(object2.mLatestRecTime))
			{
				return 1;
			}
			if (object1.mLatestRecTime.before(object2.mLatestRecTime))
			{
				return -1;
			}

			return 0;
		}
	}

	/**
	 * The pinned topics. Each of them is also in sTopics, and topTopicNum is kept equal to this
	 * list's size.
	 */
	Vector<Topic> sTopTopic;
	Vector<Topic>	sTopics;
	/**
	 * FIFO of receivers waiting to be sent: addMsgToSend appends and getMsgToSend polls from the
	 * head.
	 */
	Queue<Receiver>	msgQueue;
	/**
	 * Number of pinned topics. setTopicTop refuses a new pin once this reaches 3, and delTopic and
	 * removeTopTopic decrement it.
	 */
	private int topTopicNum;

	Topic	mCurTopic;

	public boolean unReadMsg = false;
	/**
	 * Running unread total: raised by addMssage and notifyUnReadMsg, lowered by delTopic and
	 * notifyReadMsg, and zeroed by clearUnreadMsg and resetMessageManager.
	 */
	private int unReadMsgCount = 0;

	/**
	 * Maps message id to the loaded message object, so later state changes that arrive by id or
	 * session can update the same object the topics hold.
	 */
	private Map<Long, MSMessage> messagePool;

	private MSMessage lastReceiveMsg;
	private MSMessage curSelMsg;

	/**
	 * Assigned in loadTopics; the methods that query it rely on the constructor having run
	 * loadTopics first.
	 */
	private SQLiteDatabase db;
	private MSContact mContact;

	public void cacheMessage(MSMessage msg)
	{
		if (msg != null) 
		{
			// A second message with the same id replaces the earlier entry in the pool.
			messagePool.put(msg.msgId, msg);
		}
	}

	public MSMessage findMessage(long id)
	{
		// The id -1 is treated as "no id" and never looked up.
		if (id != -1)
		{
			return messagePool.get(id);
		}

		return null;
	}

	/**
	 * Returns the in-memory receiver state for a cached message whose session id matches, or null
	 * if the message isn't cached or has no such receiver.
	 */
	public MSMessageRecevier findMessageState(long msgId, long sessionId)
	{
		MSMessage m = findMessage(msgId);
		if (m == null)
		{
			return null;
		}
		for (MSMessageRecevier r : m.mReceivers)
		{
			if (r.sessionID == sessionId)
			{
				return r;
			}
		}
		return null;
	}


	/**
	 * Same as findMessageState but matches on the receiver's user id. The first match in
	 * mReceivers wins.
	 */
	public MSMessageRecevier findMessageRecevier(long msgId, long receiverId)
	{
		MSMessage m = findMessage(msgId);
		if (m == null)
		{
			return null;
		}
		for (MSMessageRecevier r : m.mReceivers)
		{
			if (r.receiverUid == receiverId)
			{
				return r;
			}
		}
		return null;
	}
	

	/**
	 * Protected so callers go through getManager. Loading topics here means the database is read
	 * as soon as the manager is first requested.
	 */
	protected MessageManager()
	{
		AppLogger.i("peng", "create message manager");
		msgQueue = new LinkedList<Receiver>();
		sTopics = new Vector<Topic>();
		sTopTopic = new Vector<Topic>();
		messagePool = new HashMap<Long, MSMessage>();
		loadTopics();
	}

	public static MessageManager getManager()
	{
		if (instance == null)
		{
			instance = new MessageManager();
		}

		return instance;
	}

	/**
	 * Returns true when no topics are held (null or empty list), which callers take as a sign to
	 * reload.
	 */
	public boolean checkMessageState()
	{
		if (sTopics == null)
		{
			AppLogger.i("peng", "messge need reload");
			return true;
		}
		else
		{
			if (sTopics.size() == 0)
			{
				AppLogger.i("peng", "messge need reload");
				return true;
			}
		}

		return false;
	}

	/**
	 * Rebuilds the topic list from topic_table for the current user. It creates message_table if
	 * absent, then walks the rows from last to first and builds a topic type from
	 * topic_receiver_type. It then loads each topic's first message page and the receiver list of
	 * each multi-contact topic, and finally sorts.
	 */
	public void loadTopics()
	{
		// Resets only the counter; sTopics and sTopTopic are not cleared here, so calling this on
		// a populated manager adds to the existing lists.
		topTopicNum = 0;

		db = MSsqlite.getDb();
		db.execSQL("create table if not exists message_table(message_id integer PRIMARY KEY, message_originate_id integer, message_sender_id integer, message_topic_id integer, message_content text, message_content_url text, message_content_type integer, message_recive_time text, message_audio_len integer, message_is_mute integer,message_reply_content text, userId integer, message_download_progress integer )");

		mContact = MSContact.getContact();

		long userId = UserManager.getInstance().getUserInfo().getUserId();
		Cursor result = db.rawQuery("select * from topic_table where userId=? ", new String[]{userId+""});
		if (result.getCount() > 0)
		{
			AppLogger.i("peng", "topic count: " + result.getCount());
			
			result.moveToLast();
			while (!result.isBeforeFirst())
			{
				long topicId = result.getLong(result.getColumnIndex("topic_id"));
				String topicName = result.getString(result.getColumnIndex("topic_name"));
				long receiverId = result.getLong(result.getColumnIndex("topic_receiver_id"));
				short receiverType = result.getShort(result.getColumnIndex("topic_receiver_type"));

				boolean isTop = result.getShort(result.getColumnIndex("topic_is_top")) == 0 ? false : true;

				Topic t = null;

				// Type 100 is a single-contact topic and is kept only if the contact is known to
				// MSContact. Types 0 and 1 become group topics, type 200 a multi-contact topic.
				// Rows with any other type are skipped.
				if (receiverType == 100)
				{
					if (mContact.getAContact(receiverId) == null)
					{
						AppLogger.e("LXC", "can not find topic contact");
					}
					else
					{
						t = new Topic(receiverId, receiverType);
					}
				}
				else if (receiverType == 1 || receiverType == 0)
				{					
						t = new GroupTopic(receiverId, receiverType);
				}
				else if (receiverType == 200)
				{
					t = new MulContactTopic(topicId, null);
				}

				if (t != null)
				{
					t.mTopicId = topicId;
					t.mTopicTilte = topicName;
					String datetime = result.getString(result.getColumnIndex("topic_create_time"));
					t.mCreateTime = Util.StringToDate(datetime,
							"yyyy-MM-dd HH:mm:ss");

					sTopics.add(t);
					AppLogger.i("peng", "add topic" + t.mTopicId);
					
					// A row flagged topic_is_top goes into the pinned list with group 5, and the
					// counter grows by one.
					if (isTop)
					{
						sTopTopic.add(t);
						t.mTopicGroup = 5;
						topTopicNum++;
					}
				}
				
				result.moveToPrevious();
			}
		}
		result.close();

		// Messages are loaded for every topic before sorting, because loadTopicMsgs sets
		// mLatestRecTime, which the comparator reads.
		for (Topic t : sTopics)
		{
			loadTopicMsgs(t);
		}
		for (Topic t : sTopics)
		{
			if (t.mReceiverType == 200)
			{
				String[] info = { t.mTopicId + "", userId + "" };
				result = db.rawQuery("select * from topic_receiver_table where topic_id = ?  and userId=? ", info);
				// The array is sized to the row count, and the reverse walk fills it from the last
				// row to the first.
				long[] receivers = new long[result.getCount()];int i=0;
				result.moveToLast();
				while (!result.isBeforeFirst())
				{	
					receivers[i] = result.getLong(result.getColumnIndex("topic_receiver_uid"));
					i++;
					result.moveToPrevious();
				}
				
				((MulContactTopic)t).receivers = receivers;
				result.close();
			}
		}

		SortTopic();
		AppLogger.i("peng", "load topics finish");
	}
	
	/**
	 * Loads the newest ten messages of the topic (offset "0"), then attaches each one's receiver
	 * states, including quick-reply text. A topic with no messages takes its creation time as
	 * latest receive time, so sorting still has a date.
	 */
	public void loadTopicMsgs(Topic t)
	{
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		String[] info = { t.mTopicId + "", userId+"", "0" };
		Cursor result = db.rawQuery("select * from message_table where message_topic_id = ?  and userId=?  order by message_recive_time desc limit ? , 10", info);
		
		if (result.getCount() > 0) 
		{
			addMsgToTopic(t, result);
		}
		else 
		{
			t.mLatestRecTime = t.mCreateTime;
		}
		result.close();
		
		// This walks the topic's whole message list, not just the rows added by this call.
		for (MSMessage m : t.mMsgs)
		{
			String[] info1 = { m.msgId + "" , userId+""};
			result = db.rawQuery("select * from message_state_table where message_id = ? and userId=? ", info1);

			result.moveToLast();
			while (!result.isBeforeFirst())
			{
				MSMessageRecevier receiver = new MSMessageRecevier();
				
				receiver.msgId = m.msgId;
				receiver.sessionID = result.getLong(result
						.getColumnIndex("message_terminate_id"));
				receiver.receiverUid = result.getLong(result
						.getColumnIndex("message_receiver_user_id"));
				receiver.msgState = (short) result.getInt(result
						.getColumnIndex("message_state"));
				receiver.quickReplyContent = result.getString(result.getColumnIndex("message_reply_content"));

				m.mReceivers.add(receiver);
				
				result.moveToPrevious();
			}
			
			result.close();
		}
	}

	public int getTopTopicNum()
	{
		return topTopicNum;
	}

	/**
	 * Returns the position of msgId in topic.mMsgs. When it isn't already loaded, pages of ten
	 * older messages are put in front of the list until it appears. When the table has no more
	 * rows, the loop stops and the value hasMsg returned comes back. For example, with 10 loaded,
	 * the next page uses offset 10. If the target is the third-oldest of that page, i is 2, and
	 * after the page is put in front the target sits at index 2 of the merged list.
	 */
	public int findTopicMsg(Topic topic, long msgId)
	{
		int index = topic.hasMsg(msgId);
		if (index > -1) return index;
		
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		
		// load older pages until the message turns up or the topic runs out
		boolean find = false;
		while (!find)
		{
			int curMsgCount = topic.mMsgs.size();
			String[] info = { topic.mTopicId + "" , userId+"", curMsgCount+""};
			Cursor result = db.rawQuery("select * from message_table where message_topic_id = ?  and userId=?  order by message_recive_time desc limit ? , 10", info);
			Vector<MSMessage> tmpMsgs = new Vector<MSMessage>();
			
			if (result.getCount() <= 0) 
			{
				break;
			}
			
			result.moveToLast();	
			// i counts rows in the reverse walk, i.e. from the oldest row of the page to the
			// newest, which matches their order once the page is placed ahead of the current
			// messages.
			int i = -1;
			while (!result.isBeforeFirst())
			{
				i++;
				MSMessage m = new MSMessage();
				m.msgId = result.getLong(result.getColumnIndex("message_id"));
				if (m.msgId == msgId)
				{
					find = true;
					index = i;
				}
				m.mSenderId = result.getLong(result.getColumnIndex("message_sender_id"));
				m.mTopicId = result.getLong(result.getColumnIndex("message_topic_id"));
				m.mContent = result.getString(result.getColumnIndex("message_content"));

				m.mType = (short) result.getInt(result.getColumnIndex("message_content_type"));
				String datetime = result.getString(result.getColumnIndex("message_recive_time"));
				m.mRecvTime = Util.StringToDate(datetime, "yyyy-MM-dd HH:mm:ss");
				
				m.downloadProgress = result.getInt(result.getColumnIndex("message_download_progress"));
				m.url = result.getString(result.getColumnIndex("message_content_url"));
				m.audioLen = result.getInt(result.getColumnIndex("message_audio_len"));
				m.replyContent = result.getString(result.getColumnIndex("message_reply_content"));

				// Type 2 rows store "preview#full" in both the url and the content. With no '#',
				// the whole string serves as both preview and full value.
				if (m.mType == 2)
				{
					int sep = m.url.indexOf("#");
					if (sep >= 0)
					{
						m.mPicPrivewUrl = m.url.substring(0, sep);
						m.mPicUrl = m.url.substring(sep + 1);
					}
					else
					{
						m.mPicPrivewUrl = m.url;
						m.mPicUrl = m.url;
					}

					sep = m.mContent.indexOf("#");
					if (sep >= 0)
					{
						m.mPicPrivewAddr = m.mContent.substring(0, sep);
						m.mPicAddr = m.mContent.substring(sep + 1);
					}
					else
					{
						m.mPicPrivewAddr = m.mContent;
						m.mPicAddr = m.mContent;
					}
				}
				
				String[] info1 = { m.msgId +"" , userId+""};
				Cursor states = db.rawQuery("select * from message_state_table where message_id = ? and userId=? ", info1);

				states.moveToLast();
				while (!states.isBeforeFirst())
				{
					MSMessageRecevier receiver = new MSMessageRecevier();
					
					receiver.msgId = m.msgId;
					receiver.sessionID = states.getLong(states
							.getColumnIndex("message_terminate_id"));
					receiver.receiverUid = states.getLong(states
							.getColumnIndex("message_receiver_user_id"));
					receiver.msgState = (short) states.getInt(states
							.getColumnIndex("message_state"));

					m.mReceivers.add(receiver);
					states.moveToPrevious();
				}
				states.close();

				cacheMessage(m);
				tmpMsgs.add(m);

				result.moveToPrevious();
			}
			
			// Older page first, then the messages already held, so the list stays ordered from
			// oldest to newest.
			Vector<MSMessage> curMsgs = topic.mMsgs;
			Iterator<MSMessage> mItr = curMsgs.iterator();
			while (mItr.hasNext())
			{
				MSMessage msg = mItr.next();
				tmpMsgs.add(msg);
			}
			topic.mMsgs = tmpMsgs;
			
			result.close();
		}
		
		return index;
	}
	
	/**
	 * Loads the next ten older messages of a topic, puts them in front of the loaded ones and
	 * returns how many rows were read (0 when the topic has no more). For example, with 20
	 * messages held, the query starts at offset 20.
	 */
	public int loadMoreMsg(Topic topic)
	{
		int curMsgCount = topic.mMsgs.size();
		int loadMsgCount = 0;
		
		long userId = UserManager.getInstance().getUserInfo().getUserId();
				
		// Only numeric values are concatenated into this query, so no bind arguments are passed.
		final String GET_MESSGAE = "select * from message_table where message_topic_id =  " + topic.mTopicId + " and " + "userId" + "= " + userId + " order by " + "message_recive_time" + " desc limit " + curMsgCount + " , 10";
		String[] ss = { topic.mTopicId + "", curMsgCount + "", userId + "" };
		Cursor result = db.rawQuery(GET_MESSGAE, null);
		Vector<MSMessage> tmpMsgs = new Vector<MSMessage>();

		if (result.getCount() > 0)
		{
			loadMsgCount = result.getCount();
			result.moveToLast();
			while (!result.isBeforeFirst())
			{
				MSMessage m = new MSMessage();
				m.msgId = result.getLong(result.getColumnIndex("message_id"));
				m.mSenderId = result.getLong(result.getColumnIndex("message_sender_id"));
				m.mTopicId = result.getLong(result.getColumnIndex("message_topic_id"));
				m.mContent = result.getString(result.getColumnIndex("message_content"));

				m.mType = (short) result.getInt(result.getColumnIndex("message_content_type"));
				
				m.audioLen = result.getInt(result
						.getColumnIndex("message_audio_len"));
				
				m.replyContent = result.getString(result
						.getColumnIndex("message_reply_content"));
				
				m.downloadProgress = result.getInt(result.getColumnIndex("message_download_progress"));
				AppLogger.i("dcc", "m.downloadProgress="+m.downloadProgress);

				if (m.mType == 2)
				{
					// url and content hold "preview#full" pairs
					String url = result.getString(result.getColumnIndex("message_content_url"));
					int index = url.indexOf("#");
					if (index >= 0)
					{
						m.mPicPrivewUrl = url.substring(0, index);
						m.mPicUrl = url.substring(index + 1);
					}
					else
					{
						m.mPicPrivewUrl = url;
						m.mPicUrl = url;
					}

					index = m.mContent.indexOf("#");
					if (index >= 0)
					{
						m.mPicPrivewAddr = m.mContent.substring(0, index);
						m.mPicAddr = m.mContent.substring(index + 1);
					}
					else
					{
						m.mPicPrivewAddr = m.mContent;
						m.mPicAddr = m.mContent;
					}
				} 				
				else if(m.mType == 4)
				{
					String url = result.getString(result.getColumnIndex("message_content_url"));
					m.url = url;
				}

				String datetime = result.getString(result.getColumnIndex("message_recive_time"));
				m.mRecvTime = Util.StringToDate(datetime, "yyyy-MM-dd HH:mm:ss");


				String[] info = { m.msgId + "", userId + "" };
				Cursor states = db.rawQuery("select * from message_state_table where message_id = ? and userId=? ", info);

				states.moveToLast();
				while (!states.isBeforeFirst())
				{
					MSMessageRecevier receiver = new MSMessageRecevier();
					
					receiver.msgId = m.msgId;
					receiver.sessionID = states.getLong(states
							.getColumnIndex("message_terminate_id"));
					receiver.receiverUid = states.getLong(states
							.getColumnIndex("message_receiver_user_id"));
					receiver.msgState = (short) states.getInt(states
							.getColumnIndex("message_state"));
					
					m.mReceivers.add(receiver);
					states.moveToPrevious();
				}
				states.close();

				cacheMessage(m);
				tmpMsgs.add(m);
				
				result.moveToPrevious();
			}
			
			Vector<MSMessage> curMsgs = topic.mMsgs;
			Iterator<MSMessage> mItr = curMsgs.iterator();
			while (mItr.hasNext())
			{
				MSMessage msg = mItr.next();
				tmpMsgs.add(msg);
			}
			topic.mMsgs = tmpMsgs;
		}
		result.close();
		
		return loadMsgCount;
	}
	
	/**
	 * Adds the cursor's rows to the topic through Topic.addMsg as read messages, and caches each
	 * one. The cursor comes in newest first and is walked from last to first, so the final
	 * mLatestRecTime written is the newest row's time.
	 */
	private void addMsgToTopic(Topic t, Cursor msgSet)
	{
		msgSet.moveToLast();
		while (!msgSet.isBeforeFirst())
		{
			MSMessage m = new MSMessage();
			m.msgId = msgSet.getLong(msgSet.getColumnIndex("message_id"));
			m.mOriginateMessageID = msgSet.getLong(msgSet
					.getColumnIndex("message_originate_id"));
			m.mSenderId = msgSet.getLong(msgSet.getColumnIndex("message_sender_id"));
			m.mTopicId = msgSet.getLong(msgSet.getColumnIndex("message_topic_id"));
			m.mContent = msgSet.getString(msgSet.getColumnIndex("message_content"));

			m.mType = (short) msgSet.getInt(msgSet.getColumnIndex("message_content_type"));
			
			m.audioLen = msgSet.getInt(msgSet
					.getColumnIndex("message_audio_len"));
			
			m.replyContent = msgSet.getString(msgSet
					.getColumnIndex("message_reply_content"));
			
			m.downloadProgress = msgSet.getInt(msgSet.getColumnIndex("message_download_progress"));
			m.url = msgSet.getString(msgSet.getColumnIndex("message_content_url"));
		
			if (m.mType == 2)
			{
				String url = msgSet.getString(msgSet.getColumnIndex("message_content_url"));
				int index = url.indexOf("#");
				if (index >= 0)
				{
					m.mPicPrivewUrl = url.substring(0, index);
					m.mPicUrl = url.substring(index + 1);
				}
				else
				{
					m.mPicPrivewUrl = url;
					m.mPicUrl = url;
				}
				
				index = m.mContent.indexOf("#");
				if (index >= 0)
				{
					m.mPicPrivewAddr = m.mContent.substring(0, index);
					m.mPicAddr = m.mContent.substring(index + 1);
				} 
				else
				{
					m.mPicPrivewAddr = m.mContent;
					m.mPicAddr = m.mContent;
				}
			}

			m.mRecvTime = Util.StringToDate(
					msgSet.getString(msgSet.getColumnIndex("message_recive_time")),
					"yyyy-MM-dd HH:mm:ss");
			
			t.mLatestRecTime = m.mRecvTime;
			
			t.addMsg(m,false);
			cacheMessage(m);
				
			msgSet.moveToPrevious();
		}
	}

	public void addMsgToSend(Receiver reciver)
	{
		msgQueue.add(reciver);
	}

	public int getMsgToSendNum()
	{
		return msgQueue.size();
	}

	/**
	 * Returns null when the queue is empty instead of relying on poll.
	 */
	public Receiver getMsgToSend()
	{
		Receiver reciver = null;

		if (msgQueue.size() > 0)
		{
			reciver = msgQueue.poll();
		}

		return reciver;
	}

	/**
	 * Moves the topic to the newest position: it is removed and appended, and addTopicToList then
	 * puts the pinned topics back at the end. A null message still moves the topic. An unread
	 * message raises the global counter and becomes the latest received message.
	 */
	public void addMssage(Topic topic, MSMessage msg, boolean unRead)
	{
		sTopics.remove(topic);
		addTopicToList(topic);

		if (msg != null)
		{
			if (unRead)
			{
				unReadMsgCount++;
			}
			lastReceiveMsg = msg;
			topic.addMsg(msg, unRead);
			cacheMessage(msg);
		}
	}
	
	/**
	 * Pins a saved topic (id not -1) if fewer than 3 are pinned. It writes the flag to
	 * topic_table, moves the topic to the end of sTopics and marks it group 5. It returns false
	 * when the topic is unsaved or the limit is reached.
	 */
	public boolean setTopicTop(Topic t)
	{	
		boolean success = false;
		
		if (t.mTopicId != -1)
		{
			long userId = UserManager.getInstance().getUserInfo().getUserId();
			if (topTopicNum < 3)
			{
				ContentValues cv = new ContentValues();
				cv.put("topic_is_top", 1);
				String[] whereArgs = { "" + t.mTopicId, userId+"" };
				db.update("topic_table", cv, "topic_id =?  and userId=? ", whereArgs);
				
				sTopics.remove(t);
				sTopics.add(t);
				sTopTopic.add(t);
				t.mTopicGroup = 5;
				topTopicNum++;
				success = true;
			}
		}
		
		return success;	
	}

	public int getTopicCount()
	{
		return sTopics.size();
	}

	public Vector<Topic> getTopics()
	{
		return sTopics;
	}

	public Topic getCurTopic()
	{
		return mCurTopic;
	}

	public void setCurTopic(Topic mCurTopic)
	{
		this.mCurTopic = mCurTopic;
	}

	/**
	 * Counts topics that have at least one unread message, not the messages themselves.
	 */
	public int getUnreadTopicNum()
	{
		Iterator<Topic> i = sTopics.iterator();
		int counter = 0;
		while (i.hasNext())
		{
			if (i.next().unReadMsg > 0)
			{
				counter++;
			}
		}
		return counter;
	}

	public void clearUnreadMsg()
	{
		unReadMsgCount = 0;
		lastReceiveMsg = null;
		Iterator<Topic> i = sTopics.iterator();
		while (i.hasNext())
		{
		    i.next().clearUnreadMsg();
		}
	}

	/**
	 * Finds a topic by receiver id and receiver type, for example (contact id, 100) for a
	 * single-contact chat. The first match in list order is returned.
	 */
	public Topic getTopic(long contactId, short type)
	{
		Iterator<Topic> i = sTopics.iterator();
		while (i.hasNext())
		{
			Topic t = i.next();
			if (t.mReceiverType == type && t.mReceiverId == contactId)
			{
				return t;
			}
		}
		return null;
	}

	public Topic getTopic(long topicId)
	{
		Iterator<Topic> i = sTopics.iterator();
		while (i.hasNext())
		{
			Topic t = i.next();
			if (t.mTopicId == topicId)
			{
				return t;
			}
		}
		return null;
	}

	/**
	 * Removes the topic's unread count from the total, deletes its messages and states, its topic
	 * row and, for type 200, its receiver rows, then drops it from the lists. Always returns true;
	 * a null topic does nothing.
	 */
	public boolean delTopic(Topic t)
	{
		if (t != null)
		{
			long userId = UserManager.getInstance().getUserInfo().getUserId();
			unReadMsgCount -= t.unReadMsg;

			clearTopicMsg(t);
			String[] info = { t.mTopicId + "", userId+"" };
			db.execSQL("delete from topic_table where topic_id = ?  and userId=? ",
					info);
			
			if (t.mReceiverType == 200)
			{
				db.execSQL("delete from topic_receiver_table where topic_id = ?  and userId=? ",
				info);
			}
			
			// Keeps topTopicNum and sTopTopic in step when a pinned topic is deleted.
			if (t.mTopicGroup == 5)
			{
				sTopTopic.remove(t);
				topTopicNum--;
			}
		
			sTopics.remove(t);
		}


		return true;
	}

	/**
	 * Deletes each message of the topic, and its state rows, inside one transaction, then clears
	 * the in-memory list. The timing logs record how long each read and delete takes. Always
	 * returns true.
	 */
	public boolean clearTopicMsg(Topic t)
	{	

		long userId = UserManager.getInstance().getUserInfo().getUserId();
		if (t != null)
		{
			String[] info = { t.mTopicId + "", userId+"" };

			Cursor result = db.rawQuery("select * from message_table where message_topic_id = ?  and userId=? ", info);

			db.beginTransaction();
			result.moveToLast();			
			while (!result.isBeforeFirst())
			{
				long start = System.currentTimeMillis();
				long id = result.getLong(result.getColumnIndex("message_id"));
				long dur = System.currentTimeMillis() - start;
				AppLogger.i("LXC", "precess read id time: " + dur);

				start = System.currentTimeMillis();
				
				String[] info1 = { id+"" , userId+""};
				db.execSQL("delete from message_table where message_id = ?  and userId=? ",
						info1);
				dur = System.currentTimeMillis() - start;
				AppLogger.i("LXC", "precess del msg time: " + dur);

				start = System.currentTimeMillis();	
				db.execSQL("delete from message_state_table where message_id = ?  and userId=? ",
						info1);
				dur = System.currentTimeMillis() - start;
				AppLogger.i("LXC", "precess del msg state time: " + dur);
				
				result.moveToPrevious();
			}			
			
			db.setTransactionSuccessful();
			db.endTransaction();
			result.close();
			
			t.mMsgs.clear();
		}

		return true;
	}
	
	/**
	 * Unpins a topic in the table and the list, sets its group from checkDate on its latest
	 * receive time, and re-sorts so it drops back among the unpinned topics. A topic that isn't
	 * pinned is left alone, and true is returned either way.
	 */
	public boolean removeTopTopic(Topic t)
	{
		if ( sTopTopic != null && sTopTopic.contains(t) ) 
		{
			long userId = UserManager.getInstance().getUserInfo().getUserId();
			ContentValues cv = new ContentValues();
			cv.put("topic_is_top", 0);
			String[] whereArgs = { "" + t.mTopicId, userId+"" };
			db.update("topic_table", cv, "topic_id =?  and userId=? ", whereArgs);
			
			sTopTopic.remove(t);
			
			t.mTopicGroup = t.checkDate(t.mLatestRecTime);
			
			SortTopic();
			topTopicNum--;
		}
		
		return true;		
	}

	/**
	 * Deletes one message and its state rows. When the topic's in-memory list becomes empty, the
	 * whole topic is deleted through delTopic.
	 */
	public void deleteMssages(Topic t, MSMessage msg)
	{
		AppLogger.i("peng", "msg:" + msg.mContent + "  " + msg.mRecvTime + "delete");
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		String[] info = { msg.msgId + "" , userId+""};
		db.execSQL("delete from message_table where message_id = ?  and userId=? ", info);
		db.execSQL("delete from message_state_table where message_id = ?  and userId=? ", info);
		
		t.mMsgs.remove(msg);
		
		if (t.mMsgs.size() == 0)
		{
			delTopic(t);
		}
	}

	public void SortTopic()
	{
		TopicCompare tc = new TopicCompare();
		Collections.sort(sTopics, tc);
	}

	/**
	 * Inserts a topic row and reads LAST_INSERT_ROWID on the same connection to learn and set the
	 * topic id. For type 200 it then inserts one topic_receiver_table row per contact id inside a
	 * transaction. The insert sets no topic_is_top value.
	 */
	public static long saveTopic(SQLiteDatabase db, Topic t)
	{
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		String[] data = { t.mTopicTilte , t.mReceiverId + "",  t.mReceiverType + "" , Util.DateToString(t.mCreateTime,
				"yyyy-MM-dd HH:mm:ss"), userId+""};
		db.execSQL("insert into topic_table" + "(topic_name,topic_receiver_id,topic_receiver_type,topic_create_time,userId)"
				+ "values (?,?,?,?,?)", data);
		Cursor cur = db.rawQuery("select LAST_INSERT_ROWID() ", null);
		cur.moveToFirst();
		t.mTopicId = cur.getLong(0);
		cur.close();

		db.beginTransaction();
		if (t.mReceiverType == 200)
		{
			// The counter is advanced inside the loop body instead of in the for header.
			for (int i = 0; i < t.getContactIds().length;) 
			{
				Object[] data1 = { t.mTopicId, t.getContactIds()[i], userId };
				db.execSQL("insert into topic_receiver_table" + "(topic_id , topic_receiver_uid , userId)"
						+ "values (?, ?, ?)", data1);
				i++;
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();

		return t.mTopicId;
	}

	/**
	 * Inserts the message, takes its new id from LAST_INSERT_ROWID, then writes one state row per
	 * receiver in a transaction. Each receiver gets the new message id, and its
	 * message_terminate_id column is written as 0.
	 */
	public static void insertMsg(SQLiteDatabase db, MSMessage msg)
	{
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		Object[] info = { msg.mOriginateMessageID, msg.mSenderId, msg.mTopicId, msg.mContent, msg.url, msg.mType, Util.DateToString(msg.mRecvTime, "yyyy-MM-dd HH:mm:ss"), msg.audioLen,
				msg.mReply, msg.replyContent, userId,  msg.downloadProgress };
		db.execSQL("insert into message_table" + "(message_originate_id,message_sender_id,message_topic_id,message_content,message_content_url,message_content_type,message_recive_time,message_audio_len,message_is_mute,message_reply_content,userId,message_download_progress)"
				+ "values (?,?,?,?,?,?,?,?,?,?,?,?)", info);
		Cursor cur = db.rawQuery("select LAST_INSERT_ROWID() ", null);
		cur.moveToFirst();
		msg.msgId = cur.getLong(0);
		cur.close();

		db.beginTransaction();
		for (MSMessageRecevier r : msg.mReceivers)
		{
			r.msgId = msg.msgId;
			Object[] info1 = { msg.msgId, 0, r.receiverUid, r.msgState, userId };
			db.execSQL("insert into message_state_table" + "(message_id,message_terminate_id,message_receiver_user_id,message_state,userId)"
					+ "values (?,?,?,?,?)", info1);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Looks up the message id of the state row with this session id (message_terminate_id). If
	 * several rows match, the first row returned is used; with no match it returns -1.
	 */
	public static long getMessageId(SQLiteDatabase db, long messageSessionId)
	{
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		String[] info = { messageSessionId + "",  userId + ""};
		Cursor cur = db.rawQuery("select message_id from message_state_table where message_terminate_id = ? and userId=? ", info);
		long id = -1;
		if (cur.getCount() > 0)
		{
			cur.moveToFirst();
			id = cur.getLong(0);
		}
		cur.close();
		return id;
	}

	/**
	 * Writes the new state to the table by session id, then updates the cached receiver too when
	 * the message is in the pool. Uncached messages change only in the table.
	 */
	public void setMessageState(long sessionId, short newState)
	{
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		
		ContentValues cv = new ContentValues();
		cv.put("message_state", newState);
		String[] whereArgs = { "" + sessionId, userId+"" };
		db.update("message_state_table", cv, "message_terminate_id=? and userId=? ", whereArgs);

		long msgId = getMessageId(db, sessionId);
		if (msgId != -1)
		{
			MSMessageRecevier recevier = findMessageState(msgId, sessionId);
			if (recevier != null)
			{
				recevier.msgState = newState;
			}
		}		
	}
	
	public void setMessageState(long sessionId, short newState, String messageContent)
	{
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		
		ContentValues cv = new ContentValues();
		cv.put("message_state", newState);
		cv.put("message_reply_content", messageContent);
		String[] whereArgs = { "" + sessionId, userId+"" };
		db.update("message_state_table", cv, "message_terminate_id=? and userId=? ", whereArgs);

		long msgId = getMessageId(db, sessionId);
		if (msgId != -1)
		{
			MSMessageRecevier recevier = findMessageState(msgId, sessionId);
			
			
			if (recevier != null)
			{
				recevier.msgState = newState;
				recevier.quickReplyContent = messageContent;
			}
		}
	}
	
	/**
	 * Updates by message id and receiver user id instead of by session. The table is updated even
	 * when the in-memory lookup finds nothing.
	 */
	public void setMessageStateByMsgidReceiver(long msgId, long receiverId, short newState)
	{
		long userId = UserManager.getInstance().getUserInfo().getUserId();

		ContentValues cv = new ContentValues();
		cv.put("message_state", newState);
		String[] whereArgs = { "" + msgId,""+receiverId ,userId+"" };
		db.update("message_state_table", cv, "message_id=? and message_receiver_user_id=? and userId=? ", whereArgs);

		if (msgId != -1)
		{
			MSMessageRecevier receiver = findMessageRecevier(msgId, receiverId);
			
			if(receiver != null){
				receiver.msgState = newState;
			}
		}
		
	}
	
	public void setMessageStateAndContentByMsgidReceiver(long msgId, long receiverId, short newState, String messageContent)
	{
		long userId = UserManager.getInstance().getUserInfo().getUserId();

		ContentValues cv = new ContentValues();
		cv.put("message_state", newState);
		cv.put("message_reply_content", messageContent);
		String[] whereArgs = { "" + msgId,""+receiverId ,userId+"" };
		db.update("message_state_table", cv, "message_id=? and message_receiver_user_id=? and userId=? ", whereArgs);

		if (msgId != -1)
		{
			MSMessageRecevier recevier = findMessageRecevier(msgId, receiverId);
			
			if(recevier != null){
				recevier.msgState = newState;
				recevier.quickReplyContent = messageContent;
			}
			
		}
		
	}
	
	/**
	 * Sets the quick-reply text on message rows whose originate id matches. The filter is the
	 * originate id alone, and messages already in memory are not changed.
	 */
	public void updateMessageQuickReplyContent(long originalId, String replyContent)
	{
		ContentValues cv = new ContentValues();
		cv.put("message_reply_content", replyContent);
		String[] whereArgs = { "" + originalId };
		db.update("message_table", cv, "message_originate_id=?", whereArgs);
	}
	
	public int getUnReadMsgCount()
	{
		return unReadMsgCount;
	}

	/**
	 * The counter is adjusted by the given amount with no floor at zero.
	 */
	public void notifyReadMsg(int num)
	{
		unReadMsgCount -= num;
	}

	public void notifyUnReadMsg(int num)
	{
		unReadMsgCount += num;
	}
	
	public MSMessage getLatestReceiveMsg()
	{
		return lastReceiveMsg;
	}

	public MSMessage getCurSelMsg()
	{
		return curSelMsg;
	}

	public void setCurSelMsg(MSMessage curSelMsg)
	{
		this.curSelMsg = curSelMsg;
	}
	
	/**
	 * For a teacher, returns true if some topic's latest receive time falls on today's calendar
	 * date in the default time zone. For anyone else it returns true without checking.
	 */
	public boolean hasTodayTopic(boolean isTeacher)
	{
		if (isTeacher)
		{
			Date today = new Date(System.currentTimeMillis());

			// true if any topic received something today
			Iterator<Topic> i = sTopics.iterator();
			while (i.hasNext())
			{
				Topic t = i.next();
				if (t.mLatestRecTime.getYear() == today.getYear() &&
					t.mLatestRecTime.getMonth() == today.getMonth() &&
					t.mLatestRecTime.getDate() == today.getDate())
				{
					return true;
				}
			}
			return false;
		}
		
		return true;
	}
	/**
	 * Appends the topic, then removes and re-appends each pinned topic so the pinned block stays
	 * at the end. For example, [A, P] plus B becomes [A, P, B] and then [A, B, P].
	 */
	public void addTopicToList(Topic topic)
 {
  sTopics.add(topic);
  if (topTopicNum > 0)
  {
	for (Topic t : sTopTopic) 
	{
		sTopics.remove(t);
		sTopics.add(t);
	}
  }
 }

	/**
	 * Empties the queue, lists and pool and zeroes the unread total, then drops the shared
	 * instance so the next getManager call reloads everything. topTopicNum and the database handle
	 * are left on this discarded object.
	 */
	public void resetMessageManager()
	{
		if (msgQueue != null)
		{
			msgQueue.clear();
		}
		
		if (sTopics != null)
		{
			sTopics.clear();
		}

		if (sTopTopic != null)
		{
			sTopTopic.clear();
		}

		if (messagePool != null)
		{
			messagePool.clear();
		}

		unReadMsgCount = 0;
		
		instance = null;
	}

	/**
	 * Delegates ordering to each topic's own sortMsg; the topic list order is unchanged.
	 */
	public void sortAllTopicMessage()
	{
		Topic topic;
		for (Iterator i = sTopics.iterator(); i.hasNext();)
		{
			topic = (Topic) i.next();
			topic.sortMsg();
		}
	}
	
	/**
	 * Deletes all four tables' rows for the current user, with no transaction around the four
	 * statements.
	 */
	public static void clearAllMessageByUid(SQLiteDatabase db)
	{
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		db.execSQL("delete from topic_table" + " where " + " userId=? ", new String[]{userId+""});
		db.execSQL("delete from topic_receiver_table" + " where " + " userId=? ", new String[]{userId+""});
		db.execSQL("delete from message_table" + " where " + " userId=? ", new String[]{userId+""});
		db.execSQL("delete from message_state_table" + " where " + " userId=? ", new String[]{userId+""});	
	}
	
	/**
	 * For each contact whose friend state is 3, finds or creates and saves a single-contact topic,
	 * stores a fixed greeting as an unread message from that contact, and sets the contact's state
	 * to 1 in contact_table. Going through addMssage puts a new topic into the list. Any exception
	 * stops the loop and is printed.
	 */
	public void addConfirmMsg()
	{
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		try
		{
			for (Contact c : mContact.getContactList())
			{
				if (c.getContactFriendState() == 3)
				{
					Topic t = getTopic(c.getContactID(), (short) 100);
					if(t == null){
						
						t = new Topic(c.getContactID(), (short) 100);
						t.setTopicTilte(c.getAlias());
						t.mLatestRecTime = new Date(System.currentTimeMillis());
						t.mCreateTime = new Date(System.currentTimeMillis());
						
						t.mTopicId = saveTopic(db, t);
					}
					

					MSMessage msg = new MSMessage();
					msg.mRecvTime = new Date(System.currentTimeMillis());
					msg.mSenderId = c.getContactID();
					msg.mTopicId = t.mTopicId;
					msg.mType = 1;
					msg.mContent = "你好，我通过了你的好友验证请求，现在我们可以开始对话啦。";
					MessageManager.insertMsg(db, msg);
					getManager().addMssage(t, msg, true);
					
					ContentValues cv = new ContentValues();
					cv.put("contact_friend_state", 1);
					String[] contactId = { "" + c.getContactID(), userId+"" };
					db.update("contact_table", cv, "contact_id =?  and userId=? ", contactId);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}	
	}

	public void clearMulReceiver(long contactId)
	{
		for (Topic topic : sTopics) 
		{
			if (topic.mReceiverType == 200) 
			{
				ArrayList<Long> lst = new ArrayList<Long>();
			}
		}
	}
}
