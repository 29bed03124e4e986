/*
 * Lets the user search for a contact by phone number. The search button sends a
 * ContactSearchProtocol request through the engine and shows a progress indicator. The reply
 * arrives later in handleMessage, which closes the indicator. On success it either builds a new
 * Parent or Teacher from the reply or takes the stored contact, makes it current, and moves to the
 * contact detail state. On failure it shows the server's error text in a toast.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.ContactSearchProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.Contact;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.contact.Parent;
import com.obnolio.xiaoxuntong.bj.contact.Teacher;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.service.MediaDownloadThread;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.widget.NewDataToast;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

public class InputPhoneNumberScreen extends ScreenBase {

	public static final String TAG = InputPhoneNumberScreen.class
			.getCanonicalName();

	/**
	 * 标题栏
	 */
	TopBar topbar;

	/**
	 * 输入手机号码的内容,触发减触按钮是否可用
	 */
	EditText phoneNumber;

	/**
	 * 开始查找的按钮
	 */
	Button searchBtn;
	Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.input_phonenumber, container, false);
		// Kept for the error toast and for the broadcast sent when the avatar download finishes.
		context = container.getContext();
		
		topbar = (TopBar) v.findViewById(R.id.top_bar);

		topbar.setMode(1);
		topbar.getTilte().setText(R.string.txt_search_phonenumber);
		topbar.getRightBtn().setVisibility(View.GONE);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				engine.backToLastState();

			}
		});

		searchBtn = (Button) v.findViewById(R.id.input_phonenum_start_find);
		searchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				ContactSearchProtocol pro = new ContactSearchProtocol();
				pro.command = CMD.USER_REQ_CONTACT_SEARCH;
				// The typed text is sent as it is, even when empty; no format check is made here.
				pro.search = phoneNumber.getText().toString();
				engine.sendPack(new MSPackage(1, 0L, pro
						.clientPack()));
				// The reply is not awaited; handleMessage receives it and closes this indicator.
				showInProgress(R.string.searching_tip, true, true);
			}
		});

		phoneNumber = (EditText) v.findViewById(R.id.input_phonenum);
		phoneNumber.setText("");
		phoneNumber.setSingleLine(true);
		phoneNumber.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				cheakContent();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		return v;
	}

	/**
	 * 检查输入的手机号码
	 */
	public void cheakContent() {
			// Empty text disables the top bar's right button, and any other text enables it.
			if (phoneNumber.getText().toString().equalsIgnoreCase("")) {
			topbar.getRightBtn().setEnabled(false);
		} else {
			topbar.getRightBtn().setEnabled(true);
		}
	}

	@Override
	public void handleMessage(Bundle data) {

		// The indicator is closed for any message, even one that is not a search reply.
		cancelInProgress();

		// The reply is read from the key pack; protocol types other than ContactSearchProtocol are
		// ignored.
		AbstractProtocol pack = (AbstractProtocol) (data.get("pack"));

		if (pack instanceof ContactSearchProtocol) {
			ContactSearchProtocol pro = (ContactSearchProtocol) pack;
			if (pro.errorCode == 0) {
				// When bExist is false a new Contact is built from the reply fields; otherwise the
				// stored contact with id pro.guest is reused.
				if (!pro.bExist) {
					Contact newContact;
					// Role 2 yields a Parent; any other value yields a Teacher.
					if (pro.role == 2) {
						newContact = new Parent();
					} else {
						newContact = new Teacher();
					}

					newContact.setContactID(pro.guest);
					newContact.setContactName(pro.userName);
					newContact.setSex(pro.sex);
					newContact.setSignature(pro.signature);
					newContact.setbAddFriendCheck(pro.bAddFriendCheck);

					String avatarAdresses = buildAvatarAdresses(pro.avatarURL);
					// For a Parent, the avatar path and URL go into the child-avatar fields; for a
					// Teacher, they go into the contact's own avatar fields.
					if (pro.role == 2) {
						((Parent) newContact)
								.setChildAvatarAdress(avatarAdresses);
						((Parent) newContact).setChildAvatarURL(pro.avatarURL);
					} else {
						newContact.setAvatarAdress(avatarAdresses);
						newContact.setAvatarAdressURL(pro.avatarURL);
					}

					newContact.setContactFriendState((byte) 0);

					// The download runs while the state change below goes ahead; when it
					// completes, a RECV_MSG broadcast with msg 2 is sent through the saved
					// context.
					Util.downloadNewAvatar(pro.avatarURL, avatarAdresses,
							new MediaDownloadThread.DownloadFinishListener() {

								@Override
								public void onDownloadFinish(String filename) {
									Intent intent = new Intent();
									intent.setAction("com.obnolio.xiaoxuntong.bj.action.RECV_MSG");
									intent.putExtra("msg", 2);
									context.sendBroadcast(intent);
								}
							}, null, true);

					MSContact.getContact().setCurContact(newContact);
					MSContact.getContact().setSearchContact(newContact);
				}else{
					Contact c = MSContact.getContact().getAContact(pro.guest);
					// If no contact has that id, the current contact stays as it was, yet the
					// detail state is still entered.
					if(c!= null){
						MSContact.getContact().setCurContact(c);
					}
				}

				engine.setState(MS_STATE_CONTACT_DETAIL, false);
			}else{
				// On a non-zero errorCode the screen stays as it is and shows pro.errorInfo.
				NewDataToast.makeToast(context, pro.errorInfo, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void refresh(boolean init) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

}
