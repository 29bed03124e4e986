/*
 * Keeps a single TabUrlInfo in memory, backed by tab_url_info_table in the MSsqlite database. The
 * lazily created instance loads the stored row once when it is built. Callers then edit or replace
 * the info object, and saveData writes it back.
 */
package com.obnolio.xiaoxuntong.bj.contact;

import android.content.ContentValues;
import android.database.Cursor;

import com.obnolio.xiaoxuntong.bj.db.MSsqlite;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * TAB URL信息
 */
public class TabUrlManager {
	
	private SQLiteDatabase db = null;
	private static TabUrlManager manager = null;
		
	private TabUrlInfo info = new TabUrlInfo();
	
	private TabUrlManager(){
		db = MSsqlite.getDb();	
		getTabUrlInfo();
	}
	
	
	public static TabUrlManager getInstance(){
		if ( manager == null){
			manager = new TabUrlManager();
		}
		return manager;
	}
	
	public TabUrlInfo getInfo() {
		return info;
	}


	public void setInfo(TabUrlInfo info) {
		this.info = info;
	}


	
	/**
	 * Reads only the first row and maps columns by position: 0 is the row id and 1 to 4 are the
	 * URLs. It fills the same info object in place, so on an empty table the fields keep their
	 * earlier values.
	 */
	public TabUrlInfo getTabUrlInfo(){
		
	    Cursor cursor = db.rawQuery("select * from tab_url_info_table", null);
	    
	    if(cursor != null)
	    {
	    	if(cursor.moveToNext())
			{
	    		info.setRowId(cursor.getInt(0));
	    		info.setUrl_1(cursor.getString(1));
	    		info.setUrl_2(cursor.getString(2));
	    		info.setUrl_3(cursor.getString(3));
	    		info.setUrl_4(cursor.getString(4));
			}
	    	cursor.close();
	    }
		
		return info;
		
	}
	
	public void saveData() {
		
		ContentValues cv = new ContentValues();	

		// Every save writes row_id 0, whatever rowId was read back. The replace call updates a row
		// that conflicts on a unique key instead of adding another one.
		cv.put("row_id", 0);
		cv.put("url_1", info.getUrl_1());
		cv.put("url_2", info.getUrl_2());
		cv.put("url_3", info.getUrl_3());
		cv.put("url_4", info.getUrl_4());
		db.replace("tab_url_info_table", null, cv);
		
	}
	
	
}
