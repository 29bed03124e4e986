package com.obnolio.xiaoxuntong.bj.util;

import com.obnolio.xiaoxuntong.bj.message.PubAccountRichTextInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class JsonUtil {
	/**
	 * Returns the first article's title, or "" if parsing gives null or no or an empty article
	 * list.
	 */
	public static String getPubAccountRichTextContent(String jsonStr) {
		String content = "";
		Gson gson = new Gson();
		Type type = new TypeToken<PubAccountRichTextInfo>(){}.getType();
		PubAccountRichTextInfo richInfo = gson.fromJson(jsonStr, type);
		if (richInfo != null && richInfo.articles != null && !richInfo.articles.isEmpty()) {
			content = richInfo.articles.get(0).title;
		}
		return content;
	}
}
