/*
 * Carries a contact-add request made of a target id and a verification string: clientPackImpl
 * writes the long and then the string, and serverUnpackImpl reads them back in that same order.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// 添加好友请求
public class ContactAddRequestProtocol extends DefaultProtocol {

	private static final long serialVersionUID = 6104061016771733943L;

	public long guest;
	public String verifyStr;

	@Override
	protected void clientPackImpl(DataOutputStream dos) throws IOException {
		dos.writeLong(guest);
		// A null verifyStr is written as an empty string, so the reading side never gets null.
		dos.writeUTF(verifyStr == null ? "" : verifyStr);
	}

	@Override
	protected void serverUnpackImpl(DataInputStream dis) throws IOException {
		guest = dis.readLong();
		verifyStr = dis.readUTF();
	}
}
