/*
 * Holds the selected forum id and the filter options for the forum notice list in one lazily
 * created shared instance. setFilterForumList rebuilds the options from a forum list. The current
 * filter is then chosen by forumId, where -1 means all forums.
 */
package com.obnolio.xiaoxuntong.bj.forum;

import java.util.ArrayList;
import java.util.List;

/*******************************************************************************
 * 论坛消息列表（ForumNoticeListScreen）参数
 * 单例，保存当前查看的论坛id（-1 表示全部论坛）和可选的论坛筛选列表
 */
public class NoticeParamManager {
	private static NoticeParamManager manager = null;

	/** 全部论坛的筛选项名称 */
	private static final String ALL_FORUM_NAME = "全部";

	private long forumId = -1;
	private List<FilterInfo> filterForumList = new ArrayList<FilterInfo>();

	private NoticeParamManager() {

	}

	public static NoticeParamManager getInstance() {
		if (manager == null) {
			manager = new NoticeParamManager();
		}
		return manager;
	}

	public long getForumId() {
		return forumId;
	}

	public void setForumId(long forumId) {
		this.forumId = forumId;
	}

	public List<FilterInfo> getFilterForumList() {
		return filterForumList;
	}

	/**
	 * 由论坛列表生成筛选列表。有多个论坛时，第一项是“全部”（forumId -1），
	 * 与调用者此时设置的 forumId -1 对应；只有一个论坛时只有这一项。
	 * @param forumList
	 */
	public void setFilterForumList(List<ForumInfo> forumList) {
		// The old entries are removed before the null check, so a null list leaves no options at
		// all.
		filterForumList.clear();
		if (forumList == null) {
			return;
		}
		// With two or more forums, an "all" option with id -1 comes first. With one forum, that
		// forum is the only option.
		if (forumList.size() > 1) {
			filterForumList.add(new FilterInfo(-1, ALL_FORUM_NAME));
		}
		for (int i = 0; i < forumList.size(); i++) {
			ForumInfo info = forumList.get(i);
			filterForumList.add(new FilterInfo(info.getForumId(), info.getForumName()));
		}
	}
}
