/*
 * The parsed form of a public-account picture-and-text message: its type, template number, stated
 * article count and article list.
 */
package com.obnolio.xiaoxuntong.bj.message;

import java.util.List;

//公众号图文消息解析所用类


public class PubAccountRichTextInfo {
	public String msgType;
	public int template;
	public int articleCount;
	public List<PubAccountRichTextItem> articles;
}
