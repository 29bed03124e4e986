/*
 * Delivers three lists of session id arrays (person, class, group) from server to client, always
 * in that fixed order. Each list goes out as an int count, and each array as an int size followed
 * by its longs. A null list is sent as 0 and comes back as null, and an empty list also comes back
 * as null.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SyncMessageSessionProtocol extends DefaultProtocol {
	private static final long serialVersionUID = -3536660655545492733L;

	/**
	 * 个人聊天会话 id包括(user_id, fri_id)
	 */
	public List<long[]> personSessions = null;
	/**
	 * 班聊聊天会话 id包括(class_id, notice_id) 虽然这是班级的notice没有id对应，但是其实说的就是
	 * user_id对应的班级，数据库存的那条记录
	 */
	public List<long[]> classSessions = null;
	/**
	 * 群聊天会话id，包括(user_id, group_id)
	 */
	public List<long[]> groupSessions = null;

	@Override
	protected void serverPackImpl(DataOutputStream dos) throws IOException {
		if (personSessions == null) {
			dos.writeInt(0);
		} else {
			dos.writeInt(personSessions.size());
			for (long[] ps : personSessions) {
				dos.writeInt(ps.length);
				for (long l : ps) {
					dos.writeLong(l);
				}
			}
		}
		if (classSessions == null) {
			dos.writeInt(0);
		} else {
			dos.writeInt(classSessions.size());
			for (long[] ps : classSessions) {
				dos.writeInt(ps.length);
				for (long l : ps) {
					dos.writeLong(l);
				}
			}
		}
		if (groupSessions == null) {
			dos.writeInt(0);
		} else {
			dos.writeInt(groupSessions.size());
			for (long[] ps : groupSessions) {
				dos.writeInt(ps.length);
				for (long l : ps) {
					dos.writeLong(l);
				}
			}
		}
	}

	@Override
	protected void clientUnpackImpl(DataInputStream dis) throws IOException {
		int length = dis.readInt();
		if (length > 0) {
			personSessions = new ArrayList<long[]>();
			for (int i = 0; i < length; i++) {
				long[] ls = readLongs(dis);
				personSessions.add(ls);
			}
		} else {
			personSessions = null;
		}
		length = dis.readInt();
		if (length > 0) {
			classSessions = new ArrayList<long[]>();
			for (int i = 0; i < length; i++) {
				long[] ls = readLongs(dis);
				classSessions.add(ls);
			}
		} else {
			classSessions = null;
		}
		length = dis.readInt();
		if (length > 0) {
			groupSessions = new ArrayList<long[]>();
			for (int i = 0; i < length; i++) {
				long[] ls = readLongs(dis);
				groupSessions.add(ls);
			}
		} else {
			groupSessions = null;
		}
	}

	/**
	 * Reads one size-prefixed long array, and a negative size fails with IOException. The array
	 * starts at no more than 16 slots and doubles as longs arrive, capped at size, so a large
	 * claimed size is only allocated as its data is actually read. For size 40 it grows from 16 to
	 * 32 at j=16, then to 40 at j=32. A size of 0 returns an empty array.
	 */
	private static long[] readLongs(DataInputStream dis) throws IOException {
		int size = dis.readInt();
		if (size < 0) {
			throw new IOException("Invalid array size: " + size);
		}
		long[] ls = new long[Math.min(size, 16)];
		for (int j = 0; j < size; j++) {
			if (j == ls.length) {
				ls = Arrays.copyOf(ls, (int) Math.min((long) size, 2L * j));
			}
			ls[j] = dis.readLong();
		}
		return ls;
	}

}
