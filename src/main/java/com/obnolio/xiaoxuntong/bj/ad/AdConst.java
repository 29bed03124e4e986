/*
 * Address of the advertisement endpoint and the "1"/"0" strings for its open flag.
 */
package com.obnolio.xiaoxuntong.bj.ad;

public class AdConst {
	// 地址
	public static final String AD_URL = "http://api.school.example/ad.do";
	// 1 ：开启广告
	public static final String FLAG_IS_OPEN_TRUE = "1";
	// 0 : 关闭广告
	public static final String FLAG_IS_OPEN_FALSE = "0";
}
