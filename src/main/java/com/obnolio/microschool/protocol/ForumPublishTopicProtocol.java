/*
 * Publishes a topic with optional images: the client writes type, forum ID, text, a counted list
 * of image suffixes and a counted list of length-prefixed image byte arrays, and the server reads
 * them back in the same order. The constructor presets type, so a request that never sets it goes
 * out as a normal topic.
 */
package com.obnolio.microschool.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 在论坛发表话题的请求
 */
public class ForumPublishTopicProtocol extends DefaultProtocol {

	private static final long serialVersionUID = -6673157225147178192L;
	
	/**
	 * 构造函数
	 */
	public ForumPublishTopicProtocol() {
		type = IConstant.FORUM_TOPICTYPE_NORMAL;
	}

	/*** request ***/

	public long forumId;
	
	/**
	 * 1:普通话题,2:爱的小红旗,3:我要分享
	 */
	public byte type ;

	/**
	 * 话题内容
	 */
	public String text;

	/**
	 * 话题图片后缀名
	 */
	public String[] imageSuffixs;

	/**
	 * 话题图片
	 */
	public byte[][] image;

	@Override
	protected void clientPackImpl(DataOutputStream dos) throws IOException {
		dos.writeByte(type);
		dos.writeLong(forumId);
		if (text == null) {
			dos.writeUTF("");
		} else {
			dos.writeUTF(text);
		}

		if (imageSuffixs == null) {
			dos.writeInt(0);
		} else {
			dos.writeInt(imageSuffixs.length);
			for (int i = 0; i < imageSuffixs.length; i++) {
				dos.writeUTF(imageSuffixs[i]);
			}
		}

		// Each image goes out as an int byte length followed by the raw bytes, which readBytes
		// consumes on the server.
		if (image == null) {
			dos.writeInt(0);
		} else {
			dos.writeInt(image.length);
			for (int i = 0; i < image.length; i++) {
				dos.writeInt(image[i].length);
				dos.write(image[i]);
			}
		}

	}

	@Override
	protected void serverUnpackImpl(DataInputStream dis) throws IOException {
		type = dis.readByte();
		forumId = dis.readLong();
		text = dis.readUTF();
		// 解析 图片后缀名数组
		int count = dis.readInt();
		// The suffix count and image count are read independently; a count of zero or less leaves
		// the matching field as it was, null on a fresh instance.
		if (count > 0) {
			List<String> suffixs = new ArrayList<String>();
			for (int i = 0; i < count; i++) {
				suffixs.add(dis.readUTF());
			}
			imageSuffixs = suffixs.toArray(new String[suffixs.size()]);
		}
		// 解析 图片
		count = dis.readInt();
		if (count > 0) {
			List<byte[]> images = new ArrayList<byte[]>();
			for (int i = 0; i < count; i++) {
				int length = dis.readInt();
				images.add(readBytes(dis, length));
			}
			image = images.toArray(new byte[images.size()][]);
		}
	}

	/**
	 * Reads exactly length bytes in chunks of at most 8192 because read may return fewer than
	 * asked; for length 20000 with full reads that is 8192, 8192, then 3616. Zero gives an empty
	 * array, a negative length throws IOException and an early end of stream throws EOFException.
	 */
	private static byte[] readBytes(DataInputStream dis, int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid image length: " + length);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] buffer = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			int n = dis.read(buffer, 0, Math.min(buffer.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			bos.write(buffer, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}
}
