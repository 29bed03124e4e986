/*
 * Opens a second client connection to the gateway and logs in with the project's own protocol
 * classes, so a test can act as another user. A daemon reader thread turns length-prefixed
 * encrypted frames into decrypted byte arrays on a queue. await moves frames from that queue into
 * kept and returns the first whose command matches, leaving the rest for later awaits. The
 * constructor runs gateway login, user activation (which yields the user id) and user login in
 * that fixed order, and each step waits for its reply.
 */
package com.obnolio.xiaoxuntong.bj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.GatewayLoginProtocol;
import com.obnolio.microschool.protocol.MessageContent;
import com.obnolio.microschool.protocol.MessagePushedProtocol;
import com.obnolio.microschool.protocol.MessageReceivedProtocol;
import com.obnolio.microschool.protocol.PushMessageProtocol;
import com.obnolio.microschool.protocol.ReplyMessageProtocol;
import com.obnolio.microschool.protocol.SendMessageProtocol;
import com.obnolio.microschool.protocol.UserActiveProtocol;
import com.obnolio.microschool.protocol.UserLoginProtocol;
import com.obnolio.xiaoxuntong.bj.net.MessageDecoder;
import com.obnolio.xiaoxuntong.bj.net.MessageEncoder;
import com.obnolio.xiaoxuntong.bj.net.NET_CLIENT_DEF;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** 第二个客户端（另一台设备）：用项目自己的协议类和帧格式登录一个账号（139 开头的是家长） */
class ProtocolPeer {
	final Socket socket;
	final DataOutputStream out;
	/**
	 * Decrypted frames, filled only by the reader thread.
	 */
	final LinkedBlockingQueue<byte[]> in = new LinkedBlockingQueue<byte[]>();
	/**
	 * Frames read but not yet matched; only await touches it, on the caller's thread.
	 */
	final List<byte[]> kept = new ArrayList<byte[]>();
	long userId;

	ProtocolPeer(String phone, String pwd) throws Exception {
		socket = new Socket(Conf.GATEWAY_SERVER_IP, Conf.GATEWAY_SERVER_PORT);
		out = new DataOutputStream(socket.getOutputStream());
		final DataInputStream din = new DataInputStream(socket.getInputStream());
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						// Each frame is a 4-byte big-endian length followed by that many bytes;
						// readFully blocks until all of them arrive.
						byte[] f = new byte[din.readInt()];
						din.readFully(f);
						in.add(MessageDecoder.decrypt(f, NET_CLIENT_DEF.KEY.getBytes()));
					}
				} catch (IOException e) {
					// 连接关闭
				}
			}
		});
		// As a daemon, the reader never keeps the test JVM alive.
		t.setDaemon(true);
		t.start();
		// Numbers starting with "139" log in as the parent version, all others as the teacher
		// version.
		int version = phone.startsWith("139") ? Conf.VERSION_TYPE_PARENT : Conf.VERSION_TYPE_TEACHER;
		GatewayLoginProtocol gw = new GatewayLoginProtocol();
		gw.gatewayAddr = Conf.GATEWAY_SERVER_IP;
		gw.gatewayPort = Conf.GATEWAY_SERVER_PORT;
		gw.clientAddr = "";
		send(gw, 0x0101);
		await(0x0102, new GatewayLoginProtocol());
		UserActiveProtocol act = new UserActiveProtocol();
		act.phoneNumber = phone;
		act.password = pwd;
		act.version = version;
		send(act, 0x1201);
		// The user id from the activation reply is required by the login request.
		userId = await(0x1202, new UserActiveProtocol()).userId;
		UserLoginProtocol lg = new UserLoginProtocol();
		lg.userId = userId;
		lg.password = pwd;
		lg.version = version;
		lg.currentDeviceId = "peer";
		lg.clientVersion = "";
		lg.phoneModel = "";
		lg.systemVersion = "";
		send(lg, 0x1101);
		// Login must answer with errorCode 0, or construction fails.
		assertEquals(0, await(0x1102, new UserLoginProtocol()).errorCode);
	}

	/**
	 * Synchronized so that the length and the body of one frame are never interleaved with another
	 * sender's.
	 */
	synchronized void send(AbstractProtocol p, int cmd) throws IOException {
		// The command is set before packing so the packed header carries it.
		p.command = (short) cmd;
		byte[] b = MessageEncoder.encrypt(p.clientPack(), NET_CLIENT_DEF.KEY.getBytes());
		// The length prefix matches the format the reader thread expects.
		out.writeInt(b.length);
		out.write(b);
		out.flush();
	}

	/** 发出请求并等到应答 */
	<T extends AbstractProtocol> T call(T p, int cmd, int answer) throws Exception {
		send(p, cmd);
		T r = await(answer, p);
		// Any nonzero errorCode fails the test, with errorInfo as the message.
		assertEquals(r.errorInfo, 0, r.errorCode);
		return r;
	}

	/** 等到命令字为 cmd 的一帧（其余的帧留着），解到 p 中 */
	<T extends AbstractProtocol> T await(int cmd, T p) throws Exception {
		// One 15-second deadline covers the whole wait, however many unrelated frames arrive.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			for (byte[] f : kept) {
				// The command is the first two bytes, big-endian; bytes 0x21 and 0x03 give 0x2103.
				if ((((f[0] & 0xFF) << 8) | (f[1] & 0xFF)) == cmd) {
					// Returning right after the removal means the iteration never continues over
					// the changed list.
					kept.remove(f);
					p.clientUnpack(f);
					return p;
				}
			}
			// Polls only for the time left; once it runs out, poll returns null and the assertion
			// fails.
			byte[] f = in.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			assertNotNull("peer: no frame 0x" + Integer.toHexString(cmd), f);
			// Each new frame joins kept and is checked on the next pass of the outer loop.
			kept.add(f);
		}
	}

	/** 发一条消息给 to，等到发送结果：contentType 1 文字、2 图片、4 语音；msgtype 1 要求回执 */
	void sendMessage(long to, int contentType, byte[] content, String suffix, int length, int msgtype) throws Exception {
		SendMessageProtocol p = new SendMessageProtocol();
		p.receiverIDs = new long[] { to };
		p.contentType = contentType;
		p.content = content;
		p.suffix = suffix;
		p.length = length;
		p.msgtype = msgtype;
		call(p, 0x2101, 0x2102);
	}

	void sendText(long to, String text, int msgtype) throws Exception {
		// Text goes as UTF-8 with no suffix and length 0.
		sendMessage(to, 1, text.getBytes(StandardCharsets.UTF_8), null, 0, msgtype);
	}

	void sendText(long to, String text) throws Exception {
		// Defaults msgtype to 2 rather than the receipt type 1.
		sendText(to, text, 2);
	}

	/** 等到服务器推送来的一条消息 */
	MessageContent awaitMessage() throws Exception {
		// Only the first message of the pushed batch is returned.
		return await(0x2103, new PushMessageProtocol()).messages[0];
	}

	/** 像客户端一样回送"已送达" */
	void delivered(MessageContent mc) throws Exception {
		MessagePushedProtocol p = new MessagePushedProtocol();
		// Echoes the pushed message's id and date back; no reply is awaited.
		p.terminateID = mc.messageID;
		p.sendTime = mc.date;
		send(p, 0x2104);
	}

	/** 像客户端一样回送"已接收" */
	void received(MessageContent mc) throws Exception {
		MessageReceivedProtocol p = new MessageReceivedProtocol();
		p.terminateID = mc.messageID;
		send(p, 0x2106);
	}

	/** 快捷回复 */
	void reply(MessageContent mc, String text) throws Exception {
		ReplyMessageProtocol p = new ReplyMessageProtocol();
		p.messageID = mc.messageID;
		p.content = text;
		// Sent without waiting for any answer.
		send(p, 0x2116);
	}

	void close() {
		try {
			// Closing the socket also ends the reader thread through its IOException.
			socket.close();
		} catch (IOException e) {
			// 已关闭
		}
	}
}
