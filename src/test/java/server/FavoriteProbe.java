/*
 * Formats each of a user's folders as its name, a colon and the comma-joined message ids, in the
 * order the item map yields its keys. An empty folder gives the name followed by a colon.
 */
package server;

import java.util.ArrayList;
import java.util.List;

import server.State.Folder;

/** 测试用：读出替身服务器中一个用户的收藏夹 */
public class FavoriteProbe extends Probe {

	/** 每个收藏夹一项："名称:消息id,消息id" */
	public static List<String> folders(long userId) {
		List<String> out = new ArrayList<String>();
		for (Folder f : st().user(userId).folders) {
			List<String> ids = new ArrayList<String>();
			for (Long id : f.items.keySet()) {
				ids.add(String.valueOf(id));
			}
			out.add(f.name + ":" + String.join(",", ids));
		}
		return out;
	}
}
