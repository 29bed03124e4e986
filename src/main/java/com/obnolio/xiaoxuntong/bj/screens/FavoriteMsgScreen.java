/*
 * Shows the messages saved in the favorite folder that the FavoriteManager singleton marks as
 * current, as a list of rows with avatar, sender name, content preview and time. onCreateView
 * reads that folder, wires the top-bar buttons and row clicks to engine state changes, and offers
 * a dialog when the folder is new and an add (action 1) or relocation (action 2) is still pending.
 * refresh switches between the empty tip and the list by message count and tells the adapter to
 * redraw. The inner adapter turns each row position into a message id, then into a message,
 * through the manager. The current folder, pending message, action code and selected message all
 * live in the manager, so this screen reads and clears that shared state instead of keeping its
 * own copy.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.Contact;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.contact.OfficialAccount;
import com.obnolio.xiaoxuntong.bj.contact.Receiver;
import com.obnolio.xiaoxuntong.bj.message.FavoriteManager;
import com.obnolio.xiaoxuntong.bj.message.FavoriteMessage;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.widget.RoundCornerImageView;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

public class FavoriteMsgScreen extends ScreenBase {
	public static final String TAG = FavoriteMsgScreen.class.getCanonicalName();
	FavoriteMsgListAdapter listAdapter;
	RelativeLayout favoriteListBg;
	LinearLayout favoriteSyn, noMsgTip;
	ListView favoriteMsgList;
	ImageView favoriteIcon;
	TopBar topbar;
	Context context;
	FavoriteManager favoriteManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The manager is fetched first because everything below reads the current favorite from
		// it. getCurFavorite is dereferenced without null checks here, in refresh and in the
		// adapter.
		favoriteManager = FavoriteManager.getManager();
		View v = inflater.inflate(R.layout.favorite_msg_list, container, false);
		context = v.getContext();

		topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(favoriteManager.getCurFavorite().getFavoriteName());
		topbar.getRightBtn().setBackgroundResource(R.drawable.title_btn_edit);
		topbar.getRightBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                engine.setState(MS_STATE_FAVORITE_EDIT);
			}
		});
		// The edit button starts hidden; refresh, called below, shows it or makes it INVISIBLE
		// depending on the message count.
		topbar.getRightBtn().setVisibility(View.GONE);

		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
                engine.setState(MS_STATE_FAVORITE);
			}
		});
				
		noMsgTip = (LinearLayout) v.findViewById(R.id.favorite_no_msg);
		favoriteIcon = (ImageView) v.findViewById(R.id.favorite_icon);
		favoriteListBg = (RelativeLayout) v.findViewById(R.id.favorite_list_bg);
		favoriteMsgList = (ListView) v.findViewById(R.id.favorite_list);
		listAdapter = new FavoriteMsgListAdapter(v.getContext());
		favoriteMsgList.setAdapter(listAdapter);
		favoriteMsgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A row position is used directly as an index into the current favorite's message
				// ids, matching how getView resolves rows. The message is stored in the manager
				// before the state change so the detail screen can read it.
				long msgId = favoriteManager.getCurFavorite().getFavoriteMsgId(position);
				FavoriteMessage msg = favoriteManager.getFavoriteMsgById(msgId);
				favoriteManager.setCurFavoriteMsg(msg);
				engine.setState(MS_STATE_FAVORITE_MSG_DETAIL);
			}
		});
		// This runs after noMsgTip, favoriteListBg and topbar are bound, since refresh touches all
		// three.
		refresh(false);
		// A freshly created favorite reached while adding a message (action 1) or relocating messages (action 2)
		if (((favoriteManager.getMyFavoriteMsg() != null && favoriteManager.getFavoriteAction() == 1) ||
		(favoriteManager.getRelocfavoriteMessages() != null && favoriteManager.getRelocfavoriteMessages().size() > 0 && favoriteManager.getFavoriteAction() == 2))
		&& favoriteManager.getCurFavorite().isNew()) {
			// The positive button completes the pending action into this folder, and the negative
			// button returns to the folder list. show() does not block, so the flag is cleared
			// right after it; the isNew check below then fails and the second notice is skipped.
			new AlertDialog.Builder(v.getContext())
			.setTitle(R.string.tip)
			.setMessage(R.string.add_favorite_suceess)
			.setPositiveButton(R.string.add_to_favorite, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (favoriteManager.getMyFavoriteMsg() != null && favoriteManager.getFavoriteAction() == 1) {
						// addFavoriteMsg returns -1 on success, and any other value is passed to
						// setMessage as a string resource id. Both branches clear the pending
						// message and reset the action to 0 before refresh, so the offer does not
						// come back.
						int result = addFavoriteMsg(favoriteManager.getCurFavorite());
						if (result == -1) {
							new AlertDialog.Builder(context)
							.setTitle(R.string.tip)
							.setMessage(R.string.favorite_msg_suceess)
							.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									favoriteManager.setMyFavoriteMsg(null);
									favoriteManager.setFavoriteAction((byte) 0);
									refresh(false);
								}
							})
							.show();
						} else {
							new AlertDialog.Builder(context)
							.setTitle(R.string.tip)
							.setMessage(result)
							.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									FavoriteManager.getManager().setMyFavoriteMsg(null);
									FavoriteManager.getManager().setFavoriteAction((byte) 0);
									refresh(false);
								}
							})
							.show();
						}
					} else if (favoriteManager.getRelocfavoriteMessages() != null && favoriteManager.getRelocfavoriteMessages().size() > 0 && favoriteManager.getFavoriteAction() == 2) {
						// The result of reAllotFavoriteMsg is not checked, and the success dialog
						// always follows. Its button clears the relocation list and the action,
						// then re-enters MS_STATE_FAVORITE_MSG to redisplay the folder.
						reAllotFavoriteMsg(favoriteManager.getLastFavorite(), favoriteManager.getCurFavorite());
						new AlertDialog.Builder(context)
						.setTitle(R.string.tip).setMessage(R.string.favorite_msg_suceess)
						.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								favoriteManager.setRelocfavoriteMessages(null);
								favoriteManager.setFavoriteAction((byte) 0);
                                engine.setState(MS_STATE_FAVORITE_MSG);
                                dialog.dismiss();
							}
						})
						.show();
					}
				}
			})
			.setNegativeButton(R.string.reallot_favorite, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					engine.setState(MS_STATE_FAVORITE);
				}
			})
			.show();
			favoriteManager.getCurFavorite().setNew(false);
		}
		// This is reached for a new folder with no pending action: a plain notice is shown, then
		// the flag is cleared so it appears only once.
		if (favoriteManager.getCurFavorite().isNew()) {
			new AlertDialog.Builder(v.getContext()).setTitle(R.string.tip).setMessage(R.string.add_favorite_suceess_1).setPositiveButton(R.string.confirm, null).show();
			favoriteManager.getCurFavorite().setNew(false);
		}
		
		favoriteSyn = (LinearLayout) v.findViewById(R.id.favorite_syn_bg);
		favoriteSyn.setVisibility(View.GONE);
		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void refresh(boolean init) {
		// With zero messages the tip replaces the list, and the edit button becomes INVISIBLE, so
		// it keeps its space in the bar, instead of GONE.
		if (favoriteManager.getCurFavorite().getFavoriteMsgCount() == 0) {
			noMsgTip.setVisibility(View.VISIBLE);
			favoriteListBg.setVisibility(View.GONE);
			topbar.getRightBtn().setVisibility(View.INVISIBLE);
		} else {
			noMsgTip.setVisibility(View.GONE);
			topbar.getRightBtn().setVisibility(View.VISIBLE);
			favoriteListBg.setVisibility(View.VISIBLE);
		}
		// The adapter reads the manager live, so notifyDataSetChanged is enough to pick up changes
		// to the folder; no data is copied here.
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void handleMessage(Bundle data) {
	}

	@Override
	public void onBack() {
		engine.setState(MS_STATE_FAVORITE);
	}

    public class FavoriteMsgListAdapter extends BaseAdapter{
    	private LayoutInflater mInflater;
    	
    	public FavoriteMsgListAdapter(Context context) {  
    		mInflater = LayoutInflater.from(context);  
    	} 
    	@Override
    	public int getCount() {
    		// The count comes from the manager on every call, so it always reflects the current
    		// favorite.
    		return favoriteManager.getCurFavorite().getFavoriteMsgCount();
    	}

    	@Override
    	public Object getItem(int position) {
    		// Nothing looks rows up through getItem or getItemId; the click handler works again
    		// from the position instead.
    		return null;
    	}

    	@Override
    	public long getItemId(int position) {
    		return 0;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		FavoriteMsgListHolder holder;  
    		// A new row is inflated once, its title bar, unread badge and count are hidden, and
    		// the holder is cached in the tag. Recycled rows reuse the holder, so those views stay
    		// hidden.
    		if (convertView == null) {  
    			holder = new FavoriteMsgListHolder();  
    			convertView = mInflater.inflate(R.layout.topic_list_item, null);
    			holder.avatar = (ImageView) convertView.findViewById(R.id.topic_contact_avatar);
    			holder.name = (TextView) convertView.findViewById(R.id.topic_contact_name);
    			holder.count = (TextView)convertView.findViewById(R.id.topic_contact_count);
    			holder.time = (TextView) convertView.findViewById(R.id.topic_contact_time);
    			holder.unreadmsg = (TextView) convertView.findViewById(R.id.topic_unread_msg);
    			holder.title = (LinearLayout) convertView.findViewById(R.id.topic_title_bar);
    			holder.preview = (TextView) convertView.findViewById(R.id.topic_contact_preview);
    			holder.title.setVisibility(View.GONE);
    			holder.unreadmsg.setVisibility(View.GONE);
    			holder.count.setVisibility(View.GONE);
    			convertView.setTag(holder);  

    		} else {  
    			holder = (FavoriteMsgListHolder) convertView.getTag();  
    		}
    		((RoundCornerImageView)holder.avatar).setShowVipIcon(false);
			long msgId = favoriteManager.getCurFavorite().getFavoriteMsgId(position);
			FavoriteMessage msg = favoriteManager.getFavoriteMsgById(msgId);
			// If the lookup returns null, the view is returned without being rebound.
			if (msg != null) {
    			if (msg != null && msg.getFavoriteMsgContactId() >= 0) {
    				long contactId = msg.getFavoriteMsgContactId();
    				Receiver receiver = MSContact.getContact().getAContact(contactId);
    				// The fallback image depends on the contact lookup. An OfficialAccount gets
    				// the public-account image, and an id that MSContact does not resolve
    				// (receiver null) gets the group avatar. For example, contact id 5 missing
    				// from MSContact shows the group default when no avatar URL is stored.
    				int defaulDrawable = R.drawable.avatar_default_mid;
    				showVipIcon((Contact) receiver, holder.avatar);
   					if (receiver != null && receiver instanceof OfficialAccount) {
   						defaulDrawable = R.drawable.pub_account_2x;
   					} else if (receiver == null) {
   						defaulDrawable = R.drawable.group_avatar_default_mid;
   					}
   					// A non-empty URL goes to setAvartar together with the chosen default;
   					// otherwise the default image is set directly.
   					if (msg.getFavoriteMsgContactAvatarUrl() != null && !"".equals(msg.getFavoriteMsgContactAvatarUrl())) {
   						setAvartar(msg.getFavoriteMsgContactAvatarUrl(), holder.avatar, defaulDrawable);
   					} else {
   						((ImageView)holder.avatar).setImageResource(defaulDrawable);
   					}
    				holder.name.setText(msg.getFavoriteMsgContactAlas());
    			} else {
    				((ImageView)holder.avatar).setImageResource(R.drawable.avatar_default_mid);
    				// A negative contact id marks a group message, shown with the generic avatar
    				// and a fixed label.
    				holder.name.setText(R.string.group_message);
    			}
    			
    			// Content types: 1 text, 2 picture, 4 audio, 8 flower
    			if (msg.getFavoriteMsgContentType() == 1) {
    				// Only text content is previewed verbatim; picture, audio and flower show a
    				// label, and other type values leave the preview unset.
    				holder.preview.setText(msg.getFavoriteMsgContent());
    			} else if (msg.getFavoriteMsgContentType() == 2) {
    				holder.preview.setText(R.string.picture);
    			} else if (msg.getFavoriteMsgContentType() == 4) {
    				holder.preview.setText(R.string.audio);
    			} else if (msg.getFavoriteMsgContentType() == 8) {
    				holder.preview.setText(R.string.flower);
    			}
    			// The time string is formatted with the row's own context.
    			holder.time.setText(msg.getFavoriteMsgStrTime(convertView.getContext()));
			}
    		return convertView;
    	}
    }
}
