/*
 * Shows the user's membership status and, in one state, offers an upgrade done by text message.
 * onCreateView reads the VIP state from the current user. State 0 sets the vip title, hides the
 * upgrade row and renders the tip with an icon in place of each Vip word. State 4 sets the non-vip
 * title and shows the row with an upgrade prompt. Tapping the row opens a confirmation dialog
 * whose confirm button calls sendVipSms.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.PhoneUtil;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingVipUpgradeScreen extends ScreenBase {
	private RelativeLayout setting_about_vip_btn;
	private TopBar topbar;
	private TextView vip_tip;

	@Override
	public void handleMessage(Bundle data) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setting_vip_upgrade, container,
				false);

		topbar = (TopBar) view.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getRightBtn().setVisibility(View.GONE);
		topbar.getLeftBtn().setVisibility(View.VISIBLE);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				engine.backToLastState();
			}
		});
		vip_tip = (TextView) view.findViewById(R.id.vip_tip);
		setting_about_vip_btn = (RelativeLayout) view
				.findViewById(R.id.setting_about_vip_btn);
		int state = UserManager.getInstance().getUserInfo().getVipState();

		// Any state other than 0 or 4 leaves the title, the tip text and the row's visibility as
		// the layout defines them.
		if (state == 0) {
			// vip
			topbar.getTilte().setText(getString(R.string.txt_vip));
			setting_about_vip_btn.setVisibility(View.GONE);

			String tip = getString(R.string.tip_is_vip);
			SpannableStringBuilder ssBuilder = new SpannableStringBuilder(tip);

			// set vip_version png
			Pattern pattern = Pattern.compile("Vip");
			Matcher matcher = pattern.matcher(tip);
			// Each match gets its own ImageSpan over exactly the matched characters, so the text
			// stays the same but is drawn as the icon. For a tip like "Vip member" the span covers
			// 0 to 3. The search is case-sensitive, so "vip" stays as text.
			while (matcher.find()) {
				int start = matcher.start();
				int end = matcher.end();
				ImageSpan is = new ImageSpan(engine.getCurActivity(),
						R.drawable.vip_version);
				ssBuilder.setSpan(is, start, end,
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}

			vip_tip.setText(ssBuilder);
		} else if (state == 4) {
			topbar.getTilte().setText(getString(R.string.txt_nonvip));
			setting_about_vip_btn.setVisibility(View.VISIBLE);
			vip_tip.setText(getString(R.string.tip_upgrade_to_vip));
		}

		// The listener is attached in every state, but in state 0 the row is GONE and cannot be
		// tapped.
		setting_about_vip_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showConfirmDialog();
			}
		});

		return view;
	}

	/**
	 * The Builder constructor that takes a theme id exists only from API 11, which matches the
	 * Honeycomb target on this method.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showConfirmDialog() {
		new AlertDialog.Builder(engine.getCurActivity(),R.style.dialog_no_black)
			.setTitle(R.string.important_tip)
			.setMessage(R.string.dialog_tip_upgrade_to_vip)
			.setPositiveButton(R.string.tip_dialog_confirm,new DialogInterface.OnClickListener() {
                     
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						sendVipSms();
					}
			})
			.setNegativeButton(R.string.tip_dialog_cancel,new DialogInterface.OnClickListener() {
                     
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                    }
            }).setCancelable(true).show();
    		
	}

	private void sendVipSms() {
		String phoneNum = UserManager.getInstance().getUserInfo().getPhoneNumber();
		String ecCode = UserManager.getInstance().getUserInfo().getEcCode();
		AppLogger.i("dcc","ecCode="+ecCode);
		String sendOp = PhoneUtil.getSmsReceiver(phoneNum);
		String content = PhoneUtil.getSmsBody(phoneNum, ecCode);
		// ACTION_SENDTO with an smsto URI opens a messaging app addressed to the number from
		// PhoneUtil, with the body prefilled through the sms_body extra. The user still has to
		// send the message.
		Uri uri = Uri.parse("smsto:" + sendOp);
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		intent.putExtra("sms_body", content);
		startActivity(intent);
	}

	@Override
	public void refresh(boolean init) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

}
