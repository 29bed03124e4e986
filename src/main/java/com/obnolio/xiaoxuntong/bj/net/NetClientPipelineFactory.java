/*
 * Builds a new Netty pipeline for each connection: the decoder, then the encoder, then an inline
 * upstream handler that forwards each decoded message to the Android Handler given at
 * construction. Going through the Handler moves each packet from Netty's I/O thread onto the
 * thread that owns the Handler's looper.
 */
package com.obnolio.xiaoxuntong.bj.net;

import android.os.Handler;
import android.os.Message;

import com.obnolio.xiaoxuntong.bj.util.AppLogger;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * NetClient 的管道：4字节长度头分帧 + XXTEA 解密 -> byte[]，byte[] -> 加密 + 长度头。
 * 每个收到的包以 NET_RECEIVED_MSG 交给服务的 Handler；连接成功/断开由 NetClient 自己报告，
 * 这里出错时只关闭连接，NetClient 随后报告 NET_DISCONNECT。
 */
public class NetClientPipelineFactory implements ChannelPipelineFactory {

	/** 单个包的最大长度（通讯录、收藏夹同步的回复可能较大） */
	public static final int MAX_FRAME_LENGTH = 16 * 1024 * 1024;

	private final Handler handler;

	public NetClientPipelineFactory(Handler handler) {
		this.handler = handler;
	}

	@Override
	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline pipeline = Channels.pipeline();
		pipeline.addLast("decoder", new MessageDecoder(MAX_FRAME_LENGTH, 0, 4, 0, 4));
		pipeline.addLast("encoder", new MessageEncoder(4, false));
		pipeline.addLast("handler", new SimpleChannelUpstreamHandler() {
			@Override
			public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
				// obtainMessage stores the decoded payload in msg.obj under NET_RECEIVED_MSG, and
				// sendMessage only queues it, so the handling never runs on the I/O thread.
				Message msg = handler.obtainMessage(NET_CLIENT_DEF.NET_RECEIVED_MSG, e.getMessage());
				handler.sendMessage(msg);
			}

			@Override
			public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
				AppLogger.e("LXC", "NetClient exception: " + e.getCause());
				// Closing the channel is the only reaction here; the exception itself is logged
				// but never passed to the Handler.
				e.getChannel().close();
			}
		});
		return pipeline;
	}
}
