/*
 * Carries a single userId long in both directions: clientPackImpl and serverPackImpl each write
 * it, and serverUnpackImpl and clientUnpackImpl each read it back.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 推送通讯录更新协议
 */
public class PushContactUpdateProtocol extends AbstractProtocol {

	private static final long serialVersionUID = 1L;

	@Override
	protected void clientPackImpl(DataOutputStream out) throws IOException {
		out.writeLong(userId);
	}

	@Override
	protected void serverUnpackImpl(DataInputStream in) throws IOException {
		userId = in.readLong();
	}

	@Override
	protected void serverPackImpl(DataOutputStream out) throws IOException {
		out.writeLong(userId);
	}

	@Override
	protected void clientUnpackImpl(DataInputStream in) throws IOException {
		userId = in.readLong();
	}

	/**
	 * 用户ID
	 */
	public long userId;
}
