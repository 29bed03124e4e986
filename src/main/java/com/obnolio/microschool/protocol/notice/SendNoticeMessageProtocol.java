/*
 * Sends a notice with text and images from client to server and gets back the new message id.
 * Suffixes and images travel as two separate counted lists, so the i-th suffix matches the i-th
 * image only by position. A null array is sent as count 0. Each image is a length prefix followed
 * by raw bytes, which the server reads through readBytes.
 */
package com.obnolio.microschool.protocol.notice;

import com.obnolio.microschool.protocol.DefaultProtocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SendNoticeMessageProtocol extends DefaultProtocol{
	private static final long serialVersionUID = 1L;
	public String receiverIDs;
	public String text;
	public byte[][] image;
	public String[] imageSuffixs;
	public long sendMsgId;

	@Override
	protected void clientPackImpl(DataOutputStream dout) throws IOException {
		dout.writeUTF(receiverIDs);
		if (text == null) {
			dout.writeUTF("");
		} else {
			dout.writeUTF(text);
		}
		if (imageSuffixs == null) {
			dout.writeInt(0);
		} else {
			dout.writeInt(imageSuffixs.length);
			for (int i = 0; i < imageSuffixs.length; i++) {
				dout.writeUTF(imageSuffixs[i]);
			}
		}
		if (image == null) {
			dout.writeInt(0);
		} else {
			dout.writeInt(image.length);
			for (int i = 0; i < image.length; i++) {
				dout.writeInt(image[i].length);
				dout.write(image[i]);
			}
		}
	}

	@Override
	protected void serverUnpackImpl(DataInputStream din) throws IOException {
		receiverIDs = din.readUTF();
		text = din.readUTF();
		int suffixsCount = din.readInt();
		if(suffixsCount > 0){	
			List<String> suffixs = new ArrayList<String>();
			for (int i = 0; i < suffixsCount; i++) {
				suffixs.add(din.readUTF());
			}
			imageSuffixs = suffixs.toArray(new String[suffixs.size()]);
		}
		int imageCount = din.readInt();
		if(imageCount > 0){	
			List<byte[]> images = new ArrayList<byte[]>();
			for (int i = 0; i < imageCount; i++) {
				int length = din.readInt();
				images.add(readBytes(din, length));
			}
			image = images.toArray(new byte[images.size()][]);
		}
	}

	/**
	 * Reads exactly length bytes in chunks of up to 8192, growing the buffer only as data arrives
	 * rather than allocating the full wire-supplied length up front. A negative length is
	 * rejected, and an early end of stream raises EOFException. For example, with full reads, a
	 * length of 20000 takes reads of 8192, 8192 and 3616.
	 */
	private static byte[] readBytes(DataInputStream din, int length) throws IOException {
		if (length < 0) {
			throw new IOException("invalid image length: " + length);
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] buf = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			int n = din.read(buf, 0, Math.min(buf.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			bout.write(buf, 0, n);
			remaining -= n;
		}
		return bout.toByteArray();
	}

	@Override
	protected void serverPackImpl(DataOutputStream dout) throws IOException {
		dout.writeLong(sendMsgId);
	}

	@Override
	protected void clientUnpackImpl(DataInputStream din) throws IOException {
		sendMsgId = din.readLong();
	}
}
