/*
 * Lets the user pick one of three font sizes (small, middle or big), each shown as a tappable row
 * with a radio button. Tapping a row goes through onClick to setRadioCheck, which keeps exactly
 * one button checked. onResume restores the checked button from the GeneralInfo singleton's stored
 * position. Leaving the screen, by the top-bar back button or by onBack, calls saveData before
 * going back, so there is no separate confirm step.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.setting.GeneralInfo;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

/*
 * 设为定字体大小界面
 */
public class SettingGeneralFontSizeScreen extends ScreenBase implements View.OnClickListener{
	
	private RelativeLayout font_size_small_rl = null;
	private RelativeLayout font_size_middle_rl = null;
	private RelativeLayout font_size_big_rl = null;	
	private RadioButton font_size_small_rb = null;
	private RadioButton font_size_middle_rb = null;
	private RadioButton font_size_big_rb = null;
	
	/**
	 * Shared settings singleton; it holds the size position (0, 1 or 2) and the matching name.
	 */
	private GeneralInfo generalInfo = null;
	/**
	 * Names looked up by position 0 to 2 in saveData, so the resource array needs at least three
	 * entries.
	 */
	private String[] fontSizeSetName = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(
				R.layout.setting_general_font_size_set, container, false);
		
		generalInfo = GeneralInfo.getInstance();
		
		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.text_general_font_set);
		topbar.getRightBtn().setVisibility(View.GONE);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveData();
				engine.backToLastState();
			}
		});
		
		font_size_small_rl = (RelativeLayout)v.findViewById(R.id.font_size_small_rl);
		font_size_small_rl.setOnClickListener(this);
		
		font_size_middle_rl = (RelativeLayout)v.findViewById(R.id.font_size_middle_rl);
		font_size_middle_rl.setOnClickListener(this);
		
		font_size_big_rl = (RelativeLayout)v.findViewById(R.id.font_size_big_rl);
		font_size_big_rl.setOnClickListener(this);
		
		font_size_small_rb = (RadioButton)v.findViewById(R.id.font_size_small_rb);
		font_size_middle_rb = (RadioButton)v.findViewById(R.id.font_size_middle_rb);
		font_size_big_rb = (RadioButton)v.findViewById(R.id.font_size_big_rb);
		
		fontSizeSetName = engine.getCurActivity().getResources().getStringArray(R.array.array_font_set_name);
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		font_size_small_rb.setChecked(false);
		font_size_middle_rb.setChecked(false);
		font_size_big_rb.setChecked(false);
		// Any stored position other than 0 or 1 falls through to checking the big size.
		if(generalInfo.getFontSizePos() == 0) {
			font_size_small_rb.setChecked(true);
		}else if(generalInfo.getFontSizePos() == 1) {
			font_size_middle_rb.setChecked(true);
		}else {
			font_size_big_rb.setChecked(true);
		}
	}
	
	@Override
	public void onBack() {
		saveData();
		engine.backToLastState();
	}
	
	/**
	 * Each checked button writes its position and the name at the same index. For example, middle
	 * writes 1 and fontSizeSetName[1]. If no button is checked, the stored values are persisted
	 * unchanged.
	 */
	private void saveData() {
		if(font_size_small_rb.isChecked()) {
			generalInfo.setFontSizePos(0);
			generalInfo.setFontName(fontSizeSetName[0]);
		}
		if(font_size_middle_rb.isChecked()) {
			generalInfo.setFontSizePos(1);
			generalInfo.setFontName(fontSizeSetName[1]);
		}
		if(font_size_big_rb.isChecked()) {
			generalInfo.setFontSizePos(2);
			generalInfo.setFontName(fontSizeSetName[2]);
		}
		generalInfo.saveData();
	}

	@Override
	public void refresh(boolean init) {

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	@Override
	public void handleMessage(Bundle data) {
	}

	@Override
	public void onClick(View v) {
		if(v==font_size_small_rl) {
			setRadioCheck(0);
		}else if(v==font_size_middle_rl) {
			setRadioCheck(1);
		}else if(v==font_size_big_rl) {
			setRadioCheck(2);
		}
	}
	
	/**
	 * All three buttons are cleared first so that only one stays checked. Any index other than 0
	 * or 1 selects big.
	 */
	private void setRadioCheck(int checkIndex) {
		font_size_small_rb.setChecked(false);
		font_size_middle_rb.setChecked(false);
		font_size_big_rb.setChecked(false);
		
		if(checkIndex==0) {
			font_size_small_rb.setChecked(true);
		}else if(checkIndex==1) {
			font_size_middle_rb.setChecked(true);
		}else {
			font_size_big_rb.setChecked(true);
		}
	}
}
