/*
 * Carries a response body string together with an error code and an error message, all kept as
 * strings.
 */
package com.obnolio.xiaoxuntong.bj.setting;

public class CreditsResult {
	public String body;
	public String error_code;
	public String error_msg;
}
