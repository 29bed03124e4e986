/*
 * Lets the user choose between all-day reminders and a start/end time window, and stores the
 * choice in the shared GeneralInfo singleton. onCreateView fills the start and end labels from
 * GeneralInfo, and onResume sets the checkbox and the visibility of the time rows from its all-day
 * flag. Tapping a time row records in GeneralInfo which end is being edited and opens a 24-hour
 * picker seeded from the stored time. The picker callback then checks and saves the new time
 * through setTime. The back button writes the checkbox state as the flag and persists it before
 * leaving.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.setting.GeneralInfo;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

public class SettingGeneralRemindTimeScreen extends ScreenBase implements
        View.OnClickListener {

    // 全天推送
    private RelativeLayout all_day_remind_rl = null;
    // 时间段推送
    private RelativeLayout rang_time_remind_rl = null;
    // 开始时间
    private RelativeLayout start_time_setting_rl = null;
    // 结束时间
    private RelativeLayout end_time_setting_rl = null;
    // 全天推送checkBox
    private CheckBox remind_time_chkbox = null;
    // 开始时间
    private TextView remind_time_start_tv = null;
    // 结束时间
    private TextView remind_time_end_tv = null;
    // 通用配置信息
    private GeneralInfo generalInfo = null;

    /**
     * Hour and minute are shared between showTimePickerDialog, which seeds them from the stored
     * time, and the picker callback, which overwrites them before setTime formats them.
     */
    int hour;
    int minute;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.setting_general_remind_time,
                container, false);

        generalInfo = GeneralInfo.getInstance();

        TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
        topbar.setMode(1);
        topbar.getTilte().setText(R.string.text_msg_remind_time_setting);
        topbar.getRightBtn().setVisibility(View.GONE);
        topbar.getLeftBtn().setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View arg0) {
                        // Saving before backToLastState makes the checkbox state the stored flag
                        // even when it was only toggled; picked times were already saved by
                        // setTime.
                        saveData();
                        engine.backToLastState();
                    }
                });

        all_day_remind_rl = (RelativeLayout) v
                .findViewById(R.id.all_day_remind_rl);
        all_day_remind_rl.setOnClickListener(this);
        rang_time_remind_rl = (RelativeLayout) v
                .findViewById(R.id.rang_time_remind_rl);
        rang_time_remind_rl.setOnClickListener(this);
        start_time_setting_rl = (RelativeLayout) v
                .findViewById(R.id.start_time_setting_rl);
        start_time_setting_rl.setOnClickListener(this);
        end_time_setting_rl = (RelativeLayout) v
                .findViewById(R.id.end_time_setting_rl);
        end_time_setting_rl.setOnClickListener(this);
        remind_time_chkbox = (CheckBox) v.findViewById(R.id.remind_time_chkbox);
        remind_time_start_tv = (TextView) v
                .findViewById(R.id.remind_time_start_tv);
        remind_time_start_tv.setText(generalInfo.getRemindStartTime());
        remind_time_end_tv = (TextView) v.findViewById(R.id.remind_time_end_tv);
        remind_time_end_tv.setText(generalInfo.getRemindEndTime());

        return v;
    }

    /**
     * 保存数据
     */
    private void saveData() {
        // 检查全天提醒是否勾选
        if (remind_time_chkbox.isChecked()) {
            // Checked maps to 1 and unchecked to 0, the same encoding that initPageShow reads
            // back.
            generalInfo.setAllDayRemindFlag(1);
        } else {
            generalInfo.setAllDayRemindFlag(0);
        }
        generalInfo.saveData();
    }

    @Override
    public void handleMessage(Bundle args) {
    }

    @Override
    public void refresh(boolean init) {
    }

    @Override
    public void onActivityResult(int arg0, int arg1, Intent arg) {
    }

    @Override
    public void onClick(View v) {
        // The start/end choice is kept in GeneralInfo rather than in a field because setTime reads
        // it back after the dialog returns.
        if (v == start_time_setting_rl) {
            generalInfo.setClickSetStartTime(true);
            showTimePickerDialog();
        } else if (v == end_time_setting_rl) {
            generalInfo.setClickSetStartTime(false);
            showTimePickerDialog();
        } else if (v == all_day_remind_rl) {
            controlPageShow();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView, so the views exist; it rebuilds the checkbox and rows from the
        // stored flag each time the screen comes back.
        initPageShow();
    }

    /**
     * 控制页面显示并设置数据
     */
    private void controlPageShow() {
        // 是否选中全天提醒
        if (remind_time_chkbox.isChecked()) {
            // The row, not the checkbox itself, drives the toggle: a checked box becomes unchecked
            // with flag 0 and the time rows shown, and the other branch hides them. The flag is
            // persisted only later, by saveData or setTime.
            remind_time_chkbox.setChecked(false);
            generalInfo.setAllDayRemindFlag(0);
            rang_time_remind_rl.setVisibility(View.VISIBLE);
            start_time_setting_rl.setVisibility(View.VISIBLE);
            end_time_setting_rl.setVisibility(View.VISIBLE);
        } else {
            remind_time_chkbox.setChecked(true);
            generalInfo.setAllDayRemindFlag(1);
            rang_time_remind_rl.setVisibility(View.GONE);
            start_time_setting_rl.setVisibility(View.GONE);
            end_time_setting_rl.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化页面
     */
    private void initPageShow() {
        // 根据现在的数据来初始化页面
        if (generalInfo.getAllDayRemindFlag() == 0) {
            // Any nonzero flag is treated as all-day and normalised to 1.
            remind_time_chkbox.setChecked(false);
            generalInfo.setAllDayRemindFlag(0);

            rang_time_remind_rl.setVisibility(View.VISIBLE);
            start_time_setting_rl.setVisibility(View.VISIBLE);
            end_time_setting_rl.setVisibility(View.VISIBLE);
        } else {
            remind_time_chkbox.setChecked(true);
            generalInfo.setAllDayRemindFlag(1);
            start_time_setting_rl.setVisibility(View.GONE);
            end_time_setting_rl.setVisibility(View.GONE);
            rang_time_remind_rl.setVisibility(View.GONE);
        }
    }

    /**
     * 时间选择弹出框
     */
    public void showTimePickerDialog() {
        String[] time;
        // 判断点击的时间 开始或者结束
        if (generalInfo.isClickSetStartTime()) {
            // Stored times are expected as "HH:mm"; for example "08:30" splits into hour 8 and
            // minute 30. A value without a colon leaves time[1] absent, and the parse fails.
            time = generalInfo.getRemindStartTime().split(":");
        } else {
            time = generalInfo.getRemindEndTime().split(":");
        }

        hour = Integer.parseInt(time[0]);

        minute = Integer.parseInt(time[1]);
        // 显示时间选择框
        TimePickerDialog tpDialog = new TimePickerDialog(engine.getCurActivity(),
                onTimeSetListener, hour, minute, true);
        // The dialog is built in 24-hour mode (last argument true), matching the 0–23 hours that
        // setTime formats.
        tpDialog.show();

    }

    /**
     * Copies the chosen time into the shared fields and hands off to setTime, whose boolean result
     * is ignored here; a rejected time only shows a toast.
     */
    private TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay,
                              int minuteOfHour) {
            hour = hourOfDay;
            minute = minuteOfHour;
            setTime();
        }
    };

    /**
     * 设置并保存时间
     */
    private boolean setTime() {
        // Zero-padding with "%02d" makes plain string comparison follow clock order when the
        // stored times share this form: 9:05 becomes "09:05", which sorts before "10:00", whereas
        // "9:05" would not.
        boolean result = false;
        // 获取选择的时间
        String pickedTime = (new StringBuilder()
                .append(String.format("%02d", hour)).append(":").append(
                        String.format("%02d", minute))).toString();
        // 判断开始时间或结束时间
        if (generalInfo.isClickSetStartTime()) {
            // 获取结束时间
            String endTime = generalInfo.getRemindEndTime();
            // The start must be strictly earlier than the stored end, so equal times are rejected
            // too. With the end at "18:00", picking 18:00 shows the toast and returns false
            // without changing anything.
            if (pickedTime.compareTo(endTime) >= 0) {
                Toast.makeText(engine.getCurActivity(),
                        "开始时间要小于结束时间:" + endTime, Toast.LENGTH_SHORT)
                        .show();
                return result;
            }
            // 显示并保存
            remind_time_start_tv.setText(pickedTime);
            generalInfo.setRemindStartTime(pickedTime);
        } else {
            // 获取开始时间
            String startTime = generalInfo.getRemindStartTime();
            // Mirrors the start check: the end must be strictly later than the stored start.
            if (pickedTime.compareTo(startTime) <= 0) {
                Toast.makeText(engine.getCurActivity(),
                        "结束时间要大于开始时间:" + startTime, Toast.LENGTH_SHORT)
                        .show();
                return result;
            }
            // 显示并保存
            remind_time_end_tv.setText(pickedTime);
            generalInfo.setRemindEndTime(pickedTime);
        }

        // Reached only when the pick passed its check, so a rejected time is never persisted.
        generalInfo.saveData();
        return true;
    }

}
