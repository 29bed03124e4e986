/*
 * Immutable holder pairing a packed request with its kind and, for chat messages, the local
 * message id that send-progress reports refer back to.
 */
package com.obnolio.xiaoxuntong.bj.service;

/**
 * 发往服务器的数据包，由 Engine.sendPack 交给 MessageService.pushMsg。
 * type 0：聊天消息，msgId 为本地 message_table 的 id，发送时报告进度；
 * type 1：其它请求，msgId 不用。data 为协议类 clientPack() 的结果。
 */
public class MSPackage {

	public static final int TYPE_CHAT_MSG = 0;

	private final int type;
	private final long msgId;
	private final byte[] data;

	public MSPackage(int type, long msgId, byte[] data) {
		this.type = type;
		this.msgId = msgId;
		this.data = data;
	}

	public int getType() {
		return type;
	}

	public long getMsgId() {
		return msgId;
	}

	public byte[] getData() {
		return data;
	}
}
