/*
 * Shared table of the command codes and error codes that AbstractProtocol writes as shorts at the
 * front of every packet and that subclasses place in their command field. Codes are grouped by
 * their high byte, and within a group a response usually takes the value right after its request.
 * Error codes travel only in replies; anything other than ERROR_NONE makes the reply carry error
 * text instead of a body.
 */
package com.obnolio.microschool.protocol;

public interface CMD {
	/**
	 * Category numbers for command families. For gateway through forum, the value equals the
	 * leading hex digit of that family's codes: for example, user codes are 0x1xxx and
	 * CMD_TYPE_USER is 1.
	 */
	static final int CMD_TYPE_GATEWAY = 0;
	static final int CMD_TYPE_USER = 1;
	static final int CMD_TYPE_MESSAGE = 2;
	static final int CMD_TYPE_PAY = 3;
	static final int CMD_TYPE_FORUM = 4;

	/**
	 * serverPack writes a body only when errorCode equals this value, and clientUnpack reads a
	 * body only then, so a reply whose errorCode is left at its default 0 counts as success.
	 */
	static final short ERROR_NONE = 0;
	/**
	 * Any nonzero code, this one included, makes the reply carry errorInfo text in place of the
	 * body.
	 */
	static final short ERROR_EXCEPTION = 1;
	static final short ERROR_INVALID_RECEIVER = 2;

	// Gateway commands
	static final short GATEWAY_REQ_LOGIN = 0x0101;
	/**
	 * Gateway codes sit in 0x01xx, and each reply is the next value after its request (login
	 * 0x0101, then 0x0102). GATEWAY_CONNECTION_DROP has no paired reply code.
	 */
	static final short GATEWAY_RES_LOGIN = 0x0102;
	static final short GATEWAY_REQ_BREAKOUT = 0x0103;
	static final short GATEWAY_RES_BREAKOUT = 0x0104;
	static final short GATEWAY_REQ_HEARTBEAT = 0x0105;
	static final short GATEWAY_RES_HEARTBEAT = 0x0106;
	static final short GATEWAY_CONNECTION_DROP = 0x0107;

	// User commands
	static final short USER_REQ_LOGIN = 0x1101;
	/**
	 * User codes fill 0x11xx and 0x12xx. From 0x1209 on, the low digits run as if they were
	 * decimal (0x1209 then 0x1210, 0x1219 then 0x1220), so 0x120A to 0x120F and similar values are
	 * not assigned. Pick new codes by checking the list, not by adding one.
	 */
	static final short USER_RES_LOGIN = 0x1102;
	static final short USER_REQ_LOGOUT = 0x1103;
	static final short USER_RES_LOGOUT = 0x1104;
	static final short USER_REQ_ACTIVE = 0x1201;
	static final short USER_RES_ACTIVE = 0x1202;
	static final short USER_REQ_CONTACT_SYN_TEACHER = 0x1203;
	static final short USER_RES_CONTACT_SYN_TEACHER = 0x1204;
	static final short USER_REQ_CONTACT_SYN_RESULT = 0x1205;
	static final short USER_RES_CONTACT_SYN_RESULT = 0x1206;
	static final short USER_REQ_CONTACT_SEARCH = 0x1207;
	static final short USER_RES_CONTACT_SEARCH = 0x1208;
	static final short USER_REQ_CONTACT_ADD_REQEST = 0x1209;
	static final short USER_RES_CONTACT_ADD_REQEST = 0x1210;
	static final short USER_REQ_CONTACT_SYN_FAMILY = 0x1211;
	static final short USER_RES_CONTACT_SYN_FAMILY = 0x1212;
	static final short USER_REQ_CONTACT_ADD_CONFIRM = 0x1213;
	static final short USER_RES_CONTACT_ADD_CONFIRM = 0x1214;
	static final short USER_REQ_CONTACT_GROUP_CREATE = 0x1215;
	static final short USER_RES_CONTACT_GROUP_CREATE = 0x1216;
	static final short USER_REQ_CONTACT_GROUP_MEMBER_ALLOT = 0x1217;
	static final short USER_RES_CONTACT_GROUP_MEMBER_ALLOT = 0x1218;
	static final short USER_REQ_INFO_UPDATE = 0x1219;
	static final short USER_RES_INFO_UPDATE = 0x1220;
	static final short USER_REQ_CONTACT_PUSH_TEACHER = 0x1221;
	static final short USER_RES_CONTACT_PUSH_TEACHER = 0x1222;
	static final short USER_REQ_CONTACT_PUSH_FAMILY = 0x1223;
	static final short USER_RES_CONTACT_PUSH_FAMILY = 0x1224;
	static final short USER_REQ_CONTACT_QUICK_GROUP_CREATE = 0x1225;
	static final short USER_RES_CONTACT_QUICK_GROUP_CREATE = 0x1226;
	static final short USER_REQ_FAVORITE = 0x1227;
	static final short USER_RES_FAVORITE = 0x1228;
	static final short USER_REQ_MYACCOUNT = 0x1229;
	static final short USER_RES_MYACCOUNT = 0x1230;
	static final short USER_REQ_FEEDBACK = 0x1231;
	static final short USER_RES_FEEDBACK = 0x1232;
	static final short USER_REQ_TEACHING = 0x1233;
	static final short USER_RES_TEACHING = 0x1234;
	static final short USER_REQ_PRIVACY = 0x1235;
	static final short USER_RES_PRIVACY = 0x1236;
	static final short USER_REQ_INFO_GET = 0x1237;
	static final short USER_RES_INFO_GET = 0x1238;
	static final short USER_REQ_CONTACT_CUSTOM_DEL = 0x1239;
	static final short USER_RES_CONTACT_CUSTOM_DEL = 0x1240;
	static final short USER_REQ_CONTACT_GROUP_DEL = 0x1241;
	static final short USER_RES_CONTACT_GROUP_DEL = 0x1242;
	static final short USER_REQ_CONTACT_GROUP_MEMBER_CHANGE = 0x1243;
	static final short USER_RES_CONTACT_GROUP_MEMBER_CHANGE = 0x1244;
	static final short USER_REQ_CONTACT_MODIFY_ALIAS = 0x1245;
	static final short USER_RES_CONTACT_MODIFY_ALIAS = 0x1246;
	static final short USER_REQ_PWD_BACK = 0x1247;
	static final short USER_RES_PWD_BACK = 0x1248;
	static final short USER_REQ_STARTUP_CHECK_NEWVERSION = 0x1249;
	static final short USER_RES_STARTUP_CHECK_NEWVERSION = 0x1250;
	static final short USER_REQ_SETING_CHECK_NEWVERSION = 0x1251;
	static final short USER_RES_SETING_CHECK_NEWVERSION = 0x1252;
	static final short USER_REQ_CHILD_MODIFY_SUBMIT = 0x1253;
	static final short USER_RES_CHILD_MODIFY_SUBMIT = 0x1254;
	static final short USER_REQ_CONTACT_GROUP_NAME_MODIFY = 0x1255;
	static final short USER_RES_CONTACT_GROUP_NAME_MODIFY = 0x1256;
	static final short USER_REQ_IOS_TOKEN = 0x1257;
	static final short USER_RES_IOS_TOKEN = 0x1258;
	static final short USER_REQ_GET_HOMEPAGE_TOPIC_COUNT = 0x1259;
	static final short USER_RES_GET_HOMEPAGE_TOPIC_COUNT = 0x1260;
	static final short USER_REQ_INFO_UPDATE_NEW = 0x1261;
	static final short USER_RES_INFO_UPDATE_NEW = 0x1262;
	static final short USER_REQ_PARENT_MODIFY_SUBMIT = 0x1263;
	static final short USER_RES_PARENT_MODIFY_SUBMIT = 0x1264;
	
	//通讯录
	static final short MSG_REQ_CONTACT_UPDATE_NOTICE = 0x1265;
	/**
	 * Although named MSG, this pair continues the user numbering after 0x1263 and 0x1264 rather
	 * than lying in the 0x21xx message range.
	 */
	static final short MSG_RES_CONTACT_UPDATE_NOTICE = 0x1266;
	
	static final short USER_REQ_CONTACT_SCHOOL_TEACHER = 0x1267;
	static final short USER_RES_CONTACT_SCHOOL_TEACHER = 0x1268;
	static final short USER_REQ_CONTACT_CLASS_PARENT = 0x1269;
	static final short USER_RES_CONTACT_CLASS_PARENT = 0x1270;
	static final short USER_REQ_SCHOOL_EC_CODE = 0x1271;
	static final short USER_RES_SCHOOL_EC_CODE = 0x1272;
	static final short USER_REQ_QR_CODE_LOGIN = 0x1273;
	static final short USER_RES_QR_CODE_LOGIN = 0x1274;

	// Message commands
	static final short MSG_REQ_SEND_MSG = 0x2101;
	/**
	 * Message codes use 0x21xx with ordinary hex steps, so letters appear (0x2109 is followed by
	 * 0x210A). Several entries, such as MSG_PUSH_MSG, MSG_REQ_MSG_PUSHED and MSG_REQ_MSG_RECEIVED,
	 * have no matching response code.
	 */
	static final short MSG_RES_SEND_MSG = 0x2102;
	static final short MSG_PUSH_MSG = 0x2103;
	static final short MSG_REQ_MSG_PUSHED = 0x2104;
	static final short MSG_REQ_NOTICE_MSG_SENT = 0x2105;
	static final short MSG_REQ_MSG_RECEIVED = 0x2106;
	static final short MSG_REQ_PULL_MSG = 0x2107;
	static final short MSG_RES_PULL_MSG = 0x2108;
	static final short MSG_REQ_NOTICE_MSG_RECEIVED = 0x2109;
	static final short MSG_RES_NOTICE_MSG_RECEIVED = 0x210A;
	static final short MSG_REQ_QUERY_SAFFLOWER_COUNT = 0x210B;
	static final short MSG_RES_QUERY_SAFFLOWER_COUNT = 0x210C;
	static final short MSG_REQ_QUERY_SAFFLOWER_RECORD = 0x210D;
	static final short MSG_RES_QUERY_SAFFLOWER_RECORD = 0x210E;
	/**
	 * Here the request takes the even value 0x2110 and the response 0x2111, so an odd or even low
	 * digit does not tell a request from a response.
	 */
	static final short MSG_REQ_SYNC_MESSAGE_SESSION = 0x2110;
	static final short MSG_RES_SYNC_MESSAGE_SESSION = 0x2111;
	static final short MSG_REQ_SYNC_CLOUD_MESSAGE = 0x2112;
	static final short MSG_RES_SYNC_CLOUD_MESSAGE = 0x2113;
	static final short MSG_REQ_PREVIEW_CLOUD_MESSAGE = 0x2114;
	static final short MSG_RES_PREVIEW_CLOUD_MESSAGE = 0x2115;
	static final short MSG_REQ_REPLY_MSG = 0x2116;
	static final short MSG_RES_REPLY_MSG = 0x2117;
	
	static final short MSG_REQ_MSG_REPLIED = 0x2118;//获取高级普通消息回复人次
	
	static final short MSG_REQ_MSG_MASS_STATUS = 0x2119;//获取高级消息回复情况
	static final short MSG_RES_MSG_MASS_STATUS = 0x211A;
	
	static final short MSG_REQ_MSG_DELETE_MSG = 0x211B;//删除消息
	static final short MSG_RES_MSG_DELETE_MSG = 0x211C;
	
	static final short MSG_REQ_MSG_GET_NOTICETIME = 0x211D;// 获取消息免扰时间
	static final short MSG_RES_MSG_GET_NOTICETIME = 0x211E;	
	static final short MSG_REQ_MSG_SET_NOTICETIME = 0x2120;// 设置消息免扰时间
	static final short MSG_RES_MSG_SET_NOTICETIME = 0x2121;	
	
	static final short MSG_REQ_MSG_GET_SMARTSILENT = 0x2122;//获取智能免扰设置
	static final short MSG_RES_MSG_GET_SMARTSILENT = 0x2123;
	static final short MSG_REQ_MSG_SET_SMARTSILENT = 0x2124;//设置智能免扰状态
	static final short MSG_RES_MSG_SET_SMARTSILENT = 0x2125;
	
	static final short MSG_PUSH_SYSTEM_MSG = 0x2126;

	// Payment commands
	static final short PAY_REQ_EXPIRETIME = 0x3101;
	/**
	 * Payment codes use 0x31xx in hex steps, and each request is followed by its response (0x3109
	 * then 0x310A, 0x310B then 0x310C).
	 */
	static final short PAY_RES_EXPIRETIME = 0x3102;
	static final short PAY_REQ_DENOMINATION = 0x3103;
	static final short PAY_RES_DENOMINATION = 0x3104;
	static final short PAY_REQ_RECHARGE = 0x3105;
	static final short PAY_RES_RECHARGE = 0x3106;
	static final short PAY_REQ_RECORDS = 0x3107;
	static final short PAY_RES_RECORDS = 0x3108;
	static final short PAY_REQ_SZF_RESULT_RECEIVED = 0x3109;
	static final short PAY_RES_SZF_RESULT_RECEIVED = 0x310A;
	static final short PAY_REQ_PULL_SZF_RESULT = 0x310B;
	static final short PAY_RES_PULL_SZF_RESULT = 0x310C;
	static final short PAY_REQ_PULL_RECORD_RESULT = 0x310E;
	static final short PAY_RES_PULL_RECORD_RESULT = 0x310F;

	// Noticebook commands
	static final short NOTICE_REQ_SEND_MSG = 0x6103;
	/**
	 * Noticebook codes share the 0x61xx range with the master address-book pair at 0x6101 and
	 * 0x6102 below, so the two sets must not overlap. Here 0x6109 is followed by 0x6110, in the
	 * same decimal-like style as the user block.
	 */
	static final short NOTICE_RES_SEND_MSG = 0x6104;
	static final short NOTICE_REQ_GET_MSG = 0x6105;
	static final short NOTICE_RES_GET_MSG = 0x6106;
	static final short NOTICE_PUSH_MSG = 0x6107;
	static final short NOTICE_REQ_MSG_PUSHED = 0x6108;
	static final short NOTICE_REQ_GET_SENDED_MSG = 0x6109;
	static final short NOTICE_RES_GET_SENDED_MSG = 0x6110;

	// Forum commands
	static final short FORUM_REQ_LIST = 0x4101;
	/**
	 * Forum codes use 0x41xx, and a response name need not mirror its request: 0x4125 is a CHANGE
	 * request while 0x4126 is named UPDATE. 0x4127 and 0x4128 are requests with no reply code.
	 */
	static final short FORUM_RES_LIST = 0x4102;
	static final short FORUM_REQ_BROWSE = 0x4103;
	static final short FORUM_RES_BROWSE = 0x4104;
	static final short FORUM_REQ_PUBLISH_TOPIC = 0x4105;
	static final short FORUM_RES_PUBLISH_TOPIC = 0x4106;
	static final short FORUM_REQ_PUBLISH_COMMENT = 0x4107;
	static final short FORUM_RES_PUBLISH_COMMENT = 0x4108;
	static final short FORUM_REQ_DEL_TOPIC = 0x4111;
	static final short FORUM_RES_DEL_TOPIC = 0x4112;
	static final short FORUM_REQ_DEL_COMMENT = 0x4113;
	static final short FORUM_RES_DEL_COMMENT = 0x4114;
	static final short FORUM_REQ_HOMEPAGE = 0x4115;
	static final short FORUM_RES_HOMEPAGE = 0x4116;
	static final short FORUM_REQ_CHANGE_BG_IMAGE = 0x4117;
	static final short FORUM_RES_CHANGE_BG_IMAGE = 0x4118;
	static final short FORUM_REQ_GET_TOPIC = 0x4121;
	static final short FORUM_RES_GET_TOPIC = 0x4122;
	static final short FORUM_REQ_GET_COMMENT = 0x4123;
	static final short FORUM_RES_GET_COMMENT = 0x4124;
	static final short FORUM_REQ_CHANGE_HOMEPAGE_BG_IMAGE = 0x4125;
	static final short FORUM_RES_UPDATE_HOMEPAGE_BG_IMAGE = 0x4126;
	static final short FORUM_REQ_NOTICE_COMMENT = 0x4127;
	static final short FORUM_REQ_NOTICE_TOPIC = 0x4128;
	static final short FORUM_REQ_NOTICE_RECEIVED = 0x4129;
	static final short FORUM_RES_NOTICE_RECEIVED = 0x412A;
	static final short FORUM_REQ_PULL_NOTICE = 0x412B;
	static final short FORUM_RES_PULL_NOTICE = 0x412C;
	
	// Contact commands
	static final short CONTACT_REQ_PARENT_CLASS_PHONEBOOK = (0x51 << 8) + 1;
	/**
	 * Contact codes are built as (0x51 << 8) + n, which gives high byte 0x51 and low byte n: (0x51
	 * << 8) + 2 = 0x5100 + 2 = 0x5102. The expressions are compile-time int constants that fit in
	 * a short, so no cast is needed.
	 */
	static final short CONTACT_RES_PARENT_CLASS_PHONEBOOK = (0x51 << 8) + 2;
	
	static final short CONTACT_REQ_TEACHER_CLASS_PHONEBOOK = (0x51 << 8) + 3;
	static final short CONTACT_RES_TEACHER_CLASS_PHONEBOOK = (0x51 << 8) + 4;
	
	static final short CONTACT_REQ_TEACHER_SCHOOL_PHONEBOOK = (0x51 << 8) + 5;
	static final short CONTACT_RES_TEACHER_SCHOOL_PHONEBOOK = (0x51 << 8) + 6;
	
	//user infomation
	static final short CONTACT_REQ_USER_INFO = (0x51 << 8) + 7;
	static final short CONTACT_RES_USER_INFO = (0x51 << 8) + 8;
	
	//phone book
	static final short CONTACT_REQ_PHONEBOOK_INVITE = (0x51 << 8) + 9;
	/**
	 * Adding 16 gives 0x5110, the value right after 0x5109 in the decimal-like numbering used
	 * elsewhere; adding 10 would give 0x510A instead.
	 */
	static final short CONTACT_RES_PHONEBOOK_INVITE = (0x51 << 8) + 16;
	
	/**
	 * Written as plain hex rather than in the (0x51 << 8) form, so this pair lands in 0x61xx
	 * beside the noticebook codes, not in the 0x51xx contact range.
	 */
	static final short CONTACT_REQ_MASTER_ADDRBOOK = 0x6101;
	static final short CONTACT_RES_MASTER_ADDRBOOK = 0x6102;

}
