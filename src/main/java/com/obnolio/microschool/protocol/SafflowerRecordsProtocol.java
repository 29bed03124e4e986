/*
 * Fetches a range of records for a parent. The client sends position, length and parentID, and the
 * server returns a one-byte count followed by that many SafflowerRecord entries. Each record reads
 * and writes its own content string and date, with a null date carried as 0.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

public class SafflowerRecordsProtocol extends DefaultProtocol {
	private static final long serialVersionUID = 244296644703255963L;
	
	public int position = 0;
	public byte length = 10;
	public long parentID = 0;
	public SafflowerRecord[] records = null;

	@Override
	protected void clientPackImpl(DataOutputStream dos) throws IOException {
		dos.writeInt(position);
		dos.writeByte(length);
		dos.writeLong(parentID);
	}
	
	@Override
	protected void serverUnpackImpl(DataInputStream dis) throws IOException {
		position = dis.readInt();
		length = dis.readByte();
		parentID = dis.readLong();		
	}
	
	@Override
	protected void serverPackImpl(DataOutputStream dos) throws IOException {
		// A null array is sent as a zero count, which the client turns back into null.
		if (records == null) {
			dos.writeByte(0);
		} else {
			dos.writeByte(records.length);
			for (SafflowerRecord m : records)
				m.write(dos);
		}
	}
	
	@Override
	protected void clientUnpackImpl(DataInputStream dis) throws IOException {
		int length = dis.readByte();
		if (length > 0) {
			records = new SafflowerRecord[length];
			for (int i = 0; i < length; ++i) {
				// SafflowerRecord is an inner class, so each instance must be created through this
				// enclosing protocol.
				records[i] = this.new SafflowerRecord();
				records[i].read(dis);
			}
		} else {
			records = null;
		}
	}
	
	public class SafflowerRecord implements Serializable {
		private static final long serialVersionUID = -3805909324811724139L;
		public String content = null;
		public Date date = null;
		
		public void read(DataInputStream dis) throws IOException {
			content = dis.readUTF();
			
			long l = dis.readLong();
			date = (l == 0) ? null : (new Date(l));
		}

		public void write(DataOutputStream dos) throws IOException {
			// content must be non-null here; the date goes as milliseconds, or 0 when absent.
			dos.writeUTF(content);
			dos.writeLong((date == null) ? 0 : date.getTime());
		}
	}
}
