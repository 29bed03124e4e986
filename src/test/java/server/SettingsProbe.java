package server;

import server.State.User;

/** 测试用：读出替身服务器中与设置有关的状态 */
public class SettingsProbe {

	private static User user(String phone) {
		return SchoolServer.state.userByPhone(phone);
	}

	/** 智能过滤（消息免打扰）开关 */
	public static boolean smartSilent(String phone) {
		return user(phone).smartSilent;
	}

	/** 隐私：{加我需验证, 可按手机号搜到我, 家长可见我的手机号} */
	public static boolean[] privacy(String phone) {
		User u = user(phone);
		return new boolean[] { u.addFriendCheck, u.searchPhoneCheck, u.teacherPhoneShow };
	}

	/** 服务器收到的申请和反馈 */
	public static String requests(String phone) {
		return String.valueOf(user(phone).requests);
	}

	/** 服务器公布的最新版本 */
	public static void setLatestVersion(String version, String text, String url) {
		SchoolServer.state.data.version.latest = version;
		SchoolServer.state.data.version.text = text;
		SchoolServer.state.data.version.url = url;
	}
}
