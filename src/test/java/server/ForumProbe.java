/*
 * Seeds and inspects class-forum topics, images and comments on the test server. The addTopic
 * methods write Topic objects straight into the state. publish and comment instead go through the
 * server's own Forums handlers, so that those handlers' checks and notices apply. Every method
 * holds the state's monitor while it runs.
 */
package server;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.ForumPublishCommentProtocol;
import com.obnolio.microschool.protocol.ForumPublishTopicProtocol;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import server.State.Comment;
import server.State.Topic;

/** 测试用：读出、预置替身服务器中与班级圈有关的状态 */
public class ForumProbe extends Probe {

	/** 直接加一个文字话题（不推送），返回话题 ID */
	public static long addTopic(long forumId, long authorId, String text) {
		synchronized (st()) {
			Topic t = new Topic();
			t.id = st().nextId();
			t.forumId = forumId;
			t.type = 1;
			t.author = authorId;
			t.content = text;
			t.time = new Date();
			st().topics.put(t.id, t);
			return t.id;
		}
	}

	/** 直接加一个带图片的话题（不推送），返回话题 ID */
	public static long addTopic(long forumId, long authorId, String text, byte[]... pngs) {
		// The text topic is created first under its own lock. Each PNG is then stored as media,
		// and its URL is appended in argument order.
		long id = addTopic(forumId, authorId, text);
		synchronized (st()) {
			for (byte[] png : pngs) {
				st().topics.get(id).images.add(st().storeMedia(png, "png"));
			}
		}
		return id;
	}

	/** 话题第 i 张图片的地址 */
	public static String imageUrl(long topicId, int i) {
		synchronized (st()) {
			return st().topics.get(topicId).images.get(i);
		}
	}

	/** 以 authorId 的身份在论坛发一个话题（服务器自己的处理），返回话题 ID，失败为 -1 */
	public static long publish(long authorId, long forumId, int type, String text) {
		synchronized (st()) {
			ForumPublishTopicProtocol p = new ForumPublishTopicProtocol();
			p.forumId = forumId;
			p.type = (byte) type;
			p.text = text;
			Forums.publish(st(), st().user(authorId), p);
			// The new topic is found afterwards by author and exact text. If there are repeats,
			// the last match in map order wins, and -1 means the handler added no topic.
			long id = -1;
			for (Topic t : st().topics.values()) {
				if (t.author == authorId && text.equals(t.content)) {
					id = t.id;
				}
			}
			return id;
		}
	}

	/** 另一个账号评论（replyId 0）或回复一条评论：走服务器自己的处理，推送 0x4127（话题作者收到评论通知）；返回新评论 ID */
	public static long comment(long authorId, long topicId, long replyId, String text) {
		synchronized (st()) {
			ForumPublishCommentProtocol p = new ForumPublishCommentProtocol();
			p.topicId = topicId;
			p.commentId = replyId;
			p.text = text;
			AbstractProtocol r = Forums.comment(st(), st().user(authorId), p);
			// A refused comment fails the test at once with the server's error text.
			if (r.errorCode != 0) {
				throw new AssertionError("comment refused: " + r.errorInfo);
			}
			// The new id is read back from p.commentId, so Forums.comment is expected to overwrite
			// the reply id it was given with the id of the new comment.
			return p.commentId;
		}
	}

	/** 论坛中未删除话题的内容，最新的在后 */
	public static List<String> topics(long forumId) {
		synchronized (st()) {
			List<String> out = new ArrayList<String>();
			for (Topic t : st().topics.values()) {
				if (t.forumId == forumId && !t.deleted) {
					out.add(t.content);
				}
			}
			return out;
		}
	}

	/** 最新话题的 ID，没有为 0 */
	public static long lastTopic(long forumId) {
		synchronized (st()) {
			// Keeps the last matching topic in map iteration order, which the doc comment treats
			// as the newest.
			long id = 0;
			for (Topic t : st().topics.values()) {
				if (t.forumId == forumId && !t.deleted) {
					id = t.id;
				}
			}
			return id;
		}
	}

	/** 话题图片的大小（字节），按上传顺序 */
	public static List<Integer> imageSizes(long topicId) {
		synchronized (st()) {
			List<Integer> out = new ArrayList<Integer>();
			for (String url : st().topics.get(topicId).images) {
				// Each size comes from Probe.mediaSize for the stored URL.
				out.add(mediaSize(url));
			}
			return out;
		}
	}

	/** 话题未删除的评论："作者ID:被回复者ID:内容" */
	public static List<String> comments(long topicId) {
		synchronized (st()) {
			List<String> out = new ArrayList<String>();
			for (Comment c : st().topics.get(topicId).comments) {
				if (!c.deleted) {
					out.add(c.author + ":" + c.replier + ":" + c.content);
				}
			}
			return out;
		}
	}

	/** 论坛背景图地址 */
	public static String background(long forumId) {
		synchronized (st()) {
			return st().forums.get(forumId).background;
		}
	}

	/** 用户尚未确认收到的评论通知数 */
	public static int unackedCommentNotices(long userId) {
		synchronized (st()) {
			return st().user(userId).commentNotices.size();
		}
	}
}
