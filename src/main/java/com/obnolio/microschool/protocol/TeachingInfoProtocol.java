/*
 * Sends contact details and a status byte from client to server: a UTF string, with null written
 * as an empty string, then one byte, read back in the same order.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TeachingInfoProtocol extends DefaultProtocol{
	private static final long serialVersionUID = -5451343212822652397L;

	/** 联系方式*/
	public String contactInfo;
	
	/** 状态*/
	public byte type;

	@Override
	protected void clientPackImpl(DataOutputStream dos) throws IOException {
		dos.writeUTF(contactInfo == null ? "" : contactInfo);
		dos.writeByte(type);
	}

	@Override
	protected void serverUnpackImpl(DataInputStream dis) throws IOException {
		contactInfo = dis.readUTF();
		type = dis.readByte();
	}
}
