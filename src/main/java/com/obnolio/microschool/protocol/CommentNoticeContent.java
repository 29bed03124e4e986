/*
 * Notice record about a comment, written and read field by field in one fixed order. Null strings
 * go out as empty strings and a null date as 0. On read, an empty follower name, avatar, author
 * name or content becomes null again and 0 becomes a null date, while topicContent stays empty.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class CommentNoticeContent implements Serializable {
	private static final long serialVersionUID = -4505884062716670926L;

	public long followerID;
	public String followerName=null;
	public String followerAvatarURL=null;
	public long forumID;//论坛ID 
	public long topicID;//话题ID
	public boolean topicWithGfx=false;//话题的内容中是否有图片或语音
	public String topicContent=null;
    public long commentID;
    public long commentAuthorID;
    public String commentAuthorName=null;
    public long replyID;
    public String content=null;
    public java.util.Date date=null;
    
	public CommentNoticeContent() {
	}

	/**
	 * Must consume exactly what write produced, so a new field has to be added to both methods at
	 * the same position.
	 */
	public void read(DataInputStream dis) throws IOException {
		followerID = dis.readLong();
		followerName = dis.readUTF(); if(followerName.equals("")) followerName=null;
		followerAvatarURL = dis.readUTF(); if(followerAvatarURL.equals("")) followerAvatarURL = null;
		forumID = dis.readLong();
		topicID = dis.readLong();
		topicWithGfx = dis.readBoolean();
		topicContent= dis.readUTF();
		commentID = dis.readLong();
		commentAuthorID = dis.readLong();
		commentAuthorName = dis.readUTF(); if(commentAuthorName.equals("")) commentAuthorName=null;
		replyID = dis.readLong();
		content = dis.readUTF(); if(content.equals("")) content=null;
		// A real Date at time 0 (the epoch) cannot be told apart from no date, so it comes back as
		// null.
		long t = dis.readLong(); date = t!=0 ? new java.util.Date(t) : null;
	}

	public void write(DataOutputStream dos) throws IOException {
		dos.writeLong(followerID);
		dos.writeUTF(followerName==null?"":followerName);
		dos.writeUTF(followerAvatarURL==null?"":followerAvatarURL);
		dos.writeLong(forumID);
		dos.writeLong(topicID);
		dos.writeBoolean(topicWithGfx);	
		dos.writeUTF(topicContent==null?"":topicContent);
		dos.writeLong(commentID);
		dos.writeLong(commentAuthorID);
		dos.writeUTF(commentAuthorName==null?"":commentAuthorName);
		dos.writeLong(replyID);
		dos.writeUTF(content==null?"":content);
		dos.writeLong((date==null?0:date.getTime()));
	}
}
