/*
 * Submits a recharge request and returns its outcome, and the channel byte chooses which fields
 * follow in each direction. Channel 2 carries a serial and passwd. Channel 3 adds a denominationID
 * before them and a provider byte after them. Any other channel sends only the channel byte in the
 * request, and only id and channel in the response.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public class RechargeProtocol extends DefaultProtocol {
	private static final long serialVersionUID = -6792505212018476601L;

	public String serial = null;
	public String passwd = null;
	public int denominationID;
	public byte provider;

	public long id = 0;
	public byte channel; // 充值渠道
	public short code = 0;
	public String desc = null;
	public Date expireTime = null;

	@Override
	protected void clientPackImpl(DataOutputStream dos) throws IOException {
		dos.writeByte(channel);

		// the payload that follows depends on the channel
		switch (channel) {
		case 2:
			dos.writeUTF(serial);
			dos.writeUTF(passwd);
			break;
		case 3:
			dos.writeInt(denominationID);
			dos.writeUTF(serial);
			dos.writeUTF(passwd);
			dos.writeByte(provider);
			break;
		}
	}

	@Override
	protected void serverUnpackImpl(DataInputStream dis) throws IOException {
		channel = dis.readByte();

		switch (channel) {
		case 2:
			serial = dis.readUTF();
			passwd = dis.readUTF();
			break;
		case 3:
			denominationID = dis.readInt();
			serial = dis.readUTF();
			passwd = dis.readUTF();
			provider = dis.readByte();
			break;
		}
	}

	@Override
	protected void serverPackImpl(DataOutputStream dos) throws IOException {
		// The response repeats the channel so the client can take the same branch when reading.
		dos.writeLong(id);
		dos.writeByte(channel);
		
		switch (channel) {
		case 2:
			dos.writeLong(expireTime == null ? 0 : expireTime.getTime());
			break;
		case 3:
			dos.writeShort(code);
			// For channel 3, code 200 is followed by an expiry time (0 for none), and any other
			// code by the desc string, which must then be non-null.
			if (code == 200) {
				dos.writeLong(expireTime == null ? 0 : expireTime.getTime());
			} else {
				dos.writeUTF(desc);
			}
			break;
		}
	}

	@Override
	protected void clientUnpackImpl(DataInputStream dis) throws IOException {
		id = dis.readLong();
		channel = dis.readByte();

		switch (channel) {
		case 2: 
			long time = dis.readLong();
			expireTime = time == 0 ? null : new Date(time);
			break;
		case 3:
			code = dis.readShort();
			if (code == 200) {
				time = dis.readLong();
				expireTime = time == 0 ? null : new Date(time);
			} else {
				desc = dis.readUTF();
			}
			break;
		}
	}
}
