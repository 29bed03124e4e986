/*
 * Lets the user name a new favorite group and creates it through the server. The confirm button
 * checks the name locally, first against the in-memory favorites and then against the user's rows
 * in favorite_table, before it sends a UserFavoriteProtocol request and shows a wait dialog.
 * handleMessage handles the reply: on success it stores the favorite in the database and in
 * FavoriteManager, makes it current and opens its message screen, and on failure it shows the
 * server's error text.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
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

public class AddFavoriteScreen extends ScreenBase {
	public static final String TAG = AddFavoriteScreen.class.getCanonicalName();
	TopBar topbar;
	EditText name;
	FavoriteManager favoriteManager;
	private SQLiteDatabase db;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		favoriteManager = FavoriteManager.getManager();
		db = MSsqlite.getDb();

		View v = inflater.inflate(R.layout.change_name, container, false);
		topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.add_favorite);

		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				engine.setState(MS_STATE_FAVORITE);
			}
		});
		topbar.getRightBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String result = name.getText().toString();
				// A space anywhere in the name is rejected before any lookup.
				if (result.indexOf(" ") >= 0) {
					Toast.makeText(v.getContext(),
							R.string.tip_error_contain_space,
							Toast.LENGTH_SHORT).show();
				} else {
					Favorite f = favoriteManager.getFavoriteByName(result);
					if (f != null) {
						new AlertDialog.Builder(v.getContext())
								.setTitle(R.string.tip)
								.setMessage(R.string.add_favorite_fail)
								.setNegativeButton(R.string.confirm, null)
								.show();
					} else {

						long userId = UserManager.getInstance().getUserInfo()
								.getUserId();
						String[] value = { "" + result, userId + "" };
						// The database check skips rows whose upload action is 3 and covers only
						// the current user's favorites, so a row with upload action 3 does not
						// block reusing its name.
						Cursor cursorF = db
								.rawQuery(
										"select * from favorite_table where favorite_detail_upload_action<>3 and favorite_name = ? "
												+ " and userId=? ",value);

						if (cursorF.getCount() > 0) {
							new AlertDialog.Builder(v.getContext())
									.setTitle(R.string.tip)
									.setMessage(R.string.add_favorite_fail)
									.setNegativeButton(R.string.confirm, null)
									.show();
							cursorF.close();
						} else {
							cursorF.close();
							UserFavoriteProtocol pro = new UserFavoriteProtocol();
							pro.command = CMD.USER_REQ_FAVORITE;
							// handleMessage acts only on replies whose operation type is 3, which
							// is the value set here.
							pro.operaType = 3;
							pro.favoriteName = result;
							byte[] data = pro.clientPack();
							if (data != null) {
								engine.sendPack(new MSPackage(
										1, 0, data));

							}
							// The wait dialog stays open until handleMessage calls
							// cancelInProgress when the reply arrives.
							showInProgress(R.string.wait, true, true);
						}

					}

				}
			}

		});
		topbar.getRightBtn().setBackgroundResource(R.drawable.title_btn_confirm);
		name = (EditText) v.findViewById(R.id.input_name);

		name.setSingleLine(true);
		name.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;
			private int selectionStart;
			private int selectionEnd;

			@Override
			public void afterTextChanged(Editable s) {
				selectionStart = name.getSelectionStart();
				selectionEnd = name.getSelectionEnd();
				// temp is the text captured in onTextChanged; past 10 characters, the character
				// just before the cursor is deleted, so typing an eleventh letter at the end
				// removes that letter.
				if (temp.length() > 10) {
					Toast.makeText(v.getContext(),
							R.string.limit_input_text_length_tip,
							Toast.LENGTH_SHORT).show();
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionEnd;
					name.setText(s);
					name.setSelection(tempSelection);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				temp = s;

				cheakContent();
			}

		});
		// Runs once at setup so the confirm button starts disabled while the field is empty.
		cheakContent();
		TextView tip = ((TextView) v.findViewById(R.id.input_tip));
		tip.setText(R.string.add_favorite_tip);
		return v;
	}


	/**
	 * Enables the confirm button only when the field holds text; called at setup and on every text
	 * change.
	 */
	public void cheakContent() {
		if (name.getText().toString().equalsIgnoreCase("")) {
			topbar.getRightBtn().setEnabled(false);
		} else {
			topbar.getRightBtn().setEnabled(true);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void refresh(boolean canceled) {

	}

	@Override
	public void handleMessage(Bundle data) {
		// The reply packet arrives under the key "pack"; other protocol types are ignored but
		// still close the wait dialog.
		AbstractProtocol pack = (AbstractProtocol) data.get("pack");
		long userId = UserManager.getInstance().getUserInfo()
				.getUserId();
		if (pack instanceof UserFavoriteProtocol) {
			UserFavoriteProtocol pro = (UserFavoriteProtocol) pack;
			if (pro.errorCode == 0) {
				if (pro.operaType == 3) {
					// The name is read from the field again when the reply arrives, while the id
					// comes from the server reply.
					String favoriteName = name.getText().toString();
					// The new row starts with preset false and upload action 0 and is tied to the
					// current user.
					Object[] info = { pro.favoriteID, favoriteName, false,
							(byte) 0 , userId};
					db.execSQL(
							"insert into favorite_table(favorite_id,favorite_name,favorite_prsete,favorite_detail_upload_action,userId) values (?,?,?,?,?)",
							info);
					Favorite f = new Favorite(pro.favoriteID);
					f.setFavoriteName(favoriteName);
					f.setPreset(false);
					favoriteManager.addFavorite(f);
					f.setNew(true);
					favoriteManager.setCurFavorite(f);
					engine.setState(MS_STATE_FAVORITE_MSG);

				}
			} else {
				showNotifiyDialog(pro.errorInfo);
			}
		}
		cancelInProgress();
	}


}
