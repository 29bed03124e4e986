/*
 * Request carrying a single user id: the client writes it as an 8-byte long and the server reads
 * it back. The reply has no body, so a successful response is just the command and the error code.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AdminUpdateStudentInfoProtocol extends AbstractProtocol {
	
	public AdminUpdateStudentInfoProtocol(){
		
	}
	private static final long serialVersionUID = 1L;
	public long userId;
	@Override
	protected void clientPackImpl(DataOutputStream dos) throws IOException {
		dos.writeLong(userId);
	}

	@Override
	protected void serverPackImpl(DataOutputStream dos) throws IOException {
	}

	@Override
	protected void clientUnpackImpl(DataInputStream dis) throws IOException {
	}

	@Override
	protected void serverUnpackImpl(DataInputStream dis) throws IOException {
		userId = dis.readLong();
	}
}
