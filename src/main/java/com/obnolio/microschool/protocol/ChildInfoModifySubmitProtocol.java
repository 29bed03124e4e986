/*
 * Request body of a phone number followed by one type byte, which the server reads back in that
 * order. A null number goes out as an empty string, so the server sees "" rather than null.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ChildInfoModifySubmitProtocol extends DefaultProtocol {
	private static final long serialVersionUID = 7369382144595292655L;
	
	public String phoneNum;
	public byte type;
	
	public ChildInfoModifySubmitProtocol() {
		super();
	}
	
	@Override
	protected void clientPackImpl(DataOutputStream dos) throws IOException {
		dos.writeUTF(phoneNum == null ? "" : phoneNum);
		dos.writeByte(type);
	}
	
	@Override
	protected void serverUnpackImpl(DataInputStream dis) throws IOException {
		phoneNum = dis.readUTF();
		type = dis.readByte();
	}	
}
