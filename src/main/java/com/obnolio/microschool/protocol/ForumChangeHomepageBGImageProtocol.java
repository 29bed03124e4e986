/*
 * Uploads a homepage background image from client to server. The client writes the suffix, an int
 * byte length and the raw bytes, and serverUnpackImpl reads them back in that order.
 */
package com.obnolio.microschool.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * 改变首页背景图片
 * 
 */
public class ForumChangeHomepageBGImageProtocol extends DefaultProtocol {

    private static final long serialVersionUID = -8226499691679509670L;

    /**
     * 图片后缀名 如jpg
     */
    public String imageSuffix;

    /**
     * 背景图片
     */
    public byte[] image;

    protected void clientPackImpl(DataOutputStream dos) throws IOException {
        dos.writeUTF(imageSuffix);
        dos.writeInt(image.length);
        dos.write(image);
    }

    protected void serverUnpackImpl(DataInputStream dis) throws IOException {
        imageSuffix = dis.readUTF();
        int count = dis.readInt();

        image = readBytes(dis, count);
    }

    /**
     * Keeps reading chunks of at most 8192 bytes until len bytes have arrived, since a single read
     * may return fewer. The initial capacity is capped at 8192, so a large length is not allocated
     * before its bytes arrive. A zero length returns an empty array, and a negative length throws.
     */
    private static byte[] readBytes(DataInputStream dis, int len) throws IOException {
        if (len < 0) {
            throw new IOException("invalid length: " + len);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(len, 8192));
        byte[] buf = new byte[8192];
        int remaining = len;
        while (remaining > 0) {
            int n = dis.read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            bos.write(buf, 0, n);
            remaining -= n;
        }
        return bos.toByteArray();
    }
}
