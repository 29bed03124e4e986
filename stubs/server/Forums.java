/*
 * Stand-in for the school server, for development and tests only: class forums (list, browse,
 * topics, comments, deletes, homepage, background, topic/comment notices pushed as 0x4128/0x4127
 * and pulled with 0x412B) and the notice book (master contacts, send with push 0x6107, inbox,
 * outbox).
 */
package server;

import com.google.gson.Gson;
import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CommentNoticeContent;
import com.obnolio.microschool.protocol.ForumBrowseProtocol;
import com.obnolio.microschool.protocol.ForumChangeBGImageProtocol;
import com.obnolio.microschool.protocol.ForumChangeHomepageBGImageProtocol;
import com.obnolio.microschool.protocol.ForumDeleteCommentProtocol;
import com.obnolio.microschool.protocol.ForumDeletePublishProtocol;
import com.obnolio.microschool.protocol.ForumGetTopicProtocol;
import com.obnolio.microschool.protocol.ForumHomepageProtocol;
import com.obnolio.microschool.protocol.ForumListProtocol;
import com.obnolio.microschool.protocol.ForumNoticeReceivedProtocol;
import com.obnolio.microschool.protocol.ForumPublishCommentProtocol;
import com.obnolio.microschool.protocol.ForumPublishTopicProtocol;
import com.obnolio.microschool.protocol.HomePageTopicCountProtocol;
import com.obnolio.microschool.protocol.NoticeForumCommentProtocol;
import com.obnolio.microschool.protocol.NoticeForumTopicProtocol;
import com.obnolio.microschool.protocol.PullForumNoticeProtocol;
import com.obnolio.microschool.protocol.TopicNoticeContent;
import com.obnolio.microschool.protocol.notice.ContactGroup;
import com.obnolio.microschool.protocol.notice.MasterContactProtocol;
import com.obnolio.microschool.protocol.notice.NoiceMessageListProtocol;
import com.obnolio.microschool.protocol.notice.NoiceSendedMessageProtocol;
import com.obnolio.microschool.protocol.notice.SchoolGroup;
import com.obnolio.microschool.protocol.notice.SendNoticeMessageProtocol;
import com.obnolio.microschool.protocol.notice.UserInfo;
import com.obnolio.xiaoxuntong.bj.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import server.SchoolServer.Conn;
import server.State.Comment;
import server.State.Forum;
import server.State.Notice;
import server.State.School;
import server.State.SchoolClass;
import server.State.Topic;
import server.State.User;

/**
 * Answers forum and notice-book requests by filling the received protocol object from the shared
 * State and returning it, or returning Dispatcher.fail with a message when membership, role or
 * content checks do not pass. Topic and notice lists are built by reversing the order in which
 * State yields them and then cutting a page around an anchor id. Deleting a topic or comment only
 * sets its deleted flag, so later listings can still report it with oper 2. New topics and
 * comments are queued on the other users' notice lists and pushed at once. noticeAck removes
 * queued entries, and pullNotices skips ids already recorded in the connection's handed set.
 */
public class Forums {

	private static final int PAGE = 10;

	// ---------- 论坛 ----------

	static AbstractProtocol list(State st, User u, ForumListProtocol p) {
		for (Forum f : st.forums.values()) {
			int role = st.forumRole(f, u);
			if (role == 0) {
				continue;
			}
			ForumListProtocol.Forum e = p.new Forum();
			e.forumId = f.id;
			e.forumName = f.name;
			e.backgroundImage = f.background;
			e.role = role;
			Topic last = null;
			for (Topic t : st.topics.values()) {
				if (t.forumId == f.id && !t.deleted) {
					last = t;
				}
			}
			if (last != null) {
				User a = st.user(last.author);
				e.lastSpeaker = a.id;
				e.lastSpeakerName = st.displayName(a);
				e.lastSpeakerAvatarURL = a.avatar;
				e.lastContent = last.content;
			}
			p.forums.add(e);
		}
		return p;
	}

	/** 话题分页：mode 1 刷新到锚点（锚点 0 为最新一页），mode 2 锚点之前的一页；最新的在前 */
	private static List<Topic> page(State st, Set<Long> forumIds, long author, byte mode, long anchor) {
		List<Topic> all = new ArrayList<Topic>();
		for (Topic t : st.topics.values()) {
			if (forumIds.contains(t.forumId) && (author == 0 || t.author == author)) {
				all.add(t);
			}
		}
		Collections.reverse(all);
		List<Topic> out = new ArrayList<Topic>();
		for (Topic t : all) {
			if (mode == 1 && anchor > 0) {
				// 刷新：锚点及更新的话题全部给出，已删除的标记 oper 2
				if (t.id >= anchor && out.size() < 127) {
					out.add(t);
				}
			} else if (!t.deleted && (mode == 1 || t.id < anchor) && out.size() < PAGE) {
				out.add(t);
			}
		}
		return out;
	}

	private static ForumBrowseProtocol.Topic brief(ForumBrowseProtocol p, Topic t) {
		ForumBrowseProtocol.Topic e = p.new Topic();
		e.id = t.id;
		e.oper = (byte) (t.deleted ? 2 : 1);
		for (Comment c : t.comments) {
			ForumBrowseProtocol.Comment ec = p.new Comment();
			ec.id = c.id;
			ec.oper = (byte) (c.deleted ? 2 : 1);
			e.comments.add(ec);
		}
		return e;
	}

	static AbstractProtocol browse(State st, User u, ForumBrowseProtocol p) {
		Forum f = st.forums.get(p.forumId);
		if (f == null || st.forumRole(f, u) == 0) {
			return Dispatcher.fail(p, "您不是该论坛的成员");
		}
		Set<Long> ids = new LinkedHashSet<Long>();
		ids.add(f.id);
		for (Topic t : page(st, ids, 0, p.mode, p.topicId)) {
			p.topics.add(brief(p, t));
		}
		return p;
	}

	static AbstractProtocol homepage(State st, User u, ForumHomepageProtocol p) {
		Set<Long> ids = new LinkedHashSet<Long>();
		for (Forum f : st.forums.values()) {
			boolean asked = p.forumIds == null;
			for (int i = 0; p.forumIds != null && i < p.forumIds.length; i++) {
				asked |= p.forumIds[i] == f.id;
			}
			if (asked && st.forumRole(f, u) > 0) {
				ids.add(f.id);
			}
		}
		for (Topic t : page(st, ids, p.userId, p.mode, p.topicId)) {
			ForumHomepageProtocol.Topic e = p.new Topic();
			e.id = t.id;
			e.oper = (byte) (t.deleted ? 2 : 1);
			for (Comment c : t.comments) {
				ForumHomepageProtocol.Comment ec = p.new Comment();
				ec.id = c.id;
				ec.oper = (byte) (c.deleted ? 2 : 1);
				e.comments.add(ec);
			}
			p.topics.add(e);
		}
		return p;
	}

	static AbstractProtocol get(State st, User u, ForumGetTopicProtocol p) {
		if (p.topicIds == null) {
			return p;
		}
		for (long id : p.topicIds) {
			Topic t = st.topics.get(id);
			if (t == null || t.deleted || st.forumRole(st.forums.get(t.forumId), u) == 0
					|| p.topics.size() >= 127) {
				continue;
			}
			User a = st.user(t.author);
			ForumGetTopicProtocol.Topic e = p.new Topic();
			e.id = t.id;
			e.type = t.type;
			e.forumId = t.forumId;
			e.author = a.id;
			e.authorName = st.displayName(a);
			e.authorURL = a.avatar;
			e.content = State.nz(t.content);
			e.imgCount = (byte) t.images.size();
			e.thumbUrl = t.images.toArray(new String[0]);
			e.imgUrl = e.thumbUrl;
			e.time = t.time;
			for (Comment c : t.comments) {
				if (c.deleted) {
					continue;
				}
				User ca = st.user(c.author);
				User rp = st.user(c.replier);
				ForumGetTopicProtocol.Comment ec = p.new Comment();
				ec.id = c.id;
				ec.author = ca.id;
				ec.authorName = st.displayName(ca);
				ec.replyID = c.replyId;
				ec.replier = c.replier;
				ec.replyName = rp == null ? "" : st.displayName(rp);
				ec.content = State.nz(c.content);
				ec.time = c.time;
				e.comments.add(ec);
			}
			p.topics.add(e);
		}
		return p;
	}

	/** 0x4105：发表话题；图片存下后给出 URL；通知论坛其他成员（0x4128） */
	static AbstractProtocol publish(State st, User u, ForumPublishTopicProtocol p) {
		Forum f = st.forums.get(p.forumId);
		if (f == null || st.forumRole(f, u) == 0) {
			return Dispatcher.fail(p, "您不是该论坛的成员");
		}
		if (empty(p.text, p.image)) {
			return Dispatcher.fail(p, "内容不能为空");
		}
		Topic t = new Topic();
		t.id = st.nextId();
		t.forumId = f.id;
		t.type = p.type;
		t.author = u.id;
		t.content = p.text;
		t.time = new Date();
		storeImages(st, p.image, p.imageSuffixs, t.images);
		st.topics.put(t.id, t);
		for (User m : st.forumMembers(f)) {
			if (m != u) {
				m.topicNotices.add(new long[] { f.id, t.id });
				NoticeForumTopicProtocol n = new NoticeForumTopicProtocol();
				n.forumID = f.id;
				n.topicID = t.id;
				SchoolServer.push(m.id, 0x4128, n);
			}
		}
		return p;
	}

	/** 文字和图片都没有 */
	private static boolean empty(String text, byte[][] image) {
		return (text == null || text.trim().isEmpty()) && (image == null || image.length == 0);
	}

	/** 存下收到的图片，URL 依次加进 urls；缺后缀的按 jpg */
	private static void storeImages(State st, byte[][] image, String[] suffixs, List<String> urls) {
		for (int i = 0; image != null && i < image.length; i++) {
			urls.add(st.storeMedia(image[i], suffixs != null && i < suffixs.length ? suffixs[i] : "jpg"));
		}
	}

	/** 0x4107：评论或回复；通知话题作者与被回复者（0x4127） */
	static AbstractProtocol comment(State st, User u, ForumPublishCommentProtocol p) {
		Topic t = st.topics.get(p.topicId);
		if (t == null || t.deleted) {
			return Dispatcher.fail(p, "该话题已被删除");
		}
		Forum f = st.forums.get(t.forumId);
		if (st.forumRole(f, u) == 0) {
			return Dispatcher.fail(p, "您不是该论坛的成员");
		}
		if (p.text == null || p.text.trim().isEmpty()) {
			return Dispatcher.fail(p, "内容不能为空");
		}
		Comment replied = null;
		if (p.commentId != 0) {
			replied = st.comments.get(p.commentId);
			if (replied == null || replied.deleted || replied.topic != t) {
				return Dispatcher.fail(p, "该评论已被删除");
			}
		}
		Comment c = new Comment();
		c.id = st.nextId();
		c.topic = t;
		c.author = u.id;
		c.replyId = replied == null ? 0 : replied.id;
		c.replier = replied == null ? 0 : replied.author;
		c.content = p.text;
		c.time = new Date();
		t.comments.add(c);
		st.comments.put(c.id, c);
		p.commentId = c.id;

		Set<Long> notify = new LinkedHashSet<Long>();
		notify.add(t.author);
		if (replied != null) {
			notify.add(replied.author);
		}
		notify.remove(u.id);
		User target = st.user(replied == null ? t.author : replied.author);
		for (Long id : notify) {
			CommentNoticeContent n = new CommentNoticeContent();
			n.followerID = u.id;
			n.followerName = st.displayName(u);
			n.followerAvatarURL = u.avatar;
			n.forumID = f.id;
			n.topicID = t.id;
			n.topicWithGfx = !t.images.isEmpty();
			n.topicContent = State.nz(t.content);
			n.commentID = replied == null ? 0 : replied.id;
			n.commentAuthorID = target.id;
			n.commentAuthorName = st.displayName(target);
			n.replyID = c.id;
			n.content = c.content;
			n.date = c.time;
			st.user(id).commentNotices.add(n);
			NoticeForumCommentProtocol push = new NoticeForumCommentProtocol();
			push.followerID = n.followerID;
			push.followerName = n.followerName;
			push.followerAvatarURL = n.followerAvatarURL;
			push.forumID = n.forumID;
			push.topicID = n.topicID;
			push.topicWithGfx = n.topicWithGfx;
			push.topicContent = n.topicContent;
			push.commentID = n.commentID;
			push.commentAuthorID = n.commentAuthorID;
			push.commentAuthorName = n.commentAuthorName;
			push.replyID = n.replyID;
			push.content = n.content;
			push.date = n.date;
			SchoolServer.push(id, 0x4127, push);
		}
		return p;
	}

	/** 作者或论坛管理员（班主任）可删除话题 */
	static AbstractProtocol deleteTopic(State st, User u, ForumDeletePublishProtocol p) {
		Topic t = st.topics.get(p.topicId);
		if (t == null || t.deleted) {
			return Dispatcher.fail(p, "该话题已被删除");
		}
		if (t.author != u.id && st.forumRole(st.forums.get(t.forumId), u) != 2) {
			return Dispatcher.fail(p, "您无权删除该话题");
		}
		t.deleted = true;
		return p;
	}

	/** 评论作者、话题作者或论坛管理员可删除评论 */
	static AbstractProtocol deleteComment(State st, User u, ForumDeleteCommentProtocol p) {
		Comment c = st.comments.get(p.commentId);
		if (c == null || c.deleted) {
			return Dispatcher.fail(p, "该评论已被删除");
		}
		if (c.author != u.id && c.topic.author != u.id
				&& st.forumRole(st.forums.get(c.topic.forumId), u) != 2) {
			return Dispatcher.fail(p, "您无权删除该评论");
		}
		c.deleted = true;
		return p;
	}

	/** 0x4117：论坛背景，只有论坛管理员（班主任）可改 */
	static AbstractProtocol forumBackground(State st, User u, ForumChangeBGImageProtocol p) {
		Forum f = st.forums.get(p.forumId);
		if (f == null || st.forumRole(f, u) != 2) {
			return Dispatcher.fail(p, "只有班主任可以更换论坛背景");
		}
		if (p.image == null || p.image.length == 0) {
			return Dispatcher.fail(p, "图片为空");
		}
		f.background = st.storeMedia(p.image, p.imageSuffix);
		return p;
	}

	static AbstractProtocol background(State st, User u, ForumChangeHomepageBGImageProtocol p) {
		if (p.image == null || p.image.length == 0) {
			return Dispatcher.fail(p, "图片为空");
		}
		u.homeBg = st.storeMedia(p.image, p.imageSuffix);
		return p;
	}

	static AbstractProtocol topicCount(State st, HomePageTopicCountProtocol p) {
		int n = 0;
		for (Topic t : st.topics.values()) {
			if (t.author == p.userId && !t.deleted) {
				n++;
			}
		}
		p.topicCount = n;
		return p;
	}

	/** 0x4129：确认收到的话题、评论通知 */
	static AbstractProtocol noticeAck(User u, ForumNoticeReceivedProtocol p) {
		for (int i = 0; p.topicIDs != null && i < p.topicIDs.length; i++) {
			for (Iterator<long[]> it = u.topicNotices.iterator(); it.hasNext();) {
				if (it.next()[1] == p.topicIDs[i]) {
					it.remove();
				}
			}
		}
		for (int i = 0; p.commentIDs != null && i < p.commentIDs.length; i++) {
			for (Iterator<CommentNoticeContent> it = u.commentNotices.iterator(); it.hasNext();) {
				if (it.next().replyID == p.commentIDs[i]) {
					it.remove();
				}
			}
		}
		return p;
	}

	/** 0x412B：拉取未确认的论坛通知 */
	static AbstractProtocol pullNotices(Conn c, User u, PullForumNoticeProtocol p) {
		List<TopicNoticeContent> topics = new ArrayList<TopicNoticeContent>();
		int remain = 0;
		for (long[] n : u.topicNotices) {
			if (c.handed.contains(n[1])) {
				continue;
			}
			if (topics.size() < (p.topicCount <= 0 ? PAGE : p.topicCount)) {
				TopicNoticeContent e = new TopicNoticeContent();
				e.forumID = n[0];
				e.topicID = n[1];
				topics.add(e);
				c.handed.add(n[1]);
			} else {
				remain++;
			}
		}
		p.topicNotices = topics.toArray(new TopicNoticeContent[topics.size()]);
		p.topicRemain = remain;
		List<CommentNoticeContent> comments = new ArrayList<CommentNoticeContent>();
		remain = 0;
		for (CommentNoticeContent n : u.commentNotices) {
			if (c.handed.contains(n.replyID)) {
				continue;
			}
			if (comments.size() < (p.commentCount <= 0 ? PAGE : p.commentCount)) {
				comments.add(n);
				c.handed.add(n.replyID);
			} else {
				remain++;
			}
		}
		p.commentNotices = comments.toArray(new CommentNoticeContent[comments.size()]);
		p.commentRemain = remain;
		return p;
	}

	// ---------- 通知（公告） ----------

	private static UserInfo member(User m, long classId, State st) {
		UserInfo i = new UserInfo();
		i.userId = m.id;
		i.userName = st.displayName(m);
		i.role = (byte) m.role;
		i.avatar = m.avatar;
		i.pingyin = Util.cn2Spell(i.userName);
		i.classId = classId;
		return i;
	}

	/** 0x6101：可发通知的对象。校长看到全校各班，老师看到自己任教的班；另有"全体教师"组（ID 为学校 ID） */
	static AbstractProtocol masterContacts(State st, User u, MasterContactProtocol p) {
		if (u.role != 1) {
			return Dispatcher.fail(p, "只有老师可以发通知");
		}
		for (School s : st.schoolsOf(u)) {
			SchoolGroup sg = new SchoolGroup();
			sg.groupId = s.id;
			sg.groupName = s.name;
			List<SchoolClass> ks = new ArrayList<SchoolClass>();
			for (SchoolClass k : u.master == 1 ? st.classes.values() : st.classesOf(u)) {
				if (k.schoolId == s.id) {
					ks.add(k);
				}
			}
			for (SchoolClass k : ks) {
				ContactGroup g = new ContactGroup();
				g.groupId = k.id;
				g.groupName = k.name;
				g.groupType = 0x34;
				for (User m : st.parentsOf(k.id)) {
					g.members.add(member(m, k.id, st));
				}
				sg.groups.add(g);
			}
			ContactGroup g = new ContactGroup();
			g.groupId = s.id;
			g.groupName = "全体教师";
			g.groupType = 0x38;
			for (User m : st.teachersOfSchool(s.id)) {
				if (m != u) {
					g.members.add(member(m, 0, st));
				}
			}
			sg.groups.add(g);
			p.groups.add(sg);
		}
		return p;
	}

	/** 0x6103：receiverIDs 为 {"classIds":[…],"members":[…]}；班级 ID 展开为家长，学校 ID 展开为全体教师 */
	@SuppressWarnings("unchecked")
	static AbstractProtocol sendNotice(State st, User u, SendNoticeMessageProtocol p) {
		if (u.role != 1) {
			return Dispatcher.fail(p, "只有老师可以发通知");
		}
		Set<Long> receivers = new LinkedHashSet<Long>();
		try {
			Map<String, Object> map = new Gson().fromJson(p.receiverIDs, Map.class);
			for (Object o : map == null || map.get("classIds") == null ? new ArrayList<Object>()
					: (List<Object>) map.get("classIds")) {
				long id = ((Number) o).longValue();
				if (st.classes.containsKey(id)) {
					for (User m : st.parentsOf(id)) {
						receivers.add(m.id);
					}
				} else if (st.schools.containsKey(id)) {
					for (User m : st.teachersOfSchool(id)) {
						receivers.add(m.id);
					}
				}
			}
			for (Object o : map == null || map.get("members") == null ? new ArrayList<Object>()
					: (List<Object>) map.get("members")) {
				long id = ((Number) o).longValue();
				if (st.user(id) != null) {
					receivers.add(id);
				}
			}
		} catch (RuntimeException e) {
			return Dispatcher.fail(p, "接收人格式错误");
		}
		receivers.remove(u.id);
		if (receivers.isEmpty()) {
			return Dispatcher.fail(p, "请选择接收人");
		}
		if (empty(p.text, p.image)) {
			return Dispatcher.fail(p, "内容不能为空");
		}
		Notice n = new Notice();
		n.id = st.nextId();
		n.author = u.id;
		n.text = p.text;
		n.time = new Date();
		n.receivers = receivers;
		storeImages(st, p.image, p.imageSuffixs, n.images);
		st.notices.put(n.id, n);
		p.sendMsgId = n.id;
		for (Long id : receivers) {
			st.user(id).pendingNotices.add(n.id);
			pushNotice(st, id, n);
		}
		return p;
	}

	/** 0x6107：推送一条通知（NoiceMessageListProtocol 的应答格式，mode 1） */
	static void pushNotice(State st, long userId, Notice n) {
		NoiceMessageListProtocol p = new NoiceMessageListProtocol();
		p.mode = 1;
		NoiceMessageListProtocol.Message m = p.new Message();
		fill(st, n, m);
		p.messages.add(m);
		SchoolServer.push(userId, 0x6107, p);
	}

	private static void fill(State st, Notice n, Object target) {
		User a = st.user(n.author);
		String[] urls = n.images.toArray(new String[0]);
		if (target instanceof NoiceMessageListProtocol.Message) {
			NoiceMessageListProtocol.Message m = (NoiceMessageListProtocol.Message) target;
			m.id = n.id;
			m.type = 1;
			m.author = a.id;
			m.authorName = st.displayName(a);
			m.authorURL = a.avatar;
			m.content = State.nz(n.text);
			m.imgCount = (byte) urls.length;
			m.thumbUrl = urls;
			m.imgUrl = urls;
			m.time = n.time;
		} else {
			NoiceSendedMessageProtocol.Message m = (NoiceSendedMessageProtocol.Message) target;
			m.id = n.id;
			m.type = 1;
			m.author = a.id;
			m.authorName = st.displayName(a);
			m.authorURL = a.avatar;
			m.content = State.nz(n.text);
			m.imgCount = (byte) urls.length;
			m.thumbUrl = urls;
			m.imgUrl = urls;
			m.time = n.time;
		}
	}

	/** 收件箱/发件箱分页：mode 1 新于锚点（锚点 0 为最新），mode 2 早于锚点；最新的在前 */
	private static List<Notice> noticePage(State st, User u, boolean sent, byte mode, long anchor, int count) {
		List<Notice> all = new ArrayList<Notice>();
		for (Notice n : st.notices.values()) {
			if (sent ? n.author == u.id : n.receivers.contains(u.id)) {
				all.add(n);
			}
		}
		Collections.reverse(all);
		List<Notice> out = new ArrayList<Notice>();
		int max = count <= 0 ? PAGE : count;
		for (Notice n : all) {
			boolean in = mode == 2 ? anchor == 0 || n.id < anchor : n.id > anchor;
			if (in && out.size() < max) {
				out.add(n);
			}
		}
		return out;
	}

	static AbstractProtocol inbox(State st, User u, NoiceMessageListProtocol p) {
		for (Notice n : noticePage(st, u, false, p.mode, p.msgId, p.count)) {
			NoiceMessageListProtocol.Message m = p.new Message();
			fill(st, n, m);
			p.messages.add(m);
		}
		return p;
	}

	static AbstractProtocol outbox(State st, User u, NoiceSendedMessageProtocol p) {
		for (Notice n : noticePage(st, u, true, p.mode, p.msgId, p.count)) {
			NoiceSendedMessageProtocol.Message m = p.new Message();
			fill(st, n, m);
			p.messages.add(m);
		}
		return p;
	}
}
