/*
 * Plain data holder for one downloadable app's identifier, display name, description, icon link
 * and download link.
 */
package com.obnolio.xiaoxuntong.bj.setting;

public class AppDetailInfo {
	public String appPin;
	public String appDisplayName;
	public String appDescription;	// 应用介绍
	public String appIconUrl;
	public String appDownloadUrl;	// 下载路径URL
}
