/*
 * Edits either the start or the end of a reminder time window held in the GeneralInfo singleton,
 * choosing which one from its isClickSetStartTime flag. onResume seeds hour and minute from the
 * stored "HH:mm" value and installs the listener that keeps them current. The confirm button runs
 * saveData, which checks the new time against the other bound, stores and persists it. The screen
 * returns to the previous one only when that check passes.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;
import android.widget.Toast;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.setting.GeneralInfo;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

public class PickTimeScreen extends ScreenBase {
	public static final String TAG = PickTimeScreen.class.getCanonicalName();

	/**
	 * Mirror the picker; they are first set in onResume, so saveData sees the stored value again
	 * if the user confirms without changing anything.
	 */
	int hour;
	int minute;

	TimePicker timePicker;
	TopBar topbar;
	
	private GeneralInfo generalInfo = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.set_time, container, false);
		
		generalInfo = GeneralInfo.getInstance();
		
		topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.text_time_setting);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				engine.backToLastState();
			}
		});
		topbar.getRightBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				if (saveData()) {
					engine.backToLastState();
				}
				
			}
		});
		topbar.getRightBtn().setBackgroundResource(R.drawable.title_btn_confirm);

		timePicker = (TimePicker) v.findViewById(R.id.timePicker);


		return v;

	}
	
	private boolean saveData() {
		boolean ret = false;
		// Zero-padding makes string order match time order: 9:05 becomes "09:05", which sorts
		// before "10:00", while an unpadded "9:05" would sort after it.
		String selectTime = String.format("%02d", hour) + ":" + String.format("%02d", minute);
		
		// The start must be strictly earlier than the stored end, and the end strictly later than
		// the stored start. An equal time is rejected with a toast naming the other bound, and
		// false keeps the screen open.
		if (generalInfo.isClickSetStartTime()) {
			String endTime = generalInfo.getRemindEndTime();
		    if (selectTime.compareTo(endTime) < 0) {
		    	generalInfo.setRemindStartTime(selectTime);
		    } else {
		    	Toast.makeText(engine.getCurActivity(), "开始时间要小于结束时间:" + endTime, Toast.LENGTH_SHORT)
				.show();
		    	return ret;
		    }
		} else {
			String startTime = generalInfo.getRemindStartTime();
		    if (selectTime.compareTo(startTime) > 0) {
		    	generalInfo.setRemindEndTime(selectTime);
		    } else {
		    	Toast.makeText(engine.getCurActivity(), "结束时间要大于开始时间:" + startTime, Toast.LENGTH_SHORT)
				.show();
		    	return ret;
		    }
		}
		
		// Reached only after one bound was updated; both rejection paths return before this.
		generalInfo.saveData();
		ret = true;
		return ret;

	}

	@Override
	public void onResume() {
		super.onResume();
		
		String time[] = null;
		if (generalInfo.isClickSetStartTime()) {
			// The stored value must hold two colon-separated integers, otherwise the index or
			// parseInt below throws.
			time = generalInfo.getRemindStartTime().split(":");
		} else {
			time = generalInfo.getRemindEndTime().split(":");
		}
		
		hour = Integer.parseInt(time[0]);
		minute = Integer.parseInt(time[1]);

		// The 24-hour view makes the picked hour 0 to 23, matching the padded values that saveData
		// compares.
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(new Integer(hour));
		timePicker.setCurrentMinute(new Integer(minute));

		timePicker
				.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

					@Override
					public void onTimeChanged(TimePicker arg0, int selectedHour,
							int selectedMinute) {
						hour = selectedHour;
						minute = selectedMinute;
					}
				});
	}

	@Override
	public void refresh(boolean enter) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void handleMessage(Bundle b) {

	}

}
