/*
 * Defines, as constants of one interface, the table names, column names and SQL text for a local
 * SQLite store of account, contact, group, class, message, favorite, settings, notice-contact and
 * forum data. Column-name constants are joined into the create, insert, select and delete strings,
 * so a name defined once reaches every statement built from it. Every value is a compile-time
 * constant expression, so the compiler does the joins and copies the results into the code that
 * uses them. A table's create string must run before its other statements. Its drop string
 * followed by its create string rebuilds the table empty.
 */
package com.obnolio.xiaoxuntong.bj.db;

public interface SQL_DEF {
	
    /**
     * Owner-account column shared by most tables below. Most queries here filter on it, so rows of
     * several accounts can live in the same tables; the per-account delete strings clear one
     * account's rows without touching the others.
     */
    static final String USERID="userId";
    
	/**
	 *  userinfo table name
	 */
    static final String DROP_USERINFO_TALBE="drop table if exists user_info_table";
    /**
     * Table-name constants like this one are the bare names, for APIs that take a table name apart
     * from the SQL. The create, drop and query strings spell the same name out literally, so
     * renaming the table means editing both.
     */
    static final String USERINFOTABLE="user_info_table";
    static final String USERNAME="userName";
    static final String PASSWORD="password";
    static final String PHONENUM="phoneNumber";
    static final String SEX="sex";
    static final String EXP="exp";
    static final String LEVEL="level";
    static final String BIRTHDAY="birthday";
    static final String SIGNATURE="signature";
    static final String CHILDNAME="child_name";
    static final String CHILDSEX="child_sex";
    static final String CHILDCLASSINFO="child_class_info";
    /**
     * The user_info_table create and insert strings write ad_time literally instead of using this
     * constant. Changing this value would therefore not change the schema, and reads through the
     * constant would stop matching the column.
     */
    static final String AD_TIME ="ad_time";
    static final String AVATAR="avatar";
    static final String AVATAR_URL="avatar_url";
    static final String TIPFLAG="tip_flag";
    static final String NEED_LOGIN="need_login";
    /**
     * Among the create strings here, only version_info_table uses this column name, even though it
     * is declared next to the user-info names.
     */
    static final String CANCEL_UPDATE_COUNT="cancel_update_count";
    static final String TIME="time";
    static final String IDENTITY="identity";
    static final String CREDITS_JSON="credits_json";
    static final String VIP_STATE="vip_state";
    static final String EC_CODE="ec_code";
    static final String IS_SCHOOLMASTER="is_school_master";
    
    /**
     * The table has no primary key or unique constraint, so the schema does not stop two rows with
     * the same userId or phoneNumber; reads by phone number can return more than one row.
     */
    static final String CREATE_USERINFO_TABLE="create table if not exists user_info_table("+
    USERID+" integer, "+
    USERNAME+" text, "+
    PASSWORD+" text,"+
    PHONENUM+" text,"+
    SEX+" integer,"+
    EXP+" integer,"+
    LEVEL+" integer,"+
    BIRTHDAY+" text,"+
    SIGNATURE+" text,"+
    CHILDNAME+" text,"+
    CHILDSEX+" integer,"+
    CHILDCLASSINFO+" text,"+
    AVATAR+" text,"+
    AVATAR_URL+" text,"+
    TIPFLAG + " integer, "+
    NEED_LOGIN + " integer, "+
    TIME + " text, "+
    IDENTITY + " integer, "+
    "ad_time text, "+
    CREDITS_JSON +" text, "+
    VIP_STATE +" integer, "+//VIP状态
    EC_CODE +" text,"+
    IS_SCHOOLMASTER + " integer)";
    
    /**
     * Binds one argument, the phone number, and returns every stored column for each matching row.
     */
    static final String GET_USERINFO="select * from user_info_table where phoneNumber=? ";
    /**
     * Sorted newest first by the text column time, so the first row is taken as the latest login.
     * The sort compares strings, so it follows chronological order only if every stored time has
     * the same width and puts its most significant part first; as text, "9" sorts after "10".
     */
    static final String GET_LAST_LOGIN_PHONENUM="select phoneNumber, password from user_info_table order by time desc ";
    /**
     * Same ordering rule as the query above, but returns only userId, so the first row's id
     * belongs to the row with the greatest time string.
     */
    static final String GET_LAST_LOGIN_USERID="select userId from user_info_table order by time desc ";
    /**
     * Values bind by position in the column list written here, not in the table's declared order,
     * so the argument array must follow this list exactly; adding a column means adding it to both
     * the list and the placeholder group.
     */
    static final String INSERT_USERINFO="insert into user_info_table(userId,userName,password,phoneNumber,"+
                                        "sex,exp,level,birthday,signature,child_name,child_sex,child_class_info,"+
                                        "avatar,avatar_url,tip_flag, need_login, "+
                                        "time, identity, ad_time, credits_json, vip_state, ec_code, is_school_master)"+
                                        "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Holds only a WHERE condition, with one placeholder for the user id, for an update call that
     * takes the table, the new values and the clause separately.
     */
    static final String UPDATE_USERINFO="userId=?";
    /**
     * Removes only the user_info_table rows of that id; the other per-account tables have their
     * own delete strings for the same user.
     */
    static final String DEL_USERINFO="delete from user_info_table where userId=? ";
    
    
    /**
     *  contact Table name
     */
    static final String DROP_CONTACT_TALBE="drop table if exists contact_table";
    static final String CONTACTTABLE="contact_table";
    /**
     * contact_id and contact_server_id are separate columns, and both have lookup and delete
     * strings, so callers must pick the one their id actually comes from.
     */
    static final String CONTACTID="contact_id";
    static final String CONTACTSERVERID="contact_server_id";
    static final String CONTACTNAME="contact_name";
    /**
     * Stores the contact name in a second, separate text column; it is written through
     * INSERT_CONTACT_INFO like every other column and is never derived by the database.
     */
    static final String CONTACTPINYINNAME="contact_pinyin_name";
    static final String CONTACTSEX="contact_sex";
    static final String CONTACTALIASS="contact_aliass";
    static final String CONTACTFRIENDSTATE="contact_friend_state";
    static final String CONTACTPRESET="contact_preset";
    static final String CONTACTVERIFY="contact_verify";
    static final String CONTACTLEVEL="contact_level";
    static final String CONTACTPHONENUM="contact_phone_number";
    static final String CONTACTSIGNATURE="contact_signature";
    static final String CONTACTSTUDENTBIRTHDAY="contact_student_birthday";
    static final String CONTACTAVATAR="contact_avatar";
    static final String CONTACTAVATARURL="contact_avatar_url";
    static final String CONTACTTYPE="contact_type";
    static final String CONTACTSTATE="contact_state";
    /**
     * No key or unique constraint is declared, so nothing in the schema prevents two rows with the
     * same contact_id and userId. FIND_A_CONTACT can test for an existing row before an insert.
     */
    static final String CREATE_CONTACT_TABLE="create table if not exists contact_table("+
    CONTACTID+" integer, "+
    CONTACTSERVERID+" integer, "+
    CONTACTNAME+" text, "+
    CONTACTPINYINNAME+" text, "+
    CONTACTSEX+" integer, "+
    CONTACTALIASS+" text, "+
    CONTACTFRIENDSTATE+" integer, "+
    CONTACTPRESET+" integer, "+
    CONTACTVERIFY+" text, "+
    CONTACTLEVEL+" integer, "+
    CONTACTPHONENUM+" text, "+
    CONTACTSIGNATURE+" text, "+
    CONTACTSTUDENTBIRTHDAY+" text, "+
    CONTACTAVATAR+" text, "+
    CONTACTAVATARURL+" text, "+
    CONTACTTYPE+" integer,"+
    CONTACTSTATE+" integer,"+USERID+" integer )";
    
    /**
     * Returns all contacts of one account in no declared order; any sorting has to be done by the
     * caller.
     */
    static final String GET_ALL_CONTACT="select * from contact_table where userId=? ";
    /**
     * Takes two arguments in this order: contact id first, then owner user id.
     */
    static final String FIND_A_CONTACT="select * from contact_table where contact_id = ? and userId=? ";
    /**
     * Same as the lookup above, but matches on the server-side id column; argument order is server
     * id, then owner user id.
     */
    static final String FIND_A_CONTACT_BY_SID="select * from contact_table where contact_server_id = ? and userId=? ";
    /**
     * Eighteen columns bound by position, ending with userId, in the same order as the create
     * string.
     */
    static final String INSERT_CONTACT_INFO="insert into contact_table(contact_id,contact_server_id,contact_name,contact_pinyin_name,contact_sex,"+
                                     "contact_aliass,contact_friend_state,contact_preset,contact_verify,"+
                                     "contact_level,contact_phone_number,contact_signature,contact_student_birthday,"+
                                     "contact_avatar,contact_avatar_url,contact_type,contact_state,userId)"+
                                     "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * Where-clause only; its two arguments are contact id then user id, matching the placeholder
     * order.
     */
    static final String UPDATE_CONTACTINFO_WHERECLAUSE = CONTACTID+" =?  and "+USERID+"=? ";
    static final String DEL_A_CONTACT="delete from contact_table where "+CONTACTID+"=? and userId=? ";
    /**
     * Deletes by server id instead of local contact id; with no unique constraint, every matching
     * row for that account goes.
     */
    static final String DEL_A_CONTACT_BY_SID="delete from contact_table where "+CONTACTSERVERID+"=? and userId=? ";
    /**
     * Clears every contact of one account. Related rows in class_member_table, group_member_table,
     * parent_info_table and teacher_info_table are not touched by this statement.
     */
    static final String DEL_ALL_CONTACT_BY_UID="delete from contact_table where userId=? ";
    
    /**
     *   group Table name
     */
    static final String DROP_GROUP_TABLE="drop table if exists group_table";
    static final String GROUPTABLE="group_table";
    static final String GROUPID="group_id";
    static final String GROUPNAME="group_name";
    static final String GROUPPINYINNAME="group_pinyin_name";
    /**
     * group_id carries no key, so the same group can be stored once per account, and even twice
     * for one account, as far as the schema is concerned.
     */
    static final String CREATE_GROUP_TABLE="create table if not exists group_table(" +GROUPID+" integer, "+
    GROUPNAME+" text, "+GROUPPINYINNAME+" text, "+USERID+" integer  )";
    
    static final String GET_GROUPINFO = "select * from group_table where userId=? ";
    /**
     * Arguments: group id, then user id.
     */
    static final String FIND_A_GROUPINFO = "select * from group_table where group_id = ? and userId=? ";
    static final String INSERT_GROUPINFO = "insert into group_table(group_id,group_name,group_pinyin_name, userId) values (?,?,?,?)";
    /**
     * Where-clause for an update call; arguments are group id then user id.
     */
    static final String UPDATE_GROUPINFO_WHERECLAUSE = GROUPID+"=? and "+USERID+"=? ";
    static final String DEL_GROUPINFO = "delete from group_table where group_id=? and userId=? ";
    static final String DEL_GROUPINFO_BY_UID="delete from group_table where userId=? ";    
    /**
     *   class Table name
     */
    static final String DROP_CLASS_TABLE="drop table if exists class_table";
    static final String CLASSTABLE="class_table";
    static final String CLASSID="class_id";
    static final String CLASSNAME="class_name";
    static final String CLASSPINYINNAME="class_pinyin_name";
    static final String CREATE_CLASS_TABLE="create table if not exists class_table(" +CLASSID+" integer, "+
    CLASSNAME+" text, "+CLASSPINYINNAME+" text, "+USERID+" integer )";
    
    static final String GET_CLASSINFO = "select * from class_table where userId=? ";
    static final String FIND_A_CLASSINFO = "select * from class_table where class_id = ? and userId=? ";
    static final String INSERT_CLASSINFO = "insert into class_table(class_id,class_name,class_pinyin_name,userId)values (?,?,?,?)";
    /**
     * Where-clause only; bind class id, then user id.
     */
    static final String UPDATE_CLASSINFO_WHERECLAUSE = CLASSID+"=? and "+USERID+"=? ";
    static final String DEL_CLASS = "delete from class_table where class_id=?  and userId=? ";
    /**
     * Clears all classes of one account; member rows in class_member_table have their own delete
     * strings.
     */
    static final String DEL_ALL_CLASS_BY_UID = "delete from class_table where userId=? ";
    /**
     *   group member Table name
     */
    static final String DROP_GROUP_MEMBER_TALBE="drop table if exists group_member_table";
    static final String GROUPMEMBERTABLE="group_member_table";
    static final String GROUPMEMBER="group_member_id";
    /**
     * Link table pairing a group id with a member id per account; it has no key, so a pair can
     * appear twice unless FIND_A_GROUP_MEMBER is checked first.
     */
    static final String CREATE_GROUP_MEMBER_TABLE="create table if not exists group_member_table(" +GROUPID+" integer, "+
    GROUPMEMBER+" integer, "+USERID+" integer )"; 
    
    /**
     *   class member Table name
     */
    static final String DROP_CLASS_MEMBER_TABLE="drop table if exists class_member_table";
    static final String CLASSMEMBERTABLE="class_member_table";
    static final String CLASSMEMBER="class_member_id";
    /**
     * Same shape as the group member table: a class id, a member id and the owner account, with no
     * key.
     */
    static final String CREATE_CLASS_MEMBER_TABLE="create table if not exists class_member_table(" +CLASSID+" integer, "+
    CLASSMEMBER+" integer, "+USERID+" integer )";
    
    /**
     * Returns every class membership pair of one account across all classes.
     */
    static final String GET_CLASS_MEMBER_INFO = "select * from class_member_table where userId=? ";
    static final String GET_GROUP_MEMBER_INFO = "select * from group_member_table where userId=? ";
    /**
     * Finds every group the given member belongs to for one account; arguments are member id then
     * user id.
     */
    static final String GET_GROUP_MEMBER_INFO_BY_UID = "select * from group_member_table where group_member_id =?  and userId=? ";
    
    /**
     * Three arguments in order: class id, member id, user id; a non-empty result means the pair
     * already exists.
     */
    static final String FIND_A_CLASS_MEMBER = "select * from class_member_table where class_id = ? and class_member_id = ?  and userId=? ";
    static final String FIND_A_GROUP_MEMBER = "select * from group_member_table where group_id = ? and group_member_id = ?  and userId=? ";
    static final String INSERT_CLASS_MEMBER_INFO = "insert into class_member_table(class_id,class_member_id,userId)values (?,?,?)";
    static final String INSERT_GROUP_MEMBER_INFO = "insert into group_member_table(group_id,group_member_id,userId)values (?,?,?)";
    /**
     * Removes all members of one class for an account, leaving the class row in class_table.
     */
    static final String DEL_CLASS_MEMBER = "delete from class_member_table where class_id=?  and userId=? ";
    static final String DEL_CLASS_MEMBER_BY_UID = "delete from class_member_table where userId=? ";
    /**
     * Removes the member from every class of the account, because class_id is not part of the
     * condition.
     */
    static final String DEL_CLASS_MEMBER_BY_CONTACTID = "delete from class_member_table where class_member_id=? and userId=? ";
    /**
     * Narrower than the statement above: removes the member from only the named class; arguments
     * are member id, class id, user id.
     */
    static final String DEL_A_CLASS_MEMBER = "delete from class_member_table where class_member_id=? and class_id=?  and userId=? ";
    static final String DEL_GROUP_MEMBER = "delete from group_member_table where group_id=? and userId=? ";
    static final String DEL_GROUP_MEMBER_BY_UID = "delete from group_member_table where userId=? ";
    /**
     * Removes the member from every group of the account, since group_id is not in the condition.
     */
    static final String DEL_A_GROUP_MEMBER = "delete from group_member_table where group_member_id=? and userId=? ";    
    /**
     * Removes the member from one group only; arguments are member id, group id, user id.
     */
    static final String DEL_A_MEMBER_IN_GROUP = "delete from group_member_table where group_member_id=? and group_id=? and userId=? ";
    /**
     *   topic Table name
     */
    static final String DROP_TOPIC_TABLE="drop table if exists topic_table";
    static final String TOPICTABLE="topic_table";
    static final String TOPICID="topic_id";
    static final String TOPICNAME="topic_name";
    static final String TOPICRECEIVERID="topic_receiver_id";
    static final String TOPICRECEIVERTYPE="topic_receiver_type";
    static final String TOPICCREATETIME="topic_create_time";
    static final String TOPICISTOP="topic_is_top";
    /**
     * topic_id is declared integer PRIMARY KEY, which makes it SQLite's row id: it is unique, and
     * an insert that leaves it out gets the next id from the database.
     */
    static final String CREATE_TOPIC_TABLE="create table if not exists topic_table("+
    TOPICID+" integer PRIMARY KEY, "+
    TOPICNAME+" text, "+
    TOPICRECEIVERID+" integer, "+
    TOPICRECEIVERTYPE+" integer, "+
    TOPICCREATETIME+" text, "+
    TOPICISTOP+" integer,"+
    USERID+" integer )";
    
    /**
     * Returns all topics of one account in no declared order.
     */
    static final String GET_TOPIC_INFO = "select * from topic_table where userId=? ";
    /**
     * topic_id and topic_is_top are not in the list, so each insert gets a database-assigned
     * topic_id and a NULL topic_is_top until an update sets it.
     */
    static final String INSERT_TOPIC_INFO = "insert into topic_table(topic_name,topic_receiver_id,topic_receiver_type,topic_create_time,userId)values (?,?,?,?,?)";
    /**
     * Where-clause only; arguments are topic id then user id.
     */
    static final String UPDATE_TOPIC_WHERECLAUSE = TOPICID+" =?  and "+USERID+"=? ";
    static final String DEL_TOPIC = "delete from topic_table where topic_id = ?  and userId=? ";
    static final String DEL_TOPIC_BY_UID = "delete from topic_table where userId=? ";
 
    /**
     *   topic_receive Table name
     */
    static final String DROP_TOPIC_RECEIVER_TABLE="drop table if exists topic_receiver_table";  
    static final String TOPICRECEIVERTABLE="topic_receiver_table";
    static final String TOPICRECEIVERUID="topic_receiver_uid";
    /**
     * One row per receiver of a topic; there is no key, so the same receiver can be stored twice
     * for one topic.
     */
    static final String CREATE_TOPIC_RECEIVER_TABLE="create table if not exists topic_receiver_table("+
    TOPICID+" integer, "+
    TOPICRECEIVERUID+" integer,"+
    USERID+" integer )";
    
    /**
     * Arguments: topic id, then owner user id; returns each stored receiver of that topic.
     */
    static final String GET_TOPIC_RECEIVER_INFO = "select * from topic_receiver_table where topic_id = ?  and userId=? ";
    static final String INSERT_TOPIC_RECEIVER_INFO = "insert into topic_receiver_table(topic_id , topic_receiver_uid , userId)values (?, ?, ?)";
    static final String DEL_TOPIC_RECEIVER = "delete from topic_receiver_table where topic_id = ?  and userId=? ";
    static final String DEL_TOPIC_RECEIVER_BY_UID = "delete from topic_receiver_table where userId=? ";
    
    /**
     *  message Table name
     */
    static final String DROP_MESSAGE_TALBE="drop table if exists message_table";
    /**
     * Has the same string value as MSREPLYCONTENT below; message_state_table's create string uses
     * this constant and message_table's uses the other, so changing only one would make the two
     * tables' columns differ.
     */
    static final String MESSAGEREPLYCONTENT="message_reply_content";
    static final String MESSAGETABLE="message_table";
    static final String MESSAGEID="message_id";
    static final String MESSAGEOID="message_originate_id";
    static final String MESSAGESENDERID="message_sender_id";
    static final String MESSAGETOPICID="message_topic_id";
    static final String MESSAGECONTENT="message_content";
    static final String MESSAGECONTENTURL="message_content_url";
    static final String MESSAGECONTENTTYPE="message_content_type";
    static final String MESSAGERECVTIME="message_recive_time";
    static final String MESSAGEAUDIOLEN="message_audio_len";
    /**
     * The Java name and the column string differ; any code using this constant reads and writes
     * the message_is_mute column.
     */
    static final String MSISREPLY="message_is_mute";//是否静音
    static final String MSREPLYCONTENT="message_reply_content";
    static final String MSDOWNLOADPROGRESS="message_download_progress";
    /**
     * message_id is integer PRIMARY KEY, so it is the row id and is filled in by the database when
     * an insert leaves it out, as INSERT_MESSAGE_INFO does.
     */
    static final String CREATE_MESSAGE_TABLE="create table if not exists message_table("+
    MESSAGEID+" integer PRIMARY KEY, "+
    MESSAGEOID+" integer, "+
    MESSAGESENDERID+" integer, "+
    MESSAGETOPICID+" integer, "+
    MESSAGECONTENT+" text, "+
    MESSAGECONTENTURL+" text, "+
    MESSAGECONTENTTYPE+" integer, "+
    MESSAGERECVTIME+" text, "+
    MESSAGEAUDIOLEN+" integer, "+
    MSISREPLY+" integer,"+
    MSREPLYCONTENT+" text, "+
    USERID+" integer, "+
    MSDOWNLOADPROGRESS+" integer )";
    
    /**
     * The first placeholder is the topic id, the second the user id and the third the row offset;
     * the page size is fixed at 10. Rows come newest first by the text column message_recive_time,
     * so offset 0 returns the 10 latest, and offset 20 returns the 21st to 30th latest.
     */
    static final String GET_MESSGAE = "select * from message_table where message_topic_id = ?  and userId=?  order by message_recive_time desc limit ? , 10";
    /**
     * Identifies a message by the pair of originate id and sender id within one account; arguments
     * follow that order.
     */
    static final String GET_A_MESSGAE = "select * from message_table where message_originate_id = ? and message_sender_id = ?  and userId=? ";
    /**
     * Unlike the paged query above, returns every message of the topic with no limit and no
     * declared order.
     */
    static final String GET_ALL_TOPIC_MESSGAE = "select * from message_table where message_topic_id = ?  and userId=? ";
    /**
     * Twelve columns bound by position; message_id is left out, so the database assigns it.
     */
    static final String INSERT_MESSAGE_INFO = "insert into message_table(message_originate_id,message_sender_id,message_topic_id,"+
                                            "message_content,message_content_url,message_content_type,message_recive_time,"+
                                            "message_audio_len,message_is_mute,message_reply_content,userId,message_download_progress)"+
                                            "values (?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * Where-clause only; bind message id, then user id.
     */
    static final String UPDATE_MESSGAE = MESSAGEID+"=? and "+USERID+"=? ";
    static final String DEL_MESSGAE = "delete from message_table where message_id = ?  and userId=? ";
    static final String DEL_MESSGAE_BY_UID = "delete from message_table where userId=? ";
    /**
     *  create index 
    */
    static final String CREATE_INDEX="create index idx_id on message_table("+MESSAGEID+")";
    
   /**
    *  message_state Table name
    */
   static final String DROP_MESSAGE_STATE_TALBE="drop table if exists message_state_table";
   static final String MESSAGESTATETABLE="message_state_table";
   static final String MESSAGETID="message_terminate_id";
   static final String MESSAGERECEIVERUID="message_receiver_user_id";
   static final String MESSAGESTATE="message_state";
   /**
    * Several rows can share one message_id, one per receiver; none of its columns is a key.
    */
   static final String CREATE_MESSAGE_STATE_TABLE="create table if not exists message_state_table("+
   MESSAGEID+" integer, "+
   MESSAGETID+" integer, "+
   MESSAGERECEIVERUID+" integer, "+
   MESSAGESTATE+" integer,"+
   MESSAGEREPLYCONTENT+" text,"+
   USERID+" integer )";
   /**
    * Returns every state row of one message, one per stored receiver.
    */
   static final String GET_MESSGAE_STATE = "select * from message_state_table where message_id = ? and userId=? ";
   /**
    * Maps a terminate id back to message ids; with no unique constraint, more than one row can
    * come back.
    */
   static final String GET_MESSAGE_ID_BY_SESSION = "select message_id from message_state_table where message_terminate_id = ? and userId=? ";
   static final String INSERT_MESSAGE_STATE_INFO = "insert into message_state_table(message_id,message_terminate_id,message_receiver_user_id,"+
                                                  "message_state,userId)values (?,?,?,?,?)";
   /**
    * Where-clause that picks one receiver's row of one message; arguments are message id, receiver
    * user id, owner user id.
    */
   static final String UPDATE_MESSGAE_STATE = MESSAGEID+"=? and "+MESSAGERECEIVERUID+"=? and "+USERID+"=? ";
   /**
    * Alternative where-clause that updates every state row sharing a terminate id, whatever the
    * receiver.
    */
   static final String UPDATE_MESSGAE_STATE1 = MESSAGETID+"=? and "+USERID+"=? ";
   /**
    * Deletes all receivers' state rows for that message in one statement.
    */
   static final String DEL_MESSGAE_STATE = "delete from message_state_table where message_id = ?  and userId=? ";
   static final String DEL_MESSGAE_STATE_BY_UID = "delete from message_state_table where userId=? ";
   
   /**
    *  create index 
    */
  static final String CREATE_MESSAGESTATETABLE_INDEX="create index idx_id1 on message_state_table("+MESSAGEID+")";
  /**
   *  parent Table name
   */
  static final String DROP_PARENT_INFO_TABLE="drop table if exists parent_info_table";

  static final String PARENTINFOTABLE="parent_info_table";
  static final String CHILDID="child_id";
  static final String CHILDAVATAR="child_avatar";
  static final String CHILDAVATARURL="child_avatar_url";
  static final String CHILDBIRTHDAY="child_birthday";
  static final String CHILDINFOVISIBLE="child_info_visible";
  /**
   * Holds child details keyed by the contact_id column shared with contact_table; there is no key,
   * so several rows may belong to one contact.
   */
  static final String CREATE_PARENT_INFO_TABLE="create table if not exists parent_info_table("+
  CONTACTID+" integer, "+
  CHILDID+" integer, "+
  CHILDAVATAR+" text, "+
  CHILDAVATARURL+" text, "+
  CHILDNAME+" text, "+
  CHILDSEX+" integer, "+
  CHILDBIRTHDAY+" text, "+
  CHILDCLASSINFO+" text, "+
  CHILDINFOVISIBLE+" integer,"+
  USERID+" integer )";
  
  /**
   * Ten columns bound by position in the order written here, ending with userId.
   */
  static final String INSERT_PARENT_INFO = "insert into parent_info_table(contact_id,child_id,child_avatar,child_avatar_url,child_name,child_sex,"+
                           "child_birthday,child_class_info,child_info_visible,userId)values (?,?,?,?,?,?,?,?,?,?)";
  
  static final String GET_PARENT_INFO = "select * from parent_info_table where userId=? ";
  /**
   * Arguments are user id first and contact id second, the reverse of the order used by most
   * lookups here.
   */
  static final String GET_PARENT_INFO_BY_ID = "select * from parent_info_table where userId=?  and contact_id=? ";
  /**
   * Joins parent rows to contact rows on contact_id and on userId; arguments are contact id then
   * user id. Because it selects * from both tables, contact_id and userId each appear twice in the
   * result, so reading by column name needs care.
   */
  static final String FIND_A_PARENT = "select * from parent_info_table a , contact_table b where a."+CONTACTID+" = b."+CONTACTID+" and a."+CONTACTID+" = ? and a."+USERID+"=? and a."+USERID+"=b."+USERID;
 
  static final String DEL_A_PARENT_BY_ID =  "delete from parent_info_table where "+CONTACTID+"=? and userId=? ";
  static final String DEL_ALL_PARENT_BY_UID = "delete from parent_info_table where userId=? ";
  /**
   *  teacher Table name
   */
 static final String DROP_TEACHER_INFO_TABLE="drop table if exists teacher_info_table";
 static final String TEACHERINFOTABLE="teacher_info_table";
 static final String TEACHERHONOR="teacher_honor";
 static final String TEACHERCLASSINFO="teacher_class_info";
 static final String TEACHERINFOVISIBLE="teacher_info_visible";
 /**
  * Like the parent table, keyed only by the shared contact_id column and the owning account, with
  * no constraint.
  */
 static final String CREATE_TEACHER_INFO_TABLE="create table if not exists teacher_info_table("+
 CONTACTID+" integer, "+
 TEACHERHONOR+" text, "+
 TEACHERCLASSINFO+" text, "+
 TEACHERINFOVISIBLE+" integer,"+
 USERID+" integer )";
 
 static final String GET_TEACHER_INFO = "select * from teacher_info_table where userId=? ";
 /**
  * Arguments are user id first, then contact id.
  */
 static final String GET_TEACHER_INFO_BY_CONTACT_ID = "select * from teacher_info_table where userId=?  and contact_id=? ";
 static final String INSERT_TEACHER_INFO = "insert into teacher_info_table(contact_id,teacher_honor,teacher_class_info,"+
                                          "teacher_info_visible,userId)values (?,?,?,?,?)";  
 static final String DEL_A_TEACHER_BY_ID =  "delete from teacher_info_table where "+CONTACTID+"=? and userId=? ";
 static final String DEL_ALL_TEACHER_BY_UID = "delete from teacher_info_table where userId=? ";
 /**
  *  public account Table name
  */
static final String DROP_PUBACCOUNT_INFO_TABLE="drop table if exists pubaccount_info_table";
static final String PUBACCOUNTTABLE="pubaccount_info_table";
static final String PUBACCOUNTVISIBLE="pubaccount_info_visible";
/**
 * Stores one visibility flag per contact and account; no select string is defined for it here.
 */
static final String CREATE_PUBACCOUNT_INFO_TABLE="create table if not exists pubaccount_info_table("+
CONTACTID+" integer, "+
PUBACCOUNTVISIBLE+" integer, "+
USERID+" integer )";

static final String INSERT_PUBACCOUNT_INFO = "insert into pubaccount_info_table(contact_id,pubaccount_info_visible,userId)values (?,?,?)";
static final String DEL_ALL_PUBACCOUNT_BY_UID = "delete from pubaccount_info_table where userId=? ";
/**
 *  favorite_table
 */
static final String DROP_FAVORITE_TALBE="drop table if exists favorite_table";
static final String FAVORITETABLE="favorite_table";
static final String FAVORITEID="favorite_id";
static final String FAVORITENAME="favorite_name";
/**
 * The column is spelled favorite_prsete; every statement refers to it by that exact string.
 */
static final String FAVORITEPRESET="favorite_prsete";
static final String FAVORITEDETAILUPLOADACTION="favorite_detail_upload_action";

/**
 * No key, so favorite_id uniqueness per account is not enforced by the schema; GET_FAVORITE_BY_ID
 * and GET_FAVORITE_BY_NAME can both be used to check for an existing row.
 */
static final String CREATE_FAVORITE_TABLE="create table if not exists favorite_table ( "+
FAVORITEID+" integer, "+
FAVORITENAME+" text, "+
FAVORITEPRESET+" integer, "+
FAVORITEDETAILUPLOADACTION + " integer, " +
USERID+" integer )";

/**
 * Skips rows whose favorite_detail_upload_action is 3, so such rows stay in the table but are
 * hidden from this read.
 */
static final String GET_FAVORITE="select * from favorite_table where favorite_detail_upload_action<>3 and userId=? ";
/**
 * The opposite filter to GET_FAVORITE: rows whose action is 0 are skipped and every other value, 3
 * included, is returned.
 */
static final String GET_FAVORITE_SYN="select * from favorite_table where favorite_detail_upload_action<>0 and userId=? ";
/**
 * Also skips action 3, so a favorite in that state is not found by id even though its row exists.
 */
static final String GET_FAVORITE_BY_ID="select * from favorite_table where favorite_detail_upload_action <> 3 and favorite_id = ?  and userId=? ";
/**
 * Matches the name exactly, using the comparison rules SQLite applies to text.
 */
static final String GET_FAVORITE_BY_NAME="select * from favorite_table where favorite_detail_upload_action<>3 and favorite_name = ?  and userId=? ";
static final String INSERT_FAVORITE_INFO="insert into favorite_table(favorite_id,favorite_name,favorite_prsete," +
                                          "favorite_detail_upload_action,userId) values (?,?,?,?,?)";
/**
 * Where-clause only; arguments are favorite id then user id.
 */
static final String UPDATE_FAVORITE_WHERECLAUSE = FAVORITEID+" = ?  and "+USERID+"=? ";
/**
 * Removes the row outright, unlike reads that only hide rows by action value.
 */
static final String DEL_FAVORITE = "delete from favorite_table where favorite_id = ?  and userId=? ";
static final String DEL_FAVORITE_BY_UID = "delete from favorite_table where userId=? ";

/**
 *  favorite_msg_table
 */
static final String DROP_FAVORITE_MSG_TALBE="drop table if exists favorite_msg_table";
static final String FAVORITEMSGTABLE="favorite_msg_table";
static final String FAVORITEMSGID="favorite_msg_id";
static final String FAVORITEMSGUSERFLAG="favorite_msg_user_flag";
static final String FAVORITEMSGCONTACTID="favorite_msg_contact_id";
static final String FAVORITEMSGAVATAR="favorite_msg_avatar";
static final String FAVORITEMSGALIAS="favorite_msg_alias";  
static final String FAVORITEMSGCONTENTTYPE="favorite_msg_content_type";
static final String FAVORITEMSGCONTENTURL="favorite_msg_content_url"; 
static final String FAVORITEMSGCONTENT="favorite_msg_content";
static final String FAVORITEMSGAUDIOLEN="favorite_msg_audio_len";  
static final String FAVORITEMSGTIME="favorite_msg_time";
/**
 * The create string lists favorite_msg_content before favorite_msg_content_url; the insert below
 * follows the same order.
 */
static final String CREATE_FAVORITE_MSG_TABLE="create table if not exists favorite_msg_table ( " +
FAVORITEMSGID+" integer, "+ 
FAVORITEMSGUSERFLAG+" integer, "+
FAVORITEMSGCONTACTID+" integer, "+
FAVORITEMSGAVATAR+" text, "+    
FAVORITEMSGALIAS+" text, "+
FAVORITEMSGCONTENTTYPE+" integer, "+
FAVORITEMSGCONTENT+" text, "+
FAVORITEMSGAUDIOLEN+" integer, "+
FAVORITEMSGCONTENTURL+" text, "+
FAVORITEMSGTIME+" text,"+
USERID+" integer )";

static final String GET_FAVORITE_MSG="select * from favorite_msg_table where userId=? " ;
/**
 * Arguments: favorite message id, then user id.
 */
static final String GET_A_FAVORITE_MSG="select * from favorite_msg_table where favorite_msg_id = ?  and userId=? ";
static final String INSERT_FAVORITE_MSG_INFO="insert into favorite_msg_table(favorite_msg_id,favorite_msg_user_flag,favorite_msg_contact_id,"+
              "favorite_msg_avatar,favorite_msg_alias,favorite_msg_content_type,favorite_msg_content,favorite_msg_audio_len,"+
              "favorite_msg_content_url,favorite_msg_time,userId) values (?,?,?,?,?,?,?,?,?,?,?)";
static final String DEL_FAVORITE_MSG="delete from favorite_msg_table where favorite_msg_id = ?  and userId=? ";
static final String DEL_FAVORITE_MSG_BY_UID = "delete from favorite_msg_table where userId=? ";

/**
 *  favorite_detail_table
 */
static final String DROP_FAVORITE_DETAIL_TALBE="drop table if exists favorite_detail_table";
static final String FAVORITEDETAILTABLE="favorite_detail_table";

/**
 * Link table between a favorite and a favorite message, with its own upload action column of the
 * same name as the favorite table's.
 */
static final String CREATE_FAVORITE_DETAIL_TABLE="create table if not exists favorite_detail_table ( " +
FAVORITEID+" integer, "+ 
FAVORITEMSGID+" integer, "+
FAVORITEDETAILUPLOADACTION + " integer, " +
USERID+" integer )";

/**
 * Same filters as the favorite table reads: this one skips action 3 and the next one skips action
 * 0.
 */
static final String GET_FAVORITE_DETAIL="select * from favorite_detail_table where favorite_detail_upload_action<>3 and userId=? ";
static final String GET_FAVORITE_DETAIL_SYN="select * from favorite_detail_table where favorite_detail_upload_action<>0 and userId=? ";
static final String GET_A_FAVORITE_DETAIL = "select * from favorite_detail_table where favorite_id = ? and favorite_msg_id = ?  and userId=? ";
/**
 * Matches one exact action value, bound as the first argument, then the user id.
 */
static final String GET_UPLOAD_FAVORITE_DETAIL="select * from favorite_detail_table where favorite_detail_upload_action = ?  and userId=? ";
static final String INSERT_FAVORITE_DETAIL_INFO="insert into favorite_detail_table(favorite_id,favorite_msg_id,"+
      "favorite_detail_upload_action,userId) values (?,?,?,?)";

/**
 * Where-clause with three arguments: favorite id, favorite message id, user id.
 */
static final String UPDATE_FAVORITE_DETAIL_WHERECLAUSE="favorite_id = ? and "+FAVORITEMSGID+" =? and "+USERID+"=? ";
static final String DEL_FAVORITE_DETAIL="delete from favorite_detail_table where favorite_id = ? and favorite_msg_id = ?  and userId=? ";
/**
 * Drops every detail row of one favorite, whatever its message id.
 */
static final String DEL_FAVORITE_DETAIL_BY_ID="delete from favorite_detail_table where favorite_id = ? and userId=? ";
static final String DEL_FAVORITE_DETAIL_BY_UID="delete from favorite_detail_table where userId=? ";

/**
 * general info table
 */
static final String DROP_GENERAL_INFO_TABLE="drop table if exists general_info_table";
static final String GENERAL_INFO_TABLE="general_info_table";

static final String GENERAL_FILTER_MSG_FLAG="filter_msg_flag";
static final String GENERAL_TONE1_POS="tone1_pos";
static final String GENERAL_TONE1_NAME="tone1_name";
static final String GENERAL_TONE1_URI="tone1_uri";
static final String GENERAL_TONE2_POS="tone2_pos";
static final String GENERAL_TONE2_NAME="tone2_name";
static final String GENERAL_TONE2_URI="tone2_uri";
static final String GENERAL_ALL_DAY_REMIND_FLAG ="all_day_remind_flag";
static final String GENERAL_REMIND_START_TIME ="remind_start_time";
static final String GENERAL_REMIND_END_TIME ="remind_end_time";
static final String GENERAL_FONT_SIZE_POS="font_size_pos";
static final String GENERAL_FONT_NAME="font_name";

/**
 * userId is integer PRIMARY KEY here, so each account has at most one settings row; a second
 * insert for the same user fails on the key, and DEL_GENERAL_INFO_TABLE can clear the old row
 * first.
 */
static final String CREATE_GENERAL_INFO_TABLE="create table if not exists general_info_table(" +
							USERID+" integer PRIMARY KEY,"+ 
							GENERAL_FILTER_MSG_FLAG+" integer, "+
							GENERAL_TONE1_POS+" integer, "+
							GENERAL_TONE1_NAME+" text, "+
							GENERAL_TONE1_URI+" text, "+ 
							GENERAL_TONE2_POS+" integer, "+
							GENERAL_TONE2_NAME+" text, "+   
							GENERAL_TONE2_URI+" text, "+ 
							GENERAL_ALL_DAY_REMIND_FLAG+" integer, "+ 
							GENERAL_REMIND_START_TIME+" text, "+ 
							GENERAL_REMIND_END_TIME+" text, "+ 
							GENERAL_FONT_SIZE_POS+" integer, "+
							GENERAL_FONT_NAME+" text )"; 

/**
 * Thirteen columns bound by position, starting with userId, in the same order as the create
 * string.
 */
static final String INSERT_GENERAL_INFO_TABLE="insert into general_info_table(" +   
		USERID +", "+                                              
		GENERAL_FILTER_MSG_FLAG +", "+
		GENERAL_TONE1_POS +", "+
		GENERAL_TONE1_NAME +", "+
		GENERAL_TONE1_URI +", "+ 
		GENERAL_TONE2_POS +", "+
		GENERAL_TONE2_NAME +", "+							
		GENERAL_TONE2_URI +", "+
		GENERAL_ALL_DAY_REMIND_FLAG +", "+ 
		GENERAL_REMIND_START_TIME +", "+ 
		GENERAL_REMIND_END_TIME +", "+ 
		GENERAL_FONT_SIZE_POS +", "+
		GENERAL_FONT_NAME +") values(?,?,?,?,?,?,?,?,?,?,?,?,?)";

/**
 * Returns at most one row, because userId is the key.
 */
static final String SELECT_GENERAL_INFO_TABLE="select * from general_info_table where "+USERID +"=?";
static final String DEL_GENERAL_INFO_TABLE="delete from general_info_table where "+USERID +"=?";
/**
 * privacy info table
 */
static final String DROP_PRIVACY_INFO_TABLE="drop table if exists privacy_info_table";
static final String PRIVACY_INFO_TABLE="privacy_info_table";

static final String PRIVACY_ADD_ME_FLAG="add_me_flag";
static final String PRIVACY_SEARCH_ME_FLAG="search_me_flag";
static final String PRIVACY_LOOK_ME_FLAG="look_me_flag";

/**
 * One row per account, for the same key reason as the general settings table.
 */
static final String CREATE_PRIVACY_INFO_TABLE="create table if not exists privacy_info_table(" +
							USERID+" integer PRIMARY KEY,"+ 
							PRIVACY_ADD_ME_FLAG+" integer, "+
							PRIVACY_SEARCH_ME_FLAG+" integer, "+
							PRIVACY_LOOK_ME_FLAG+" integer )"; 

/**
 * Four values bound in order: user id and then the three flags.
 */
static final String INSERT_PRIVACY_INFO_TABLE="insert into privacy_info_table(" +   
		USERID +", "+                                               
		PRIVACY_ADD_ME_FLAG +", "+
		PRIVACY_SEARCH_ME_FLAG +", "+
		PRIVACY_LOOK_ME_FLAG +") values(?,?,?,?)";

static final String SELECT_PRIVACY_INFO_TABLE="select * from privacy_info_table where "+USERID +"=?";
static final String DEL_PRIVACY_INFO_TABLE="delete from privacy_info_table where "+USERID +"=?";
/**
 * tab url table
 */
static final String DROP_TAB_URL_INFO_TABLE="drop table if exists tab_url_info_table";
static final String TAB_URL_INFO_TABLE="tab_url_info_table";
static final String ROWID="row_id";
static final String URL_1="url_1";
static final String URL_2="url_2";
static final String URL_3="url_3";
static final String URL_4="url_4";

/**
 * The only column tied to a row is row_id; there is no userId, so the stored URLs are shared by
 * every account.
 */
static final String CREATE_TAB_URL_TABLE="create table if not exists tab_url_info_table(" +
									ROWID+" integer PRIMARY KEY, "+ 
									URL_1+" text, "+
									URL_2+" text, "+
									URL_3+" text, "+
									URL_4+" text )"; 
/**
 * Reads every row without a filter or order; a caller expecting one row should take the first.
 */
static final String SELECT_TAB_URL_INFO_TABLE="select * from tab_url_info_table";

/**
 * version info table
 */
static final String DROP_VERSION_INFO_TABLE="drop table if exists version_info_table";
static final String VERSION_INFO_TABLE="version_info_table";

static final String LAST_CANCEL_DATE_STR="last_cancel_date";
static final String MAC_ADDRESS_KEY="mac_address_key";

/**
 * Keyed by a text column, so each distinct key string has at most one row; no insert string is
 * defined for it here.
 */
static final String CREATE_VERSION_INFO_TABLE="create table if not exists version_info_table(" +
					 				MAC_ADDRESS_KEY+" text PRIMARY KEY, "+ 
					 				CANCEL_UPDATE_COUNT+ " integer ,"+
					 				LAST_CANCEL_DATE_STR+" text )";

/**
 * One argument, the key string; returns at most one row.
 */
static final String SELECT_VERSION_INFO_TABLE="select * from version_info_table where "+MAC_ADDRESS_KEY+"=?";

/**
 * recharge table
 */
static final String DROP_RECHARGE_TABLE="drop table if exists recharge_table";
static final String RECHARGE_TABLE="recharge_table";
static final String RECHARGE_EXPIRE_DATE="recharge_expire_date";

/**
 * One expiry value per account, enforced by userId being the primary key.
 */
static final String CREATE_RECHARGE_TABLE="create table if not exists recharge_table(" +
					 				USERID+" integer PRIMARY KEY, "+
					 				RECHARGE_EXPIRE_DATE+ " text )";

/**
 * Two values in order: user id, then the expiry text; inserting twice for one user fails on the
 * key.
 */
static final String INSERT_RECHARGE_TABLE="insert into recharge_table(" +
		USERID +", "+
		RECHARGE_EXPIRE_DATE +") values(?,?)";

static final String SELECT_RECHARGE_TABLE="select * from recharge_table where "+USERID +"=?";

/**
 * 新联系人提示表
 */
static final String NEW_CONTACT_NOTICE_TABLE="new_contact_notice_table";

static final String NEW_CONTACT_ID="new_contact_id";
/**
 * No key, so the same new contact id can be recorded more than once for an account;
 * SELECT_A_NEW_CONTACT_NOTICE can test for it.
 */
static final String CREATE_NEW_CONTACT_NOTICE_TABLE="create table if not exists new_contact_notice_table(" +
					 				USERID+" integer, "+
					 				NEW_CONTACT_ID+ " integer )"; 

static final String DROP_NEW_CONTACT_NOTICE_TABLE="drop table if exists new_contact_notice_table";

static final String SELECT_NEW_CONTACT_NOTICE_TABLE="select * from new_contact_notice_table where "+USERID +"=?";

/**
 * Arguments: user id, then new contact id.
 */
static final String SELECT_A_NEW_CONTACT_NOTICE="select * from new_contact_notice_table where "+USERID +"=? and "+ NEW_CONTACT_ID +" = ?";

/**
 * Clears every notice of one account at once.
 */
static final String CLEAR_NEW_CONTACT_NOTICE="delete from new_contact_notice_table where "+USERID +"=?";

/**
 * Where-clause with only the user id, so an update through it changes every notice row of that
 * account.
 */
static final String UPDATE_NEW_CONTACT_NOTICE_WHERECLAUSE=USERID +"=? ";

static final String INSERT_NEW_CONTACT_NOTICE="insert into new_contact_notice_table(" +   
	USERID +", "+                                               
	NEW_CONTACT_ID +") values(?,?)";


/**
 * teacher profile
 */
static final String TEACH_INFO_TABLE="teach_info_table";

static final String ACT_TEACHER_CLASSES="act_teacher_classes";
static final String ACT_COURSE_CLASSES="act_course_classes";
static final String ACT_SUBJECTS="act_subjects";
static final String ACT_SCHOOL="act_school";

/**
 * _id is INTEGER PRIMARY KEY AUTOINCREMENT, so the database assigns it and never reuses an id,
 * even after the row with the highest id is deleted. userId has no key here, so one account may
 * have several rows.
 */
static final String CREATE_TEACH_INFO_TABLE = "create table if not exists teach_info_table( "
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ USERID + " integer,"
			+ ACT_TEACHER_CLASSES + " text, "
			+ ACT_COURSE_CLASSES + " text, "
			+ ACT_SUBJECTS + " text, "
			+ ACT_SCHOOL + " text)";

/**
 * _id is left out and assigned by the database; five values bind in the listed order.
 */
static final String INSERT_TEACH_INFO="insert into teach_info_table(" +   
		USERID +", "+                                               
		ACT_TEACHER_CLASSES +", "+
		ACT_COURSE_CLASSES +", "+
		ACT_SUBJECTS +", "+
		ACT_SCHOOL +") values(?,?,?,?,?)";

/**
 * Can return several rows per account, since userId is not unique in this table.
 */
static final String SELECT_TEACH_INFO="select * from teach_info_table where "+USERID +"=?";
static final String DEL_TEACH_INFO="delete from teach_info_table where "+USERID +"=?";;
static final String DROP_TEACH_INFO_TABLE="drop table if exists teach_info_table";


/**
 * link message 属性消息 seqindex
 */
static final String MESSAGE_SYNC_SESSION_TABLE="message_sync_session_table";
static final String MESSAGE_SYNC_SESSION_INDEX="message_sync_session_index";
static final String MESSAGE_SYNC_SESSION_TYPE="message_sync_session_type";
static final String MESSAGE_SYNC_SESSION_KEY="message_sync_session_key";
static final String MESSAGE_SYNC_SESSION_TOPIC_ID="message_sync_session_topic_id";

/**
 * The text column message_sync_session_key is the declared primary key, and the other four columns
 * carry no constraint.
 */
static final String CREATE_MESSAGE_SYNC_SESSION_TABLE="create table if not exists message_sync_session_table(" +   
	USERID +" integer, "+	
	MESSAGE_SYNC_SESSION_INDEX +" integer, "+
	MESSAGE_SYNC_SESSION_TYPE +" integer, "+	
	MESSAGE_SYNC_SESSION_TOPIC_ID +" integer, "+
	MESSAGE_SYNC_SESSION_KEY +" text PRIMARY KEY )";

/**
 * Only four columns are listed, and the key column message_sync_session_key is not among them.
 */
static final String INSERT_MESSAGE_SYNC_SESSION_TABLE="insert into message_sync_session_table(" +   
	USERID +", "+	
	MESSAGE_SYNC_SESSION_INDEX +", "+
	MESSAGE_SYNC_SESSION_TYPE +", "+	
	MESSAGE_SYNC_SESSION_TOPIC_ID +") values(?,?,?,?)";

/**
 * Three arguments in order: user id, index, type.
 */
static final String SELECT_MESSAGE_SYNC_SESSION_TABLE_BY_INDEX_TYPE="select * from message_sync_session_table where "+USERID +"=? and "+MESSAGE_SYNC_SESSION_INDEX +"=? and "+MESSAGE_SYNC_SESSION_TYPE +"=?";

/**
 * Arguments: user id, then topic id.
 */
static final String SELECT_MESSAGE_SYNC_SESSION_TABLE_BY_TOPICID="select * from message_sync_session_table where "+USERID +"=? and "+MESSAGE_SYNC_SESSION_TOPIC_ID +"=?";

static final String SELECT_MESSAGE_SYNC_SESSION_TABLE_BY_USERID="select * from message_sync_session_table where "+USERID +"=?";

/**
 * Four arguments in order: user id, index, type, topic id; all four must match for a row to go.
 */
static final String DEL_MESSAGE_SYNC_SESSION_TABLE="delete from message_sync_session_table where "+USERID +"=? and "+MESSAGE_SYNC_SESSION_INDEX +"=? and "+MESSAGE_SYNC_SESSION_TYPE +"=? and "+MESSAGE_SYNC_SESSION_TOPIC_ID +"=?";

static final String DEL_MESSAGE_SYNC_SESSION_TABLE_BY_USERID="delete from message_sync_session_table where "+USERID +"=?";

static final String DROP_MESSAGE_SYNC_SESSION_TABLE="drop table if exists message_sync_session_table";
/**
 * 公告中通讯录 
 */
static final String NOTICE_CONTACT_SCHOOL_TABLE = "notice_contact_school_table"; 
static final String NOTICE_CONTACT_SCHOOL_ID = "school_id"; 
static final String NOTICE_CONTACT_SCHOOL_NANE = "school_name"; 
static final String NOTICE_CONTACT_CLASS_TABLE = "notice_contact_class_table";
static final String NOTICE_CONTACT_CLASS_ID = "class_id";
static final String NOTICE_CONTACT_CLASS_NANE = "class_name";
static final String NOTICE_CONTACT_CLASS_TYPE = "class_type";
static final String NOTICE_CONTACT_USER_INFO_TABLE = "notice_contact_user_info_table";
static final String NOTICE_CONTACT_USER_ID = "user_id";
static final String NOTICE_CONTACT_USER_NAME = "user_name";
static final String NOTICE_CONTACT_USER_ROLE = "role";
static final String NOTICE_CONTACT_USER_AVATAR = "avatar";

/**
 * school_id is integer PRIMARY KEY, so each school appears once and an insert with an existing id
 * fails.
 */
static final String CREATE_NOTICE_CONTACT_SCHOOL_TABLE="create table if not exists notice_contact_school_table(" +
		 NOTICE_CONTACT_SCHOOL_ID + " integer PRIMARY KEY, "+
		 NOTICE_CONTACT_SCHOOL_NANE + " text )";

/**
 * class_id is the key here, and school_id links each class to its school.
 */
static final String CREATE_NOTICE_CONTACT_CLASS_TABLE="create table if not exists notice_contact_class_table(" +
		NOTICE_CONTACT_CLASS_ID + " integer PRIMARY KEY, "+
		NOTICE_CONTACT_CLASS_NANE + " text, "+
		NOTICE_CONTACT_CLASS_TYPE + " integer, "+
		NOTICE_CONTACT_SCHOOL_ID + " integer )";

/**
 * No key: a user id can appear once per class, and more than once in one class as far as the
 * schema allows.
 */
static final String CREATE_NOTICE_CONTACT_USER_INFO_TABLE="create table if not exists notice_contact_user_info_table(" +
		NOTICE_CONTACT_USER_ID + " integer, "+
		NOTICE_CONTACT_USER_NAME + " text, "+
		NOTICE_CONTACT_USER_ROLE + " integer, "+
		NOTICE_CONTACT_CLASS_ID + " integer, "+
		NOTICE_CONTACT_USER_AVATAR + " text )";

static final String DROP_NOTICE_CONTACT_SCHOOL_TABLE="drop table if exists notice_contact_school_table";
static final String DROP_NOTICE_CONTACT_CLASS_TABLE="drop table if exists notice_contact_class_table";
static final String DROP_NOTICE_CONTACT_USER_INFO_TABLE="drop table if exists notice_contact_user_info_table";

/**
 * No WHERE clause, so this and the next two statements empty their whole table.
 */
static final String DEL_NOTICE_CONTACT_SCHOOL_TABLE="delete from notice_contact_school_table";
static final String DEL_NOTICE_CONTACT_CLASS_TABLE="delete from notice_contact_class_table";
static final String DEL_NOTICE_CONTACT_USER_INFO_TABLE="delete from notice_contact_user_info_table";

static final String INSERT_NOTICE_CONTACT_SCHOOL_TABLE="insert into notice_contact_school_table(" +   
		NOTICE_CONTACT_SCHOOL_ID +", "+                                               
		NOTICE_CONTACT_SCHOOL_NANE +") values(?,?)";

/**
 * The column list puts school_id before class_type, the reverse of the create order, so values
 * must bind as id, name, school id, type.
 */
static final String INSERT_NOTICE_CONTACT_CLASS="insert into notice_contact_class_table(" +   
		NOTICE_CONTACT_CLASS_ID +" ,"+                                               
		NOTICE_CONTACT_CLASS_NANE +", "+
		NOTICE_CONTACT_SCHOOL_ID +", "+
		NOTICE_CONTACT_CLASS_TYPE +") values(?,?,?,?)";

/**
 * Five values in order: user id, name, role, class id, avatar.
 */
static final String INSERT_NOTICE_CONTACT_USER_INFO="insert into notice_contact_user_info_table(" +   
		NOTICE_CONTACT_USER_ID +" ,"+                                               
		NOTICE_CONTACT_USER_NAME +", "+
		NOTICE_CONTACT_USER_ROLE +", "+
		NOTICE_CONTACT_CLASS_ID +", "+
		NOTICE_CONTACT_USER_AVATAR +") values(?,?,?,?,?)";

static final String SELECT_NOTICE_CONTACT_SCHOOL_TABLE="select * from notice_contact_school_table";

/**
 * Returns one school's classes, ordered by ascending class id.
 */
static final String SELECT_NOTICE_CONTACT_CLASS="select * from notice_contact_class_table where "+NOTICE_CONTACT_SCHOOL_ID +"=? " + " order by " + NOTICE_CONTACT_CLASS_ID + " asc";

/**
 * Returns one class's users, ordered by ascending user id.
 */
static final String SELECT_NOTICE_CONTACT_USER_INFO="select * from notice_contact_user_info_table where "+NOTICE_CONTACT_CLASS_ID +"=? " + " order by " + NOTICE_CONTACT_USER_ID + " asc";

/**
 * Joins users to their classes and keeps those whose class belongs to the bound school. school_id
 * and user_id are left unqualified; each exists in only one of the two tables, so SQLite resolves
 * them there. A user listed in two classes of the school appears once per class.
 */
static final String SELECT_NOTICE_CONTACT_USER_INFO_BY_SCHOOL="select u."+NOTICE_CONTACT_USER_ID+
													","+ "u."+NOTICE_CONTACT_USER_NAME+
													","+ "u."+NOTICE_CONTACT_USER_ROLE+
													","+ "u."+NOTICE_CONTACT_USER_AVATAR+
													","+ "c."+NOTICE_CONTACT_CLASS_ID+
													","+ "c."+NOTICE_CONTACT_CLASS_NANE+
													","+ "c."+NOTICE_CONTACT_CLASS_TYPE+
													" from "+NOTICE_CONTACT_USER_INFO_TABLE+" u ,"+ NOTICE_CONTACT_CLASS_TABLE + " c"+
													" where "+ "u."+NOTICE_CONTACT_CLASS_ID +"=c."+NOTICE_CONTACT_CLASS_ID+" and "+NOTICE_CONTACT_SCHOOL_ID +"=? "+
													" order by " + NOTICE_CONTACT_USER_ID + " asc";
/**
 * 论坛
 */
static final String FORUM_TABLE = "forum_table"; 
static final String FORUM_ID = "forum_id";
static final String FORUM_NAME = "forum_name"; 
static final String FORUM_LAST_SPEAKER_ID = "forum_last_speaker_id"; 
static final String FORUM_LAST_SPEAKER_NAME = "forum_last_speaker_name";
static final String FORUM_LAST_SPEAKER_URL = "forum_last_speaker_url";
static final String FORUM_LAST_CONTENT = "forum_last_content";
static final String FORUM_BACKGROUND = "forum_background";
static final String FORUM_BACKGROUND_LOCAL_PATH = "forum_background_local_path";
static final String FORUM_ROLE = "forum_role";

/**
 * forum_id is integer PRIMARY KEY, so one forum id can be stored only once in the whole table,
 * whichever userId it carries. The words integer KEY for userId form a multi-word type name that
 * SQLite gives integer affinity, with no key constraint.
 */
static final String CREATE_FORUM_TABLE="create table if not exists forum_table(" +
		USERID + " integer KEY,"+
		FORUM_ID + " integer PRIMARY KEY, "+
		FORUM_NAME + " text, "+
		FORUM_LAST_SPEAKER_ID + " integer, "+
		FORUM_LAST_SPEAKER_NAME + " text, "+
		FORUM_LAST_SPEAKER_URL + " text, "+
		FORUM_LAST_CONTENT + " text, "+
		FORUM_BACKGROUND + " text, "+
		FORUM_BACKGROUND_LOCAL_PATH + " text, "+
		FORUM_ROLE + " integer )";

static final String DROP_FORUM_TABLE="drop table if exists forum_table";

/**
 * Ten values bound in the listed order, starting with user id.
 */
static final String INSERT_FORUM_TABLE="insert into forum_table(" +   
		USERID +", "+                                               
		FORUM_ID +", "+
		FORUM_NAME +", "+
		FORUM_LAST_SPEAKER_ID +", "+
		FORUM_LAST_SPEAKER_NAME +", "+
		FORUM_LAST_SPEAKER_URL +", "+
		FORUM_LAST_CONTENT +", "+
		FORUM_BACKGROUND +", "+
		FORUM_BACKGROUND_LOCAL_PATH +", "+
		FORUM_ROLE +") values(?,?,?,?,?,?,?,?,?,?)";

/**
 * Returns one account's forums, sorted by ascending forum id.
 */
static final String SELECT_FORUM_TABLE="select * from forum_table where "+USERID+"=? order by "+ FORUM_ID +" asc";
static final String DEL_FORUM_TABLE="delete from forum_table where "+USERID+"=?";
/**
 * Arguments: user id, then forum id; at most one row matches, because forum_id is the key.
 */
static final String SELECT_FORUM_TABLE_BY_FORUM_ID="select * from forum_table where "+USERID+"=? and "+FORUM_ID+"=? order by "+ FORUM_ID +" asc";


/**
 * 论坛话题回复表
 */
static final String FORUM_COMMENT_TABLE = "forum_comment_table"; 
static final String FORUM_COMMENT_ID = "forum_comment_id";
static final String FORUM_TOPIC_ID = "forum_topic_id";
static final String FORUM_COMMENT_AUTHOR_ID = "forum_comment_author_id"; 
static final String FORUM_COMMENT_AUTHOR_NAME = "forum_comment_author_name";
static final String FORUM_COMMENT_REPLY_ID = "forum_comment_reply_id";
static final String FORUM_COMMENT_REPLY_NAME = "forum_comment_reply_name";
static final String FORUM_COMMENT_CONTENT = "forum_comment_content";
static final String FORUM_COMMENT_TIME = "forum_comment_time";

/**
 * forum_comment_id is integer PRIMARY KEY; inserts here supply it, so a repeated id fails on the
 * key.
 */
static final String CREATE_FORUM_COMMENT_TABLE="create table if not exists forum_comment_table(" +
		FORUM_COMMENT_ID + " integer PRIMARY KEY, "+
		FORUM_TOPIC_ID + " integer, "+
		FORUM_COMMENT_AUTHOR_ID + " integer, "+
		FORUM_COMMENT_AUTHOR_NAME + " text, "+
		FORUM_COMMENT_REPLY_ID + " integer, "+
		FORUM_COMMENT_REPLY_NAME + " text, "+
		FORUM_COMMENT_CONTENT + " text, "+
		FORUM_COMMENT_TIME + " text )";


static final String DROP_FORUM_COMMENT_TABLE="drop table if exists forum_comment_table";

static final String INSERT_FORUM_COMMENT_TABLE="insert into forum_comment_table(" +
		FORUM_COMMENT_ID +", "+
		FORUM_TOPIC_ID +", "+
		FORUM_COMMENT_AUTHOR_ID +", "+
		FORUM_COMMENT_AUTHOR_NAME +", "+
		FORUM_COMMENT_REPLY_ID +", "+
		FORUM_COMMENT_REPLY_NAME +", "+
		FORUM_COMMENT_CONTENT +", "+
		FORUM_COMMENT_TIME +") values(?,?,?,?,?,?,?,?)";

/**
 * Returns a topic's comments, oldest id first. The strings join with no space between ? and order;
 * SQLite's tokenizer still splits the placeholder from the keyword, so the statement parses.
 */
static final String SELECT_FORUM_COMMENT_TABLE_BY_TOPIC_ID="select * from forum_comment_table where "+
		FORUM_TOPIC_ID+"=?"+
		"order by "+ 	FORUM_COMMENT_ID +" asc ";


static final String SELECT_FORUM_COMMENT_TABLE_BY_COMMENT_ID="select * from forum_comment_table where "+FORUM_COMMENT_ID +"=?";

/**
 * Removes every comment of one topic; this table has no userId, so the delete applies across
 * accounts.
 */
static final String DEL_FORUM_COMMENT_BY_TOPIC_ID="delete from forum_comment_table where "+FORUM_TOPIC_ID +"=?";
static final String DEL_FORUM_COMMENT_BY_COMMENT_ID="delete from forum_comment_table where "+FORUM_COMMENT_ID +"=?";


/**
 * 论坛话题图片表
 */
static final String FORUM_IMAGE_TABLE = "forum_image_table";
static final String FORUM_IMAGE_ID = "forum_image_id";
static final String FORUM_IMAGE_URL = "forum_image_url";
static final String FORUM_IMAGE_PATH = "forum_image_path";
static final String FORUM_IMAGE_THUMB_URL = "forum_image_thumb_url";
static final String FORUM_IMAGE_THUMB_PATH = "forum_image_thumb_path";

/**
 * forum_image_id is integer PRIMARY KEY, so it is the row id and is filled in by the database when
 * left out.
 */
static final String CREATE_FORUM_IMAGE_TABLE="create table if not exists forum_image_table(" +
	FORUM_IMAGE_ID + " integer PRIMARY KEY, "+
	FORUM_TOPIC_ID + " integer, "+
	FORUM_IMAGE_URL + " text, "+
	FORUM_IMAGE_PATH + " text, "+
	FORUM_IMAGE_THUMB_URL + " text, "+
	FORUM_IMAGE_THUMB_PATH + " text )";

static final String DROP_FORUM_IMAGE_TABLE="drop table if exists forum_image_table";

/**
 * forum_image_id is not listed, so each inserted image gets a database-assigned id.
 */
static final String INSERT_FORUM_IMAGE_TABLE="insert into forum_image_table(" +
	FORUM_TOPIC_ID +", "+
	FORUM_IMAGE_URL +", "+
	FORUM_IMAGE_PATH +", "+
	FORUM_IMAGE_THUMB_URL +", "+
	FORUM_IMAGE_THUMB_PATH +") values(?,?,?,?,?)";

/**
 * Returns a topic's images in ascending image id order, which for database-assigned ids is the
 * order they were inserted.
 */
static final String SELECT_FORUM_IMAGE_BY_TOPIC_ID="select * from forum_image_table where "+
		FORUM_TOPIC_ID+"=?"+
		"order by "+ 	FORUM_IMAGE_ID +" asc ";


static final String SELECT_FORUM_IMAGE_BY_IMAGE_ID="select * from forum_image_table where "+FORUM_IMAGE_ID +"=?";

static final String DEL_FORUM_IMAGE_BY_TOPIC_ID="delete from forum_image_table where "+FORUM_TOPIC_ID +"=?";

static final String DEL_FORUM_IMAGE_BY_IMAGE_ID="delete from forum_image_table where "+FORUM_IMAGE_ID +"=?";


/**
 * 论坛话题表
 */
static final String FORUM_TOPIC_TABLE = "forum_topic_table";
static final String FORUM_TOPIC_AUTHOR_ID = "forum_topic_author_id"; 
static final String FORUM_TOPIC_AUTHOR_NAME = "forum_topic_author_name"; 
static final String FORUM_TOPIC_AUTHOR_URL = "forum_topic_author_url";
static final String FORUM_TOPIC_CONTENT = "forum_topic_content";
static final String FORUM_TOPIC_IMGCOUNT = "forum_topic_imgCount";
static final String FORUM_TOPIC_TIME = "forum_topic_time";
static final String FORUM_TOPIC_TYPE = "forum_topic_type";
static final String FORUM_TOPIC_SHARE_TITLE = "forum_topic_share_title";
static final String FORUM_TOPIC_SHARE_IMAGE_URL = "forum_topic_share_image_url";
static final String FORUM_TOPIC_SHARE_DESC = "forum_topic_share_desc";
static final String FORUM_TOPIC_SHARE_PAGE_URL = "forum_topic_share_page_url";


/**
 * forum_topic_id is the key; forum_id ties each topic to a forum_table row, which is what the
 * joined queries below rely on.
 */
static final String CREATE_FORUM_TOPIC_TABLE="create table if not exists forum_topic_table(" +
	FORUM_TOPIC_ID + " integer PRIMARY KEY, "+
	FORUM_ID + " integer, "+
	FORUM_TOPIC_AUTHOR_ID + " integer, "+
	FORUM_TOPIC_AUTHOR_NAME + " text, "+
	FORUM_TOPIC_AUTHOR_URL + " text, "+
	FORUM_TOPIC_CONTENT + " text, "+
	FORUM_TOPIC_IMGCOUNT + " integer, "+
	FORUM_TOPIC_TIME + " text, "+
	FORUM_TOPIC_TYPE + " integer, "+
	FORUM_TOPIC_SHARE_TITLE + " text, "+
	FORUM_TOPIC_SHARE_IMAGE_URL + " text, "+
	FORUM_TOPIC_SHARE_DESC + " text, "+
	FORUM_TOPIC_SHARE_PAGE_URL + " text )";

static final String DROP_FORUM_TOPIC_TABLE="drop table if exists forum_topic_table";

/**
 * Newest topics of a forum first; the second argument is the row count. Binding 20 returns the 20
 * highest topic ids of that forum.
 */
static final String SELECT_FORUM_TOPIC_BY_FORUM_ID="select * from forum_topic_table where "+
		FORUM_ID+"=?"+
		" order by " +FORUM_TOPIC_ID +" desc limit 0 , ?";

/**
 * Same paging as above, but filtered by author across all forums in the table, with no
 * owner-account check.
 */
static final String SELECT_FORUM_TOPIC_BY_AUTHOR_ID="select * from forum_topic_table where "+
	FORUM_TOPIC_AUTHOR_ID+"=?"+
	" order by " +FORUM_TOPIC_ID +" desc limit 0 , ?";
/**
 * Arguments: author id, user id, row count. The join keeps only topics in forums listed for that
 * account in forum_table.
 */
static final String SELECT_FORUM_TOPIC_BY_AUTHOR_ID_NEW = "select a.* from forum_topic_table a , forum_table b  where a."+FORUM_TOPIC_AUTHOR_ID+"=?" + " and "+" b."+USERID+"=?"+ " and "+" a."+FORUM_ID+"= b."+FORUM_ID+" order by " +" a."+FORUM_TOPIC_ID +" desc limit 0 , ?";

static final String SELECT_FORUM_TOPIC_BY_TOPIC_ID="select * from forum_topic_table where "+
		FORUM_TOPIC_ID+"=?";
/**
 * Pages backwards by id: arguments are forum id, the smallest id already shown, and the count. If
 * the last page ended at id 105 and the count is 10, the result is the 10 highest ids below 105.
 */
static final String SELECT_FORUM_TOPIC_BY_LESSER_TOPIC_ID="select * from forum_topic_table where "+
FORUM_ID+"=? and " + FORUM_TOPIC_ID + "<?" +" order by " +FORUM_TOPIC_ID +" desc limit 0 , ?";

/**
 * Backward paging by author, without the account check of the variant that follows.
 */
static final String SELECT_FORUM_TOPIC_BY_LESSER_ON_AUTHOR_ID="select * from forum_topic_table where "+
FORUM_TOPIC_AUTHOR_ID+"=? and "  + FORUM_TOPIC_ID + "<?" +" order by " +FORUM_TOPIC_ID +" desc limit 0 , ?";
/**
 * Arguments: author id, user id, boundary topic id, count; combines the account join with the
 * backward id paging.
 */
static final String SELECT_FORUM_TOPIC_BY_LESSER_ON_AUTHOR_ID_NEW="select a.* from forum_topic_table a , forum_table b  where a."+
FORUM_TOPIC_AUTHOR_ID+"=? and "+" b."+USERID+"=?"+ " and "+" a."+FORUM_ID+"=b."+FORUM_ID+" and "+"a."+ FORUM_TOPIC_ID + "<?" +" order by a." +FORUM_TOPIC_ID +" desc limit 0 , ?";

/**
 * Returns ids above the bound, still sorted descending with the row limit applied. With ids 101 to
 * 150 above a bound of 100 and a count of 10, the rows are 141 to 150, not 101 to 110.
 */
static final String SELECT_FORUM_TOPIC_BY_GREATER_TOPIC_ID="select * from forum_topic_table where "+
FORUM_ID+"=? and "+ FORUM_TOPIC_ID+">?"+" order by " +FORUM_TOPIC_ID +" desc limit 0 , ?";

/**
 * Returns the matching topic ids rather than a number; the caller takes the count from how many
 * rows come back.
 */
static final String SELECT_TOPIC_COUNT_BY_CONTACT_ID = "select "+FORUM_TOPIC_ID+" from forum_topic_table a , forum_table b "+" where a."+FORUM_TOPIC_AUTHOR_ID+"=? "+" and "+"b."+USERID+"=?"+ " and "+" a."+FORUM_ID+"=b."+FORUM_ID;

/**
 * Has no limit, so every matching id comes back; the first row holds the largest topic id of that
 * forum for the account. Arguments: user id, then forum id.
 */
static final String SELECT_MAX_TOPIC_ID_BY_FORUM="select b."+FORUM_TOPIC_ID + " from forum_table a, forum_topic_table b "+" where a."+USERID+"=?" + " and "+" a."+FORUM_ID+"=b."+FORUM_ID+" and "+" a."+FORUM_ID+"=?  order by b."+FORUM_TOPIC_ID +" desc ";

/**
 * Largest id first for one author, across every forum stored here.
 */
static final String SELECT_MAX_TOPIC_ID_FOR_PERSON="select " +FORUM_TOPIC_ID + " from forum_topic_table where "+FORUM_TOPIC_AUTHOR_ID +"=?  order by "+FORUM_TOPIC_ID +" desc ";
/**
 * Largest topic id across all forums of one account, again as the first row of an unlimited
 * result.
 */
static final String SELECT_MAX_TOPIC_ID="select b."+FORUM_TOPIC_ID + " from forum_table a, forum_topic_table b "+" where a."+USERID+"=?" + " and "+" a."+FORUM_ID+"=b."+FORUM_ID+" order by b."+FORUM_TOPIC_ID +" desc ";


/**
 * Deletes every topic of the forum; this table has no userId, so it is not limited to one account.
 */
static final String DEL_FORUM_TOPIC_BY_FORUM_ID="delete from forum_topic_table where "+FORUM_ID +"=?";

static final String DEL_FORUM_TOPIC_BY_TOPIC_ID="delete from forum_topic_table where "+FORUM_TOPIC_ID +"=?";

/**
 * The subquery gathers the account's forum ids from forum_table, and every topic in those forums
 * is deleted.
 */
static final String DEL_FORUM_TOPIC_BY_UID="delete from forum_topic_table where "+FORUM_ID+" in (select "+FORUM_ID+" from forum_table where "+USERID+"=?)";


/**
 * 论坛话题发表人信息表 
 */
static final String FORUM_SPEAKER_TABLE = "forum_speaker_table"; 
static final String FORUM_SPEAKER_ID = "forum_speaker_id";
static final String FORUM_SPEAKER_NAME = "forum_speaker_name";
static final String FORUM_SPEAKER_AVATAR_URL = "forum_speaker_avatar_url";
static final String FORUM_SPEAKER_AVATAR_PATH = "forum_speaker_avatar_path";

/**
 * One row per speaker id; inserting an existing id fails on the key.
 */
static final String CREATE_FORUM_SPEAKER_TABLE="create table if not exists forum_speaker_table(" +
FORUM_SPEAKER_ID + " integer PRIMARY KEY, "+
FORUM_SPEAKER_NAME + " text, "+
FORUM_SPEAKER_AVATAR_URL + " text, "+
FORUM_SPEAKER_AVATAR_PATH + " text )";

static final String DROP_FORUM_SPEAKER_TABLE="drop table if exists forum_speaker_table";

static final String INSERT_FORUM_SPEAKER_TABLE="insert into forum_speaker_table(" +
FORUM_SPEAKER_ID +", "+
FORUM_SPEAKER_NAME +", "+
FORUM_SPEAKER_AVATAR_URL +", "+
FORUM_SPEAKER_AVATAR_PATH +") values(?,?,?,?)";

static final String SELECT_FORUM_SPEAKER_TABLE="select * from forum_speaker_table where "+
		FORUM_SPEAKER_ID+"=?";

/**
 * Returns every stored speaker, with no filter or order.
 */
static final String SELECT_FORUM_SPEAKER_ALL_DATA = "select * from forum_speaker_table";

static final String DEL_FORUM_SPEAKER_TABLE="delete from forum_speaker_table where "+FORUM_SPEAKER_ID +"=?";

/**
 * 论坛背景发表人信息表 
 */
static final String FORUM_SPEAKER_INFO_TABLE = "forum_speaker_info_table"; 
static final String FORUM_SPEAKER_INFO_ID = "forum_speaker_info_id";
static final String FORUM_SPEAKER_INFO_NAME = "forum_speaker_info_name";
static final String FORUM_SPEAKER_INFO_AVATAR_URL = "forum_speaker_info_avatar_url";
static final String FORUM_SPEAKER_INFO_AVATAR_PATH = "forum_speaker_info_avatar_path";
static final String FORUM_SPEAKER_INFO_BACKGROUND_URL = "forum_speaker_info_background_url";
static final String FORUM_SPEAKER_INFO_BACKGROUND_PATH = "forum_speaker_info_background_path";
static final String FORUM_SPEAKER_INFO_IS_CHANGED_BG = "forum_speaker_info_is_changed_bg";

/**
 * One row per speaker id, with background fields beside the avatar fields; the last column is an
 * integer flag.
 */
static final String CREATE_FORUM_SPEAKER_INFO_TABLE="create table if not exists forum_speaker_info_table(" +
FORUM_SPEAKER_INFO_ID + " integer PRIMARY KEY, "+
FORUM_SPEAKER_INFO_NAME + " text, "+
FORUM_SPEAKER_INFO_AVATAR_URL + " text, "+
FORUM_SPEAKER_INFO_AVATAR_PATH + " text, "+
FORUM_SPEAKER_INFO_BACKGROUND_URL + " text, "+
FORUM_SPEAKER_INFO_BACKGROUND_PATH + " text, "+
FORUM_SPEAKER_INFO_IS_CHANGED_BG + " integer )";

static final String DROP_FORUM_SPEAKER_INFO_TABLE="drop table if exists forum_speaker_info_table";

/**
 * Seven values in the listed order, ending with the integer flag.
 */
static final String INSERT_FORUM_SPEAKER_INFO_TABLE="insert into forum_speaker_info_table(" +
FORUM_SPEAKER_INFO_ID +", "+
FORUM_SPEAKER_INFO_NAME +", "+
FORUM_SPEAKER_INFO_AVATAR_URL +", "+
FORUM_SPEAKER_INFO_AVATAR_PATH +", "+
FORUM_SPEAKER_INFO_BACKGROUND_URL +", "+
FORUM_SPEAKER_INFO_BACKGROUND_PATH +", "+
FORUM_SPEAKER_INFO_IS_CHANGED_BG +") values(?,?,?,?,?,?,?)";

static final String SELECT_FORUM_SPEAKER_INFO_TABLE="select * from forum_speaker_info_table where "+
		FORUM_SPEAKER_INFO_ID+"=?";
static final String SELECT_FORUM_SPEAKER_INFO_ALL_DATA = "select * from forum_speaker_info_table";

static final String DEL_FORUM_SPEAKER_INFO_TABLE="delete from forum_speaker_info_table where "+FORUM_SPEAKER_INFO_ID +"=?";

/** 
 * 论坛 topic 动态消息 表
 */
static final String FORUM_NOTICE_TOPIC_TABLE = "forum_notice_topic_table";
static final String FORUM_NOTICE_TOPIC_ID = "forum_notice_topic_id";
static final String FORUM_NOTICE_TOPIC_ISREAD = "forum_notice_topic_isread";

/**
 * forum_notice_topic_id is the integer PRIMARY KEY, so a topic id is stored once across all
 * accounts; userId and forum_id are declared with integer KEY type names, which carry no
 * constraint.
 */
static final String CREATE_FORUM_NOTICE_TOPIC_TABLE="create table if not exists forum_notice_topic_table(" +
	USERID+" integer KEY, "+
	FORUM_ID+" integer KEY, "+
	FORUM_NOTICE_TOPIC_ID + " integer PRIMARY KEY, "+
	FORUM_NOTICE_TOPIC_ISREAD + " integer )";

static final String DROP_FORUM_NOTICE_TOPIC_TABLE="drop table if exists forum_notice_topic_table";

/**
 * Three arguments in order: read-state value, user id, forum id.
 */
static final String SELECT_FORUM_NOTICE_TOPIC_TABLE="select * from forum_notice_topic_table where "+
FORUM_NOTICE_TOPIC_ISREAD+"=?"+" and "+
USERID+"=?"+" and "+
FORUM_ID+ "=? ";

/**
 * Same filter without the forum, covering every forum of the account.
 */
static final String SELECT_FORUM_NOTICE_TOPIC_TABLE_ALL="select * from forum_notice_topic_table where "+
FORUM_NOTICE_TOPIC_ISREAD+"=?"+" and "+
USERID+"=?";

/**
 * Matches every forum except the bound one; arguments are read-state value, user id, excluded
 * forum id.
 */
static final String SELECT_FORUM_NOTICE_TOPIC_TABLE_ALL_OTHER_FORUM="select * from forum_notice_topic_table where "+
FORUM_NOTICE_TOPIC_ISREAD+"=?"+" and "+
USERID+"=?"+" and "+
FORUM_ID+ "<>? ";


/**
 * Arguments: topic id, then user id.
 */
static final String DEL_FORUM_NOTICE_TOPIC_BY_TOPIC_ID="delete from forum_notice_topic_table where "+FORUM_NOTICE_TOPIC_ID +"=? and "+USERID+"=?";

/**
 * 论坛回复信息动态表
 */
static final String FORUM_NOTICE_COMMENT_TABLE = "forum_notice_comment_table";
static final String FORUM_NOTICE_COMMENT_ID = "forum_notice_comment_id";
static final String FORUM_NOTICE_COMMENT_AUTHOR_ID = "forum_notice_comment_author_id";
static final String FORUM_NOTICE_COMMENT_AUTHOR_NAME = "forum_notice_comment_author_name";
static final String FORUM_NOTICE_COMMENT_REPLY_ID = "forum_notice_comment_reply_id";
static final String FORUM_NOTICE_COMMENT_REPLY_NAME = "forum_notice_comment_reply_name";
static final String FORUM_NOTICE_COMMENT_CONTENT = "forum_notice_comment_content";
static final String FORUM_NOTICE_COMMENT_TIME = "forum_notice_comment_time";
static final String FORUM_NOTICE_COMMENT_ISREAD = "forum_notice_comment_isread";
static final String FORUM_NOTICE_COMMENT_AVATAR = "forum_notice_comment_avatar";
static final String FORUM_NOTICE_COMMENT_REPLY_COMMENT_ID = "forum_notice_comment_reply_comment_id";
static final String FORUM_NOTICE_COMMENT_TOPIC_CONTENT_TYPE = "forum_notice_comment_topic_content_type";
static final String FORUM_NOTICE_COMMENT_TOPIC_CONTENT = "forum_notice_comment_topic_content";

/**
 * forum_notice_comment_isread is declared text, unlike the integer read flag of the topic notice
 * table, so values compared with it go through text affinity.
 */
static final String CREATE_FORUM_NOTICE_COMMENT_TABLE="create table if not exists forum_notice_comment_table(" +
		 FORUM_NOTICE_COMMENT_ID + " integer PRIMARY KEY, "+
		 FORUM_TOPIC_ID + " integer, "+
		 FORUM_NOTICE_COMMENT_AUTHOR_ID + " integer, "+
		 FORUM_NOTICE_COMMENT_AUTHOR_NAME + " text, "+
		 FORUM_NOTICE_COMMENT_REPLY_ID + " integer, "+
		 FORUM_NOTICE_COMMENT_REPLY_NAME + " text, "+
		 FORUM_NOTICE_COMMENT_CONTENT + " text, "+
		 FORUM_NOTICE_COMMENT_TIME + " text, "+
		 FORUM_NOTICE_COMMENT_ISREAD + " text, "+
		 FORUM_NOTICE_COMMENT_AVATAR + " text, "+
		 FORUM_NOTICE_COMMENT_REPLY_COMMENT_ID + " integer, "+
		 USERID + " integer, "+
		 FORUM_ID + " integer, "+
		 FORUM_NOTICE_COMMENT_TOPIC_CONTENT_TYPE + " integer, "+
		 FORUM_NOTICE_COMMENT_TOPIC_CONTENT + " text )";

static final String DROP_FORUM_NOTICE_COMMENT_TABLE="drop table if exists forum_notice_comment_table";

/**
 * Fifteen values bound in the listed order, matching the create string.
 */
static final String INSERT_FORUM_NOTICE_COMMENT_TABLE="insert into forum_notice_comment_table(" +
		FORUM_NOTICE_COMMENT_ID +", "+
		FORUM_TOPIC_ID +", "+
		FORUM_NOTICE_COMMENT_AUTHOR_ID +", "+
		FORUM_NOTICE_COMMENT_AUTHOR_NAME +", "+
		FORUM_NOTICE_COMMENT_REPLY_ID +", "+
		FORUM_NOTICE_COMMENT_REPLY_NAME +", "+
		FORUM_NOTICE_COMMENT_CONTENT +", "+
		FORUM_NOTICE_COMMENT_TIME +", "+
		FORUM_NOTICE_COMMENT_ISREAD +", "+
		FORUM_NOTICE_COMMENT_AVATAR +", "+
		FORUM_NOTICE_COMMENT_REPLY_COMMENT_ID +", "+
		USERID +", "+
		FORUM_ID +", "+
		FORUM_NOTICE_COMMENT_TOPIC_CONTENT_TYPE +", "+
		FORUM_NOTICE_COMMENT_TOPIC_CONTENT +") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

/**
 * Arguments: read-state value, user id, forum id; newest comment ids first with no row limit.
 */
static final String SELECT_FORUM_NOTICE_COMMENT_TABLE="select * from forum_notice_comment_table where "+
		FORUM_NOTICE_COMMENT_ISREAD+"=?"+
		" and "+USERID+"=?"+
		" and "+FORUM_ID+"=? "+
		" order by "+ FORUM_NOTICE_COMMENT_ID +" desc ";


/**
 * Same filter across all forums of the account, newest first, without a row limit.
 */
static final String SELECT_FORUM_NOTICE_COMMENT_TABLE_ALL="select * from forum_notice_comment_table where "+
FORUM_NOTICE_COMMENT_ISREAD+"=?"+
" and "+USERID+"=?"+
" order by "+ FORUM_NOTICE_COMMENT_ID +" desc ";

/**
 * Its text is identical to the statement above, so both return the same rows for the same
 * arguments.
 */
static final String SELECT_FORUM_NOTICE_COMMENT_TABLE_ALL_UNREAD = "select * from forum_notice_comment_table where " +
FORUM_NOTICE_COMMENT_ISREAD+"=?"+
" and "+USERID+"=?"+
" order by "+ FORUM_NOTICE_COMMENT_ID +" desc ";


/**
 * No read-state filter: returns every notice comment of the account, newest first.
 */
static final String SELECT_FORUM_NOTICE_COMMENT_TABLE_1="select * from forum_notice_comment_table where "+
					USERID+"=?"+
					" order by "+ FORUM_NOTICE_COMMENT_ID +" desc ";

/**
 * Like the one above, limited to one forum; arguments are user id then forum id.
 */
static final String SELECT_FORUM_NOTICE_COMMENT_TABLE_2="select * from forum_notice_comment_table where "+
USERID+"=?"+
" and "+FORUM_ID+"=? "+
" order by "+ FORUM_NOTICE_COMMENT_ID +" desc ";

/**
 * Every forum but the bound one; arguments are read-state value, user id, excluded forum id.
 */
static final String SELECT_FORUM_NOTICE_COMMENT_TABLE_IN_OTHER_FORUMS="select * from forum_notice_comment_table where "+
FORUM_NOTICE_COMMENT_ISREAD+"=?"+
" and "+USERID+"=?"+
" and "+FORUM_ID+"<>? "+
" order by "+ FORUM_NOTICE_COMMENT_ID +" desc ";


/**
 * Backward paging in pages of 10: arguments are read-state value, user id, forum id and the
 * smallest comment id already shown. After a page ending at id 60, binding 60 returns the next 10
 * ids below it.
 */
static final String SELECT_FORUM_NOTICE_COMMENT_TABLE_MORE_DATA="select * from forum_notice_comment_table where "+
FORUM_NOTICE_COMMENT_ISREAD+"=?"+
" and "+USERID+"=?"+
" and "+FORUM_ID+"=? and "+ FORUM_NOTICE_COMMENT_ID +" < ?"+" order by "+ FORUM_NOTICE_COMMENT_ID +" desc limit 0 , 10";

/**
 * First page for the paging above: the 10 highest comment ids of the forum, with no id bound.
 */
static final String SELECT_FORUM_NOTICE_COMMENT_TABLE_MORE_DATA_2="select * from forum_notice_comment_table where "+
FORUM_NOTICE_COMMENT_ISREAD+"=?"+
" and "+USERID+"=?"+
" and "+FORUM_ID+"=?"+" order by "+ FORUM_NOTICE_COMMENT_ID +" desc limit 0 , 10";


/**
 * Backward paging across all forums: arguments are read-state value, user id and the boundary
 * comment id, in pages of 10.
 */
static final String SELECT_FORUM_NOTICE_COMMENT_TABLE_MORE_DATA_ALL_FORUM="select * from forum_notice_comment_table where "+
FORUM_NOTICE_COMMENT_ISREAD+"=?"+
" and "+USERID+"=?"+
" and "+ FORUM_NOTICE_COMMENT_ID +" < ?"+" order by "+ FORUM_NOTICE_COMMENT_ID +" desc limit 0 , 10";

/**
 * Looks up by the comment id alone, whatever the account.
 */
static final String SELECT_FORUM_NOTICE_COMMENT_TABLE_BY_COMMENT_ID="select * from forum_notice_comment_table where "+FORUM_NOTICE_COMMENT_ID +"=?";

/**
 * Oldest comment id first for one topic, across all accounts, since no user id is bound.
 */
static final String SELECT_FORUM_NOTICE_COMMENT_TABLE_BY_TOPIC_ID="select * from forum_notice_comment_table where "+
		FORUM_TOPIC_ID+"=?"+
		"order by "+ 	FORUM_NOTICE_COMMENT_ID +" asc ";

/**
 * Arguments: topic id, then user id; only that account's rows for the topic are removed.
 */
static final String DEL_FORUM_NOTICE_COMMENT_BY_TOPIC_ID="delete from forum_notice_comment_table where "+FORUM_TOPIC_ID +"=? and "+USERID+"=?";
static final String DEL_FORUM_NOTICE_COMMENT_BY_COMMENT_ID="delete from forum_notice_comment_table where "+FORUM_NOTICE_COMMENT_ID +"=? and "+USERID+"=?";

/**
 * Clears every notice comment of one account, across all forums.
 */
static final String DEL_ALL_FORUM_NOTICE_COMMENT="delete from forum_notice_comment_table where "+USERID+"=?";
/**
 * Arguments: user id, then forum id.
 */
static final String DEL_ALL_FORUM_NOTICE_COMMENT_BY_FORUMID="delete from forum_notice_comment_table where "+USERID+"=? and "+FORUM_ID+"=? ";

}
