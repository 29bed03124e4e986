/*
 * Requests a page of stored messages for one session. The client sends the session type and index,
 * an anchor date, the sort direction and how many messages it wants, and the server reads them
 * back in that order. The server's reply echoes the session type and index, then a one-byte count
 * and each MessageContent written by its own write method. The client rebuilds the array by
 * calling read on new instances. A null date travels as 0.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public class SyncCloudMessageProtocol extends DefaultProtocol {
    private static final long serialVersionUID = -3373001074000025919L;

    /**
     * 会话类型
     * 0 个人
     * 1 班级
     * 2 群
     * 3 学校
     */
    public byte sessionType = 0;

    /**
     * 会话序号
     */
    public int sessionIndex = 0;

    /**
     * 消息数量
     */
    public byte length = 10;

    /**
     * 日期
     */
    public Date date = null;

    /**
     * 是否升序排列（旧的消息在前）
     */
    public boolean isAscending = false;

    /**
     * 消息内容
     */
    public MessageContent[] messages = null;

    @Override
    protected void clientPackImpl(DataOutputStream dos) throws IOException {
        dos.writeByte(sessionType);
        dos.writeInt(sessionIndex);
        long t;
        if (date == null) {
            t = 0;
        } else {
            t = date.getTime();
        }
        // The wire order differs from the declaration order: date and isAscending go before
        // length, and serverUnpackImpl reads them the same way.
        dos.writeLong(t);
        dos.writeBoolean(isAscending);
        dos.writeByte(length);
    }

    @Override
    protected void serverUnpackImpl(DataInputStream dis) throws IOException {
        sessionType = dis.readByte();
        sessionIndex = dis.readInt();
        long t = dis.readLong();
        if (t == 0) {
            date = null;
        } else {
            date = new Date(t);
        }
        isAscending = dis.readBoolean();
        length = dis.readByte();
    }

    @Override
    protected void serverPackImpl(DataOutputStream dos) throws IOException {
        dos.writeByte(sessionType);
        dos.writeInt(sessionIndex);
        // A null array is sent as count 0, which clientUnpackImpl turns back into null; an empty
        // array also comes back as null.
        if (messages == null) {
            dos.writeByte(0);
        } else {
            dos.writeByte(messages.length);
            for (MessageContent message : messages) {
                message.write(dos);
            }
        }
    }

    @Override
    protected void clientUnpackImpl(DataInputStream dis) throws IOException {
        sessionType = dis.readByte();
        sessionIndex = dis.readInt();
        // readByte yields -128 to 127, and only a positive count builds the array.
        int length = dis.readByte();
        if (length > 0) {
            messages = new MessageContent[length];
            for (int i = 0; i < length; i++) {
                messages[i] = new MessageContent();
                messages[i].read(dis);
            }
        } else {
            messages = null;
        }
    }
}
