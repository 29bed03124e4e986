/*
 * Lets the user submit a contact phone number together with a service kind chosen from a spinner.
 * After the server accepts it, a success dialog leads back to the previous state. The spinner
 * listener keeps the chosen kind in type. changeTeachInfo sends that kind and the field's number
 * in a TeachingInfoProtocol once checkInputValid and the network check pass. handleMessage treats
 * any TeachingInfoProtocol reply with errorCode 0 as success and toasts errorInfo otherwise.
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
import com.obnolio.microschool.protocol.TeachingInfoProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.UserInfo;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

/**
 * 教务通信息填报页
 */
public class SettingChangeTeachInfoScreen extends ScreenBase implements View.OnClickListener {

	private EditText phone_number_et = null; // 手机号输入框
	private Spinner service_select_spinner = null; //服务选择spinner
	private ArrayAdapter adapter = null;
	private UserInfo userInfo = null;
	private Button confirm_btn = null; // 确定按钮
	/**
	 * Stays 0 until the spinner reports a selection, and is sent as-is in the request.
	 */
	private byte type = 0;
	/**
	 * Maps spinner positions to type codes. Its length must cover every entry in
	 * setting_teach_info_kinds_names.
	 */
	private byte[] typeArray = new byte[]{0,1,2};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.setting_change_teach_info, container, false);

		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.btn_change_teach_info);
		topbar.getRightBtn().setVisibility(View.GONE);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The top-bar back button jumps straight to MS_STATE_SETTING_TEACH_INFO. The
				// success dialog instead uses backToLastState.
				engine.setState(MS_STATE_SETTING_TEACH_INFO);
			}
		});

		// 获取当前用户
		userInfo = UserManager.getInstance().getUserInfo();

		// 获取手机号码显示框
		phone_number_et = (EditText) v.findViewById(R.id.phone_number_et);
		// Prefilled from the current user. The field stays editable, and its edited text is what
		// gets validated and sent.
		phone_number_et.setText(userInfo.getPhoneNumber());

		confirm_btn = (Button) v.findViewById(R.id.confirm_btn);
		confirm_btn.setOnClickListener(this);

		// 设置spinner监听
		service_select_spinner = (Spinner) v.findViewById(R.id.service_select_spinner);
		adapter = ArrayAdapter.createFromResource(engine.getCurActivity(),
				R.array.setting_teach_info_kinds_names, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		service_select_spinner.setAdapter(adapter);
		service_select_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,int position, long arg3) {
				// The position indexes typeArray. Picking the second entry gives position 1 and
				// therefore type 1.
				type = typeArray[position];
				AppLogger.i("dcc", "type=" + type);
			}
			public void onNothingSelected(AdapterView<?> arg0) {

			}
        });

		return v;
	}

	@Override
	public void onClick(View v) {
		// 确定按钮
		if (v == confirm_btn) {
			if (checkInputValid() && checkNetConnected()) {
				changeTeachInfo();
			}
		}
	}

	@Override
	public void handleMessage(Bundle data) {
		AppLogger.i("dcc","SettingChangeTeachInfoScreen handleMessage");
		AbstractProtocol pack = (AbstractProtocol) data.get("pack");

		// Only the reply class is checked, not an operation type. Any TeachingInfoProtocol reply
		// drives either the dialog or the toast.
		if (pack instanceof TeachingInfoProtocol) {
			TeachingInfoProtocol pro = (TeachingInfoProtocol) pack;
			AppLogger.i("dcc", "pro.errorCode="+pro.errorCode+", pro.errorInfo="+pro.errorInfo);

			if (pro.errorCode == 0) {
				// 成功，提示用户成功信息
				showDialog();
			} else {
				// 失败，提示用户错误信息
				Toast.makeText(engine.getCurActivity(), pro.errorInfo, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 *  检查输入是否合理
	 */
	private boolean checkInputValid() {
		boolean ret = true;

		String str = phone_number_et.getText().toString();
		// An empty number and a badly formatted one each produce a distinct toast. Both return
		// false, so nothing is sent.
		if (str == null || "".equals(str)) {
			Toast.makeText(engine.getCurActivity(), getString(R.string.tip_input_check_phone_number_not_empty), Toast.LENGTH_SHORT).show();
			ret = false;
		} else if (!checkPhoneNumberValid(str)) {
			Toast.makeText(engine.getCurActivity(), getString(R.string.tip_input_phone_number), Toast.LENGTH_SHORT).show();
			ret = false;
		}

		return ret;
	}

	@Override
	public void refresh(boolean init) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	/**
	 * 提示用户提交成功
	 */
	public Dialog showDialog() {
		Dialog dialog = new AlertDialog.Builder(engine.getCurActivity())
				.setTitle(getString(R.string.tip))
                .setMessage(getString(R.string.tip_service_change_submit_success))
                .setNegativeButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
						// Confirming returns to whatever state preceded this screen.
						engine.backToLastState();
                    }
                }).show();
		return dialog;
	}

	/**
	 * 提交教务信息
	 */
	private void changeTeachInfo() {
		AppLogger.i("dcc","changeTeachInfo");
		TeachingInfoProtocol protocol = new TeachingInfoProtocol();
		protocol.command = CMD.USER_REQ_TEACHING;
		protocol.contactInfo = phone_number_et.getText().toString();
		// Carries the last spinner selection, or 0 if none has been reported.
		protocol.type = type;
		byte[] data = protocol.clientPack();
		// If clientPack yields null, nothing is sent and the user sees no message.
		if (data != null) {
			engine.sendPack(new MSPackage(1, 0, data));
		}
	}
}
