/*
 * Shows the ringtone settings, with one row for student parents and one for everyone else, and
 * lets the user pick a new tone for either. onCreateView inflates the layout, hides the top bar's
 * right button and makes the left button go back. It also gives both rows this screen as their
 * click listener. onResume fills in both tone names from the shared GeneralInfo instance, so they
 * are current whenever the screen is shown. Both rows lead to the same choose state, so the
 * boolean set through setClickSetParentTone is all that tells the two targets apart.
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
import com.obnolio.xiaoxuntong.bj.setting.GeneralInfo;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

public class SettingGeneralToneSetScreen extends ScreenBase implements
		View.OnClickListener {
	private RelativeLayout student_parent_tone_setting_rl = null;
	private RelativeLayout other_person_tone_setting_rl = null;
	private TextView student_parent_tone_selected_tv = null;
	private TextView other_person_tone_selected_tv = null;
	private GeneralInfo generalInfo = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 将布局文件转换为布局对象
		View v = inflater.inflate(R.layout.setting_general_tone_set, container, false);
		// Kept in a field because onResume and onClick both read from or write to this same
		// instance.
		generalInfo = GeneralInfo.getInstance();

		// =====上方标题栏控件取得及事件响应=====

		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.text_tone_setting);
		topbar.getRightBtn().setVisibility(View.GONE);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes back to whatever state came before, not to a fixed state.
				engine.backToLastState();
			}
		});

		// 单击学生家长铃声设置控件的事件响应
		student_parent_tone_setting_rl = (RelativeLayout) v
				.findViewById(R.id.student_parent_tone_setting_rl);
		// Both rows share one listener, and onClick tells them apart by comparing view references.
		student_parent_tone_setting_rl.setOnClickListener(this);

		// 单击其它人铃声设置控件的事件响应
		other_person_tone_setting_rl = (RelativeLayout) v
				.findViewById(R.id.other_person_tone_setting_rl);
		other_person_tone_setting_rl.setOnClickListener(this);

		// 显示学生家长铃声设置的铃声
		student_parent_tone_selected_tv = (TextView) v
				.findViewById(R.id.student_parent_tone_selected_tv);

		// 显示其它人铃声设置的铃声
		other_person_tone_selected_tv = (TextView) v
				.findViewById(R.id.other_person_tone_selected_tv);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Done here, not in onCreateView, so the names are read again each time the screen comes
		// to the front, for example after returning from the choose state with a new tone.
		student_parent_tone_selected_tv
				.setText(generalInfo.getTone1Name());
		other_person_tone_selected_tv
				.setText(generalInfo.getTone2Name());
	}

	@Override
	public void handleMessage(Bundle bundle) {
	}

	@Override
	public void refresh(boolean toScreen) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onClick(View v) {
		// The flag is set before setState so it is already in place when the next state starts; a
		// click from any other view does nothing.
		if (v == student_parent_tone_setting_rl) {
			generalInfo.setClickSetParentTone(true);
			engine.setState(MS_STATE_SETTING_GENERAL_TONE_CHOOSE);
		} else if (v == other_person_tone_setting_rl) {
			generalInfo.setClickSetParentTone(false);
			engine.setState(MS_STATE_SETTING_GENERAL_TONE_CHOOSE);
		}

	}

}
