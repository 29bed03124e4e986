/*
 * Screen for renaming the current favorite. A single-line field capped at 10 characters enables
 * the confirm button only while it holds text. On confirm, if no favorite already has the new
 * name, the screen updates the local favorite_table row, updates the in-memory current favorite
 * and sends a rename request packet before switching to the favorite state. FavoriteManager's
 * current favorite must be set before confirm is pressed, since the click handler dereferences it
 * three times.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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

public class RenameFavoriteScreen extends ScreenBase
{
	public static final String TAG = RenameFavoriteScreen.class
			.getCanonicalName();
	FavoriteManager favoriteManager;
	TopBar topbar;
	EditText name;
	/**
	 * Taken from MSsqlite in onCreateView and used only for the rename update.
	 */
	private SQLiteDatabase db;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		favoriteManager = FavoriteManager.getManager();
		db= MSsqlite.getDb();
		View v = inflater.inflate(R.layout.change_name, container, false);
		topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.rename_favorite);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Leaves without touching the database or sending anything.
				engine.backToLastState();

			}
		});
		topbar.getRightBtn().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Trimmed, so surrounding spaces never reach the database or the packet.
				String favoriteName = name.getText().toString().trim();
				long userId = UserManager.getInstance().getUserInfo()
						.getUserId();
				// Any favorite found under this name blocks the rename and shows the failure
				// dialog instead.
				Favorite f = favoriteManager.getFavoriteByName(favoriteName);
				if (f == null)
				{
					ContentValues cv = new ContentValues();
					cv.put("favorite_name", favoriteName);
					cv.put("favorite_detail_upload_action",
							Byte.valueOf((byte) 2));
					// Both values are bound as strings to the two placeholders, so only this
					// user's row for the current favorite changes.
					String id[] = {
							favoriteManager.getCurFavorite().getFavoriteId()
									+ "", userId + "" };
					db.update("favorite_table", cv,
							"favorite_id = ?  and userId=? ", id);
					UserFavoriteProtocol pro = new UserFavoriteProtocol();
					pro.command = CMD.USER_REQ_FAVORITE;
					pro.operaType = 4;
					pro.favoriteID = favoriteManager.getCurFavorite()
							.getFavoriteId();
					pro.favoriteName = favoriteName;
					// Keeps the in-memory current favorite in step with the row just updated.
					favoriteManager.getCurFavorite().setFavoriteName(favoriteName);
					byte[] data = pro.clientPack();
					// A null pack skips only the send; the local rename and the state change still
					// happen.
					if (data != null)
					{
						engine.sendPack(new MSPackage(
								1, 0L, data));

					}

					engine.setState(MS_STATE_FAVORITE);
				}
				else
				{
					new AlertDialog.Builder(v.getContext())
							.setTitle(R.string.tip)
							.setMessage(R.string.add_favorite_fail)
							.setNegativeButton(R.string.confirm, null).show();

				}
			}
		});
		topbar.getRightBtn().setBackgroundResource(R.drawable.title_btn_confirm);

		name = (EditText) v.findViewById(R.id.input_name);
		name.setSingleLine(true);
		name.addTextChangedListener(new TextWatcher()
		{
			private CharSequence temp;
			private int selectionStart;
			private int selectionEnd;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				temp = s;
				// Re-evaluates the confirm button on every edit.
				cheakContent();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				selectionStart = name.getSelectionStart();
				selectionEnd = name.getSelectionEnd();
				// names are limited to 10 characters
				if (temp.length() > 10)
				{
					Toast.makeText(v.getContext(),
							R.string.limit_input_text_length_tip,
							Toast.LENGTH_SHORT).show();
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionEnd;
					name.setText(s);
					name.setSelection(tempSelection);
				}
			}
		});
		// Runs after name is assigned, because cheakContent reads both name and topbar; this
		// disables confirm while the field starts empty.
		cheakContent();
		TextView tip = (TextView) v.findViewById(R.id.input_tip);
		tip.setText(R.string.add_favorite_tip);
		return v;
	}

	public void cheakContent()
	{
		// Only an empty string disables confirm, so whitespace-only text enables it even though
		// the click handler trims it to an empty name.
		if (name.getText().toString().equalsIgnoreCase(""))
		{
			topbar.getRightBtn().setEnabled(false);

		}
		else
		{
			topbar.getRightBtn().setEnabled(true);
		}
	}

	/**
	 * The base-class hooks below are left empty because this screen needs no refresh, message
	 * handling or activity results.
	 */
	@Override
	public void refresh(boolean init)
	{
	}

	@Override
	public void handleMessage(Bundle data)
	{
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

}
