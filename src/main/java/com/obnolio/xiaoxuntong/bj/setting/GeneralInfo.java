/*
 * Keeps the general settings for one user in a single shared instance, backed by the row in
 * general_info_table for the current userId. The settings are the message filter flag, two tone
 * selections, the reminder window and the font size. getInstance refreshes the static userId from
 * UserManager on every call, but the constructor runs only once. The row is therefore loaded, or a
 * default row inserted, only for the userId current at first creation. Setters change memory only;
 * saveData writes the fields back, inserting a row when none exists. resetData clears the fields
 * and the shared reference, so the next getInstance rebuilds the instance from the database.
 */
package com.obnolio.xiaoxuntong.bj.setting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.widget.TextView;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;

import net.sqlcipher.database.SQLiteDatabase;

public class GeneralInfo {
	private static GeneralInfo info = null;
	/**
	 * Static so that getInstance can set it before the constructor's queries run; every
	 * getInstance call overwrites it, and all later queries use the latest value.
	 */
	private static long userId = 0;
	private int filterMsgFlag = 0;
	private int tone1Pos = 0;
	private String tone1Name = "";
	private String tone1Uri = "";
	private int tone2Pos = 0;
	private String tone2Name = "";
	private String tone2Uri = "";
	private int allDayRemindFlag = 0;
	private String remindStartTime = "08:00";
	private String remindEndTime = "20:00";
	private int fontSizePos = 1; //0:small 1:middle 2:large
	private String fontName = "";
	/**
	 * These two click flags live only in memory: neither getObjectArray nor saveData writes them
	 * to the table.
	 */
	private boolean isClickSetParentTone = false;
	private boolean isClickSetStartTime = false;
	private SQLiteDatabase db = null;
	
	/**
	 * Relies on getInstance having set userId first, since getDataCount and initDataFromDB filter
	 * on it. When no row exists, the field initializer values are inserted as the user's first
	 * row.
	 */
	private GeneralInfo(){
		db = MSsqlite.getDb();
		if(getDataCount() > 0){
			initDataFromDB();
		}else{
			insertData();
		}
	}

	public static GeneralInfo getInstance() {
		// Runs before the null check so a first construction sees the current user's id. On an
		// existing instance it only redirects later queries to the new id and does not reload the
		// fields.
		userId = UserManager.getInstance().getUserInfo().getUserId();
		if(info == null){
			info = new GeneralInfo();
		}
		return info;
	}
	
	public int getFilterMsgFlag() {
		return filterMsgFlag;
	}

	public void setFilterMsgFlag(int filterMsgFlag) {
		this.filterMsgFlag = filterMsgFlag;
	}

	public int getTone1Pos() {
		return tone1Pos;
	}

	public void setTone1Pos(int tone1Pos) {
		this.tone1Pos = tone1Pos;
	}

	public String getTone1Name() {
		return tone1Name;
	}

	public void setTone1Name(String tone1Name) {
		this.tone1Name = tone1Name;
	}

	public int getTone2Pos() {
		return tone2Pos;
	}

	public void setTone2Pos(int tone2Pos) {
		this.tone2Pos = tone2Pos;
	}

	public String getTone2Name() {
		return tone2Name;
	}

	public void setTone2Name(String tone2Name) {
		this.tone2Name = tone2Name;
	}

	public int getAllDayRemindFlag() {
		return allDayRemindFlag;
	}

	public void setAllDayRemindFlag(int allDayRemindFlag) {
		this.allDayRemindFlag = allDayRemindFlag;
	}

	public String getRemindStartTime() {
		return remindStartTime;
	}

	public void setRemindStartTime(String remindStartTime) {
		this.remindStartTime = remindStartTime;
	}

	public String getRemindEndTime() {
		return remindEndTime;
	}

	public void setRemindEndTime(String remindEndTime) {
		this.remindEndTime = remindEndTime;
	}

	public int getFontSizePos() {
		return fontSizePos;
	}

	public void setFontSizePos(int fontSizePos) {
		this.fontSizePos = fontSizePos;
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}
	
	/**
	 * Builds the 13 insert parameters in the same order as the column list in insertData, so the
	 * two must change together. Numbers become strings, e.g. fontSizePos 1 becomes "1".
	 */
	private Object[] getObjectArray(){
		Object[] o = new Object[13];
		o[0] = userId + "";
		o[1] = filterMsgFlag + "";
		o[2] = tone1Pos + "";
		o[3] = tone1Name;
		o[4] = tone1Uri;
		o[5] = tone2Pos + "";
		o[6] = tone2Name;
		o[7] = tone2Uri;
		o[8] = allDayRemindFlag + "";
		o[9] = remindStartTime;
		o[10] = remindEndTime;
		o[11] = fontSizePos + "";
		o[12] = fontName;
		return o;
	}
	
	/**
	 * insert data record to table
	 */
	public void insertData() {
		// Adds a new row without checking for an existing one; the constructor and saveData call
		// it only after finding no row for userId.
		db.execSQL("insert into general_info_table(userId, filter_msg_flag, tone1_pos, tone1_name, tone1_uri, tone2_pos, tone2_name, tone2_uri, all_day_remind_flag, remind_start_time, remind_end_time, font_size_pos, font_name) values(?,?,?,?,?,?,?,?,?,?,?,?,?)", getObjectArray());
	}
	
	/**
	 * get general info data record count in db
	 * @return
	 */
	public int getDataCount(){
		int count = 0;
		// Counts every row matching userId; a null cursor counts as 0.
		Cursor cursor = db.rawQuery("select * from general_info_table where userId=?", new String[]{userId + ""});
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
		AppLogger.i("saveData", "userId=" + userId);
		Cursor cursor;
		cursor = db.rawQuery("select * from general_info_table where userId=?", new String[]{userId + ""});
		// Works as a hand-made upsert: with no matching row the full current state is inserted,
		// otherwise every persisted column except userId is updated in place.
		if(cursor == null || cursor.getCount() == 0){
			AppLogger.i("saveData", "cursor.getCount()=" +cursor.getCount());
			insertData();
		}
		else{
			ContentValues cv = new ContentValues();
			cv.put("filter_msg_flag", filterMsgFlag);
			cv.put("tone1_pos", tone1Pos);
			cv.put("tone1_name", tone1Name);
			cv.put("tone1_uri", tone1Uri);
			cv.put("tone2_pos", tone2Pos);
			cv.put("tone2_name", tone2Name);
			cv.put("tone2_uri", tone2Uri);
			cv.put("all_day_remind_flag", allDayRemindFlag);
			cv.put("remind_start_time", remindStartTime);
			cv.put("remind_end_time", remindEndTime);
			cv.put("font_size_pos", fontSizePos);
			cv.put("font_name", fontName);
			db.update("general_info_table", cv, "userId=?", new String[]{userId + ""});
		}
		if (cursor != null) {
			cursor.close();
		}
	}
	
	public void initDataFromDB(){
		// Reads columns by position 1 to 12, which relies on the table's column order matching the
		// insert statement, with userId at position 0. If several rows match, the values from the
		// last row read remain; with no row, the fields keep their current values.
		Cursor cursor = db.rawQuery("select * from general_info_table where userId=?", new String[]{userId + ""});
		if(cursor != null){
			while(cursor.moveToNext()){
				filterMsgFlag = cursor.getInt(1);
				AppLogger.i("dcc=", "filterMsgFlag="+filterMsgFlag);
				tone1Pos = cursor.getInt(2);
				tone1Name = cursor.getString(3);
				tone1Uri = cursor.getString(4);
				tone2Pos = cursor.getInt(5);
				tone2Name = cursor.getString(6);
				tone2Uri = cursor.getString(7);
				allDayRemindFlag = cursor.getInt(8);
				remindStartTime = cursor.getString(9);
				remindEndTime = cursor.getString(10);
				fontSizePos = cursor.getInt(11);
				AppLogger.i("dcc=", "fontSizePos="+fontSizePos);
				fontName = cursor.getString(12);
			} 
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public boolean isClickSetParentTone() {
		return isClickSetParentTone;
	}

	public void setClickSetParentTone(boolean isClickSetParentTone) {
		this.isClickSetParentTone = isClickSetParentTone;
	}

	public boolean isClickSetStartTime() {
		return isClickSetStartTime;
	}

	public void setClickSetStartTime(boolean isClickSetStartTime) {
		this.isClickSetStartTime = isClickSetStartTime;
	}
	
	/**
	 * Maps fontSizePos through SETTING_DEF to a text style, e.g. 2 gives MsgFontBig and 0 gives
	 * MsgFontSmall. Any other value leaves the view's style unchanged, and a null view or context
	 * does nothing.
	 */
	public void setFontSize(Context context, TextView tv){
		if(tv == null || context == null){
			return;
		}
		if(fontSizePos == SETTING_DEF.FONT_SIZE_BIG){
			tv.setTextAppearance(context, R.style.MsgFontBig);
		}
		else if(fontSizePos == SETTING_DEF.FONT_SIZE_MIDDLE){
			tv.setTextAppearance(context, R.style.MsgFontMiddle);
		}
		else if(fontSizePos == SETTING_DEF.FONT_SIZE_SMALL){
			tv.setTextAppearance(context, R.style.MsgFontSmall);
		}
	}

	public String getTone1Uri() {
		return tone1Uri;
	}

	public void setTone1Uri(String tone1Uri) {
		this.tone1Uri = tone1Uri;
	}

	public String getTone2Uri() {
		return tone2Uri;
	}

	public void setTone2Uri(String tone2Uri) {
		this.tone2Uri = tone2Uri;
	}
	
	/**
	 * Clears memory only and writes nothing to the database, so the stored row survives. Setting
	 * info to null makes the next getInstance build a new instance that reloads from the table.
	 * Callers still holding this object keep the cleared values.
	 */
	public void resetData(){
		filterMsgFlag = 0;
		tone1Pos = 0;
		tone1Name = "";
		tone1Uri = "";
		tone2Pos = 0;
		tone2Name = "";
		tone2Uri = "";
		allDayRemindFlag = 0;
		remindStartTime = "08:00";
		remindEndTime = "23:00";
		fontSizePos = 1;
		fontName = "";
		isClickSetParentTone = false;
		isClickSetStartTime = false;
		info = null;
	}

}
