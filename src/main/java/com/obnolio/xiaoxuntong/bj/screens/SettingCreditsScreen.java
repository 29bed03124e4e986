/*
 * Shows the user's credit totals and the list of credit exchange history records. onCreateView
 * inflates the layout and sets up the top bar, whose back button returns to MS_STATE_MYSELF. It
 * then reads the CreditsInfo held by the CreditsManager singleton and calls bindData2View once.
 * bindData2View fills the summary text views and appends one row per history record. Nothing
 * re-reads the data later, so the page reflects the values at the moment the view was created.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.setting.CreditHistory;
import com.obnolio.xiaoxuntong.bj.setting.CreditsInfo;
import com.obnolio.xiaoxuntong.bj.setting.CreditsManager;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

public class SettingCreditsScreen extends ScreenBase {

	private LinearLayout gredits_info_ll;
	/**
	 * Snapshot taken in onCreateView; when it is null, bindData2View leaves every field at its
	 * layout default.
	 */
	private CreditsInfo creditsInfo;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setting_credits,
				container, false);

		TopBar topbar = (TopBar) view.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.tip_my_credits);
		topbar.getLeftBtn().setVisibility(View.VISIBLE);
		topbar.getRightBtn().setVisibility(View.GONE);
		
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				engine.setState(MS_STATE_MYSELF, false);
			}
		});
		
		creditsInfo = CreditsManager.getInstance().getCreditsInfo();
		gredits_info_ll = (LinearLayout)view.findViewById(R.id.gredits_info_ll);
		bindData2View(inflater, (ViewGroup) view);
		
		return view;
	}
	
	/**
	 * The "exchangeable" figure is mark_exchang plus the sum of all history values, while the
	 * "new" figure is mark_exchang alone. For example, mark_exchang 50 with history values 10 and
	 * 20 shows 80 and 50.
	 */
	private void bindData2View(LayoutInflater inflater, ViewGroup rootView) {
		if(creditsInfo != null) {
			TextView exchangable_value_tv = (TextView)rootView.findViewById(R.id.exchangable_value_tv);
			TextView exchangable_new_value_tv = (TextView)rootView.findViewById(R.id.exchangable_new_value_tv);
			
			int exchangable_total = creditsInfo.mark_exchang;
			int i = 0;
			// The header row is added only when at least one record exists, so an empty or null
			// list adds no rows at all.
			if(creditsInfo.mark_historys != null && creditsInfo.mark_historys.size() > 0) {
				// No parent is passed, so the item root's layout_ attributes are ignored and
				// addView supplies default LinearLayout params.
				View headView = inflater.inflate(R.layout.setting_credits_item, null);
				TextView headTitleTv = (TextView) headView.findViewById(R.id.credit_lable_tv);
				headTitleTv.setText(getString(R.string.text_exchange_history_credits));
				gredits_info_ll.addView(headView);
			}
			if(creditsInfo.mark_historys != null) {
				for(CreditHistory history : creditsInfo.mark_historys) {
					View itemView = inflater.inflate(R.layout.setting_credits_item, null);
					TextView credit_lable_tv = (TextView) itemView.findViewById(R.id.credit_lable_tv);
					TextView credit_content_tv = (TextView) itemView.findViewById(R.id.credit_content_tv);
					
					credit_lable_tv.setText(getString(R.string.text_exchange_history_credits_item_title, history.user_id));
					credit_content_tv.setText(getString(R.string.text_credits_unit, history.value));
					
					gredits_info_ll.addView(itemView);
					// The last row gets a different background. The padding is then set again
					// because replacing a background can reset a view's padding to the drawable's
					// own. Right padding is copied from left, and bottom from top.
					if(i == (creditsInfo.mark_historys.size() - 1)) {
						ViewGroup item_bGroup = (ViewGroup) itemView.findViewById(R.id.credits_item_rl);
						int paddingDimen = (int) item_bGroup.getPaddingLeft();
						int paddingDimenTop = (int) item_bGroup.getPaddingTop();
						item_bGroup.setBackgroundResource(R.drawable.is_item_last_normal);
						item_bGroup.setPadding(paddingDimen, paddingDimenTop, paddingDimen, paddingDimenTop);
					}
					i++;
					
					exchangable_total += history.value;
				}
			}
			
			exchangable_value_tv.setText(getString(R.string.text_credits_unit, exchangable_total));
			exchangable_new_value_tv.setText(getString(R.string.text_credits_unit, creditsInfo.mark_exchang));
			
			TextView month_add_value_tv = (TextView)rootView.findViewById(R.id.month_add_value_tv);
			month_add_value_tv.setText(getString(R.string.text_credits_unit, creditsInfo.mark_month));
		}
	}
	
	/**
	 * No-op: the data is bound only once in onCreateView, so a refresh does not reload the
	 * credits.
	 */
	@Override
	public void refresh(boolean init) {

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void handleMessage(Bundle data) {
	}
	
}
