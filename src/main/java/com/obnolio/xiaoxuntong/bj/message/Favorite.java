/*
 * Holds one favorites folder in memory: its id, name and flags, plus two parallel vectors that
 * pair each message id with the sync action to upload for it. addFavoriteMsg and removeFavoriteMsg
 * keep the vectors aligned by always touching the same index in both. delAllMsg links the folder
 * to FavoriteManager's list of all folders. Before it clears itself, it deletes from
 * favorite_msg_table and from the manager only those messages that no other loaded folder still
 * holds.
 */
package com.obnolio.xiaoxuntong.bj.message;

import com.obnolio.xiaoxuntong.bj.contact.UserManager;

import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 收藏夹：favorite_table 的一行，加上 favorite_detail_table 中属于它的消息id。
 * 由 FavoriteManager.loadFavorite 建立。
 */
public class Favorite {
	/**收藏夹id*/
	private long favoriteId;
	/**收藏夹名称*/
	private String favoriteName;
	/**是否预置收藏夹*/
	private boolean isPreset = false;
	/**待同步到服务器的操作（favorite_detail_upload_action）*/
	private byte synAction = 0;
	/**是否是在收藏/转移消息时新建的收藏夹*/
	private boolean isNew = false;
	/**收藏夹中的消息id*/
	private Vector<Long> favoriteMsgIds = new Vector<Long>();
	/**每条消息对应的同步操作，与 favoriteMsgIds 下标一致*/
	private Vector<Byte> favoriteMsgActions = new Vector<Byte>();

	public Favorite(long favoriteId) {
		this.favoriteId = favoriteId;
	}

	/**
	 * 加入一条消息，同一id只加一次
	 * @param msgId
	 * @param action 同步操作
	 */
	public void addFavoriteMsg(long msgId, byte action) {
		// indexOf boxes msgId to a Long and compares with equals, so a repeated id replaces its
		// action in place. For example, adding 7 with action 1 and then 7 with action 2 leaves one
		// entry whose action is 2.
		int index = favoriteMsgIds.indexOf(msgId);
		if (index >= 0) {
			favoriteMsgActions.set(index, action);
		} else {
			favoriteMsgIds.add(msgId);
			favoriteMsgActions.add(action);
		}
	}

	/**
	 * 只移除内存中的关联，数据库由调用者处理
	 * @param msgId
	 */
	public void removeFavoriteMsg(long msgId) {
		int index = favoriteMsgIds.indexOf(msgId);
		if (index >= 0) {
			// Removing by int index rather than by object keeps both vectors in step; an id that
			// isn't present changes nothing.
			favoriteMsgIds.remove(index);
			favoriteMsgActions.remove(index);
		}
	}

	/**
	 * 删除收藏夹时调用（调用者已删除 favorite_detail_table 中的关联）：
	 * 不再被其它收藏夹引用的消息从 favorite_msg_table 和 FavoriteManager 中删除，然后清空本收藏夹的消息。
	 * @param db
	 */
	public void delAllMsg(SQLiteDatabase db) {
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		FavoriteManager manager = FavoriteManager.getManager();
		for (int i = 0; i < favoriteMsgIds.size(); i++) {
			long msgId = favoriteMsgIds.get(i);
			boolean usedByOther = false;
			// Every folder the manager holds is scanned, and this one is skipped by reference, so
			// the work grows with folders times messages.
			for (int j = 0; j < manager.getFavoriteCount(); j++) {
				Favorite f = manager.getFavoriteByPos(j);
				if (f != this && f.favoriteMsgIds.contains(msgId)) {
					usedByOther = true;
					break;
				}
			}
			if (!usedByOther) {
				// The delete is limited to the current user's rows.
				db.execSQL("delete from favorite_msg_table where favorite_msg_id = ? and userId=? ",
						new Object[] { msgId, userId });
				FavoriteMessage msg = manager.getFavoriteMsgById(msgId);
				if (msg != null) {
					manager.removeFavoriteMsgById(msg);
				}
			}
		}
		// The vectors are cleared only after the loop, so index i stays valid while iterating.
		favoriteMsgIds.clear();
		favoriteMsgActions.clear();
	}

	public long getFavoriteId() {
		return favoriteId;
	}

	public int getFavoriteMsgCount() {
		return favoriteMsgIds.size();
	}

	public long getFavoriteMsgId(int index) {
		return favoriteMsgIds.get(index);
	}

	public String getFavoriteName() {
		return favoriteName;
	}

	public void setFavoriteName(String favoriteName) {
		this.favoriteName = favoriteName;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public void setPreset(boolean isPreset) {
		this.isPreset = isPreset;
	}

	public void setSynAction(byte synAction) {
		this.synAction = synAction;
	}
}
