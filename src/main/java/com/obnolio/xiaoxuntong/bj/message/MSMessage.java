/*
 * A mutable message record with public fields for sender, topic, content, type, receive time,
 * per-receiver delivery entries, progress counters, and picture and audio details. It also defines
 * the codes used for message types, receiver types and audio states.
 */
package com.obnolio.xiaoxuntong.bj.message;

import android.graphics.Bitmap;

import java.util.Date;
import java.util.Vector;

public class MSMessage {
	public long msgId;
	public String replyContent;
	public byte audioState;
	public int audioLen;
	
	public long mSenderId;
	public String mContent;
	
	public int downloadProgress;
	
	public short mType;
	public Date   mRecvTime;
	public long   mTopicId;
	public long   mOriginateMessageID;//服务器生成的的消息ID

	public String fileName;

	public Bitmap prvBitmap;

	
	public Vector<MSMessageRecevier> mReceivers;
	public int sendProgress;
	public String url;
	public int sendType;
	
	public int mReply;

	public static final int MESSAGE_REPLY_STATE=0x0;
	/**
	 * Each type code is a single distinct bit: 1, 2, 4, 8 and 0x20.
	 */
	public static final int MSG_TYPE_TEXT=0x1;
	public static final int MSG_TYPE_PIC=0x2;
	public static final int MSG_TYPE_AUDIO=0x4;
	public static final int MSG_TYPE_FLOWER=0x8;
	public static final int MSG_TYPE_RICHTEXT=0x20;
	
	public static final short MSG_RECEIVER_TYPE_CLASS=0;
	public static final short MSG_RECEIVER_TYPE_GROUP=1;
	/**
	 * MSG_RECEIVER_TYPE_MUL is the receiver type that MulContactTopic always passes to Topic.
	 */
	public static final short MSG_RECEIVER_TYPE_PERSONAL=100;
	public static final short MSG_RECEIVER_TYPE_MUL = 200;
	
	public static final int MSG_AUDIO_UNREAD=0;
	public static final int MSG_AUDIO_PLAYING=1;
	public static final int MSG_AUDIO_READED=2;

	public String mPicPrivewAddr;//本地缩略图地址
	public String mPicAddr;//本地大图地址
	public String mPicPrivewUrl;
	public String mPicUrl;

	/**
	 * sendType starts at -1. Strings start empty rather than null, the receiver list starts empty,
	 * and audio starts as MSG_AUDIO_READED.
	 */
	public MSMessage(){
		sendType=-1;
		mReceivers = new Vector<MSMessageRecevier>();
		sendProgress = 0;
		url = "";
		fileName = "";
		audioState = MSMessage.MSG_AUDIO_READED;
		prvBitmap = null;
		mPicPrivewAddr = "";
		mPicAddr = "";
		mPicPrivewUrl = "";
		mPicUrl = "";		
		downloadProgress = 0;
	}
	
	/**
	 * Copies only sender, topic, content, type and receive time. msgId is forced to 0, and every
	 * other field, including receivers, pictures and the server message id, keeps the constructor
	 * defaults. mRecvTime refers to the same Date object as the source.
	 */
	public static MSMessage copy(MSMessage m){
		MSMessage ret = new MSMessage();
		ret.msgId = 0;
		ret.mSenderId = m.mSenderId;
		ret.mTopicId = m.mTopicId;
		ret.mContent = m.mContent;
		ret.mType  = m.mType;
		ret.mRecvTime = m.mRecvTime;
		return ret;
	}
}
