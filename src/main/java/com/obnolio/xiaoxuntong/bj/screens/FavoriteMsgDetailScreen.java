/*
 * Shows one favorited message, the one FavoriteManager holds as current, in a one-row list drawn
 * as a left or right chat bubble. Tapping the row opens a full-screen image or toggles audio
 * playback, and long presses copy text or save the shown image. The buttons delete the favorite or
 * hand it back to the favorites screen to be moved. Downloads run on DownloadThread and report to
 * the handler, which either refreshes the row (what 1, a preview) or opens the image viewer (what
 * 2, a full image). mPlayer and curPlayId hold the playback state, and every path that leaves the
 * screen calls stopPlaying first.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.UserFavoriteProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.Contact;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.contact.OfficialAccount;
import com.obnolio.xiaoxuntong.bj.contact.Receiver;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.message.Favorite;
import com.obnolio.xiaoxuntong.bj.message.FavoriteManager;
import com.obnolio.xiaoxuntong.bj.message.FavoriteMessage;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.DateUtils;
import com.obnolio.xiaoxuntong.bj.util.ImageTool;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.util.imagecache.ImageUtils;
import com.obnolio.xiaoxuntong.bj.widget.RoundCornerImageView;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;
import com.obnolio.xiaoxuntong.bj.widget.photoview.PhotoView;
import com.obnolio.xiaoxuntong.bj.widget.photoview.PhotoViewAttacher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Screen whose adapter, listeners and handler all read FavoriteManager.getCurFavoriteMsg() at the
 * moment they run, so a current message must be set before the view is created.
 */
public class FavoriteMsgDetailScreen extends ScreenBase {

	public static final String TAG = FavoriteMsgDetailScreen.class
			.getCanonicalName();

	private MSContact mContact;
	private SQLiteDatabase db;
	private Context mContext;
	TopBar topbar;
	ListView msgList;
	MessageListAdapter listAdapter;
	Button favoriteMsgDel;
	Button favoriteMsgReallot;
	FavoriteManager favoriteManager;

	private PhotoView showPic;
	/**
	 * Local path of the image last opened in the viewer; saveImage derives the saved file name
	 * from it.
	 */
	private String showPicPath = "";
	/**
	 * Full-size bitmap shown in showPic; the top-bar close handler recycles it when the viewer is
	 * dismissed.
	 */
	Bitmap showBitmap;
	/**
	 * Screen size in pixels; the smaller of width and height bounds full images, e.g. a 1080x1920
	 * screen loads images bounded to 1080.
	 */
	int screenWidth;
	int screenHight;
	private ImageView speaker_mode_iv; // 切换语音播放模式的显示

	/**
	 * The copy dialog has this single entry, so any selection copies the text.
	 */
	private String[] menu_items = { "复制文本" };
	/**
	 * Created on the first long press of the image and reused afterwards; savePopupLayout holds
	 * its content.
	 */
	private PopupWindow savePopupWindow = null;
	private View savePopupLayout = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Kept for building strings and dialogs in the adapter, which runs outside this method.
		mContext = container.getContext();
		favoriteManager = FavoriteManager.getManager();
		db = MSsqlite.getDb();
		mContact = MSContact.getContact();

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 得到屏幕的宽度
		screenWidth = dm.widthPixels;
		screenHight = dm.heightPixels;
		View v = inflater.inflate(R.layout.favorite_msg_detail, container,
				false);
		topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		// The title is the current message's contact alias, so getCurFavoriteMsg must be non-null
		// here.
		topbar.getTilte().setText(
				favoriteManager.getCurFavoriteMsg()
						.getFavoriteMsgContactAlas());
		// Default back action: stops any playing audio so the player does not outlive the screen,
		// then returns to the favorite message list.
		topbar.getLeftBtn().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				FavoriteMessage msg = favoriteManager.getCurFavoriteMsg();
				if (curPlayId != -1) {
					stopPlaying(msg);
				}
				engine.setState(MS_STATE_FAVORITE_MSG);
			}
		});
		// Hidden rather than gone, so the title keeps its place in the bar.
		topbar.getRightBtn().setVisibility(View.INVISIBLE);

		speaker_mode_iv = (ImageView) v.findViewById(R.id.speaker_mode_iv);
		msgList = (ListView) v.findViewById(R.id.favorite_msg_list);
		// The list has one row, so the click handler acts on the current message and ignores the
		// position.
		msgList.setOnItemClickListener(new MassageListOnClickListener());

		listAdapter = new MessageListAdapter(v.getContext());
		msgList.setAdapter(listAdapter);
		favoriteMsgDel = (Button) v.findViewById(R.id.favorite_msg_del_btn);
		favoriteMsgReallot = (Button) v.findViewById(R.id.favorite_msg_sort_btn);
		showPic = (PhotoView) v.findViewById(R.id.msg_show_pic);
		

		// A tap on the open full image goes through onBack, which hides the viewer instead of
		// leaving the screen.
		showPic.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

			@Override
			public void onPhotoTap(View view, float x, float y) {
				AppLogger.i("dcc", "onPhotoTap");
				if (showPic != null) {
					if (showPic.getVisibility() == View.VISIBLE) {
						onBack();
					}
				}
			}
		});

		// Returns false, so the long click is not reported as consumed after the save popup opens.
		showPic.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				showImageSavePopupWindow();
				return false;
			}
		});

		favoriteMsgDel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Deleting also sends a request to the server, so nothing is done when offline.
				if (!checkNetConnected())
					return;
				final FavoriteMessage msg = favoriteManager.getCurFavoriteMsg();
				if (curPlayId != -1) {
					stopPlaying(msg);
				}
				// Deletion runs only on confirm, and it reads the current favorite and message at
				// that moment, not when the dialog opened.
				new AlertDialog.Builder(v.getContext())
						.setTitle(R.string.tip)
						.setMessage(R.string.del_favorite_msg_tip)
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										delFavoriteMsg(
												favoriteManager
														.getCurFavorite(),
												favoriteManager
														.getCurFavoriteMsg());
									}
								}).setNegativeButton(R.string.cancel, null)
						.show();
			}
		});

		// Hands the manager a one-element list with the current message and action code 2, then
		// switches to the favorites screen.
		favoriteMsgReallot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Moving needs the server too, so it is skipped offline, like delete.
				if (!checkNetConnected())
					return;
				final FavoriteMessage msg = favoriteManager.getCurFavoriteMsg();
				if (curPlayId != -1) {
					stopPlaying(msg);
				}
				Vector<FavoriteMessage> msgs = new Vector<FavoriteMessage>();
				msgs.add(favoriteManager.getCurFavoriteMsg());
				favoriteManager.setRelocfavoriteMessages(msgs);
				favoriteManager
						.setFavoriteAction((byte) 2);
				engine.setState(MS_STATE_FAVORITE);
			}
		});

		return v;
	}

	/**
	 * The speaker icon shows only in earpiece mode; with speakerphone on it is removed from the
	 * layout.
	 */
	public void onResume() {
		super.onResume();
		if (isSpeakPhoneMode()) {
			if (speaker_mode_iv != null) {
				speaker_mode_iv.setVisibility(View.GONE);
			}
		} else {
			if (speaker_mode_iv != null) {
				speaker_mode_iv.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Reads the stored playback preference from the user info; AudioPlayPrepareListener uses the
	 * same flag.
	 */
	public boolean isSpeakPhoneMode() {
		return UserManager.getInstance().getUserInfo().isSpeakerphoneOn();
	}

	class MassageListOnClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			final FavoriteMessage msg = favoriteManager.getCurFavoriteMsg();
			// Content type 2 is a picture: the full image is loaded from its local path first, and
			// it is downloaded only if that load returns null.
			if (msg.getFavoriteMsgContentType() == 2) {
				msg.setmPicPrivewAddr(Util.changeFileName(msg
						.getmPicPrivewAddr()));
				showBitmap = ImageTool.load(msg.getmPicAddr(),
						Math.min(screenWidth, screenHight));
				showPicPath = msg.getmPicAddr();
				if (showBitmap != null) {
					showPic.setImageBitmap(showBitmap);
					showPic.setVisibility(View.VISIBLE);
					// While the viewer is open, the top-bar left button closes it. Closing
					// installs BackBtnListener (engine.backToLastState), not the listener set in
					// onCreateView.
					topbar.getLeftBtn().setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if (showBitmap != null) showBitmap.recycle();
							showPic.setVisibility(View.GONE);
							topbar.getLeftBtn().setOnClickListener(
									new BackBtnListener());
						}
					});
				} else {
					// Builds a local path from the URL and downloads with file type 2, so the
					// handler opens the viewer and clears the progress dialog when the file
					// arrives.
					if (!msg.getmPicUrl().equalsIgnoreCase("")) {
						msg.setmPicAddr(Util.buildPicAddress(msg.getmPicUrl()));
						showInProgress(R.string.wait, true, true);
						DownloadThread dt = new DownloadThread(
								msg.getmPicAddr(), msg.getmPicUrl(), 2, handler);
						dt.start();
					}
				}
			} else if (msg.getFavoriteMsgContentType() == 4) {
				if (msg.getFavoriteMsgContent() != null) {
					// Tapping the message that is playing stops it. Otherwise any current playback
					// is stopped before this message starts.
					if (curPlayId == msg.getFavoriteMsgId()) {
						stopPlaying(msg);
					} else {
						stopPlaying(msg);
						startPlaying(msg);
					}
				}
			}
		}
	}

	@Override
	public void handleMessage(Bundle data) {
	}

	/**
	 * Created without an explicit looper, so it runs on the thread that builds this screen;
	 * DownloadThread posts here so that view changes happen on that thread.
	 */
	public Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			// A preview download finished: redrawing the row makes getView find the file on disk
			// and show it.
			if (msg.what == 1) {
				listAdapter.notifyDataSetChanged();
			} else if (msg.what == 2) {
				// A full image download finished: it is loaded from the path the thread reports,
				// shown, and the back button is swapped just as for a local image.
				String fileAddr = (String) msg.getData().get("addr");
				showBitmap = ImageTool.load(fileAddr, Math.min(screenWidth,
						screenHight));
				showPic.setImageBitmap(showBitmap);
				showPic.setVisibility(View.VISIBLE);
				topbar.getLeftBtn().setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (showBitmap != null) showBitmap.recycle();
						showPic.setVisibility(View.GONE);
						topbar.getLeftBtn().setOnClickListener(
								new BackBtnListener());
					}
				});
				cancelInProgress();
			}

		}
	};

	/**
	 * Adapter for a single row whose bubble side depends on who sent the current message.
	 */
	public class MessageListAdapter extends BaseAdapter {
		public static final int MESSAGE_BOX_LEFT = 0;
		public static final int MESSAGE_BOX_RIGHT = 1;
		public static final int MESSAGE_BOX_TYPE_COUNT = 2;

		private LayoutInflater mInflater;

		public MessageListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount() {
			// Always exactly one row, the current favorite message.
			return 1;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return MESSAGE_BOX_TYPE_COUNT;
		}

		@Override
		public int getItemViewType(int position) {
			// Identity 0 is drawn on the right with the user's own avatar; every other value is
			// drawn on the left with the contact's avatar.
			FavoriteMessage msg = favoriteManager.getCurFavoriteMsg();
			return (msg.getFavoriteMsgUserIdentity() == 0) ? MESSAGE_BOX_RIGHT
					: MESSAGE_BOX_LEFT;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MsgBoxHolder holder;
			FavoriteMessage msg = favoriteManager.getCurFavoriteMsg();
			int type = getItemViewType(position);
			// Avatars are set only when a row is inflated; a reused convertView keeps the avatar
			// it already has.
			if (convertView == null) {
				holder = new MsgBoxHolder();
				switch (type) {
				case MESSAGE_BOX_LEFT:
					convertView = mInflater.inflate(R.layout.message_box_left,
							null);
					holder.avatar = (ImageView) convertView
							.findViewById(R.id.message_avatar);
					holder.msgContent = (TextView) convertView
							.findViewById(R.id.message_content);
					holder.contentBox = (RelativeLayout) convertView
							.findViewById(R.id.message_content_layout);
					holder.showPic = (ImageView) convertView
							.findViewById(R.id.show_pic);
					holder.showRoundPic = (RoundCornerImageView) convertView
							.findViewById(R.id.show_round_pic);

					holder.msgReceiveTimeArea = (LinearLayout) convertView
							.findViewById(R.id.message_time_area);
					holder.msgReceiveTimeText = (TextView) convertView
							.findViewById(R.id.message_receive_time);
					holder.audioLen = (TextView) convertView
							.findViewById(R.id.message_auido_len);
					{
						// No known contact means a group chat, which gets the group placeholder;
						// an OfficialAccount gets the public-account placeholder.
						long contactId = msg.getFavoriteMsgContactId();
						Receiver receiver = MSContact.getContact().getAContact(
								contactId);
						int defaulDrawable = R.drawable.avatar_default_mid;
						showVipIcon((Contact) receiver, holder.avatar);
						if (receiver != null && receiver instanceof OfficialAccount) { // 公众号
							defaulDrawable = R.drawable.pub_account_2x;
						} else if (receiver == null) { // 群聊
							defaulDrawable = R.drawable.group_avatar_default_mid;
						}
						// A non-empty avatar URL from the message wins; otherwise the placeholder
						// chosen above is shown directly.
						if (msg.getFavoriteMsgContactAvatarUrl() != null
								&& !"".equals(msg
										.getFavoriteMsgContactAvatarUrl())) {
							setAvartar(msg.getFavoriteMsgContactAvatarUrl(),
									holder.avatar, defaulDrawable);
						} else {
							holder.avatar.setImageResource(defaulDrawable);
						}
					}
					break;
				case MESSAGE_BOX_RIGHT:
					convertView = mInflater.inflate(R.layout.message_box_right,
							null);

					holder.avatar = (ImageView) convertView
							.findViewById(R.id.message_avatar_me);
					holder.msgContent = (TextView) convertView
							.findViewById(R.id.message_content_me);
					holder.contentBox = (RelativeLayout) convertView
							.findViewById(R.id.message_content_layout_me);

					holder.showPic = (ImageView) convertView
							.findViewById(R.id.show_pic_me);
					holder.showRoundPic = (RoundCornerImageView) convertView
							.findViewById(R.id.show_round_pic_me);

					holder.msgState = (ImageView) convertView
							.findViewById(R.id.message_state_me);
					holder.msgReceiveTimeArea = (LinearLayout) convertView
							.findViewById(R.id.message_time_area_me);
					holder.msgReceiveTimeText = (TextView) convertView
							.findViewById(R.id.message_receive_time_me);
					holder.audioLen = (TextView) convertView
							.findViewById(R.id.message_auido_len);

					{
						// The user's own avatar. The cast requires the right layout's avatar view
						// to be a RoundCornerImageView, and its VIP badge is turned off.
						String avatorUrl = Util.getParsedAvatarUrl(true,
								UserManager.getInstance().getUserInfo()
										.getAvatarUrl());
						setAvartar(avatorUrl, holder.avatar,
								R.drawable.avatar_default_mid);
						RoundCornerImageView coolImageView = (RoundCornerImageView) holder.avatar;
						coolImageView.setShowVipIcon(false);
					}
					break;
				}

				convertView.setTag(holder);
			} else {
				holder = (MsgBoxHolder) convertView.getTag();
			}

			// Visibilities are reset on every bind because a reused row may have been drawn for a
			// different content type.
			holder.msgReceiveTimeText.setText(DateUtils.formatDate(msg
					.getFavoriteMsgTime()));
			holder.avatar.setVisibility(View.VISIBLE);
			holder.audioLen.setVisibility(View.GONE);
			holder.contentBox.setVisibility(View.VISIBLE);
			// Type 4 is audio: the text is hidden and the length shown. audioState 1 runs the
			// playing animation, and 2 shows the still final frame.
			if (msg.getFavoriteMsgContentType() == 4) {
				holder.msgContent.setVisibility(View.GONE);
				holder.audioLen.setVisibility(View.VISIBLE);
				holder.audioLen.setText(String.format(convertView.getContext()
						.getString(R.string.audio_len),
						msg.getFavoriteMsgAudioLen()));
				holder.showPic.setVisibility(View.VISIBLE);
				if (getItemViewType(position) == MESSAGE_BOX_RIGHT) {
					holder.msgState.setVisibility(View.GONE);
				}
				if (msg.audioState == 1) {
					if (type == MESSAGE_BOX_LEFT) {
						holder.showPic
								.setImageResource(R.anim.msg_audio_playing_anim);
					} else {
						holder.showPic
								.setImageResource(R.anim.msg_audio_playing_me_anim);
					}
					// The drawable comes from the animation resource. Calling stop before start
					// restarts it from the first frame on each redraw.
					holder.anim = (AnimationDrawable) holder.showPic
							.getDrawable();
					holder.anim.setOneShot(false);
					holder.anim.stop();
					holder.anim.start();
				}
				if (msg.audioState == 2) {
					if (holder.anim != null) {
						holder.anim.stop();
						holder.anim = null;
					}
					if (type == MESSAGE_BOX_LEFT) {
						holder.showPic
								.setImageResource(R.drawable.msg_audio_play_frame3);
					} else {
						holder.showPic
								.setImageResource(R.drawable.msg_audio_play_me_frame3);
					}
				}
			} else if (msg.getFavoriteMsgContentType() == 2) {
				holder.msgContent.setVisibility(View.GONE);
				holder.showPic.setVisibility(View.GONE);
				holder.showRoundPic.setVisibility(View.VISIBLE);
				if (getItemViewType(position) == MESSAGE_BOX_RIGHT) {
					holder.msgState.setVisibility(View.GONE);
				}
				// The preview path is normalized, then checked on disk. If it is missing, a
				// download with file type 1 is started and a placeholder is shown until the
				// handler refreshes the row.
				msg.setmPicPrivewAddr(Util.changeFileName(msg
						.getmPicPrivewAddr()));
				File f = new File(msg.getmPicPrivewAddr());
				if (!f.exists()) {
					if (msg.getmPicPrivewUrl() != null
							&& !msg.getmPicPrivewUrl().equalsIgnoreCase("")) {
						msg.setmPicPrivewAddr(Util.buildPicAddress(msg
								.getmPicPrivewUrl()));
						DownloadThread dt = new DownloadThread(
								msg.getmPicPrivewAddr(),
								msg.getmPicPrivewUrl(), 1, handler);
						dt.start();
					} else {
						// No preview URL to fetch: the user is told the media file cannot be
						// found, and the placeholder stays.
						Toast.makeText(
								engine.getCurActivity(),
								getString(R.string.sdcard_cannot_find_media_file_tip),
								Toast.LENGTH_SHORT).show();
					}
					holder.showRoundPic.setImageResource(R.drawable.image_default);
				}else{
					// The preview is loaded bounded to 128; a failed load falls back to the
					// placeholder.
					final Bitmap bmp = ImageTool.load(msg.getmPicPrivewAddr(), 128);
					if (null == bmp){
						holder.showRoundPic.setImageResource(R.drawable.image_default);
					} else {
						holder.showRoundPic.setImageBitmap(bmp);
					}
				}
			} else if (msg.getFavoriteMsgContentType() == 1) {
				// Type 1 is plain text, with a long-press copy menu.
				holder.showPic.setVisibility(View.GONE);
				holder.showRoundPic.setVisibility(View.GONE);
				holder.msgContent.setVisibility(View.VISIBLE);
				holder.msgContent.setText(getMessageContent(msg
						.getFavoriteMsgContent()));
				if (getItemViewType(position) == MESSAGE_BOX_RIGHT) {
					holder.msgState.setVisibility(View.GONE);
				}
				
				// 长按文本弹出复制菜单
				holder.msgContent.setOnLongClickListener(new OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {

						// The dialog's item handler copies the message text whichever item is
						// chosen.
						new AlertDialog.Builder(mContext)
								.setTitle(R.string.select_quick_message)
								.setItems(menu_items,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												setClipboard(getMessageContent(msg
														.getFavoriteMsgContent()));
											}
										}).show();
						return false;
					}
				});
			} else if (msg.getFavoriteMsgContentType() == 8) { // 送花消息
				holder.showPic.setVisibility(View.VISIBLE);
				holder.showRoundPic.setVisibility(View.GONE);
				holder.msgContent.setVisibility(View.VISIBLE);

				String text = null;

				// The flower icon sits next to text: a fixed string for a flower the user sent,
				// otherwise the sender's name followed by the get_flower format filled with the
				// user's child name.
				if (getItemViewType(position) == MESSAGE_BOX_RIGHT) { // 发送花
					text = mContext.getString(R.string.send_a_flower);
				} else {
					// A sender that is not a known contact, such as a group chat, falls back to
					// the message's contact alias.
					Contact senderContact = MSContact.getContact()
							.getAContact(msg.getFavoriteMsgContactId());
					// Prefers the contact's name and falls back to the alias stored with the
					// message.
					String sender = senderContact != null ? senderContact.getContactName()
							: msg.getFavoriteMsgContactAlas();
					String childname = UserManager.getInstance().getUserInfo().getChildName();
					String getFlowerFormat = mContext
							.getString(R.string.get_flower);

					text = sender + String.format(getFlowerFormat, childname);
				}

				holder.msgContent.setText(text);
				holder.showPic.setImageResource(R.drawable.msg_icon_flower);

				if (getItemViewType(position) == MESSAGE_BOX_RIGHT) {
					holder.msgState.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
	}

	/**
	 * Deletes locally first: marks the detail row with upload action 3, drops the message from the
	 * Favorite and the manager, and removes its favorite_msg_table row. Then it sends a type 7
	 * favorite request carrying this one message id, clears the current message and returns to the
	 * message list.
	 */
	public void delFavoriteMsg(Favorite f, FavoriteMessage msg) {
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		ContentValues cv = new ContentValues();
		cv.put("favorite_detail_upload_action",
				(byte) 3);
		String[] id = new String[] { "" + f.getFavoriteId(),
				"" + msg.getFavoriteMsgId(), userId + "" };
		// Matches the row by favorite id, message id and user id together, so other users' copies
		// on the same device are left alone.
		db.update("favorite_detail_table", cv,
				"favorite_id = ? and favorite_msg_id =? and userId=? ", id);
		f.removeFavoriteMsg(msg.getFavoriteMsgId());
		FavoriteManager.getManager().removeFavoriteMsgById(msg);
		Object[] info = new Object[] { msg.getFavoriteMsgId(),userId };
		db.execSQL(
				"delete from favorite_msg_table where favorite_msg_id = ?  and userId=? ",
				info);
		UserFavoriteProtocol pro = new UserFavoriteProtocol();
		pro.command = CMD.USER_REQ_FAVORITE;
		pro.operaType = 7;
		pro.favoriteID = f.getFavoriteId();
		pro.messageDelIDs = new long[1];
		pro.messageDelIDs[0] = msg.getFavoriteMsgId();
		byte[] data = pro.clientPack();
		// The local removal has already happened whether or not a packet could be built; only the
		// network send depends on clientPack.
		if (data != null) {
			this.engine.sendPack(new MSPackage(1, 0,
					data));
		}
		// Cleared before the state change, so the next screen does not see a deleted message as
		// current.
		favoriteManager.setCurFavoriteMsg(null);
		engine.setState(MS_STATE_FAVORITE_MSG);
	}

	@Override
	public void refresh(boolean init) {
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	/**
	 * Non-null only between startPlaying and stop or completion; curPlayId is -1 whenever nothing
	 * counts as playing.
	 */
	private MediaPlayer mPlayer = null;
	long curPlayId = -1;

	/**
	 * The stop call is wrapped because MediaPlayer.stop can throw in some player states. The
	 * message is marked stopped and curPlayId reset even when there was no player.
	 */
	private void stopPlaying(FavoriteMessage msg) {
		if (mPlayer != null) {
			try {
				mPlayer.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mPlayer.reset();
			mPlayer = null;
			refresh(true);
		}
		msg.audioState = 2;
		curPlayId = -1;
		AppLogger.i("LXC", "stop playing");
	}

	/**
	 * curPlayId is set first. The content path is normalized, and playback starts only if the file
	 * exists; otherwise a toast explains that it is missing.
	 */
	private void startPlaying(FavoriteMessage msg) {
		curPlayId = msg.getFavoriteMsgId();
		mPlayer = new MediaPlayer();
		try {
			AppLogger.e("peng", "prepare() audio");
			msg.setFavoriteMsgContent(Util.changeFileName(msg
					.getFavoriteMsgContent()));
			File file = new File(msg.getFavoriteMsgContent());
			if (!file.exists()) {
				Toast.makeText(engine.getCurActivity(),
						getString(R.string.sdcard_cannot_find_media_file_tip),
						Toast.LENGTH_SHORT).show();
			} else {
				mPlayer.setDataSource(msg.getFavoriteMsgContent());
				// prepare is synchronous, so start can follow at once; audioState 1 plus the
				// refresh makes the row show the playing animation.
				mPlayer.prepare();
				mPlayer.start();
				msg.audioState = 1;
				mPlayer.setOnCompletionListener(new AudioPlayCompletionListener(
						msg));
				mPlayer.setOnPreparedListener(new AudioPlayPrepareListener());
				refresh(false);
			}
		} catch (IOException e) {
			e.printStackTrace();
			AppLogger.e("peng", "prepare() failed");
		}
	}

	/**
	 * Speaker on uses the normal mode. Earpiece uses communication mode from API 11 and in-call
	 * mode below it.
	 */
	public void setSpeakerphone(boolean open) {
		AudioManager audioManager = (AudioManager) getActivity()
				.getSystemService(Context.AUDIO_SERVICE);
		if (open) {
			audioManager.setSpeakerphoneOn(true);
			audioManager.setMode(AudioManager.MODE_NORMAL);
		} else {
			audioManager.setSpeakerphoneOn(false);
			if (Build.VERSION.SDK_INT >= 11) {
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			} else {
				audioManager.setMode(AudioManager.MODE_IN_CALL);
			}
		}
	}

	/**
	 * Uses the older android.text ClipboardManager, which exists on every API level this code
	 * targets.
	 */
	@SuppressWarnings("deprecation")
	public void setClipboard(String text){
		ClipboardManager clipboard = (ClipboardManager) 
				getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
		clipboard.setText(text); 
	}

	/**
	 * When a clip ends naturally, the player is released, the message is marked stopped
	 * (audioState 2) and the row is redrawn to show the still icon.
	 */
	class AudioPlayCompletionListener implements MediaPlayer.OnCompletionListener {
		FavoriteMessage msg;

		public AudioPlayCompletionListener(FavoriteMessage msg) {
			this.msg = msg;
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			curPlayId = -1;
			mPlayer.stop();
			mPlayer.reset();
			mPlayer = null;
			msg.audioState = 2;
			refresh(false);
		}
	}

	/**
	 * Applies the stored speaker or earpiece preference to the audio routing.
	 */
	private class AudioPlayPrepareListener implements MediaPlayer.OnPreparedListener {

		@Override
		public void onPrepared(MediaPlayer mp) {
			if (UserManager.getInstance().getUserInfo().isSpeakerphoneOn()) {
				// 扬声器
				setSpeakerphone(true);
			} else { // 听筒
				setSpeakerphone(false);
			}
		}
	}

	/**
	 * Same toggle rule as the list click: the same id stops, anything else restarts with this
	 * message.
	 */
	class PlayButtonListener implements OnClickListener {
		FavoriteMessage msg;

		public PlayButtonListener(FavoriteMessage msg) {
			this.msg = msg;
		}

		@Override
		public void onClick(View v) {
			if (msg.getFavoriteMsgContent() != null) {
				if (curPlayId == msg.getFavoriteMsgId()) {
					stopPlaying(msg);
				} else {
					stopPlaying(msg);
					startPlaying(msg);
				}
			}
		}
	}

	/**
	 * Downloads a URL to a local file and reports the file path to a handler with message.what set
	 * to fileType. Nothing is posted on a non-200 response or an exception.
	 */
	public class DownloadThread extends Thread {
		private String uri;
		private String fileName;
		private Handler handler;
		private int fileType;

		public DownloadThread(String filename, String uri, int fileType,
				Handler handler) {
			this.uri = uri;
			this.fileName = filename;
			this.handler = handler;
			this.fileType = fileType;
		}

		@Override
		public void run() {
			FileOutputStream fos = null;
			InputStream is = null;
			try {
				HttpGet httpRequest = new HttpGet(uri);
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse httpResponse = httpclient.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity httpEntity = httpResponse.getEntity();
					is = httpEntity.getContent();
					AppLogger.i("LU", "is.len=" + is.available());
					File f = new File(fileName);
					f.createNewFile();
					fos = new FileOutputStream(f);
					// The stream returned by ImageTool.addKey replaces fos, so every byte written
					// goes through it.
					fos = (FileOutputStream) ImageTool.addKey(fos);
					byte[] buffer = new byte[8192];
					int count = 0;
					// read returns -1 at end of stream, so the loop ends only there; a read of 0
					// bytes keeps it going.
					while ((count = is.read(buffer)) >= 0) {
						fos.write(buffer, 0, count);
					}
					fos.flush();
					fos.close();
					is.close();
					// Posted only after the file is fully written and closed, so the receiver can
					// load it at once.
					Message msg = new Message();
					msg.what = fileType;
					Bundle b = new Bundle();
					b.putString("addr", fileName);
					msg.setData(b);
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closes again on every path, which covers the exception case; errors while
				// closing are ignored.
				try {
					if (fos != null)
						fos.close();
					if (is != null)
						is.close();
				} catch (Exception e) {
				}
			}
		}
	}

	class BackBtnListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Leaves for whichever screen came before, through the engine's state history.
			engine.backToLastState();
		}
	}

	/**
	 * Stops audio first. If the full image is showing it is hidden and the screen stays; only
	 * otherwise does the app return to the favorite message list.
	 */
	public void onBack() {
		FavoriteMessage msg = favoriteManager.getCurFavoriteMsg();
		if (curPlayId != -1) {
			stopPlaying(msg);
		}
		if (showPic != null) {
			if (showPic.getVisibility() == View.VISIBLE) {
				showPic.setVisibility(View.GONE);
				return;
			}
		}
		engine.setState(MS_STATE_FAVORITE_MSG);
	}
	
	/**
	 * 显示保存图片的popupWindow
	 */
	public void showImageSavePopupWindow() {
		// Reuses the popup and shows it again only if it is not already on screen.
		if (null != savePopupWindow) {
			if (!savePopupWindow.isShowing()) {
				savePopupWindow.showAtLocation(engine.getCurActivity().getWindow()
						.getDecorView(), Gravity.BOTTOM, 0, 0);
			}
		} else {
			savePopupLayout = LayoutInflater.from(engine.getCurActivity()).inflate(
					R.layout.save_image_pop_window, null);
			Button save_btn = (Button) savePopupLayout
					.findViewById(R.id.save_btn);
			save_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					saveImage();
					savePopupWindow.dismiss();
				}
			});
			Button cancleBtn = (Button) savePopupLayout
					.findViewById(R.id.cancel_btn);
			cancleBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					savePopupWindow.dismiss();
				}
			});

			// A background drawable is set because PopupWindow on older platforms needs one for
			// outside touches and the back key to dismiss it.
			savePopupWindow = new PopupWindow(engine.getCurActivity());
			savePopupWindow.setFocusable(true);
			savePopupWindow.setBackgroundDrawable(new BitmapDrawable());
			savePopupWindow.setContentView(savePopupLayout);
			savePopupWindow.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
			savePopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			savePopupWindow.setAnimationStyle(R.style.popuStyle);
			savePopupWindow.showAtLocation(engine.getCurActivity().getWindow()
					.getDecorView(), Gravity.BOTTOM, 0, 0);
		}
	}
	
	/**
	 * 保存图片
	 */
	private void saveImage() {
		// Saves the viewer's image to the camera folder on external storage. It needs storage
		// mounted and at least 5*1024*1024 = 5,242,880 usable bytes, refuses to overwrite an
		// existing file, and writes at quality 90.
		boolean isExternalStorageWriteable = false;
		String folder = Environment.getExternalStorageDirectory()
				+ "/dcim/Camera/";
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			isExternalStorageWriteable = true;
		}
		if (!isExternalStorageWriteable) {
			Toast.makeText(engine.getCurActivity(),
					getString(R.string.tip_sdcard_cannot_use),
					Toast.LENGTH_SHORT).show();
		} else {
			File dir = new File(folder);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			if (ImageUtils.getUsableSpace(new File(folder)) < 5 * 1024 * 1024) {
				Toast.makeText(engine.getCurActivity(),
						R.string.tip_sdcard_nomore_space_for_save_image,
						Toast.LENGTH_SHORT).show();
			} else {
				BitmapDrawable bitampDrawable = (BitmapDrawable) (showPic
						.getDrawable());
				String fileName = Util.formatName(showPicPath);
				// Everything from the first dot on is replaced with .jpg, e.g. "abc.png" becomes
				// "abc.jpg"; a name without a dot is kept unchanged.
				if (fileName.indexOf(".") >= 0) {
					fileName = fileName.substring(0, fileName.indexOf("."));
					fileName += ".jpg";
				}
				if (bitampDrawable != null) {
					if (bitampDrawable.getBitmap() != null) {
						String filePath = folder + fileName;
						File f = new File(filePath);
						if (f.exists()) {
							Toast.makeText(engine.getCurActivity(),
									R.string.tip_file_exist,
									Toast.LENGTH_SHORT).show();
						} else {
							ImageTool.save(bitampDrawable.getBitmap(), filePath,
									90);
							// Asks the media scanner to index the new file so gallery apps list
							// it.
							Intent intent = new Intent(
									Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
							Uri uri = Uri.fromFile(new File(filePath));
							intent.setData(uri);
							engine.getCurActivity().sendBroadcast(intent);
							Toast.makeText(engine.getCurActivity(),
									getString(R.string.tip_save_image_path, folder),
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		}
	}
}
