/*
 * Gateway login exchange: the request carries the gateway address, port and session ID plus the
 * client address and port, and the response returns a session key and a user ID. Each pack method
 * keeps the exact field order its peer's unpack reads.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GatewayLoginProtocol extends AbstractProtocol {

	private static final long serialVersionUID = 4178702524983969008L;

	/** 请求 **/
	public String gatewayAddr;
	public int gatewayPort;
	public int gatewaySessionId;
	public String clientAddr;
	public int clientPort;

	/** 响应 **/
	public long sessionKey;
	public long userId;

	@Override
	protected void clientPackImpl(DataOutputStream dos) throws IOException {
		// gatewayAddr and clientAddr have no empty-string fallback, so both must be non-null
		// before packing.
		dos.writeUTF(gatewayAddr);
		dos.writeInt(gatewayPort);
		dos.writeInt(gatewaySessionId);
		dos.writeUTF(clientAddr);
		dos.writeInt(clientPort);
	}

	@Override
	protected void clientUnpackImpl(DataInputStream dis) throws IOException {
		sessionKey = dis.readLong();
		userId = dis.readLong();
	}

	@Override
	protected void serverPackImpl(DataOutputStream dos) throws IOException {
		dos.writeLong(sessionKey);
		dos.writeLong(userId);
	}

	@Override
	protected void serverUnpackImpl(DataInputStream dis) throws IOException {
		gatewayAddr = dis.readUTF();
		gatewayPort = dis.readInt();
		gatewaySessionId = dis.readInt();
		clientAddr = dis.readUTF();
		clientPort = dis.readInt();
	}
}
