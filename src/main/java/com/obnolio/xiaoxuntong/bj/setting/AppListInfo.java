/*
 * Holds a list of AppDetailInfo entries under a single public data field.
 */
package com.obnolio.xiaoxuntong.bj.setting;

import java.util.List;

public class AppListInfo {
	public List<AppDetailInfo> data;	// 应用的下载信息列表
}
