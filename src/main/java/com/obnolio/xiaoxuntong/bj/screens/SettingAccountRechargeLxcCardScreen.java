/*
 * Recharges an account with a card serial and password over channel 2. Confirm checks that both
 * fields are filled and that the network is up, then shows a non-cancellable progress dialog and
 * sends a RechargeProtocol. handleMessage dismisses that dialog on the reply. On success it
 * updates the stored expiry date, clears the fields and shows a success dialog; on failure it
 * toasts the server's error text. The top-bar back button and onBack both leave through doBack.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.RechargeProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.setting.RechargeInfo;
import com.obnolio.xiaoxuntong.bj.setting.RechargeManager;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

public class SettingAccountRechargeLxcCardScreen extends ScreenBase implements View.OnClickListener {
	private LinearLayout series_number_ll = null;
	private LinearLayout series_pwd_ll = null;
	private TextView input_tip_tv = null;
	private TextView input_tip_detail_tv = null;
	private EditText series_number_et = null;
	private EditText series_pwd_et = null;
	private Button confirm_btn = null;
	/**
	 * Fetched in onCreateView; it is read only for the expiry date logged in doRecharge.
	 */
	private RechargeInfo rechargeInfo = null;  

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = (View)inflater.inflate(R.layout.setting_account_recharge_input_card, container, false);
		rechargeInfo  =  RechargeManager.getInstance().getRechargeInfo();

		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
        topbar.setMode(1);
        topbar.getTilte().setText(R.string.text_lxc_card_recharge);
		topbar.getRightBtn().setVisibility(View.GONE);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				doBack();
			}
		});
		
		series_number_ll = (LinearLayout) v.findViewById(R.id.series_number_ll);
		series_pwd_ll = (LinearLayout) v.findViewById(R.id.series_pwd_ll);
		input_tip_tv = (TextView) v.findViewById(R.id.input_tip_tv);
		input_tip_detail_tv = (TextView) v.findViewById(R.id.input_tip_detail_tv);

		series_number_et = (EditText) v.findViewById(R.id.series_number_et);
		series_pwd_et = (EditText) v.findViewById(R.id.series_pwd_et);
		confirm_btn = (Button) v.findViewById(R.id.confirm_btn);
		confirm_btn.setOnClickListener(this);
		
		return v;
	}	

	@Override
	public void handleMessage(Bundle data) {
		AppLogger.i("dcc","SettingAccountRechargeLxcCardScreen handleMessage");
		AbstractProtocol pack = (AbstractProtocol) data.get("pack");
		// Only a RechargeProtocol reply dismisses the non-cancellable progress dialog; other
		// packets leave it showing.
		if(pack instanceof RechargeProtocol){			
			cancelInProgress();
			RechargeProtocol pro = (RechargeProtocol)pack;
			AppLogger.i("dcc","pro.errorCode=" + (int)pro.errorCode + ", pro.errorInfo=" + pro.errorInfo);
			// A success reply on any channel other than 2 dismisses the dialog but changes nothing
			// else.
			if(pro.errorCode == 0 ){
				if(pro.channel == 2 ){ //lxc recharge
					RechargeInfo info = RechargeManager.getInstance().getRechargeInfo();
					// The expiry goes both into the shared in-memory RechargeInfo and into storage
					// through saveExpireDate.
					info.setExpireDate(pro.expireTime);
					RechargeManager.getInstance().saveExpireDate(pro.expireTime);
					// The fields are emptied so the same card cannot be resubmitted by tapping
					// confirm again.
					series_number_et.setText("");
					series_pwd_et.setText("");
					showDialog();
				}	
			}else{ //充值出现错误	
				Toast.makeText(engine.getCurActivity(),pro.errorInfo, Toast.LENGTH_SHORT).show();
			}	
		}			
	}

	@Override
	public void refresh(boolean init) {
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
	}

	/**
	 * Returns true for any non-empty text; whitespace is not trimmed, so " " counts as input.
	 */
	private boolean checkInputNotEmpty(EditText et){
		boolean ret = false;
		String input = et.getText().toString();
		if(input != null && !"".equals(input)){
			ret = true;
		}
		return ret;
	}

	@Override
	public void onClick(View view) {
		if(view == confirm_btn){
			if (!checkInputNotEmpty(series_number_et)) {
				Toast.makeText(engine.getCurActivity(), getString(R.string.tip_card_number_not_empty), Toast.LENGTH_SHORT).show();
			} else if (!checkInputNotEmpty(series_pwd_et)) {
				Toast.makeText(engine.getCurActivity(), getString(R.string.tip_card_pwd_not_empty), Toast.LENGTH_SHORT).show();
			} else {
				if(checkNetConnected()){
					// The third argument false makes the dialog non-cancellable, so it stays until
					// handleMessage gets a RechargeProtocol reply.
					showInProgress(R.string.mobile_recharge_submit_loading_tip, true, false);
					doRecharge();
				}	
			}
		}
		
	}	

    public Dialog showDialog() {
         return new AlertDialog.Builder(engine.getCurActivity())
            .setTitle(getString(R.string.tip))
            .setMessage(getString(R.string.tip_card_regard_success))
			.setNegativeButton(getString(R.string.confirm),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			})
			.show();
	}	

	private void doRecharge(){
		AppLogger.i("dcc","doRecharge LXC expire_date="+ rechargeInfo.getExpireDateString());		
		RechargeProtocol rechargeProtocol = new RechargeProtocol();
		// Serial and password are sent exactly as typed; channel 2 is the value handleMessage
		// checks before applying the new expiry.
		rechargeProtocol.command = (int) 0x3105;
		rechargeProtocol.serial = series_number_et.getText().toString();
		rechargeProtocol.passwd = series_pwd_et.getText().toString();
		rechargeProtocol.channel = 2;
		byte[] data = rechargeProtocol.clientPack();  
		if(data != null){
	        MSPackage pack = new MSPackage(1, 0, data);
	        engine.sendPack(pack);
	    }
	}

	@Override
	public void onBack() {
		doBack();
	}

	private void doBack() {
		// onBack and the top-bar left button both route here, which sets state 52 rather than
		// calling backToLastState.
		engine.setState(52, false);		
	}

	/**
	 * Resolves the string resource and delegates to the String overload.
	 */
	@Override
	public void showInProgress(int text_id, boolean bIndeterminate, boolean bCancelable) {
		String text = getString(text_id);
	    showInProgress(text, bIndeterminate, bCancelable);
	}

}
