/*
 * Stand-in for the school server, for development and tests only: the one dispatcher by command.
 * Each request frame is unpacked with its protocol class's serverUnpack, handled against State,
 * and answered with serverPack under the paired response code. Gateway, login, account, profile,
 * version and payment commands are handled here; contacts, messages and forum/notices in
 * Contacts, Messages and Forums.
 */
package server;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.ChildInfoModifySubmitProtocol;
import com.obnolio.microschool.protocol.ClientUpgradeCheckProtocol;
import com.obnolio.microschool.protocol.ContactAddConfirmProtocol;
import com.obnolio.microschool.protocol.ContactAddRequestProtocol;
import com.obnolio.microschool.protocol.ContactAliasModifyProtocol;
import com.obnolio.microschool.protocol.ContactClassParentProtocol;
import com.obnolio.microschool.protocol.ContactCustomDeleteProtocol;
import com.obnolio.microschool.protocol.ContactGroupDeleteProtocol;
import com.obnolio.microschool.protocol.ContactGroupModifyProtocol;
import com.obnolio.microschool.protocol.ContactParentProtocol;
import com.obnolio.microschool.protocol.ContactQuickGroupCreateProtocol;
import com.obnolio.microschool.protocol.ContactSchoolTeacherProtocol;
import com.obnolio.microschool.protocol.ContactSearchProtocol;
import com.obnolio.microschool.protocol.ContactSignProtocol;
import com.obnolio.microschool.protocol.ContactTeacherProtocol;
import com.obnolio.microschool.protocol.DefaultProtocol;
import com.obnolio.microschool.protocol.DeleteMessageProtocol;
import com.obnolio.microschool.protocol.DenominationProtocol;
import com.obnolio.microschool.protocol.ExpireTimeProtocol;
import com.obnolio.microschool.protocol.FeedbackProtocol;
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
import com.obnolio.microschool.protocol.GatewayLoginProtocol;
import com.obnolio.microschool.protocol.GetMessageSmartSilentProtocol;
import com.obnolio.microschool.protocol.HeartBeatProtocol;
import com.obnolio.microschool.protocol.HomePageTopicCountProtocol;
import com.obnolio.microschool.protocol.MassMessageStatusProtocol;
import com.obnolio.microschool.protocol.MessagePushedProtocol;
import com.obnolio.microschool.protocol.MessageReceivedProtocol;
import com.obnolio.microschool.protocol.NewVersionCheckProtocol;
import com.obnolio.microschool.protocol.ParentInfoModifySubmitProtocol;
import com.obnolio.microschool.protocol.PullForumNoticeProtocol;
import com.obnolio.microschool.protocol.PullMessageProtocol;
import com.obnolio.microschool.protocol.RechargeProtocol;
import com.obnolio.microschool.protocol.ReplyMessageProtocol;
import com.obnolio.microschool.protocol.SafflowerCountProtocol;
import com.obnolio.microschool.protocol.SafflowerRecordsProtocol;
import com.obnolio.microschool.protocol.SendMessageProtocol;
import com.obnolio.microschool.protocol.SetMessageSmartSilentProtocol;
import com.obnolio.microschool.protocol.SyncCloudMessageProtocol;
import com.obnolio.microschool.protocol.SyncMessageSessionProtocol;
import com.obnolio.microschool.protocol.TeachingInfoProtocol;
import com.obnolio.microschool.protocol.UserAccountProtocol;
import com.obnolio.microschool.protocol.UserActiveProtocol;
import com.obnolio.microschool.protocol.UserFavoriteProtocol;
import com.obnolio.microschool.protocol.UserInfoGetProtocol;
import com.obnolio.microschool.protocol.UserInfoUpdateNewProtocol;
import com.obnolio.microschool.protocol.UserLoginProtocol;
import com.obnolio.microschool.protocol.UserLogoutProtocol;
import com.obnolio.microschool.protocol.UserPrivacyProtocol;
import com.obnolio.microschool.protocol.UserPwdBackProtocol;
import com.obnolio.microschool.protocol.notice.MasterContactProtocol;
import com.obnolio.microschool.protocol.notice.NoiceMessageListProtocol;
import com.obnolio.microschool.protocol.notice.NoiceSendedMessageProtocol;
import com.obnolio.microschool.protocol.notice.NoticeMessagePushedProtocol;
import com.obnolio.microschool.protocol.notice.SendNoticeMessageProtocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import server.SchoolServer.Conn;
import server.State.School;
import server.State.SchoolClass;
import server.State.Teach;
import server.State.User;

public class Dispatcher {

	/** 用户登录前可用的命令 */
	private static final Set<Integer> OPEN = new HashSet<Integer>(Arrays.asList(0x0101, 0x0105, 0x1101,
			0x1103, 0x1201, 0x1247, 0x1249, 0x1251));

	private static final Random RANDOM = new Random();

	/** 一帧请求：解包、处理、应答（命令字为请求的配对应答） */
	static void handle(Conn c, byte[] data) {
		if (data == null || data.length < 10) {
			return;
		}
		int cmd = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
		AbstractProtocol p = create(cmd);
		if (p == null) {
			SchoolServer.log("未处理的命令 0x" + Integer.toHexString(cmd));
			return;
		}
		p.serverUnpack(data);
		AbstractProtocol r;
		State st = SchoolServer.state;
		synchronized (st) {
			if (!c.gateway && cmd != 0x0101 && cmd != 0x0105) {
				r = fail(p, "请先登录网关");
			} else if (c.userId < 0 && !OPEN.contains(cmd)) {
				r = fail(p, "请先登录");
			} else {
				User u = c.userId < 0 ? null : st.user(c.userId);
				try {
					r = dispatch(st, c, u, cmd, p);
				} catch (RuntimeException e) {
					e.printStackTrace();
					r = fail(p, "服务器内部错误");
				}
			}
			if (r != null) {
				r.command = (short) response(cmd);
				c.send(r);
			}
			if (cmd == 0x1101 && r != null && r.errorCode == CMD.ERROR_NONE) {
				afterLogin(st, c);
			}
		}
	}

	/** 应答命令字：0x12xx、0x51xx、0x61xx 按十进制计数（0x1209 → 0x1210），其余加一 */
	static int response(int cmd) {
		int group = cmd >> 8;
		if ((group == 0x12 || group == 0x51 || group == 0x61) && (cmd & 0xF) == 9) {
			return cmd + 7;
		}
		return cmd + 1;
	}

	static AbstractProtocol fail(AbstractProtocol p, String info) {
		return fail(p, CMD.ERROR_EXCEPTION, info);
	}

	static AbstractProtocol fail(AbstractProtocol p, short code, String info) {
		p.errorCode = code;
		p.errorInfo = info;
		return p;
	}

	private static AbstractProtocol create(int cmd) {
		switch (cmd) {
		case 0x0101: return new GatewayLoginProtocol();
		case 0x0105: return new HeartBeatProtocol();
		case 0x1101: return new UserLoginProtocol();
		case 0x1103: return new UserLogoutProtocol();
		case 0x1201: return new UserActiveProtocol();
		case 0x1203: case 0x1221: return new ContactTeacherProtocol();
		case 0x1205: return new ContactSignProtocol();
		case 0x1207: return new ContactSearchProtocol();
		case 0x1209: return new ContactAddRequestProtocol();
		case 0x1211: case 0x1223: return new ContactParentProtocol();
		case 0x1213: return new ContactAddConfirmProtocol();
		case 0x1225: return new ContactQuickGroupCreateProtocol();
		case 0x1227: return new UserFavoriteProtocol();
		case 0x1229: return new UserAccountProtocol();
		case 0x1231: return new FeedbackProtocol();
		case 0x1233: return new TeachingInfoProtocol();
		case 0x1235: return new UserPrivacyProtocol();
		case 0x1237: return new UserInfoGetProtocol();
		case 0x1239: return new ContactCustomDeleteProtocol();
		case 0x1241: return new ContactGroupDeleteProtocol();
		case 0x1245: return new ContactAliasModifyProtocol();
		case 0x1247: return new UserPwdBackProtocol();
		case 0x1249: return new ClientUpgradeCheckProtocol();
		case 0x1251: return new NewVersionCheckProtocol();
		case 0x1253: return new ChildInfoModifySubmitProtocol();
		case 0x1255: return new ContactGroupModifyProtocol();
		case 0x1259: return new HomePageTopicCountProtocol();
		case 0x1261: return new UserInfoUpdateNewProtocol();
		case 0x1263: return new ParentInfoModifySubmitProtocol();
		case 0x1267: return new ContactSchoolTeacherProtocol();
		case 0x1269: return new ContactClassParentProtocol();
		case 0x2101: return new SendMessageProtocol();
		case 0x2104: return new MessagePushedProtocol();
		case 0x2106: return new MessageReceivedProtocol();
		case 0x2107: return new PullMessageProtocol();
		case 0x210A: return new DefaultProtocol();
		case 0x210B: return new SafflowerCountProtocol();
		case 0x210D: return new SafflowerRecordsProtocol();
		case 0x2110: return new SyncMessageSessionProtocol();
		case 0x2112: case 0x2114: return new SyncCloudMessageProtocol();
		case 0x2116: return new ReplyMessageProtocol();
		case 0x2119: return new MassMessageStatusProtocol();
		case 0x211B: return new DeleteMessageProtocol();
		case 0x2122: return new GetMessageSmartSilentProtocol();
		case 0x2124: return new SetMessageSmartSilentProtocol();
		case 0x3101: return new ExpireTimeProtocol();
		case 0x3103: return new DenominationProtocol();
		case 0x3105: return new RechargeProtocol();
		case 0x4101: return new ForumListProtocol();
		case 0x4103: return new ForumBrowseProtocol();
		case 0x4105: return new ForumPublishTopicProtocol();
		case 0x4107: return new ForumPublishCommentProtocol();
		case 0x4111: return new ForumDeletePublishProtocol();
		case 0x4113: return new ForumDeleteCommentProtocol();
		case 0x4115: return new ForumHomepageProtocol();
		case 0x4117: return new ForumChangeBGImageProtocol();
		case 0x4121: return new ForumGetTopicProtocol();
		case 0x4125: return new ForumChangeHomepageBGImageProtocol();
		case 0x4129: return new ForumNoticeReceivedProtocol();
		case 0x412B: return new PullForumNoticeProtocol();
		case 0x6101: return new MasterContactProtocol();
		case 0x6103: return new SendNoticeMessageProtocol();
		case 0x6105: return new NoiceMessageListProtocol();
		case 0x6108: return new NoticeMessagePushedProtocol();
		case 0x6109: return new NoiceSendedMessageProtocol();
		default: return null;
		}
	}

	/** 按命令分派；返回 null 表示该命令没有应答 */
	private static AbstractProtocol dispatch(State st, Conn c, User u, int cmd, AbstractProtocol p) {
		switch (cmd) {
		case 0x0101: return gatewayLogin(c, (GatewayLoginProtocol) p);
		case 0x0105: c.heartbeats++; return p;
		case 0x1101: return userLogin(st, c, (UserLoginProtocol) p);
		case 0x1103: return logout(c, p);
		case 0x1201: return activate(st, (UserActiveProtocol) p);
		case 0x1203: case 0x1221: return Contacts.syncTeacher(st, u, (ContactTeacherProtocol) p);
		case 0x1211: case 0x1223: return Contacts.syncParent(st, u, (ContactParentProtocol) p);
		case 0x1205: return p;
		case 0x1207: return Contacts.search(st, u, (ContactSearchProtocol) p);
		case 0x1209: return Contacts.addRequest(st, u, (ContactAddRequestProtocol) p);
		case 0x1213: return Contacts.addConfirm(st, u, (ContactAddConfirmProtocol) p);
		case 0x1225: return Contacts.quickGroup(st, u, (ContactQuickGroupCreateProtocol) p);
		case 0x1239: return Contacts.delete(st, u, (ContactCustomDeleteProtocol) p);
		case 0x1241: return Contacts.deleteGroup(st, u, (ContactGroupDeleteProtocol) p);
		case 0x1245: return Contacts.alias(st, u, (ContactAliasModifyProtocol) p);
		case 0x1255: return Contacts.renameGroup(st, u, (ContactGroupModifyProtocol) p);
		case 0x1267: return Contacts.schoolTeachers(st, u, (ContactSchoolTeacherProtocol) p);
		case 0x1269: return Contacts.classParents(st, u, (ContactClassParentProtocol) p);
		case 0x1227: return Messages.favorite(st, u, (UserFavoriteProtocol) p);
		case 0x1229: return account(st, u, (UserAccountProtocol) p);
		case 0x1231: return request(u, p, "意见反馈：" + ((FeedbackProtocol) p).phone + " 类型"
				+ ((FeedbackProtocol) p).type + " " + ((FeedbackProtocol) p).content);
		case 0x1233: return request(u, p, "修改任教信息：类型" + ((TeachingInfoProtocol) p).type + " "
				+ ((TeachingInfoProtocol) p).contactInfo);
		case 0x1253: return request(u, p, "修改孩子信息：类型" + ((ChildInfoModifySubmitProtocol) p).type
				+ " 联系电话 " + ((ChildInfoModifySubmitProtocol) p).phoneNum);
		case 0x1235: return privacy(st, u, (UserPrivacyProtocol) p);
		case 0x1237: return userInfo(st, (UserInfoGetProtocol) p);
		case 0x1247: return pwdBack(st, (UserPwdBackProtocol) p);
		case 0x1249: return upgradeCheck(st, (ClientUpgradeCheckProtocol) p);
		case 0x1251: return versionCheck(st, (NewVersionCheckProtocol) p);
		case 0x1259: return Forums.topicCount(st, (HomePageTopicCountProtocol) p);
		case 0x1261: return updateInfo(st, u, (UserInfoUpdateNewProtocol) p);
		case 0x1263: return relation(st, u, (ParentInfoModifySubmitProtocol) p);
		case 0x2101: return Messages.send(st, c, u, (SendMessageProtocol) p);
		case 0x2104: return Messages.pushed(st, u, (MessagePushedProtocol) p);
		case 0x2106: return Messages.received(st, u, (MessageReceivedProtocol) p);
		case 0x2107: return Messages.pull(st, c, u, (PullMessageProtocol) p);
		case 0x210A: return null;
		case 0x210B: return Messages.flowerCount(st, (SafflowerCountProtocol) p);
		case 0x210D: return Messages.flowerRecords(st, (SafflowerRecordsProtocol) p);
		case 0x2110: return Messages.sessions(st, u, (SyncMessageSessionProtocol) p);
		case 0x2112: case 0x2114: return Messages.cloud(st, u, (SyncCloudMessageProtocol) p);
		case 0x2116: return Messages.reply(st, u, (ReplyMessageProtocol) p);
		case 0x2119: return Messages.status(st, u, (MassMessageStatusProtocol) p);
		case 0x211B: return Messages.delete(st, u, (DeleteMessageProtocol) p);
		case 0x2122: ((GetMessageSmartSilentProtocol) p).isSilent = u.smartSilent; return p;
		case 0x2124: u.smartSilent = ((SetMessageSmartSilentProtocol) p).isSilent; return p;
		case 0x3101: ((ExpireTimeProtocol) p).expireTime = null; return p; // 从不开通
		case 0x3103: ((DenominationProtocol) p).ids = null; return p; // 没有可选面额
		case 0x3105: return fail(p, "暂不支持充值"); // 充值永远不成功
		case 0x4101: return Forums.list(st, u, (ForumListProtocol) p);
		case 0x4103: return Forums.browse(st, u, (ForumBrowseProtocol) p);
		case 0x4105: return Forums.publish(st, u, (ForumPublishTopicProtocol) p);
		case 0x4107: return Forums.comment(st, u, (ForumPublishCommentProtocol) p);
		case 0x4111: return Forums.deleteTopic(st, u, (ForumDeletePublishProtocol) p);
		case 0x4113: return Forums.deleteComment(st, u, (ForumDeleteCommentProtocol) p);
		case 0x4115: return Forums.homepage(st, u, (ForumHomepageProtocol) p);
		case 0x4117: return Forums.forumBackground(st, u, (ForumChangeBGImageProtocol) p);
		case 0x4121: return Forums.get(st, u, (ForumGetTopicProtocol) p);
		case 0x4125: return Forums.background(st, u, (ForumChangeHomepageBGImageProtocol) p);
		case 0x4129: return Forums.noticeAck(u, (ForumNoticeReceivedProtocol) p);
		case 0x412B: return Forums.pullNotices(c, u, (PullForumNoticeProtocol) p);
		case 0x6101: return Forums.masterContacts(st, u, (MasterContactProtocol) p);
		case 0x6103: return Forums.sendNotice(st, u, (SendNoticeMessageProtocol) p);
		case 0x6105: return Forums.inbox(st, u, (NoiceMessageListProtocol) p);
		case 0x6108: u.pendingNotices.remove(((NoticeMessagePushedProtocol) p).msgId); return null;
		case 0x6109: return Forums.outbox(st, u, (NoiceSendedMessageProtocol) p);
		default: return null;
		}
	}

	// ---------- 网关与登录 ----------

	private static AbstractProtocol gatewayLogin(Conn c, GatewayLoginProtocol p) {
		c.gateway = true;
		c.sessionKey = RANDOM.nextLong() & Long.MAX_VALUE;
		p.sessionKey = c.sessionKey;
		p.userId = 0;
		return p;
	}

	/** 客户端版本号高字节：1 教师版，2 家长版；账号角色须与之相符 */
	private static String roleError(User u, int version) {
		int type = version >>> 24;
		if ((type == 1 || type == 2) && type != u.role) {
			return u.role == 1 ? "老师账号请使用教师版登录" : "家长账号请使用家长版登录";
		}
		return null;
	}

	private static AbstractProtocol userLogin(State st, Conn c, UserLoginProtocol p) {
		User u = st.user(p.userId);
		if (u == null) {
			return fail(p, "用户不存在");
		}
		if (!u.password.equals(p.password)) {
			return fail(p, "密码错误");
		}
		String err = roleError(u, p.version);
		if (err != null) {
			return fail(p, err);
		}
		Conn old = SchoolServer.online.get(u.id);
		if (old != null && old != c) {
			SchoolServer.log("用户 " + u.id + " 在另一连接登录，旧连接被踢下线");
			SchoolServer.kickOut(old);
		}
		if (c.userId >= 0 && c.userId != u.id) {
			SchoolServer.online.remove(c.userId, c);
		}
		p.exp = u.exp;
		p.level = u.level;
		p.bSynSign = false;
		p.hiden = 0;
		p.lastDeviceId = u.lastDeviceId;
		p.lastLoginTime = u.lastLogin;
		p.bSameDevice = u.lastDeviceId == null || u.lastDeviceId.equals(p.currentDeviceId);
		p.relation = u.role == 2 ? u.relation : 0;
		p.bSynContactSign = u.contactDirty;
		p.userstatus = 4; // 免费用户；VIP 从不开通
		u.lastDeviceId = p.currentDeviceId;
		u.lastLogin = new Date();
		c.userId = u.id;
		c.handed.clear();
		SchoolServer.online.put(u.id, c);
		return p;
	}

	/** 登录应答之后：补发离线期间积压的状态通知和公告 */
	private static void afterLogin(State st, Conn c) {
		User u = st.user(c.userId);
		for (byte[] b : u.pending) {
			c.ch.write(b);
		}
		u.pending.clear();
		for (Long id : u.pendingNotices) {
			Forums.pushNotice(st, u.id, st.notices.get(id));
		}
	}

	private static AbstractProtocol logout(Conn c, AbstractProtocol p) {
		if (c.userId >= 0) {
			SchoolServer.online.remove(c.userId, c);
			c.userId = -1;
		}
		return p;
	}

	/** 首次登录（激活）：手机号 + 密码 → 完整资料 */
	private static AbstractProtocol activate(State st, UserActiveProtocol p) {
		User u = st.userByPhone(p.phoneNumber);
		if (u == null) {
			return fail(p, "该手机号尚未注册");
		}
		if (!u.password.equals(p.password)) {
			return fail(p, "密码错误");
		}
		String err = roleError(u, p.version);
		if (err != null) {
			return fail(p, err);
		}
		p.userId = u.id;
		p.userName = u.name;
		p.exp = u.exp;
		p.level = u.level;
		p.sex = u.sex;
		p.signature = u.signature;
		p.avatarURL = State.nz(u.avatar);
		p.birthday = State.nz(u.birthday);
		p.role = (byte) u.role;
		if (u.role == 2 && u.child != null) {
			p.childName = u.child.name;
			p.childSex = u.child.sex;
			p.childClassInfos = new String[] { st.classInfo(u.child.classId) };
		} else if (u.role == 2) {
			p.childName = "";
		} else {
			String[][] rows = teachRows(st, u);
			p.schoolNames = rows[0];
			p.leadClassNames = rows[1];
			p.teachClassNames = rows[2];
			p.subjectNames = rows[3];
		}
		p.favoriteIDs = new long[u.folders.size()];
		p.favoriteNames = new String[u.folders.size()];
		for (int i = 0; i < u.folders.size(); i++) {
			p.favoriteIDs[i] = u.folders.get(i).id;
			p.favoriteNames[i] = u.folders.get(i).name;
		}
		School s = st.schoolOf(u);
		p.province = s == null ? "" : State.nz(s.province);
		p.isSchoolMaster = (byte) u.master;
		return p;
	}

	/** 任教信息行：学校、所带班级（班主任）、任教班级、科目 */
	static String[][] teachRows(State st, User u) {
		List<String[]> rows = new ArrayList<String[]>();
		for (Teach t : u.teach) {
			SchoolClass k = st.classes.get(t.classId);
			if (k == null) {
				continue;
			}
			School s = st.schools.get(k.schoolId);
			rows.add(new String[] { s == null ? "" : s.name, t.lead ? k.name : "", k.name, State.nz(t.subject) });
		}
		String[][] cols = new String[4][rows.size()];
		for (int i = 0; i < rows.size(); i++) {
			for (int j = 0; j < 4; j++) {
				cols[j][i] = rows.get(i)[j];
			}
		}
		return cols;
	}

	// ---------- 账号 ----------

	/** 模拟短信网关：把验证码打印到标准输出 */
	static String sendCode(String phone) {
		String code = String.format("%04d", RANDOM.nextInt(10000));
		System.out.println("[SMS] 发往 " + phone + " 的验证码：" + code);
		return code;
	}

	private static AbstractProtocol account(State st, User u, UserAccountProtocol p) {
		switch (p.operaType) {
		case 1: // 修改手机号前核对密码
			return u.password.equals(p.pwd) ? p : fail(p, "密码错误");
		case 2: { // 向新手机号发验证码
			if (p.newPhone == null || p.newPhone.isEmpty()) {
				return fail(p, "请输入手机号");
			}
			if (st.userByPhone(p.newPhone) != null) {
				return fail(p, "该手机号已被注册");
			}
			u.codes.put("phone", new String[] { p.newPhone, sendCode(p.newPhone), "0" });
			return p;
		}
		case 3: { // 校验验证码并更换手机号
			String[] code = u.codes.get("phone");
			if (code == null || !code[1].equals(p.verifyCode)) {
				return fail(p, "验证码错误");
			}
			if (st.userByPhone(code[0]) != null) {
				return fail(p, "该手机号已被注册");
			}
			u.phone = code[0];
			u.codes.remove("phone");
			p.bSuccess = true;
			SchoolServer.contactChanged(contactsOf(st, u));
			return p;
		}
		case 4: // 修改密码
			if (!u.password.equals(p.pwd)) {
				return fail(p, "原密码错误");
			}
			return setPassword(u, p, p.newPwd, p.newConfirmPwd);
		case 5: { // 找回密码：向本人手机发验证码
			if (p.newPhone != null && !p.newPhone.isEmpty() && !p.newPhone.equals(u.phone)) {
				return fail(p, "手机号与当前账号不符");
			}
			u.codes.put("pwd", new String[] { u.phone, sendCode(u.phone), "0" });
			return p;
		}
		case 6: { // 校验验证码
			String[] code = u.codes.get("pwd");
			if (code == null || !code[1].equals(p.verifyCode)) {
				return fail(p, "验证码错误");
			}
			code[2] = "1";
			return p;
		}
		case 7: { // 验证通过后设置新密码
			String[] code = u.codes.get("pwd");
			if (code == null || !"1".equals(code[2])) {
				return fail(p, "请先验证手机号");
			}
			AbstractProtocol r = setPassword(u, p, p.newPwd, p.newConfirmPwd);
			if (r.errorCode == CMD.ERROR_NONE) {
				u.codes.remove("pwd");
			}
			return r;
		}
		default:
			return fail(p, "不支持的操作");
		}
	}

	private static AbstractProtocol setPassword(User u, AbstractProtocol p, String pwd, String confirm) {
		if (pwd == null || pwd.isEmpty()) {
			return fail(p, "请输入新密码");
		}
		if (!pwd.equals(confirm)) {
			return fail(p, "两次输入的密码不一致");
		}
		u.password = pwd;
		return p;
	}

	/** 未登录时找回密码 */
	private static AbstractProtocol pwdBack(State st, UserPwdBackProtocol p) {
		User u = st.userByPhone(p.phoneNum);
		if (u == null) {
			return fail(p, "该手机号尚未注册");
		}
		String[] code = st.pwdBackCodes.get(p.phoneNum);
		switch (p.operaType) {
		case 1:
			st.pwdBackCodes.put(p.phoneNum, new String[] { sendCode(p.phoneNum), "0" });
			return p;
		case 2:
			if (code == null || !code[0].equals(p.verifyCode)) {
				return fail(p, "验证码错误");
			}
			code[1] = "1";
			return p;
		case 3: {
			if (code == null || !"1".equals(code[1])) {
				return fail(p, "请先获取并验证验证码");
			}
			AbstractProtocol r = setPassword(u, p, p.newPwd, p.newPwdConfirm);
			if (r.errorCode == CMD.ERROR_NONE) {
				st.pwdBackCodes.remove(p.phoneNum);
			}
			return r;
		}
		default:
			return fail(p, "不支持的操作");
		}
	}

	// ---------- 资料与设置 ----------

	private static AbstractProtocol request(User u, AbstractProtocol p, String text) {
		u.requests.add(text);
		SchoolServer.log("用户 " + u.id + " " + text);
		return p;
	}

	private static AbstractProtocol privacy(State st, User u, UserPrivacyProtocol p) {
		boolean phoneChanged = u.teacherPhoneShow != p.bTeacherPhoneShow;
		u.addFriendCheck = p.bAddFriendCheck;
		u.searchPhoneCheck = p.bSearchPhoneCheck;
		u.teacherPhoneShow = p.bTeacherPhoneShow;
		if (phoneChanged) {
			SchoolServer.contactChanged(contactsOf(st, u));
		}
		return p;
	}

	private static AbstractProtocol userInfo(State st, UserInfoGetProtocol p) {
		User t = st.user(p.userID);
		if (t == null) {
			return fail(p, "用户不存在");
		}
		// 家长端显示 userName + "家长"，并把 userName 存为孩子姓名
		p.userName = t.role == 2 && t.child != null ? t.child.name : t.name;
		p.avatarURL = t.avatar;
		p.homepageBackgroundURL = t.homeBg;
		p.bAddFriendCheck = t.addFriendCheck;
		p.bSearchPhoneCheck = t.searchPhoneCheck;
		p.bTeacherPhoneShow = t.teacherPhoneShow;
		p.role = (byte) t.role;
		if (t.role == 2) {
			p.state = 4;
			School s = st.schoolOf(t);
			p.ecCode = s == null ? "" : s.ecCode;
			p.childClassInfos = t.child == null ? null : new String[] { st.classInfo(t.child.classId) };
		} else {
			String[][] rows = teachRows(st, t);
			p.schoolNames = rows[0];
			p.leadClassNames = rows[1];
			p.teachClassNames = rows[2];
			p.subjectNames = rows[3];
		}
		return p;
	}

	private static AbstractProtocol updateInfo(State st, User u, UserInfoUpdateNewProtocol p) {
		switch (p.type) {
		case 1:
			if (p.content == null || p.content.length == 0) {
				return fail(p, "头像数据为空");
			}
			String name = p.filename == null ? "" : p.filename;
			u.avatar = st.storeMedia(p.content, name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "jpg");
			if (u.role == 2 && u.child != null) {
				u.child.avatar = u.avatar;
			}
			p.avatarURL = u.avatar;
			break;
		case 2:
			if (p.userName == null || p.userName.trim().isEmpty()) {
				return fail(p, "姓名不能为空");
			}
			if (u.role == 2 && u.child != null) {
				u.child.name = p.userName;
			} else {
				u.name = p.userName;
			}
			break;
		case 3:
			if (u.role == 2 && u.child != null) {
				u.child.birthday = p.birthday;
			} else {
				u.birthday = p.birthday;
			}
			break;
		case 4:
			if (u.role == 2 && u.child != null) {
				u.child.sex = p.sex;
			} else {
				u.sex = p.sex;
			}
			break;
		case 5:
			u.signature = p.signature;
			break;
		default:
			return fail(p, "不支持的修改类型");
		}
		SchoolServer.contactChanged(contactsOf(st, u));
		return p;
	}

	private static AbstractProtocol relation(State st, User u, ParentInfoModifySubmitProtocol p) {
		if (u.role != 2) {
			return fail(p, "只有家长可以修改身份");
		}
		if (p.relation < 1 || p.relation > 7) {
			return fail(p, "身份不正确");
		}
		u.relation = p.relation;
		SchoolServer.contactChanged(contactsOf(st, u));
		return p;
	}

	/** 把某人列为联系人的用户（资料变化时通知他们） */
	static long[] contactsOf(State st, User u) {
		List<Long> ids = new ArrayList<Long>();
		for (User o : st.users.values()) {
			if (o != u && Contacts.state(st, o, u) == 1) {
				ids.add(o.id);
			}
		}
		long[] arr = new long[ids.size()];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = ids.get(i);
		}
		return arr;
	}

	// ---------- 版本 ----------

	/** 数据文件 version.latest 比客户端新时才提示升级 */
	private static boolean newer(State st, String client) {
		State.VersionInfo v = st.data.version;
		if (v == null || v.latest == null || v.latest.isEmpty()) {
			return false;
		}
		String[] a = v.latest.split("\\.");
		String[] b = (client == null ? "" : client).split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? num(a[i]) : 0;
			int y = i < b.length ? num(b[i]) : 0;
			if (x != y) {
				return x > y;
			}
		}
		return false;
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s.replaceAll("[^0-9]", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static AbstractProtocol upgradeCheck(State st, ClientUpgradeCheckProtocol p) {
		p.bUpgrade = newer(st, p.vesionNum);
		if (p.bUpgrade) {
			p.upgradeType = st.data.version.type;
			p.lastVesionNum = st.data.version.latest;
			p.upgradeText = State.nz(st.data.version.text);
			p.upgradeURL = State.nz(st.url(st.data.version.url));
		}
		p.appURL = st.url(st.data.growthUrl);
		p.pxURL = st.url(st.data.trainingUrl);
		return p;
	}

	private static AbstractProtocol versionCheck(State st, NewVersionCheckProtocol p) {
		p.bUpgrade = newer(st, p.vesionNum);
		if (p.bUpgrade) {
			p.lastVesionNum = st.data.version.latest;
			p.upgradeText = State.nz(st.data.version.text);
			p.upgradeURL = State.nz(st.url(st.data.version.url));
		}
		return p;
	}
}
