/*
 * Runs one TCP connection on its own thread and reports its lifecycle to a caller's Handler.
 * startup marks the client as connecting and starts run, which builds a Netty bootstrap with a
 * NetClientPipelineFactory pipeline and connects. run then blocks until the channel closes,
 * posting success, failure or disconnect messages along the way. sendData and sendMsgData write
 * only while the state is connect-success, and shutdown closes the channel while forceShutdown
 * mutes the messages run would otherwise post. State is read and written under the instance lock
 * because run and the callers work on different threads.
 */
package com.obnolio.xiaoxuntong.bj.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obnolio.xiaoxuntong.bj.util.AppLogger;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureProgressListener;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

public class NetClient implements Runnable {
	private ClientBootstrap bootstrap;

	private Channel channel;

	private ChannelFuture channelFuture;
	
	/**
	 * Holds only the future of the most recent sendMsgData write; each call replaces it.
	 */
	private ChannelFuture sendChannelFuture;
	
	private final Handler handler;// 保存调用者的handler，用于传递网络消息

	private final String ip;

	private final int port;

	public static final int STATE_CONNECT_INIT = 10;

	public static final int STATE_CONNECTTING = 11;

	public static final int STATE_CONNECT_SUCCESS = 12;

	public static final int STATE_CONNECT_FAIL = 13;

	public static final int STATE_CONNECT_BREAK = 14;

	/**
	 * startup moves INIT, FAIL or BREAK to CONNECTTING, run then sets SUCCESS or FAIL, and SUCCESS
	 * becomes BREAK once the channel closes.
	 */
	private int state = STATE_CONNECT_INIT;

	/**
	 * Set by shutdown so that the disconnect that follows is not reported to the handler; startup
	 * clears it again.
	 */
	boolean forceShutdown = false;

	public NetClient(Handler handler, String ip, int port) {
		this.handler = handler;
		this.ip = ip;
		this.port = port;
	}

	public synchronized int getState() {
		return state;
	}

	private synchronized void setState(int state) {
		this.state = state;
	}

	/**
	 * Calls made while connecting or connected are ignored, so repeated calls never start a second
	 * connection thread.
	 */
	public void startup() {
		if (getState() == STATE_CONNECT_INIT
				|| getState() == STATE_CONNECT_FAIL
				|| getState() == STATE_CONNECT_BREAK) {
			setState(STATE_CONNECTTING);
			// 启动连接线程
			Thread connThread = new Thread(this);
			connThread.start();
			this.forceShutdown = false;

		}
	}

	public boolean isForceShutdown() {
		return forceShutdown;
	}

	public void setForceShutdown(boolean forceShutdown) {
		this.forceShutdown = forceShutdown;
	}

	/**
	 * 停止网络服务
	 * 
	 */
	public void shutdown() {
		this.forceShutdown = true;
		int state = getState();
		// In other states the channel or bootstrap may not exist, so only a log line is written.
		if (state == STATE_CONNECT_SUCCESS) {
			// Waits at most 50 ms for the close; the run thread, blocked on the close future, then
			// sets BREAK.
			channel.close().awaitUninterruptibly(50);
			AppLogger.d("LXC", "shutdown2");

			bootstrap.releaseExternalResources();
			AppLogger.d("LXC", "shutdown3");
		} else {
			AppLogger.e("LXC", "NetClient shutdown state=" + state);
		}

	}
	
	/**
	 * Posts NET_NOTIFY_SEND_PROGRESS with msg_id and process, a percentage from 0 to 100, in the
	 * message's data bundle.
	 */
	public void notifySendPregress(long msg_id, int process){
		Message msg = handler.obtainMessage();
		msg.what = NET_CLIENT_DEF.NET_NOTIFY_SEND_PROGRESS;
		Bundle b = new Bundle();
		b.putLong("msg_id", msg_id);
		b.putInt("process", process);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	/**
	 * 网络数据发送
	 * 
	 * @param pack
	 *            发送数据
	 */
	public void sendData(byte[] pack) {
		int state = getState();
		if (state == STATE_CONNECT_SUCCESS) {
			channel.write(pack);
		} else {
			AppLogger.e("LXC", "NetClient sendData state=" + state);
		}
	}

	public void sendMsgData(long msgId, byte[] pack) {
		int state = getState();
		if (state == STATE_CONNECT_SUCCESS) {
			AppLogger.d("peng", "send start: pack"+pack.length);
			// Reports 0 before writing; SendProgressListener then reports partial percentages and
			// 100 when the write finishes.
			notifySendPregress(msgId, 0);
			sendChannelFuture = channel.write(pack);
			sendChannelFuture.addListener(new SendProgressListener(msgId));
		} else {
			AppLogger.e("LXC", "NetClient sendData state=" + state);
		}
	}

	@Override
	public void run() {
		AppLogger.d("LXC", "NetClient run()");
		// 优先使用IPv4
		System.setProperty("java.net.preferIPv4Stack", "true");
		System.setProperty("java.net.preferIPv6Addresses", "false");

		// 初始化连接
		bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(
				Executors.newCachedThreadPool(),
				Executors.newCachedThreadPool()));

		// Set up the event pipeline factory.
		bootstrap.setPipelineFactory(new NetClientPipelineFactory(handler));

		bootstrap.setOption("tcpNoDelay", true);
		bootstrap.setOption("keepAlive", true);
		bootstrap.setOption("soLinger", 1);

		// 连接服务器
		AppLogger.d("LXC", "NetClient connect to [" + ip + ":" + port + "]");
		SocketAddress addr = new InetSocketAddress(ip, port);
		// connect returns at once; the wait below keeps this thread blocked until the attempt
		// succeeds or fails.
		channelFuture = bootstrap.connect(addr);

		// 等待连接建立
		channelFuture.awaitUninterruptibly();
		if (!channelFuture.isSuccess()) {
			Throwable th = channelFuture.getCause();
			th.printStackTrace();
			String errorInfo = th.getMessage();
			AppLogger.i("LXC", "NetClient connect failed [" + errorInfo + "]");

			setState(STATE_CONNECT_FAIL);
			// Frees the executors created above, so every later startup builds a fresh bootstrap.
			bootstrap.releaseExternalResources();

			if (!forceShutdown) {
				Message msg = handler.obtainMessage();
				msg.what = NET_CLIENT_DEF.NET_CONNECT_FAIL;
				msg.obj = errorInfo;
				handler.sendMessage(msg);
			}
		} else {
			AppLogger.i("LXC", "NetClient connect successed");

			setState(STATE_CONNECT_SUCCESS);
			// 保存连接Channel，用于发送数据
			channel = channelFuture.getChannel();

			Message msg = handler.obtainMessage();
			msg.what = NET_CLIENT_DEF.NET_CONNECT_SUCCESS;
			handler.sendMessage(msg);

			// 等待连接Channel关闭
			channel.getCloseFuture().awaitUninterruptibly();
			channel = null;
			AppLogger.e("LXC", "NetClient disconncted");

			setState(STATE_CONNECT_BREAK);
			bootstrap.releaseExternalResources();

			if (!forceShutdown) { // 只有非强制断开才反馈
				msg = handler.obtainMessage();
				msg.what = NET_CLIENT_DEF.NET_DISCONNECT;
				msg.obj = "Network is broken!!!";
				handler.sendMessage(msg);
			}
		}
	}
	
	class SendProgressListener implements ChannelFutureProgressListener{
		long msgId;

		public SendProgressListener(long msgId){
			this.msgId = msgId;
		}
		@Override
		public void operationComplete(ChannelFuture arg0) throws Exception {
			// Reports 100 when the write completes, whether it succeeded or failed.
			notifySendPregress(msgId, 100);
			AppLogger.d("peng", "send finish");
		}

		@Override
		public void operationProgressed(ChannelFuture future, long amount,
				long current, long total) throws Exception {
			AppLogger.d("peng", ""+amount+"  "+current+"  "+total);
			// Example: 512 of 2048 bytes written gives 512*100/2048 = 25. The product is computed
			// in long, so large totals do not overflow before the division.
			notifySendPregress(msgId, (int)(current*100/total));
		}
		
	}
}
