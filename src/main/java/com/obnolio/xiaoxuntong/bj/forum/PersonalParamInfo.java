/*
 * Holds an immutable snapshot of one personal page: owner id, name, avatar URL and source page
 * type. One is pushed before moving to another author's page and read back when returning.
 */
package com.obnolio.xiaoxuntong.bj.forum;

/**
 * 个人主页参数栈中的一项：跳到另一位作者的主页前保存当前主页的对象，返回时恢复。
 */
public class PersonalParamInfo {
	private long userId;
	private String userName;
	private String avatarUrl;
	/** 0 论坛，1 我，2 联系人详情 */
	private int fromPageType;

	public PersonalParamInfo(long userId, String userName, String avatarUrl, int fromPageType) {
		this.userId = userId;
		this.userName = userName;
		this.avatarUrl = avatarUrl;
		this.fromPageType = fromPageType;
	}

	public long getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public int getFromPageType() {
		return fromPageType;
	}
}
