/*
 * Holds one result record of id, code, description and expiry. It reads or writes these as a long,
 * a short, a UTF string and a millisecond time in that fixed order, with an expiry of 0 on the
 * wire meaning null.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

public class ShenzhoufuResult implements Serializable {

	private static final long serialVersionUID = 3145869372538341610L;

	public long id;
	
	public short code;
	
	public String desc = null;
	
	public Date expireTime = null;

	public void read(DataInputStream dis) throws IOException {
		id = dis.readLong();
		code = dis.readShort();
		desc = dis.readUTF();
		long t = dis.readLong();
		if(t == 0) {
			expireTime = null;
		} else {
			expireTime = new Date(t);
		}
	}
	
	public void write(DataOutputStream dos) throws IOException {
		dos.writeLong(id);
		dos.writeShort(code);
		// desc is written as-is, so it must be non-null.
		dos.writeUTF(desc);
		long t;
		if(expireTime == null) {
			t = 0;
		} else {
			t = expireTime.getTime();
		}
		dos.writeLong(t);
	}
}
