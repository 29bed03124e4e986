/*
 * Groups a mobile number, the current-month and exchangeable credit totals, and a CreditHistory
 * entry for each sub-account.
 */
package com.obnolio.xiaoxuntong.bj.setting;

import java.util.List;

public class CreditsInfo {
	public String mobile;	// 手机号码
	public int mark_month;	// 当前月份积分
	public int mark_exchang;	// 可兑换积分
	public List<CreditHistory> mark_historys;	// 各子用户积分
}
