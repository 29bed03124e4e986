/*
 * Text helpers for grouping sorted lists by initial and for stripping whitespace.
 */
package com.obnolio.xiaoxuntong.bj.util;

/**
 * 字符串工具
 */
public class StringUtils {

	/**
	 * 拼音的首字母（大写），作为按拼音排序的列表的分组标题；
	 * 首字符是汉字时取其拼音首字母，不是字母时返回 "#"
	 */
	public static String initial(String pinyin) {
		if (pinyin == null || pinyin.length() == 0) {
			return "#";
		}
		String first = pinyin.substring(0, 1);
		// Any non-ASCII first character goes through Util.cn2Spell. Letters are upper-cased and
		// anything else gives "#", e.g. "zhang" gives "Z" and "3b" gives "#".
		if (first.charAt(0) > 0x7F) {
			first = Util.cn2Spell(first);
			if (first.length() == 0) {
				return "#";
			}
			first = first.substring(0, 1);
		}
		char c = first.charAt(0);
		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
			return first.toUpperCase();
		}
		return "#";
	}

	/**
	 * 去掉空格、制表符、回车和换行
	 */
	public static String replaceBlank(String str) {
		if (str == null) {
			return "";
		}
		return str.replaceAll("[\\s\\u3000]", "");
	}
}
