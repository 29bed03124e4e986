/*
 * Static read-only queries for tests against SchoolServer's account state and its map of online
 * connections. Reads of the account state hold the state's monitor, while the online lookups read
 * the map without it.
 */
package server;

import server.State.User;

/** 测试用：读出替身服务器中账号与在线连接的状态 */
public class AccountProbe extends Probe {

	/** 该手机号账号的密码，没有该账号为 null */
	public static String password(String phone) {
		synchronized (SchoolServer.state) {
			User u = SchoolServer.state.userByPhone(phone);
			return u == null ? null : u.password;
		}
	}

	/** 该用户当前绑定的手机号 */
	public static String phone(long userId) {
		synchronized (SchoolServer.state) {
			return SchoolServer.state.user(userId).phone;
		}
	}

	/** 该用户是否有一个已登录且未断开的连接 */
	public static boolean online(long userId) {
		// Online requires both a map entry and a channel that is still open, so a closed entry
		// still in the map counts as offline.
		SchoolServer.Conn c = SchoolServer.online.get(userId);
		return c != null && c.ch.isOpen();
	}

	/** 该用户已登录连接的本地端口（区分两个客户端），不在线为 -1 */
	public static int onlinePort(long userId) {
		SchoolServer.Conn c = SchoolServer.online.get(userId);
		// Reports the remote port of the client's connection as seen by the server, which tells
		// two clients of the same user apart.
		return c == null ? -1 : ((java.net.InetSocketAddress) c.ch.getRemoteAddress()).getPort();
	}

	/** 该用户已登录连接收到的心跳数，不在线为 -1 */
	public static int heartbeats(long userId) {
		SchoolServer.Conn c = SchoolServer.online.get(userId);
		return c == null ? -1 : c.heartbeats;
	}

	/** 换手机号时发往新号码的验证码，没有为 null */
	public static String phoneCode(long userId) {
		synchronized (st()) {
			String[] code = st().user(userId).codes.get("phone");
			// The phone-change code is element 1 of the stored array, while pwdBackCode reads
			// element 0 of its array.
			return code == null ? null : code[1];
		}
	}

	/** 未登录找回密码时发往该手机号的验证码，没有为 null */
	public static String pwdBackCode(String phone) {
		synchronized (SchoolServer.state) {
			String[] code = SchoolServer.state.pwdBackCodes.get(phone);
			return code == null ? null : code[0];
		}
	}
}
