/*
 * Keeps the current user's favorite folders, the favorited messages and the links between them in
 * three SQLCipher tables (favorite_table, favorite_msg_table, favorite_detail_table), and mirrors
 * them in in-memory vectors that are filled once when the singleton is built. Local edits are
 * marked in the tables by an upload action value, and synFavortieOpear turns those marks into
 * UserFavoriteProtocol packages sent through the Engine. In the other direction, checkFavorite
 * finds the favorites the server holds that are absent or incomplete locally, and synFavorite
 * merges a server listing into both the tables and the vectors. Every query filters by the user id
 * read from UserManager at call time, while the vectors keep whatever was loaded at construction;
 * resetFavoriteManager drops the singleton so the next getManager reloads them.
 */
package com.obnolio.xiaoxuntong.bj.message;

import android.database.Cursor;
import android.os.Environment;

import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.UserFavoriteProtocol;
import com.obnolio.xiaoxuntong.bj.Engine;
import com.obnolio.xiaoxuntong.bj.contact.Contact;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.Util;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;

/*
 *	管理 用户 收藏夹的类
 */
public class FavoriteManager {
	/**
	 * Lazily created by getManager and set back to null by resetFavoriteManager; creation is not
	 * synchronized.
	 */
	static FavoriteManager instance = null;
	private MSMessage myFavoriteMsg = null;
	/**
	 * Lookups by id or by name scan this vector linearly and return the first match.
	 */
	Vector<Favorite> favorites = new Vector<Favorite>();// 收藏夹容器
	/**
	 * Stays null until setRelocfavoriteMessages is called; it is only stored and handed back here.
	 */
	Vector<FavoriteMessage> saveRelocfavoriteMessages;
	Vector<FavoriteMessage> favoriteMessages = new Vector<FavoriteMessage>(); // 收藏夹的消息容器
	/**
	 * Rebuilt by each checkFavorite call; after clearUnExitFavoriteId it is null until
	 * checkFavorite runs again.
	 */
	Vector<Long> unExitFavoriteId = new Vector<Long>();
	/**
	 * setCurFavorite moves the previous value into lastFavorite before replacing it.
	 */
	private Favorite curFavorite;

	private Favorite lastFavorite;
	private FavoriteMessage curFavoriteMsg;
	private boolean canSynFavorite;
	/**
	 * Holds one of the FAVORITE_ACTION_ constants below; it is only stored and returned here.
	 */
	private byte favoriteAction;
	public final static byte FAVORITE_ACTION_NONE = 0x00;
	public final static byte FAVORITE_ACTION_ADD    = 0x01;
	public final static byte FAVORITE_ACTION_REALLOT   = 0x02;
	private SQLiteDatabase db;
	private MSContact contact;

	/**
	 * The first call opens the database handle and loads every favorite for the user who is logged
	 * in at that moment.
	 */
	public static FavoriteManager getManager() {
		if (instance == null) {
			instance = new FavoriteManager();
		}
		return instance;
	}

	/**
	 * loadFavorite must run after db and contact are assigned, because it queries db and resolves
	 * aliases through contact.
	 */
	protected FavoriteManager() {
		db = MSsqlite.getDb();
		contact = MSContact.getContact();
		loadFavorite();
	}
	
	public void addFavoriteMsg(FavoriteMessage msg) {
		favoriteMessages.add(msg);
	}

	public void addFavorite(Favorite f) {
		favorites.add(f);
	}
	
	public void removeFavorite(Favorite f) {
		favorites.remove(f);
	}

	// 读取本地收藏夹
	public boolean loadFavorite() {
		// Three passes in a fixed order: favorites, then messages, then the links, which attach to
		// favorites already loaded. Entries are appended without clearing the vectors, so a second
		// call on the same instance adds them again.
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		Cursor result = null;
		// Rows whose action is 3 are left out, so a favorite deleted locally but not yet confirmed
		// by the server does not appear in memory even though its row is still present.
		result = db.rawQuery("select * from favorite_table where favorite_detail_upload_action<>3 and userId=? ", new String[] { (new StringBuilder(String.valueOf(userId))).toString() });
		if (result.getCount() > 0) {
			for (result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
				long id = result.getLong(result.getColumnIndex("favorite_id"));
				Favorite f = new Favorite(id);

				String name = result.getString(result.getColumnIndex("favorite_name"));
				f.setFavoriteName(name);

				// Any nonzero value in favorite_prsete marks the favorite as preset.
				byte identity = (byte) result.getInt(result.getColumnIndex("favorite_prsete"));
				if (identity == 0) {
					f.setPreset(false);
				} else {
					f.setPreset(true);
				}
				// The stored action is kept on the object so the favorite still carries its
				// pending state after a restart.
				byte action = (byte) result.getInt(result.getColumnIndex("favorite_detail_upload_action"));
				f.setSynAction(action);
				favorites.add(f);
			}
		}
		result.close();

		// Messages are not filtered by action; each stored message is loaded whether or not any
		// link refers to it.
		result = db.rawQuery("select * from favorite_msg_table where userId=? ", new String[] { (new StringBuilder(String.valueOf(userId))).toString() });
		if (result.getCount() > 0) {
			for (result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
				long id = result.getLong(result.getColumnIndex("favorite_msg_id"));
				byte identity = (byte) result.getInt(result.getColumnIndex("favorite_msg_user_flag"));
				FavoriteMessage msg = new FavoriteMessage(id);
				msg.setFavoriteMsgUserIdentity(identity);
				
				long contactId = result.getLong(result.getColumnIndex("favorite_msg_contact_id"));
				msg.setFavoriteMsgContactId(contactId);
				String alias = result.getString(result.getColumnIndex("favorite_msg_alias"));
				// A contact still in the address book overrides the stored alias and also supplies
				// the avatar URL; otherwise only the alias saved at insert time is used.
				Contact c = contact.getAContact(contactId);
				if ( c !=null ){
					msg.setFavoriteMsgContactAvatarUrl(c.getAvatarAdressURL());
					msg.setFavoriteMsgContactAlas(c.getAlias());
				}else{
					msg.setFavoriteMsgContactAlas(alias);
				}
				
				short contentType = (short) result.getInt(result.getColumnIndex("favorite_msg_content_type"));
				msg.setFavoriteMsgContentType(contentType);
				
				String content = result.getString(result.getColumnIndex("favorite_msg_content"));// 这里保存的内容地址取决协议，图片语音就不一定
				msg.setFavoriteMsgContent(content);
				
				msg.setFavoriteMsgAudioLen(result.getInt(result.getColumnIndex("favorite_msg_audio_len")));
				//set picture addr(original,preview) and picture remote addr (original,preview)
				if (contentType == 2) {
					// The remote URL is stored as "preview#original"; for example
					// "srv/p1.jpg#srv/o1.jpg" gives preview URL "srv/p1.jpg" and original URL
					// "srv/o1.jpg", and a value without '#' is used for both.
					String url = result.getString(result.getColumnIndex("favorite_msg_content_url"));
					int index;											
			    	  //get file remote addr and display address
				    index = url.indexOf("#");
				    if (index >= 0)
				    {
				    	msg.setmPicPrivewUrl(url.substring(0,index));
				    	msg.setmPicUrl(url.substring(index+1));
				    }
				    else
				    {
				    	msg.setmPicPrivewUrl(url);
				    	msg.setmPicUrl(url);
				    }
				    
				    // The local content holds the two saved file paths in the same
				    // "preview#original" form, split the same way.
				    index = msg.getFavoriteMsgContent().indexOf("#");
				    if ( index >= 0 )
				    {
				    	msg.setmPicPrivewAddr(msg.getFavoriteMsgContent().substring(0,index));
				    	msg.setmPicAddr(msg.getFavoriteMsgContent().substring(index+1));
				    }
				    else
				    {
				    	msg.setmPicPrivewAddr(msg.getFavoriteMsgContent());
				    	msg.setmPicAddr(msg.getFavoriteMsgContent());
				    }
				}
						
				// The pattern must match the one synFavorite uses when it writes
				// favorite_msg_time.
				String time = result.getString(result.getColumnIndex("favorite_msg_time"));
				msg.setFavoriteMsgTime(Util.StringToDate(time, "yyyy-MM-dd HH:mm:ss"));
				
				favoriteMessages.add(msg);
			}
		}
		result.close();

		// Links with action 3 are skipped, as are links whose favorite is not in memory, because
		// getFavoriteById then returns null.
		result = db.rawQuery("select * from favorite_detail_table where favorite_detail_upload_action<>3 and userId=? ", new String[] { (new StringBuilder(String.valueOf(userId))).toString() });
		if (result.getCount() > 0) {
			for (result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
				long favoriteId = result.getLong(result.getColumnIndex("favorite_id"));
				long favoriteMsgId = result.getLong(result.getColumnIndex("favorite_msg_id"));
				byte action = (byte) result.getInt(result.getColumnIndex("favorite_detail_upload_action"));
				Favorite f = getFavoriteById(favoriteId);
				if (f != null) {
					f.addFavoriteMsg(favoriteMsgId, action);
				}
			}
		}
		result.close();

		return true;
	}

	// 把本地未同步的收藏夹及收藏消息操作发送给服务器
	public void synFavortieOpear(Engine engine) {
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		// Each pending row becomes one package with command 4647: a renamed favorite (action 2) as
		// operaType 4, a deleted one (3) as 5; an added link (1) as 6, a deleted link (3) as 7.
		// Stored actions are not changed here; the replies clear them.
		Cursor result = db.rawQuery("select * from favorite_table where favorite_detail_upload_action<>0 and userId=? ", new String[] { (new StringBuilder(String.valueOf(userId))).toString() });

		if (result.getCount() > 0) {
			for (result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
				byte action = (byte) result.getInt(result.getColumnIndex("favorite_detail_upload_action"));

				if (action == 2) {
					UserFavoriteProtocol pro = new UserFavoriteProtocol();
					pro.command = CMD.USER_REQ_FAVORITE;
					pro.operaType = 4;

					long id = result.getLong(result.getColumnIndex("favorite_id"));

					String name = result.getString(result.getColumnIndex("favorite_name"));

					pro.favoriteID = id;
					pro.favoriteName = name;

					byte[] data = pro.clientPack();

					if (data != null) {
						engine.sendPack(new MSPackage(1, 0L, data));
					}

				} else if (action == 3) {
					UserFavoriteProtocol pro = new UserFavoriteProtocol();
					pro.command = CMD.USER_REQ_FAVORITE;
					pro.operaType = 5;

					long id = result.getLong(result.getColumnIndex("favorite_id"));

					pro.favoriteID = id;
					byte[] data = pro.clientPack();

					if (data != null) {
						engine.sendPack(new MSPackage(1, 0L, data));
					}

				}
			}
		}
		result.close();

		// Link operations are sent after all favorite operations from the first query.
		result = db.rawQuery("select * from favorite_detail_table where favorite_detail_upload_action<>0 and userId=? ", new String[] { (new StringBuilder(String.valueOf(userId))).toString() });

		if (result.getCount() > 0) {
			for (result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
				byte action = (byte) result.getInt(result.getColumnIndex("favorite_detail_upload_action"));
				long favoriteId = result.getLong(result.getColumnIndex("favorite_id"));
				long favoriteMsgId = result.getLong(result.getColumnIndex("favorite_msg_id"));
				if (action == 1) {
					UserFavoriteProtocol pro = new UserFavoriteProtocol();
					pro.command = CMD.USER_REQ_FAVORITE;
					pro.operaType = 6;

					pro.favoriteID = favoriteId;
					pro.messageID = favoriteMsgId;
					// The message type comes from the in-memory message, so a link with action 1
					// needs its message loaded into favoriteMessages.
					pro.messageType = getFavoriteMsgById(pro.messageID).getFavoriteMsgUserIdentity();

					byte[] data = pro.clientPack();
					if (data != null) {
						engine.sendPack(new MSPackage(1, 0L, data));
					}
				} else if (action == 3) {
					UserFavoriteProtocol pro = new UserFavoriteProtocol();
					pro.command = CMD.USER_REQ_FAVORITE;
					pro.operaType = 7;
					pro.favoriteID = favoriteId;

					// Each deleted link is sent alone, as a one-element id array.
					pro.messageDelIDs = new long[1];
					pro.messageDelIDs[0] = favoriteMsgId;

					byte[] data = pro.clientPack();
					if (data != null) {
						engine.sendPack(new MSPackage(1, 0L, data));
					}
				}
			}
		}
		result.close();
	}

	public int getFavoriteCount() {
		return this.favorites.size();
	}

	/**
	 * Vector.get throws ArrayIndexOutOfBoundsException when pos is outside
	 * 0..getFavoriteCount()-1.
	 */
	public Favorite getFavoriteByPos(int pos) {
		return this.favorites.get(pos);
	}

	public Favorite getFavoriteById(long id) {
		for (Favorite f : favorites) {
			if (f.getFavoriteId() == id) {
				return f;
			}
		}
		return null;
	}

	/**
	 * The comparison ignores case, so "Work" and "work" resolve to the same favorite.
	 */
	public Favorite getFavoriteByName(String name) {
		for (Favorite f : favorites) {
			if (f.getFavoriteName().equalsIgnoreCase(name)) {
				return f;
			}
		}
		return null;
	}

	public FavoriteMessage getFavoriteMsgById(long id) {
		for (FavoriteMessage msg : favoriteMessages) {
			if (msg.getFavoriteMsgId() == id) {
				return msg;
			}
		}
		return null;
	}

	/**
	 * Removes by object identity or equals, not by id, and touches memory only; the table row
	 * stays.
	 */
	public void removeFavoriteMsgById(FavoriteMessage msg) {
		favoriteMessages.remove(msg);
	}

	public Favorite getCurFavorite() {
		return curFavorite;
	}

	/**
	 * Passing the same favorite twice makes lastFavorite equal to curFavorite.
	 */
	public void setCurFavorite(Favorite curFavorite) {
		setLastFavorite(this.curFavorite);
		this.curFavorite = curFavorite;
	}

	public FavoriteMessage getCurFavoriteMsg() {
		return curFavoriteMsg;
	}

	public void setCurFavoriteMsg(FavoriteMessage curFavoriteMsg) {
		this.curFavoriteMsg = curFavoriteMsg;
	}


	public Vector<FavoriteMessage> getRelocfavoriteMessages() {
		return saveRelocfavoriteMessages;
	}

	public void setRelocfavoriteMessages(Vector<FavoriteMessage> msgs) {
		this.saveRelocfavoriteMessages = msgs;
	}
	
	// 找出服务器传回来的、本地不存在或消息不全的收藏夹
		public void checkFavorite(long[] favoriteIds, long[][] msgIds) {
			// A fresh vector is made before the null check, so null input leaves an empty result
			// rather than the previous one.
			unExitFavoriteId = new Vector<Long>();
			
			if ( favoriteIds == null || msgIds == null )
				return;

			// 先检查是否有新的收藏夹  如果有 先跳过
			for (int i = 0; i < favoriteIds.length; i++) {
				// First pass: every server favorite id with no local match is recorded.
				boolean exists = false;
				for (Favorite f : this.favorites) {
					if (f.getFavoriteId() == favoriteIds[i]) {
						exists = true;
					}
				}
				if (!exists){
					unExitFavoriteId.add(favoriteIds[i]);
				}
			}

			// msgIds[i] belongs to favoriteIds[i]. Example: server favorites [10, 11] with
			// messages [[5, 6], [7]], local favorite 10 holding only message 5; pass one records
			// 11, and message 6 then records 10, giving [11, 10].
			for (int i = 0; i < msgIds.length; i++) {
				// 如果是服务器有本地没有的新收藏夹 跳过
				if (unExitFavoriteId.contains(favoriteIds[i])) {
					continue;
				}

				// 该收藏夹下没有任何消息
				if (msgIds[i] == null) {
					continue;
				}

				// Every id reaching this point matched a local favorite in the first pass, so the
				// lookup finds it.
				Favorite f = getFavoriteById(favoriteIds[i]);

				// 检查服务器的收藏消息在本地收藏夹中是否存在
				for (int j=0; j < msgIds[i].length; j++) {
					boolean exists = false;
					// A favorite is added at most once, even when several of its messages are
					// missing.
					for (int k = 0; k < f.getFavoriteMsgCount(); k++) {
						if (f.getFavoriteMsgId(k) == msgIds[i][j]) {
							exists = true;
						}
					}
					
					if (!exists) {
						if (!unExitFavoriteId.contains(favoriteIds[i])){
							unExitFavoriteId.add(favoriteIds[i]);
						}
					}
				}
			}
		}

		public Vector<Long> getUnExitFavoriteId() {
			return unExitFavoriteId;
		}

		/**
		 * The field is left null afterwards, so getUnExitFavoriteId returns null until the next
		 * checkFavorite.
		 */
		public void clearUnExitFavoriteId() {
			this.unExitFavoriteId.clear();
			this.unExitFavoriteId = null;
		}
		
		// 同步收藏夹消息
		public boolean synFavorite(UserFavoriteProtocol pro) {
			// Only operaType 2, a full listing, is merged; any other type returns true with
			// nothing changed. The arrays are parallel: favoriteIDs, favoriteNames and
			// favoritePreset are indexed by i, and the per-message arrays by i and j.
			long userId = UserManager.getInstance().getUserInfo().getUserId();
			if (pro.operaType == 2) {
				for (int i = 0; i < pro.favoriteIDs.length; i++) { // 根据收藏夹数目 有 几个收藏夹 i 循环几次
					Favorite f = getFavoriteById(pro.favoriteIDs[i]);
					// A favorite missing from memory may be one deleted locally whose delete is
					// still pending (action 3); it is skipped so the server listing does not bring
					// it back.
					if (f == null) {
						Cursor deleted = db.rawQuery("select * from favorite_table where favorite_id = ? and favorite_detail_upload_action=3 and userId=? ", new String[] { String.valueOf(pro.favoriteIDs[i]), String.valueOf(userId) });
						boolean pendingDelete = deleted.getCount() > 0;
						deleted.close();
						if (pendingDelete) {
							continue;
						}
					}
					// Favorites that come from the server are stored with action 0, so
					// synFavortieOpear will not send them back.
					if (f == null) { // 收藏夹不存在时 要添加到数据库 和 缓存中
						Object[] data1 = new Object[5];
						data1[0] = pro.favoriteIDs[i];
						data1[1] = pro.favoriteNames[i];
						data1[2] = pro.favoritePreset[i];
						data1[3] = (byte) 0;
						data1[4] = userId;
						db.execSQL(	"insert into favorite_table(favorite_id,favorite_name,favorite_prsete,favorite_detail_upload_action,userId) values (?,?,?,?,?)",data1);

						f = new Favorite(pro.favoriteIDs[i]);

						f.setFavoriteName(pro.favoriteNames[i]);

						if (pro.favoritePreset[i] == 0) {
							f.setPreset(false);
						} else {
							f.setPreset(true);
						}

						f.setSynAction((byte) 0);

						favorites.add(f);
					}

					// 全部的 消息ID
					if (pro.messageIDs[i] == null) { // 收藏夹为空   继续下一个循环
						continue;
					}

					for (int j = 0; j < pro.messageIDs[i].length; j++) {// 根据这个收藏夹下面 几个收藏消息 j 循环几次
						String[] id = new String[2];
						id[0] = new StringBuilder().append(pro.messageIDs[i][j]).toString();
						id[1] = (new StringBuilder(String.valueOf(userId))).toString();
						// The message row is created only when it is absent; an existing row and
						// its in-memory object are left as they are.
						Cursor result = db.rawQuery("select * from favorite_msg_table where favorite_msg_id = ?  and userId=? ", id);
						String alias = "";
						String originalAddr = "";
						String originalUrl = "";
						String picPrivewUrl  = "";
						String picPrivewAddr = "";
						if (result.getCount() == 0) { // 如果数据库中不存在这个消息 是这样
							if (pro.types[i][j] == 1) {
								try {
									// Type 1 content is the UTF-8 text itself and is stored as the
									// local content.
									originalAddr = new String(pro.contents[i][j],"UTF-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								
							} else if (pro.types[i][j] == 2) {
								try {
									originalUrl = new String(pro.contents[i][j],"UTF-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								
								//url is preview#original, to preview#original addr
								int index;
								// For "srv/a/p1.jpg#srv/b/o1.jpg" this gives preview path
								// picDir+"p1.jpg" and local content
								// picDir+"p1.jpg#"+picDir+"o1.jpg". A '#' at position 0 or no '#'
								// falls to the single-file branch, which names the file after the
								// last '/'.
								index = originalUrl.indexOf("#");
								if( index > 0) { 
									picPrivewUrl = originalUrl.substring(0, index);
									String pictureAddr = originalUrl.substring(index + 1);
									String singlePrivewAddr = picPrivewUrl.substring(picPrivewUrl.lastIndexOf("/") + 1);
									picPrivewAddr = UserManager.getInstance().getPicDir() + singlePrivewAddr;
									singlePrivewAddr = pictureAddr.substring(pictureAddr.lastIndexOf("/") + 1);
									String savePictureAddr = UserManager.getInstance().getPicDir() + singlePrivewAddr;
									originalAddr = picPrivewAddr + "#" + savePictureAddr;
								}
								else {
									String singlePrivewAddr = originalUrl.substring(originalUrl.lastIndexOf("/") + 1);
									originalAddr = UserManager.getInstance().getPicDir() + singlePrivewAddr;
								}
								
							} else if (pro.types[i][j] == 4) {
								try {
									originalUrl = new String(pro.contents[i][j],"UTF-8"); 
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								// Type 4 content is a remote address; the local file path is
								// derived from it by Util.buildAudioAddress.
								originalAddr = Util.buildAudioAddress(originalUrl);
								AppLogger.i("lxc", "audio name: " + originalAddr);
							}

							// Media is downloaded only while external storage is mounted; without
							// it the row still records the local path even though no file was
							// written.
							if ( pro.types[i][j] == 4 ){
								// 判断是否有sd卡
								if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
									Util.downloadNewAvatar(originalUrl, originalAddr, false);
								}
							}

							// For a two-part picture URL only the preview image is downloaded
							// here; otherwise the single file is downloaded.
							if (pro.types[i][j] == 2) {
								if (originalUrl.indexOf("#") > 0 ) {
									if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
										Util.downloadNewAvatar( picPrivewUrl, picPrivewAddr, true );
									}
								}
								else {
									if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
										Util.downloadNewAvatar( originalUrl, originalAddr, true );
									}
								}
							}
							
							// Stored as text in the same pattern loadFavorite parses.
							String dataSql = Util.DateToString(pro.dateTimes[i][j],"yyyy-MM-dd HH:mm:ss");
							Object[] data = null;
							// A nonzero contact id fills in the avatar address and alias,
							// preferring the address-book contact over the values sent by the
							// server.
							if (pro.contactUserIDs[i][j] != 0) {
								Contact c = MSContact.getContact().getAContact(pro.contactUserIDs[i][j]);
								String AvatarAdressUrl = null;
								if (c == null) {
									AvatarAdressUrl = Util.buildAvatarAdresses(pro.contactUserAvatarURLs[i][j]);
									alias = pro.contactUserAlias[i][j];
								} else {
									AvatarAdressUrl = c.getAvatarAdress();
									alias = c.getAlias();
								}
								
								data = new Object[] { pro.messageIDs[i][j],
									pro.messageUserIdentitys[i][j],
									pro.contactUserIDs[i][j],
									AvatarAdressUrl,
									alias,
									pro.types[i][j],
									originalAddr,
									pro.contentLengths[i][j], 
									originalUrl,
									dataSql,
									userId};
							} else {
								// With contact id 0 the avatar and alias columns are empty
								// strings, and alias stays "" for the in-memory object as well.
								data = new Object[] { pro.messageIDs[i][j],
										pro.messageUserIdentitys[i][j],
										pro.contactUserIDs[i][j],
										"",
										"",
										pro.types[i][j],
										originalAddr,
										pro.contentLengths[i][j],
										originalUrl,
										dataSql,
										userId};
							}
							
							// The eleven values follow the column list in order;
							// favorite_msg_audio_len receives the content length for every type.
							db.execSQL("insert into favorite_msg_table(favorite_msg_id,favorite_msg_user_flag,favorite_msg_contact_id,favorite_msg_avatar,favorite_msg_alias,favorite_msg_content_type,favorite_msg_content,favorite_msg_audio_len ,favorite_msg_content_url,favorite_msg_time,userId) values (?,?,?,?,?,?,?,?,?,?,?)", data);

							FavoriteMessage msg = new FavoriteMessage(pro.messageIDs[i][j]);
							msg.setFavoriteMsgUserIdentity(pro.messageUserIdentitys[i][j]);
							msg.setFavoriteMsgContactId(pro.contactUserIDs[i][j]);
							// The in-memory object gets the server's avatar URL as sent, while the
							// row stores the address chosen above.
							msg.setFavoriteMsgContactAvatarUrl(pro.contactUserAvatarURLs[i][j]);
							msg.setFavoriteMsgContactAlas(alias);
							msg.setFavoriteMsgContentType(pro.types[i][j]);
							msg.setFavoriteMsgContent(originalAddr);
							msg.setFavoriteMsgAudioLen(pro.contentLengths[i][j]);
							msg.setFavoriteMsgTime(pro.dateTimes[i][j]);
							
							// The in-memory picture fields are split from the remote URL and the
							// local content in the same way loadFavorite splits them.
							if (pro.types[i][j] == 2) {
								String url = originalUrl;
								int index;											
						    	  //get file remote addr and display address
							    index = url.indexOf("#");
							    if (index >= 0)
							    {
							    	msg.setmPicPrivewUrl(url.substring(0,index));
							    	msg.setmPicUrl(url.substring(index+1));
							    }
							    else
							    {
							    	msg.setmPicPrivewUrl(url);
							    	msg.setmPicUrl(url);
							    }
							    
							    index = msg.getFavoriteMsgContent().indexOf("#");
							    if ( index >= 0 )
							    {
							    	msg.setmPicPrivewAddr(msg.getFavoriteMsgContent().substring(0,index));
							    	msg.setmPicAddr(msg.getFavoriteMsgContent().substring(index+1));
							    }
							    else
							    {
							    	msg.setmPicPrivewAddr(msg.getFavoriteMsgContent());
							    	msg.setmPicAddr(msg.getFavoriteMsgContent());
							    }
							}
							
							favoriteMessages.add(msg); 
						}
						result.close();

						// The link is added only when the favorite and message pair is not yet
						// stored, so repeated listings do not create duplicates.
						String[] id2 = new String[3];
						id2[0] = new StringBuilder().append(pro.favoriteIDs[i]).toString();
						id2[1] = new StringBuilder().append(pro.messageIDs[i][j]).toString();
						id2[2] = (new StringBuilder(String.valueOf(userId))).toString();
						result = db.rawQuery("select * from favorite_detail_table where favorite_id = ? and favorite_msg_id = ?  and userId=? ", id2);
						if (result.getCount() == 0) {
							Object[] data2 = new Object[4];
							data2[0] = pro.favoriteIDs[i];
							data2[1] = pro.messageIDs[i][j];
							data2[2] = (byte) 0;
							data2[3] = userId;

							// Links received from the server are stored with action 0, both in the
							// table and on the Favorite.
							db.execSQL(	"insert into favorite_detail_table(favorite_id,favorite_msg_id,favorite_detail_upload_action,userId) values (?,?,?,?)",data2);

							// f is never null here: it was either found in memory or created
							// above, since the pending-delete case skips to the next favorite.
							f.addFavoriteMsg(pro.messageIDs[i][j], (byte) 0);
						}
						result.close();
					}
				}
				// Both paths return true; the result does not report whether anything was
				// inserted.
				return true;
			}
			return true;
		}

	/**
	 * @return the myFavoriteMsg
	 */
	public MSMessage getMyFavoriteMsg() {
		return myFavoriteMsg;
	}

	/**
	 * @param myFavoriteMsg
	 *            the myFavoriteMsg to set
	 */
	public void setMyFavoriteMsg(MSMessage myFavoriteMsg) {
		this.myFavoriteMsg = myFavoriteMsg;
	}

	/**
	 * A flag kept for callers; nothing in this class reads it.
	 */
	public boolean canSynFavorite(){
		return canSynFavorite;
	}
	
	public void setSynFavorite(boolean synFavorite){
		this.canSynFavorite = synFavorite;
	}
	
	public byte getFavoriteAction() {
		return favoriteAction;
	}

	public void setFavoriteAction(byte favoriteAction) {
		this.favoriteAction = favoriteAction;
	}

	public Favorite getLastFavorite() {
		return lastFavorite;
	}

	public void setLastFavorite(Favorite lastFavorite) {
		this.lastFavorite = lastFavorite;
	}
	
	/**
	 * Clears memory only; the tables are kept and are reloaded by the next getManager, which
	 * builds a new instance once instance is null.
	 */
	public void resetFavoriteManager(){
		if ( favorites != null ){
			favorites.clear();
		}
		
		if ( favoriteMessages != null ){
			favoriteMessages.clear();
		}
		
		if( unExitFavoriteId != null ){
			unExitFavoriteId.clear();
		}
		instance = null;
	}
	
	/**
	 * Deletes the current user's rows from all three tables in the given database and leaves the
	 * in-memory vectors untouched.
	 */
	public static void clearFavoriteMessageByUid(SQLiteDatabase db ){
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		
		db.execSQL("delete from favorite_table where userId=? ", new String[] { (new StringBuilder(String.valueOf(userId))).toString() });
		db.execSQL("delete from favorite_msg_table where userId=? ", new String[] { (new StringBuilder(String.valueOf(userId))).toString() });
		db.execSQL("delete from favorite_detail_table where userId=? ", new String[] { (new StringBuilder(String.valueOf(userId))).toString() });
	}
}
