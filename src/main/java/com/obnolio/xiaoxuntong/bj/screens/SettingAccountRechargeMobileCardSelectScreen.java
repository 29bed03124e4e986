/*
 * Shows the mobile-card recharge options. On creation it sends a DenominationProtocol request for
 * channel 3 through the engine. The reply arrives in handleMessage, which rebuilds both the shared
 * RechargeInfo card list and one inflated row per card. Tapping a row records its index in
 * RechargeInfo and opens a single-choice dialog of that card's providers. Confirming stores the
 * chosen provider, or the first one if none was tapped, and moves the engine to state 55. Back
 * goes to state 52.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.DenominationProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.setting.MobileCardInfo;
import com.obnolio.xiaoxuntong.bj.setting.RechargeInfo;
import com.obnolio.xiaoxuntong.bj.setting.RechargeManager;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import java.util.Calendar;

public class SettingAccountRechargeMobileCardSelectScreen extends ScreenBase {
	private ViewGroup root = null;
	private LinearLayout recharge_select_ll = null;
	private LinearLayout input_tip_noting_ll = null;
	private LinearLayout recharge_card_select_ll = null;
	
	/**
	 * Taken from RechargeManager when a successful reply arrives. Row clicks and the dialog write
	 * into it, so it stays null until that first successful reply.
	 */
	private RechargeInfo mInfo = null;

	/**
	 * Kept from onCreateView so that rows can be inflated later in handleMessage, which runs after
	 * the view has been built.
	 */
	private LayoutInflater mInflater = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.setting_account_recharge_mobile_card_select, container, false);
		root = (ViewGroup) v;
		
		mInflater = inflater;

		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.text_mobile_card_recharge);
		
		TextView tv = topbar.getRightBtn();
		tv.setVisibility(View.GONE);

		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doBack();
			}
		});
		recharge_select_ll = (LinearLayout) v.findViewById(R.id.recharge_select_ll);
		recharge_card_select_ll = (LinearLayout) v.findViewById(R.id.recharge_card_select_ll);
		input_tip_noting_ll = (LinearLayout) v.findViewById(R.id.input_tip_noting_ll);
		
		// The request is sent only after the three containers are looked up, because the reply
		// handler writes into them.
		getMobileCardKind();

		return v;
	}

	@Override
	public void handleMessage(Bundle data) {
		AppLogger.i("dcc", "SettingAccountRechargeMobileCardSelectScreen handleMessage");
		// Messages of any other protocol type are ignored.
		AbstractProtocol pack = (AbstractProtocol) data.get("pack");
		if (pack instanceof DenominationProtocol) {
			DenominationProtocol pro = (DenominationProtocol) pack;
			AppLogger.i("dcc", "pro.errorCode=" + pro.errorCode + ", pro.errorInfo=" + pro.errorInfo);

			// A non-zero errorCode, or a success without ids, shows the empty-state tip instead of
			// a list.
			if (pro.errorCode == 0) {
				mInfo = RechargeManager.getInstance().getRechargeInfo();
				if (pro.ids != null) {
					// Clearing the card list and the row container together keeps card i in the
					// list aligned with row i, whose click stores i as the selected index.
					mInfo.getCardInfoList().clear();

					recharge_card_select_ll.removeAllViews();

					// The loop length comes from ids, and the same index is read from prices,
					// units, providers, durations and expiretimes, so those arrays must be at
					// least as long as ids.
					for (int i = 0; i < pro.ids.length; i++) {
						MobileCardInfo card = new MobileCardInfo();
						card.setId(pro.ids[i]);
						// The received price is divided by 100 before it is stored, e.g. 1500
						// becomes 15.
						card.setPrice(pro.prices[i] / 100);
						card.setUnit(pro.units[i]);
						card.setProviders(pro.providers[i]);
						card.setDuration(pro.durations[i]);
						card.setExpireDate(pro.expiretimes[i]);

						addMobileCardsToView(card, i);

						mInfo.getCardInfoList().add(card);
					}

					input_tip_noting_ll.setVisibility(View.GONE);

					// Channel 3 matches the channel set on the request in getMobileCardKind.
					mInfo.setChannel((byte) 3);
				} else {
					input_tip_noting_ll.setVisibility(View.VISIBLE);
				}
			} else {
				input_tip_noting_ll.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Inflates one card row, fills in the price, the duration with its unit name and the expiry
	 * date, and appends the row to recharge_card_select_ll. The index is final so the click
	 * listener can record which card was picked.
	 */
	private void addMobileCardsToView(MobileCardInfo card, final int index) {
		AppLogger.i("dcc", "addMobileCardsToView index=" + index);

		LinearLayout layout1 = (LinearLayout) mInflater.inflate(R.layout.setting_account_recharge_mobile_card_item, null);
		LinearLayout mobile_card_value_ll = (LinearLayout) layout1.findViewById(R.id.mobile_card_value_ll);
		TextView mobile_card_value_ll_tv = (TextView) layout1.findViewById(R.id.mobile_card_value_ll_tv);
		TextView mobile_card_value_expire_date_tv = (TextView) layout1.findViewById(R.id.mobile_card_value_expire_date_tv);
		
		byte unit = card.getUnit();
		String unitName = Util.getDateUnitName(unit);
		
		String text_mobile_card_valueStr = getString(R.string.text_mobile_card_value, card.getPrice(), card.getDuration(), unitName);
		// If the formatted text contains 个年, the 个 is dropped so only 年 remains.
		if (text_mobile_card_valueStr != null && text_mobile_card_valueStr.indexOf("个年") >= 0) {
			text_mobile_card_valueStr = text_mobile_card_valueStr.replace("个年", "年");
		}

		mobile_card_value_ll_tv.setText(text_mobile_card_valueStr);
		
		// The expiry is formatted as yyyy-MM-dd and appended after the label string.
		mobile_card_value_expire_date_tv.setText(getString(R.string.mobile_card_value_expire_date_tv) + Util.DateToString(card.getExpireDate(), "yyyy-MM-dd"));
		
		mobile_card_value_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The index is stored before the dialog opens, so it is set even if the dialog is
				// then cancelled.
				mInfo.setSelectedIndex(index);
				
				showDialog(card);
			}
		});
		
		recharge_card_select_ll.addView(layout1);
	}
	
	@Override
	public void refresh(boolean init) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	private String getDayAfterValue(String dateString, int value) {
		String s = "";

		if (dateString == null || "".equals(dateString)) {
			return s;
		}

		String[] ymd = dateString.split("-");
		Calendar cal = Calendar.getInstance();

		// Calendar months are zero-based
		cal.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
		cal.add(Calendar.MONTH, value);

		s = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH);

		return s;
	}
	
	/**
	 * Reset each time a dialog opens and set when any provider item is tapped. The confirm button
	 * uses it to tell whether the preselected item 0 was left untouched.
	 */
	private boolean isSelected = false;
	
	public Dialog showDialog(final MobileCardInfo card) {
		isSelected = false;
		return new AlertDialog.Builder(engine.getCurActivity())
		       .setTitle(getString(R.string.text_select_mobile_card_kind, card.getPrice()))
		       .setSingleChoiceItems(card.getProvidersName(), 0, new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int which) {
		        	   isSelected = true;
		        	   // The provider value string at the tapped position is parsed into a byte,
		        	   // and the name at the same position is stored with it.
		        	   mInfo.setSelectedProvider(Byte.parseByte(card.getProvidersValue()[which]));
		           	   mInfo.setSelectedProviderName(card.getProvidersName()[which]);
		           }
		       })
		       .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int which) {
		               dialog.dismiss();
		           }
		       })
		       .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int which) {
		        	   // The list opens with item 0 checked, but leaving it untapped fires no item
		        	   // click, so confirm applies provider 0 itself in that case.
		        	   if (!isSelected) {
		        		   mInfo.setSelectedProvider(Byte.parseByte(card.getProvidersValue()[0]));
		        		   mInfo.setSelectedProviderName(card.getProvidersName()[0]);
		        	   }

		               dialog.dismiss();
		               // State 55 is entered only here, after the provider has been stored in
		               // mInfo.
		               engine.setState(55);
		           }
		       })
		       .show();
	}

	/**
	 * Builds the denomination request with command 12547 and channel 3 and hands it to the engine.
	 * Nothing is sent if clientPack returns null. The reply comes back asynchronously through
	 * handleMessage.
	 */
	private void getMobileCardKind() {
		AppLogger.i("dcc", "getMobileCardKind");
		DenominationProtocol protocol = new DenominationProtocol();
		protocol.command = 12547;
		protocol.channel = 3;
		
		byte[] data = protocol.clientPack();
		if (data != null)
		{
			MSPackage mspack = new MSPackage(1, 0L, data);
			engine.sendPack(mspack);
		}
	}
	
	@Override
	public void onBack() {
		doBack();
	}
	
	private void doBack() {
		engine.setState(52, false);
	}
}
