/*
 * Holds one speaker's name, avatar and background URLs, their local paths and a background-changed
 * flag, and reads or writes them in forum_speaker_info_table keyed by the user id. Only the
 * single-argument constructor takes the shared database from MSsqlite, so only instances built
 * that way can load or save; the full constructor leaves db null. getSpeakerInfoFromDB fills the
 * fields from a stored row. saveData writes every column, while the other save methods send a few
 * columns through updateOrInsert so that the rest of an existing row is kept.
 */
package com.obnolio.xiaoxuntong.bj.forum;

import android.content.ContentValues;
import android.database.Cursor;

import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;

import net.sqlcipher.database.SQLiteDatabase;

/***
 * 保存发言人信息
 * 
 */
public class SpeakerInfo {
    private long userId;
    private String name;
    private String avatarUrl;
    private String avatarPath;
    private String backgroundUrl;
    private String backgroundPath;
    /**
     * Starts at 0 and is stored in the forum_speaker_info_is_changed_bg column; only
     * saveChangeBgData and saveData write it.
     */
    private int isChangeBg = 0;
    /**
     * Shared handle from MSsqlite, set only by the single-argument constructor; every database
     * method here dereferences it.
     */
    private SQLiteDatabase db = null;
    
    public SpeakerInfo(long userId) {
        this.userId = userId;
        this.db = MSsqlite.getDb();
    }

    /**
     * 构造函数
     * 
     * @param userId
     * @param name
     * @param avatarUrl
     * @param avatarPath
     */
    public SpeakerInfo(long userId, String name, String avatarUrl,
            String avatarPath, String backgroundUrl, String backgroundPath,
            int isChangeBg) {
        this.userId = userId;
        this.name = name;
        this.avatarUrl = avatarUrl;
        this.avatarPath = avatarPath;
        this.backgroundUrl = backgroundUrl;
        this.backgroundPath = backgroundPath;
        this.isChangeBg = isChangeBg;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    /***
     * 从数据库中查询发言人信息
     */
    public void getSpeakerInfoFromDB() {
        Cursor cur = null;
        // Columns are read by position: 1 name, 2 avatar URL, 3 avatar path, 4 background URL, 5
        // background path, 6 flag. The table's column order must match this. With no matching row
        // the fields keep their current values, and with several rows the last one read wins.
        cur = db.rawQuery("select * from forum_speaker_info_table where "
                        + "forum_speaker_info_id" + "=?",
                new String[] { userId + "" });
        if (cur != null) {
            while (cur.moveToNext()) {
                name = cur.getString(1);
                avatarUrl = cur.getString(2);
                avatarPath = cur.getString(3);
                backgroundUrl = cur.getString(4);
                backgroundPath = cur.getString(5);
                isChangeBg = cur.getInt(6);
            }
            cur.close();
        }
    }

    /**
     * 保存获取的发言人信息
     */
    public void saveGetInfoData() {
        AppLogger.i("dcc", "saveGetInfoData()");
        ContentValues cv = new ContentValues();
        // The id goes into the values too, so that when updateOrInsert falls back to insert, the
        // new row carries its key.
        cv.put("forum_speaker_info_id", userId);
        cv.put("forum_speaker_info_name", name);
        cv.put("forum_speaker_info_avatar_url", avatarUrl);
        cv.put("forum_speaker_info_background_url", backgroundUrl);
        // Updates the existing row when there is one, so avatar path, background path and the
        // changed flag keep their stored values.
        updateOrInsert(cv);
    }

    /**
     * 保存改变后的背景信息
     */
    public void saveChangeBgData() {
        AppLogger.i("dcc", "saveChangeBgData()");
        ContentValues cv = new ContentValues();
        cv.put("forum_speaker_info_id", userId);
        cv.put("forum_speaker_info_background_path", backgroundPath);
        cv.put("forum_speaker_info_is_changed_bg", isChangeBg);
        // Like the other partial saves, this writes only the id, background path and flag;
        // name and URLs already in the row are kept.
        updateOrInsert(cv);
    }

    /**
     * 保存头像信息
     */
    public void saveAvatarData() {
        AppLogger.i("dcc", "saveAvatarData()");
        ContentValues cv = new ContentValues();
        cv.put("forum_speaker_info_id", userId);
        cv.put("forum_speaker_info_avatar_path", avatarPath);
        // Writes only id and avatar path; other stored columns for this id are kept.
        updateOrInsert(cv);
    }

    /**
     * 保存背景信息
     */
    public void saveBgData() {
        AppLogger.i("dcc", "saveBgData()");
        ContentValues cv = new ContentValues();
        cv.put("forum_speaker_info_id", userId);
        cv.put("forum_speaker_info_background_path", backgroundPath);
        // Writes only id and background path; the changed flag and other columns are kept.
        updateOrInsert(cv);
    }

    /**
     * Updates every row whose id matches. When the update changes no row, the same values are
     * inserted as a new row, and columns not in cv take the table's defaults. For example,
     * saveAvatarData for an unknown id inserts a row holding only the id and the avatar path.
     */
    private void updateOrInsert(ContentValues cv) {
        if (db.update("forum_speaker_info_table", cv, "forum_speaker_info_id=?",
                new String[] { userId + "" }) == 0) {
            db.insert("forum_speaker_info_table", null, cv);
        }
    }

    /**
     * 保存数据到DB
     */
    public void saveData() {
        AppLogger.i("dcc", "saveData()");
        ContentValues cv = new ContentValues();
        cv.put("forum_speaker_info_id", userId);
        cv.put("forum_speaker_info_name", name);
        cv.put("forum_speaker_info_avatar_url", avatarUrl);
        cv.put("forum_speaker_info_avatar_path", avatarPath);
        cv.put("forum_speaker_info_background_url", backgroundUrl);
        cv.put("forum_speaker_info_background_path", backgroundPath);
        cv.put("forum_speaker_info_is_changed_bg", isChangeBg);
        // Unlike the partial saves, this writes all seven columns from this object, nulls
        // included, so any stored value the object lacks is overwritten.
        db.replace("forum_speaker_info_table", null, cv);
    }

    public String getBackgroundUrl() {
        return backgroundUrl;
    }

    public void setBackgroundUrl(String backgroundUrl) {
        this.backgroundUrl = backgroundUrl;
    }

    public String getBackgroundPath() {
        return backgroundPath;
    }

    public void setBackgroundPath(String backgroundPath) {
        this.backgroundPath = backgroundPath;
    }

    /**
     * Returns the flag as an int, 0 unless it was set or loaded from the table.
     */
    public int getIsChangeBg() {
        return isChangeBg;
    }

    public void setIsChangeBg(int isChangeBg) {
        this.isChangeBg = isChangeBg;
    }
}
