/*
 * Inspects messages, per-receiver delivery terms and groups on the test server, and seeds extra
 * parents and a teacher who belongs to no class. Message bodies are stored as bytes and decoded as
 * UTF-8 by text. All public methods hold the state's monitor.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import server.State.Child;
import server.State.Group;
import server.State.Msg;
import server.State.Term;
import server.State.User;

/** 测试用：读出替身服务器中与单条消息操作、群发状态、会话详情有关的状态 */
public class MessageActionsProbe extends Probe {

	private static String text(Msg m) {
		// Null content reads as an empty string, so the list methods never add null.
		return m.content == null ? "" : new String(m.content, StandardCharsets.UTF_8);
	}

	/** sender 发出的、未删除的消息正文（图片为 URL），按发送顺序 */
	public static List<String> sent(long sender) {
		synchronized (st()) {
			List<String> out = new ArrayList<String>();
			for (Msg m : st().msgs.values()) {
				if (m.sender == sender && !m.deleted) {
					out.add(text(m));
				}
			}
			return out;
		}
	}

	/** receiver 收到的、未删除的消息正文，按发送顺序 */
	public static List<String> received(long receiver) {
		synchronized (st()) {
			List<String> out = new ArrayList<String>();
			for (Term t : st().terms.values()) {
				if (t.receiver == receiver && !t.deleted) {
					out.add(text(t.msg));
				}
			}
			return out;
		}
	}

	/** receiver 对正文为 text 的消息的回复内容；未回复为 null */
	public static String replyOf(long receiver, String text) {
		synchronized (st()) {
			for (Term t : st().terms.values()) {
				// Boolean.TRUE.equals treats a null reply as not replied. The first matching term
				// wins.
				if (t.receiver == receiver && text.equals(text(t.msg)) && Boolean.TRUE.equals(t.reply)) {
					return t.replyContent;
				}
			}
			return null;
		}
	}

	/** 给班级再加 n 位家长（孩子在该班），ID 从 firstId 起（登录前调用，不推送） */
	public static void addParents(long classId, long firstId, int n) {
		synchronized (st()) {
			for (int i = 0; i < n; i++) {
				// Parent i gets id firstId+i, a phone of 1390000 followed by 1000+i, and a child
				// id of firstId+1000+i. For example, firstId 500 and i 2 give user 502, phone
				// 13900001002 and child 1502.
				User u = addUser(firstId + i, "1390000" + (1000 + i), 2, "家长" + (i + 1));
				u.relation = 1;
				u.child = new Child();
				u.child.id = firstId + 1000 + i;
				u.child.name = "学生" + (i + 1);
				u.child.birthday = "2014-01-01";
				u.child.classId = classId;
			}
		}
	}

	/** 加一位不在任何班级任教的老师（不是谁的联系人），头像为 png */
	public static void addStranger(long id, String phone, String name, byte[] png) {
		synchronized (st()) {
			// Adds the stranger with user type 1, the type used for teachers, while the parents
			// above use type 2.
			addUser(id, phone, 1, name).avatar = st().storeMedia(png, "png");
		}
	}

	/** 名为 name 的群组的成员数；没有为 -1 */
	public static int groupSize(String name) {
		synchronized (st()) {
			for (Group g : st().groups.values()) {
				// Returns the size of the first group with this name in map order.
				if (g.name.equals(name)) {
					return g.members.size();
				}
			}
			return -1;
		}
	}
}
