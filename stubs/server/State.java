/*
 * Stand-in for the school server, for development and tests only: the in-memory state of the
 * replacement server (stubs/server). Seeded at start from one JSON data file (stubs/school.json,
 * read with gson); users, relations, groups, messages, favourites, forum, notices and flowers
 * then change as requests arrive. Nothing is written back to the file.
 */
package server;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class State {

	// ---------- 数据文件中的内容（gson 按字段名填充） ----------

	static class School {
		long id;
		String name;
		String ecCode;
		String province;
	}

	static class SchoolClass {
		long id;
		long schoolId;
		String name;
	}

	/** 老师任教的一行：班级、科目、是否班主任 */
	static class Teach {
		long classId;
		String subject;
		boolean lead;
	}

	static class Child {
		long id;
		String name;
		byte sex;
		String birthday;
		String avatar;
		long classId;
	}

	static class User {
		long id;
		String phone;
		String password;
		int role; // 1 老师 2 家长
		String name;
		byte sex;
		String birthday;
		String signature;
		String avatar;
		String homeBg;
		String honor;
		int exp;
		int level;
		int master; // 1 校长
		int relation; // 家长与孩子的关系 1..7
		Child child;
		List<Teach> teach = new ArrayList<Teach>();
		boolean addFriendCheck = true;
		boolean searchPhoneCheck = true;
		boolean teacherPhoneShow = true;

		// ---------- 运行时 ----------
		boolean smartSilent;
		String lastDeviceId;
		Date lastLogin;
		/** 通讯录在离线时有变化，下次登录时 bSynContactSign=true */
		boolean contactDirty;
		/** 对端 userId → 关系（好友状态、备注） */
		Map<Long, Rel> rels = new HashMap<Long, Rel>();
		/** 已删除、尚未通过同步告知客户端的联系人 */
		Set<Long> deletedContacts = new LinkedHashSet<Long>();
		List<Folder> folders = new ArrayList<Folder>();
		List<Flower> flowers = new ArrayList<Flower>();
		/** 离线时积压的推送帧（消息状态通知） */
		List<byte[]> pending = new ArrayList<byte[]>();
		/** 尚未确认的论坛话题通知 {forumId, topicId} */
		List<long[]> topicNotices = new ArrayList<long[]>();
		/** 尚未确认的论坛评论通知，replyID 为新评论 ID */
		List<com.obnolio.microschool.protocol.CommentNoticeContent> commentNotices =
				new ArrayList<com.obnolio.microschool.protocol.CommentNoticeContent>();
		/** 尚未确认送达的通知（公告）ID */
		Set<Long> pendingNotices = new LinkedHashSet<Long>();
		/** 已发送的验证码：用途 → {手机号, 验证码, 是否已验证} */
		Map<String, String[]> codes = new HashMap<String, String[]>();
		List<String> requests = new ArrayList<String>();
	}

	/** 论坛：每个班级一个 */
	static class Forum {
		long id;
		long classId;
		String name;
		String background;
	}

	/** 公众号：每位用户的通讯录里都有 */
	static class PubAccount {
		long id;
		String name;
		String signature;
		String avatar;
	}

	static class VersionInfo {
		String latest;
		String text;
		String url;
		/** 升级类型：1 强制升级，2 建议升级（数据文件里没有时） */
		byte type = 2;
	}

	static class Data {
		List<School> schools = new ArrayList<School>();
		List<SchoolClass> classes = new ArrayList<SchoolClass>();
		List<User> users = new ArrayList<User>();
		/** 已是好友的 userId 对 */
		List<long[]> friends = new ArrayList<long[]>();
		List<Forum> forums = new ArrayList<Forum>();
		List<PubAccount> pubAccounts = new ArrayList<PubAccount>();
		VersionInfo version;
		String host;
		String growthUrl;
		String trainingUrl;
		Map<String, String> ad;
		List<Map<String, String>> apps = new ArrayList<Map<String, String>>();
		Map<String, String> pages = new LinkedHashMap<String, String>();
	}

	// ---------- 运行时对象 ----------

	static class Rel {
		/** 本方视角：-1 无，0 对方请求待我确认，1 好友，2 我的请求待对方确认 */
		int state = -1;
		String alias;
		String verify;
	}

	static class Group {
		long id;
		String name;
		long owner;
		Set<Long> members = new LinkedHashSet<Long>();
	}

	/** 发出的一条消息（originate） */
	static class Msg {
		long id;
		long sender;
		byte sessionType;
		long sessionId;
		int contentType;
		int length;
		byte[] content;
		Date date;
		int msgtype;
		boolean deleted;
		List<Term> terms = new ArrayList<Term>();
	}

	/** 消息在一个接收者处的副本（terminate） */
	static class Term {
		long id;
		Msg msg;
		long receiver;
		long sessionId;
		boolean delivered;
		boolean received;
		boolean deleted;
		Boolean reply;
		String replyContent;
	}

	static class Flower {
		String content;
		Date date;
	}

	static class Folder {
		long id;
		String name;
		boolean preset;
		/** 消息 ID → 身份（0 我发出的 originate，1 我收到的 terminate） */
		Map<Long, Byte> items = new LinkedHashMap<Long, Byte>();
	}

	static class Topic {
		long id;
		long forumId;
		byte type;
		long author;
		String content;
		List<String> images = new ArrayList<String>();
		Date time;
		boolean deleted;
		List<Comment> comments = new ArrayList<Comment>();
	}

	static class Comment {
		long id;
		Topic topic;
		long author;
		long replyId;
		long replier;
		String content;
		Date time;
		boolean deleted;
	}

	static class Notice {
		long id;
		long author;
		String text;
		List<String> images = new ArrayList<String>();
		Date time;
		Set<Long> receivers = new LinkedHashSet<Long>();
	}

	// ---------- 状态 ----------

	final Data data;
	final String base;
	final Map<Long, User> users = new LinkedHashMap<Long, User>();
	final Map<Long, School> schools = new LinkedHashMap<Long, School>();
	final Map<Long, SchoolClass> classes = new LinkedHashMap<Long, SchoolClass>();
	final Map<Long, Forum> forums = new LinkedHashMap<Long, Forum>();
	final Map<Long, Group> groups = new LinkedHashMap<Long, Group>();
	final Map<Long, Msg> msgs = new LinkedHashMap<Long, Msg>();
	final Map<Long, Term> terms = new LinkedHashMap<Long, Term>();
	final Map<String, Long> personSessions = new HashMap<String, Long>();
	final Map<Long, Topic> topics = new LinkedHashMap<Long, Topic>();
	final Map<Long, Comment> comments = new LinkedHashMap<Long, Comment>();
	final Map<Long, Notice> notices = new LinkedHashMap<Long, Notice>();
	/** 忘记密码（未登录）流程：手机号 → {验证码, 是否已验证} */
	final Map<String, String[]> pwdBackCodes = new HashMap<String, String[]>();
	/** 上传的图片、语音、头像：文件名 → 字节，由 HTTP 端提供 */
	final Map<String, byte[]> media = new ConcurrentHashMap<String, byte[]>();
	private long nextId;
	private long nextSession = 1;

	/**
	 * @param base 本服务器 HTTP 端的地址（如 http://school.example:8080），交给客户端的 URL 以它开头
	 */
	State(File file, int httpPort) throws IOException {
		Reader in = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8);
		try {
			data = new Gson().fromJson(in, Data.class);
		} finally {
			in.close();
		}
		String host = data.host == null ? "school.example" : data.host;
		base = "http://" + host + (httpPort == 80 ? "" : ":" + httpPort);
		long max = 0;
		for (School s : data.schools) {
			schools.put(s.id, s);
			max = Math.max(max, s.id);
		}
		for (SchoolClass c : data.classes) {
			classes.put(c.id, c);
			max = Math.max(max, c.id);
		}
		for (Forum f : data.forums) {
			forums.put(f.id, f);
			max = Math.max(max, f.id);
		}
		for (User u : data.users) {
			users.put(u.id, u);
			max = Math.max(max, u.id);
			if (u.child != null) {
				max = Math.max(max, u.child.id);
			}
		}
		// 数据文件中的 ID 之后开始分配，保证不冲突；会话 ID 由客户端当 int 用
		nextId = (max / 1000 + 1) * 1000 + 100000;
		for (long[] pair : data.friends) {
			rel(users.get(pair[0]), pair[1]).state = 1;
			rel(users.get(pair[1]), pair[0]).state = 1;
		}
		for (User u : data.users) {
			Folder f = new Folder();
			f.id = nextId();
			f.name = "我的收藏";
			f.preset = true;
			u.folders.add(f);
		}
	}

	long nextId() {
		return nextId++;
	}

	/** 展开数据文件里的 {base} */
	String url(String s) {
		return s == null ? null : s.replace("{base}", base);
	}

	User user(long id) {
		return users.get(id);
	}

	User userByPhone(String phone) {
		for (User u : users.values()) {
			if (u.phone != null && u.phone.equals(phone)) {
				return u;
			}
		}
		return null;
	}

	Rel rel(User u, long peer) {
		Rel r = u.rels.get(peer);
		if (r == null) {
			r = new Rel();
			u.rels.put(peer, r);
		}
		return r;
	}

	/** 老师任教的班级，家长为孩子所在班级 */
	List<SchoolClass> classesOf(User u) {
		List<SchoolClass> list = new ArrayList<SchoolClass>();
		if (u.role == 1) {
			for (Teach t : u.teach) {
				SchoolClass c = classes.get(t.classId);
				if (c != null && !list.contains(c)) {
					list.add(c);
				}
			}
		} else if (u.child != null && classes.get(u.child.classId) != null) {
			list.add(classes.get(u.child.classId));
		}
		return list;
	}

	List<School> schoolsOf(User u) {
		List<School> list = new ArrayList<School>();
		for (SchoolClass c : classesOf(u)) {
			School s = schools.get(c.schoolId);
			if (s != null && !list.contains(s)) {
				list.add(s);
			}
		}
		return list;
	}

	List<User> teachersOf(long classId) {
		List<User> list = new ArrayList<User>();
		for (User u : users.values()) {
			if (Contacts.teaches(u, classId)) {
				list.add(u);
			}
		}
		return list;
	}

	List<User> parentsOf(long classId) {
		List<User> list = new ArrayList<User>();
		for (User u : users.values()) {
			if (u.role == 2 && u.child != null && u.child.classId == classId) {
				list.add(u);
			}
		}
		return list;
	}

	List<User> teachersOfSchool(long schoolId) {
		List<User> list = new ArrayList<User>();
		for (User u : users.values()) {
			if (u.role == 1) {
				for (SchoolClass c : classesOf(u)) {
					if (c.schoolId == schoolId) {
						list.add(u);
						break;
					}
				}
			}
		}
		return list;
	}

	/** 班级成员：老师和家长 */
	Set<Long> classMembers(long classId) {
		Set<Long> ids = new LinkedHashSet<Long>();
		for (User u : teachersOf(classId)) {
			ids.add(u.id);
		}
		for (User u : parentsOf(classId)) {
			ids.add(u.id);
		}
		return ids;
	}

	/** "学校-班级"，客户端按 '-' 分两行显示 */
	String classInfo(long classId) {
		SchoolClass c = classes.get(classId);
		if (c == null) {
			return "";
		}
		School s = schools.get(c.schoolId);
		return (s == null ? "" : s.name + "-") + c.name;
	}

	School schoolOf(User u) {
		List<School> list = schoolsOf(u);
		return list.isEmpty() ? null : list.get(0);
	}

	/** 论坛中的角色：0 非成员，1 成员，2 管理员（班主任） */
	int forumRole(Forum f, User u) {
		if (u.role == 1) {
			for (Teach t : u.teach) {
				if (t.classId == f.classId) {
					return t.lead ? 2 : 1;
				}
			}
			return 0;
		}
		return u.child != null && u.child.classId == f.classId ? 1 : 0;
	}

	List<User> forumMembers(Forum f) {
		List<User> list = new ArrayList<User>();
		for (User u : users.values()) {
			if (forumRole(f, u) > 0) {
				list.add(u);
			}
		}
		return list;
	}

	/** 两人之间的个人会话 ID */
	long personSession(long a, long b) {
		String key = Math.min(a, b) + ":" + Math.max(a, b);
		Long id = personSessions.get(key);
		if (id == null) {
			id = nextSession++;
			personSessions.put(key, id);
		}
		return id;
	}

	/** 保存上传的字节，返回 HTTP 端提供它的 URL */
	String storeMedia(byte[] bytes, String suffix) {
		String ext = suffix == null || suffix.isEmpty() ? "bin" : suffix.replaceAll("[^A-Za-z0-9]", "");
		String name = nextId() + "." + ext;
		media.put(name, bytes == null ? new byte[0] : bytes);
		return base + "/media/" + name;
	}

	/** 显示名：家长显示为"孩子名+家长" */
	String displayName(User u) {
		if (u.role == 2 && u.child != null) {
			return u.child.name + "家长";
		}
		return u.name;
	}

	/** 联系人默认备注：老师为姓名，家长为"孩子名+称谓" */
	String defaultAlias(User u) {
		if (u.role == 2 && u.child != null) {
			String[] words = { "家长", "爸爸", "妈妈", "爷爷", "奶奶", "外公", "外婆", "家长" };
			int r = u.relation >= 1 && u.relation <= 7 ? u.relation : 0;
			return u.child.name + words[r];
		}
		return u.name;
	}

	static String nz(String s) {
		return s == null ? "" : s;
	}
}
