/*
 * Handles a request holding two lists of message IDs and a list of SessionPair values, and a
 * response of one result byte per message ID or session, keyed in maps. clientPackImpl writes each
 * list as a 4-byte count followed by its items, and serverUnpackImpl reads them back in that
 * order. serverPackImpl writes each map as its size followed by key and value pairs, and
 * clientUnpackImpl rebuilds the maps from them. A null list or map is sent as count 0 and is read
 * back as null.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DeleteMessageProtocol extends DefaultProtocol {

	private static final long serialVersionUID = 192413453741602204L;

	/**
	 * Caps the first allocation when reading a list, so a large claimed length grows the array
	 * only as elements actually arrive.
	 */
	private static final int INITIAL_CAPACITY = 1024;

	public long[] originateMessageIDs = null;
	public Map<Long, Byte> originateResults = null;
	
	public long[] terminateMessageIDs = null;
	public Map<Long, Byte> terminateResults = null;
	
	public SessionPair[] sessions = null;
	public Map<SessionPair, Byte> sessionResults = null;

	@Override
	protected void serverUnpackImpl(DataInputStream is) throws IOException {
		int length = is.readInt();
		
		if(length > 0) {
			originateMessageIDs = readLongs(is, length);
		}else{
			originateMessageIDs = null;
		}
		
		length = is.readInt();
		
		if(length > 0) {
			terminateMessageIDs = readLongs(is, length);
		}else{
			terminateMessageIDs = null;
		}
		
		length = is.readInt();
		
		if(length > 0) {
			// Uses the same bounded doubling as readLongs, applied to SessionPair entries.
			sessions = new SessionPair[Math.min(length, INITIAL_CAPACITY)];
			for(int i=0;i<length;i++) {
				if(i == sessions.length) {
					sessions = Arrays.copyOf(sessions, (int) Math.min(length, sessions.length * 2L));
				}
				sessions[i] = new SessionPair();
				sessions[i].read(is);
			}
		}else{
			sessions = null;
		}
	}

	/**
	 * Starts at min(length, 1024) and doubles, capped at length, whenever the next index reaches
	 * capacity, so the result always ends exactly length long. Example: length 3000 grows 1024 to
	 * 2048 to 3000. The doubling is done in long arithmetic so it cannot overflow before the cap
	 * applies, and a stream that ends early throws EOFException from readLong.
	 */
	private static long[] readLongs(DataInputStream is, int length) throws IOException {
		long[] values = new long[Math.min(length, INITIAL_CAPACITY)];
		for(int i=0;i<length;i++) {
			if(i == values.length) {
				values = Arrays.copyOf(values, (int) Math.min(length, values.length * 2L));
			}
			values[i] = is.readLong();
		}
		return values;
	}

	@Override
	protected void serverPackImpl(DataOutputStream os) throws IOException {
		// Entries go out in the map's iteration order after size() is written, so the map must not
		// change while it is being written.
		if (originateResults == null) {
			os.writeInt(0);
		} else {
			os.writeInt(originateResults.size());
			
			Set<Map.Entry<Long, Byte>> set = originateResults.entrySet();
			for (Map.Entry<Long, Byte> entry : set) {
				os.writeLong(entry.getKey());
				os.writeByte(entry.getValue());
			}
		}
		
		if (terminateResults == null) {
			os.writeInt(0);
		} else {
			os.writeInt(terminateResults.size());
			
			Set<Map.Entry<Long, Byte>> set = terminateResults.entrySet();
			for (Map.Entry<Long, Byte> entry : set) {
				os.writeLong(entry.getKey());
				os.writeByte(entry.getValue());
			}
		}
		
		if(sessionResults == null) {
			os.writeInt(0);
		}else{
			os.writeInt(sessionResults.size());
			
			Set<Map.Entry<SessionPair, Byte>> set = sessionResults.entrySet();
			for (Map.Entry<SessionPair, Byte> entry : set) {
				entry.getKey().write(os);
				os.writeByte(entry.getValue());
			}
		}
	}

	@Override
	protected void clientUnpackImpl(DataInputStream is) throws IOException {
		int size = is.readInt();
		
		if(size > 0) {
			// Repeated keys on the wire collapse into one entry with the last value winning, so
			// the map can end up smaller than size.
			originateResults = new ConcurrentHashMap<Long, Byte>();
			
			for (int i = 0; i < size; i++) {
				long key = is.readLong();
				byte value = is.readByte();
				originateResults.put(key, value);
			}
		}else{
			originateResults = null;
		}
		
		size = is.readInt();
		
		if(size > 0) {
			terminateResults = new ConcurrentHashMap<Long, Byte>();
			
			for(int i=0;i<size;i++) {
				long key = is.readLong();
				byte value = is.readByte();
				terminateResults.put(key, value);
			}
		}else{
			terminateResults = null;
		}
		
		size = is.readInt();
		
		if(size > 0) {
			sessionResults = new ConcurrentHashMap<SessionPair, Byte>();
			
			for(int i=0;i<size;i++) {
				// The key is read through SessionPair.read before its result byte, the order
				// serverPackImpl uses. Map lookups then rely on SessionPair's own equals and
				// hashCode.
				SessionPair key = new SessionPair();
				key.read(is);
				byte value = is.readByte();
				sessionResults.put(key, value);
			}
		}else{
			sessionResults = null;
		}
	}

	@Override
	protected void clientPackImpl(DataOutputStream os) throws IOException {
		// The count is the array length, so every element is sent. A null element in sessions
		// would fail inside pair.write.
		if (originateMessageIDs == null) {
			os.writeInt(0);
		} else {
			os.writeInt(originateMessageIDs.length);
			
			for (long id : originateMessageIDs) {
				os.writeLong(id);
			}
		}
		
		if (terminateMessageIDs == null) {
			os.writeInt(0);
		} else {
			os.writeInt(terminateMessageIDs.length);
			
			for (long id : terminateMessageIDs) {
				os.writeLong(id);
			}
		}
		
		if (sessions == null) {
			os.writeInt(0);
		} else {
			os.writeInt(sessions.length);
			
			for (SessionPair pair : sessions) {
				pair.write(os);
			}
		}
	}
	

}
