/*
 * Builds the LIKE fragment by passing each character that survives the filter through
 * Util.cn2Spell and joining the non-empty results with separator.
 */
package com.obnolio.xiaoxuntong.bj.util;

/**
 * 拼音搜索：把输入的文字变成匹配 contact_pinyin_name（Util.cn2Spell 的结果）的 LIKE 片段
 */
public class PinYinSearchTool {

	/**
	 * 每个输入字符转成拼音（汉字取整个拼音，字母转小写），字符之间插入 separator；
	 * 如 ("zs", "%") -> "z%s"，("张s", "%") -> "zhang%s"。
	 * 结果会拼进 SQL 的单引号字符串，所以去掉引号、空白及 LIKE 的转义字符。
	 */
	public static String getPYSearchRegExp(String text, String separator) {
		if (text == null) {
			return "";
		}
		if (separator == null) {
			separator = "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\'' || c == '"' || c == '\\' || Character.isWhitespace(c)) {
				continue;
			}
			String spell = Util.cn2Spell(String.valueOf(c));
			if (spell.length() == 0) {
				continue;
			}
			// The separator goes only between pieces, so skipped characters leave no leading,
			// trailing or doubled separator; a null separator joins the pieces directly.
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(spell);
		}
		return sb.toString();
	}
}
