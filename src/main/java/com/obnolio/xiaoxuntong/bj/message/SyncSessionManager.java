/*
 * A lazily created singleton that keeps an in-memory list of SessionInfo and mirrors it in
 * message_sync_session_table. The list is filled per user by loadLocalSessions and written back in
 * full by saveData. updateTopicId, delSession and resetSyncSession change table rows directly.
 * findSessionInList and delSessionInCache work on the list only, so list and table can differ
 * until the next save or load. getSessionByTopic reads one row and adds receiver ids from the
 * matching Topic in MessageManager.
 */
package com.obnolio.xiaoxuntong.bj.message;

import android.content.ContentValues;
import android.database.Cursor;

import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class SyncSessionManager {
	private static SyncSessionManager manager=null;
	private List<SessionInfo> sessionList=null;
	private SQLiteDatabase db = null;
	public int syncIndex = 0;
	
	private SyncSessionManager(){
		sessionList = new ArrayList<SessionInfo>();
		// The database handle is fetched once, when the singleton is first created, and reused for
		// every later call.
		this.db = MSsqlite.getDb();
	}
	
	public static SyncSessionManager getInstance(){
		if(manager==null){
			manager = new SyncSessionManager();
		}
		return manager;
	}

	public List<SessionInfo> getSessionList() {
		return sessionList;
	}

	public void setSessionList(List<SessionInfo> sessionList) {
		this.sessionList = sessionList;
	}
	
	/**
	 * Writes every listed session in one transaction with SQLite replace. Each row gets a key of
	 * user, index and type joined by underscores, for example user 7, index 3, type 1 gives
	 * "7_3_1".
	 */
	public void saveData(){
		db.beginTransaction();
		for(int i=0;i<sessionList.size();i++){
			SessionInfo session = sessionList.get(i);
			ContentValues cv = new ContentValues();
			String key = session.getUserId()+"_"+session.getSessionIndex()+"_"+session.getSessionType();
			cv.put("message_sync_session_key", key);
			cv.put("userId",session.getUserId());
			cv.put("message_sync_session_index",session.getSessionIndex());
			cv.put("message_sync_session_type",session.getSessionType());
			cv.put("message_sync_session_topic_id",session.getTopicId());
			db.replace("message_sync_session_table", null, cv);
		}
		// Marking the transaction successful before endTransaction is what commits the rows.
		// Otherwise endTransaction rolls them back.
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Inserts each session with plain inserts, without a transaction and without the key column.
	 * Values are bound by position from getObjectArray.
	 */
	public void saveData_BK(){
		for(int i=0;i<sessionList.size();i++){
			SessionInfo session = sessionList.get(i);
				db.execSQL("insert into message_sync_session_table("
						+ "userId, message_sync_session_index, message_sync_session_type, message_sync_session_topic_id"
						+ ") values(?,?,?,?)", session.getObjectArray());
		}
	}
	
	/**
	 * Matches rows by user, index and type and changes only their topic id. The in-memory list is
	 * not updated.
	 */
	public void updateTopicId(SessionInfo session){
		AppLogger.i("dcc","updateTopicId()");
		ContentValues cv = new ContentValues();
		cv.put("message_sync_session_topic_id",session.getTopicId());
		db.update("message_sync_session_table", cv, "userId=? and message_sync_session_index=? and message_sync_session_type=?", 
				new String[]{session.getUserId()+"",session.getSessionIndex()+"",session.getSessionType()+""});
	}
	
	/**
	 * Columns are read by position: index 1, type 2 (as text parsed to a byte), topic 3. The list
	 * is cleared and refilled only when the query returns a cursor.
	 */
	public void loadLocalSessions(long userId){
		Cursor cursor = db.rawQuery("select * from message_sync_session_table where userId=?", new String[]{userId+""});
		if(cursor!=null){sessionList.clear();
			while(cursor.moveToNext()){
				int sessionIndex = cursor.getInt(1);
				byte sessionType = Byte.parseByte(cursor.getString(2));
				long sessionTopicId = cursor.getLong(3);
				SessionInfo session = new SessionInfo(sessionIndex,sessionType,sessionTopicId,userId);
				sessionList.add(session);
			}
			cursor.close();
		}
	}
	
	public SessionInfo getSessionByTopic(long userId,long topicId){
		SessionInfo session = null;
		AppLogger.i("dcc", "getSessionByTopic userId="+userId+", topicId="+topicId);
		// Topic ids of zero or below return null without querying.
		if(topicId<=0){
			return null;
		}
		Cursor cursor = db.rawQuery("select * from message_sync_session_table where userId=? and message_sync_session_topic_id=?", new String[]{userId+"",topicId+""});
		if(cursor!=null){
			while(cursor.moveToNext()){
				int sessionIndex = cursor.getInt(1);
				byte sessionType = Byte.parseByte(cursor.getString(2));
				AppLogger.i("dcc", "getSessionByTopic sessionIndex="+sessionIndex+", sessionType="+sessionType);
				session = new SessionInfo(sessionIndex,sessionType,topicId,userId);
				Topic topic = MessageManager.getManager().getTopic(topicId);
				if(topic!=null){
					session.setReceiverIds(topic.getContactIds());	
				}
				// Only the first matching row is used. receiverIds stays null when MessageManager
				// has no such topic.
				break;
			}
			cursor.close();
		}
		return session;
	}
	
	/**
	 * A linear search on index and type only. The first match wins, and the session is reset to
	 * null after each miss so that a full pass without a match returns null.
	 */
	public SessionInfo findSessionInList(int sessionIndex,byte sessionType){
		SessionInfo session = null;
		for(int i=0;i<sessionList.size();i++){
			session = sessionList.get(i);
			if(session.getSessionIndex()==sessionIndex && session.getSessionType()==sessionType){
				break;
			}
			session = null;
		}
		return session;
	}
	
	/**
	 * Deletes only rows matching all four values, including topic id. The in-memory list is left
	 * as it is.
	 */
	public void delSession(SessionInfo session){
		db.execSQL("delete from message_sync_session_table where userId=? and message_sync_session_index=? and message_sync_session_type=? and message_sync_session_topic_id=?", 
				new String[]{session.getUserId()+"",session.getSessionIndex()+"",session.getSessionType()+"",session.getTopicId()+""});
	}
	
	/**
	 * Removes the first entry with equal index and type, whatever its user or topic.
	 */
	public void delSessionInCache(SessionInfo session){
		Iterator<SessionInfo> iterator = sessionList.iterator();  
        while (iterator.hasNext()) { 
        	SessionInfo info = iterator.next();
        	if(session.getSessionIndex()==info.getSessionIndex() && session.getSessionType()==info.getSessionType()){
        		// Breaking right after removing through the list keeps the iterator from advancing
        		// over the changed list, which would raise ConcurrentModificationException.
        		sessionList.remove(info);
        		break;
        	}
        }
	}
	
	/**
	 * Deletes the current user's rows, taken from UserManager, and empties the in-memory list.
	 */
	public void resetSyncSession(){
		AppLogger.i("dcc", "resetSyncSession");
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		if(db!=null){
			AppLogger.i("dcc", "clear session db");
			db.execSQL("delete from message_sync_session_table where userId=?", 
					new String[]{userId+""});
		}
		if(sessionList!=null){
			sessionList.clear();
		}
	}
	
	/**
	 * Logs every row of the current user. Column 0 is read as a long and logged as uId.
	 */
	public void printLocalSessions(){
		AppLogger.i("dcc", "################## begin ##########################");
		AppLogger.i("dcc", "printLocalSessions()");
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		Cursor cursor = db.rawQuery("select * from message_sync_session_table where userId=?", new String[]{userId+""});
		if(cursor!=null){
			while(cursor.moveToNext()){
				long uId = cursor.getLong(0);
				int sessionIndex = cursor.getInt(1);
				byte sessionType = Byte.parseByte(cursor.getString(2));
				long sessionTopicId = cursor.getLong(3);
				AppLogger.i("dcc", "printLocalSessions() uId="+uId+", sessionIndex="+sessionIndex+", sessionType="+sessionType+", sessionTopicId="+sessionTopicId);
			}
			cursor.close();
		}
		AppLogger.i("dcc", "################## end ##########################");
	}
}
