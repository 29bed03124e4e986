/*
 * Shows the messages of the manager's current favorite in a list where taps toggle selection, then
 * either deletes the selected messages or hands them to the favorite screen for relocation. The
 * selection lives in selFavoriteMsg, which is shared by the row click listener, the select-all
 * button, the adapter's checkbox rendering and delFavoriteMsg. Deleting updates and removes local
 * database rows for each message, drops it from the favorite and the manager, then sends one
 * server request listing every removed id. The list reads its rows by position from the current
 * favorite, so refresh must follow any change to that favorite or to the selection.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.UserFavoriteProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.Contact;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.message.Favorite;
import com.obnolio.xiaoxuntong.bj.message.FavoriteManager;
import com.obnolio.xiaoxuntong.bj.message.FavoriteMessage;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.widget.RoundCornerImageView;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;

public class FavoriteMsgEditScreen extends ScreenBase {

	public static final String TAG = FavoriteMsgEditScreen.class.getCanonicalName();

	ListView        favoriteMsgList;
	RelativeLayout  favoriteListBg;

	FavoriteMsgListAdapter  listAdapter;

	Button          selAllBtn;
	Button          delBtn;
	Button          relocatBtn;

	FavoriteManager favoriteManager;

	/**
	 * Messages currently ticked, as returned by getFavoriteMsgById; membership is tested with
	 * contains, both when toggling and when drawing each row's checkbox.
	 */
	private Vector<FavoriteMessage> selFavoriteMsg;
	private SQLiteDatabase          db;
	Context                         context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		favoriteManager = FavoriteManager.getManager();

		db = MSsqlite.getDb();

		View v = inflater.inflate(R.layout.favorite_edit, container, false);

		context = v.getContext();

		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		// The title, the list count and every row read getCurFavorite, so the manager must have a
		// current favorite set before this view is created.
		topbar.getTilte().setText(favoriteManager.getCurFavorite().getFavoriteName());

		topbar.getRightBtn().setVisibility(View.GONE);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				engine.setState(MS_STATE_FAVORITE_MSG);
			}
		});

		selFavoriteMsg = new Vector<FavoriteMessage>();

		favoriteListBg = (RelativeLayout) v.findViewById(R.id.favorite_list_bg);

		favoriteMsgList = (ListView) v.findViewById(R.id.favorite_list);

		listAdapter = new FavoriteMsgListAdapter(v.getContext());
		favoriteMsgList.setAdapter(listAdapter);
		favoriteMsgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Position maps to a message id through the current favorite's order, the same
				// mapping getView uses, so the toggled message matches the row that was drawn.
				long msgId = favoriteManager.getCurFavorite().getFavoriteMsgId(position);
				FavoriteMessage msg = favoriteManager.getFavoriteMsgById(msgId);
				if (selFavoriteMsg.contains(msg)) {
					selFavoriteMsg.remove(msg);
				} else {
					selFavoriteMsg.add(msg);
				}

				refresh(false);

				// The select-all label flips once the selection size equals the favorite's message
				// count; with 3 messages and 3 selected it reads "取消全选", otherwise "全选".
				if (favoriteManager.getCurFavorite().getFavoriteMsgCount() == selFavoriteMsg.size()) {
					selAllBtn.setText("取消全选");
				} else {
					selAllBtn.setText("全选");
				}

				// Delete and relocate are enabled only while at least one message is selected.
				if (selFavoriteMsg.size() > 0) {
					delBtn.setEnabled(true);
					relocatBtn.setEnabled(true);
				} else {
					delBtn.setEnabled(false);
					relocatBtn.setEnabled(false);
				}
			}

		});

		// The buttons are looked up after the item listener is registered; that listener only
		// reads them at click time, so this order is fine.
		selAllBtn = (Button) v.findViewById(R.id.favorite_sel_all_btn);

		delBtn = (Button) v.findViewById(R.id.favorite_del_btn);

		relocatBtn = (Button) v.findViewById(R.id.favorite_sort_btn);

		selAllBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// When not everything is selected, every missing message is added, and the
				// contains check prevents duplicates so the size can reach the count; with 5
				// messages and 2 selected, the other 3 are added. Otherwise the whole selection is
				// cleared.
				if (favoriteManager.getCurFavorite().getFavoriteMsgCount() != selFavoriteMsg.size()) {

					for (int i = 0; i < listAdapter.getCount(); i++) {

						long msgId = favoriteManager.getCurFavorite().getFavoriteMsgId(i);
						FavoriteMessage msg = favoriteManager.getFavoriteMsgById(msgId);

						if (!selFavoriteMsg.contains(msg)) {
							selFavoriteMsg.add(msg);
						}
					}

					selAllBtn.setText("取消全选");

				} else {
					selFavoriteMsg.removeAllElements();
					selAllBtn.setText("全选");
				}

				refresh(false);

				if (selFavoriteMsg.size() > 0) {
					delBtn.setEnabled(true);
					relocatBtn.setEnabled(true);
				} else {
					delBtn.setEnabled(false);
					relocatBtn.setEnabled(false);
				}

			}
		});

		delBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				// An empty selection shows a tip instead of opening the confirmation dialog.
				if ((selFavoriteMsg == null) || (selFavoriteMsg.size() <= 0)) {
					Toast.makeText(context, R.string.favorite_select_item_tip, Toast.LENGTH_SHORT).show();
					return;
				}

				// Returns before any local change when checkNetConnected reports no connection,
				// since deletion also needs a request to the server.
				if (!checkNetConnected()) {
					return;
				}

				new AlertDialog.Builder(v.getContext()).setTitle(R.string.tip).setMessage(R.string.del_favorite_msg_tip).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Deletes first so refresh sees the reduced count, then clears the
						// selection; if the favorite is now empty, the screen returns to the
						// message list.
						delFavoriteMsg(favoriteManager.getCurFavorite(), selFavoriteMsg);
						refresh(false);
						selFavoriteMsg.removeAllElements();

						if (favoriteManager.getCurFavorite().getFavoriteMsgCount() <= 0) {
							engine.setState(MS_STATE_FAVORITE_MSG);
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
			}
		});

		relocatBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if ((selFavoriteMsg == null) || (selFavoriteMsg.size() <= 0)) {
					Toast.makeText(context, R.string.favorite_select_item_tip, Toast.LENGTH_SHORT).show();
					return;
				}

				if (!checkNetConnected()) {
					return;
				}
				// Hands the selection and an action code to the manager before switching to the
				// favorite screen.
				favoriteManager.setRelocfavoriteMessages(selFavoriteMsg);
				favoriteManager.setFavoriteAction((byte) 2);
				engine.setState(MS_STATE_FAVORITE);
			}
		});

		return v;
	}

	/**
	 * For each selected message, marks its detail row, removes it from the favorite, the manager
	 * and the message table, and records its id; msgIds is sized from the selection, so every slot
	 * is filled in iteration order.
	 */
	public void delFavoriteMsg(Favorite favorite, Vector<FavoriteMessage> selFavoriteMsg) {
		long userId = UserManager.getInstance().getUserInfo().getUserId();

		long[] msgIds = new long[selFavoriteMsg.size()];
		int i = 0;
		for (FavoriteMessage msg : selFavoriteMsg) {
			//1.update favorite detail action = del in local DB
			ContentValues cv = new ContentValues();
			// The detail row is matched on favorite id, message id and user id; the ids are turned
			// into strings because update takes String selection arguments.
			cv.put("favorite_detail_upload_action", Byte.valueOf((byte) 3));

			String[] args = new String[] {
			        "" + favorite.getFavoriteId(), "" + msg.getFavoriteMsgId(), userId + ""
			};
			this.db.update("favorite_detail_table", cv, "favorite_id = ? and favorite_msg_id =? and userId=? ", args);

			//2.remove msg id from favorite object
			favorite.removeFavoriteMsg(msg.getFavoriteMsgId());

			//3.remove FavoriteMsg from favoriteManager and db
			FavoriteManager.getManager().removeFavoriteMsgById(msg);
			// Removes the message row for this user, with the id and user id bound as arguments
			// rather than written into the SQL text.
			db.execSQL("delete from favorite_msg_table where favorite_msg_id = " + " ?" + " and userId=? ", new Object[] {
			        msg.getFavoriteMsgId(), userId
			});

			msgIds[i] = msg.getFavoriteMsgId();
			i++;
		}

		//4.send pack to server
		UserFavoriteProtocol pro = new UserFavoriteProtocol();
		// One request covers the whole batch, carrying the favorite id and all removed ids; it is
		// sent only if clientPack returns bytes, while the local changes above stay applied either
		// way.
		pro.command = CMD.USER_REQ_FAVORITE;
		pro.operaType = 7;
		pro.favoriteID = favorite.getFavoriteId();
		pro.messageDelIDs = msgIds;
		byte[] binMsg = pro.clientPack();
		if (binMsg != null) {
			engine.sendPack(new MSPackage(1, 0L, binMsg));
		}
	}

	@Override
	public void handleMessage(Bundle msg) {
	}

	@Override
	public void refresh(boolean bDataChanged) {
		// bDataChanged is ignored; notifying the adapter makes it re-read the count and redraw
		// rows from the current favorite and the selection.
		listAdapter.notifyDataSetChanged();

		AppLogger.i("dcc", "favorite msg edit refresh() selFavoriteMsg.size()= " + selFavoriteMsg.size());
	}

	/**
	 * Rows are resolved on demand from the current favorite by position, with no list of its own.
	 */
	public class FavoriteMsgListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public FavoriteMsgListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return favoriteManager.getCurFavorite().getFavoriteMsgCount();
		}

		/**
		 * getItem returns null and getItemId returns 0, so callers such as the click listener
		 * recompute the message from the position.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public Vector<FavoriteMessage> getSelList() {
			return selFavoriteMsg;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			FavoriteMsgEditListHolder holder;

			// Recycled rows reuse the holder stored in the view's tag, which saves repeated
			// findViewById lookups.
			if (convertView == null) {
				holder = new FavoriteMsgEditListHolder();
				convertView = mInflater.inflate(R.layout.favorite_edit_list_item, null);
				holder.avatar = (ImageView) convertView.findViewById(R.id.topic_contact_avatar);
				holder.name = (TextView) convertView.findViewById(R.id.topic_contact_name);
				holder.time = (TextView) convertView.findViewById(R.id.topic_contact_time);
				holder.preview = (TextView) convertView.findViewById(R.id.topic_contact_preview);

				holder.isSelect = (CheckBox) convertView.findViewById(R.id.topic_chkbox);
				// The checkbox is not clickable, so taps reach the list row, whose listener
				// toggles the selection; the box is then set from selFavoriteMsg on redraw.
				holder.isSelect.setClickable(false);

				convertView.setTag(holder);
			} else {
				holder = (FavoriteMsgEditListHolder) convertView.getTag();
			}

			((RoundCornerImageView) holder.avatar).setShowVipIcon(false);

			long msgId = favoriteManager.getCurFavorite().getFavoriteMsgId(position);
			FavoriteMessage msg = favoriteManager.getFavoriteMsgById(msgId);
			if (msg != null) {
				Contact contact = MSContact.getContact().getAContact(msg.getFavoriteMsgContactId());
				showVipIcon(contact, holder.avatar);
			}

			// A missing message or a contact id of 0 shows the default avatar and the group
			// message label.
			if ((msg == null) || (msg.getFavoriteMsgContactId() == 0)) {
				holder.avatar.setImageResource(R.drawable.avatar_default_mid);
				holder.name.setText(R.string.group_message);
			} else {
				setAvartar(msg.getFavoriteMsgContactAvatarUrl(), holder.avatar, R.drawable.avatar_default_mid);
				holder.name.setText(msg.getFavoriteMsgContactAlas());
			}

			// content type: 1 text, 2 picture, 4 audio
			if (msg == null) {
				holder.preview.setText("");
			} else if (msg.getFavoriteMsgContentType() == 1) {
				holder.preview.setText(msg.getFavoriteMsgContent());
			} else if (msg.getFavoriteMsgContentType() == 2) {
				holder.preview.setText(R.string.picture);
			} else if (msg.getFavoriteMsgContentType() == 4) {
				holder.preview.setText(R.string.audio);
			}

			// A missing message shows an empty time instead of calling into a null object.
			holder.time.setText(msg == null ? "" : msg.getFavoriteMsgStrTime(convertView.getContext()));

			// The checkbox mirrors selection membership and is set both ways, because recycled
			// views keep their previous state.
			if (selFavoriteMsg.contains(msg)) {
				holder.isSelect.setChecked(true);
			} else {
				holder.isSelect.setChecked(false);
			}

			return convertView;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

}
