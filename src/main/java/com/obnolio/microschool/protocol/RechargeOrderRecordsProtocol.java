/*
 * Requests a slice of recharge order records within a time range and returns them as parallel
 * arrays. The client sends the range, a start position, a wanted count and resultFlag. The server
 * replies with a one-byte count followed by one record per index, taking element i from each
 * array. Null dates travel as 0 and are read back as null, so both sides rely on that sentinel.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public class RechargeOrderRecordsProtocol extends DefaultProtocol {
	private static final long serialVersionUID = 1L;
	
	public Date startTime = null;
	public Date endTime = null;
	public int totalLength = 0;
	public int position = 0;
	public byte length = 0;
	public byte resultFlag = 0;
	
	public String[] orderIds = null;
	public String[] rechargeNames = null;
	public int[] prices = null;
	public Date[] triggerTime = null;
	public int[] result = null;
	public int[] channel = null;

	@Override
	protected void clientPackImpl(DataOutputStream dos) throws IOException {
		// A date of exactly epoch zero looks the same as null on the wire.
		dos.writeLong(startTime == null ? 0 : startTime.getTime());
		dos.writeLong(endTime == null ? 0 : endTime.getTime());
		dos.writeInt(position);
		dos.writeByte(length);
		dos.writeByte(resultFlag);
	}

	@Override
	protected void serverUnpackImpl(DataInputStream dis) throws IOException {
		long time = dis.readLong();
		startTime = time == 0 ? null : new Date(time);

		time = dis.readLong();
		endTime = time == 0 ? null : new Date(time);
		position = dis.readInt();
		length = dis.readByte();
		resultFlag = dis.readByte();
	}

	@Override
	protected void serverPackImpl(DataOutputStream dos) throws IOException {
		// If any array is missing, only a zero count is sent, and the client then leaves its
		// arrays null.
		if (orderIds == null || rechargeNames == null || 
				prices == null || triggerTime == null || result == null || channel == null) {
			dos.writeByte(0);
			return;
		}

		// The count comes from orderIds alone, so every other array must be at least as long as
		// orderIds.
		int length = 0;
		if (length < orderIds.length) {
			length = orderIds.length;
		}
		
		dos.writeByte(length);
		if (length > 0) {
			for (int i = 0; i < length; ++i) {
				dos.writeUTF(orderIds[i]);
				dos.writeUTF(rechargeNames[i]);
				dos.writeInt(prices[i]);
				dos.writeLong(triggerTime[i].getTime());
				dos.writeInt(result[i]);
				dos.writeInt(channel[i]);
			}
		}
	}

	@Override
	protected void clientUnpackImpl(DataInputStream dis) throws IOException {
		int length = dis.readByte();

		if (length > 0) {
			orderIds = new String[length];
			rechargeNames = new String[length];
			prices = new int[length];
			triggerTime = new Date[length];
			result = new int[length];
			channel = new int[length];

			for (int i = 0; i < length; ++i) {
				orderIds[i] = dis.readUTF();
				rechargeNames[i] = dis.readUTF();
				prices[i] = dis.readInt();
				long time = dis.readLong();
				triggerTime[i] = time > 0 ? new Date(time) : null;
				result[i] = dis.readInt();
				channel[i] = dis.readInt();
			}
		}
	}
}
