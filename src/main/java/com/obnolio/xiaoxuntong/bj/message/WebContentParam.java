package com.obnolio.xiaoxuntong.bj.message;

/**
 * Options for opening a web page: the target url, the page title and two flags, both false by
 * default.
 */
public class WebContentParam{
	public boolean encryptParam = false;//是否加密参数信息
	public boolean stackFlag = false;//是否入栈操作
	public String pageTitle;
	public String url;	
	
}
