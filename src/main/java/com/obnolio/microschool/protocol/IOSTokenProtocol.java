/*
 * Carries a user ID and a token from client to server: clientPackImpl writes the long and then a
 * modified-UTF-8 string, and serverUnpackImpl reads them back in that same order.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class IOSTokenProtocol extends DefaultProtocol {
	private static final long serialVersionUID = -1312967836254593839L;

	public long userId;
	public String token;
	@Override
	protected void clientPackImpl(DataOutputStream out) throws IOException {
		out.writeLong(userId);
		out.writeUTF(token);
	}

	@Override
	protected void serverUnpackImpl(DataInputStream in) throws IOException {
		userId = in.readLong();
		token = in.readUTF();
	}
}
