/*
 * Process-wide singleton that carries the new phone number and new password between the steps of a
 * phone or password change. Both start as null, nothing here persists them, and each value stays
 * until a caller overwrites it.
 */
package com.obnolio.xiaoxuntong.bj.setting;

/**
 * 修改手机号、修改密码（含忘记密码）过程中各步骤之间传递的新手机号和新密码，只在内存中。
 */
public class UserAccountInfo {
	private static UserAccountInfo info = null;
	private String newPhoneNumber = null;
	private String newPassword = null;

	private UserAccountInfo() {
	}

	public static UserAccountInfo getInstance() {
		if (info == null) {
			info = new UserAccountInfo();
		}
		return info;
	}

	public String getNewPhoneNumber() {
		return newPhoneNumber;
	}

	public void setNewPhoneNumber(String newPhoneNumber) {
		this.newPhoneNumber = newPhoneNumber;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}
}
