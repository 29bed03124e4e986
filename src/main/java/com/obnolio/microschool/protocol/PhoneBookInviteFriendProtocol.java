/*
 * Sends an invite request from client to server: clientPackImpl writes friendId, mobile and the
 * type byte, serverUnpackImpl reads them in the same order, and the reply direction carries no
 * body.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 邀请下载APP消息体
 */
public class PhoneBookInviteFriendProtocol extends DefaultProtocol {
	private static final long serialVersionUID = 1L;

	@Override
	protected void serverPackImpl(DataOutputStream out) throws IOException {
	}

	@Override
	protected void clientPackImpl(DataOutputStream out) throws IOException {
		out.writeLong(friendId);
		// mobile gets no null substitute, so it must be set before packing, because writeUTF
		// throws NullPointerException on null.
		out.writeUTF(mobile);
		out.writeByte(type);
	}

	@Override
	protected void serverUnpackImpl(DataInputStream in) throws IOException {
		friendId = in.readLong();
		mobile = in.readUTF();
		type = in.readByte();
	}

	@Override
	protected void clientUnpackImpl(DataInputStream in) throws IOException {
	}

	/**
	 * 好友ID
	 */
	public long friendId;
	/**
	 * 手机号码
	 */
	public String mobile;
	/**
	 * 邀请类型
	 */
	public byte type = 1;
}
