/*
 * Encrypts outgoing byte arrays with XXTEA under NET_CLIENT_DEF.KEY and puts the padding count in
 * front. LengthFieldPrepender then adds the length field, producing the frames that MessageDecoder
 * reads.
 */
package com.obnolio.xiaoxuntong.bj.net;

import com.obnolio.xxtea.XXTEAToolkit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.LengthFieldPrepender;

public class MessageEncoder extends LengthFieldPrepender {

	@Override
	protected Object encode(ChannelHandlerContext ctx, Channel channel,
			Object msg) throws Exception {

		ChannelBuffer newBuf = ChannelBuffers.dynamicBuffer();
		// Anything written to the channel must be a byte array, as NetClient's send methods
		// supply.
		byte[] b = (byte[]) msg;

		newBuf.writeBytes(encrypt(b, NET_CLIENT_DEF.KEY.getBytes()));

		return super.encode(ctx, channel, newBuf);
	}

	public MessageEncoder(int lengthFieldLength,
			boolean lengthIncludesLengthFieldLength) {
		super(lengthFieldLength, lengthIncludesLengthFieldLength);
	}

	public static  byte[] encrypt(byte[] data, byte[] key) {
		if (data == null) {
			return null;
		}

		byte[] out = null;
		if (key == null) {
			out = data;
		} else {
			byte[] tmp = XXTEAToolkit.encrypt(data, key);
			// 记录加密补齐的字节数，放在首字节
			byte createByte = (byte) (tmp.length - data.length);

			out = new byte[1 + tmp.length];
			out[0] = createByte;
			System.arraycopy(tmp, 0, out, 1, tmp.length);
		}

		return out;
	}

}
