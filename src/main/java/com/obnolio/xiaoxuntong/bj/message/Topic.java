package com.obnolio.xiaoxuntong.bj.message;

import android.content.Context;

import com.obnolio.xiaoxuntong.bj.R;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

/**
 * A conversation with one receiver, plus its messages, unread count and date group.
 */
public class Topic {
	public long mReceiverId;
	public Vector<MSMessage> mMsgs;
	public Date mCreateTime;
	public Date mLatestRecTime;
	public long mTopicId;
	public short mReceiverType;
	public int unReadMsg;
	public int searchMsgIndex = -1;
	public long searchResultId = 0;
	public int searchResultType = 0;// 0:ID,1:mContent
	public String searchResult = "";
	public Date searchDate = null;
	DateCompare dc = new DateCompare();
	public short mTopicGroup;

	String mTopicTilte;

	public static final short TOPIC_GROUP_TOP = 5;
	public static final short TOPIC_GROUP_TODAY = 1;
	public static final short TOPIC_GROUP_YESTODAY = 2;
	public static final short TOPIC_GROUP_BEFORE_YESTODAY = 3;
	public static final short TOPIC_GROUP_OTHER = 4;

	/**
	 * mTopicId stays -1 until it is assigned. The date group starts from the creation time.
	 */
	public Topic(long pReceiverId, short pReceiverType) {
		mTopicId = -1;
		mReceiverId = pReceiverId;
		mReceiverType = pReceiverType;
		mMsgs = new Vector<MSMessage>();
		unReadMsg = 0;
		mTopicTilte = "";
		mCreateTime = new Date(System.currentTimeMillis());
		mTopicGroup = checkDate(mCreateTime);
	}

	/**
	 * Stamps the message with the current mTopicId, so messages added before an ID is set keep -1.
	 * mLatestRecTime only moves forward. A TOP group is never replaced here.
	 */
	public void addMsg(MSMessage m, boolean isUnreand) {
		mMsgs.add(m);
		m.mTopicId = this.mTopicId;
		if (mLatestRecTime == null
				|| mLatestRecTime.before(m.mRecvTime) == true) {
			mLatestRecTime = m.mRecvTime;
		}
		if (mTopicGroup != TOPIC_GROUP_TOP) {
			mTopicGroup = checkDate(mLatestRecTime);
		}
		if (isUnreand)
			unReadMsg++;
	}

	public class IDCompare implements Comparator<MSMessage> {
		@Override
		public int compare(MSMessage lhs, MSMessage rhs) {

			if (lhs.msgId <= rhs.msgId) {
				if (lhs.msgId < rhs.msgId)
					return -1;
				else
					return 1;
			}
			return 1;
		}

	}

	public class DateCompare implements Comparator<MSMessage> {
		@Override
		public int compare(MSMessage lhs, MSMessage rhs) {
			if (!lhs.mRecvTime.after(rhs.mRecvTime)) {
				if (lhs.mRecvTime.before(rhs.mRecvTime))
					return -1;
				else
					return 1;
			}
			return 1;
		}

	}

	/**
	 * Reports the unread count to MessageManager before resetting it to 0.
	 */
	public void clearUnreadMsg() {
		MessageManager.getManager().notifyReadMsg(unReadMsg);
		unReadMsg = 0;

	}

	/**
	 * mMsgs must not be empty, because lastElement throws otherwise. Unlike addMsg, this also
	 * replaces a TOP group.
	 */
	public void checkTopicGroup() {
		mLatestRecTime = mMsgs.lastElement().mRecvTime;
		mTopicGroup = checkDate(mLatestRecTime);
	}

	/**
	 * Returns the message's position in mMsgs, or -1 if it is not there.
	 */
	public int hasMsg(long msgId) {
		int index = -1;

		for (MSMessage m : mMsgs) {
			index++;
			if (m.msgId == msgId)
				return index;
		}

		return -1;
	}

	/**
	 * Sorts in ascending order of receive time.
	 */
	public void sortMsg() {
		Collections.sort(mMsgs, dc);
	}

	/**
	 * Compares the date with local midnight today. d = 86,400,000 ms. A date between midnight and
	 * 24 hours later is TODAY. Up to one day before midnight is YESTODAY, and up to two days
	 * before is BEFORE_YESTODAY.
	 */
	public short checkDate(Date date) {
		Calendar instance = Calendar.getInstance();
		instance.set(instance.get(Calendar.YEAR), instance.get(Calendar.MONTH),
				instance.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		long d = 1000 * 60 * 60 * 24;
		if (date.getTime() - instance.getTimeInMillis() > 0
				&& date.getTime() - instance.getTimeInMillis() < d) {
			return TOPIC_GROUP_TODAY;
		} else if (instance.getTimeInMillis() - date.getTime() <= d) {
			return TOPIC_GROUP_YESTODAY;
		} else if (instance.getTimeInMillis() - date.getTime() <= 2 * d)
			return TOPIC_GROUP_BEFORE_YESTODAY;
		else
			return TOPIC_GROUP_OTHER;
	}

	public long[] getContactIds(){
		return new long[]{this.mReceiverId};
	}
	
	public boolean hasTitleInit(){
		if(this.mTopicTilte.equalsIgnoreCase("")){
			return false;
		}
		return true;
	}
	
	/**
	 * With no title set, builds "group message(N person)" from the contact count, so getContactIds
	 * must not return null here.
	 */
	public String getTopicTilte(Context context){
		String topicTitle;
		if(this.hasTitleInit()==false){
			String defaultMulTopicName = context.getString(R.string.group_message);
			topicTitle = defaultMulTopicName+"("+this.getContactIds().length+context.getString(R.string.person)+")";
		}else{
			topicTitle = this.mTopicTilte;
		}
		return topicTitle;
	}

	public void setTopicTilte(String mTopicTilte) {
		this.mTopicTilte = mTopicTilte;
	}

	/**
	 * Takes the first message in mMsgs order that was sent by userId. Returns 0 if there is none.
	 */
	public long getLastOutgoingID(long userId){
		long outgoingMessageId = 0;
		for(MSMessage msg:mMsgs){
			if(msg.mSenderId==userId){
				outgoingMessageId = msg.mOriginateMessageID;
				break;
			}
		}
		return outgoingMessageId;
	}
	
	/**
	 * Takes the first message in mMsgs order that was not sent by userId. Returns 0 if there is
	 * none.
	 */
	public long getLastIncomingID(long userId){
		long incomingMessageId = 0;
		for(MSMessage msg:mMsgs){
			if(msg.mSenderId != userId){
				incomingMessageId = msg.mOriginateMessageID;
				break;
			}
		}
		return incomingMessageId;
	}

}
