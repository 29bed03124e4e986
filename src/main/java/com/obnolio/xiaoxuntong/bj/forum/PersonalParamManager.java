/*
 * Holds in one lazily created instance the parameters of the personal page about to open, plus a
 * stack of earlier pages. Callers set the fields before opening a page, and they push or pop
 * PersonalParamInfo entries through the list that getPersonalParamsList returns.
 */
package com.obnolio.xiaoxuntong.bj.forum;

import java.util.ArrayList;
import java.util.List;

/*******************************************************************************
 * 个人主页参数
 * 单例，保存即将显示的个人主页的用户，以及从主页跳到其他作者主页时的返回栈
 */
public class PersonalParamManager {
	private static PersonalParamManager manager = null;

	private long userId;
	private String userName;
	private String avatarUrl;
	/** 来源页面：0 论坛，1 我，2 联系人详情 */
	private int fromPageType = 0;
	/** 返回栈，最后一项是上一个主页 */
	private List<PersonalParamInfo> personalParamsList = new ArrayList<PersonalParamInfo>();

	private PersonalParamManager() {

	}

	public static PersonalParamManager getInstance() {
		if (manager == null) {
			manager = new PersonalParamManager();
		}
		return manager;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public int getFromPageType() {
		return fromPageType;
	}

	public void setFromPageType(int fromPageType) {
		this.fromPageType = fromPageType;
	}

	public List<PersonalParamInfo> getPersonalParamsList() {
		return personalParamsList;
	}
}
