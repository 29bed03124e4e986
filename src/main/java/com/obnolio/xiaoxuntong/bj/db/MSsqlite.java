/*
 * Keeps the app's main encrypted database in one file shared by all accounts, behind static
 * accessors that lazily create one helper and cache one open handle. The first open goes through
 * SQLiteOpenHelper, which calls onCreate for a new file or onUpgrade when the stored version
 * differs. onUpgrade drops every table and rebuilds, so no data survives a version change. resetDB
 * is a static path for callers that already hold a handle: it drops and rebuilds most tables but
 * keeps three. Most tables carry a userId column because every account shares the file.
 */
package com.obnolio.xiaoxuntong.bj.db;

import android.content.Context;

import com.obnolio.xiaoxuntong.bj.util.AppLogger;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class MSsqlite extends SQLiteOpenHelper implements SQL_DEF {
    /**
     * Cached handle shared by both getDb overloads. Nothing here clears it once it is set, so
     * every caller gets the same open database.
     */
    private static SQLiteDatabase db;
    /**
     * Single helper instance. While it is null, getDb(Context) has not yet run, and the
     * no-argument getDb reports that by returning null.
     */
    private static MSsqlite theInstance;

    /**
     * With no helper yet and a null context there is nothing to build from, so this returns null.
     * Once the helper exists the context is ignored and may be null.
     */
    public static SQLiteDatabase getDb(Context context) {
	if (theInstance == null && context == null) {
	    return null;
	}
	if (theInstance == null) {
	    theInstance = new MSsqlite(context);
	    // Constructing the helper does not open the file, so loading the native SQLCipher
	    // libraries here still comes before the first getReadableDatabase below, which needs them.
	    SQLiteDatabase.loadLibs(context);
	}
	if (db == null) {
	    // The first open runs onCreate on a new file, or onUpgrade when the stored version is
	    // older, and then caches the handle. The passphrase must match the one the file was
	    // created with, or an existing encrypted file cannot be opened.
	    db = theInstance.getReadableDatabase("OBNOLIO");
	}
	return db;
    }

    /**
     * Never builds a helper because it has no context to build one from. It returns a handle only
     * after getDb(Context) has run.
     */
    public static SQLiteDatabase getDb() {
	if (theInstance == null) {
	    return null;
	}
	if (db == null) {
	    db = theInstance.getReadableDatabase("OBNOLIO");
	}
	return db;
    }

    /**
     * A fixed file name shared by every account, unlike DatabaseHelper's per-user name, so rows
     * are told apart by their userId columns.
     */
    private static final String name = "microschool";

    /**
     * Raising this number triggers onUpgrade on the next open, which wipes every table, including
     * the three that resetDB keeps.
     */
    private static final int version = 178;

    /**
     * Only records the name and version; the file is not opened until getReadableDatabase is
     * called.
     */
    protected MSsqlite(Context context) {
	super(context, name, null, version);
    }

    /**
     * Runs for a new file and again from onUpgrade after everything has been dropped. The table
     * statements use "if not exists", but the two index statements do not and rely on their tables
     * having just been created.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
	// There is no primary key, so inserting the same userId twice leaves two rows; one row per
	// user depends on how callers write it.
	db.execSQL("create table if not exists user_info_table(userId integer, userName text, password text,"
		+ "phoneNumber text,sex integer,exp integer,"
		+ "level integer,birthday text,signature text,"
		+ "child_name text,child_sex integer,child_class_info text,"
		+ "avatar text,avatar_url text,tip_flag integer,"
		+ " need_login integer, time text, identity integer,"
		+ " ad_time text, credits_json text, vip_state integer,"
		+ " ec_code text,is_school_master integer)");

	// The group, contact, class and member tables have no key, and each row is tied to its owning
	// account only by userId.
	db.execSQL("create table if not exists group_table(group_id integer, group_name text,"
		+ " group_pinyin_name text, userId integer " + " )");
	db.execSQL("create table if not exists contact_table(contact_id integer, contact_server_id integer,"
		+ " contact_name text, contact_pinyin_name text, contact_sex integer, contact_aliass text,"
		+ " contact_friend_state integer, contact_preset integer, contact_verify text,"
		+ " contact_level integer, contact_phone_number text, contact_signature text,"
		+ " contact_student_birthday text, contact_avatar text, contact_avatar_url text,"
		+ " contact_type integer,contact_state integer,userId integer "
		+ ")");

	// Declaring message_id as integer PRIMARY KEY makes it the rowid. Inserting an existing id
	// therefore hits a constraint conflict instead of adding a duplicate row.
	db.execSQL("create table if not exists message_table(message_id integer PRIMARY KEY, message_originate_id integer,"
		+ " message_sender_id integer, message_topic_id integer, message_content text,"
		+ " message_content_url text, message_content_type integer, message_recive_time text,"
		+ " message_audio_len integer, message_is_mute integer,"
		+ "message_reply_content text, userId integer, message_download_progress integer )");

	// No key here, so several rows may share one message_id, for example one per
	// message_receiver_user_id. They are found through the index on message_id created below.
	db.execSQL("create table if not exists message_state_table(message_id integer, message_terminate_id integer,"
		+ " message_receiver_user_id integer, message_state integer,"
		+ "message_reply_content text,userId integer )");

	// topic_id alone is the key, so a topic id can appear only once in the whole file even though
	// the row also stores userId.
	db.execSQL("create table if not exists topic_table(topic_id integer PRIMARY KEY, topic_name text,"
		+ " topic_receiver_id integer, topic_receiver_type integer,"
		+ " topic_create_time text, topic_is_top integer,userId integer )");

	db.execSQL("create table if not exists class_table(class_id integer, class_name text,"
		+ " class_pinyin_name text, userId integer )");
	db.execSQL("create table if not exists class_member_table(class_id integer, class_member_id integer,"
		+ " userId integer )");
	db.execSQL("create table if not exists teacher_info_table(contact_id integer, teacher_honor text,"
		+ " teacher_class_info text, teacher_info_visible integer,userId integer )");
	db.execSQL("create table if not exists parent_info_table(contact_id integer, child_id integer,"
		+ " child_avatar text, child_avatar_url text, child_name text, child_sex integer,"
		+ " child_birthday text, child_class_info text, child_info_visible integer,userId integer )");
	db.execSQL("create table if not exists group_member_table(group_id integer, group_member_id integer,"
		+ " userId integer )");
	db.execSQL("create table if not exists topic_receiver_table(topic_id integer,"
		+ " topic_receiver_uid integer,userId integer )");

	// None of the three favorite tables has a key. favorite_detail_table links a favorite_id to a
	// favorite_msg_id, and each row is scoped by userId.
	db.execSQL("create table if not exists favorite_table ( favorite_id integer, "
		+ "favorite_name text, favorite_prsete integer, "
		+ "favorite_detail_upload_action integer, userId integer )");
	db.execSQL("create table if not exists favorite_msg_table ( favorite_msg_id integer, "
		+ "favorite_msg_user_flag integer, favorite_msg_contact_id integer, "
		+ "favorite_msg_avatar text, favorite_msg_alias text, favorite_msg_content_type integer, "
		+ "favorite_msg_content text, favorite_msg_audio_len integer, favorite_msg_content_url text, "
		+ "favorite_msg_time text,userId integer )");
	db.execSQL("create table if not exists favorite_detail_table ( favorite_id integer, "
		+ "favorite_msg_id integer, favorite_detail_upload_action integer, "
		+ "userId integer )");

	// AUTOINCREMENT keeps _id rising and never reuses the ids of deleted rows. SQLite tracks this
	// in sqlite_sequence, and that entry goes away when the table is dropped.
	db.execSQL("create table if not exists teach_info_table( "
		+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, userId integer,"
		+ "act_teacher_classes text, act_course_classes text, act_subjects text,"
		+ " act_school text)");

	// Keyed by userId, so each account has at most one settings row.
	db.execSQL("create table if not exists general_info_table"
		+ "(userId integer PRIMARY KEY,"
		+ "filter_msg_flag integer, tone1_pos integer, tone1_name text, tone1_uri text,"
		+ " tone2_pos integer, tone2_name text, tone2_uri text,"
		+ " all_day_remind_flag integer, remind_start_time text,"
		+ " remind_end_time text, font_size_pos integer, font_name text "
		+ ")");
	// Also keyed by userId, giving at most one row of privacy flags per account.
	db.execSQL("create table if not exists privacy_info_table"
		+ "(userId integer PRIMARY KEY,"
		+ "add_me_flag integer, search_me_flag integer,"
		+ " look_me_flag integer )");

	// SQLite reads KEY after integer as part of the column's type name, so userId is an ordinary
	// integer column. forum_id alone is the primary key.
	db.execSQL("create table if not exists forum_table"
		+ "(userId integer KEY," + "forum_id integer PRIMARY KEY, "
		+ "forum_name text, forum_last_speaker_id integer, "
		+ "forum_last_speaker_name text, forum_last_speaker_url text, "
		+ "forum_last_content text, forum_background text, forum_background_local_path text, forum_role integer )");

	// This table and the forum topic, image, comment and speaker-info tables below have no userId
	// column. They are keyed only by their own ids and are shared by every account in the file.
	db.execSQL("create table if not exists forum_speaker_table"
		+ "(forum_speaker_id integer PRIMARY KEY, "
		+ "forum_speaker_name text, forum_speaker_avatar_url text, "
		+ "forum_speaker_avatar_path text )");

	db.execSQL("create table if not exists forum_topic_table"
		+ "(forum_topic_id integer PRIMARY KEY, forum_id integer, "
		+ "forum_topic_author_id integer, forum_topic_author_name text,"
		+ " forum_topic_author_url text, forum_topic_content text,"
		+ " forum_topic_imgCount integer, forum_topic_time text,"
		+ " forum_topic_type integer, forum_topic_share_title text,"
		+ " forum_topic_share_image_url text, forum_topic_share_desc text,"
		+ " forum_topic_share_page_url text" + " )");

	// Each image points at its topic through forum_topic_id and stores both a remote URL and a
	// local path, for the full image and for the thumbnail.
	db.execSQL("create table if not exists forum_image_table"
		+ "(forum_image_id integer PRIMARY KEY, forum_topic_id integer,"
		+ " forum_image_url text, forum_image_path text,"
		+ " forum_image_thumb_url text, forum_image_thumb_path text )");

	db.execSQL("create table if not exists forum_comment_table"
		+ "(forum_comment_id integer PRIMARY KEY, forum_topic_id integer,"
		+ " forum_comment_author_id integer, forum_comment_author_name text,"
		+ " forum_comment_reply_id integer, forum_comment_reply_name text,"
		+ " forum_comment_content text, forum_comment_time text" + " )");

	// Holds one profile per forum speaker id, with a remote URL and a local path for both the
	// avatar and the background.
	db.execSQL("create table if not exists forum_speaker_info_table"
		+ "(forum_speaker_info_id integer PRIMARY KEY, forum_speaker_info_name text,"
		+ " forum_speaker_info_avatar_url text, forum_speaker_info_avatar_path text,"
		+ " forum_speaker_info_background_url text, forum_speaker_info_background_path text,"
		+ " forum_speaker_info_is_changed_bg integer" + " )");

	// The read state forum_notice_comment_isread is stored as text, whereas
	// forum_notice_topic_isread further down is an integer.
	db.execSQL("create table if not exists forum_notice_comment_table"
		+ "(forum_notice_comment_id integer PRIMARY KEY, forum_topic_id integer,"
		+ " forum_notice_comment_author_id integer, forum_notice_comment_author_name text,"
		+ " forum_notice_comment_reply_id integer, forum_notice_comment_reply_name text,"
		+ " forum_notice_comment_content text, forum_notice_comment_time text,"
		+ " forum_notice_comment_isread text, forum_notice_comment_avatar text,"
		+ " forum_notice_comment_reply_comment_id integer, userId integer,"
		+ " forum_id integer, forum_notice_comment_topic_content_type integer,"
		+ " forum_notice_comment_topic_content text"
		+ " )");
	
	// A per-contact visibility flag scoped by userId. The table has no key, so repeated inserts
	// add rows.
	db.execSQL("create table if not exists pubaccount_info_table"
		+ "(contact_id integer, pubaccount_info_visible integer,"
		+ " userId integer " + ")");
	
	// The text session key is the primary key and userId is an ordinary column, so a key must be
	// unique across every account in the file.
	db.execSQL("create table if not exists message_sync_session_table"
        + "(userId integer, message_sync_session_index integer,"
        + " message_sync_session_type integer, message_sync_session_topic_id integer,"
        + " message_sync_session_key text PRIMARY KEY"
        + " )");
	
	// This fails if idx_id already exists. It works because onCreate runs either on a new file or
	// right after deleteAllTable, and dropping a table also drops its indexes.
	db.execSQL("create index idx_id on message_table(message_id)");
	// Speeds lookups of state rows by message, since message_state_table has no key of its own.
	db.execSQL("create index idx_id1 on message_state_table(message_id)");
	
	// As in forum_table, the KEY words after userId and forum_id are read as part of the type
	// names, so only forum_notice_topic_id is the key.
	db.execSQL("create table if not exists forum_notice_topic_table"
        + "(userId integer KEY,"
        + " forum_id integer KEY, forum_notice_topic_id integer PRIMARY KEY,"
        + " forum_notice_topic_isread integer" + " )");
	
	// One row per account. resetDB leaves this table and its rows in place.
	db.execSQL("create table if not exists recharge_table"
		+ "(userId integer PRIMARY KEY," 
        + " recharge_expire_date text" 
        + " )");
	
  db.execSQL("create table if not exists new_contact_notice_table"
      + "(userId integer," 
      + " new_contact_id integer" 
      + " )");
  // Keyed by a text column. resetDB keeps it, so its cancel count and date outlive a reset but not
  // a version upgrade.
  db.execSQL("create table if not exists version_info_table"
      + "(mac_address_key text PRIMARY KEY,"
      + " cancel_update_count integer ,"
      + "last_cancel_date text" 
      + " )");
  
  // row_id integer PRIMARY KEY makes row_id the rowid. resetDB keeps this table too.
  db.execSQL("create table if not exists tab_url_info_table"
      + "(row_id integer PRIMARY KEY,"
      + " url_1 text,"
      + " url_2 text,"
      + " url_3 text,"
      + " url_4 text" 
      + " )");
    }

    /**
     * Does not use oldVersion or newVersion. Every upgrade drops all tables through deleteAllTable
     * and rebuilds them through onCreate, so all rows are lost, including those resetDB would
     * keep.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	deleteAllTable(db);
	onCreate(db);
	AppLogger.d("peng", "db update");
    }

    /**
     * Must list every table that onCreate makes. onCreate uses "if not exists", so any table left
     * undropped here would keep its old columns after an upgrade. "if exists" makes each drop a
     * no-op when the table is absent.
     */
    private void deleteAllTable(SQLiteDatabase db) {
	db.execSQL("drop table if exists user_info_table");
	db.execSQL("drop table if exists contact_table");
	db.execSQL("drop table if exists group_table");
	db.execSQL("drop table if exists message_table");
	db.execSQL("drop table if exists message_state_table");
	db.execSQL("drop table if exists topic_table");
	db.execSQL("drop table if exists class_table");
	db.execSQL("drop table if exists class_member_table");
	db.execSQL("drop table if exists teacher_info_table");
	db.execSQL("drop table if exists parent_info_table");
	db.execSQL("drop table if exists group_member_table");
	db.execSQL("drop table if exists topic_receiver_table");
	db.execSQL("drop table if exists favorite_table");
	db.execSQL("drop table if exists favorite_msg_table");
	db.execSQL("drop table if exists favorite_detail_table");
	db.execSQL("drop table if exists teach_info_table");
	db.execSQL("drop table if exists general_info_table");
	db.execSQL("drop table if exists privacy_info_table");
	db.execSQL("drop table if exists privacy_info_table");
	db.execSQL("drop table if exists forum_table");
	db.execSQL("drop table if exists forum_speaker_table");
	db.execSQL("drop table if exists forum_topic_table");
	db.execSQL("drop table if exists forum_image_table");
	db.execSQL("drop table if exists forum_comment_table");
	db.execSQL("drop table if exists forum_speaker_info_table");
	db.execSQL("drop table if exists forum_notice_comment_table");
	db.execSQL("drop table if exists pubaccount_info_table");
	db.execSQL("drop table if exists message_sync_session_table");
	db.execSQL("drop table if exists forum_notice_topic_table");
	db.execSQL("drop table if exists recharge_table");
	db.execSQL("drop table if exists new_contact_notice_table");
	db.execSQL("drop table if exists version_info_table");
	db.execSQL("drop table if exists tab_url_info_table");
    }

    // recharge_table, version_info_table and tab_url_info_table are kept on reset
    public static void resetDB(SQLiteDatabase db) {
	// Drops the same tables as deleteAllTable except the three kept ones, then repeats onCreate's
	// statements for them. A schema change must be made here as well as in onCreate, or a reset
	// rebuilds the old columns.
	db.execSQL("drop table if exists user_info_table");
	db.execSQL("drop table if exists contact_table");
	db.execSQL("drop table if exists group_table");
	db.execSQL("drop table if exists message_table");
	db.execSQL("drop table if exists message_state_table");
	db.execSQL("drop table if exists topic_table");
	db.execSQL("drop table if exists class_table");
	db.execSQL("drop table if exists class_member_table");
	db.execSQL("drop table if exists teacher_info_table");
	db.execSQL("drop table if exists parent_info_table");
	db.execSQL("drop table if exists group_member_table");
	db.execSQL("drop table if exists topic_receiver_table");
	db.execSQL("drop table if exists favorite_table");
	db.execSQL("drop table if exists favorite_msg_table");
	db.execSQL("drop table if exists favorite_detail_table");
	db.execSQL("drop table if exists teach_info_table");
	db.execSQL("drop table if exists general_info_table");
	db.execSQL("drop table if exists privacy_info_table");
	db.execSQL("drop table if exists privacy_info_table");
	db.execSQL("drop table if exists forum_table");
	db.execSQL("drop table if exists forum_speaker_table");
	db.execSQL("drop table if exists forum_topic_table");
	db.execSQL("drop table if exists forum_image_table");
	db.execSQL("drop table if exists forum_comment_table");
	db.execSQL("drop table if exists forum_speaker_info_table");
	db.execSQL("drop table if exists forum_notice_comment_table");
	db.execSQL("drop table if exists pubaccount_info_table");
	db.execSQL("drop table if exists message_sync_session_table");
	db.execSQL("drop table if exists forum_notice_topic_table");
	db.execSQL("drop table if exists new_contact_notice_table");

	// Every table created below was dropped just above, so it comes back empty.
	db.execSQL("create table if not exists user_info_table(userId integer, userName text, password text,"
		+ "phoneNumber text,sex integer,exp integer,"
		+ "level integer,birthday text,signature text,"
		+ "child_name text,child_sex integer,child_class_info text,"
		+ "avatar text,avatar_url text,tip_flag integer,"
		+ " need_login integer, time text, identity integer,"
		+ " ad_time text, credits_json text, vip_state integer,"
		+ " ec_code text,is_school_master integer)");

	db.execSQL("create table if not exists group_table(group_id integer, group_name text,"
		+ " group_pinyin_name text, userId integer " + " )");
	db.execSQL("create table if not exists contact_table(contact_id integer, contact_server_id integer,"
		+ " contact_name text, contact_pinyin_name text, contact_sex integer, contact_aliass text,"
		+ " contact_friend_state integer, contact_preset integer, contact_verify text,"
		+ " contact_level integer, contact_phone_number text, contact_signature text,"
		+ " contact_student_birthday text, contact_avatar text, contact_avatar_url text,"
		+ " contact_type integer,contact_state integer,userId integer "
		+ ")");

	// Dropping message_table and message_state_table above also removed idx_id and idx_id1, and
	// this method does not create them again, so after a reset those columns have no index until
	// the next onCreate.
	db.execSQL("create table if not exists message_table(message_id integer PRIMARY KEY, message_originate_id integer,"
		+ " message_sender_id integer, message_topic_id integer, message_content text,"
		+ " message_content_url text, message_content_type integer, message_recive_time text,"
		+ " message_audio_len integer, message_is_mute integer,"
		+ "message_reply_content text, userId integer, message_download_progress integer )");

	db.execSQL("create table if not exists message_state_table(message_id integer, message_terminate_id integer,"
		+ " message_receiver_user_id integer, message_state integer,"
		+ "message_reply_content text,userId integer )");

	db.execSQL("create table if not exists topic_table(topic_id integer PRIMARY KEY, topic_name text,"
		+ " topic_receiver_id integer, topic_receiver_type integer,"
		+ " topic_create_time text, topic_is_top integer,userId integer )");

	db.execSQL("create table if not exists class_table(class_id integer, class_name text,"
		+ " class_pinyin_name text, userId integer )");
	db.execSQL("create table if not exists class_member_table(class_id integer, class_member_id integer,"
		+ " userId integer )");
	db.execSQL("create table if not exists teacher_info_table(contact_id integer, teacher_honor text,"
		+ " teacher_class_info text, teacher_info_visible integer,userId integer )");
	db.execSQL("create table if not exists parent_info_table(contact_id integer, child_id integer,"
		+ " child_avatar text, child_avatar_url text, child_name text, child_sex integer,"
		+ " child_birthday text, child_class_info text, child_info_visible integer,userId integer )");
	// Group members are again scoped only by userId and have no key, so the same member pair can
	// be stored twice.
	db.execSQL("create table if not exists group_member_table(group_id integer, group_member_id integer,"
		+ " userId integer )");
	db.execSQL("create table if not exists topic_receiver_table(topic_id integer,"
		+ " topic_receiver_uid integer,userId integer )");

	db.execSQL("create table if not exists favorite_table ( favorite_id integer, "
		+ "favorite_name text, favorite_prsete integer, "
		+ "favorite_detail_upload_action integer, userId integer )");
	db.execSQL("create table if not exists favorite_msg_table ( favorite_msg_id integer, "
		+ "favorite_msg_user_flag integer, favorite_msg_contact_id integer, "
		+ "favorite_msg_avatar text, favorite_msg_alias text, favorite_msg_content_type integer, "
		+ "favorite_msg_content text, favorite_msg_audio_len integer, favorite_msg_content_url text, "
		+ "favorite_msg_time text,userId integer )");
	db.execSQL("create table if not exists favorite_detail_table ( favorite_id integer, "
		+ "favorite_msg_id integer, favorite_detail_upload_action integer, "
		+ "userId integer )");

	db.execSQL("create table if not exists teach_info_table( "
		+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, userId integer,"
		+ "act_teacher_classes text, act_course_classes text, act_subjects text,"
		+ " act_school text)");

	db.execSQL("create table if not exists general_info_table"
		+ "(userId integer PRIMARY KEY,"
		+ "filter_msg_flag integer, tone1_pos integer, tone1_name text, tone1_uri text,"
		+ " tone2_pos integer, tone2_name text, tone2_uri text,"
		+ " all_day_remind_flag integer, remind_start_time text,"
		+ " remind_end_time text, font_size_pos integer, font_name text "
		+ ")");
	db.execSQL("create table if not exists privacy_info_table"
		+ "(userId integer PRIMARY KEY,"
		+ "add_me_flag integer, search_me_flag integer,"
		+ " look_me_flag integer )");

	db.execSQL("create table if not exists forum_table"
		+ "(userId integer KEY," + "forum_id integer PRIMARY KEY, "
		+ "forum_name text, forum_last_speaker_id integer, "
		+ "forum_last_speaker_name text, forum_last_speaker_url text, "
		+ "forum_last_content text, forum_background text, forum_background_local_path text, forum_role integer )");

	db.execSQL("create table if not exists forum_speaker_table"
		+ "(forum_speaker_id integer PRIMARY KEY, "
		+ "forum_speaker_name text, forum_speaker_avatar_url text, "
		+ "forum_speaker_avatar_path text )");

	db.execSQL("create table if not exists forum_topic_table"
		+ "(forum_topic_id integer PRIMARY KEY, forum_id integer, "
		+ "forum_topic_author_id integer, forum_topic_author_name text,"
		+ " forum_topic_author_url text, forum_topic_content text,"
		+ " forum_topic_imgCount integer, forum_topic_time text,"
		+ " forum_topic_type integer, forum_topic_share_title text,"
		+ " forum_topic_share_image_url text, forum_topic_share_desc text,"
		+ " forum_topic_share_page_url text" + " )");

	db.execSQL("create table if not exists forum_image_table"
		+ "(forum_image_id integer PRIMARY KEY, forum_topic_id integer,"
		+ " forum_image_url text, forum_image_path text,"
		+ " forum_image_thumb_url text, forum_image_thumb_path text )");

	db.execSQL("create table if not exists forum_comment_table"
		+ "(forum_comment_id integer PRIMARY KEY, forum_topic_id integer,"
		+ " forum_comment_author_id integer, forum_comment_author_name text,"
		+ " forum_comment_reply_id integer, forum_comment_reply_name text,"
		+ " forum_comment_content text, forum_comment_time text" + " )");

	db.execSQL("create table if not exists forum_speaker_info_table"
		+ "(forum_speaker_info_id integer PRIMARY KEY, forum_speaker_info_name text,"
		+ " forum_speaker_info_avatar_url text, forum_speaker_info_avatar_path text,"
		+ " forum_speaker_info_background_url text, forum_speaker_info_background_path text,"
		+ " forum_speaker_info_is_changed_bg integer" + " )");

	db.execSQL("create table if not exists forum_notice_comment_table"
		+ "(forum_notice_comment_id integer PRIMARY KEY, forum_topic_id integer,"
		+ " forum_notice_comment_author_id integer, forum_notice_comment_author_name text,"
		+ " forum_notice_comment_reply_id integer, forum_notice_comment_reply_name text,"
		+ " forum_notice_comment_content text, forum_notice_comment_time text,"
		+ " forum_notice_comment_isread text, forum_notice_comment_avatar text,"
		+ " forum_notice_comment_reply_comment_id integer, userId integer,"
		+ " forum_id integer, forum_notice_comment_topic_content_type integer,"
		+ " forum_notice_comment_topic_content text" + " )");
	
	db.execSQL("create table if not exists pubaccount_info_table"
		+ "(contact_id integer, pubaccount_info_visible integer,"
		+ " userId integer " + ")");
	
	// Rebuilt empty, so sync sessions for every account are cleared by a reset, not only those of
	// the current user.
	db.execSQL("create table if not exists message_sync_session_table"
        + "(userId integer, message_sync_session_index integer,"
        + " message_sync_session_type integer, message_sync_session_topic_id integer,"
        + " message_sync_session_key text PRIMARY KEY"
        + " )");
	
	db.execSQL("create table if not exists forum_notice_topic_table"
        + "(userId integer KEY, forum_id integer KEY, forum_notice_topic_id integer PRIMARY KEY,"
        + " forum_notice_topic_isread integer" + " )");
	
	// This table is dropped above too, so pending new-contact notices for every account are
	// cleared by a reset.
	db.execSQL("create table if not exists new_contact_notice_table"
        + "(userId integer, new_contact_id integer" + " )");

    }

}
