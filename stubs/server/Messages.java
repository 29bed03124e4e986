/*
 * Stand-in for the school server, for development and tests only: chat messages (send, push,
 * pull, delivered/received/replied states, mass status, delete, sessions, cloud history), flowers
 * and favourites. A sent message is one originate record plus one terminate copy per receiver;
 * originate and terminate ids come from one counter.
 */
package server;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.DeleteMessageProtocol;
import com.obnolio.microschool.protocol.MassMessageStatusProtocol;
import com.obnolio.microschool.protocol.MessageContent;
import com.obnolio.microschool.protocol.MessagePushedProtocol;
import com.obnolio.microschool.protocol.MessageReceivedProtocol;
import com.obnolio.microschool.protocol.MessageStatus;
import com.obnolio.microschool.protocol.NoticeMessageReceivedProtocol;
import com.obnolio.microschool.protocol.NoticeMessageRepliedProtocol;
import com.obnolio.microschool.protocol.NoticeMessageSentProtocol;
import com.obnolio.microschool.protocol.PullMessageProtocol;
import com.obnolio.microschool.protocol.PushMessageProtocol;
import com.obnolio.microschool.protocol.ReplyMessageProtocol;
import com.obnolio.microschool.protocol.SafflowerCountProtocol;
import com.obnolio.microschool.protocol.SafflowerRecordsProtocol;
import com.obnolio.microschool.protocol.SendMessageProtocol;
import com.obnolio.microschool.protocol.SessionPair;
import com.obnolio.microschool.protocol.SyncCloudMessageProtocol;
import com.obnolio.microschool.protocol.SyncMessageSessionProtocol;
import com.obnolio.microschool.protocol.UserFavoriteProtocol;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import server.SchoolServer.Conn;
import server.State.Flower;
import server.State.Folder;
import server.State.Group;
import server.State.Msg;
import server.State.SchoolClass;
import server.State.Term;
import server.State.User;

public class Messages {

	// ---------- 发送 ----------

	/** 0x2101：接收者类型 1 班级、2 群组、0 个人；媒体存下后以 URL 转发 */
	static AbstractProtocol send(State st, Conn c, User u, SendMessageProtocol p) {
		List<Long> wanted = new ArrayList<Long>();
		if (p.receiverIDs != null) {
			for (long id : p.receiverIDs) {
				wanted.add(id);
			}
		}
		Set<Long> receivers = new LinkedHashSet<Long>();
		byte sessionType;
		long sessionId = 0;
		if (p.receiverType == 1 || p.receiverType == 2) {
			// 客户端把班级/群组 ID 作为唯一的接收者发来；否则取包含全部接收者的那个班级或群组
			Set<Long> members = null;
			for (SchoolClass k : p.receiverType == 1 ? st.classesOf(u) : new ArrayList<SchoolClass>()) {
				Set<Long> m = st.classMembers(k.id);
				if (wanted.contains(k.id) || m.containsAll(wanted)) {
					members = m;
					sessionId = k.id;
					break;
				}
			}
			for (Group g : p.receiverType == 2 ? st.groups.values() : new ArrayList<Group>()) {
				if (g.members.contains(u.id) && (wanted.contains(g.id) || g.members.containsAll(wanted))) {
					members = g.members;
					sessionId = g.id;
					break;
				}
			}
			if (members == null) {
				return Dispatcher.fail(p, CMD.ERROR_INVALID_RECEIVER, "接收者无效");
			}
			receivers.addAll(wanted.isEmpty() || wanted.contains(sessionId) ? members : wanted);
			receivers.remove(u.id);
			sessionType = p.receiverType;
		} else {
			for (Long id : wanted) {
				User t = st.user(id);
				if (t != null && Contacts.state(st, u, t) == 1) {
					receivers.add(id);
				}
			}
			sessionType = 0;
		}
		if (receivers.isEmpty()) {
			return Dispatcher.fail(p, CMD.ERROR_INVALID_RECEIVER, "接收者无效");
		}

		Msg m = new Msg();
		m.sender = u.id;
		m.sessionType = sessionType;
		m.contentType = p.contentType;
		m.length = p.length;
		m.msgtype = p.msgtype;
		m.date = new Date();
		if (p.contentType == 2 || p.contentType == 4) {
			if (p.content == null || p.content.length == 0) {
				return Dispatcher.fail(p, "文件为空，发送失败");
			}
			String url = st.storeMedia(p.content, p.suffix);
			// 图片为"预览#原图"，这里两者相同
			m.content = (p.contentType == 2 ? url + "#" + url : url).getBytes(StandardCharsets.UTF_8);
		} else {
			m.content = p.content;
		}
		m.id = st.nextId();
		st.msgs.put(m.id, m);
		p.terminateMessageIDs = new LinkedHashMap<Long, Long>();
		for (Long r : receivers) {
			Term t = new Term();
			t.id = st.nextId();
			t.msg = m;
			t.receiver = r;
			t.sessionId = sessionType == 0 ? st.personSession(u.id, r) : sessionId;
			t.reply = m.msgtype == 1 ? Boolean.FALSE : null;
			m.terms.add(t);
			st.terms.put(t.id, t);
			p.terminateMessageIDs.put(r, t.id);
			User ru = st.user(r);
			if (m.contentType == 8 && ru.role == 2) {
				Flower f = new Flower();
				f.content = m.content == null ? "" : new String(m.content, StandardCharsets.UTF_8);
				f.date = m.date;
				ru.flowers.add(f);
			}
		}
		m.sessionId = sessionType == 0 ? m.terms.get(0).sessionId : sessionId;
		p.originateMessageID = m.id;
		p.sessionType = m.sessionType;
		p.sessionID = m.sessionId;
		p.recvTime = m.date;
		for (Term t : m.terms) {
			Conn rc = SchoolServer.online.get(t.receiver);
			if (rc != null) {
				PushMessageProtocol push = new PushMessageProtocol();
				push.receiver = t.receiver;
				push.messages = new MessageContent[] { content(st, t) };
				push.command = 0x2103;
				rc.handed.add(t.id);
				rc.send(push);
			}
		}
		return p;
	}

	/** 接收者看到的消息 */
	static MessageContent content(State st, Term t) {
		MessageContent mc = own(t.msg);
		mc.messageID = t.id;
		mc.sessionID = t.sessionId;
		mc.reply = t.reply;
		mc.silent = st.user(t.receiver).smartSilent;
		return mc;
	}

	/** 发送者看到的自己的消息（云端历史） */
	static MessageContent own(Msg m) {
		MessageContent mc = new MessageContent();
		mc.messageID = m.id;
		mc.sender = m.sender;
		mc.sessionType = m.sessionType;
		mc.sessionID = m.sessionId;
		mc.contentType = m.contentType;
		mc.length = m.length;
		mc.date = m.date;
		mc.content = m.content;
		return mc;
	}

	// ---------- 状态 ----------

	/** 0x2104：已送达 → 发送者收到 0x2105 */
	static AbstractProtocol pushed(State st, User u, MessagePushedProtocol p) {
		Term t = st.terms.get(p.terminateID);
		if (t != null && t.receiver == u.id && !t.delivered) {
			t.delivered = true;
			NoticeMessageSentProtocol n = new NoticeMessageSentProtocol();
			n.terminateID = t.id;
			n.sendTime = new Date();
			SchoolServer.pushOrQueue(t.msg.sender, 0x2105, n);
		}
		return null;
	}

	/** 0x2106：已接收 → 发送者收到 0x2109 */
	static AbstractProtocol received(State st, User u, MessageReceivedProtocol p) {
		Term t = st.terms.get(p.terminateID);
		if (t != null && t.receiver == u.id && !t.received) {
			t.delivered = true;
			t.received = true;
			NoticeMessageReceivedProtocol n = new NoticeMessageReceivedProtocol();
			n.terminateID = t.id;
			n.receiveTime = new Date();
			SchoolServer.pushOrQueue(t.msg.sender, 0x2109, n);
		}
		return null;
	}

	/** 0x2107：拉取未送达的消息 */
	static AbstractProtocol pull(State st, Conn c, User u, PullMessageProtocol p) {
		List<Term> list = new ArrayList<Term>();
		for (Term t : st.terms.values()) {
			if (t.receiver == u.id && !t.delivered && !t.deleted && !c.handed.contains(t.id)) {
				list.add(t);
			}
		}
		int n = Math.min(list.size(), p.count <= 0 ? 10 : p.count);
		p.messages = new MessageContent[n];
		for (int i = 0; i < n; i++) {
			p.messages[i] = content(st, list.get(i));
			c.handed.add(list.get(i).id);
		}
		p.remain = list.size() - n;
		return p;
	}

	/** 0x2116：回复（回执） → 发送者收到 0x2118 */
	static AbstractProtocol reply(State st, User u, ReplyMessageProtocol p) {
		Term t = st.terms.get(p.messageID);
		if (t == null || t.receiver != u.id) {
			return Dispatcher.fail(p, "消息不存在");
		}
		String content = p.content;
		if (content != null && content.length() > 255) {
			content = content.substring(0, 255);
		}
		t.reply = Boolean.TRUE;
		t.replyContent = content == null || content.isEmpty() ? null : content;
		NoticeMessageRepliedProtocol n = new NoticeMessageRepliedProtocol();
		n.messageID = t.id;
		n.content = t.replyContent;
		SchoolServer.pushOrQueue(t.msg.sender, 0x2118, n);
		return p;
	}

	/** 0x2119：群发消息各接收者的状态 */
	static AbstractProtocol status(State st, User u, MassMessageStatusProtocol p) {
		Msg m = st.msgs.get(p.messageID);
		if (m == null || m.sender != u.id) {
			return Dispatcher.fail(p, "消息不存在");
		}
		p.status = new MessageStatus[m.terms.size()];
		for (int i = 0; i < m.terms.size(); i++) {
			Term t = m.terms.get(i);
			MessageStatus s = new MessageStatus();
			s.messageID = t.id;
			s.receiver = t.receiver;
			s.isReceived = t.received;
			s.isReply = t.reply;
			s.content = t.replyContent;
			p.status[i] = s;
		}
		return p;
	}

	/** 0x211B：删除（0 成功，2 不存在，3 已删除，4 非本人） */
	static AbstractProtocol delete(State st, User u, DeleteMessageProtocol p) {
		p.originateResults = new LinkedHashMap<Long, Byte>();
		if (p.originateMessageIDs != null) {
			for (long id : p.originateMessageIDs) {
				Msg m = st.msgs.get(id);
				byte r = (byte) (m == null ? 2 : m.sender != u.id ? 4 : m.deleted ? 3 : 0);
				if (r == 0) {
					m.deleted = true;
				}
				p.originateResults.put(id, r);
			}
		}
		p.terminateResults = new LinkedHashMap<Long, Byte>();
		if (p.terminateMessageIDs != null) {
			for (long id : p.terminateMessageIDs) {
				Term t = st.terms.get(id);
				byte r = (byte) (t == null ? 2 : t.receiver != u.id ? 4 : t.deleted ? 3 : 0);
				if (r == 0) {
					t.deleted = true;
				}
				p.terminateResults.put(id, r);
			}
		}
		p.sessionResults = new LinkedHashMap<SessionPair, Byte>();
		if (p.sessions != null) {
			for (SessionPair sp : p.sessions) {
				List<Object> list = visible(st, u, sp.sessionType, sp.sessionID);
				for (Object o : list) {
					if (o instanceof Msg) {
						((Msg) o).deleted = true;
					} else {
						((Term) o).deleted = true;
					}
				}
				p.sessionResults.put(sp, (byte) (list.isEmpty() ? 2 : 0));
			}
		}
		return p;
	}

	// ---------- 会话与云端历史 ----------

	/** u 在某会话中可见的消息：自己发的 Msg 与收到的 Term */
	private static List<Object> visible(State st, User u, byte type, long sessionId) {
		List<Object> list = new ArrayList<Object>();
		for (Msg m : st.msgs.values()) {
			if (m.sessionType != type) {
				continue;
			}
			if (m.sender == u.id && !m.deleted && m.sessionId == sessionId) {
				list.add(m);
			}
			for (Term t : m.terms) {
				if (t.receiver == u.id && !t.deleted && t.sessionId == sessionId) {
					list.add(t);
				}
			}
		}
		return list;
	}

	private static Date dateOf(Object o) {
		return o instanceof Msg ? ((Msg) o).date : ((Term) o).msg.date;
	}

	/** 0x2110：会话列表，每项 [会话 ID, 对方 userId | 班级 ID | 群组 ID] */
	static AbstractProtocol sessions(State st, User u, SyncMessageSessionProtocol p) {
		Map<String, long[]> found = new LinkedHashMap<String, long[]>();
		for (Msg m : st.msgs.values()) {
			if (m.sender == u.id && !m.deleted) {
				long peer = m.sessionType == 0 ? m.terms.get(0).receiver : m.sessionId;
				found.put(m.sessionType + ":" + m.sessionId, new long[] { m.sessionType, m.sessionId, peer });
			}
			for (Term t : m.terms) {
				if (t.receiver == u.id && !t.deleted) {
					long peer = m.sessionType == 0 ? m.sender : t.sessionId;
					found.put(m.sessionType + ":" + t.sessionId, new long[] { m.sessionType, t.sessionId, peer });
				}
			}
		}
		p.personSessions = new ArrayList<long[]>();
		p.classSessions = new ArrayList<long[]>();
		p.groupSessions = new ArrayList<long[]>();
		for (long[] s : found.values()) {
			long[] pair = { s[1], s[2] };
			(s[0] == 0 ? p.personSessions : s[0] == 1 ? p.classSessions : p.groupSessions).add(pair);
		}
		return p;
	}

	/** 0x2112 / 0x2114：某会话中早于（或晚于）date 的至多 length 条消息，按时间升序 */
	static AbstractProtocol cloud(State st, User u, SyncCloudMessageProtocol p) {
		List<Object> list = visible(st, u, p.sessionType, p.sessionIndex);
		final boolean asc = p.isAscending;
		List<Object> picked = new ArrayList<Object>();
		for (Object o : list) {
			Date d = dateOf(o);
			if (p.date == null || (asc ? d.after(p.date) : d.before(p.date))) {
				picked.add(o);
			}
		}
		Collections.sort(picked, new Comparator<Object>() {
			public int compare(Object a, Object b) {
				int r = dateOf(a).compareTo(dateOf(b));
				return asc ? r : -r;
			}
		});
		int n = Math.min(picked.size(), p.length <= 0 ? 10 : p.length);
		picked = new ArrayList<Object>(picked.subList(0, n));
		Collections.sort(picked, new Comparator<Object>() {
			public int compare(Object a, Object b) {
				return dateOf(a).compareTo(dateOf(b));
			}
		});
		p.messages = new MessageContent[n];
		for (int i = 0; i < n; i++) {
			Object o = picked.get(i);
			p.messages[i] = o instanceof Msg ? own((Msg) o) : content(st, (Term) o);
		}
		return p;
	}

	// ---------- 小红花 ----------

	static AbstractProtocol flowerCount(State st, SafflowerCountProtocol p) {
		User t = st.user(p.parentID);
		p.totalCount = t == null ? 0 : t.flowers.size();
		return p;
	}

	/** 0x210D：小红花记录，最新的在前 */
	static AbstractProtocol flowerRecords(State st, SafflowerRecordsProtocol p) {
		User t = st.user(p.parentID);
		List<SafflowerRecordsProtocol.SafflowerRecord> list = new ArrayList<SafflowerRecordsProtocol.SafflowerRecord>();
		if (t != null) {
			int len = p.length <= 0 ? 10 : p.length;
			for (int i = t.flowers.size() - 1 - Math.max(0, p.position); i >= 0 && list.size() < len; i--) {
				SafflowerRecordsProtocol.SafflowerRecord r = p.new SafflowerRecord();
				r.content = t.flowers.get(i).content;
				r.date = t.flowers.get(i).date;
				list.add(r);
			}
		}
		p.records = list.toArray(new SafflowerRecordsProtocol.SafflowerRecord[list.size()]);
		return p;
	}

	// ---------- 收藏夹 ----------

	private static Folder folder(User u, long id) {
		for (Folder f : u.folders) {
			if (f.id == id) {
				return f;
			}
		}
		return null;
	}

	/** 0x1227：按 operaType 1 列表、2 完整同步、3 新建、4 改名、5 删除、6 收藏、7 取消、8 移动 */
	static AbstractProtocol favorite(State st, User u, UserFavoriteProtocol p) {
		switch (p.operaType) {
		case 1: {
			int n = u.folders.size();
			p.favoriteIDs = new long[n];
			p.messageIDs = new long[n][];
			for (int i = 0; i < n; i++) {
				Folder f = u.folders.get(i);
				p.favoriteIDs[i] = f.id;
				p.messageIDs[i] = new long[f.items.size()];
				int j = 0;
				for (Long id : f.items.keySet()) {
					p.messageIDs[i][j++] = id;
				}
			}
			return p;
		}
		case 2:
			fillFolders(st, u, p);
			return p;
		case 3: {
			if (p.favoriteName == null || p.favoriteName.trim().isEmpty()) {
				return Dispatcher.fail(p, "收藏夹名称不能为空");
			}
			for (Folder f : u.folders) {
				if (f.name.equals(p.favoriteName)) {
					return Dispatcher.fail(p, "收藏夹已存在");
				}
			}
			Folder f = new Folder();
			f.id = st.nextId();
			f.name = p.favoriteName;
			u.folders.add(f);
			p.favoriteID = f.id;
			return p;
		}
		case 4: {
			Folder f = folder(u, p.favoriteID);
			if (f == null) {
				return Dispatcher.fail(p, "收藏夹不存在");
			}
			if (p.favoriteName == null || p.favoriteName.trim().isEmpty()) {
				return Dispatcher.fail(p, "收藏夹名称不能为空");
			}
			f.name = p.favoriteName;
			return p;
		}
		case 5: {
			Folder f = folder(u, p.favoriteID);
			if (f == null) {
				return Dispatcher.fail(p, "收藏夹不存在");
			}
			u.folders.remove(f);
			return p;
		}
		case 6: {
			Folder f = folder(u, p.favoriteID);
			if (f == null) {
				return Dispatcher.fail(p, "收藏夹不存在");
			}
			Msg m = st.msgs.get(p.messageID);
			Term t = st.terms.get(p.messageID);
			byte identity;
			if (m != null && m.sender == u.id) {
				identity = 0;
			} else if (t != null && t.receiver == u.id) {
				identity = 1;
			} else {
				return Dispatcher.fail(p, "消息不存在");
			}
			f.items.put(p.messageID, identity);
			return p;
		}
		case 7: {
			Folder f = folder(u, p.favoriteID);
			if (f == null) {
				return Dispatcher.fail(p, "收藏夹不存在");
			}
			if (p.messageDelIDs != null) {
				for (long id : p.messageDelIDs) {
					f.items.remove(id);
				}
			}
			return p;
		}
		case 8: {
			Folder src = folder(u, p.srcFavoriteID);
			Folder dest = folder(u, p.destFavoriteID);
			if (src == null || dest == null) {
				return Dispatcher.fail(p, "收藏夹不存在");
			}
			if (p.messageReAllotIDs != null) {
				for (long id : p.messageReAllotIDs) {
					Byte identity = src.items.remove(id);
					if (identity != null) {
						dest.items.put(id, identity);
					}
				}
			}
			return p;
		}
		default:
			return Dispatcher.fail(p, "不支持的操作");
		}
	}

	/** operaType 2：全部收藏夹及其中消息的完整内容 */
	private static void fillFolders(State st, User u, UserFavoriteProtocol p) {
		int n = u.folders.size();
		p.favoriteIDs = new long[n];
		p.favoriteNames = new String[n];
		p.favoritePreset = new byte[n];
		p.messageIDs = new long[n][];
		p.messageUserIdentitys = new byte[n][];
		p.contactUserIDs = new long[n][];
		p.contactUserAvatarURLs = new String[n][];
		p.contactUserAlias = new String[n][];
		p.types = new byte[n][];
		p.contentLengths = new int[n][];
		p.dateTimes = new Date[n][];
		p.contents = new byte[n][][];
		for (int i = 0; i < n; i++) {
			Folder f = u.folders.get(i);
			p.favoriteIDs[i] = f.id;
			p.favoriteNames[i] = f.name;
			p.favoritePreset[i] = (byte) (f.preset ? 1 : 0);
			List<Long> ids = new ArrayList<Long>();
			for (Map.Entry<Long, Byte> e : f.items.entrySet()) {
				if ((e.getValue() == 0 ? st.msgs.get(e.getKey()) : st.terms.get(e.getKey())) != null) {
					ids.add(e.getKey());
				}
			}
			int k = ids.size();
			p.messageIDs[i] = new long[k];
			p.messageUserIdentitys[i] = new byte[k];
			p.contactUserIDs[i] = new long[k];
			p.contactUserAvatarURLs[i] = new String[k];
			p.contactUserAlias[i] = new String[k];
			p.types[i] = new byte[k];
			p.contentLengths[i] = new int[k];
			p.dateTimes[i] = new Date[k];
			p.contents[i] = new byte[k][];
			for (int j = 0; j < k; j++) {
				long id = ids.get(j);
				byte identity = f.items.get(id);
				Msg m = identity == 0 ? st.msgs.get(id) : st.terms.get(id).msg;
				// 相关联系人：我发给一个人的为接收者，收到的为发送者，群发为 0
				long peer = identity == 1 ? m.sender : m.terms.size() == 1 ? m.terms.get(0).receiver : 0;
				User pu = st.user(peer);
				p.messageIDs[i][j] = id;
				p.messageUserIdentitys[i][j] = identity;
				p.contactUserIDs[i][j] = peer;
				p.contactUserAvatarURLs[i][j] = pu == null ? "" : State.nz(pu.avatar);
				p.contactUserAlias[i][j] = pu == null ? "" : Contacts.alias(st, u, pu);
				p.types[i][j] = (byte) m.contentType;
				p.contentLengths[i][j] = m.length;
				p.dateTimes[i][j] = m.date;
				p.contents[i][j] = m.content;
			}
		}
	}
}
