/*
 * Shows the user's name and lets them choose a relation from a spinner, then sends the choice as a
 * parent-info modify request. onCreateView calls findSelectedType before building the spinner, so
 * pos and relation already match the stored identity when setSelection(pos) runs. After that, the
 * selection listener overwrites relation on each change. onClick sends relation through the
 * engine, and handleMessage later shows a success dialog or the server's error text. Unlike the
 * child-info screen, the success dialog only closes itself and leaves this screen open.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.IConstant;
import com.obnolio.microschool.protocol.ParentInfoModifySubmitProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.UserInfo;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

public class SettingChangeIdentityScreen extends ScreenBase implements
		View.OnClickListener {
	private Spinner service_select_spinner = null;
	private ArrayAdapter adapter = null;
	private UserInfo userInfo = null;
	private Button confirm_btn = null;
	/**
	 * The value sent on submit. findSelectedType sets it first, then the spinner listener replaces
	 * it on each selection.
	 */
	private byte relation = 0;
	/**
	 * Maps spinner positions to relation values, so its order must match
	 * R.array.setting_identity_kinds_names entry for entry.
	 */
	private byte typeArray[] = { IConstant.PARENT_RELATION_TYPE.FATHER.value,
			IConstant.PARENT_RELATION_TYPE.MOTHER.value,
			IConstant.PARENT_RELATION_TYPE.GRANFATHER.value,
			IConstant.PARENT_RELATION_TYPE.GRANDMOTHER.value,
			IConstant.PARENT_RELATION_TYPE.GRANDPA.value,
			IConstant.PARENT_RELATION_TYPE.GRANDMA.value,
			IConstant.PARENT_RELATION_TYPE.OTHERRELATIVE.value };
	private TextView identity_tv;
	private TextView service_content_tv;

	/**
	 * Defaults to the last index (6 for seven entries), so an identity not found in typeArray
	 * preselects the final entry.
	 */
	private int pos = typeArray.length - 1;

	private String[] typeArrayString = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater
				.inflate(R.layout.setting_change_identity, container, false);
		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.change_identity_screen_title);
		topbar.getRightBtn().setVisibility(View.GONE);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				engine.backToLastState();
			}
		});

		userInfo = UserManager.getInstance().getUserInfo();
		confirm_btn = (Button) v.findViewById(R.id.confirm_btn);
		confirm_btn.setOnClickListener(this);

		identity_tv = (TextView) v.findViewById(R.id.identity_tv);
		identity_tv.setText(userInfo.getUserName());

		service_content_tv = (TextView) v
				.findViewById(R.id.service_content_tv);
		// The tip text is formatted with the user's name, the same value shown in identity_tv.
		service_content_tv.setText(getString(R.string.change_identity_tip,
				userInfo.getUserName()));

		typeArrayString = getResources().getStringArray(
				R.array.setting_identity_kinds_names);

		// Must run before setSelection(pos) below. Otherwise the spinner would open on the last
		// entry whatever identity is stored.
		findSelectedType();

		service_select_spinner = (Spinner) v
				.findViewById(R.id.service_select_spinner);
		adapter = ArrayAdapter.createFromResource(engine.getCurActivity(),
				R.array.setting_identity_kinds_names,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		service_select_spinner.setAdapter(adapter);
		// The listener is attached after this call. Any later callback for this initial position
		// writes the same value findSelectedType already stored in relation.
		service_select_spinner.setSelection(pos);

		service_select_spinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						relation = typeArray[position];
					}
				});

		return v;
	}

	@Override
	public void onClick(View v) {
		if (v == confirm_btn) {
			// There is no text input here, so only the network check guards the send.
			if (checkNetConnected()) {
				submitChangeChildInfo();
			}
		}
	}

	private void submitChangeChildInfo() {
		AppLogger.i("dcc", "submitChangeChildInfo");
		ParentInfoModifySubmitProtocol protocol = new ParentInfoModifySubmitProtocol();
		protocol.command = CMD.USER_REQ_PARENT_MODIFY_SUBMIT;
		// type is fixed at 1 for this request; only relation varies with the user's choice.
		protocol.type = 1;
		protocol.relation = relation;
		byte[] data = protocol.clientPack();
		if (data != null) {
			engine.sendPack(new MSPackage(1,
					0L, data));
		}
	}

	@Override
	public void refresh(boolean init) {

	}

	@Override
	public void handleMessage(Bundle data) {
		AppLogger.i("dcc", "SettingChangeIdentityScreen handleMessage");
		AbstractProtocol pack = (AbstractProtocol) data.get("pack");

		if (pack instanceof ParentInfoModifySubmitProtocol) {
			ParentInfoModifySubmitProtocol pro = (ParentInfoModifySubmitProtocol) pack;
			AppLogger.i("dcc", "pro.errorCode=" + pro.errorCode
					+ ", pro.errorInfo=" + pro.errorInfo);
			// errorCode 0 means success. Otherwise the server's errorInfo is shown and the user
			// can resubmit.
			if (pro.errorCode == 0) {
				showDialog();
			} else {
				Toast.makeText(engine.getCurActivity(), pro.errorInfo,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	/**
	 * The button only dismisses the dialog, so the user stays on this screen after a successful
	 * change.
	 */
	public Dialog showDialog() {
		return new AlertDialog.Builder(engine.getCurActivity()).setTitle(
				getString(R.string.tip)).setMessage(
				getString(R.string.tip_change_identity_submit_success))
				.setNegativeButton(getString(R.string.confirm),
						new Dialog.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								arg0.dismiss();
							}
						}).show();
	}

	// Preselects the user's current relation; falls back to the last entry
	private void findSelectedType() {
		// The cast keeps only the low 8 bits of the stored identity before comparing it with the
		// byte entries of typeArray.
		byte identity = (byte) userInfo.getIdentity();
		// Linear search for the first match. For example, if the identity equals MOTHER's value,
		// the loop stops at i=1 and pos becomes 1.
		for (int i = 0; i < typeArray.length; i++) {
			if (identity == typeArray[i]) {
				pos = i;
				break;
			}
		}
		// Keeps relation consistent with the preselected position, so submitting without touching
		// the spinner sends the current relation.
		relation = typeArray[pos];
	}
}
