/*
 * Sends one comment id from client to server for deletion. clientPackImpl writes it as a long and
 * serverUnpackImpl reads it back, while the reply writes and reads nothing.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 删除评论
 *
 */
public class ForumDeleteCommentProtocol extends AbstractProtocol {
    private static final long serialVersionUID = 301543946636906523L;

    /**
     * 论坛评论标识
     */
    public long commentId;
    
    
    protected void clientPackImpl(DataOutputStream dos) throws IOException {
        dos.writeLong(commentId);
    }

    @Override
    protected void serverUnpackImpl(DataInputStream dis) throws IOException {
         commentId = dis.readLong();
    }

    /**
     * Writes nothing, which matches the empty clientUnpackImpl below.
     */
    @Override
    protected void serverPackImpl(DataOutputStream dos) throws IOException {

    }

    @Override
    protected void clientUnpackImpl(DataInputStream dis) throws IOException {

    }
}
