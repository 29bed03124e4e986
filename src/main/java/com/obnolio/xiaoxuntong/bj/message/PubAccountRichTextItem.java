package com.obnolio.xiaoxuntong.bj.message;

/**
 * One article of a public-account rich-text message, with title, description, picture link and
 * content link.
 */
public class PubAccountRichTextItem {	
	public String title;//文章标题
	public String description;//文章描述
	public String picUrl;//文章图片链接
	public String url;//文章内容链接
	
}
