/*
 * Account recharge menu. It shows the account's expiry date and offers two entries: the first goes
 * to engine state 53, and the mobile-card entry goes to state 54 only when checkNetConnected
 * returns true. Back, from either the top-bar button or the system back, goes to state 11.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.setting.RechargeManager;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

public class SettingAccountRechargeScreen extends ScreenBase implements View.OnClickListener  {
	private RelativeLayout lxc_card_recharge_rl = null;
	private RelativeLayout mobile_card_recharge_rl = null;
	private TextView expiry_date_tv = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.setting_account_recharge, container, false);

		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.text_account_recharge);

		TextView tv = topbar.getRightBtn();
		tv.setVisibility(View.GONE);

		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doBack();
			}
		});
		
		lxc_card_recharge_rl = (RelativeLayout) v.findViewById(R.id.lxc_card_recharge_rl);
		lxc_card_recharge_rl.setOnClickListener(this);

		mobile_card_recharge_rl = (RelativeLayout) v.findViewById(R.id.mobile_card_recharge_rl);
		mobile_card_recharge_rl.setOnClickListener(this);
		
		expiry_date_tv = (TextView) v.findViewById(R.id.expiry_date_tv);

		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The expiry date is read here, not in onCreateView, so it is refreshed every time the
		// screen resumes.
		expiry_date_tv.setText(RechargeManager.getInstance().getExpireDate());
	}
	
	@Override
	public void handleMessage(Bundle data) {
	}
	
	@Override
	public void refresh(boolean init) {
		return;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		return;
	}

	@Override
	public void onClick(View v) {
		// Both rows share this listener, so the clicked view is matched by identity against the
		// stored fields.
		if (v == lxc_card_recharge_rl) {
			engine.setState(53);
		} else if (v == mobile_card_recharge_rl) {
			// When checkNetConnected returns false, the click does nothing and the screen stays.
			if (checkNetConnected()) {
				engine.setState(54);
			}
		}
	}
	
	@Override
	public void onBack() {
		doBack();
	}
	
	private void doBack() {
		engine.setState(11, false);
	}
}
