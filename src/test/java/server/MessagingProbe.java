/*
 * Reports what the test server holds about messages a user sent or can still see. The private last
 * helper picks a sender's final message in map iteration order. The public methods call it only
 * while holding the state's monitor.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import server.State.Msg;
import server.State.Term;

/** 测试用：读出替身服务器中与聊天消息有关的状态 */
public class MessagingProbe extends Probe {

	/** sender 发出的消息条数（含已删除的） */
	public static int sentCount(long sender) {
		synchronized (st()) {
			int n = 0;
			for (Msg m : st().msgs.values()) {
				if (m.sender == sender) {
					n++;
				}
			}
			return n;
		}
	}

	/**
	 * Returns null when the sender has sent nothing. Callers that dereference the result directly
	 * then throw NullPointerException.
	 */
	private static Msg last(long sender) {
		Msg last = null;
		for (Msg m : st().msgs.values()) {
			if (m.sender == sender) {
				last = m;
			}
		}
		return last;
	}

	/** sender 最后发出的一条："内容类型 msgtype 会话类型 接收者(升序)" */
	public static String lastSent(long sender) {
		synchronized (st()) {
			Msg m = last(sender);
			if (m == null) {
				return null;
			}
			List<Long> r = new ArrayList<Long>();
			for (Term t : m.terms) {
				r.add(t.receiver);
			}
			// Receivers are sorted, so the string does not depend on the order of the terms.
			Collections.sort(r);
			return m.contentType + " " + m.msgtype + " " + m.sessionType + " " + r;
		}
	}

	/** sender 最后发出的一条的内容（文字，或媒体的 URL） */
	public static String lastContent(long sender) {
		synchronized (st()) {
			Msg m = last(sender);
			return m == null || m.content == null ? null : new String(m.content, StandardCharsets.UTF_8);
		}
	}

	/** sender 最后发出的一条的长度字段（语音秒数） */
	public static int lastLength(long sender) {
		synchronized (st()) {
			return last(sender).length;
		}
	}

	/** sender 最后一条在 receiver 处的状态："delivered received reply" */
	public static String lastState(long sender, long receiver) {
		synchronized (st()) {
			for (Term t : last(sender).terms) {
				if (t.receiver == receiver) {
					// Each field is printed as it stands, so an unset Boolean shows as null.
					return t.delivered + " " + t.received + " " + t.reply;
				}
			}
			return null;
		}
	}

	/** userId 在服务器上仍可见的消息数（自己发的与收到的，未删除） */
	public static int visibleCount(long userId) {
		// A message a user sent to themselves counts twice: once as sender and once as receiver.
		synchronized (st()) {
			int n = 0;
			for (Msg m : st().msgs.values()) {
				if (m.sender == userId && !m.deleted) {
					n++;
				}
				for (Term t : m.terms) {
					if (t.receiver == userId && !t.deleted) {
						n++;
					}
				}
			}
			return n;
		}
	}
}
