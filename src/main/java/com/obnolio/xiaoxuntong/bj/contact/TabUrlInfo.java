/*
 * Holds one row of four URL columns and its row id, with no logic beyond storing and returning
 * values. rowId can be set but has no getter here.
 */
package com.obnolio.xiaoxuntong.bj.contact;

/**
 * tab_url_info_table 的一行：url_1 成长页面地址，url_2 培训页面地址，url_3、url_4 备用。
 * 由 TabUrlManager 读写。
 */
public class TabUrlInfo {

	private int rowId;
	private String url_1;
	private String url_2;
	private String url_3;
	private String url_4;

	public void setRowId(int rowId) {
		this.rowId = rowId;
	}

	public String getUrl_1() {
		return url_1;
	}

	public void setUrl_1(String url_1) {
		this.url_1 = url_1;
	}

	public String getUrl_2() {
		return url_2;
	}

	public void setUrl_2(String url_2) {
		this.url_2 = url_2;
	}

	public String getUrl_3() {
		return url_3;
	}

	public void setUrl_3(String url_3) {
		this.url_3 = url_3;
	}

	public String getUrl_4() {
		return url_4;
	}

	public void setUrl_4(String url_4) {
		this.url_4 = url_4;
	}
}
