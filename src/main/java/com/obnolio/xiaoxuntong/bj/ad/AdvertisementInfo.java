/*
 * Holder that Gson fills from the ad endpoint's JSON reply; field names must match the JSON keys
 * isOpen, imageUrl and url, and all three are strings.
 */
package com.obnolio.xiaoxuntong.bj.ad;

public class AdvertisementInfo {

	/*******************************************************************************************************
	 * { "isOpen":"0", "imageUrl":"http://1.png", "url":"http://www.tianya.cn"
	 * }
	 ******************************************************************************************************/
	public String isOpen; // 1 开启，0：关闭
	public String imageUrl; // 图片的url 地址
	public String url; // 跳转的url
}
