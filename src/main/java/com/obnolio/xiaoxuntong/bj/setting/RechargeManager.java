/*
 * Lazily shared access to recharge_table, keyed by the userId that getInstance refreshes from
 * UserManager on every call. saveExpireDate stores the date as a yyyy-MM-dd string. getExpireDate
 * reads it back and also parses it into the cached RechargeInfo. That RechargeInfo is created
 * once, with the userId current at first construction.
 */
package com.obnolio.xiaoxuntong.bj.setting;

import android.content.ContentValues;
import android.database.Cursor;

import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.util.Util;

import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

public class RechargeManager {

	private static RechargeManager rechargeManager = null;
	private RechargeInfo rechageInfo = null;
	
	private static long userId = 0;
	
	private SQLiteDatabase db = null;
	
	private RechargeManager(){
		db = MSsqlite.getDb();
		rechageInfo = new RechargeInfo(userId);
	}
	
	public static RechargeManager getInstance(){
		userId = UserManager.getInstance().getUserInfo().getUserId();
		if(rechargeManager == null){
			rechargeManager = new RechargeManager();
		}
		return rechargeManager;
	}

	public RechargeInfo getRechargeInfo() {
		return rechageInfo;
	}
	
	public void saveExpireDate(Date expireDate){
		ContentValues cv = new ContentValues();
		cv.put("userId", userId);
		cv.put("recharge_expire_date", Util.DateToString(expireDate, "yyyy-MM-dd"));
		// replace inserts the row, or deletes a conflicting row and inserts again, so repeated
		// saves keep a single row per user only if the table constrains userId to be unique.
		db.replace("recharge_table", null, cv);
	}
	
	public String getExpireDate(){
		String expireDate = null;
		Cursor cursor = db.rawQuery("select * from recharge_table where userId=?", new String[]{userId + ""});
		if(cursor != null){
			if(cursor.moveToNext()){
				// Column 1 holds the date string. With no matching row, the method returns null
				// and the cached RechargeInfo date is left unchanged.
				expireDate = cursor.getString(1);
				rechageInfo.setExpireDate(Util.StringToDate(expireDate, "yyyy-MM-dd"));
			}
			cursor.close();
		}
		return expireDate;
	}
	
	/**
	 * Dropping both references makes the next getInstance build a fresh manager with a new
	 * RechargeInfo for the then-current user.
	 */
	public void resetData(){
		rechageInfo = null;
		rechargeManager = null;
	}
}
