/*
 * Stand-in for the school server, for development and tests only: contacts. Class relations give
 * preset contacts (teacher ↔ parents of the class, teachers sharing a class); friend requests,
 * confirmations, deletions, aliases and quick groups change the relations, and every change is
 * pushed to the users concerned as 0x1265.
 */
package server;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.ContactAddConfirmProtocol;
import com.obnolio.microschool.protocol.ContactAddRequestProtocol;
import com.obnolio.microschool.protocol.ContactAliasModifyProtocol;
import com.obnolio.microschool.protocol.ContactClassInfo;
import com.obnolio.microschool.protocol.ContactClassParentProtocol;
import com.obnolio.microschool.protocol.ContactCustomDeleteProtocol;
import com.obnolio.microschool.protocol.ContactGroupDeleteProtocol;
import com.obnolio.microschool.protocol.ContactGroupModifyProtocol;
import com.obnolio.microschool.protocol.ContactParentInfo;
import com.obnolio.microschool.protocol.ContactParentProtocol;
import com.obnolio.microschool.protocol.ContactQuickGroupCreateProtocol;
import com.obnolio.microschool.protocol.ContactSchoolTeacher;
import com.obnolio.microschool.protocol.ContactSchoolTeacherProtocol;
import com.obnolio.microschool.protocol.ContactSearchProtocol;
import com.obnolio.microschool.protocol.ContactTeacherProtocol;
import com.obnolio.microschool.protocol.SchoolInfo;
import com.obnolio.xiaoxuntong.bj.util.Util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.State.Group;
import server.State.Rel;
import server.State.School;
import server.State.SchoolClass;
import server.State.Teach;
import server.State.User;

public class Contacts {

	static boolean teaches(User t, long classId) {
		if (t.role != 1) {
			return false;
		}
		for (Teach k : t.teach) {
			if (k.classId == classId) {
				return true;
			}
		}
		return false;
	}

	/** 预置联系人：老师与本班家长、同班老师；家长与孩子班级的老师 */
	static boolean preset(State st, User u, User peer) {
		if (u == peer) {
			return false;
		}
		for (SchoolClass k : st.classesOf(u)) {
			if (teaches(peer, k.id)) {
				return true;
			}
			if (u.role == 1 && peer.role == 2 && peer.child != null && peer.child.classId == k.id) {
				return true;
			}
		}
		return false;
	}

	/** u 看 peer 的好友状态：-1 不是联系人，0 对方请求待我确认，1 联系人，2 我的请求待对方确认 */
	static int state(State st, User u, User peer) {
		if (preset(st, u, peer)) {
			return 1;
		}
		Rel r = u.rels.get(peer.id);
		return r == null ? -1 : r.state;
	}

	/** 同校、同班列表中的状态：0 待我验证，1 已添加，3 等待对方验证，4 可加为好友 */
	static byte listState(State st, User u, User peer) {
		int s = state(st, u, peer);
		return (byte) (s == 1 ? 1 : s == 0 ? 0 : s == 2 ? 3 : 4);
	}

	/** 通讯录里的人：联系人和待我确认的请求；我的请求等对方确认时 (2) 对方还不在我的通讯录里 */
	static List<User> contacts(State st, User u) {
		List<User> list = new ArrayList<User>();
		for (User o : st.users.values()) {
			int s = state(st, u, o);
			if (o != u && (s == 0 || s == 1)) {
				list.add(o);
			}
		}
		return list;
	}

	static String alias(State st, User u, User peer) {
		Rel r = u.rels.get(peer.id);
		return r != null && r.alias != null && !r.alias.isEmpty() ? r.alias : st.defaultAlias(peer);
	}

	// ---------- 通讯录同步 ----------

	/** 0x1203 / 0x1221：老师通讯录（班级、群组、老师、家长） */
	static AbstractProtocol syncTeacher(State st, User u, ContactTeacherProtocol p) {
		fill(st, u, p);
		return p;
	}

	/** 0x1211 / 0x1223：家长通讯录，字段与老师通讯录同名，按名复制 */
	static AbstractProtocol syncParent(State st, User u, ContactParentProtocol p) {
		ContactTeacherProtocol t = new ContactTeacherProtocol();
		fill(st, u, t);
		try {
			for (Field f : ContactParentProtocol.class.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()) && f.getType().isArray()) {
					f.set(p, ContactTeacherProtocol.class.getField(f.getName()).get(t));
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return p;
	}

	private static void fill(State st, User u, ContactTeacherProtocol p) {
		List<SchoolClass> ks = u.role == 1 ? st.classesOf(u) : new ArrayList<SchoolClass>();
		p.classIDs = new long[ks.size()];
		p.classTypes = new byte[ks.size()];
		p.classNames = new String[ks.size()];
		p.classUserIDs = new long[ks.size()][];
		for (int i = 0; i < ks.size(); i++) {
			p.classIDs[i] = ks.get(i).id;
			p.classTypes[i] = 0x34;
			p.classNames[i] = ks.get(i).name;
			List<User> parents = st.parentsOf(ks.get(i).id);
			p.classUserIDs[i] = new long[parents.size()];
			for (int j = 0; j < parents.size(); j++) {
				p.classUserIDs[i][j] = parents.get(j).id;
			}
		}
		List<Group> gs = new ArrayList<Group>();
		for (Group g : st.groups.values()) {
			if (g.members.contains(u.id)) {
				gs.add(g);
			}
		}
		p.groupIDs = new long[gs.size()];
		p.groupTypes = new byte[gs.size()];
		p.groupNames = new String[gs.size()];
		p.groupUserIDs = new long[gs.size()][];
		for (int i = 0; i < gs.size(); i++) {
			Group g = gs.get(i);
			p.groupIDs[i] = g.id;
			p.groupTypes[i] = 0x33;
			p.groupNames[i] = g.name;
			p.groupUserIDs[i] = new long[g.members.size()];
			int j = 0;
			for (Long m : g.members) {
				p.groupUserIDs[i][j++] = m;
			}
		}

		List<User> teachers = new ArrayList<User>();
		List<User> parents = new ArrayList<User>();
		for (User o : contacts(st, u)) {
			(o.role == 1 ? teachers : parents).add(o);
			u.deletedContacts.remove(o.id);
		}
		int n = teachers.size();
		p.teacherTypes = new byte[n];
		p.teacherContactIDs = new long[n];
		p.teacherIDs = new long[n];
		p.teacherAvatarURLs = new String[n];
		p.teacherNames = new String[n];
		p.teacherSexs = new byte[n];
		p.teacherBirthdays = new String[n];
		p.teacherLevels = new int[n];
		p.teacherSignatures = new String[n];
		p.teacherAliases = new String[n];
		p.teacherAliasesPY = new String[n];
		p.teacherFriendState = new byte[n];
		p.teacherPreset = new byte[n];
		p.teacherVerifyText = new String[n];
		p.teacherPhones = new String[n];
		p.teacherVisibles = new boolean[n];
		p.teacherHonorInfos = new String[n];
		p.teacherClassInfos = new String[n][];
		for (int i = 0; i < n; i++) {
			User t = teachers.get(i);
			Rel r = u.rels.get(t.id);
			p.teacherTypes[i] = 1;
			p.teacherContactIDs[i] = t.id; // 关系 ID 即对方 userId
			p.teacherIDs[i] = t.id;
			p.teacherAvatarURLs[i] = State.nz(t.avatar);
			p.teacherNames[i] = t.name;
			p.teacherSexs[i] = t.sex;
			p.teacherBirthdays[i] = State.nz(t.birthday);
			p.teacherLevels[i] = t.level;
			p.teacherSignatures[i] = State.nz(t.signature);
			p.teacherAliases[i] = alias(st, u, t);
			p.teacherAliasesPY[i] = Util.cn2Spell(p.teacherAliases[i]);
			p.teacherFriendState[i] = (byte) state(st, u, t);
			p.teacherPreset[i] = (byte) (preset(st, u, t) ? 1 : 0);
			p.teacherVerifyText[i] = r == null ? "" : State.nz(r.verify);
			p.teacherPhones[i] = t.teacherPhoneShow ? State.nz(t.phone) : "";
			p.teacherVisibles[i] = true;
			p.teacherHonorInfos[i] = State.nz(t.honor);
			List<String> infos = new ArrayList<String>();
			for (Teach k : t.teach) {
				SchoolClass c = st.classes.get(k.classId);
				if (c != null) {
					infos.add(c.name + " " + State.nz(k.subject));
				}
			}
			p.teacherClassInfos[i] = infos.toArray(new String[infos.size()]);
		}

		n = parents.size();
		p.parentTypes = new byte[n];
		p.parentStates = new byte[n];
		p.parentContactIDs = new long[n];
		p.parentIDs = new long[n];
		p.parentAvatarURLs = new String[n];
		p.parentNames = new String[n];
		p.parentSexs = new byte[n];
		p.parentBirthdays = new String[n];
		p.parentLevels = new int[n];
		p.parentSignatures = new String[n];
		p.childSignatures = new String[n];
		p.parentAliases = new String[n];
		p.parentAliasesPY = new String[n];
		p.parentFriendState = new byte[n];
		p.parentPreset = new byte[n];
		p.parentVerifyText = new String[n];
		p.parentPhones = new String[n];
		p.childAvatarURLs = new String[n];
		p.childVisibles = new boolean[n];
		p.childIDs = new long[n];
		p.childNames = new String[n];
		p.childSexs = new byte[n];
		p.childBirthdays = new String[n];
		p.childClassInfos = new String[n][];
		for (int i = 0; i < n; i++) {
			User m = parents.get(i);
			Rel r = u.rels.get(m.id);
			p.parentTypes[i] = 2;
			p.parentStates[i] = 4; // 免费用户
			p.parentContactIDs[i] = m.id;
			p.parentIDs[i] = m.id;
			p.parentAvatarURLs[i] = State.nz(m.avatar);
			p.parentNames[i] = m.name;
			p.parentSexs[i] = m.sex;
			p.parentBirthdays[i] = State.nz(m.birthday);
			p.parentLevels[i] = m.level;
			p.parentSignatures[i] = State.nz(m.signature);
			p.childSignatures[i] = State.nz(m.signature);
			p.parentAliases[i] = alias(st, u, m);
			p.parentAliasesPY[i] = Util.cn2Spell(p.parentAliases[i]);
			p.parentFriendState[i] = (byte) state(st, u, m);
			p.parentPreset[i] = (byte) (preset(st, u, m) ? 1 : 0);
			p.parentVerifyText[i] = r == null ? "" : State.nz(r.verify);
			p.parentPhones[i] = State.nz(m.phone);
			p.childVisibles[i] = m.child != null;
			if (m.child != null) {
				p.childAvatarURLs[i] = State.nz(m.child.avatar != null ? m.child.avatar : m.avatar);
				p.childIDs[i] = m.child.id;
				p.childNames[i] = m.child.name;
				p.childSexs[i] = m.child.sex;
				p.childBirthdays[i] = State.nz(m.child.birthday);
				p.childClassInfos[i] = new String[] { st.classInfo(m.child.classId) };
			} else {
				p.childAvatarURLs[i] = State.nz(m.avatar);
				p.childNames[i] = "";
				p.childBirthdays[i] = "";
			}
		}

		List<State.PubAccount> pubs = st.data.pubAccounts;
		n = pubs.size();
		p.pubAccountTypes = new byte[n];
		p.pubAccountContactIDs = new long[n];
		p.pubAccountIDs = new long[n];
		p.pubAccountNames = new String[n];
		p.pubAccountNamesPY = new String[n];
		p.pubAccountSignatures = new String[n];
		p.pubAccountAvatarURLs = new String[n];
		p.pubAccountVisibles = new boolean[n];
		p.pubAccountPreset = new byte[n];
		for (int i = 0; i < n; i++) {
			State.PubAccount a = pubs.get(i);
			p.pubAccountTypes[i] = 4;
			p.pubAccountContactIDs[i] = a.id;
			p.pubAccountIDs[i] = a.id;
			p.pubAccountNames[i] = a.name;
			p.pubAccountNamesPY[i] = Util.cn2Spell(a.name);
			p.pubAccountSignatures[i] = State.nz(a.signature);
			p.pubAccountAvatarURLs[i] = State.nz(st.url(a.avatar));
			p.pubAccountVisibles[i] = true;
			p.pubAccountPreset[i] = 1;
		}

		p.delContactIds = new long[u.deletedContacts.size()];
		int i = 0;
		for (Long id : u.deletedContacts) {
			p.delContactIds[i++] = id;
		}
		u.deletedContacts.clear();
		u.contactDirty = false;
	}

	// ---------- 添加、确认、删除、备注 ----------

	static AbstractProtocol search(State st, User u, ContactSearchProtocol p) {
		User t = st.userByPhone(p.search == null ? "" : p.search.trim());
		if (t == u) {
			return Dispatcher.fail(p, "不能添加自己为好友");
		}
		if (t == null || !t.searchPhoneCheck) {
			return Dispatcher.fail(p, "没有找到该用户");
		}
		p.guest = t.id;
		p.avatarURL = State.nz(t.avatar);
		p.userName = st.displayName(t);
		p.sex = t.sex;
		p.role = (byte) t.role;
		p.signature = State.nz(t.signature);
		p.bExist = state(st, u, t) == 1;
		p.bAddFriendCheck = t.addFriendCheck;
		return p;
	}

	static AbstractProtocol addRequest(State st, User u, ContactAddRequestProtocol p) {
		User t = st.user(p.guest);
		if (t == null) {
			return Dispatcher.fail(p, "用户不存在");
		}
		if (t == u) {
			return Dispatcher.fail(p, "不能添加自己为好友");
		}
		int s = state(st, u, t);
		if (s == 1) {
			return Dispatcher.fail(p, "对方已经是您的联系人");
		}
		if (s == 0 || !t.addFriendCheck) {
			// 对方已向我请求，或对方不需要验证：直接成为好友
			st.rel(u, t.id).state = 1;
			st.rel(t, u.id).state = 1;
		} else {
			st.rel(u, t.id).state = 2;
			Rel theirs = st.rel(t, u.id);
			theirs.state = 0;
			theirs.verify = p.verifyStr;
		}
		SchoolServer.contactChanged(u.id, t.id);
		return p;
	}

	static AbstractProtocol addConfirm(State st, User u, ContactAddConfirmProtocol p) {
		User t = st.user(p.contactId);
		if (t == null || state(st, u, t) != 0) {
			return Dispatcher.fail(p, "没有该好友请求");
		}
		st.rel(u, t.id).state = 1;
		st.rel(t, u.id).state = 1;
		SchoolServer.contactChanged(u.id, t.id);
		return p;
	}

	static AbstractProtocol delete(State st, User u, ContactCustomDeleteProtocol p) {
		User t = st.user(p.contactId);
		if (t == null || state(st, u, t) < 0) {
			return Dispatcher.fail(p, "该联系人不存在");
		}
		if (preset(st, u, t)) {
			return Dispatcher.fail(p, "班级联系人不能删除");
		}
		u.rels.remove(t.id);
		t.rels.remove(u.id);
		u.deletedContacts.add(t.id);
		t.deletedContacts.add(u.id);
		SchoolServer.contactChanged(t.id);
		return p;
	}

	static AbstractProtocol alias(State st, User u, ContactAliasModifyProtocol p) {
		User t = st.user(p.contactId);
		if (t == null || state(st, u, t) < 0) {
			return Dispatcher.fail(p, "该联系人不存在");
		}
		st.rel(u, t.id).alias = p.alias;
		p.alias = alias(st, u, t);
		p.aliasPY = Util.cn2Spell(p.alias);
		return p;
	}

	// ---------- 群组 ----------

	static AbstractProtocol quickGroup(State st, User u, ContactQuickGroupCreateProtocol p) {
		Group g = new Group();
		g.owner = u.id;
		g.members.add(u.id);
		List<String> names = new ArrayList<String>();
		if (p.contactIds != null) {
			for (long id : p.contactIds) {
				User t = st.user(id);
				if (t != null && state(st, u, t) == 1 && g.members.add(id)) {
					names.add(alias(st, u, t));
				}
			}
		}
		if (g.members.size() < 2) {
			return Dispatcher.fail(p, "请选择群组成员");
		}
		g.id = st.nextId();
		if (p.groupName == null || p.groupName.trim().isEmpty()) {
			StringBuilder sb = new StringBuilder(st.displayName(u));
			for (int i = 0; i < names.size() && i < 3; i++) {
				sb.append('、').append(names.get(i));
			}
			g.name = sb.toString();
		} else {
			g.name = p.groupName;
		}
		st.groups.put(g.id, g);
		p.groupId = g.id;
		// 建群者由回复得知新群（客户端自己写入本地），推送只发给其他成员
		SchoolServer.contactChanged(Arrays.copyOfRange(ids(g), 1, g.members.size()));
		return p;
	}

	static AbstractProtocol deleteGroup(State st, User u, ContactGroupDeleteProtocol p) {
		Group g = st.groups.get(p.groupId);
		if (g == null || !g.members.contains(u.id)) {
			return Dispatcher.fail(p, "群组不存在");
		}
		long[] before = ids(g);
		if (g.owner == u.id) {
			st.groups.remove(g.id); // 群主删除：解散
		} else {
			g.members.remove(u.id); // 成员删除：退出
		}
		SchoolServer.contactChanged(before);
		return p;
	}

	static AbstractProtocol renameGroup(State st, User u, ContactGroupModifyProtocol p) {
		Group g = st.groups.get(p.groupId);
		if (g == null || !g.members.contains(u.id)) {
			return Dispatcher.fail(p, "群组不存在");
		}
		if (p.groupName == null || p.groupName.trim().isEmpty()) {
			return Dispatcher.fail(p, "群组名称不能为空");
		}
		g.name = p.groupName;
		SchoolServer.contactChanged(ids(g));
		return p;
	}

	private static long[] ids(Group g) {
		long[] ids = new long[g.members.size()];
		int i = 0;
		for (Long m : g.members) {
			ids[i++] = m;
		}
		return ids;
	}

	// ---------- 同校老师、同班家长 ----------

	static AbstractProtocol schoolTeachers(State st, User u, ContactSchoolTeacherProtocol p) {
		if (p.schoolId == 0) {
			for (School s : st.schoolsOf(u)) {
				SchoolInfo info = new SchoolInfo();
				info.schoolId = s.id;
				info.schoolName = s.name;
				p.schoolinfos.add(info);
			}
			return p;
		}
		if (!st.schoolsOf(u).contains(st.schools.get(p.schoolId))) {
			return Dispatcher.fail(p, "您不属于该学校");
		}
		for (User t : st.teachersOfSchool(p.schoolId)) {
			if (t == u) {
				continue;
			}
			ContactSchoolTeacher c = new ContactSchoolTeacher();
			c.userId = t.id;
			c.username = t.name;
			c.mobile = t.teacherPhoneShow ? t.phone : "";
			c.sex = t.sex;
			c.avatarURL = t.avatar;
			c.pingyin = Util.cn2Spell(t.name);
			c.friendstate = listState(st, u, t);
			c.friendCheckFlag = t.addFriendCheck;
			c.phoneShowFlag = t.teacherPhoneShow;
			c.schoolId = p.schoolId;
			c.contactid = t.id;
			p.teachers.add(c);
		}
		return p;
	}

	static AbstractProtocol classParents(State st, User u, ContactClassParentProtocol p) {
		List<SchoolClass> mine = st.classesOf(u);
		if (p.classId == 0) {
			for (SchoolClass k : mine) {
				ContactClassInfo info = new ContactClassInfo();
				info.classID = k.id;
				info.className = k.name;
				p.classes.add(info);
			}
			return p;
		}
		if (!mine.contains(st.classes.get(p.classId))) {
			return Dispatcher.fail(p, "您不属于该班级");
		}
		for (User m : st.parentsOf(p.classId)) {
			if (m == u) {
				continue;
			}
			ContactParentInfo c = new ContactParentInfo();
			c.parentID = m.id;
			c.parentAvatarURL = m.avatar;
			c.parentName = st.displayName(m);
			c.parentSex = m.sex;
			c.parentPhone = m.phone;
			c.pingyin = Util.cn2Spell(c.parentName);
			c.parentFriendState = listState(st, u, m);
			c.friendCheckFlag = m.addFriendCheck;
			c.contactid = m.id;
			p.parents.add(c);
		}
		return p;
	}
}
