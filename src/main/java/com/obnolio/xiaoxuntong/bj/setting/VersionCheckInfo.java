/*
 * Remembers, per device, how many times the upgrade prompt was dismissed and the date of the last
 * dismissal. The singleton resolves a device key from the Wi-Fi MAC address, or the default key,
 * and loads that key's row once in the constructor. After that it serves values from memory; the
 * setters change only the in-memory copy until saveData writes all three columns back. The state
 * does not depend on the logged-in user.
 */
package com.obnolio.xiaoxuntong.bj.setting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.obnolio.xiaoxuntong.bj.Engine;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.db.SQL_DEF;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 版本升级提示中“以后再说”的记录：取消次数和最后一次取消的日期，
 * 按设备（mac_address_key）保存在 version_info_table 中，与用户无关。
 */
public class VersionCheckInfo {
	private static VersionCheckInfo info = null;
	/** 取不到 MAC 地址时使用的键 */
	private static final String DEFAULT_KEY = "default";

	private SQLiteDatabase db = null;
	private String macAddressKey = DEFAULT_KEY;
	private int cancelCount = 0;
	private String cancelDateStr = null;

	private VersionCheckInfo() {
		db = MSsqlite.getDb();
		// The key must be resolved before initDataFromDB, because the query is bound to it.
		macAddressKey = getMacAddress();
		initDataFromDB();
	}

	public static VersionCheckInfo getInstance() {
		if (info == null) {
			info = new VersionCheckInfo();
		}
		return info;
	}

	private String getMacAddress() {
		String mac = null;
		try {
			// This needs a current activity; when there is none, the key falls back to
			// DEFAULT_KEY.
			Context context = Engine.getInstance().getCurActivity();
			if (context != null) {
				WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				if (wifi != null) {
					WifiInfo wifiInfo = wifi.getConnectionInfo();
					if (wifiInfo != null) {
						mac = wifiInfo.getMacAddress();
					}
				}
			}
		} catch (Exception e) {
			// Any failure is logged and leaves mac null, so the method still returns DEFAULT_KEY
			// instead of throwing.
			AppLogger.e("XXT", "VersionCheckInfo getMacAddress " + e.toString());
		}
		// A null address and an empty address both map to DEFAULT_KEY, so every device without a
		// readable address shares one row.
		return (mac == null || "".equals(mac)) ? DEFAULT_KEY : mac;
	}

	private void initDataFromDB() {
		if (db == null) {
			return;
		}
		Cursor cursor = db.rawQuery(SQL_DEF.SELECT_VERSION_INFO_TABLE, new String[] { macAddressKey });
		if (cursor != null) {
			// Only the first matching row is read; with no row, cancelCount stays 0 and
			// cancelDateStr stays null.
			if (cursor.moveToFirst()) {
				cancelCount = cursor.getInt(cursor.getColumnIndex(SQL_DEF.CANCEL_UPDATE_COUNT));
				cancelDateStr = cursor.getString(cursor.getColumnIndex(SQL_DEF.LAST_CANCEL_DATE_STR));
			}
			cursor.close();
		}
	}

	/**
	 * 保存（插入或覆盖）本设备的记录
	 */
	public void saveData() {
		if (db == null) {
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put(SQL_DEF.MAC_ADDRESS_KEY, macAddressKey);
		cv.put(SQL_DEF.CANCEL_UPDATE_COUNT, cancelCount);
		cv.put(SQL_DEF.LAST_CANCEL_DATE_STR, cancelDateStr);
		// replace inserts the row and, where it conflicts with an existing row on a unique
		// constraint, removes the old row first.
		db.replace(SQL_DEF.VERSION_INFO_TABLE, null, cv);
	}

	public int getCancelCount() {
		return cancelCount;
	}

	public void setCancelCount(int cancelCount) {
		this.cancelCount = cancelCount;
	}

	/**
	 * The date has no getter; it is only written out by saveData.
	 */
	public void setCancelDateStr(String cancelDateStr) {
		this.cancelDateStr = cancelDateStr;
	}
}
