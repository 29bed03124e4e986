/*
 * Sends a system notification from the server to a receiver: the receiver ID followed by four
 * modified-UTF strings in a fixed order, which clientUnpackImpl reads back in that same order.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PushSystemMessageProtocol extends DefaultProtocol {
	private static final long serialVersionUID = -2217559290266651061L;
	public long receiver;
	public String title;
	public String message;
	public String notify_content;
	public String platform;

	@Override
	protected void serverPackImpl(DataOutputStream dos) throws IOException {
		// Every string must be non-null before packing, since writeUTF cannot encode null.
		dos.writeLong(receiver);
		dos.writeUTF(title);
		dos.writeUTF(message);
		dos.writeUTF(notify_content);
		dos.writeUTF(platform);

	}

	@Override
	protected void clientUnpackImpl(DataInputStream dis) throws IOException {
		receiver = dis.readLong();
		title = dis.readUTF();
		message = dis.readUTF();
		notify_content = dis.readUTF();
		platform = dis.readUTF();
	}
}
