/*
 * Stand-in for the school server, for development and tests only. A small working replacement:
 * TCP where school.example points (stubs/hosts: 127.0.0.1; default Conf.GATEWAY_SERVER_PORT) with the app's own Netty 3 codec
 * (net/MessageDecoder, net/MessageEncoder, XXTEA with NET_CLIENT_DEF.KEY), one Dispatcher by
 * command over in-memory State, and a small HTTP side (JDK com.sun.net.httpserver) for the
 * advertisement, the app list, a few pages and uploaded media.
 *
 * Start: java -Djdk.net.hosts.file=stubs/hosts -cp <classes>:<deps> server.SchoolServer
 *        [tcpPort=36330] [httpPort=80] [dataFile=stubs/school.json]
 * In tests: SchoolServer.start(tcpPort, httpPort, dataFile) ... SchoolServer.stop().
 */
package server;

import com.google.gson.Gson;
import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.ConnectionDropProtocol;
import com.obnolio.microschool.protocol.PushContactUpdateProtocol;
import com.obnolio.xiaoxuntong.bj.Conf;
import com.obnolio.xiaoxuntong.bj.net.MessageDecoder;
import com.obnolio.xiaoxuntong.bj.net.MessageEncoder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class SchoolServer {

	/** 帧上限：媒体随协议帧上传 */
	static final int MAX_FRAME = 16 * 1024 * 1024;

	static State state;
	/** 在线用户 → 连接 */
	static final Map<Long, Conn> online = new ConcurrentHashMap<Long, Conn>();

	private static NioServerSocketChannelFactory factory;
	private static ChannelGroup channels;
	private static HttpServer http;
	private static ExecutorService httpPool;

	/** 一个 TCP 连接 */
	static class Conn {
		final Channel ch;
		boolean gateway;
		long sessionKey;
		long userId = -1;
		/** 收到的心跳数 */
		int heartbeats;
		/** 本连接已交出（推送或拉取）的消息、通知 ID，避免重复拉取 */
		final Set<Long> handed = new HashSet<Long>();

		Conn(Channel ch) {
			this.ch = ch;
		}

		void send(AbstractProtocol p) {
			byte[] b = p.serverPack();
			if (b != null && ch.isOpen()) {
				ch.write(b);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int tcpPort = args.length > 0 ? Integer.parseInt(args[0]) : Conf.GATEWAY_SERVER_PORT;
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		File data = new File(args.length > 2 ? args[2] : "stubs/school.json");
		start(tcpPort, httpPort, data);
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			public void run() {
				stop();
			}
		}));
		log("服务器已启动：TCP 127.0.0.1:" + tcpPort + "，HTTP 127.0.0.1:" + httpPort + "，数据 " + data);
	}

	/** 启动 TCP 与 HTTP 两端；状态每次从数据文件重新读取 */
	public static synchronized void start(int tcpPort, int httpPort, File dataFile) throws IOException {
		stop();
		state = new State(dataFile, httpPort);
		prepareStaticMedia();
		try {
			listen(tcpPort, httpPort);
		} catch (RuntimeException e) {
			stop(); // 端口被占用等：释放已建的线程，免得进程挂住
			throw e;
		} catch (IOException e) {
			stop();
			throw e;
		}
	}

	private static void listen(int tcpPort, int httpPort) throws IOException {
		channels = new DefaultChannelGroup("school-server");
		factory = new NioServerSocketChannelFactory(Executors.newCachedThreadPool(),
				Executors.newCachedThreadPool());
		ServerBootstrap boot = new ServerBootstrap(factory);
		boot.setPipelineFactory(new ChannelPipelineFactory() {
			public ChannelPipeline getPipeline() {
				return Channels.pipeline(new MessageDecoder(MAX_FRAME, 0, 4, 0, 4),
						new MessageEncoder(4, false), new ConnHandler());
			}
		});
		boot.setOption("child.tcpNoDelay", true);
		boot.setOption("reuseAddress", true);
		// 监听 school.example 解析到的本机地址 (stubs/hosts)
		InetAddress addr = InetAddress.getByName(Conf.GATEWAY_SERVER_IP);
		channels.add(boot.bind(new InetSocketAddress(addr, tcpPort)));

		http = HttpServer.create(new InetSocketAddress(addr, httpPort), 0);
		http.createContext("/", new com.sun.net.httpserver.HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				serveHttp(ex);
			}
		});
		httpPool = Executors.newCachedThreadPool();
		http.setExecutor(httpPool);
		http.start();
	}

	public static synchronized void stop() {
		if (channels != null) {
			channels.close().awaitUninterruptibly();
			channels = null;
		}
		if (factory != null) {
			factory.releaseExternalResources();
			factory = null;
		}
		if (http != null) {
			http.stop(0);
			http = null;
			httpPool.shutdownNow();
		}
		online.clear();
	}

	static void log(String s) {
		System.out.println("[school-server] " + s);
	}

	// ---------- TCP ----------

	static class ConnHandler extends SimpleChannelUpstreamHandler {
		private Conn conn;

		@Override
		public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) {
			conn = new Conn(e.getChannel());
			if (channels != null) {
				channels.add(e.getChannel());
			}
		}

		@Override
		public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
			Dispatcher.handle(conn, (byte[]) e.getMessage());
		}

		@Override
		public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
			synchronized (state) {
				if (conn.userId >= 0) {
					online.remove(conn.userId, conn);
				}
			}
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
			log("连接异常：" + e.getCause());
			e.getChannel().close();
		}
	}

	/** 推送给在线用户；不在线时返回 false */
	static boolean push(long userId, int command, AbstractProtocol p) {
		Conn c = online.get(userId);
		if (c == null) {
			return false;
		}
		p.command = (short) command;
		c.send(p);
		return true;
	}

	/** 推送，不在线则积压到下次登录 */
	static void pushOrQueue(long userId, int command, AbstractProtocol p) {
		if (!push(userId, command, p)) {
			State.User u = state.user(userId);
			if (u != null) {
				p.command = (short) command;
				u.pending.add(p.serverPack());
			}
		}
	}

	/** 通讯录变化：在线者收到 0x1265，离线者下次登录时 bSynContactSign=true */
	static void contactChanged(long... userIds) {
		for (long id : userIds) {
			PushContactUpdateProtocol p = new PushContactUpdateProtocol();
			p.userId = id;
			if (!push(id, 0x1265, p)) {
				State.User u = state.user(id);
				if (u != null) {
					u.contactDirty = true;
				}
			}
		}
	}

	/** 同一账号再次登录：旧连接收到 0x0107 后断开 */
	static void kickOut(Conn old) {
		online.remove(old.userId, old);
		old.userId = -1;
		ConnectionDropProtocol p = new ConnectionDropProtocol();
		p.command = 0x0107;
		byte[] b = p.serverPack();
		if (old.ch.isOpen()) {
			old.ch.write(b).addListener(ChannelFutureListener.CLOSE);
		}
	}

	// ---------- HTTP ----------

	/** 广告图、应用图标：按数据文件中的颜色生成纯色 PNG */
	private static void prepareStaticMedia() throws IOException {
		Map<String, String> ad = state.data.ad;
		if (ad != null && ad.get("imageColor") != null) {
			state.media.put("ad.png", solidPng(480, 200, ad.get("imageColor")));
		}
		for (Map<String, String> app : state.data.apps) {
			if (app.get("iconColor") != null) {
				state.media.put("app-" + app.get("appPin") + ".png", solidPng(96, 96, app.get("iconColor")));
			}
		}
	}

	private static byte[] solidPng(int w, int h, String color) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(Color.decode(color));
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static void serveHttp(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] out = null;
		String type = "application/json; charset=utf-8";
		Gson gson = new Gson();
		if (path.equals("/ad.do")) {
			Map<String, String> ad = new LinkedHashMap<String, String>();
			ad.put("isOpen", "0");
			if (state.data.ad != null) {
				ad.put("isOpen", state.data.ad.get("isOpen"));
				ad.put("imageUrl", state.data.ad.get("imageColor") != null ? state.base + "/media/ad.png"
						: state.url(state.data.ad.get("imageUrl")));
				ad.put("url", state.url(state.data.ad.get("url")));
			}
			out = gson.toJson(ad).getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/platform/rapp.json")) {
			List<Map<String, String>> apps = new ArrayList<Map<String, String>>();
			for (Map<String, String> app : state.data.apps) {
				Map<String, String> a = new LinkedHashMap<String, String>();
				for (String key : new String[] { "appPin", "appDisplayName", "appDescription", "appDownloadUrl" }) {
					a.put(key, state.url(app.get(key)));
				}
				a.put("appIconUrl", app.get("iconColor") != null
						? state.base + "/media/app-" + app.get("appPin") + ".png" : state.url(app.get("appIconUrl")));
				apps.add(a);
			}
			Map<String, Object> list = new HashMap<String, Object>();
			list.put("data", apps);
			out = gson.toJson(list).getBytes(StandardCharsets.UTF_8);
		} else if (path.startsWith("/media/")) {
			out = state.media.get(path.substring("/media/".length()));
			type = mediaType(path);
		} else {
			// 帮助、关于、成长、培训、积分商城等页面：按最长路径前缀匹配
			String best = null;
			for (String key : state.data.pages.keySet()) {
				if (path.startsWith(key) && (best == null || key.length() > best.length())) {
					best = key;
				}
			}
			if (best != null) {
				out = state.url(state.data.pages.get(best)).getBytes(StandardCharsets.UTF_8);
				type = "text/html; charset=utf-8";
			}
		}
		if (out == null) {
			out = "not found".getBytes(StandardCharsets.UTF_8);
			type = "text/plain";
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(404, out.length);
		} else {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
		}
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private static String mediaType(String path) {
		String p = path.toLowerCase();
		if (p.endsWith(".png")) {
			return "image/png";
		} else if (p.endsWith(".jpg") || p.endsWith(".jpeg")) {
			return "image/jpeg";
		} else if (p.endsWith(".webp")) {
			return "image/webp";
		} else if (p.endsWith(".amr")) {
			return "audio/amr";
		} else if (p.endsWith(".3gp")) {
			return "audio/3gpp";
		}
		return "application/octet-stream";
	}
}
