/*
 * Turns every notice in the server State into one string for test checks, in the map's iteration
 * order; e.g. author 7, text hi, two images and receivers 3 and 4 give 7|hi|2|3,4.
 */
package server;

import java.util.ArrayList;
import java.util.List;

import server.State.Notice;

/** 测试用：读出替身服务器中的校长通知 */
public class NoticeProbe extends Probe {

	/** 每条通知一项："作者id|正文|图片数|接收者id,接收者id" */
	public static List<String> notices() {
		List<String> out = new ArrayList<String>();
		for (Notice n : st().notices.values()) {
			List<String> ids = new ArrayList<String>();
			for (Long id : n.receivers) {
				ids.add(String.valueOf(id));
			}
			out.add(n.author + "|" + n.text + "|" + n.images.size() + "|" + String.join(",", ids));
		}
		return out;
	}
}
