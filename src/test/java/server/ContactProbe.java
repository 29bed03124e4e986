/*
 * Reads and seeds contact-related server state for tests: friendship relations, aliases, verify
 * texts, extra parents, classes, groups and flowers. None of these changes is pushed to clients
 * except through push, which asks SchoolServer to notify one user.
 */
package server;

import server.State.Group;
import server.State.Rel;
import server.State.User;

/** 测试用：读出、预置替身服务器中与通讯录有关的状态 */
public class ContactProbe extends Probe {

	/** userId 看 peerId 的好友状态：-1 无，0 待我确认，1 好友，2 待对方确认 */
	public static int friendState(long userId, long peerId) {
		// Computes the answer with Contacts.state over both user objects, rather than reading a
		// stored field.
		return Contacts.state(st(), st().user(userId), st().user(peerId));
	}

	/** userId 给 peerId 设的备注，没有为 null */
	public static String alias(long userId, long peerId) {
		Rel r = st().user(userId).rels.get(peerId);
		return r == null ? null : r.alias;
	}

	/** userId 收到 peerId 的好友请求时的验证信息 */
	public static String verify(long userId, long peerId) {
		Rel r = st().user(userId).rels.get(peerId);
		return r == null ? null : r.verify;
	}

	/** 同一个孩子再加一位家长（不推送） */
	public static void addParent(long id, String phone, String name, int relation, long siblingParentId) {
		// The new parent is added with user type 2 and shares the sibling parent's child object,
		// so both parents refer to the same child.
		User u = addUser(id, phone, 2, name);
		u.relation = relation;
		u.child = st().user(siblingParentId).child;
	}

	/** 老师新任教一个还没有学生的班级（不推送） */
	public static void teachEmptyClass(long teacherId, long classId, String name) {
		synchronized (st()) {
			State.SchoolClass c = new State.SchoolClass();
			c.id = classId;
			// The new class takes the school of the first class the map yields, so at least one
			// class must already exist.
			c.schoolId = st().classes.values().iterator().next().schoolId;
			c.name = name;
			st().classes.put(classId, c);
			State.Teach t = new State.Teach();
			t.classId = classId;
			t.subject = "美术";
			st().user(teacherId).teach.add(t);
		}
	}

	/** 两人直接成为好友（不推送） */
	public static void friends(long a, long b) {
		// Friendship is stored on each side's own relation, so both relations are set to 1.
		st().rel(st().user(a), b).state = 1;
		st().rel(st().user(b), a).state = 1;
	}

	/** from 向 to 发出好友请求（不推送） */
	public static void request(long from, long to, String verify) {
		// The sender's side becomes 2 and the receiver's side becomes 0 with the verify text,
		// matching the codes listed on friendState.
		st().rel(st().user(from), to).state = 2;
		Rel r = st().rel(st().user(to), from);
		r.state = 0;
		r.verify = verify;
	}

	/** 建一个自定义群组，返回群组 ID */
	public static long group(String name, long owner, long... members) {
		Group g = new Group();
		// Group ids come from the state's shared nextId counter. The owner is added as a member
		// before the listed members.
		g.id = st().nextId();
		g.name = name;
		g.owner = owner;
		g.members.add(owner);
		for (long m : members) {
			g.members.add(m);
		}
		st().groups.put(g.id, g);
		return g.id;
	}

	public static boolean groupExists(long id) {
		return st().groups.containsKey(id);
	}

	/** 服务器把通讯录变化推送给 userId（0x1265） */
	public static void push(long userId) {
		SchoolServer.contactChanged(userId);
	}

	/** 给家长 parentId 的孩子记一朵小红花 */
	public static void flower(long parentId, String content) {
		State.Flower f = new State.Flower();
		f.content = content;
		f.date = new java.util.Date();
		st().user(parentId).flowers.add(f);
	}
}
