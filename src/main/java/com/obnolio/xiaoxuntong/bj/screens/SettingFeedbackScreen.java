/*
 * Collects user feedback and sends it to the server. The form has a contact phone number, a
 * category chosen in a spinner and free text. The confirm button checks the inputs in order, then
 * submitFeedback builds a FeedbackProtocol from the current field values and sends it through
 * engine.sendPack. The server's reply comes back through handleMessage, which either shows a
 * success dialog that navigates to MS_STATE_MYSELF or toasts the server's error text. The spinner
 * listener and submitFeedback share the feedbackType field.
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.FeedbackProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

public class SettingFeedbackScreen extends ScreenBase implements View.OnClickListener{
	private EditText contact_input_et = null;
	private EditText feadback_input_et = null;
	private Spinner service_select_spinner = null;
	private ArrayAdapter adapter = null;
	private Button confirm_btn = null;
	
	/**
	 * Category code sent with the request; it keeps the byte default 0 until the spinner listener
	 * assigns it.
	 */
	private byte feedbackType;
	/**
	 * Maps the spinner position to the protocol's type code; positions 0 to 3 map directly to
	 * codes 0 to 3.
	 */
	private byte feedbackTypeArray[] = { 0, 1, 2, 3};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The keyboard starts hidden and the window resizes when it opens, so the input fields
		// stay visible above it.
		if (engine.getCurActivity() != null) {
			engine.getCurActivity().getWindow().setSoftInputMode(
			        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|
			        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		View v = inflater.inflate(
				R.layout.setting_feedback, container, false);

		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.service_and_feedback);
		topbar.getRightBtn().setVisibility(View.GONE);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				engine.backToLastState();
			}
		});
		
		contact_input_et = (EditText)v.findViewById(R.id.contact_input_et);
		feadback_input_et = (EditText)v.findViewById(R.id.feadback_input_et);
		
		// 联系方式需要赋值
		contact_input_et.setText(UserManager.getInstance().getUserInfo().getPhoneNumber());
		
		confirm_btn = (Button)v.findViewById(R.id.confirm_btn);
		confirm_btn.setOnClickListener(this);
		
		service_select_spinner = (Spinner)v.findViewById(R.id.service_select_spinner);
		adapter = ArrayAdapter.createFromResource(engine.getCurActivity(),
				R.array.array_select_feedback_kind_name, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		service_select_spinner.setAdapter(adapter);
		
		service_select_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				AppLogger.i("dcc", "position="+position);
				// The position indexes the array directly, so the spinner's string array must not
				// hold more entries than feedbackTypeArray.
				feedbackType = feedbackTypeArray[position];
				
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				AppLogger.i("dcc", "onNothingSelected");
				
			}
		});
		return v;
	}

	/**
	 * Validation stops at the first failure. An empty contact shows one toast, and a contact that
	 * fails checkPhoneNumberValid shows another. Empty feedback text shows a third. Only when all
	 * three checks pass is the request sent.
	 */
	@Override
	public void onClick(View v) {
		if(v == confirm_btn) 
		{
			String contactString = contact_input_et.getText().toString();
			if(checkInputEmpty(contactString))
			{
				Toast.makeText(engine.getCurActivity(), getString(R.string.tip_feedback_contact_input_empty), Toast.LENGTH_SHORT).show();
			}
			else if(!checkPhoneNumberValid(contactString))
			{
				Toast.makeText(engine.getCurActivity(), getString(R.string.tip_input_phone_number), Toast.LENGTH_SHORT).show();
			}
			else {
				String feadbackString = feadback_input_et.getText().toString();
				if(checkInputEmpty(feadbackString))
				{
					Toast.makeText(engine.getCurActivity(), getString(R.string.tip_feedback_content_input_empty), Toast.LENGTH_SHORT).show();
				}
				else {
					submitFeedback();
				}
			}
		}
	}
	
	@Override
	public void refresh(boolean init) {

	}

	@Override
	public void handleMessage(Bundle data) {
		AppLogger.i("dcc", "SettingFeedbackScreen handleMessage");
		
		// The reply is passed under the "pack" key; any other protocol type is ignored by this
		// screen.
		AbstractProtocol pack = (AbstractProtocol)data.get("pack");
		
		if(pack instanceof FeedbackProtocol){
			FeedbackProtocol pro = (FeedbackProtocol)pack;
			AppLogger.i("dcc", "pro.errorCode="+pro.errorCode+", pro.errorInfo="+pro.errorInfo);
			// Error code 0 means the server accepted the feedback; any other code shows the
			// server-provided errorInfo.
			if(pro.errorCode == 0){
				showDialog();
			}
			else{
				Toast.makeText(engine.getCurActivity(), pro.errorInfo, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	/**
	 * Builds and shows the success dialog and returns it already showing. Its only button
	 * dismisses the dialog and leaves for MS_STATE_MYSELF.
	 */
	public Dialog showDialog(){
		return new AlertDialog.Builder(engine.getCurActivity()).setTitle(
				getString(R.string.tip)).setMessage(
				getString(R.string.tip_service_change_submit_success_2)).setNegativeButton(
						getString(R.string.confirm), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						engine.setState(MS_STATE_MYSELF);
					}
				}).show();
	}
	
	/**
	 * Returns true for null, empty or whitespace-only input. For example, "  " trims to "" and
	 * counts as empty.
	 */
	private boolean checkInputEmpty(String input) {
		boolean ret = false;
		
		if(input == null) {
			ret = true;
		}else {
			if("".equals(input) || "".equals(input.trim())) {
				ret = true;
			}
		}
		return ret;
	}
	
	private void submitFeedback() {
		AppLogger.i("dcc", "submitFeedback");
		// 发起 "提交意见反馈"
		FeedbackProtocol protocol = new FeedbackProtocol();
		protocol.command = CMD.USER_REQ_FEEDBACK;
		// The fields are read again here rather than passed in, so the values sent are the ones
		// showing at send time.
		protocol.phone = contact_input_et.getText().toString();
		protocol.type = feedbackType;
		protocol.content = feadback_input_et.getText().toString();
		
		byte[] data = protocol.clientPack();
		// If packing fails and returns null, nothing is sent and the user gets no message.
		if(data != null){
			engine.sendPack(new MSPackage(1,0L,data));
		}
	}
}
