/*
 * Asks for a new group name and, once the name passes its checks, moves to contact selection to
 * choose the members. The top bar's confirm button is enabled only while the field is non-empty:
 * every text change calls refresh(false), which calls cheakContent. On confirm, a name containing
 * a space shows a toast and a name matching an existing group shows an alert. Any other name is
 * passed to engine.setStateToSelContact with the full contact list, a title, the name and an
 * AllocatGroupMemberListener built for that name.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

public class CreateGroupScreen extends ScreenBase {
	public static final String TAG = CreateGroupScreen.class.getCanonicalName();
	TopBar topbar;
	EditText groupName;
	Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.create_group, container, false);
		// Taken from the container, so onCreateView needs a non-null container; the confirm
		// handler later uses this context for a string and for the listener.
		context = container.getContext();
		topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.set_group_name);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				engine.backToLastState();
			}
		});
		topbar.getRightBtn().setBackgroundResource(R.drawable.title_btn_confirm);
		topbar.getRightBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = groupName.getText().toString();
				// Only the plain space character is checked; for example "my group" is rejected,
				// while a tab or other whitespace is not caught here.
				if (name.indexOf(" ") >= 0) {
					Toast.makeText(v.getContext(),
							R.string.tip_error_contain_space, Toast.LENGTH_SHORT)
							.show();
				} else if (MSContact.getContact().getGroupByName(name) != null) {
					new AlertDialog.Builder(v.getContext()).setTitle(R.string.tip)
							.setMessage(R.string.group_already_save)
							.setNegativeButton(R.string.yes, null).show();
				} else {
					// 从选择联系人界面,进入选择成员界面
					engine.setStateToSelContact(MSContact.getContact().getContactList(), context.getString(R.string.add_group_contact), name, new AllocatGroupMemberListener(
							context, name));
				}
			}
		});

		groupName = (EditText) v.findViewById(R.id.input_group_name);
		groupName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				// Fires on each edit, so the confirm button's enabled state follows the text as it
				// is typed.
				refresh(false);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});
		// Runs once at creation, so the button's state matches the starting text before any edit.
		cheakContent();
		return v;
	}

	public void cheakContent() {

		// True only for the empty string; a name made only of spaces enables the button, and the
		// space check then rejects it on confirm.
		if (groupName.getText().toString().equalsIgnoreCase("")) {
			topbar.getRightBtn().setEnabled(false);
		} else {
			topbar.getRightBtn().setEnabled(true);
		}
	}

	@Override
	public void handleMessage(Bundle data) {
	}

	@Override
	public void refresh(boolean init) {
		cheakContent();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
