/*
 * Base of the test probes: st() returns the one static SchoolServer.state that every probe reads.
 * The helpers here read names, requests and uploaded media, or add accounts directly under the
 * State lock without pushing anything to clients.
 */
package server;

import server.State.User;

/** 测试用探针的共用部分：替身服务器的状态、账号和上传的文件 */
public class Probe {

	static State st() {
		return SchoolServer.state;
	}

	/** 服务器 HTTP 端的地址, 如 http://school.example */
	public static String base() {
		return st().base;
	}

	/** 该用户的名字 */
	public static String name(long userId) {
		synchronized (st()) {
			return st().user(userId).name;
		}
	}

	/** 服务器收到的该用户的申请和反馈 */
	public static String requests(long userId) {
		synchronized (st()) {
			return String.valueOf(st().user(userId).requests);
		}
	}

	/** URL 指向的已上传文件的字节数，没有为 -1 */
	public static int mediaSize(String url) {
		byte[] b = url == null ? null : st().media.get(url.substring(url.lastIndexOf('/') + 1));
		return b == null ? -1 : b.length;
	}

	/** 直接加一个账号（不推送），密码 abc123；role 1 老师 2 家长 */
	static User addUser(long id, String phone, int role, String name) {
		synchronized (st()) {
			User u = new User();
			u.id = id;
			u.phone = phone;
			u.password = "abc123";
			u.role = role;
			u.name = name;
			u.signature = "";
			st().users.put(id, u);
			return u;
		}
	}
}
