/*
 * Describes one sync session, identified by user id, session index and session type, and tagged
 * with a topic id. Receiver ids are optional and filled only through setReceiverIds.
 */
package com.obnolio.xiaoxuntong.bj.message;

public class SessionInfo {
	private long[] receiverIds;
	private long   userId=0;
	private int    sessionIndex=0;
	private byte   sessionType=0;
	private long   topicId=0;
	public byte getSessionType() {
		return sessionType;
	}
	public void setSessionType(byte sessionType) {
		this.sessionType = sessionType;
	}
	public int getSessionIndex() {
		return sessionIndex;
	}
	public void setSessionIndex(int sessionIndex) {
		this.sessionIndex = sessionIndex;
	}
	public long getTopicId() {
		return topicId;
	}
	public void setTopicId(long topicId) {
		this.topicId = topicId;
	}
	
	/**
	 * Leaves userId and topicId at 0, so such a session matches no user's rows until both are set.
	 */
	public SessionInfo(int sessionIndex,byte sessionType){
		this.sessionIndex = sessionIndex;
		this.sessionType = sessionType;
	}
	
	public SessionInfo(int sessionIndex,byte sessionType,long topicId,long userId){
		this.sessionIndex = sessionIndex;
		this.sessionType = sessionType;
		this.topicId = topicId;
		this.userId = userId;
	}
	
	/**
	 * The values come back as strings in the order user, index, type, topic, which matches the
	 * column order in saveData_BK's insert.
	 */
	public Object[] getObjectArray(){
		return new String[]{userId+"",sessionIndex+"",sessionType+"",topicId+""};
	}
	
	public long[] getReceiverIds() {
		return receiverIds;
	}
	public void setReceiverIds(long[] receiverIds) {
		this.receiverIds = receiverIds;
	}
	public long getUserId() {
		return userId;
	}
	public void setUserId(long userId) {
		this.userId = userId;
	}
}
