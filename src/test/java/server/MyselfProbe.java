/*
 * Reads one user's profile and homepage fields by id from the shared server State. Each read holds
 * the State object's lock, which Dispatcher.handle also holds while it handles a request, so a
 * read never sees a request half applied.
 */
package server;

import server.State.User;

/** 测试用：读出替身服务器中个人资料和主页的状态 */
public class MyselfProbe extends Probe {

	private static User u(long id) {
		return st().user(id);
	}

	public static String birthday(long id) {
		synchronized (st()) {
			return u(id).birthday;
		}
	}

	public static int sex(long id) {
		synchronized (st()) {
			return u(id).sex;
		}
	}

	public static String signature(long id) {
		synchronized (st()) {
			return u(id).signature;
		}
	}

	/** 头像 URL，没有为 null */
	public static String avatar(long id) {
		synchronized (st()) {
			return u(id).avatar;
		}
	}

	/** 主页背景 URL，没有为 null */
	public static String homeBg(long id) {
		synchronized (st()) {
			return u(id).homeBg;
		}
	}
}
