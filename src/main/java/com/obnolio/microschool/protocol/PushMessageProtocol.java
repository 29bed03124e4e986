/*
 * Carries a batch of messages pushed from the server to one receiver; only the server-pack and
 * client-unpack hooks are overridden here. On the wire it is the receiver ID, a one-byte count,
 * then each MessageContent in its own format.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PushMessageProtocol extends DefaultProtocol {
	private static final long serialVersionUID = -2217559290266651061L;
	public long receiver;
	public MessageContent[] messages = null;

	@Override
	protected void serverPackImpl(DataOutputStream dos) throws IOException {
		dos.writeLong(receiver);

		if (messages == null) {
			dos.writeByte(0);
		} else {
			dos.writeByte(messages.length);

			for (MessageContent message : messages) {
				message.write(dos);
			}
		}
	}

	@Override
	protected void clientUnpackImpl(DataInputStream dis) throws IOException {
		receiver = dis.readLong();

		int length = dis.readByte();

		// A count of zero leaves messages null rather than an empty array, the same as a null
		// array on the server.
		if (length > 0) {
			messages = new MessageContent[length];

			for (int i = 0; i < length; i++) {
				messages[i] = new MessageContent();
				messages[i].read(dis);
			}
		} else {
			messages = null;
		}
	}
}
