/*
 * Server-to-client reply with the quiet-period start and end hour and minute, each sent as one
 * byte in the order start hour, start minute, end hour, end minute.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 从服务器端获取静默时间设置数据的协议
 */
public class GetMessageNoticeTimeProtocol extends DefaultProtocol {
	private static final long serialVersionUID = -7939398032358101349L;
	/**
	 * 静默开始时间
	 */
	public Byte startHour = null;
	public Byte startMinute = null;

	/**
	 * 静默结束时间
	 */
	public Byte endHour = null;
	public Byte endMinute = null;

	@Override
	protected void serverPackImpl(DataOutputStream dos) throws IOException {
		// Null is encoded as -1 and decoded back to null, so a field null on the server arrives
		// null; a stored value of -1 would also arrive as null.
		dos.writeByte((startHour == null) ? -1 : startHour);
		dos.writeByte((startMinute == null) ? -1 : startMinute);
		dos.writeByte((endHour == null) ? -1 : endHour);
		dos.writeByte((endMinute == null) ? -1 : endMinute);
	}

	@Override
	protected void clientUnpackImpl(DataInputStream dis) throws IOException {
		byte s = dis.readByte();
		startHour = (s == -1) ? null : s;
		s = dis.readByte();
		startMinute = (s == -1) ? null : s;
		s = dis.readByte();
		endHour = (s == -1) ? null : s;
		s = dis.readByte();
		endMinute = (s == -1) ? null : s;
	}
}
