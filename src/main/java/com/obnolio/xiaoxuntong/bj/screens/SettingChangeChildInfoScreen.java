/*
 * Lets the user edit a phone number and pick an option from a spinner, then sends both as a
 * child-info modify request. onCreateView prefills the number from the shared UserInfo and keeps
 * the type field in step with the spinner. onClick validates the input and sends the request
 * through the engine. The reply arrives later in handleMessage, which shows a success dialog or a
 * toast with the server's error text. The spinner listener writes type and submitChangeChildInfo
 * reads it, so the value sent is whatever the last selection mapped to.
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
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.ChildInfoModifySubmitProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.UserInfo;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

public class SettingChangeChildInfoScreen extends ScreenBase implements
		View.OnClickListener {
	private EditText phone_number_et = null;
	private Spinner service_select_spinner = null;
	private ArrayAdapter adapter = null;
	private UserInfo userInfo = null;
	private Button confirm_btn = null;
	/**
	 * Starts at 1, the same as typeArray[0], so a submit before any spinner callback still sends
	 * the first entry's value.
	 */
	private byte type = 1;
	
	// service type sent for each spinner position
	private byte typeArray[] = {
			1,
			4,
			6
		};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.setting_change_child_info, container,
				false);
		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.btn_change_child_info);
		topbar.getRightBtn().setVisibility(View.GONE);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				engine.backToLastState();
			}
		});

		userInfo = UserManager.getInstance().getUserInfo();
		
		phone_number_et = (EditText) v.findViewById(R.id.phone_number_et);
		
		// Prefills the stored number, so a submit without edits resends the current number.
		phone_number_et.setText(userInfo.getPhoneNumber());
		
		confirm_btn = (Button) v.findViewById(R.id.confirm_btn);
		confirm_btn.setOnClickListener(this);
		
		service_select_spinner = (Spinner) v
				.findViewById(R.id.service_select_spinner);
		adapter = ArrayAdapter.createFromResource(engine.getCurActivity(),
				R.array.setting_child_info_kinds_names,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		service_select_spinner.setAdapter(adapter);
		
		service_select_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner position indexes typeArray directly, so the string array resource
				// must not list more than three entries. For example, position 2 sends 6.
				type = typeArray[position];
			}
		});

		return v;
	}

	@Override
	public void onClick(View v) {
		if(v == confirm_btn) {
			String number = phone_number_et.getText().toString();
			// Validation runs first and short-circuits, so checkNetConnected is only reached when
			// the number passes both input checks.
			if(checkInputValid() && checkNetConnected()) {
				submitChangeChildInfo();
			}
		}
	}
	
	private boolean checkInputEmpty(String input) {
		boolean ret = false;
		
		if(input == null || "".equals(input)) {
			ret = true;
		}
		
		return ret;
	}

	private void submitChangeChildInfo() {
		AppLogger.i("dcc", "submitChangeChildInfo");
		ChildInfoModifySubmitProtocol protocol = new ChildInfoModifySubmitProtocol();
		protocol.command = CMD.USER_REQ_CHILD_MODIFY_SUBMIT;
		// Reads the field again at send time rather than reusing a validated copy, so the exact
		// text checked by checkInputValid is what gets packed.
		protocol.phoneNum = phone_number_et.getText().toString();
		protocol.type = type;
		byte[] data = protocol.clientPack();
		// If clientPack yields null nothing is sent, so no reply arrives and the screen stays as
		// it is.
		if (data != null) {
			engine.sendPack(new MSPackage(1, 0L, data));
		}
	}

	@Override
	public void refresh(boolean init) {

	}

	@Override
	public void handleMessage(Bundle data) {
		AppLogger.i("dcc", "SettingChangeChildInfoScreen handleMessage");
		// The reply protocol object travels in the bundle under "pack". The instanceof check below
		// ignores replies of any other protocol type.
		AbstractProtocol pack = (AbstractProtocol) data.get("pack");

		if (pack instanceof ChildInfoModifySubmitProtocol) {
			ChildInfoModifySubmitProtocol pro = (ChildInfoModifySubmitProtocol) pack;
			AppLogger.i("dcc", "pro.errorCode=" + pro.errorCode
					+ ", pro.errorInfo=" + pro.errorInfo);
			// errorCode 0 is the success case. Any other code shows the server's errorInfo as a
			// short toast and leaves the screen open for another try.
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
	
	private boolean checkInputValid() {
		boolean ret = true;
		
		String str = phone_number_et.getText().toString();
		// Empty input gets its own message, and checkPhoneNumberValid is only called on non-empty
		// text.
		if(str == null || "".equals(str)) {
			Toast.makeText(engine.getCurActivity(), getString(R.string.tip_input_check_phone_number_not_empty), Toast.LENGTH_SHORT).show();
			ret = false;
		} 
		else if(!checkPhoneNumberValid(str)) {
			Toast.makeText(engine.getCurActivity(), getString(R.string.tip_input_phone_number), Toast.LENGTH_SHORT).show();
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * The dialog's single button dismisses it and returns to the previous state, so a successful
	 * submit leaves this screen.
	 */
	public Dialog showDialog() {
		return new AlertDialog.Builder(engine.getCurActivity()).setTitle(
				getString(R.string.tip)).setMessage(
				getString(R.string.tip_service_change_submit_success_2)).setNegativeButton(
				getString(R.string.confirm), new Dialog.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
						engine.backToLastState();
					}
				}).show(); 
	}
}
