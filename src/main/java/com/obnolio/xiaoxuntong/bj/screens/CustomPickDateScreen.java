/*
 * Lets the user change the month and day of their birthday on two wheels, then sends the change to
 * the server. onCreateView parses the stored birthday's MM-dd part into the month and day fields,
 * falling back to today on any failure. showDateTimePicker then builds the wheels from those
 * fields. Confirm, when the network check passes, sends a UserInfoUpdateNewProtocol of type 3
 * carrying the wheels' month and day, and keeps that value in mBirthday. refresh(boolean, Object)
 * then saves mBirthday locally on a successful reply of that type and goes back.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.UserInfoUpdateNewProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.UserInfo;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;
import com.obnolio.xiaoxuntong.bj.widget.wheelview.NumericWheelAdapter;
import com.obnolio.xiaoxuntong.bj.widget.wheelview.OnWheelChangedListener;
import com.obnolio.xiaoxuntong.bj.widget.wheelview.WheelView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CustomPickDateScreen extends ScreenBase {
	public static final String TAG = CustomPickDateScreen.class.getCanonicalName();

	DatePicker dataPicker;
	int year;
	int month;
	int day;

	private View ymd_wheel;
	private WheelView wv_day;
	private WheelView wv_month;
	/**
	 * The value most recently sent, kept until the reply arrives so the exact same string is
	 * stored locally.
	 */
	private String mBirthday;
	TopBar topbar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.set_date_custom, container, false);
		topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.birthday);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				engine.backToLastState();
			}
		});
		topbar.getRightBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (checkNetConnected()) {
					requestChangeBirthday();
				}
			}
		});
		topbar.getRightBtn().setBackgroundResource(R.drawable.title_btn_confirm);
		String dateStr ;
		UserInfo userInfo = UserManager.getInstance().getUserInfo();
		dateStr = userInfo.getBirthday();
		// The pattern has only month and day, so the parsed year is not the birth year; only month
		// and day are used by the wheels.
		SimpleDateFormat sd = new SimpleDateFormat("MM-dd");
		try {
			dateStr = userInfo.getBirthday();
			// Strips a leading year part: for example "1990-05-17" (length 10) becomes "05-17"; a
			// value of five characters or fewer is parsed as it is.
			if(dateStr != null && !"".equals(dateStr) && dateStr.length() > 5){
				dateStr = dateStr.substring(5,dateStr.length());
			}
			Date date = sd.parse(dateStr);
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			year = c.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, so May gives 4, which is used directly as the month
			// wheel index.
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
		} catch (Exception e) {
			Calendar c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
			e.printStackTrace();
		}
		ymd_wheel = (View) v.findViewById(R.id.ymd_wheel);
		showDateTimePicker();
		return v;
	}


	public void requestChangeBirthday() {
		UserInfoUpdateNewProtocol protocol = new UserInfoUpdateNewProtocol();
		protocol.command = CMD.USER_REQ_INFO_UPDATE_NEW;
		protocol.type = 3;
		// Wheel indexes are zero-based, so +1 converts them: month index 4 and day index 16 become
		// month 5, day 17.
		protocol.birthday = Util.formatDate_MMdd(wv_month.getCurrentItem()+1, wv_day.getCurrentItem()+1);
		byte[] data = protocol.clientPack();
		if (data != null) {
			engine.sendPack(new MSPackage(1, 0, data));
		}
		// Set even when clientPack returns null and nothing is sent.
		mBirthday = protocol.birthday;
	}

	@Override
	public void handleMessage(Bundle data) {
	}

	@Override
	public void refresh(boolean init) {
	}
	
	@Override
	public void refresh(boolean init, Object object) {
		AppLogger.i("dcc", "refreshed in pickdatae ");
		// The object must be a Bundle whose "pack" key holds the reply protocol.
		AbstractProtocol pro = (AbstractProtocol) ((Bundle) object).get("pack");
		// Any other reply type or a non-zero errorCode leaves the stored birthday and the screen
		// unchanged.
		if (pro instanceof UserInfoUpdateNewProtocol && pro.errorCode == 0) {
			UserInfo userInfo = UserManager.getInstance().getUserInfo();
			userInfo.setBirthday(mBirthday);
			userInfo.saveUserInfo(MSsqlite.getDb(), false);
			engine.backToLastState();
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private boolean checkDateAfterNow() {
		boolean ret = false;
		// Builds the chosen date at 23:59:59 and compares it with the current moment.
		Date birthDate = Util.StringToDate( Util.formatDate(year, month, day) + " 23:59:59", "yyyy-MM-dd HH:mm:ss");
		if(birthDate.after(new Date())) {
			Toast.makeText(engine.getCurActivity(),getString(R.string.tip_birthday_cannot_after_current_time),Toast.LENGTH_SHORT).show();
			ret = true;
		}
		return ret;
	}

	private void showDateTimePicker() {
		// 添加大小月月份并将其转换为list,方便之后的判断
		String[] months_big = { "1", "3", "5", "7", "8", "10", "12" };
		String[] months_little = { "4", "6", "9", "11" };

		final List<String> list_big = Arrays.asList(months_big);
		final List<String> list_little = Arrays.asList(months_little);
		// 月
		wv_month = (WheelView) ymd_wheel.findViewById(R.id.month);
		// Index 0 shows 1, so setCurrentItem(month) with the zero-based month selects the right
		// entry.
		wv_month.setAdapter(new NumericWheelAdapter(1, 12));
		wv_month.setCyclic(true);
		wv_month.setLabel(getString(R.string.tip_date_control_month));
		wv_month.setCurrentItem(month);

		// 日
		wv_day = (WheelView) ymd_wheel.findViewById(R.id.day);
		wv_day.setCyclic(true);
		// 判断大小月,用来确定"日"的数据
		if (list_big.contains(String.valueOf(month + 1))) {
			wv_day.setAdapter(new NumericWheelAdapter(1, 31));
		} else if (list_little.contains(String.valueOf(month + 1))) {
			wv_day.setAdapter(new NumericWheelAdapter(1, 30));
		} else {
			// Every remaining month, which is February, gets 29 days; with no year wheel, February
			// 29 is always selectable.
			wv_day.setAdapter(new NumericWheelAdapter(1, 29));
		}
		wv_day.setLabel(getString(R.string.tip_date_control_day));
		// Converts the 1-based day into a zero-based index.
		wv_day.setCurrentItem(day - 1);

		OnWheelChangedListener wheelListener_month = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				int month_num = newValue + 1;
				AppLogger.i("dcc","month_num="+month_num+",wv_day.getCurrentItem()="+wv_day.getCurrentItem());
				
				// 判断大小月,用来确定"日"的数据
				if (list_big.contains(String.valueOf(month_num))) {
					wv_day.setAdapter(new NumericWheelAdapter(1, 31));
				} else if (list_little.contains(String.valueOf(month_num))) {
					wv_day.setAdapter(new NumericWheelAdapter(1, 30));
						// Index 30 (day 31) does not exist in a 30-day month, so it resets to day
						// 1; for example, January 31 changed to April shows 1.
						if(wv_day.getCurrentItem()==30)
							wv_day.setCurrentItem(0);
				} else {
					wv_day.setAdapter(new NumericWheelAdapter(1, 29));
					// Indexes 29 and 30 (days 30 and 31) do not exist in the 29-day month, so they
					// reset to day 1; for example, March 30 changed to February shows 1.
					if(wv_day.getCurrentItem()>=29)
					wv_day.setCurrentItem(0);
				}
			}
		};

		wv_month.addChangingListener(wheelListener_month);

		int textSize = getResources().getDimensionPixelSize(R.dimen.pick_date_font_size);
		AppLogger.i("dcc", "textSize="+textSize);
		// The font size comes from a dimension resource and is assigned to both wheels after their
		// adapters are set.
		wv_day.TEXT_SIZE = textSize;
		wv_month.TEXT_SIZE = textSize;
	}

}
