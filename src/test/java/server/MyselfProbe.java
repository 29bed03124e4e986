package server;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.ForumPublishCommentProtocol;
import com.obnolio.microschool.protocol.ForumPublishTopicProtocol;

import server.State.User;

/** 测试用：读出替身服务器中个人资料、主页和任教信息申请的状态，并以别的用户身份发话题、评论 */
public class MyselfProbe {

	private static State st() {
		return SchoolServer.state;
	}

	private static User u(long id) {
		return st().user(id);
	}

	/** 服务器 HTTP 端的地址, 如 http://school.example */
	public static String base() {
		return st().base;
	}

	public static String name(long id) {
		synchronized (st()) {
			return u(id).name;
		}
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

	/** URL 指向的已上传文件的字节数，没有为 -1 */
	public static int mediaSize(String url) {
		byte[] b = url == null ? null : st().media.get(url.substring(url.lastIndexOf('/') + 1));
		return b == null ? -1 : b.length;
	}

	/** 用户提交过的申请（最后一条），没有为 null */
	public static String lastRequest(long id) {
		synchronized (st()) {
			User u = u(id);
			return u.requests.isEmpty() ? null : u.requests.get(u.requests.size() - 1);
		}
	}

	/** 以 authorId 的身份在论坛发一个话题（服务器自己的处理），返回话题 ID，失败为 -1 */
	public static long publish(long authorId, long forumId, int type, String text) {
		synchronized (st()) {
			ForumPublishTopicProtocol p = new ForumPublishTopicProtocol();
			p.forumId = forumId;
			p.type = (byte) type;
			p.text = text;
			Forums.publish(st(), u(authorId), p);
			long id = -1;
			for (State.Topic t : st().topics.values()) {
				if (t.author == authorId && text.equals(t.content)) {
					id = t.id;
				}
			}
			return id;
		}
	}

	/** 以 authorId 的身份评论话题（服务器自己的处理，话题作者收到评论通知） */
	public static int comment(long authorId, long topicId, String text) {
		synchronized (st()) {
			ForumPublishCommentProtocol p = new ForumPublishCommentProtocol();
			p.topicId = topicId;
			p.text = text;
			AbstractProtocol r = Forums.comment(st(), u(authorId), p);
			return r.errorCode;
		}
	}

	/** 话题是否已被删除 */
	public static boolean topicDeleted(long topicId) {
		synchronized (st()) {
			return st().topics.get(topicId).deleted;
		}
	}

	/** 话题上未删除的评论数 */
	public static int commentCount(long topicId) {
		synchronized (st()) {
			int n = 0;
			for (State.Comment c : st().topics.get(topicId).comments) {
				if (!c.deleted) {
					n++;
				}
			}
			return n;
		}
	}
}
