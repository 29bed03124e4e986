/*
 * Turns length-prefixed frames from a Netty channel into decrypted byte arrays. The superclass's
 * length-field framing cuts one frame, then decrypt reads a one-byte padding count, XXTEA-decrypts
 * the remaining bytes with NET_CLIENT_DEF.KEY and drops that many trailing bytes. This reverses
 * MessageEncoder.encrypt.
 */
package com.obnolio.xiaoxuntong.bj.net;

import com.obnolio.xxtea.XXTEAToolkit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;

public class MessageDecoder extends LengthFieldBasedFrameDecoder {

	@Override
	protected Object decodeLast(ChannelHandlerContext ctx, Channel channel,
			ChannelBuffer buffer) throws Exception {
		// Bytes still buffered when the channel closes go through the same framing and decryption.
		return decode(ctx,channel,buffer);
	}

	public MessageDecoder(int maxFrameLength, int lengthFieldOffset,
			int lengthFieldLength, int lengthAdjustment,
			int initialBytesToStrip) {
		super(maxFrameLength, lengthFieldOffset, lengthFieldLength,
				lengthAdjustment, initialBytesToStrip);
	}

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel ch,
			ChannelBuffer buffer) throws Exception {

		ChannelBuffer frame = (ChannelBuffer) super.decode(ctx, ch, buffer);
		// Null means a whole frame has not arrived yet; Netty calls again once more bytes are
		// buffered.
		if (frame == null) {
			return null;
		}
		byte[] src = frame.array();
		byte[] out = decrypt(src, NET_CLIENT_DEF.KEY.getBytes());

		return out;
	}

	/**
	 * Example: a 13-byte input whose first byte is 2 has its last 12 bytes decrypted, and the
	 * first 10 bytes of the result are returned. A null key returns the data unchanged, first byte
	 * included, which matches encrypt adding no header when it has no key.
	 */
	public static byte[] decrypt(byte[] data, byte[] key) {
		if (data == null) {
			return null;
		}
		if (key == null) {
			return data;
		}
		byte[] out = null;

		// 首字节为加密时补齐的字节数
		byte createByte = data[0];

		byte[] dataWithoutFiller = new byte[data.length - 1];
		System.arraycopy(data, 1, dataWithoutFiller, 0, dataWithoutFiller.length);
		byte[] dst = XXTEAToolkit.decrypt(dataWithoutFiller, key);

		if (createByte == 0) {
			out = dst;
		} else {
			out = new byte[dst.length - createByte];
			System.arraycopy(dst, 0, out, 0, out.length);
		}
		return out;
	}

}
