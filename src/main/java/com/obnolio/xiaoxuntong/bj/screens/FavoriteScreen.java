/*
 * Shows the user's favorite folders in a list and routes each tap by a mode byte kept in the
 * shared FavoriteManager. Action 1 with a pending message files that message into the tapped
 * folder, action 2 with messages to relocate moves them into the tapped folder, and otherwise the
 * tap opens the folder. The adapter reads counts and items straight from the manager, so any
 * change there must be followed by notifyDataSetChanged, which refresh and delFavorite do. A
 * long-press menu deletes or renames a folder after storing it as the manager's current favorite.
 * Deletion writes to the local SQLCipher database and then notifies the server, and a sync bar
 * sends the ids held in the manager's getUnExitFavoriteId list.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.UserFavoriteProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.message.Favorite;
import com.obnolio.xiaoxuntong.bj.message.FavoriteManager;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import net.sqlcipher.database.SQLiteDatabase;

public class FavoriteScreen extends ScreenBase {
	public static final String TAG = FavoriteScreen.class.getCanonicalName();
	
	/**
	 * Item ids for the menu built in onCreateContextMenu; onContextItemSelected switches on the
	 * same values, so the two must stay distinct.
	 */
	public static final int CONTEXT_MENU_ITME_DEL_FAVORITE = 1;
	public static final int CONTEXT_MENU_ITME_RENAME_FAVORITE = 2;
	
	FavoriteListAdapter listAdapter;
	
	ListView favoriteList;
	
	LinearLayout favoriteSyn;
	
	Button synBtn;
	
	FavoriteManager favoriteManager;
	/**
	 * Taken from the inflated view in onCreateView and used as the owner of every alert dialog, so
	 * it is null until that method has run.
	 */
	Context context;
	/**
	 * Fetched in onCreateView; delFavorite and the one-time tip flag both write through it.
	 */
	private SQLiteDatabase db;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		favoriteManager = FavoriteManager.getManager();
		db = MSsqlite.getDb();
		View v = inflater.inflate(R.layout.favorite, container, false);
		context = v.getContext();
		
		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.favorite);
		topbar.getRightBtn().setBackgroundResource(R.drawable.title_btn_add_kind);
		topbar.getRightBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				engine.setState(MS_STATE_ADD_FAVORITE);
			}
		});

		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Mirrors onBack: each exit path resets the mode byte to 0, so the next visit
				// starts in plain browsing mode, and the target screen depends on which mode was
				// active.
				if (favoriteManager.getMyFavoriteMsg() != null && favoriteManager.getFavoriteAction()==1) {
					FavoriteManager.getManager().setMyFavoriteMsg(null);
					FavoriteManager.getManager().setFavoriteAction((byte) 0);
					engine.setState(MS_STATE_MESSAGE_CONTENT);
				}else if (favoriteManager.getRelocfavoriteMessages() != null &&
                                favoriteManager.getRelocfavoriteMessages().size() > 0
                                && favoriteManager.getFavoriteAction() == 2) {
                    favoriteManager.setRelocfavoriteMessages(null);
                    favoriteManager.setFavoriteAction((byte) 0);
					engine.setState(MS_STATE_FAVORITE_MSG);
				}
				else {
					favoriteManager.setFavoriteAction((byte) 0);
					engine.setState(MS_STATE_TOPIC, false);
				}
			}
		});
		
		favoriteList = (ListView) v.findViewById(R.id.favorite_list);
		
		listAdapter = new FavoriteListAdapter(v.getContext()); 

		// The tip is shown only while a message is waiting to be filed and the user has not yet
		// seen it; the flag is set and saved before the dialog opens, so it appears once per user.
		if (favoriteManager.getMyFavoriteMsg() != null && UserManager.getInstance().getUserInfo().isFavoriteTipNotShow()) {
			listAdapter.showTextTip(true);
			UserManager.getInstance().getUserInfo().setFavoriteTipShow();
			UserManager.getInstance().getUserInfo().saveUserInfo(db, false);
			AlertDialog.Builder goCallDialog = new AlertDialog.Builder(v.getContext());
        	goCallDialog.setTitle(R.string.tip)
        	.setMessage(R.string.favorite_msg_tip)
			.setNegativeButton(R.string.confirm,null)
			.show();
		}else{
			// With the tip off, rows show message counts and the more icon instead of the add
			// hint.
			listAdapter.showTextTip(false);
		}
		
		favoriteList.setAdapter(listAdapter);
		
		favoriteList.setDivider(null);
		
		favoriteList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions map through the manager's own ordering, the same one the adapter uses,
				// so the tapped row and f always agree.
				Favorite f = favoriteManager.getFavoriteByPos(position);
				if (favoriteManager.getMyFavoriteMsg() != null && favoriteManager.getFavoriteAction()==1) {
					// A result of -1 is treated as success; any other value is passed to
					// setMessage as a string resource id.
					int result = addFavoriteMsg(f);
					if(result==-1){
						new AlertDialog.Builder(context)
							.setTitle(R.string.tip)
							.setMessage(R.string.favorite_msg_suceess)
							.setNegativeButton(R.string.confirm, new AlertDialog.OnClickListener(){
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									FavoriteManager.getManager().setMyFavoriteMsg(null);
									FavoriteManager.getManager().setFavoriteAction((byte) 0);
									// Both outcomes clear the pending message and mode, then
									// refresh so the user stays on this list.
									refresh(false);
								}
							})
							.show();
					}else{
						new AlertDialog.Builder(context)
						.setTitle(R.string.tip)
						.setMessage(result)
						.setNegativeButton(R.string.confirm, new AlertDialog.OnClickListener(){
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								FavoriteManager.getManager().setMyFavoriteMsg(null);
								FavoriteManager.getManager().setFavoriteAction((byte) 0);
								refresh(false);
							}
						})
						.show();
					}
					
				}else if (favoriteManager.getRelocfavoriteMessages() != null &&
                                favoriteManager.getRelocfavoriteMessages().size() > 0
                                && favoriteManager.getFavoriteAction() == 2){
					// The manager's current favorite is the folder last opened or long-pressed;
					// the list is notified at once so new counts show behind the dialog.
					reAllotFavoriteMsg(favoriteManager.getCurFavorite(),f);
					listAdapter.notifyDataSetChanged();
					new AlertDialog.Builder(context)
					.setMessage(R.string.favorite_recate_msg_suceess)
					.setNegativeButton(R.string.confirm, new AlertDialog.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							favoriteManager.setRelocfavoriteMessages(null);
							favoriteManager.setFavoriteAction((byte) 0);
							engine.setState(MS_STATE_FAVORITE_MSG);
							dialog.dismiss();
						}
					}).show();
                }
                else{
					favoriteManager.setCurFavorite(f);
					engine.setState(MS_STATE_FAVORITE_MSG);
				}
			}
		});
		// Enables the long-press menu built in onCreateContextMenu.
		registerForContextMenu(favoriteList);
		
		favoriteSyn = (LinearLayout) v.findViewById(R.id.favorite_syn_bg);
		
		synBtn = (Button) v.findViewById(R.id.favorite_syn_btn);
		synBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				if (checkNetConnected(true)) {
					// Nothing pending: refresh just hides the sync bar and no request is sent.
					if(favoriteManager.getUnExitFavoriteId()==null||favoriteManager.getUnExitFavoriteId().size()<=0){
						refresh(false);
						return;
					}
					int len = favoriteManager.getUnExitFavoriteId().size();
					if(len>0){
						UserFavoriteProtocol backPro = new UserFavoriteProtocol();
						backPro.command = CMD.USER_REQ_FAVORITE;
						long[] unExitFavoriteIds= new long [len];
						for(int i=0;i<unExitFavoriteIds.length;i++){
							// Each element is unboxed through a Long cast, so the list must hold
							// Long values or a ClassCastException is thrown.
							unExitFavoriteIds[i] = (Long) favoriteManager.getUnExitFavoriteId().get(i);
						}
						// Operation type 2 carries the whole id array in favoriteIDs; the progress
						// indicator opens after the packet is queued.
						backPro.operaType = 2;
						backPro.favoriteIDs = unExitFavoriteIds;
						engine.sendPack(new MSPackage(1, 0L, backPro.clientPack()));
	
						showInProgress(R.string.wait, true, true);
					}
				}
			}
			
		});
		
		refresh(false);
		return v;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.position indexes the same manager ordering as getItem, so it names the long-pressed
		// folder.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		final Favorite f = (Favorite) listAdapter.getItem(info.position);
		// Stored before the switch because the rename screen and the delayed delete confirmation
		// both read the folder back from the manager.
		favoriteManager.setCurFavorite(f);
		switch (item.getItemId()) {
		case CONTEXT_MENU_ITME_DEL_FAVORITE:
			
			new AlertDialog.Builder(context)
					.setTitle(R.string.tip)
					.setMessage(R.string.del_favorite_tip)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Reads the current favorite when confirm is pressed, not the
									// captured f.
									delFavorite(favoriteManager.getCurFavorite());
								}
							})
					.setNegativeButton(R.string.cancel, null).show();
			break;
		case CONTEXT_MENU_ITME_RENAME_FAVORITE:
			engine.setState(MS_STATE_RENAME_FAVORITE);
			break;

		}

		return true;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Favorite f = (Favorite) listAdapter.getItem(info.position);
		menu.setHeaderTitle(f.getFavoriteName());
		menu.add(0, CONTEXT_MENU_ITME_DEL_FAVORITE, 0, R.string.del_favorite);
		menu.add(0, CONTEXT_MENU_ITME_RENAME_FAVORITE, 0, R.string.rename);
	}
	
	/**
	 * Removes a folder locally and on the server: the folder row is marked with upload action 3,
	 * its detail rows and messages are deleted, it leaves the manager's list, and an operation
	 * type 5 request names its id. The adapter is notified last so the list shrinks by one row.
	 */
	public void delFavorite(Favorite f) {
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		
		// 修改
		ContentValues cv = new ContentValues();
        cv.put("favorite_detail_upload_action", Byte.valueOf((byte) 3));
        // update binds only strings, so both the favorite id and user id are turned into text.
        String[] id = {""+f.getFavoriteId(),""+userId};
        db.update("favorite_table", cv, "favorite_id = ?  and userId=? ", id);
        
        // 删除所有详细信息  
        Object[] info = {f.getFavoriteId(),""+userId};
        db.execSQL("delete from favorite_detail_table where favorite_id = ? and userId=? ", info);
        
		f.delAllMsg(db);
		favoriteManager.removeFavorite(f);

		UserFavoriteProtocol pro = new UserFavoriteProtocol();
		pro.command = CMD.USER_REQ_FAVORITE;
		pro.operaType = 5;
		pro.favoriteID = f.getFavoriteId();
		byte[] data = pro.clientPack();
		// The packet is sent only if clientPack produced data; local deletion has already happened
		// either way.
		if (data != null) {
			engine.sendPack(new MSPackage(1, 0L,
					data));
		}

		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Reads everything from the outer favoriteManager rather than its own copy, so it reflects the
	 * manager's state at each bind.
	 */
	public class FavoriteListAdapter extends BaseAdapter {
		public static final int FIRST_ITEM = 0;
		public static final int NORMAL_ITEM = 1;
		public static final int LAST_ITEM = 2;
		public static final int SINGLE_ITEM = 3;

		public static final int ITEM_COUNT = 4;

		private LayoutInflater mInflater;
		private boolean showTextTip;

		public FavoriteListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		public void showTextTip(boolean show) {
			this.showTextTip = show;
		}
		
		public int getCount() {
			return favoriteManager.getFavoriteCount();
		}

		public Object getItem(int position) {
			return favoriteManager.getFavoriteByPos(position);
		}

		/**
		 * Every row reports id 0, so the id handed to click listeners carries nothing; they rely
		 * on position.
		 */
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Must be at least one more than the largest type returned below, because the list
		 * recycles views per type number.
		 */
		public int getViewTypeCount() {
			return ITEM_COUNT;
		}


		/**
		 * Chooses the rounded background by place in the list: with 3 folders, position 0 is
		 * FIRST_ITEM, 1 is NORMAL_ITEM and 2 is LAST_ITEM; a lone folder is SINGLE_ITEM.
		 */
		public int getItemViewType(int position) {
			int count = getCount();
			if (count == 1) {
				return SINGLE_ITEM;
			} else if (position == 0) {
				return FIRST_ITEM;
			} else if (position == getCount() - 1) {
				return LAST_ITEM;
			} else {
				return NORMAL_ITEM;
			}
		}
	
		
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			
			FavoriteListHolder holder;
			// A recycled row keeps its holder in the tag, so lookups by id run only once per row
			// view.
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.favorite_list_item,
						null);
				holder = new FavoriteListHolder();
				
				holder.moreIcon = (ImageView) convertView.findViewById(R.id.favorite_icon_more);
				holder.name = (TextView) convertView.findViewById(R.id.favorite_name);
				holder.tip = (TextView) convertView.findViewById(R.id.favorite_add_tip);
				holder.itemBg = (RelativeLayout) convertView
				.findViewById(R.id.favorite_item_bg);
				
				convertView.setTag(holder);
			} else {
				holder = (FavoriteListHolder) convertView.getTag();
			}

			// The background is set on every bind, since a recycled view may have held a different
			// position.
			switch (type) {
			case FIRST_ITEM:
				holder.itemBg
						.setBackgroundResource(R.drawable.is_preference_first_item);
				break;
			case NORMAL_ITEM:
				holder.itemBg
						.setBackgroundResource(R.drawable.is_preference_item);
				break;
			case LAST_ITEM:
				holder.itemBg
						.setBackgroundResource(R.drawable.is_preference_last_item);
				break;
			case SINGLE_ITEM:
				holder.itemBg
						.setBackgroundResource(R.drawable.is_preference_single_item);
				break;
			}

			Favorite f = favoriteManager.getFavoriteByPos(position);
			String name = f.getFavoriteName();
			// For a folder named Work with 5 messages and no tip, the row reads Work(5); an empty
			// folder or tip mode shows the bare name.
			if(!showTextTip&&f.getFavoriteMsgCount()>0){
				name = name+"("+f.getFavoriteMsgCount()+")";
			}
			holder.name.setText(name);
			
			// In tip mode each row shows the add hint and hides the more icon; otherwise the
			// reverse.
			if (showTextTip) {
				holder.tip.setVisibility(View.VISIBLE);
				holder.moreIcon.setVisibility(View.GONE);
			}else{
				holder.tip.setVisibility(View.GONE);
				holder.moreIcon.setVisibility(View.VISIBLE);
			}
			return convertView;

		}

	}

	@Override
	public void handleMessage(Bundle data) {
	}
	
	@Override
	public void refresh(boolean init) {
		// The sync bar is visible only while the manager lists at least one id; notify then
		// redraws the rows from current manager data.
		if(favoriteManager.getUnExitFavoriteId()!=null&&favoriteManager.getUnExitFavoriteId().size()>0){
			favoriteSyn.setVisibility(View.VISIBLE);
		}else{
			favoriteSyn.setVisibility(View.GONE);
		}
		listAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onBack() {

		// Same three-way choice as the top bar's left button, so the hardware back and the
		// on-screen back leave identically.
		if (favoriteManager.getMyFavoriteMsg() != null && favoriteManager.getFavoriteAction()==1){
			FavoriteManager.getManager().setMyFavoriteMsg(null);
			FavoriteManager.getManager().setFavoriteAction((byte) 0);
			engine.setState(MS_STATE_MESSAGE_CONTENT);
		}else if (favoriteManager.getRelocfavoriteMessages() != null &&
                favoriteManager.getRelocfavoriteMessages().size() > 0
                && favoriteManager.getFavoriteAction() == 2) {
            favoriteManager.setRelocfavoriteMessages(null);
            favoriteManager.setFavoriteAction((byte) 0);
			engine.setState(MS_STATE_FAVORITE_MSG);
		}
		else{
			favoriteManager.setFavoriteAction((byte) 0);
			engine.setState(MS_STATE_TOPIC, false);	
		}
	}
	
	/**
	 * Binds a fixed list position at construction. Unlike the list's item click, both mode 1
	 * outcomes leave for the message content screen instead of staying here, and the mode 2 dialog
	 * also shows a title.
	 */
	class OnFavoriteClickListener implements View.OnClickListener{
		int index;
		public OnFavoriteClickListener(int index){
			this.index = index;
		} 

		@Override
		public void onClick(View view) {
			Favorite f = favoriteManager.getFavoriteByPos(index);

			if (favoriteManager.getMyFavoriteMsg() != null && favoriteManager.getFavoriteAction()==1) {
				int result= addFavoriteMsg(f);
				if(result==-1){
					new AlertDialog.Builder(context)
						.setTitle(R.string.tip)
						.setMessage(R.string.favorite_msg_suceess)
						.setNegativeButton(R.string.confirm, new AlertDialog.OnClickListener(){
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								FavoriteManager.getManager().setMyFavoriteMsg(null);
								FavoriteManager.getManager().setFavoriteAction((byte) 0);
								engine.setState(MS_STATE_MESSAGE_CONTENT);
							}
						})
						.show();
				}else{
					new AlertDialog.Builder(context)
					.setTitle(R.string.tip)
					.setMessage(result)
					.setNegativeButton(R.string.confirm, new AlertDialog.OnClickListener(){
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							FavoriteManager.getManager().setMyFavoriteMsg(null);
							FavoriteManager.getManager().setFavoriteAction((byte) 0);
							engine.setState(MS_STATE_MESSAGE_CONTENT);
						}
					})
					.show();
				}
				
			}else if(favoriteManager.getRelocfavoriteMessages().size() > 0 
                    && favoriteManager.getFavoriteAction() == 2){
				reAllotFavoriteMsg(favoriteManager.getCurFavorite(),f);
				listAdapter.notifyDataSetChanged();
				new AlertDialog.Builder(context)
				.setTitle(R.string.tip)
				.setMessage(R.string.favorite_recate_msg_suceess)
				.setNegativeButton(R.string.confirm, new AlertDialog.OnClickListener(){
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						favoriteManager.setRelocfavoriteMessages(null);
						FavoriteManager.getManager().setFavoriteAction((byte) 0);
						engine.setState(MS_STATE_FAVORITE_MSG);
					}
				})
				.show();
			}else{
				favoriteManager.setCurFavorite(f);
				engine.setState(MS_STATE_FAVORITE_MSG);
			}
		}
	}
}
