/*
 * Pages through recharge records. The client sends a time range, a start position, a wanted count
 * and resultFlag. The server answers with totalLength, a one-byte count and that many records.
 * Each record is written as serial ID, price, channel, date and result, taken from the same index
 * of five parallel arrays. Null dates travel as 0 and come back as null.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public class RechargeRecordsProtocol extends DefaultProtocol {
	private static final long serialVersionUID = -6711172199095025623L;
	public Date startTime = null;
	public Date endTime = null;
	public int totalLength = 0;
	public int position = 0;
	public byte length = 0;
	public byte resultFlag = 1;

	public long[] serialIDs = null;
	public int[] prices = null;
	public byte[] channels = null;// 充值渠道
	public Date[] dates = null;
	public boolean[] results = null;

	@Override
	protected void clientPackImpl(DataOutputStream dos) throws IOException {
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
		// totalLength is written before the null check, so the client reads it even when no
		// records follow.
		dos.writeInt(totalLength);

		if (serialIDs == null || prices == null || channels == null
				|| dates == null || results == null) {
			dos.writeByte(0);
			return;
		}

		// The count is the shortest array length, so no index runs past any array; for example, 5
		// serial IDs, 4 prices and 6 of everything else send 4 records.
		length = (byte) serialIDs.length;
		if (length > prices.length) {
			length = (byte) prices.length;
		}

		if (length > channels.length) {
			length = (byte) channels.length;
		}

		if (length > dates.length) {
			length = (byte) dates.length;
		}

		if (length > results.length) {
			length = (byte) results.length;
		}

		dos.writeByte(length);

		if (length > 0) {
			for (int i = 0; i < length; ++i) {
				dos.writeLong(serialIDs[i]);
				dos.writeInt(prices[i]);
				dos.writeByte(channels[i]);
				dos.writeLong(dates[i] == null ? 0 : dates[i].getTime());
				dos.writeBoolean(results[i]);
			}
		}
	}

	@Override
	protected void clientUnpackImpl(DataInputStream dis) throws IOException {
		totalLength = dis.readInt();
		length = dis.readByte();

		if (length > 0) {
			serialIDs = new long[length];
			prices = new int[length];
			channels = new byte[length];
			dates = new Date[length];
			results = new boolean[length];

			for (int i = 0; i < length; ++i) {
				serialIDs[i] = dis.readLong();
				prices[i] = dis.readInt();
				channels[i] = dis.readByte();
				long time = dis.readLong();
				// Only a positive time becomes a Date; 0 marks a record without a date.
				dates[i] = time > 0 ? new Date(time) : null;
				results[i] = dis.readBoolean();
			}
		}
	}
}
