/*
 * Asks the server to change a parent's details, sending the type byte and then the relation int,
 * which serverUnpackImpl reads in that same order.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 家长信息修改
 */
public class ParentInfoModifySubmitProtocol extends DefaultProtocol {
	private static final long serialVersionUID = 1L;
	/** 用户信息类型 */
	public byte type;
	/** 关系 */
	public int relation;

	@Override
	protected void clientPackImpl(DataOutputStream out) throws IOException {
		out.writeByte(type);
		out.writeInt(relation);
	}

	@Override
	protected void serverUnpackImpl(DataInputStream in) throws IOException {
		type = in.readByte();
		relation = in.readInt();
	}
}
