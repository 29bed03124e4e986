/*
 * Holds the current user's three privacy flags in one shared instance backed by privacy_info_table
 * and keyed by userId. Unlike GeneralInfo, the constructor only fetches the database, so the flags
 * stay 0 until initDataFromDB loads them. saveData persists them, inserting a row when none exists
 * for userId and otherwise updating the three flags. getInstance refreshes the static userId on
 * every call, after the instance exists. resetData zeroes the fields and drops the shared
 * reference.
 */
package com.obnolio.xiaoxuntong.bj.setting;

import android.content.ContentValues;
import android.database.Cursor;

import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;

import net.sqlcipher.database.SQLiteDatabase;

public class PrivacyInfo {
	private static PrivacyInfo info = null;
	private static long userId = 0;
	private int addMeFlag = 0;
	private int searchMeFlag = 0;
	private int lookMeFlag = 0;
	private SQLiteDatabase db = null;
	
	private PrivacyInfo(){
		db = MSsqlite.getDb();
	}

	public static PrivacyInfo getInstance() {
		if(info == null){
			info = new PrivacyInfo();
		}
		userId = UserManager.getInstance().getUserInfo().getUserId();
		return info;
	}
	
	/**
	 * Parameter order must match the column list in insertData; flags are passed as strings, e.g.
	 * addMeFlag 1 becomes "1".
	 */
	private Object[] getObjectArray(){
		Object[] o = new Object[4];
		o[0] = userId + "";
		o[1] = addMeFlag + "";
		o[2] = searchMeFlag + "";
		o[3] = lookMeFlag + "";
		return o;
	}
	
	/**
	 * insert data record to table
	 */
	public void insertData() {
		db.execSQL("insert into privacy_info_table(userId, add_me_flag, search_me_flag, look_me_flag) values(?,?,?,?)", getObjectArray());
	}
	
	/**
	 * get privacy info data record count in db
	 * @return
	 */
	public int getDataCount(){
		int count = 0;
		Cursor cursor = db.rawQuery("select * from privacy_info_table where userId=?", new String[]{userId + ""});
		if(cursor == null){
			count = 0;
		}else{
			count = cursor.getCount();
		}
		if (cursor != null) {
			cursor.close();
		}
		return count;
	}

	/**
	 * save (update) data record to table
	 */
	public void saveData(){
		Cursor cursor;
		cursor = db.rawQuery("select * from privacy_info_table where userId=?", new String[]{userId + ""});
		// With no matching row, the current flags become the user's first row; otherwise only the
		// three flag columns are updated.
		if(cursor == null || cursor.getCount() == 0){
			insertData();
		}
		else{
			ContentValues cv = new ContentValues();
			cv.put("add_me_flag", addMeFlag);
			cv.put("search_me_flag", searchMeFlag);
			cv.put("look_me_flag", lookMeFlag);
			db.update("privacy_info_table", cv, "userId=?", new String[]{userId + ""});
		}
		if (cursor != null) {
			cursor.close();
		}
	}
	
	public void initDataFromDB(){
		// Reads by position 1 to 3, which assumes column 0 is userId. With no matching row the
		// fields keep their previous values, and with several rows the last one read wins.
		Cursor cursor = db.rawQuery("select * from privacy_info_table where userId=?", new String[]{userId + ""});
		if(cursor != null){
			while(cursor.moveToNext()){
				addMeFlag = cursor.getInt(1);
				searchMeFlag = cursor.getInt(2);
				lookMeFlag = cursor.getInt(3);
			} 
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public int getAddMeFlag() {
		return addMeFlag;
	}

	public void setAddMeFlag(int addMeFlag) {
		this.addMeFlag = addMeFlag;
	}

	public int getSearchMeFlag() {
		return searchMeFlag;
	}

	public void setSearchMeFlag(int searchMeFlag) {
		this.searchMeFlag = searchMeFlag;
	}

	public int getLookMeFlag() {
		return lookMeFlag;
	}

	public void setLookMeFlag(int lookMeFlag) {
		this.lookMeFlag = lookMeFlag;
	}
	
	/**
	 * Clears memory only; the stored row stays, so a later instance can reload it through
	 * initDataFromDB.
	 */
	public void resetData(){
		info = null;
		userId = 0;
		addMeFlag = 0;
		searchMeFlag = 0;
		lookMeFlag = 0;
	}
	
}
