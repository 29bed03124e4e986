/*
 * Formats dates for display relative to the device clock, default time zone and default locale.
 * Both display methods use daysBefore, which counts calendar days rather than elapsed time. At
 * 00:10 today, therefore, 23:50 yesterday is one day back. friendly_time checks elapsed time first
 * and turns to calendar days only after an hour.
 */
package com.obnolio.xiaoxuntong.bj.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间显示工具
 */
public class DateUtils {
	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;

	/**
	 * 友好的相对时间：刚刚、n分钟前、n小时前、昨天 HH:mm、MM-dd HH:mm（今年）、yyyy-MM-dd（更早）
	 */
	public static String friendly_time(Date date) {
		if (date == null) {
			return "";
		}
		long diff = System.currentTimeMillis() - date.getTime();
		// A future date gives a negative diff and also lands here, showing "刚刚".
		if (diff < MINUTE) {
			return "刚刚";
		}
		if (diff < HOUR) {
			return (diff / MINUTE) + "分钟前";
		}
		// Past an hour, the calendar day decides: at 01:00, a time of 23:30 the day before is 1.5
		// hours old but one day back, so it shows "昨天 23:30".
		int days = daysBefore(date);
		if (days == 0) {
			return (diff / HOUR) + "小时前";
		}
		if (days == 1) {
			return "昨天 " + format(date, "HH:mm");
		}
		if (isThisYear(date)) {
			return format(date, "MM-dd HH:mm");
		}
		return format(date, "yyyy-MM-dd");
	}

	/**
	 * 聊天气泡上的时间：HH:mm（今天）、昨天 HH:mm、前天 HH:mm、M月d日 HH:mm（今年）、yyyy年M月d日 HH:mm
	 */
	public static String formatDate(Date date) {
		if (date == null) {
			return "";
		}
		// Future dates have a negative day count and fall through to the year checks; for example,
		// tomorrow within the same year shows "M月d日 HH:mm".
		int days = daysBefore(date);
		if (days == 0) {
			return format(date, "HH:mm");
		}
		if (days == 1) {
			return "昨天 " + format(date, "HH:mm");
		}
		if (days == 2) {
			return "前天 " + format(date, "HH:mm");
		}
		if (isThisYear(date)) {
			return format(date, "M月d日 HH:mm");
		}
		return format(date, "yyyy年M月d日 HH:mm");
	}

	/**
	 * date 之后 day 天的同一时刻
	 */
	public static Date getAfterDay(Date date, int day) {
		// Calendar.getInstance starts at now, so a null date counts from the current moment. A
		// negative day moves backwards, and months roll over, so Jan 31 plus 1 gives Feb 1.
		Calendar cal = Calendar.getInstance();
		if (date != null) {
			cal.setTime(date);
		}
		cal.add(Calendar.DAY_OF_MONTH, day);
		return cal.getTime();
	}

	private static String format(Date date, String pattern) {
		// A new formatter is made per call, so no SimpleDateFormat instance is shared between
		// threads.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/** date 在今天之前几天（按日历日计，今天为 0，将来为负数） */
	private static int daysBefore(Date date) {
		Calendar today = Calendar.getInstance();
		startOfDay(today);
		Calendar that = Calendar.getInstance();
		that.setTime(date);
		startOfDay(that);
		// Both calendars are truncated to midnight, so yesterday 23:50 against today 00:10 gives
		// exactly 24 hours, i.e. 1 day.
		long diff = today.getTimeInMillis() - that.getTimeInMillis();
		// 夏令时切换日相差不足 24 小时，四舍五入
		return (int) Math.round(diff / (24.0 * HOUR));
	}

	private static void startOfDay(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	private static boolean isThisYear(Date date) {
		Calendar cal = Calendar.getInstance();
		// The current year is read before setTime overwrites the same calendar.
		int year = cal.get(Calendar.YEAR);
		cal.setTime(date);
		return cal.get(Calendar.YEAR) == year;
	}
}
