/*
 * Pairs a sub-account id string with its integer credit value.
 */
package com.obnolio.xiaoxuntong.bj.setting;

public class CreditHistory {
	public String user_id;	// 子账户id
	public int value;	// 积分值
}
