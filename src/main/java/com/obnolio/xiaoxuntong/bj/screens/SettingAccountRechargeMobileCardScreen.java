/*
 * Recharges an account with a mobile-provider card over channel 3, for the denomination and
 * provider already selected in RechargeManager's RechargeInfo. Confirm checks both fields and the
 * network, then asks for confirmation. Accepting it sends the request and starts a 5-second
 * one-shot timer. handleMessage reacts only to failures and to a successful expiry update. The
 * timer's handler then dismisses progress and decides, from rechargeError and
 * info.isRechargeSuccess, whether to show the "order submitted" dialog and clear the fields.
 * doRecharge resets the success flag, and startTimer resets the error flag, before each attempt.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.obnolio.xiaoxuntong.bj.setting.MobileCardInfo;
import com.obnolio.xiaoxuntong.bj.setting.RechargeInfo;
import com.obnolio.xiaoxuntong.bj.setting.RechargeManager;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import java.util.Timer;
import java.util.TimerTask;

public class SettingAccountRechargeMobileCardScreen extends ScreenBase implements View.OnClickListener {
	private LinearLayout series_number_ll = null;
	private LinearLayout series_pwd_ll = null;
	private TextView input_tip_tv = null;
	private TextView input_tip_detail_tv = null;
	private EditText series_number_et = null;
	private EditText series_pwd_et = null;
	private Button confirm_btn = null;
	private RechargeInfo info = null;
	/**
	 * Reset in startTimer and set true by handleMessage on any failure reply; the timer handler
	 * reads it to choose between showing the order dialog and leaving the fields for correction.
	 */
	private boolean rechargeError = false;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = (View)inflater.inflate(R.layout.setting_account_recharge_input_card, container, false);
		info  =  RechargeManager.getInstance().getRechargeInfo();

		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
        topbar.setMode(1);
        topbar.getTilte().setText(R.string.text_mobile_card_recharge);
		topbar.getRightBtn().setVisibility(View.GONE);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AppLogger.i("dcc","engine=" + engine);
				engine.backToLastState();
			}
		});
		
		series_number_ll = (LinearLayout) v.findViewById(R.id.series_number_ll);
		series_pwd_ll = (LinearLayout) v.findViewById(R.id.series_pwd_ll);
		input_tip_tv = (TextView) v.findViewById(R.id.input_tip_tv);
		input_tip_tv.setText(R.string.text_input_tip_mobile_card);
		input_tip_detail_tv = (TextView) v.findViewById(R.id.input_tip_detail_tv);
		input_tip_detail_tv.setText(getInputTipDetailMessage());
		input_tip_detail_tv.setVisibility(View.VISIBLE);

		series_number_et = (EditText) v.findViewById(R.id.series_number_et);
		series_pwd_et = (EditText) v.findViewById(R.id.series_pwd_et);
		confirm_btn = (Button) v.findViewById(R.id.confirm_btn);
		confirm_btn.setOnClickListener(this);
		
		return v;
	}

	private String getInputTipDetailMessage(){
		// The card is chosen by the selected index into the card list and cast to MobileCardInfo;
		// doRecharge and showConfirmDialog read the same entry.
		MobileCardInfo card = (MobileCardInfo)info.getCardInfoList().get(info.getSelectedIndex());
		byte unit = card.getUnit();
		String unitName = Util.getDateUnitName(unit);
		String expireDate = Util.DateToString(card.getExpireDate(),"yyyy-MM-dd");
		// Format arguments in order: price, provider name, duration, unit name, and the card's
		// expiry date as yyyy-MM-dd.
		String message = getString(R.string.text_input_tip_mobile_card_detail,card.getPrice(),info.getSelectedProviderName(),card.getDuration(),unitName,expireDate);
		return message;					
	}

	@Override
	public void handleMessage(Bundle data) {
		AppLogger.i("dcc","SettingAccountRechargeMobileCardScreen handleMessage");
		AbstractProtocol pack = (AbstractProtocol) data.get("pack");
		if(pack instanceof RechargeProtocol){							
			RechargeProtocol pro = (RechargeProtocol)pack;
			AppLogger.i("dcc","pro.errorCode=" + (int)pro.errorCode + ", pro.errorInfo=" + pro.errorInfo);
			// Success needs errorCode 0, channel 3 and code 200, and the expiry is applied only
			// when expireTime is non-null; the progress dialog is left for the timer handler to
			// dismiss.
			if(pro.errorCode == 0 ){		
				if(pro.channel == 3 && pro.code == 200){ //点卡充值
					if(pro.expireTime != null){ //充值成功
						RechargeInfo info = RechargeManager.getInstance().getRechargeInfo();
						info.setExpireDate(pro.expireTime);
						RechargeManager.getInstance().saveExpireDate(pro.expireTime);	
					}
				}else{  //充值失败				
					rechargeError = true;
					cancelInProgress();
					if(pro.desc != null && !"".equals(pro.desc)){
						Toast.makeText(engine.getCurActivity(),pro.desc, Toast.LENGTH_SHORT).show();
					}
				}	
			}else{ //充值出现错误	
				// Protocol-level error, handled like the failure above but with errorInfo as the
				// toast text.
				cancelInProgress();
				rechargeError = true;
				if(pro.errorInfo != null && !"".equals(pro.errorInfo)){
					Toast.makeText(engine.getCurActivity(),pro.errorInfo, Toast.LENGTH_SHORT).show();
				}	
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
	 * Returns true for any non-empty text; whitespace is not trimmed.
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
					showConfirmDialog();
				}
			}
		}
	}
	
	public Dialog showConfirmDialog() {
		MobileCardInfo card = (MobileCardInfo)info.getCardInfoList().get(info.getSelectedIndex());
		// Price and provider name are each passed twice, matching the placeholders of the
		// confirmation message.
		String message = getString(R.string.dialog_mobile_card_recharge_confirm_msg, card.getPrice(),info.getSelectedProviderName(),card.getPrice(),info.getSelectedProviderName());
		return new AlertDialog.Builder(engine.getCurActivity())
		        .setTitle(getString(R.string.tip))
		        .setMessage(message)
				.setNegativeButton(getString(R.string.dialog_mobile_card_recharge_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				})
				.setPositiveButton(getString(R.string.dialog_mobile_card_recharge_confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The request is sent first, then startTimer shows progress and clears
						// rechargeError before the 5-second wait.
						doRecharge();
						startTimer();
						dialog.dismiss();
					}
				})
				.show();
	}

    public Dialog showDialog() {
         return new AlertDialog.Builder(engine.getCurActivity())
            .setTitle(getString(R.string.tip))
            .setMessage(getString(R.string.tip_card_regard_order_success))
			.setNegativeButton(getString(R.string.confirm),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			})
			.show();
	}

	/**
	 * Created when the screen is constructed, so it runs on that thread's Looper; the timer thread
	 * only posts to it. Example: no reply in 5 s, so success and error are both false, and the
	 * dialog is shown and the fields are cleared. An error reply at 2 s sets the error flag, so
	 * nothing is shown and the fields are kept. If the success flag is true, no dialog is shown
	 * and the fields are cleared.
	 */
	private  Handler handler = new Handler() {		   
        @Override
        public void handleMessage(Message msg) {
            cancelInProgress();
			if (!info.isRechargeSuccess() && !rechargeError) {
				showDialog(); 
			}

			if (!rechargeError) { 
				series_number_et.setText("");
				series_pwd_et.setText("");
			}
        }
    };

	private TimerTask myTimerTask =  new TimerTask(){
		@Override
		public void run(){
		   	handler.sendEmptyMessage(0);
		}
	};

	private void doRecharge(){
		AppLogger.i("dcc","doRecharge ");
		// Cleared before sending so the 5-second check reflects only this request.
		info.setRechargeSuccess(false);
		RechargeProtocol rechargeProtocol = new RechargeProtocol();
		rechargeProtocol.command = (int) 0x3105;
		rechargeProtocol.serial = series_number_et.getText().toString();
		rechargeProtocol.passwd = series_pwd_et.getText().toString();
		rechargeProtocol.provider = info.getSelectedProvider();  
		rechargeProtocol.channel = 3;  //点卡充值
		MobileCardInfo card = (MobileCardInfo)info.getCardInfoList().get(info.getSelectedIndex());
		// The request carries the selected card's id as denominationID and the selected provider.
		rechargeProtocol.denominationID = card.getId();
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
		// onBack and this path set state 54, while the top-bar button uses backToLastState
		// instead.
		engine.setState(54, false);
		
	}

	@Override
	public void showInProgress(int text_id, boolean bIndeterminate, boolean bCancelable) {
	    String text = getString(text_id);
	    showInProgress(text, bIndeterminate, bCancelable);
	}

	/**
	 * Each call makes a new Timer with a single task at 5000 ms; the task only sends message 0, so
	 * all UI work happens on the handler's thread.
	 */
	private void startTimer(){
		showInProgress(R.string.mobile_recharge_submit_loading_tip, true, false);
		rechargeError = false;
		java.util.Timer timer = new java.util.Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
			   	handler.sendEmptyMessage(0);
			}
		}, 5000);
	}

}
