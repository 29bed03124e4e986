/*
 * Lets the user set a birthday with year, month and day wheels, sends it to the server, and saves
 * it locally only after a success reply. year, month and day hold the picked date, with month
 * counted from 0. They seed the wheels in onCreateView, and readWheels reads them back before a
 * request is sent. Changing the year or month wheel rebuilds the range of the day wheel. The
 * confirm button checks the network and rejects future dates before sending. The reply comes back
 * through refresh(boolean, Object) and is applied only while mBirthday is pending.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.Calendar;
import java.util.Date;

/**
 * 用年、月、日三个滚轮选择生日（状态 89，孩子资料页进入），是 CustomPickDateScreen 的带年份版本。
 * 新生日 "yyyy-MM-dd" 发给服务器，回复成功后才保存到本地。
 */
public class CustomPickDateYmdScreen extends ScreenBase {

	/** 年份滚轮的第一年，最后一年是今年 */
	private static final int START_YEAR = 1900;

	/**
	 * month is 0-based like Calendar.MONTH; day is 1-based.
	 */
	int year;
	int month;
	int day;
	/**
	 * The current year, fixed when the view is created; it is the top of the year wheel.
	 */
	private int endYear;

	private View ymd_wheel;
	private WheelView wv_year;
	private WheelView wv_month;
	private WheelView wv_day;
	/**
	 * Set when a request is sent and cleared after a success reply; refresh ignores replies while
	 * it is null.
	 */
	private String mBirthday;
	TopBar topbar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.set_date_custom_ymd, container, false);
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
				// checkDateAfterNow reads the wheels into year, month and day first, so
				// requestChangeBirthday sends what is on screen; without that call it would send
				// the values loaded in onCreateView.
				if (checkNetConnected() && !checkDateAfterNow()) {
					requestChangeBirthday();
				}
			}
		});
		topbar.getRightBtn().setBackgroundResource(R.drawable.title_btn_confirm);

		Calendar now = Calendar.getInstance();
		endYear = now.get(Calendar.YEAR);
		// 已保存的生日是 "yyyy-MM-dd"，读不出来（没有设置过、只有月日）时从今天开始
		UserInfo userInfo = UserManager.getInstance().getUserInfo();
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		try {
			Date date = sd.parse(userInfo.getBirthday());
			c.setTime(date);
		} catch (Exception e) {
			c = now;
			e.printStackTrace();
		}
		// The year is clamped to the wheel's range: a stored 1890 shows as 1900, and a future year
		// shows as the current year. Month and day are taken as parsed.
		year = Math.max(START_YEAR, Math.min(endYear, c.get(Calendar.YEAR)));
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);

		ymd_wheel = (View) v.findViewById(R.id.ymd_wheel);
		showDateTimePicker();
		return v;
	}

	public void requestChangeBirthday() {
		UserInfoUpdateNewProtocol protocol = new UserInfoUpdateNewProtocol();
		protocol.command = CMD.USER_REQ_INFO_UPDATE_NEW;
		protocol.type = 3;
		// month + 1 turns the 0-based month back into a calendar month; for example, month index 0
		// is sent as month 1.
		protocol.birthday = Util.formatDate(year, month + 1, day);
		byte[] data = protocol.clientPack();
		if (data != null) {
			engine.sendPack(new MSPackage(1, 0, data));
		}
		// 回复成功后才写进用户信息
		mBirthday = protocol.birthday;
	}

	@Override
	public void handleMessage(Bundle data) {
	}

	@Override
	public void refresh(boolean init) {
	}

	/**
	 * 修改结果随 SHOW_TOAST_MSG 到达（Engine 已 toast 提示）
	 */
	@Override
	public void refresh(boolean init, Object object) {
		// Replies are ignored while nothing is pending, so a toast for another request can't
		// change the birthday.
		if (!(object instanceof Bundle) || mBirthday == null) {
			return;
		}
		AbstractProtocol pro = (AbstractProtocol) ((Bundle) object).get("pack");
		AppLogger.i("dcc", "CustomPickDateYmdScreen result " + pro);
		// A non-zero errorCode leaves mBirthday set and the screen open, so the user can confirm
		// again.
		if (pro instanceof UserInfoUpdateNewProtocol && pro.errorCode == 0) {
			UserInfo userInfo = UserManager.getInstance().getUserInfo();
			userInfo.setBirthday(mBirthday);
			userInfo.saveUserInfo(MSsqlite.getDb(), false);
			// Clearing it before leaving means a repeated reply can't save twice.
			mBirthday = null;
			engine.backToLastState();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private boolean checkDateAfterNow() {
		readWheels();
		boolean ret = false;
		// The check uses the end of the chosen day. If today is chosen, today at 23:59:59 is after
		// the current time, so today and every later day are rejected, while yesterday passes.
		Date birthDate = Util.StringToDate(Util.formatDate(year, month + 1, day) + " 23:59:59", "yyyy-MM-dd HH:mm:ss");
		if (birthDate.after(new Date())) {
			Toast.makeText(engine.getCurActivity(), getString(R.string.tip_birthday_cannot_after_current_time), Toast.LENGTH_SHORT).show();
			ret = true;
		}
		return ret;
	}

	/**
	 * 滚轮下标转成年、月（0 起）、日
	 */
	private void readWheels() {
		// Wheel index 0 is START_YEAR, so index 110 is 2010. The month index stays 0-based, and
		// day index 0 is day 1.
		year = START_YEAR + wv_year.getCurrentItem();
		month = wv_month.getCurrentItem();
		day = wv_day.getCurrentItem() + 1;
	}

	/**
	 * 某年某月的天数（month 从 0 起），闰年二月 29 天
	 */
	private int getDaysOfMonth(int y, int m) {
		Calendar c = Calendar.getInstance();
		// clear() drops the current time fields, so only the year and month set here decide the
		// maximum. For example, (2000, 1) gives 29 and (1900, 1) gives 28.
		c.clear();
		c.set(y, m, 1);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * 年或月变化后按实际天数重设“日”滚轮，原来的日超出时改成该月最后一天
	 */
	private void updateDayWheel(int y, int m) {
		int days = getDaysOfMonth(y, m);
		int curDay = wv_day.getCurrentItem();
		wv_day.setAdapter(new NumericWheelAdapter(1, days));
		// For example, day 31 (index 30) becomes index 29, day 30, when the month changes to one
		// with 30 days.
		if (curDay >= days) {
			wv_day.setCurrentItem(days - 1);
		}
	}

	private void showDateTimePicker() {
		// 年
		wv_year = (WheelView) ymd_wheel.findViewById(R.id.year);
		wv_year.setAdapter(new NumericWheelAdapter(START_YEAR, endYear));
		wv_year.setCyclic(false);
		wv_year.setLabel(getString(R.string.tip_date_control_year));
		// Wheel indexes are offsets: year minus START_YEAR, month as it is, day minus 1.
		wv_year.setCurrentItem(year - START_YEAR);

		// 月
		wv_month = (WheelView) ymd_wheel.findViewById(R.id.month);
		wv_month.setAdapter(new NumericWheelAdapter(1, 12));
		// The month and day wheels wrap around; the year wheel doesn't, since its range runs only
		// from START_YEAR to the current year.
		wv_month.setCyclic(true);
		wv_month.setLabel(getString(R.string.tip_date_control_month));
		wv_month.setCurrentItem(month);

		// 日
		wv_day = (WheelView) ymd_wheel.findViewById(R.id.day);
		wv_day.setCyclic(true);
		wv_day.setAdapter(new NumericWheelAdapter(1, getDaysOfMonth(year, month)));
		wv_day.setLabel(getString(R.string.tip_date_control_day));
		wv_day.setCurrentItem(day - 1);

		OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// 用回调给出的新值，另一个滚轮取当前值
				if (wheel == wv_year) {
					updateDayWheel(START_YEAR + newValue, wv_month.getCurrentItem());
				} else {
					updateDayWheel(START_YEAR + wv_year.getCurrentItem(), newValue);
				}
			}
		};
		// The day wheel gets no listener, because its value never changes the range of another
		// wheel.
		wv_year.addChangingListener(wheelListener);
		wv_month.addChangingListener(wheelListener);

		int textSize = getResources().getDimensionPixelSize(R.dimen.pick_date_font_size);
		// TEXT_SIZE is a field on each WheelView, so all three must be set.
		wv_year.TEXT_SIZE = textSize;
		wv_month.TEXT_SIZE = textSize;
		wv_day.TEXT_SIZE = textSize;
	}

}
