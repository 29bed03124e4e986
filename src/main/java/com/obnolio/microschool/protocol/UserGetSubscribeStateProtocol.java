/*
 * Asks for the caller's follow state for one target kind: the client sends synType as an int, and
 * the server answers with userStatus and then synType echoed back, read in that same order.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 获取当前关注状态[1关注了0未关注]
 */
public class UserGetSubscribeStateProtocol extends AbstractProtocol {
	private static final long serialVersionUID = -3542306710828105685L;

	public int synType;// 1邻居， 2官方公众号，3个人公众号，4班级公众号， 5课程
	public int userStatus;// 返回的当前状态[1关注了0未关注]

	@Override
	protected void clientPackImpl(DataOutputStream out) throws IOException {
		out.writeInt(synType);
	}

	@Override
	protected void serverUnpackImpl(DataInputStream in) throws IOException {
		synType = in.readInt();
	}

	@Override
	protected void serverPackImpl(DataOutputStream out) throws IOException {
		out.writeInt(userStatus);
		out.writeInt(synType);
	}

	@Override
	protected void clientUnpackImpl(DataInputStream in) throws IOException {
		userStatus = in.readInt();
		synType = in.readInt();
	}
}
