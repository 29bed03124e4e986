/*
 * Holds one red flower record's text and its received date; both are set only in the constructor
 * and read back through getters.
 */
package com.obnolio.xiaoxuntong.bj.setting;

import java.util.Date;

/**
 * 一条红花记录：内容和收到日期
 */
public class FlowerDetailInfo {
	private String content;
	private Date receivedDate;

	public FlowerDetailInfo(String content, Date receivedDate) {
		this.content = content;
		this.receivedDate = receivedDate;
	}

	public String getContent() {
		return content;
	}

	public Date getReceivedDate() {
		return receivedDate;
	}
}
