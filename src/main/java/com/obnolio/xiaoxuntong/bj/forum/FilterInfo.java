/*
 * A ForumInfo with two counters added, used as one option in the notice list filter. Counts start
 * at 0 until a screen sets them.
 */
package com.obnolio.xiaoxuntong.bj.forum;

/**
 * 论坛消息列表的筛选项：一个论坛（forumId 为 -1 表示全部论坛）及其未读数、总数。
 * 数量由 ForumNoticeListScreen 设置。
 */
public class FilterInfo extends ForumInfo {
	private int unReadCount = 0;
	private int totalCount = 0;

	public FilterInfo(long forumId, String forumName) {
		super(forumId, forumName);
	}

	public int getUnReadCount() {
		return unReadCount;
	}

	public void setUnReadCount(int unReadCount) {
		this.unReadCount = unReadCount;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
}
