/*
 * Keeps one process-wide map from user id to Speaker, loaded from forum_speaker_table when the
 * instance is first built. Each speaker carries a type. Rows loaded from the table get 2, ids
 * found among contacts get 1, and ids with neither get 0, with the id as text for the name.
 * checkSpeakerInfo adds or updates entries, getNoNameSpeakerIds reports the type-0 ids, and
 * saveData writes the type-0 entries to the table and marks them 2.
 */
package com.obnolio.xiaoxuntong.bj.forum;

import android.content.ContentValues;
import android.database.Cursor;

import com.obnolio.xiaoxuntong.bj.contact.Contact;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 发言人集合
 * 
 */
public class SpeakerManager {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static SpeakerManager manager = null;
    /**
     * Keyed by user id. Entries built in this class use the same id as the speaker's getUserId.
     */
    private HashMap<Long, Speaker> speakerMap = null;
    private SQLiteDatabase db = null;

    private SpeakerManager() {
        this.db = MSsqlite.getDb();
        speakerMap = new HashMap<Long, Speaker>();
        // The map is filled from the table during construction, so the first getInstance call
        // performs a database read.
        initSpeakerManager();
    }
    
    /**
     * 获取单例对象
     * @return
     */
    public static SpeakerManager getInstance() {
        if (manager == null) {
            manager = new SpeakerManager();
        }
        return manager;
    }

    /**
     * 初始化
     */
    public void initSpeakerManager() {
        // Reads columns 0 to 3 by position as id, name, avatar URL and avatar path. A later call
        // overwrites entries with the same id, which drops any type or name set in memory.
        Cursor cur = null;
        cur = db.rawQuery("select * from " + "forum_speaker_table", null);
        AppLogger.i("dcc", "initSpeakerManager() cnt="+cur.getCount());
        if (cur != null) {
            while (cur.moveToNext()) {
                long userId = cur.getLong(0);
                String name = cur.getString(1);
                String avatarUrl = cur.getString(2);
                String avatarPath = cur.getString(3);
                // Type 2 marks a speaker that came from the table. saveData skips these entries.
                int type = 2;
                Speaker speaker = new Speaker(userId, name, avatarUrl, avatarPath, type);
                speakerMap.put(userId, speaker);
            }
            cur.close();
        }
    }

    /**
     * 判断本地是否有这个联系人的信息
     * @param userId
     */
    public void checkSpeakerInfo(long userId) {
        AppLogger.i("dcc", "checkSpeakerInfo userId= "+userId);
        // An id of 0 is ignored and leaves the map untouched.
        if (userId != 0) {
            //从联系人中查找信息
            Contact contact = MSContact.getContact().getAContact(userId);
            //如果查找的到，则直接保存更新
            if (contact != null) {
                AppLogger.i("dcc", "contact != null");
                // For a known speaker only the name and type change. The avatar URL and path
                // already in the entry are kept.
                if (speakerMap.containsKey(userId)) {
                    AppLogger.i("dcc", "speakerMap.containsKey(userId)");
                    Speaker speaker = speakerMap.get(userId);
                    speaker.setName(contact.getAlias());
                    speaker.setType(1);
                } else {
                    AppLogger.i("dcc", "!!! speakerMap.containsKey(userId)");
                    // A new entry takes the contact's alias as its name and the contact's avatar
                    // address as its avatar path.
                    Speaker speaker = new Speaker(userId, contact.getAlias(),
                            "http://org21.zorpia.com/0/2665/17057011.e8b4db.jpg",
                            contact.getAvatarAdress(),
                            1);
                    speakerMap.put(userId, speaker);
                }
            } else { // 没有查找到，以用户ID作为名称暂存
                    AppLogger.i("dcc", "contact == null");
                    // An existing entry is left as it is, so a speaker already known keeps its
                    // name and type. A new one is named by its id; for example, 1024 gives the
                    // name "1024", with empty avatar URL and path.
                    if (!speakerMap.containsKey(userId)) {
                        Speaker speaker = new Speaker(userId, userId + "", "",
                                "", 0);
                        speakerMap.put(userId, speaker);
                    }
            }
        }
    }

    /**
     * 保存内存数据到DB
     */
    public void saveData() {
        AppLogger.i("dcc", "saveData()");
        Iterator<Map.Entry<Long, Speaker>> itr=speakerMap.entrySet().iterator();
        while (itr.hasNext()){  
            Map.Entry<Long, Speaker> entry=itr.next();  
            Speaker speaker = entry.getValue();
            // Only type-0 entries are written. Setting them to 2 afterwards stops the next
            // saveData from rewriting them and removes them from getNoNameSpeakerIds.
            if (speaker.getType() == 0) {
                AppLogger.i("dcc", "saveData() speaker.getType() == FORUM_DEF.FORUM_SPEAKER_TYPE_NO_LOCAL");
                ContentValues cv = new ContentValues();
                cv.put("forum_speaker_id", speaker.getUserId());
                cv.put("forum_speaker_name", speaker.getName());
                cv.put("forum_speaker_avatar_url", speaker.getAvatarUrl());
                cv.put("forum_speaker_avatar_path", speaker.getAvatarPath());
                db.replace("forum_speaker_table", null, cv);
                speaker.setType(2);
            }
        } 
    }
    
    /**
     * 获得没有发言人信息的集合
     * @return
     */
    public long[] getNoNameSpeakerIds() {
        // Collects the ids of type-0 speakers in the HashMap's iteration order, which follows no
        // particular order. The result is an empty array when there are none.
        ArrayList<Long> list = new ArrayList<Long>();
        Iterator<Map.Entry<Long, Speaker>> itr=speakerMap.entrySet().iterator();
        while (itr.hasNext()){  
            Map.Entry<Long, Speaker> entry=itr.next();  
            Speaker speaker = entry.getValue();
            if (speaker.getType() == 0) {
                list.add(new Long(speaker.getUserId()));
            }
        } 
        long[] speakerIds = new long[list.size()];
        for (int i = 0; i < list.size(); i++) {
            speakerIds[i] = list.get(i).longValue();
        }
        return speakerIds;
    }
    
    /**
     * 从DB中查询发言人
     * @param userId
     */
    public void getSpeakerFromDB(int userId) {
        Cursor cur = null;
        cur = db.rawQuery("select * from forum_speaker_table where "
                + "forum_speaker_id" + "=?"
                ,
                new String[] { userId + "" });
        AppLogger.i("dcc", "getSpeakerFromDB() cnt="+cur.getCount());
        if (cur != null) {
            while (cur.moveToNext()) {
                
            }
            cur.close();
        }
    }

    /**
     * 获得发言人信息
     * @param userId
     * @return
     */
    public Speaker getSpeakerInfo(long userId) {
        // Returns null when the id has no entry. This method neither adds an entry nor calls
        // checkSpeakerInfo.
        Speaker speaker = speakerMap.get(userId);
        return speaker;
    }
    
    /**
     * 保存发言人信息
     * @param userId
     * @param speaker
     */
    public void putSpeakerToMap(long userId, Speaker speaker) {
        // Replaces any entry already under this id. The speaker is only written to the table if it
        // has type 0 when saveData runs.
        speakerMap.put(userId, speaker);
    }
    
    /**
     * Logs the id, name and avatar URL of each entry.
     */
    public void printData() {
        Iterator<Map.Entry<Long, Speaker>> itr=speakerMap.entrySet().iterator();
        while(itr.hasNext()){  
            Map.Entry<Long, Speaker> entry=itr.next();  
            Speaker speaker = entry.getValue();
            AppLogger.i("dcc", "getUserId=" + speaker.getUserId());
            AppLogger.i("dcc", "getName=" + speaker.getName());
            AppLogger.i("dcc", "getAvatarUrl=" + speaker.getAvatarUrl());
        }  
    }
}
