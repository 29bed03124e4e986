/*
 * Reads a user's smart-silent and privacy flags by phone number. It also overwrites the version
 * data that Dispatcher's newer() compares with the client's version when it answers update checks.
 */
package server;

import server.State.User;

/** 测试用：读出替身服务器中与设置有关的状态 */
public class SettingsProbe extends Probe {

	private static User user(String phone) {
		return st().userByPhone(phone);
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

	/** 服务器公布的最新版本 */
	public static void setLatestVersion(String version, String text, String url) {
		// Only latest decides whether newer() offers an upgrade; text and url just fill the reply,
		// and version.type is left unchanged.
		st().data.version.latest = version;
		st().data.version.text = text;
		st().data.version.url = url;
	}
}
