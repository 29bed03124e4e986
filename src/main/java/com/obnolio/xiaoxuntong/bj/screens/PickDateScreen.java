/*
 * Lets the user pick a birthday with a DatePicker, preloaded from the stored user profile, and
 * sends it to the server as a profile update. The confirm button checks the network and rejects
 * dates after now. It then calls requestChangeBirthday, which packs and sends the update and keeps
 * the formatted date in mBirthday. The server reply arrives through refresh(boolean, Object). A
 * successful reply writes mBirthday into the user info, saves it to the database and returns to
 * the previous screen. The year, month and day fields are shared by the picker listener and both
 * of these steps.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Intent;
import android.os.Build;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PickDateScreen extends  ScreenBase {
	public static final String TAG = PickDateScreen.class.getCanonicalName();
	/**
	 * Picker state with a zero-based month (0 for January); these are still 0 on first creation if
	 * the stored birthday cannot be parsed.
	 */
	int year;
	int month;
	int day;
	DatePicker dataPicker;
	TopBar topbar;
	/**
	 * Date string from the last request, applied to the local profile only once the server reports
	 * success.
	 */
	private String mBirthday;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.set_date, container, false);

		topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.birthday);
		topbar.getLeftBtn().setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						engine.backToLastState();
					}
				});
		topbar.getRightBtn().setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Clearing focus makes the picker commit a value still being typed into
						// its fields before the date is read.
						dataPicker.clearFocus();
						if(checkNetConnected() == true){
							// checkDateAfterNow returns true, and shows its own toast, for a
							// rejected date, so the request goes out only on false.
							if(checkDateAfterNow()==false){
								requestChangeBirthday();
							}
						}
					}
				});
		topbar.getRightBtn().setBackgroundResource(R.drawable.title_btn_confirm);

		dataPicker = (DatePicker) v.findViewById(R.id.datePicker);
		
		// Hides one nested child of the picker's internal layout, at a depth that differs by
		// platform level; levels 11 through 14 leave the picker untouched.
		if (android.os.Build.VERSION.SDK_INT < 11) {
			((ViewGroup) dataPicker.getChildAt(0)).getChildAt(0)
					.setVisibility(View.GONE);
		} else if (android.os.Build.VERSION.SDK_INT > 14) {
			((ViewGroup) ((ViewGroup) dataPicker.getChildAt(0))
					.getChildAt(0)).getChildAt(0)
					.setVisibility(View.GONE);
		}

		UserInfo userInfo = UserManager.getInstance().getUserInfo();
		userInfo.getBirthday();
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
		try {
			// parse throws on a null or malformed birthday; the catch then leaves the fields at
			// their current values, and the picker is initialised with them.
			Date date = sd.parse(userInfo.getBirthday());
			Calendar c = Calendar.getInstance();
			c.setTime(date);

			year = c.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, which is what DatePicker.init expects.
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
		} catch (Exception e) {
			e.printStackTrace();
		}

		dataPicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker arg0, int selectedYear, int selectedMonth,
					int selectedDay) {

				// DatePicker reports zero-based months, so the stored month here is 0 to 11.
				year = selectedYear;
				month = selectedMonth;
				day = selectedDay;
			}
		});

		return v;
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
	//发送个人资料修改协议
	public void requestChangeBirthday(){
		UserInfoUpdateNewProtocol protocol = new UserInfoUpdateNewProtocol();
		protocol.command = CMD.USER_REQ_INFO_UPDATE_NEW;
		protocol.type = 3;
		// month + 1 converts the zero-based picker month, so a March pick (month 2) is formatted
		// with 3.
		protocol.birthday = Util.formatDate(year, month + 1, day);
		byte[] data = protocol.clientPack();
		if (data != null) {
			engine.sendPack(new MSPackage(1, 0L, data));
		}
		// Set even when clientPack returns null and nothing is sent; it is read only when a reply
		// arrives.
		mBirthday = protocol.birthday;
	}
	@Override
	public void refresh(boolean enter, Object obj) {
		AppLogger.i("dcc", "refreshed in pickdatae ");
		Bundle bundle = (Bundle) obj;
		// obj must be a Bundle holding the decoded reply under "pack"; other protocol types are
		// ignored, and a nonzero errorCode leaves the screen open with nothing changed.
		AbstractProtocol pro = (AbstractProtocol) bundle.get("pack");
		if (pro instanceof UserInfoUpdateNewProtocol) {
			if (pro.errorCode==0) {// 修改成功
				UserInfo userInfo = UserManager.getInstance().getUserInfo();
				userInfo.setBirthday(mBirthday);
				userInfo.saveUserInfo(MSsqlite.getDb(), false);
				engine.backToLastState(); 
			} 
		}
	}
	//判断选择日期是否是在当前日期之后
	private boolean checkDateAfterNow() {   
        boolean ret = false;   
        // Uses the last second of the chosen day, so picking today gives 23:59:59 today, which is
        // after the current time, and is rejected like any future date.
        Date birthDate = Util.StringToDate(Util.formatDate(year, month + 1, day)+" 23:59:59", "yyyy-MM-dd HH:mm:ss");   
        Date currentDate = new Date(); 
        if(birthDate.after(currentDate)){
        	Toast.makeText(engine.getCurActivity(), getString(R.string.tip_birthday_cannot_after_current_time), Toast.LENGTH_SHORT ).show();
        	ret = true;  
        }
        return ret;   
	} 
}
