/*
 * Holds a forum id and a topic id and reads or writes them as two 8-byte longs, forum first, so
 * read must be used on data that write produced in that order.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class TopicNoticeContent implements Serializable {
	private static final long serialVersionUID = -8287370926221801792L;

	public long forumID;
	
	public long topicID;

	public void read(DataInputStream dis) throws IOException {
		forumID = dis.readLong();
		topicID = dis.readLong();
	}
	
	public void write(DataOutputStream dos) throws IOException {
		dos.writeLong(forumID);
		dos.writeLong(topicID);
	}
}
