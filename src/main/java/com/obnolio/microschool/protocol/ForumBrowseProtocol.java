/*
 * Requests a forum's topics in a given browse mode, starting from a topic id. The reply returns
 * topics with the ids and operation bytes of their comments. The client packs forum id, mode and
 * topic id, and the server reads them and fills topics. serverPackImpl then writes the mode, a
 * byte topic count and each Topic, and each Topic writes its comments behind an int count.
 * clientUnpackImpl rebuilds Topic and Comment objects in the same order.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 获取论坛浏览模式 <br/>
 * 
 */
public class ForumBrowseProtocol extends AbstractProtocol {

    private static final long serialVersionUID = -9110402685846791298L;

    /**
     * 论坛ID
     */
    public long forumId;

    /**
     * 浏览模式
     */
    public byte mode;

    /**
     * 已加载的条目中最早时间的条目ID
     */
    public long topicId;

    public List<Topic> topics = new ArrayList<Topic>();

    /**
     * Inner and non-static, so instances are made through an enclosing protocol object, as
     * clientUnpackImpl does.
     */
    public class Topic implements Serializable{

        private static final long serialVersionUID = 7574133038690616426L;

        /**
         * 论坛 问题/回答条目标识
         */
        public long id;

        public byte oper;

        public List<Comment> comments = new ArrayList<Comment>();

        public void pack(DataOutputStream dos) throws IOException {
            dos.writeLong(id);
            dos.writeByte(oper);
            // The comment count is an int here, unlike the single-byte topic count in
            // serverPackImpl.
            int count = comments.size();
            dos.writeInt(count);
            if (count > 0) {
                for (Comment comment : comments) {
                    comment.pack(dos);
                }

                // Clearing after sending means a second pack of the same Topic sends zero
                // comments.
                comments.clear();
            }
        }

        public void unpack(DataInputStream dis) throws IOException {
            id = dis.readLong();
            oper = dis.readByte();
            // Decoded comments are appended, so unpacking into a reused Topic keeps the older
            // entries.
            int count = dis.readInt();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    Comment comment = new Comment();
                    comment.unpack(dis);
                    comments.add(comment);
                }
            }
        }
    }

    public class Comment implements Serializable{
        private static final long serialVersionUID = 2533832354387448702L;

        /**
         * 论坛评论标识
         */
        public long id;

        public byte oper;

        public void pack(DataOutputStream dos) throws IOException {
            dos.writeLong(id);
            dos.writeByte(oper);
        }

        public void unpack(DataInputStream dis) throws IOException {
            id = dis.readLong();
            oper = dis.readByte();
        }
    }

    protected void clientPackImpl(DataOutputStream dos) throws IOException
    {
        dos.writeLong(forumId);
        dos.writeByte(mode);
        dos.writeLong(topicId);
    }

    protected void serverUnpackImpl(DataInputStream dis) throws IOException
    {
        forumId = dis.readLong();
        mode = dis.readByte();
        topicId = dis.readLong();
    }

    protected void serverPackImpl(DataOutputStream dos) throws IOException
    {
        dos.writeByte(mode);
        // A null or empty list still sends the mode and a zero count, which clientUnpackImpl reads
        // as no topics.
        if (topics == null || topics.size() == 0) {
            dos.writeByte(0);
            return;
        }

        dos.writeByte(topics.size());
        for (Topic topic : topics) {
            topic.pack(dos);
        }
        // The list is emptied once sent, so packing this object again replies with no topics.
        topics.clear();
    }

    protected void clientUnpackImpl(DataInputStream dis) throws IOException
    {
        mode = dis.readByte();
        // Topics are appended to the existing list rather than replacing it.
        int count = dis.readByte();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                Topic topic = new Topic();
                topic.unpack(dis);
                topics.add(topic);
            }
        }
    }
}
