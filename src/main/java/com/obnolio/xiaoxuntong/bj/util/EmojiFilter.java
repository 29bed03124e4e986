/*
 * Detects and replaces emoji by walking strings one Unicode code point at a time, so a
 * surrogate-pair emoji counts as one character. filterEmoji returns the input unchanged when
 * containsEmoji finds nothing. Otherwise it collapses each emoji sequence into one replacement,
 * including its modifiers, zero-width-joined parts and two-indicator flags.
 */
package com.obnolio.xiaoxuntong.bj.util;

/**
 * 过滤输入文字中的 emoji 表情
 */
public class EmojiFilter {

	/**
	 * 是否含有 emoji
	 */
	public static boolean containsEmoji(String source) {
		if (source == null) {
			return false;
		}
		for (int i = 0; i < source.length(); ) {
			int cp = source.codePointAt(i);
			if (isEmoji(cp)) {
				return true;
			}
			// Advancing by charCount steps over both halves of a surrogate pair.
			i += Character.charCount(cp);
		}
		return false;
	}

	/**
	 * 把每个 emoji（连同其后的变体选择符、肤色、零宽连接的组合）替换为 replacement
	 */
	public static String filterEmoji(String source, String replacement) {
		// Without emoji, the same string object is returned, even when replacement is null.
		if (source == null || !containsEmoji(source)) {
			return source;
		}
		if (replacement == null) {
			replacement = "";
		}
		StringBuilder sb = new StringBuilder(source.length());
		boolean inEmoji = false;	// 前一个字符属于 emoji
		boolean joined = false;		// 前一个字符是 emoji 后的零宽连接符
		boolean halfFlag = false;	// 前一个字符是旗帜的第一个区域指示符
		for (int i = 0; i < source.length(); ) {
			int cp = source.codePointAt(i);
			i += Character.charCount(cp);
			// The modifier test runs before isEmoji, so a skin tone or tag character right after
			// an emoji is absorbed into it. The same character standing alone is replaced on its
			// own, because both ranges also lie inside isEmoji.
			if (inEmoji && isEmojiModifier(cp)) {
				// 变体选择符、肤色、组合键帽等，属于前一个 emoji
				joined = cp == 0x200D;
				continue;
			}
			if (isEmoji(cp)) {
				boolean regional = cp >= 0x1F1E6 && cp <= 0x1F1FF;
				// A replacement is written unless this code point continues the previous emoji.
				// Man + ZWJ + woman yields one replacement. Two regional indicators form one flag,
				// and a third starts a new flag, because halfFlag is cleared after a pair.
				if (!(inEmoji && (joined || (halfFlag && regional)))) {
					sb.append(replacement);
					halfFlag = regional;
				} else {
					halfFlag = false;
				}
				inEmoji = true;
				joined = false;
				continue;
			}
			// Any ordinary character ends the sequence, so a later joiner or indicator starts
			// fresh.
			inEmoji = false;
			joined = false;
			halfFlag = false;
			sb.appendCodePoint(cp);
		}
		return sb.toString();
	}

	private static boolean isEmoji(int cp) {
		return (cp >= 0x1F000 && cp <= 0x1FAFF)	// 麻将、扑克、旗帜、表情、符号与象形文字等
				|| (cp >= 0x2600 && cp <= 0x27BF)	// 杂项符号、装饰符号
				|| (cp >= 0x2300 && cp <= 0x23FF)	// 杂项技术符号（⌚⏰ 等）
				|| (cp >= 0x2B05 && cp <= 0x2B55)	// 箭头、⭐、⭕ 等
				|| cp == 0x3030 || cp == 0x303D || cp == 0x3297 || cp == 0x3299
				|| (cp >= 0xE0020 && cp <= 0xE007F);	// 旗帜标签
	}

	private static boolean isEmojiModifier(int cp) {
		return cp == 0xFE0F || cp == 0xFE0E || cp == 0x200D || cp == 0x20E3
				|| (cp >= 0x1F3FB && cp <= 0x1F3FF)
				|| (cp >= 0xE0020 && cp <= 0xE007F);
	}
}
