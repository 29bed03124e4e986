/*
 * A delivery record tying one message id to one receiver uid. It carries that receiver's state,
 * quick-reply text and session id; the state constants run from sending (0) to replied (5).
 */
package com.obnolio.xiaoxuntong.bj.message;

public class MSMessageRecevier {
	public long msgId;
	public long receiverUid;
	public short msgState;
	public String quickReplyContent;
	public long sessionID;
	public static final short MSG_STATE_SENDING=0;
	public static final short MSG_STATE_SEND=1;
	public static final short MSG_STATE_SEND_FAILED=2;
	public static final short MSG_STATE_SERVER_PUSH=3;
	public static final short MSG_STATE_RICEVED=4;
	public static final short MSG_STATE_REPLIED=5;
}
