/*
 * Collects the numeric codes shared by the protocol classes, grouped by feature: user roles and
 * states, contact and favorite sync, message states, types and sessions, forum browsing, and
 * account operations. Interface fields are implicitly public static final and the nested enum is
 * implicitly static, so callers use IConstant.NAME. Groups reuse small numbers, for example
 * USER_ROLE_ADMIN is 0 but FORUM_ROLE_ADMIN is 2, so a value only has meaning within its own
 * group. The FORUM_* codes match protocol fields: BROWSE with ForumHomepageProtocol.mode, OPER
 * with Topic.oper and Comment.oper, TOPICTYPE with ForumPublishTopicProtocol.type, ROLE with
 * Forum.role.
 */
package com.obnolio.microschool.protocol;

/**
 * 常量定义
 */
public interface IConstant {

	/**
	 * 通讯协议版本
	 */
	static final double VERSION = 1.0;

	/**
	 * 设备性别。男
	 */
	static final byte SEX_MALE = 1;
	/**
	 * 设备性别。女
	 */
	static final byte SEX_FEMALE = 2;

	/**
	 * CHILD_MODIFY_SUBMIT_* number the child attributes a modification submits, from name through
	 * other, as bytes 1 to 6 with no zero code.
	 */
	static final byte CHILD_MODIFY_SUBMIT_NAME = 1;
	static final byte CHILD_MODIFY_SUBMIT_SEX = 2;
	static final byte CHILD_MODIFY_SUBMIT_AGE = 3;
	static final byte CHILD_MODIFY_SUBMIT_SCHOOL = 4;
	static final byte CHILD_MODIFY_SUBMIT_CLASS = 5;
	static final byte CHILD_MODIFY_SUBMIT_OTHER = 6;

	/**
	 * 收费。
	 */
	static final byte USER_STATE_CHARGE = 0;
	/**
	 * 免费厂家。
	 */
	static final byte USER_STATE_FREE = 4;

	/**
	 * 激活开关信息。关。
	 */
	static final int ACTIVE_OFF = 0;
	/**
	 * 激活开关信息。开。
	 */
	static final int ACTIVE_ON = 1;

	/**
	 * 用户类型。管理员。
	 */
	static final int USER_ROLE_ADMIN = 0;
	/**
	 * 用户类型。老师。
	 */
	static final int USER_ROLE_TEACHER = 1;
	/**
	 * 用户类型。家长。
	 */
	static final int USER_ROLE_PARENT = 2;
	/**
	 * 用户类型。子女。
	 */
	static final int USER_ROLE_CHILDREN = 3;
	/**
	 * 用户类型。 公众账号。
	 */
	static final int USER_ROLE_PUBACCOUNT = 4;

	/**
	 * 普通用户默认未删除
	 */
	static final int USER_DELETE_FLAG = 0;
	/**
	 * 普通用户
	 */
	static final int USER_TYPE = 2;
	/**
	 * 班级类型
	 */
	static final int CLASS_TYPE = 1;

	/**
	 * 父子关系类型枚举
	 */
	enum PARENT_RELATION_TYPE {
		/**
		 * Each relation carries an explicit byte code from 1 to 7 in value, which is not its
		 * ordinal: FATHER has ordinal 0 but value 1, so code that puts a relation on the wire has
		 * to use value, not ordinal().
		 */
		FATHER((byte) 1), MOTHER((byte) 2), GRANFATHER((byte) 3), GRANDMOTHER(
				(byte) 4), GRANDPA((byte) 5), GRANDMA((byte) 6), OTHERRELATIVE(
				(byte) 7);

		PARENT_RELATION_TYPE(byte vl) {
			this.value = vl;
		}

		/**
		 * Set once per constant by the constructor from the byte given in its declaration.
		 */
		public byte value;
	}

	/**
	 * 课程信息。按班级。
	 */
	static final byte TEACHINGINFO_TYPE_CLASS = 0;
	/**
	 * 课程信息。按科目。
	 */
	static final byte TEACHINGINFO_TYPE_SUBJECT = 1;
	/**
	 * 课程信息。按学校。
	 */
	static final byte TEACHINGINFO_SCHOOL = 2;

	/**
	 * 付费渠道。
	 */
	static final byte RECHARGECHANNEL_FREETRIAL = 0;
	/**
	 * 付费渠道。
	 */
	static final byte RECHARGECHANNEL_CONTACTS = 2;

	/**
	 * 卡卷类型。
	 */
	static final byte CARDPROVIDER_CHINAMOBILE = 0;
	/**
	 * 卡卷类型。
	 */
	static final byte CARDPROVIDER_CHINAUNICOM = 1;
	/**
	 * 卡卷类型。
	 */
	static final byte CARDPROVIDER_CHINATELECOM = 2;

	/**
	 * 卡卷类型掩码。
	 */
	static final byte CARDPROVIDER_MASK_CHINAMOBILE = 1; // (1<<0)
	/**
	 * 卡卷类型掩码。
	 */
	static final byte CARDPROVIDER_MASK_CHINAUNICOM = 2; // (1<<1)
	/**
	 * 卡卷类型掩码。
	 */
	static final byte CARDPROVIDER_MASK_CHINATELECOM = 4; // (1<<2)

	/**
	 * 充值渠道。
	 */
	static final byte RECHARGECHANNEL_OVERALL = 1;
	/**
	 * 充值渠道。神州付。
	 */
	static final byte RECHARGECHANNEL_SHENZHOUFU = 3;

	/**
	 * 群组类型。班级
	 */
	static final int GROUP_TYPE_CLASS = 0;

	/**
	 * 群组类型。小组
	 */
	static final int GROUP_TYPE_GROUP = 1;
	/**
	 * 群组类型。自定义
	 */
	static final int GROUP_TYPE_CUSTOM = 2;

	/**
	 * 学校联系人教职工类型
	 */
	static final int CONTACT_SCHOOL_TEACHER_TYPE = 1;
	/**
	 * 班级联系人老师类型
	 */
	static final int CONTACT_CLASS_TYPE = 2;
	/**
	 * 老师联系人小组类型
	 */
	static final int CONTACT_TEACHER_GROUP_TYPE = 3;
	/**
	 * 学生联系人自定义类型
	 */
	static final int CONTACT_STUDNET_GROUP_TYPE = 4;

	/**
	 * 操作状态新增
	 */
	static final int CONTACT_OPERASTATE_ADD = 0;
	/**
	 * 操作状态修改
	 */
	static final int CONTACT_OPERASTATE_UPDATE = 1;
	/**
	 * 操作状态删除
	 */
	static final int CONTACT_OPERASTATE_DELETE = 2;

	/**
	 * 好友状态;非好友
	 */
	static final int CONTACT_FRIENDSTATE_NO = 0;
	/**
	 * 好友状态;同意成为好友
	 */
	static final int CONTACT_FRIENDSTATE_YES = 1;
	/**
	 * 好友状态;待对方回复
	 */
	static final int CONTACT_FRIENDSTATE_RES = 2;
	/**
	 * 好友状态;待我回复
	 */
	static final int CONTACT_FRIENDSTATE_NEW = 3;
	/**
	 * 好友状态;我的好友;
	 */
	static final int CONTACT_FRIEND_NO = 4;

	/**
	 * 是否已同步到手机通讯录中;否
	 */
	static final int CONTACT_SYNSTATE_NO = 0;
	/**
	 * 是否已同步到手机通讯录中;是
	 */
	static final int CONTACT_SYNSTATE_YES = 1;

	/**
	 * 是否是预置联系人;否
	 */
	static final int CONTACT_PRESET_NO = 0;
	/**
	 * 是否是预置联系人;是
	 */
	static final int CONTACT_PRESET_YES = 1;

	/**
	 * 短信类型
	 */
	static final int SEND_SMS_TYPE = 1;

	/**
	 * 个人信息更新。头像更新。
	 */
	static final int USER_INFO_UPDATE_AVATAR = 1;
	/**
	 * 个人信息更新。名字更新。
	 */
	static final int USER_INFO_UPDATE_NAME = 2;
	/**
	 * 个人信息更新。出生日期更新。
	 */
	static final int USER_INFO_UPDATE_BIRTHDAY = 3;
	/**
	 * 个人信息更新。性别更新。
	 */
	static final int USER_INFO_UPDATE_SEX = 4;
	/**
	 * 个人信息更新。个性签名更新。
	 */
	static final int USER_INFO_UPDATE_SIGNATURE = 5;

	/**
	 * 用户动作标记类型.激活
	 */
	static final int MARK_USER_ACTIVE = 5;
	/**
	 * 用户动作标记类型.登录
	 */
	static final int MARK_USER_LOGIN = 6;
	
	/**
	 * 用户动作标记类型.老师发话题
	 */
	static final int MARK_TEACHER_PUBILSH_TOPIC = 8;
	/**
	 * 用户动作标记类型.家长发话题
	 */
	static final int MARK_PARENT_PUBLISH_TOPIC = 11;
	/**
	 * 用户动作标记类型.用户添加好友
	 */
	static final int MARK_USER_ADD_POST = 9;
	/**
	 * 用户动作标记类型.用户接收好友
	 */
	static final int MARK_USER_RECV_POST = 10;
	/**
	 * 用户动作标记类型.建议反馈
	 */
	static final int MARK_USER_FEEDBACK = 11;

	/**
	 * 用户动作标记类型.消息发送
	 */
	static final int MARK_USER_SEND_MSG = 7;

	/**
	 * 版本升级-强制升级
	 */
	static final byte VERSION_UPGRADE_TYPE_FORCE = 1;
	/**
	 * 版本升级-建议升级
	 */
	static final byte VERSION_UPGRADE_TYPE_ADVICE = 2;

	/**
	 * 老师
	 */
	static final int USER_STATUS_NOTOPERATE = 0;
	/**
	 * 已经订制了一个班级
	 */
	static final int USER_STATUS_ORDER = 1;
	/**
	 * 没有订制班级
	 */
	static final int USER_STATUS_NOTORDERC = 2;

	/**
	 * Int code 2 for sending a message, distinct from SEND_SMS_TYPE, which is 1.
	 */
	static final int SEND_MSG_TYPE = 2;

 
	
	/**
	 * MYACCOUNT_OPERA_* number the account operations 1 to 7: 1 to 3 are the phone-change steps
	 * (enter password, get verify code, modify), 4 changes the password, and 5 to 7 are the
	 * password-recovery steps (get code, check code, modify).
	 */
	static final byte MYACCOUNT_OPERA_PHONE_MODIFY_INPUT_PWD = 1;

	static final byte MYACCOUNT_OPERA_PHONE_MODIFY_GET_VERIFYCODE = 2;

	static final byte MYACCOUNT_OPERA_PHONE_MODIFY = 3;

	static final byte MYACCOUNT_OPERA_PWD_MODIFY = 4;

	static final byte MYACCOUNT_OPERA_PWD_BACK_GET_VERIFYCODE = 5;

	static final byte MYACCOUNT_OPERA_PWD_BACK_CHECK_VERIFYCODE = 6;

	static final byte MYACCOUNT_OPERA_PWD_BACK_MODIFY = 7;

	/**
	 * LOGIN_OPERA_* reuse values 1 to 3 for the password-recovery steps at login, overlapping the
	 * MYACCOUNT_OPERA_PHONE_* codes, so the same byte means a different step depending on which
	 * set it is read against.
	 */
	static final byte LOGIN_OPERA_PWD_BACK_GET_VERIFYCODE = 1;

	static final byte LOGIN_OPERA_PWD_BACK_CHECK_VERIFYCODE = 2;

	static final byte LOGIN_OPERA_PWD_BACK_MODIFY = 3;

	/**
	 * FEEDBACK_TYPE_* run from 0 to 3 (advice, bug, feeling, business), starting at 0, unlike the
	 * operation codes above, which start at 1.
	 */
	static final byte FEEDBACK_TYPE_ADVISE = 0;

	static final byte FEEDBACK_TYPE_BUG = 1;

	static final byte FEEDBACK_TYPE_FEEL = 2;

	static final byte FEEDBACK_TYPE_BUSINESS = 3;

	static final int PHONE_BOOK_ORDER_STATUS = 1;
	
	/**
	 * RECHARGE_ORDER_RECORDS_* select order records: 2 all, 1 successful, 0 failed. ALL is not the
	 * OR of the other two (0 | 1 is 1), so it has to be matched as a value of its own.
	 */
	static final int RECHARGE_ORDER_RECORDS_ALL = 2;

	static final int RECHARGE_ORDER_RECORDS_SUCCESS = 1;

	static final int RECHARGE_ORDER_RECORDS_FAILED = 0;

	/**
	 * 请求最新话题
	 */
	static final byte FORUM_BROWSE_UPTODATE = 1;

	/**
	 * 加载下一页话题
	 */
	static final byte FORUM_BROWSE_NEXTPAGE = 2;

	/**
	 * 新增话题
	 */
	static final byte FORUM_OPER_ADD = 1;

	/**
	 * 删除话题
	 */
	static final byte FORUM_OPER_DEL = 2;

	/**
	 * 话题类型-普通
	 */
	static final byte FORUM_TOPICTYPE_NORMAL = 1;

	/**
	 * 话题类型-小红旗
	 */
	static final byte FORUM_TOPICTYPE_SAFFLOWER = 2;

	/**
	 * 话题类型-分享
	 */
	static final byte FORUM_TOPICTYPE_SHARE = 3;

	/**
	 * 用户-论坛角色-普通成员
	 */
	static final byte FORUM_ROLE_USER = 1;

	/**
	 * 用户-论坛角色-管理员
	 */
	static final byte FORUM_ROLE_ADMIN = 2;

	/**
	 * 公告消息:加载下一页
	 */
	static final byte NOTICE_MESSAGE_BROWSE_NEXTPAGE = 2;

	/**
	 * 公告消息:请求最新
	 */
	static final byte NOTICE_MESSAGE_BROWSE_UPTODATE = 1;

	/**
	 * 消息已经发送
	 */
	static final int MESSAGE_SEND_STATE_SENDED = 1;

	/**
	 * 消息对方已经收到
	 */
	static final int MESSAGE_SEND_STATE_RECEIVED = 2;

	/**
	 * 消息初始状态
	 */
	static final int MESSAGE_SEND_STATE_INIT = 0;
	
	/**
	 * 消息欠费状态
	 */
	static final int MESSAGE_SEND_STATE_ARREARS = 3;
	
	/**
	 * 消息发送方
	 */
	static final byte MESSAGE_USER_SENDER = 0;

	/**
	 * 消息接收方
	 */
	static final byte MESSAGE_USER_RECEIVER = 1;

	/**
	 * 消息删除错误码:无错误
	 */
	static final byte MESSAGE_DELETEERROR_NONE = 0;

	/**
	 * 消息删除错误码:删除失败
	 */
	static final byte MESSAGE_DELETEERROR_FAIL = 1;

	/**
	 * 消息删除错误码:不存在
	 */
	static final byte MESSAGE_DELETEERROR_EXIST = 2;
	
	/**
	 * 消息删除错误码:已经删除
	 */
	static final byte MESSAGE_DELETEERROR_ALREADY = 3;
	
	/**
	 * 消息删除错误码:作者删除
	 */
	static final byte MESSAGE_DELETEERROR_AUTHOR = 4;

	/**
	 * 多媒体:音频
	 */
	static final int MESSAGE_TYPE_SOUND = 4;

	/**
	 * 消息类型:文字
	 */
	static final int MESSAGE_TYPE_TEXT = 1;

	/**
	 * 多媒体:图片
	 */
	static final int MESSAGE_TYPE_PICTURE = 2;

	/**
	 * 小红旗
	 */
	static final int MESSAGE_TYPE_SAFFLOWER = 8;

	/**
	 * 多媒体
	 */
	static final int MESSAGE_TYPE_MULTIMEDIA = 6;

	/**
	 * 新闻
	 */
	static final int MESSAGE_TYPE_NEWS = 32;
	
	/**
	 * 视频
	 */
	static final int MESSAGE_TYPE_MEDIA = 16;
	
	/**
	 * 个人会话
	 */
	static final byte MESSAGE_SESSIONTYPE_PERSON = 0;

	/**
	 * 班级会话
	 */
	static final byte MESSAGE_SESSIONTYPE_CLASS = 1;

	/**
	 * 小组会话
	 */
	static final byte MESSAGE_SESSIONTYPE_GROUP = 2;

	/**
	 * 校讯通会话
	 */
	static final byte MESSAGE_SESSIONTYPE_XXT = 3;
	
	/**
	 * 聊天室
	 */
	static final byte MESSAGE_SESSIONTYPE_ROOM = 4;

	/**
	 * 收藏夹;同步类型:不同步
	 */
	static final byte FAVORITE_SYN_NONE = 0;

	/**
	 * 收藏夹;同步类型:新增
	 */
	static final byte FAVORITE_SYN_ADD = 1;

	/**
	 * 收藏夹;同步类型:修改
	 */
	static final byte FAVORITE_SYN_MODIFY = 2;

	/**
	 * 收藏夹;同步类型:删除
	 */
	static final byte FAVORITE_SYN_DEL = 3;

	/**
	 * 收藏夹同步类型:客户端登入成功后，同步收藏夹
	 */
	static final int FAVORITE_OPEAR_OPEN = 1;

	/**
	 * 收藏夹同步类型:收藏夹同步协议
	 */
	static final int FAVORITE_OPEAR_SYN = 2;

	/**
	 * 收藏夹同步类型:新增收藏夹
	 */
	static final int FAVORITE_OPEAR_ADD = 3;

	/**
	 * 收藏夹同步类型:收藏夹重命名
	 */
	static final int FAVORITE_OPEAR_RENAME = 4;

	/**
	 * 收藏夹同步类型:删除收藏夹
	 */
	static final int FAVORITE_OPEAR_DEL = 5;

	/**
	 * 收藏夹操作明细：新增
	 */
	static final int FAVORITE_OPEAR_DETAIL_ADD = 6;

	/**
	 * 收藏夹操作明细：删除
	 */
	static final int FAVORITE_OPEAR_DETAIL_DEL = 7;

	/**
	 * 收藏夹操作明细：重新分配
	 */
	static final int FAVORITE_OPEAR_DETAIL_REALLOT = 8;

	/**
	 * 联系人同步类型:添加
	 */
	static final byte CONTACT_SYN_TYPE_ADD = 1;
	
	/**
	 * 联系人同步类型:全量同步
	 */
	static final byte CONTACT_SYN_TYPE_ALL = 2;
}
