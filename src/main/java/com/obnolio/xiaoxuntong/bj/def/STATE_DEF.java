/*
 * Defines one int constant for each screen state the app can be in, so callers can switch on a
 * state number instead of passing screens around. The values run from 0 to 114 with no gaps and no
 * repeats, so a new state should take 115. A duplicate value would make two screens
 * indistinguishable to any switch on these constants. Some values come in pairs for the same
 * screen, where one member is the stack or no-stack variant.
 */
package com.obnolio.xiaoxuntong.bj.def;

/**
 * Fields of an interface are implicitly public, static and final, so a class can read these
 * constants either through the interface name or by implementing it.
 */
public interface STATE_DEF {
	/**
	 * Zero is the lowest state value, so it is also what an int field holds before any state is
	 * assigned.
	 */
	public final int MS_STATE_WELCOME = 0; // 欢迎页面
	public final int MS_STATE_LOGIN = 1; // 登陆
	public final int MS_STATE_TOPIC = 2; // 主题页
	public final int MS_STATE_CONTACT = 3; // 联系人
	public final int MS_STATE_GROUP_MEMBER_LIST = 4; // 群聊添加人员
	public final int MS_STATE_GROUP_DETAIL = 5; // 群组详情

	public final int MS_STATE_CONTACT_DETAIL = 6; // 联系人详情

	public final int MS_STATE_FLOWER_DETAIL = 7; // 我的信息

	public final int MS_STATE_CHILD_FLOWER_DETAIL = 8; // 孩子的信息

	public final int MS_STATE_SELECT_RECIVER = 9; // 选择接收人

	public final int MS_STATE_MESSAGE_CONTENT = 10; // 短信编辑页面

	public final int MS_STATE_MYSELF = 11; // 我

	public final int MS_STATE_ABOUT = 12; // 关于页面

	public final int MS_STATE_USER_INFO = 13;

	public final int MS_STATE_MSG_STATE = 14;

	public final int MS_STATE_TOPIC_DETAIL = 15; // 主题详情

	public final int MS_STATE_SEL_CONTACT = 16; // 选择联系人

	public final int MS_STATE_LOADING = 17; // loading页面

	public final int MS_STATE_DEL_TOPICS_LIST = 18;

	public final int MS_STATE_ADD_CONTACT = 19;

	public final int MS_STATE_INPUT_PHONE_NUMBER = 20; // 手机号登陆

	public final int MS_STATE_CHANGE_NAME = 21;
	public final int MS_STATE_CHANGE_SIGNATRUE = 22;

	public final int MS_STATE_NEW_CONTACT_LIST = 23;
	public final int MS_STATE_CREATE_GROUP = 24;

	public final int MS_STATE_PICK_DATE = 25; // 日期选择

	public final int MS_STATE_CHILD_INFO = 26;// 孩子信息

	public final int MS_STATE_TOPIC_ALL_CONTACT = 27; // 切换收信人，联系人

	public final int MS_STATE_CHANGE_TOPIC_NAME = 28; // 修改话题名字
	public final int MS_STATE_SETTING_GENERAL = 29;// 通用设置
	public final int MS_STATE_SETTING_MY_ACCOUNT = 30;// 我的账户

	/**
	 * The change-phone flow and the change-password flow below each have four steps in the same
	 * order: check the password, get a code, check the code, save the password. Each
	 * change-password value is its change-phone counterpart plus 4; for example, the get-code step
	 * is 32 in one flow and 36 in the other.
	 */
	public final int MS_STATE_SETTING_CHANGE_PHONE_NUMBER_CHECK_PWD = 31; // 改绑手机,验证账户密码

	public final int MS_STATE_SETTING_CHANGE_PHONE_GET_VERIFICATION_CODE = 32;// 改绑手机,获取验证码

	public final int MS_STATE_SETTING_CHANGE_PHONE_CHECK_VERIFICATION_CODE = 33; // 改绑手机,验证验证码是否正确

	public final int MS_STATE_SETTING_CHANGE_PHONE_NUMBER_SAVE_PWD = 34;// 改绑手机,设置账户密码

	public final int MS_STATE_SETTING_CHANGE_PASSWORD_CHECK_PWD = 35; // 修改密码,验证账户密码

	public final int MS_STATE_SETTING_CHANGE_PASSWORD_GET_VERIFICATION_CODE = 36;// 修改密码,获取验证码

	public final int MS_STATE_SETTING_CHANGE_PASSWORD_CHECK_VERIFICATION_CODE = 37; // 修改密码,验证验证码是否正确

	public final int MS_STATE_SETTING_CHANGE_PASSWORD_SAVE_PWD = 38;// 修改密码,设置账户密码

	public final int MS_STATE_SETTING_TEACH_INFO = 39;// 老师信息

	public final int MS_STATE_SETTING_CHANGE_TEACH_INFO = 40;// 修改老师信息

	public final int MS_STATE_SETTING_MY_HOMEPAGE = 41;// 我的管理员主页

	public final int MS_STATE_SETTING_GENERAL_MSG_REMIND = 42;// 信息提醒

	public final int MS_STATE_SETTING_GENERAL_TONE_SET = 43;// 铃声设置

	public final int MS_STATE_SETTING_GENERAL_TONE_CHOOSE = 44;// 选择铃声

	public final int MS_STATE_SETTING_GENERAL_TIME_REMIND = 45;// 定时提醒

	/**
	 * Time picking (46) is numbered apart from date picking (25), and the year-month-day date
	 * picker is 89, so each picker can be told apart by its number.
	 */
	public final int MS_STATE_PICK_TIME = 46; // 时间选择

	public final int MS_STATE_SETTING_GENERAL_FONT_SIZE = 47;// 字体大小设置

	public final int MS_STATE_SETTING_PRIVACY_TEACHER = 48;// 老师联系方式是否可见
	
	public final int MS_STATE_SETTING_PRIVACY_TEACHER_PHONE_SET = 49; // 老师电话号，设置是否能看到

	public final int MS_STATE_SETTING_PRIVACY_PARENT = 50;// 家长联系方式是否可见

	public final int MS_STATE_SETTING_CHANGE_CHILD_INFO = 51;// 修改孩子信息

	public final int MS_STATE_SETTING_ACCOUNT_RECHARGE = 52;// 充值

	public final int MS_STATE_SETTING_ACCOUNT_INPUT_CARD = 53;// 信用卡支付

	public final int MS_STATE_SETTING_ACCOUNT_RECHARGE_MOBILE_CARD_SELECT = 54;// 充值 - 移动充值卡 选择面额

	public final int MS_STATE_SETTING_ACCOUNT_RECHARGE_MOBILE_CARD_INPUT = 55;// 充值 - 移动充值卡 输入卡号，密码

	public final int MS_STATE_SETTING_FEEDBACK = 56;// 意见反馈

	public final int MS_STATE_SETTING_ABOUT_LAW = 57;// 关于；法律条文

	public final int MS_STATE_FAVORITE = 58;// 收藏页面

	public final int MS_STATE_FAVORITE_MSG = 59;// 收藏信息页面

	public final int MS_STATE_FAVORITE_EDIT = 60;// 收藏信息编辑界面

	public final int MS_STATE_FAVORITE_MSG_DETAIL = 61;// 收藏信息详情

	public final int MS_STATE_ADD_FAVORITE = 62;// 创建收藏夹

	public final int MS_STATE_RENAME_FAVORITE = 63;// 收藏夹改名

	public final int MS_STATE_GUIDE_PAGE = 64;// 引导页面

	public final int MS_STATE_FORUM_LIST = 65; // 园圈列表

	public final int MS_STATE_FORUM_TOPIC_LIST = 66; // 话题列表

	public final int MS_STATE_FORUM_PUBLISH_TOPIC = 67; // 发表话题

	public final int MS_STATE_FORUM_PHOTO_CLIB = 68; // 相册列表

	public final int MS_STATE_FORUM_BROWSER_IMAGES = 69; // 浏览图片

	/**
	 * From here on the declarations also say static, which changes nothing inside an interface;
	 * these constants behave exactly like the ones above.
	 */
	public final static int MS_STATE_FORUM_PERSONAL_PAGE = 70; // 园圈个人页面

	public final static int MS_STATE_FORUM_TOPIC_DETAIL = 71; // 忙圈话题详情

	/**
	 * A separate value from MS_STATE_FORUM_PUBLISH_TOPIC (67) for the same publish screen, so code
	 * can choose different stack handling from the number alone.
	 */
	public final static int MS_STATE_FORUM_PUBLISH_TOPIC_NO_STACK = 72;// 发表话题无堆栈

	public final static int MS_STATE_FORUM_PHOTO_SAVE = 73; // 园圈相册图片保存

	/**
	 * Parent and child portrait cropping use separate values (74 and 76), so the result of a crop
	 * can be routed to the right owner.
	 */
	public final static int MS_STATE_SETTING_PORTRAIT_CLIP = 74;// 家长个人头像剪裁

	public final static int MS_STATE_FORUM_PERSONAL_BG_CLIB = 75;// 设置忙圈个人背景从相冊里選取

	public final static int MS_STATE_SETTING_PORTRAIT_CHILD_CLIP = 76;// 孩子头像剪裁

	public final static int MS_STATE_CHANGE_CONTACT_ALIAS = 77;// 修改联系人备注名称

	public final static int MS_STATE_LOGIN_FORGOT_PWD = 78;// 忘记密码

	public final static int MS_STATE_PORTRAIT_BROWSER = 79;// 大图片浏览

	public final static int MS_STATE_SELECT_TEACHER_RECIVER = 80;// 选择接收者

	public final static int MS_STATE_FORUM_NOTICE_COMMENT = 81;// 园圈评论提醒

	public final static int MS_STATE_OFFICIAL_ACCOUNT_CONTACT = 82;// 公众号关注者

	public final static int MS_STATE_GROUPMESSAGE_SEND_DETAIL = 83;// 公众号->群发消息检索内容

	public final static int MS_STATE_FORUM_TOPIC_CONTENT = 84; // 今日园圈

	public final static int MS_STATE_CHANGE_GROUP_NAME = 85; // 修改群名称

	public final static int MS_STATE_SET_AVATAR = 86; // 设置头像

	public final static int MS_STATE_GROUP_ALL_CONTACT = 87; // 管理组-领导的群发组

	public final static int MS_STATE_FORUM_PUBLISH_BROWSE_IMAGE = 88; // 忙圈发表评论的浏览图片

	// 园丁小助手－添加事件
	public final static int MS_STATE_PICK_DATE_YMD = 89;

	/**
	 * Values 89 through 92 are used by one helper feature: adding an event, switching identity,
	 * the account list and custom groups.
	 */
	public final static int MS_STATE_CHANGE_IDENTITY = 90; // 园丁小助手－切换身份

	public final static int MS_STATE_PUBACCOUNT_LIST = 91; // 园丁小助手－我的公众号

	// 园丁小助手－自定义分组
	public final static int MS_STATE_CUSTOM_GROUP_LIST = 92;

	// 收件箱页面
	public final static int MS_STATE_OPEN_WAY = 93;

	/**
	 * Has no label comment; it is the next free value after the inbox page.
	 */
	public final static int MS_STATE_RICH_TEXT_DETAIL = 94;
	public final static int MS_STATE_SETTING_APP = 95; // 我的--收件箱设置

	public final static int MS_STATE_SETTING_FORUM_LIST = 96; // 我的--- 园圈设置

	/** 我的-消信息 */
	public final static int MS_STATE_MESSAGE_SEND_SMS = 97;

	public final static int MS_STATE_SETTING = 98; // 我的-消息

	/**
	 * Value 99 opens the built-in browser; MS_STATE_WEB_DETAIL_STACK (114) is its stack variant,
	 * and the two must stay distinct.
	 */
	public final static int MS_STATE_WEB_DETAIL = 99; // 通用 --- 内置浏览器

	public final static int MS_STATE_TRAINING = 100; // 培训

	public final static int MS_STATE_CREDITS = 101; // 积分商城

	/**
	 * Follows the credits store state directly, with no label comment.
	 */
	public final static int MS_STATE_VIP_UPGRADE = 102;

	// 我的-消息-群发通知
	public final static int MS_STATE_NOTICE_MESSAGE_SEND = 103;

	/**
	 * The no-stack counterpart of MS_STATE_NOTICE_MESSAGE_SEND (103), in the same way 72 pairs
	 * with 67.
	 */
	public final static int MS_STATE_NOTICE_SEND_MESSAGE_NO_STACK = 104;

	// 图片收藏
	public final static int MS_STATE_NOTICE_PHOTO_SAVE = 105;
	// 我的-收信箱/通知
	public final static int MS_STATE_NOTICE_RECV_NESSAGE_LIST = 106;
	// 我的-发信箱/公告
	public final static int MS_STATE_NOTICE_SENDED_NESSAGE_LIST = 107;

	// 我的--- 收件人选择
	public final static int MS_STATE_NOTICE_SELECT_RECV_CINTACT = 108;

	// 我的--- 收件人角色选择
	public final static int MS_STATE_NOTICE_SELECT_CINTACT_ROLE = 109;

	// 我的--预览周通知/预览发布
	public final static int MS_STATE_NOTICE_MESSAGE_SEND_PREVIEW = 110;

	/**
	 * Values 111 to 113 form a group of related contact and school screens.
	 */
	public final static int MS_STATE_CONTACT_SAME = 111;

	public final static int MS_STATE_SCHOOL_LIST = 112; // 同校游学

	public final static int MS_STATE_SAME_SCHOOL_CONTACT_DETAIL = 113; // 同校游学家长信息

	/**
	 * The highest value in use.
	 */
	public final static int MS_STATE_WEB_DETAIL_STACK = 114;
}
