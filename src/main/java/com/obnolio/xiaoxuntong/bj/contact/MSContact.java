/*
 * Keeps the signed-in user's contact book in two places: per-user database tables, and vectors
 * plus id-keyed maps on a lazily created singleton. The book holds teacher, parent and
 * official-account contacts, school classes, groups and their member links. loadContact rebuilds
 * the in-memory side from the tables. modifyParentContact and modifyTeacherContact write a server
 * protocol object into the tables inside one transaction; the 2Cache variants write the same rows
 * and then mirror each one into the in-memory objects. checkModifyContact and
 * delUnnecessaryContact prune what the protocol no longer lists, deleting rows, dropping objects
 * and removing the matching message topics through MessageManager. Every statement is filtered by
 * the user id from UserManager, and the static database handle is first set by loadContact, which
 * the constructor runs, so getContact must have been called before any sync or prune method.
 */
package com.obnolio.xiaoxuntong.bj.contact;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.obnolio.microschool.protocol.ContactParentProtocol;
import com.obnolio.microschool.protocol.ContactTeacherProtocol;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.db.SQL_DEF;
import com.obnolio.xiaoxuntong.bj.message.ContactManager;
import com.obnolio.xiaoxuntong.bj.message.MSMessage;
import com.obnolio.xiaoxuntong.bj.message.MessageManager;
import com.obnolio.xiaoxuntong.bj.message.Topic;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.Util;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The collections below are package-visible fields that the getters hand out live, so a caller
 * that edits a returned vector changes this shared state directly. After loadContact, each contact
 * object sits in at most one of mContacts, mNewContacts and mOfficalAccounts, while preset
 * teachers and parents also sit in mTeachers or mParents.
 */
public class MSContact implements SQL_DEF {
	/**
	 * The single shared instance. getContact creates it on first use and resetMSContact sets it
	 * back to null, so the next getContact builds a fresh object and reloads from the database.
	 */
	static MSContact instance;
	/**
	 * Static handle shared by all methods. loadContact, clearNewContactRequest and clearNewContact
	 * refresh it from MSsqlite; the sync, prune and cache methods use whatever was stored last.
	 * clearContactData takes its own parameter of the same name, which shadows this field.
	 */
	private static SQLiteDatabase db;
	/**
	 * Groups read from group_table or created by cacheGroupData2TeacherContact, each built with
	 * type byte 1. sortGroupByPY orders this vector by group pinyin, and getGroup and
	 * getGroupByName search it linearly.
	 */
	Vector<Group> mGroups = new Vector<Group>();
	/**
	 * School classes from class_table or from cacheClassData2TeacherContact. getClass searches
	 * them linearly, and no method here reorders this vector as a whole, although sortContact
	 * sorts each class's member list.
	 */
	Vector<SchoolClass> mClasses = new Vector<SchoolClass>();
	/**
	 * Accepted teacher and parent contacts. Official accounts (type 4) are kept out and go to
	 * mOfficalAccounts. Whether this vector is empty decides three things: the result of
	 * checkContactState, whether the modify methods treat a sync as the first full one, and
	 * whether the prune methods run at all.
	 */
	Vector<Contact> mContacts = new Vector<Contact>();// 在mNewContacts
														// 中的联系人不在此中
	Vector<Contact> mOfficalAccounts = new Vector<Contact>();// 公众账号列表

	/**
	 * A preset teacher is added here as well as to mContacts or mNewContacts, so removal code has
	 * to take it out of both places. sortContact also sorts this vector.
	 */
	Vector<Teacher> mTeachers = new Vector<Teacher>();// 预置的老师
	/**
	 * Same double-membership rule as mTeachers, applied to preset parents.
	 */
	Vector<Parent> mParents = new Vector<Parent>();// 预置的家长
	/**
	 * Of these, only the contacts with friend state 0 are counted into newFriendReqCount when
	 * loaded or cached.
	 */
	Vector<Contact> mNewContacts = new Vector<Contact>();// 只包含好友状态为0或2的联系人

	/**
	 * Maps the local contact_id to its contact and covers every loaded type, including pending
	 * requests and official accounts. getAContact, getAlias, getContactType and every member-row
	 * lookup go through it, so a contact missing here can't be attached to a class or group.
	 */
	Map<Long,Contact> contactIdCacheMap = new HashMap<Long,Contact>();
	/**
	 * Maps contact_server_id (contactRelaID) to its contact. Delete lists from the server carry
	 * these ids, and the 2Cache methods resolve them through getAContactByRelaID. Two contacts
	 * with the same server id share one key, and the one added last wins.
	 */
	Map<Long,Contact> contactSidCacheMap = new HashMap<Long,Contact>();

	// temp缓存变量：
	Contact searchContact;
	/**
	 * This and searchContact are holders read and written only through their accessors; no other
	 * method here uses them.
	 */
	Group tempCreatingGroup;

	/**
	 * Selection holders set by callers; only their accessors touch mCurGroup and mCurContact.
	 */
	private Group mCurGroup;
	private Contact mCurContact;
	private Context context;

	/**
	 * Count of friend requests with state 0 seen while loading or caching. clearNewContactRequest,
	 * clearNewContact and resetMSContact reset it to zero.
	 */
	int newFriendReqCount;

	/**
	 * Returns the live vector of preset teachers, not a copy.
	 */
	public Vector<Teacher> getPresetTeachers() {
		return mTeachers;
	}

	/**
	 * Loads at once. When MSsqlite has no database the load fails, the failure is only logged, and
	 * the instance keeps empty collections.
	 */
	protected MSContact() {
		if (!loadContact()) {
			AppLogger.e("peng", "load contact fail");
		}
	}

	public Group getTempCreatingGroup() {
		return tempCreatingGroup;
	}

	public void setTempCreatingGroup(Group tempCreatingGroup) {
		this.tempCreatingGroup = tempCreatingGroup;
	}

	/**
	 * Lazy creation without locking. The first caller pays for the full database load in the
	 * constructor, and later callers get the same object until resetMSContact clears it.
	 */
	public static MSContact getContact() {
		if (instance == null) {
			instance = new MSContact();
		}
		return instance;
	}

	/**
	 * Returns true when there is no accepted teacher or parent contact. Pending requests and
	 * official accounts don't count, so an account holding only those still reports true.
	 */
	public boolean checkContactState() {
		if (mContacts == null || mContacts.size() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Called by loadContact and addToContactList once for each contact whose stored friend state
	 * is 0.
	 */
	public void addNewContactRequest() {
		newFriendReqCount++;
	}

	public Contact getSearchContact() {
		return searchContact;
	}

	public void setSearchContact(Contact searchContact) {
		this.searchContact = searchContact;
	}

	/**
	 * Marks every pending request (friend state 0) in mNewContacts as state 2 in contact_table,
	 * then resets the counter. Only the rows change: the Contact objects keep state 0 in memory
	 * until the next loadContact reads state 2 back. From then on they stay in mNewContacts but
	 * are no longer counted.
	 */
	public void clearNewContactRequest() {
		// Refreshes the shared handle from MSsqlite before the updates below use it.
		db = MSsqlite.getDb();
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		for (Contact c : mNewContacts) {
			if (c.getContactFriendState() == 0) {
				ContentValues cv = new ContentValues();
				cv.put("contact_friend_state", 2);
				// Arguments follow the placeholder order: contact id first, then the current user
				// id.
				String[] id = new String[] { c.getContactID() + "", userId+"" };
				db.update("contact_table", cv, "contact_id =?  and userId=? ", id);

			}
		}
		newFriendReqCount = 0;
	}

	/**
	 * Deletes each contact with friend state 0 or 2 from contact_table, teacher_info_table and
	 * parent_info_table for this user, then empties mNewContacts and resets the counter. The
	 * id-keyed maps still hold these contacts afterwards, so getAContact keeps returning them
	 * until the next loadContact.
	 */
	public void clearNewContact() {
		db = MSsqlite.getDb();
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		for (Contact c : mNewContacts) {
			if (c.getContactFriendState() == 0
					|| c.getContactFriendState() == 2) {
				String[] id = new String[] { c.contactID + "", userId+"" };
				db.execSQL("delete from contact_table where contact_id=? and userId=? ", id);
				db.execSQL("delete from teacher_info_table where contact_id=? and userId=? ", id);
				db.execSQL("delete from parent_info_table where contact_id=? and userId=? ", id);
			}
		}
		mNewContacts.clear();
		newFriendReqCount = 0;
	}

	/**
	 * Rebuilds every in-memory collection from the current user's rows in a fixed order. Contacts
	 * come first, because the teacher-info, parent-info and member passes attach data by looking
	 * contacts up in contactIdCacheMap. Classes and groups follow, and they must exist before
	 * their member rows can resolve through getClass and getGroup. Returns false without touching
	 * anything when no database handle is available.
	 */
	public boolean loadContact() {

		// The user id is read before the null check, so UserManager must already have user info
		// even when no database is open.
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		db = MSsqlite.getDb();
		if (db != null) {
			// Clearing first lets repeated calls rebuild the vectors and maps without duplicate
			// entries.
			mGroups.clear();
			mContacts.clear();
			mClasses.clear();
			mOfficalAccounts.clear();
			mTeachers.clear();
			mParents.clear();
			mNewContacts.clear();
			contactIdCacheMap.clear();
			contactSidCacheMap.clear();
			Cursor result;
			PinyinCompare pc = new PinyinCompare();

			result = db.rawQuery("select * from contact_table where userId=? ",
					new String[] { userId+"" });
			// On an empty result moveToFirst leaves the cursor after the last row, so isAfterLast
			// is true at once and the loop body never runs. Every table below uses the same
			// pattern.
			result.moveToFirst();

			while (!result.isAfterLast()) {
				// contact_type picks the class: 1 builds a Teacher, 2 a Parent, 4 an
				// OfficialAccount. Any other code leaves c null, so that row is skipped entirely
				// and never reaches the maps.
				byte type = (byte) result.getInt(result
						.getColumnIndex("contact_type"));
				long id = result.getLong(result.getColumnIndex("contact_id"));
				// Any nonzero contact_preset counts as preset.
				boolean isPreset = result.getInt(result
						.getColumnIndex("contact_preset")) == 0 ? false : true;
				Contact c = null;
				if (type == 1) {
					c = new Teacher();
					// The preset lists receive the object before its fields are filled. It is the
					// same reference, so it ends up complete.
					if (isPreset) {
						mTeachers.add((Teacher) c);
					}
				} else if (type == 2) {
					c = new Parent();
					if (isPreset) {
						mParents.add((Parent) c);
					}

				} else if (type == 4) {
					c = new OfficialAccount();
				}
				if (c != null) {
					c.contactID = id;
					// The server-side id stored in contact_server_id becomes this contact's key in
					// contactSidCacheMap.
					c.contactRelaID = result.getLong(result
							.getColumnIndex("contact_server_id"));
					c.contactName = result.getString(result
							.getColumnIndex("contact_name"));
					c.pinyinName = result.getString(result
							.getColumnIndex("contact_pinyin_name"));
					c.sex = (byte) result.getInt(result
							.getColumnIndex("contact_sex"));
					c.birthday = result.getString(result
							.getColumnIndex("contact_student_birthday"));
					c.level = result.getInt(result
							.getColumnIndex("contact_level"));
					c.signature = result.getString(result
							.getColumnIndex("contact_signature"));
					c.alias = result.getString(result
							.getColumnIndex("contact_aliass"));
					c.phonenumber = result.getString(result
							.getColumnIndex("contact_phone_number"));
					c.avatarAdress = result.getString(result
							.getColumnIndex("contact_avatar"));
					c.avatarAdressURL = result.getString(result
							.getColumnIndex("contact_avatar_url"));
					c.contactFriendState = (byte) result.getInt(result
							.getColumnIndex("contact_friend_state"));
					c.verifyText = result.getString(result
							.getColumnIndex("contact_verify"));
					c.isPreset = isPreset;
					c.vipState = (byte) result.getInt(result
							.getColumnIndex("contact_state"));
					// Official accounts go only to mOfficalAccounts, whatever their friend state.
					if (type == 4) {
						mOfficalAccounts.add(c);
					} else {
						// Friend state 0 or 2 puts the contact in mNewContacts, and only 0 raises
						// the counter; any other value puts it in mContacts. For three rows with
						// states 0, 2 and 1, the result is two new contacts, one accepted contact
						// and a counter raised by one.
						if (c.contactFriendState == 0
								|| c.contactFriendState == 2) {
							mNewContacts.add(c);
							if (c.contactFriendState == 0) {
								addNewContactRequest();
							}

						} else {
							mContacts.add(c);
						}
					}

					// Every constructed contact, in whichever list, goes into both maps. The
					// detail and member passes below depend on this.
					addContactInCacheMap(c);
				}
				result.moveToNext();
			}
			result.close();

			// Teacher details are attached to contacts already loaded above. A row whose
			// contact_id isn't in the map is skipped.
			result = db.rawQuery("select * from teacher_info_table where userId=? ",
					new String[] { userId+"" });
			result.moveToFirst();
			while (!result.isAfterLast()) {
				long id = result.getLong(result
						.getColumnIndex("contact_id"));
				// The looked-up contact is cast to Teacher, so a teacher_info row is expected to
				// point at a type-1 contact.
				Teacher t = (Teacher) getAContact(id);
				if (t != null) {
					t.honor = result.getString(result
							.getColumnIndex("teacher_honor"));
					String teacherClassInfo = result.getString(result
							.getColumnIndex("teacher_class_info"));
					// teacher_class_info is a list joined with "||", the same separator the modify
					// methods use when writing it. "A||B||C" yields A, B and C; a value with no
					// separator yields one entry; an empty value yields one empty entry.
					while (teacherClassInfo.contains("||")) {
						t.classInfo.add(teacherClassInfo.substring(0,
								teacherClassInfo.indexOf("||")));
						teacherClassInfo = teacherClassInfo
								.substring(teacherClassInfo.indexOf("||") + 2);
					}
					t.classInfo.add(teacherClassInfo);
					// Any nonzero teacher_info_visible means visible.
					t.isVisiable = result.getInt(result
							.getColumnIndex("teacher_info_visible")) != 0;
				}

				result.moveToNext();
			}
			result.close();

			result = db.rawQuery("select * from parent_info_table where userId=? ",
					new String[] { userId+"" });
			result.moveToFirst();
			while (!result.isAfterLast()) {
				long id = result.getLong(result
						.getColumnIndex("contact_id"));
				// Same attachment rule as for teachers: the contact must already be loaded, and it
				// is cast to Parent.
				Parent p = (Parent) getAContact(id);
				if (p != null) {

					String childClassInfo = result.getString(result
							.getColumnIndex("child_class_info"));
					// Splits child_class_info on "||" exactly as the teacher pass does.
					while (childClassInfo.contains("||")) {
						p.childClassInfo.add(childClassInfo.substring(0,
								childClassInfo.indexOf("||")));
						childClassInfo = childClassInfo
								.substring(childClassInfo.indexOf("||") + 2);
					}
					if (childClassInfo != null) {
						p.childClassInfo.add(childClassInfo);
					}
					// The remaining child_* columns are copied onto the parent contact as they
					// are.
					p.childId = result.getLong(result.getColumnIndex("child_id"));
					p.childAvatarAdress = result.getString(result
							.getColumnIndex("child_avatar"));
					p.childAvatarURL = result.getString(result
							.getColumnIndex("child_avatar_url"));
					p.childName = result.getString(result
							.getColumnIndex("child_name"));
					p.childSex = (byte) result.getInt(result
							.getColumnIndex("child_sex"));
					p.childBirthday = result.getString(result
							.getColumnIndex("child_birthday"));
					p.isVisiable = result.getInt(result
							.getColumnIndex("child_info_visible")) != 0;
				}

				result.moveToNext();
			}
			result.close();

			// Classes and groups are built after contacts but before their member rows, because
			// the member passes find them with getClass and getGroup.
			result = db.rawQuery("select * from class_table where userId=? ",
					new String[] { userId + "" });
			result.moveToFirst();

			while (!result.isAfterLast()) {
				int classId = result.getInt(result
						.getColumnIndex("class_id"));
				String className = result.getString(result
						.getColumnIndex("class_name"));
				String classPinyin = result.getString(result
						.getColumnIndex("class_pinyin_name"));
				// Each class starts with an empty member list, which the class member pass fills.
				SchoolClass g = new SchoolClass(classId, className, classPinyin);
				mClasses.add(g);
				result.moveToNext();
			}
			result.close();

			result = db.rawQuery("select * from group_table where userId=? ",
					new String[] { userId+"" });
			result.moveToFirst();

			while (!result.isAfterLast()) {
				int groupId = result.getInt(result
						.getColumnIndex("group_id"));
				String groupName = result.getString(result
						.getColumnIndex("group_name"));
				String groupPinyin = result.getString(result
						.getColumnIndex("group_pinyin_name"));
				// Groups are built with type byte 1, as cacheGroupData2TeacherContact does for
				// groups created from a sync.
				Group g = new Group(groupId, groupName, (byte) 1, groupPinyin);
				mGroups.add(g);
				result.moveToNext();
			}
			result.close();

			// Links members to classes. The member id is read as an int and widened for the map
			// lookup, and a row whose class or contact isn't loaded is dropped. Because the map
			// holds pending contacts and official accounts too, those can appear as class members.
			result = db.rawQuery("select * from class_member_table where userId=? ",
					new String[] { userId+"" });
			result.moveToFirst();
			while (!result.isAfterLast()) {
				int classId = result.getInt(result
						.getColumnIndex("class_id"));
				int memberId = result.getInt(result
						.getColumnIndex("class_member_id"));
				Contact p = getAContact(memberId);
				SchoolClass sc = getClass(classId);
				if (sc != null && p != null) {
					sc.mGroupMembers.add(p);
				}
				result.moveToNext();
			}
			result.close();

			// Group membership follows the same rule as class membership.
			result = db.rawQuery("select * from group_member_table where userId=? ",
					new String[] { userId+"" });
			result.moveToFirst();
			while (!result.isAfterLast()) {
				int groupId = result.getInt(result
						.getColumnIndex("group_id"));
				int memberId = result.getInt(result
						.getColumnIndex("group_member_id"));
				Contact c = getAContact(memberId);
				Group g = getGroup(groupId);
				if (g != null && c != null) {
					g.mGroupMembers.add(c);
				}
				result.moveToNext();
			}
			result.close();
			// 通讯录列表排序
			sortContact(pc);
			// 分组列表排序
			sortGroupByPY();
			// true means the database was open, even when every table was empty.
			return true;
		}
		// false is returned only when MSsqlite gave no database; nothing was cleared in that case.
		return false;
	}

	// 通讯录列表排序
	public void sortContactByPY() {
		// Builds a fresh comparator each time. The 2Cache methods call this after changing lists,
		// and group order is left as it was.
		PinyinCompare pc = new PinyinCompare();
		sortContact(pc);
	}

	// 通讯录列表排序
	public void sortContact(Comparator<Contact> comp) {
		// Applies the comparator to the four contact vectors and to the member list of every group
		// and class; mNewContacts is not sorted. Collections.sort is stable, so contacts that
		// compare equal keep their earlier relative order.
		Collections.sort(mContacts, comp);
		Collections.sort(mTeachers, comp);
		Collections.sort(mParents, comp);
		Collections.sort(mOfficalAccounts, comp);
		for (Group g : mGroups) {
			Collections.sort(g.mGroupMembers, comp);
		}
		// SchoolClass entries are walked as Group. The same subtype relation lets getGroup(long,
		// short) return a class.
		for (Group c : mClasses) {
			Collections.sort(c.mGroupMembers, comp);
		}

	}

	// 分组列表排序
	public void sortGroupByPY() {
		// Only mGroups is ordered here; mClasses keeps insertion order.
		PinyinCompareByGroup pc = new PinyinCompareByGroup();
		Collections.sort(mGroups, pc);
	}

	/**
	 * Linear search for the first group with this id; null when none matches.
	 */
	public Group getGroup(long Groupid) {
		for (Group g : mGroups) {
			if (g.mGroupID == Groupid) {
				return g;
			}
		}
		return null;
	}

	/**
	 * Returns the first group whose name matches ignoring case, or null.
	 */
	public Group getGroupByName(String name) {
		for (Group g : mGroups) {
			if (g.mGroupName.equalsIgnoreCase(name)) {
				return g;
			}
		}
		return null;
	}

	/**
	 * Linear search of mClasses by id. null means unknown, and the member passes and
	 * checkModifyContact then skip the entry.
	 */
	public SchoolClass getClass(long classId) {
		for (SchoolClass c : mClasses) {
			if (c.mGroupID == classId) {
				return c;
			}
		}
		return null;
	}

	// 根据分组/班群类型返回分组/班群
	public Group getGroup(long Groupid, short groupType) {
		// Type 0 selects a class, 1 a group, and any other value returns null.
		if (groupType == 0) {
			return getClass(Groupid);
		} else if (groupType == 1) {
			return getGroup(Groupid);
		}
		return null;
	}

	// 根据通讯录ID返回联系人
	public Contact getAContact(long contactId) {
		// Map lookup by local contact_id. The long argument is boxed to the Long key, and an
		// unknown id gives null.
		Contact contact = contactIdCacheMap.get(contactId);
		return contact;
	}
	
	
	// 根据服务器端通讯录ID返回联系人
	public Contact getAContactByRelaID(long relaID) {
		// Lookup by server id, used to find the object behind each entry of a server delete list.
		Contact c = contactSidCacheMap.get(relaID);
		return c;
	}

	// 根据通讯录ID返回联系人名
	public String getAlias(long contactId) {
		
		// An unknown id returns a fixed placeholder name instead of null, so callers can show the
		// result without a check.
		Contact contact = contactIdCacheMap.get(contactId);
		if(contact != null){
			return contact.getAlias();
		} else {
			return "未知联系人";
		}
	}
	
	/**
	 * Unknown ids fall back to 2, the code that loadContact maps to Parent.
	 */
	public byte getContactType(long contactId){
		Contact c = contactIdCacheMap.get(contactId);
		if(c != null){
			return c.contactType;
		} else {
			return 2;
		}
	}

	/**
	 * This getter and the ones below return the live vectors, so changes made by callers are
	 * changes to this singleton.
	 */
	public Vector<Group> getGroupsList() {
		return mGroups;
	}

	public Vector<SchoolClass> getClassList() {
		return mClasses;
	}

	public Vector<Contact> getContactList() {
		return mContacts;
	}

	public Vector<Contact> getNewContactList() {
		return mNewContacts;
	}

	public Vector<Contact> getOfficalAccounts() {
		return mOfficalAccounts;
	}
	

	public Group getCurGroup() {
		return mCurGroup;
	}

	public void setCurGroup(Group curGroup) {
		this.mCurGroup = curGroup;
	}

	public Contact getCurContact() {
		return mCurContact;
	}

	public void setCurContact(Contact curContact) {
		this.mCurContact = curContact;
	}

	/**
	 * Runs only when mContacts is non-empty. Each protocol teacher or parent that is already known
	 * locally, and whose compared fields all match, is marked by setting its id in the protocol
	 * array to -1, which makes modifyParentContact skip it; the arrays are changed in place. Every
	 * accepted contact the protocol doesn't mention is removed from the lists, the maps, the three
	 * contact tables and its type-100 topic. These deletes run outside any transaction.
	 */
	public void checkModifyContact(ContactParentProtocol pro) {
		if (getContactList().size() != 0) {

			// A copy of mContacts, so entries can be struck off it while mContacts itself is
			// edited inside the delete loop.
			Vector<Contact> allOldContact = new Vector<Contact>();
			for (Contact c : mContacts) {
				allOldContact.add(c);
			}

			// 老师
			if (pro.teacherIDs != null) {
				for (int i = 0; i < pro.teacherIDs.length; i++) {
					// Protocol entries not found locally keep their id and are inserted later by
					// the modify method.
					Contact c = getAContact(pro.teacherIDs[i]);
					if (c != null) {
						// The empty then-branch keeps the id when any field differs; only a full
						// match reaches the else. String fields compare ignoring case, so a rename
						// from "Li" to "LI" counts as unchanged and the entry is skipped.
						if (c.contactRelaID != pro.teacherContactIDs[i]
								|| !c.contactName
										.equalsIgnoreCase(pro.teacherNames[i])
								|| !c.pinyinName
										.equalsIgnoreCase(pro.teacherAliasesPY[i])
								|| c.sex != pro.teacherSexs[i]
								|| !c.alias
										.equalsIgnoreCase(pro.teacherAliases[i])
								|| c.contactFriendState != pro.teacherFriendState[i]
								|| !c.verifyText
										.equalsIgnoreCase(pro.teacherVerifyText[i])
								|| !c.phonenumber
										.equalsIgnoreCase(pro.teacherPhones[i])
								|| !c.birthday
										.equalsIgnoreCase(pro.teacherBirthdays[i])
								|| !c.avatarAdressURL
										.equalsIgnoreCase(pro.teacherAvatarURLs[i])) {
						} else {
							pro.teacherIDs[i] = -1;
						}
						// Known contacts are struck from the copy whether changed or not, so after
						// both loops the copy holds only contacts absent from the protocol.
						// Removing a pending contact that was never in the copy does nothing.
						allOldContact.remove(c);
					}
				}
			}
			// 家长
			if (pro.parentIDs != null) {
				for (int i = 0; i < pro.parentIDs.length; i++) {
					Contact c = getAContact(pro.parentIDs[i]);
					if (c != null) {
						if (c.contactRelaID != pro.parentContactIDs[i]
								|| !c.contactName
										.equalsIgnoreCase(pro.parentNames[i])
								|| !c.pinyinName
										.equalsIgnoreCase(pro.parentAliasesPY[i])
								|| c.sex != pro.parentSexs[i]
								|| !c.alias
										.equalsIgnoreCase(pro.parentAliases[i])
								|| c.contactFriendState != pro.parentFriendState[i]
								|| !c.verifyText
										.equalsIgnoreCase(pro.parentVerifyText[i])
								|| !c.phonenumber
										.equalsIgnoreCase(pro.parentPhones[i])
								|| !c.birthday
										.equalsIgnoreCase(pro.parentBirthdays[i])
								|| !c.avatarAdressURL
										.equalsIgnoreCase(pro.parentAvatarURLs[i])) {
						} else {
							pro.parentIDs[i] = -1;
						}
						allOldContact.remove(c);
					}
				}
			}

			// Deleting a contact also deletes its topic of type 100. Any unread count is passed to
			// notifyReadMsg first.
			if (allOldContact.size() > 0) {
				for (Contact c : allOldContact) {
					long userId = UserManager.getInstance().getUserInfo().getUserId();
					String[] id = new String[] { c.contactID + "", userId+"" };
					// The contact leaves mContacts, the matching preset list and both maps before
					// its rows are deleted.
					mContacts.remove(c);
					if (c instanceof Teacher) {
						mTeachers.remove(c);
					}
					if (c instanceof Parent) {
						mParents.remove(c);
					}
					removeContactInCacheMap(c);
					db.execSQL("delete from contact_table where contact_id=? and userId=? ", id);
					db.execSQL("delete from teacher_info_table where contact_id=? and userId=? ", id);
					db.execSQL("delete from parent_info_table where contact_id=? and userId=? ", id);
					Topic t = MessageManager.getManager().getTopic(
							c.contactID, (short) 100);
					if (t != null) {
						if (t.unReadMsg > 0) {
							MessageManager.getManager().notifyReadMsg(
									t.unReadMsg);
						}
						MessageManager.getManager().delTopic(t);
					}
				}
			}
			allOldContact.clear();
		}

	}

	/**
	 * Writes the protocol into the tables and returns the ids it touched. When the contact list is
	 * empty, the call is treated as a first full sync. Otherwise, if isSynPortion is set,
	 * checkModifyContact first prunes and marks unchanged entries with -1. Official accounts, then
	 * teachers, then parents are inserted or updated, then server-listed deletions are applied,
	 * all inside one transaction. The in-memory collections are not changed here beyond what
	 * checkModifyContact removes.
	 */
	public Vector<Long> modifyParentContact(ContactParentProtocol pro,
			boolean isSynPortion) {
		long myuserId = UserManager.getInstance().getUserInfo().getUserId();
		// sysAllContact is true when no accepted contact exists yet. In that case newly inserted
		// contacts keep friend state 1 instead of having it raised to 3.
		boolean sysAllContact = false;
		if (getContactList().size() == 0) {
			sysAllContact = true;
		} else {
			if (isSynPortion) {
				// This pruning runs before beginTransaction, so its deletes are not part of the
				// transaction below.
				checkModifyContact(pro);
			}
		}
		// Collects the local ids of every official account, teacher and parent written, plus the
		// raw server ids from delContactIds, so the result mixes both kinds of id.
		Vector<Long> modifyIds = new Vector<>();
		// Every write below commits together when setTransactionSuccessful and endTransaction run
		// at the end.
		db.beginTransaction();
		// 公众账号
		if (pro.pubAccountIDs != null) {
			// Official accounts have no -1 skip: each listed one is written.
			int pubAccountLength = pro.pubAccountIDs.length;
			AppLogger.i("公众账号个数:" + pubAccountLength);
			for (int i = 0; i < pubAccountLength; i++) {
				modifyIds.add(pro.pubAccountIDs[i]);
				// The value written to contact_avatar is this local, which is not reassigned in
				// this method.
				String avatarPubAccountAdresses = "";
				String[] id = new String[] { pro.pubAccountIDs[i] + "", myuserId+"" };
				Cursor result = db.rawQuery("select * from contact_table where contact_id = ? and userId=? ", id);
				// No row for this user and id means a new account and leads to an insert;
				// otherwise the existing row is updated.
				if (result.getCount() == 0) {
					// 存在sd卡中且为新联系人时下载头像数据
					if (Util.checkSDExists()) {
						Util.downloadNewAvatar(pro.pubAccountAvatarURLs[i],
								avatarPubAccountAdresses);
					}
					// Eighteen values in the same order as the insert's column list. Empty strings
					// fill sex, friend state, verify text, level, phone and birthday, and the name
					// doubles as the alias. The last three values are type 4, state byte 4 and the
					// user id.
					Object[] contactInfo = {
							pro.pubAccountIDs[i],
							pro.pubAccountContactIDs[i],
							pro.pubAccountNames[i],
							pro.pubAccountNamesPY[i],
							"",
							pro.pubAccountNames[i],
							"",
							pro.pubAccountPreset[i],
							"",
							"",
							"",
							pro.pubAccountSignatures[i],
							"",
							avatarPubAccountAdresses,
							pro.pubAccountAvatarURLs[i] == null ? ""
									: pro.pubAccountAvatarURLs[i],
							4,
							(byte) 4, myuserId };

					db.execSQL(
							"insert into contact_table(contact_id,contact_server_id,contact_name,contact_pinyin_name,contact_sex,contact_aliass,contact_friend_state,contact_preset,contact_verify,contact_level,contact_phone_number,contact_signature,contact_student_birthday,contact_avatar,contact_avatar_url,contact_type,contact_state,userId)values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
							contactInfo);

					// The visibility flag goes to a separate pubaccount_info_table row keyed by
					// contact id and user.
					Object[] teacherInfo = new Object[] { pro.pubAccountIDs[i],
							pro.pubAccountVisibles[i], myuserId };

					db.execSQL(
							"insert into pubaccount_info_table(contact_id,pubaccount_info_visible,userId)values (?,?,?)", teacherInfo);
				} else {
					// On update the pinyin is recomputed from the name with Util.cn2Spell, rather
					// than taken from pubAccountNamesPY as on insert. Friend state, sex and the
					// other insert-only columns keep their stored values.
					result.moveToFirst();
					ContentValues cv = new ContentValues();
					cv.put("contact_server_id",
							pro.pubAccountContactIDs[i]);
					cv.put("contact_name", pro.pubAccountNames[i]);
					cv.put("contact_signature", pro.pubAccountSignatures[i]);
					cv.put("contact_pinyin_name",
							Util.cn2Spell(pro.pubAccountNames[i]));
					cv.put("contact_avatar", avatarPubAccountAdresses);
					cv.put(
							"contact_avatar_url",
							pro.pubAccountAvatarURLs[i] == null ? ""
									: pro.pubAccountAvatarURLs[i]);
					cv.put("contact_type", 4);
					cv.put("contact_preset", pro.pubAccountPreset[i]);

					db.update("contact_table", cv, "contact_id =?  and userId=? ", id);
					ContentValues cv1 = new ContentValues();
					cv1.put("pubaccount_info_visible", pro.pubAccountVisibles[i]);
					db.update("pubaccount_info_table", cv1, "contact_id =?  and userId=? ", id);
				}
				result.close();
			}
		}
		// 老师IDs
		if (pro.teacherIDs != null) {
			for (int i = 0; i < pro.teacherIDs.length; i++) {
				// Entries marked -1 by checkModifyContact, or carrying any other negative id, are
				// skipped and not reported in modifyIds.
				if (pro.teacherIDs[i] >= 0) {
					modifyIds.add(pro.teacherIDs[i]);
					String avatarTeacherAdresses = "";
					String[] id = new String[] { pro.teacherIDs[i] + "", myuserId+"" };
					Cursor result = db.rawQuery("select * from contact_table where contact_id = ? and userId=? ", id);
					if (result.getCount() == 0) {
						// 存在sd卡中且为新联系人时下载头像数据
						boolean sdCardExist = Environment
								.getExternalStorageState().equals(
										android.os.Environment.MEDIA_MOUNTED);
						if (sdCardExist) {
							Util.downloadNewAvatar(pro.teacherAvatarURLs[i],
									avatarTeacherAdresses);
						}
						// Friend state for a new non-preset teacher. Outside a first full sync,
						// state 1 is stored as 3; state 0 is reported to
						// ContactManager.saveNewContactRequestNum in both cases. For example, an
						// incremental sync with state 1 and preset 0 stores 3, while the same
						// entry during the first sync stores 1. Preset teachers keep the protocol
						// state unchanged.
						int friendState = pro.teacherFriendState[i];
						if (pro.teacherPreset[i] == 0) {
							if (!sysAllContact) {
								if (pro.teacherFriendState[i] == 1) {
									friendState = 3;
								}
							}
							if (pro.teacherFriendState[i] == 0) {
								ContactManager.getInstance()
										.saveNewContactRequestNum(
												pro.teacherIDs[i]);
							}
						}
						// Teacher rows use type 1 and state byte 4; the value order matches the
						// insert's column list.
						Object[] contactInfo = new Object[] { pro.teacherIDs[i],
								pro.teacherContactIDs[i], pro.teacherNames[i],
								pro.teacherAliasesPY[i], pro.teacherSexs[i],
								pro.teacherAliases[i], friendState,
								pro.teacherPreset[i], pro.teacherVerifyText[i],
								pro.teacherLevels[i], pro.teacherPhones[i],
								pro.teacherSignatures[i],
								pro.teacherBirthdays[i], avatarTeacherAdresses,
								pro.teacherAvatarURLs[i] == null ? ""
										: pro.teacherAvatarURLs[i], 1,
								(byte) 4, myuserId };

						db.execSQL(
								"insert into contact_table(contact_id,contact_server_id,contact_name,contact_pinyin_name,contact_sex,contact_aliass,contact_friend_state,contact_preset,contact_verify,contact_level,contact_phone_number,contact_signature,contact_student_birthday,contact_avatar,contact_avatar_url,contact_type,contact_state,userId)values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
								contactInfo);

						// Joins the teacher's class entries with "||", the inverse of the split in
						// loadContact: ["A", "B", "C"] becomes "A||B||C". A null outer or inner
						// array gives an empty string. A non-null inner array must have at least
						// one element, because index 0 is read first.
						String teacherClssInfos = "";
						if (pro.teacherClassInfos != null
								&& pro.teacherClassInfos[i] != null) {
							teacherClssInfos = pro.teacherClassInfos[i][0];
							if (pro.teacherClassInfos[i].length > 1) {
								for (int j = 1; j < pro.teacherClassInfos[i].length; j++) {
									teacherClssInfos += "||"
											+ pro.teacherClassInfos[i][j];
								}
							}
						}

						Object[] teacherInfo = new Object[] { pro.teacherIDs[i],
								pro.teacherHonorInfos[i], teacherClssInfos,
								pro.teacherVisibles[i], myuserId };

						db.execSQL(
								"insert into teacher_info_table(contact_id,teacher_honor,teacher_class_info,teacher_info_visible,userId)values (?,?,?,?,?)", teacherInfo);
					} else {
						// Update path: every contact column is overwritten from the protocol,
						// friend state included, without the 1-to-3 rule used on insert.
						// contact_state keeps its stored value.
						ContentValues cv = new ContentValues();
						cv.put("contact_server_id",
								pro.teacherContactIDs[i]);
						cv.put("contact_name", pro.teacherNames[i]);
						cv.put("contact_pinyin_name", pro.teacherAliasesPY[i]);
						cv.put("contact_sex", pro.teacherSexs[i]);
						cv.put("contact_aliass", pro.teacherAliases[i]);
						cv.put("contact_friend_state",
								pro.teacherFriendState[i]);
						cv.put("contact_preset", pro.teacherPreset[i]);
						cv.put("contact_verify", pro.teacherVerifyText[i]);
						cv.put("contact_level", pro.teacherLevels[i]);
						cv.put("contact_phone_number", pro.teacherPhones[i]);
						cv.put("contact_signature",
								pro.teacherSignatures[i]);
						cv.put("contact_student_birthday",
								pro.teacherBirthdays[i]);
						cv.put("contact_avatar", avatarTeacherAdresses);
						cv.put(
								"contact_avatar_url",
								pro.teacherAvatarURLs[i] == null ? ""
										: pro.teacherAvatarURLs[i]);
						cv.put("contact_type", 1);
						db.update("contact_table", cv, "contact_id =?  and userId=? ", id);
						// Same join as on insert, written to teacher_info_table by contact id and
						// user.
						String teacherClssInfos = "";
						if (pro.teacherClassInfos != null
								&& pro.teacherClassInfos[i] != null) {
							teacherClssInfos = pro.teacherClassInfos[i][0];
							if (pro.teacherClassInfos[i].length > 1) {
								for (int j = 1; j < pro.teacherClassInfos[i].length; j++) {
									teacherClssInfos += "||"
											+ pro.teacherClassInfos[i][j];
								}
							}
						}
						ContentValues cv1 = new ContentValues();
						cv1.put("teacher_honor", pro.teacherHonorInfos[i]);
						cv1.put("teacher_class_info", teacherClssInfos);
						cv1.put("teacher_info_visible", pro.teacherVisibles[i]);
						db.update("teacher_info_table", cv1, "contact_id =?  and userId=? ", id);
					}
					result.close();
				}
			}
		}

		if (pro.parentIDs != null) {
			for (int i = 0; i < pro.parentIDs.length; i++) {
				if (pro.parentIDs[i] >= 0) {
					modifyIds.add(pro.parentIDs[i]);
					String avatarChildAdresses = "";
					String[] id = new String[] { pro.parentIDs[i] + "", myuserId+"" };
					// Presence is tested with a join, so a parent counts as existing only when
					// both its contact_table and parent_info_table rows exist for this user.
					Cursor result = db.rawQuery("select * from parent_info_table a , contact_table b where a.contact_id = b.contact_id and a.contact_id = ? and a.userId=? and a.userId=b.userId", id);
					if (result.getCount() == 0) {
						// 存在sd卡中且为新联系人时下载头像数据
						boolean sdCardExist = Environment
								.getExternalStorageState().equals(
										android.os.Environment.MEDIA_MOUNTED);
						if (sdCardExist) {
							// For parents the avatar download uses the child's avatar URL.
							Util.downloadNewAvatar(pro.childAvatarURLs[i],
									avatarChildAdresses);
						}
						// Same friend-state rule as for teachers.
						int friendState = pro.parentFriendState[i];
						if (pro.parentPreset[i] == 0) {
							if (!sysAllContact) {
								if (pro.parentFriendState[i] == 1) {
									friendState = 3;
								}
							}
							if (pro.parentFriendState[i] == 0) {
								ContactManager.getInstance()
										.saveNewContactRequestNum(
												pro.parentIDs[i]);
							}
						}
						// Parent rows take their signature from childSignatures, leave avatar and
						// avatar URL empty, use type 2 and take contact_state from parentStates.
						Object[] contactInfo = {
								pro.parentIDs[i],
								pro.parentContactIDs[i],
								pro.parentNames[i],
								pro.parentAliasesPY[i],
								pro.parentSexs[i],
								pro.parentAliases[i],
								friendState,
								pro.parentPreset[i],
								pro.parentVerifyText[i],
								pro.parentLevels[i],
								pro.parentPhones[i],
								pro.childSignatures[i],
								pro.parentBirthdays[i],
								"",
								"",
								2,
								pro.parentStates[i], myuserId };
						db.execSQL(
								"insert into contact_table(contact_id,contact_server_id,contact_name,contact_pinyin_name,contact_sex,contact_aliass,contact_friend_state,contact_preset,contact_verify,contact_level,contact_phone_number,contact_signature,contact_student_birthday,contact_avatar,contact_avatar_url,contact_type,contact_state,userId)values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
								contactInfo);

						String childClssInfos = "";
						if (pro.childClassInfos != null
								&& pro.childClassInfos[i] != null) {
							childClssInfos = pro.childClassInfos[i][0];
							if (pro.childClassInfos[i].length > 1) {
								for (int j = 1; j < pro.childClassInfos[i].length; j++) {
									childClssInfos += "||"
											+ pro.childClassInfos[i][j];
								}
							}
						}
						// A null child name or birthday becomes an empty string before the insert.
						String name = pro.childNames[i];
						if (name == null) {
							name = "";
						}
						String birthday = pro.childBirthdays[i];
						if (birthday == null) {
							birthday = "";
						}
						Object[] childInfo = new Object[] { pro.parentIDs[i],
								pro.childIDs[i], avatarChildAdresses,
								pro.childAvatarURLs[i] == null ? ""
										: pro.childAvatarURLs[i], name,
								pro.childSexs[i], birthday, childClssInfos,
								pro.childVisibles[i], myuserId };
						db.execSQL(
								"insert into parent_info_table(contact_id,child_id,child_avatar,child_avatar_url,child_name,child_sex,child_birthday,child_class_info,child_info_visible,userId)values (?,?,?,?,?,?,?,?,?,?)",
								childInfo);
					} else {
						// Update path for parents. Unlike the teacher update, it resets
						// contact_avatar to empty and refreshes contact_state.
						ContentValues cv = new ContentValues();
						cv.put("contact_server_id",
								pro.parentContactIDs[i]);
						cv.put("contact_name", pro.parentNames[i]);
						cv.put("contact_pinyin_name", pro.parentAliasesPY[i]);
						cv.put("contact_sex", pro.parentSexs[i]);
						cv.put("contact_aliass", pro.parentAliases[i]);
						cv.put("contact_friend_state",
								pro.parentFriendState[i]);
						cv.put("contact_preset", pro.parentPreset[i]);
						cv.put("contact_verify", pro.parentVerifyText[i]);
						cv.put("contact_level", pro.parentLevels[i]);
						cv.put("contact_phone_number", pro.parentPhones[i]);
						cv.put("contact_signature",
								pro.childSignatures[i]);
						cv.put("contact_student_birthday", pro.parentBirthdays[i]);
						cv.put("contact_avatar", "");
						cv.put("contact_type", 2);
						cv.put("contact_state", pro.parentStates[i]);
						db.update("contact_table", cv, "contact_id =?  and userId=? ", id);
						String childClssInfos = "";
						if (pro.childClassInfos != null
								&& pro.childClassInfos[i] != null) {
							childClssInfos = pro.childClassInfos[i][0];
							if (pro.childClassInfos[i].length > 1) {
								for (int j = 1; j < pro.childClassInfos[i].length; j++) {
									childClssInfos += "||"
											+ pro.childClassInfos[i][j];
								}
							}
						}
						String name = pro.childNames[i];
						if (name == null) {
							name = "";
						}
						String birthday = pro.childBirthdays[i];
						if (birthday == null) {
							birthday = "";
						}
						// The child row is rewritten in full, including the recomputed class
						// string.
						ContentValues cv1 = new ContentValues();
						cv1.put("child_id", pro.childIDs[i]);
						cv1.put("child_avatar", avatarChildAdresses);
						cv1.put(
								"child_avatar_url",
								pro.childAvatarURLs[i] == null ? ""
										: pro.childAvatarURLs[i]);
						cv1.put("child_name", name);
						cv1.put("child_sex", pro.childSexs[i]);
						cv1.put("child_birthday", birthday);
						cv1.put("child_class_info", childClssInfos);
						cv1.put("child_info_visible", pro.childVisibles[i]);
						db.update("parent_info_table", cv1, "contact_id =?  and userId=? ", id);
					}
					result.close();
				}
			}
		}

		// delContactIds hold server ids. Each is matched against contact_server_id, and the first
		// matching row's local contact_id drives the deletes from the three contact tables and of
		// its type-100 topic. An id with no matching row is still added to modifyIds.
		if (pro.delContactIds != null) {
			for (int i = 0; i < pro.delContactIds.length; i++) {
				modifyIds.add(pro.delContactIds[i]);
				String[] id = new String[] { pro.delContactIds[i] + "", myuserId+"" };
				Cursor result = db.rawQuery(
						"select * from contact_table where contact_server_id = ? and userId=? ", id);
				if (result.getCount() > 0) {
					result.moveToFirst();
					long contactId = result.getLong(result
							.getColumnIndex("contact_id"));
					String[] id1 = new String[] { contactId + "", myuserId+"" };

					db.execSQL("delete from contact_table where contact_id=? and userId=? ", id1);
					db.execSQL("delete from teacher_info_table where contact_id=? and userId=? ", id1);
					db.execSQL("delete from parent_info_table where contact_id=? and userId=? ", id1);

					Topic t = MessageManager.getManager().getTopic(contactId,
							(short) 100);
					MessageManager.getManager().delTopic(t);
				}
				result.close();
			}
		}
		// Commit point for everything written since beginTransaction.
		db.setTransactionSuccessful();
		db.endTransaction();
		return modifyIds;
	}

	/**
	 * Teacher-side pruning: it reconciles classes and groups first, then handles contacts as the
	 * parent overload does. For each protocol class known locally, its protocol members are struck
	 * from the in-memory list, the member rows of those left over are deleted, and the class is
	 * removed from mClasses. Whatever remains in mClasses after that loop is absent from the
	 * protocol and loses its rows and type-0 topic. Groups follow the same steps with type-1
	 * topics.
	 */
	public void checkModifyContact(ContactTeacherProtocol pro) {
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		if (getContactList().size() != 0) {

			Vector<Contact> allOldContact = new Vector<Contact>();
			for (Contact c : mContacts) {
				allOldContact.add(c);
			}

			if (pro.classIDs != null) {
				for (int i = 0; i < pro.classIDs.length; i++) {
					// Only known classes are handled here; protocol classes not yet stored are
					// left for modifyTeacherContact to insert.
					SchoolClass c = getClass(pro.classIDs[i]);
					if (c != null) {
						if (pro.classUserIDs[i] != null) {

							for (int j = 0; j < pro.classUserIDs[i].length; j++) {
								// Each protocol member returned by getGroupMember is taken out of
								// the list, so the list then holds only members the protocol no
								// longer names.
								Contact member = c.getGroupMember(pro.classUserIDs[i][j]);
								if (member != null) {
									c.mGroupMembers.remove(member);
								}
							}
							if (c.mGroupMembers.size() > 0) {
								for (Contact member : c.mGroupMembers) {
									String[] cID = new String[] {
											member.contactID + "",
											c.mGroupID + "", userId+"" };
									db.execSQL("delete from class_member_table where class_member_id=? and class_id=?  and userId=? ", cID);
								}
							}
						}

						// Removing the handled class from mClasses marks it as kept, because the
						// later loop deletes only what is still in the vector.
						mClasses.remove(c);
					}
				}
				// Classes still here weren't named by the protocol: their member rows, class row
				// and type-0 topic are deleted.
				if (mClasses.size() > 0) {
					for (SchoolClass c : mClasses) {
						String[] id = new String[] {
								new StringBuilder().append(c.mGroupID)
										.toString() , userId+""};
						db.execSQL("delete from class_member_table where class_id=?  and userId=? ", id);
						db.execSQL("delete from class_table where class_id=?  and userId=? ", id);

						Topic t = MessageManager.getManager().getTopic(
								c.mGroupID, (short) 0);

						if (t != null) {
							if (t.unReadMsg > 0) {
								MessageManager.getManager().notifyReadMsg(
										t.unReadMsg);
							}
							MessageManager.getManager().delTopic(t);
						}
					}
				}
			} else {
				// With no classes in the protocol, every local class is deleted from the tables;
				// mClasses itself is not emptied in this branch.
				if (mClasses.size() > 0) {
					for (SchoolClass c : mClasses) {
						String[] id = new String[] {
								new StringBuilder().append(c.mGroupID)
										.toString() , userId+""};
						db.execSQL("delete from class_member_table where class_id=?  and userId=? ", id);
						db.execSQL("delete from class_table where class_id=?  and userId=? ", id);

						Topic t = MessageManager.getManager().getTopic(
								c.mGroupID, (short) 0);

						if (t != null) {
							if (t.unReadMsg > 0) {
								MessageManager.getManager().notifyReadMsg(
										t.unReadMsg);
							}
							MessageManager.getManager().delTopic(t);
						}
					}
				}
			}

			// Groups repeat the class logic against group_member_table and group_table, using
			// topic type 1.
			if (pro.groupIDs != null) {
				for (int i = 0; i < pro.groupIDs.length; i++) {
					Group g = getGroup(pro.groupIDs[i]);
					if (g != null) {
						if (pro.groupUserIDs[i] != null) {
							for (int j = 0; j < pro.groupUserIDs[i].length; j++) {
								Contact member = g.getGroupMember(pro.groupUserIDs[i][j]);
								if (member != null) {
									g.mGroupMembers.remove(member);
								}
							}
							if (g.mGroupMembers.size() > 0) {
								for (Contact member : g.mGroupMembers) {
									String[] gID = new String[] {
											member.contactID + "",
											g.mGroupID + "", userId+"" };
									db.execSQL("delete from group_member_table where group_member_id=? and group_id=? and userId=? ",
											gID);
								}
							}
						}

						mGroups.remove(g);
					}
				}
				if (mGroups.size() > 0) {
					for (Group g : mGroups) {
						String[] id = new String[] {
								new StringBuilder().append(g.mGroupID)
										.toString() , userId+""};
						db.execSQL("delete from group_member_table where group_id=? and userId=? ", id);
						db.execSQL("delete from group_table where group_id=? and userId=? ", id);
						Topic t = MessageManager.getManager().getTopic(
								g.mGroupID, (short) 1);
						if (t != null) {
							if (t.unReadMsg > 0) {
								MessageManager.getManager().notifyReadMsg(
										t.unReadMsg);
							}
							MessageManager.getManager().delTopic(t);
						}
					}
				}
			} else {
				// With no groups in the protocol, every local group's rows and topic are deleted.
				if (mGroups.size() > 0) {
					for (Group g : mGroups) {
						String[] id = new String[] {
								new StringBuilder().append(g.mGroupID)
										.toString() , userId+""};
						db.execSQL("delete from group_member_table where group_id=? and userId=? ", id);
						db.execSQL("delete from group_table where group_id=? and userId=? ", id);
						Topic t = MessageManager.getManager().getTopic(
								g.mGroupID, (short) 1);
						if (t != null) {
							if (t.unReadMsg > 0) {
								MessageManager.getManager().notifyReadMsg(
										t.unReadMsg);
							}
							MessageManager.getManager().delTopic(t);
						}
					}
				}
			}

			// 老师
			if (pro.teacherIDs != null) {
				// From here on the contact handling matches the parent overload: unchanged known
				// contacts get -1, and contacts missing from the protocol are removed.
				for (int i = 0; i < pro.teacherIDs.length; i++) {
					Contact c = getAContact(pro.teacherIDs[i]);
					if (c != null) {
						if (c.contactRelaID != pro.teacherContactIDs[i]
								|| !c.contactName
										.equalsIgnoreCase(pro.teacherNames[i])
								|| !c.pinyinName
										.equalsIgnoreCase(pro.teacherAliasesPY[i])
								|| c.sex != pro.teacherSexs[i]
								|| !c.alias
										.equalsIgnoreCase(pro.teacherAliases[i])
								|| c.contactFriendState != pro.teacherFriendState[i]
								|| !c.verifyText
										.equalsIgnoreCase(pro.teacherVerifyText[i])
								|| !c.phonenumber
										.equalsIgnoreCase(pro.teacherPhones[i])
								|| !c.birthday
										.equalsIgnoreCase(pro.teacherBirthdays[i])
								|| !c.avatarAdressURL
										.equalsIgnoreCase(pro.teacherAvatarURLs[i])) {
						} else {
							pro.teacherIDs[i] = -1;
						}
						allOldContact.remove(c);
					}
				}
			}
			// 家长
			if (pro.parentIDs != null) {
				for (int i = 0; i < pro.parentIDs.length; i++) {
					Contact c = getAContact(pro.parentIDs[i]);
					if (c != null) {
						if (c.contactRelaID != pro.parentContactIDs[i]
								|| !c.contactName
										.equalsIgnoreCase(pro.parentNames[i])
								|| !c.pinyinName
										.equalsIgnoreCase(pro.parentAliasesPY[i])
								|| c.sex != pro.parentSexs[i]
								|| !c.alias
										.equalsIgnoreCase(pro.parentAliases[i])
								|| c.contactFriendState != pro.parentFriendState[i]
								|| !c.verifyText
										.equalsIgnoreCase(pro.parentVerifyText[i])
								|| !c.phonenumber
										.equalsIgnoreCase(pro.parentPhones[i])
								|| !c.birthday
										.equalsIgnoreCase(pro.parentBirthdays[i])
								|| !c.avatarAdressURL
										.equalsIgnoreCase(pro.parentAvatarURLs[i])) {
						} else {
							pro.parentIDs[i] = -1;
						}
						allOldContact.remove(c);
					}
				}
			}
			// Contacts left in the copy are deleted from lists, maps, tables and topics, as in the
			// parent overload.
			if (allOldContact.size() > 0) {
				for (Contact c : allOldContact) {
					String[] id = new String[] { c.contactID + "", userId+"" };
					mContacts.remove(c);
					if (c instanceof Teacher) {
						mTeachers.remove(c);
					}
					if (c instanceof Parent) {
						mParents.remove(c);
					}
					removeContactInCacheMap(c);
					db.execSQL("delete from contact_table where contact_id=? and userId=? ", id);
					db.execSQL("delete from teacher_info_table where contact_id=? and userId=? ", id);
					db.execSQL("delete from parent_info_table where contact_id=? and userId=? ", id);
					Topic t = MessageManager.getManager().getTopic(
							c.contactID, (short) 100);
					if (t != null) {
						if (t.unReadMsg > 0) {
							MessageManager.getManager().notifyReadMsg(
									t.unReadMsg);
						}
						MessageManager.getManager().delTopic(t);
					}
				}

			}
			allOldContact.clear();
		}

	}

	/**
	 * Teacher-side counterpart of modifyParentContact. Inside one transaction it first upserts
	 * classes and groups with their member rows, then official accounts, teachers, parents and
	 * server-listed deletions. Class and group ids are not added to modifyIds. Member rows are
	 * only added here; stale ones are removed by checkModifyContact or delUnnecessaryContact. The
	 * in-memory collections are not updated.
	 */
	public Vector<Long> modifyTeacherContact(ContactTeacherProtocol pro,
			boolean isSynPortion) {

		boolean sysAllContact = false;
		if (getContactList().size() == 0) {
			sysAllContact = true;
		} else {
			if (isSynPortion) {
				checkModifyContact(pro);
			}
		}
		long myuserId = UserManager.getInstance().getUserInfo().getUserId();
		Vector<Long> modifyIds = new Vector<>();
		db.beginTransaction();
		// 班群IDs
		if (pro.classIDs != null) {
			for (int i = 0; i < pro.classIDs.length; i++) {
				// Class upsert: a new class gets its pinyin from Util.cn2Spell, and an existing
				// one has its name and pinyin refreshed.
				String[] id = new String[] { pro.classIDs[i] + "", myuserId+"" };
				Cursor result = db.rawQuery("select * from class_table where class_id = ? and userId=? ", id);
				if (result.getCount() == 0) {
					Object[] classInfo = new Object[] { pro.classIDs[i],
							pro.classNames[i],
							Util.cn2Spell(pro.classNames[i]), myuserId };
					db.execSQL("insert into class_table(class_id,class_name,class_pinyin_name,userId)values (?,?,?,?)", classInfo);
				} else {
					ContentValues cv = new ContentValues();
					cv.put("class_name", pro.classNames[i]);
					cv.put("class_pinyin_name",
							Util.cn2Spell(pro.classNames[i]));
					db.update("class_table", cv, "class_id=? and userId=? ", id);
				}
				result.close();
				// A null member array for a class means no member rows are written for it. The
				// classUserIDs array itself must be at least as long as classIDs.
				if (pro.classUserIDs[i] != null)
				for (int j = 0; j < pro.classUserIDs[i].length; j++) {
					String[] cID = new String[] { pro.classIDs[i] + "",
							pro.classUserIDs[i][j] + "" , myuserId+""};
					// A member row is inserted only when the class, member and user triple is
					// absent, so repeated syncs don't duplicate it.
					result = db.rawQuery("select * from class_member_table where class_id = ? and class_member_id = ?  and userId=? ", cID);
					if (result.getCount() == 0) {
						Object[] classMemberInfo = new Object[] { pro.classIDs[i],
								pro.classUserIDs[i][j], myuserId };
						db.execSQL("insert into class_member_table(class_id,class_member_id,userId)values (?,?,?)", classMemberInfo);
					}
					result.close();
				}
			}
		}

		// 组群IDs
		if (pro.groupIDs != null) {
			for (int i = 0; i < pro.groupIDs.length; i++) {
				String[] id = new String[] { pro.groupIDs[i] + "", myuserId+"" };
				// Groups are upserted the same way as classes, with the same duplicate check on
				// member rows.
				Cursor result = db.rawQuery("select * from group_table where group_id = ? and userId=? ", id);
				if (result.getCount() == 0) {
					Object[] groupInfo = new Object[] { pro.groupIDs[i],
							pro.groupNames[i],
							Util.cn2Spell(pro.groupNames[i]), myuserId };
					db.execSQL("insert into group_table(group_id,group_name,group_pinyin_name, userId) values (?,?,?,?)", groupInfo);
				} else {
					ContentValues cv = new ContentValues();
					cv.put("group_name", pro.groupNames[i]);
					cv.put("group_pinyin_name",
							Util.cn2Spell(pro.groupNames[i]));
					db.update("group_table", cv, "group_id=? and userId=? ", id);
				}
				result.close();
				if (pro.groupUserIDs[i] != null)
					for (int j = 0; j < pro.groupUserIDs[i].length; j++) {
						String[] gID = new String[] { pro.groupIDs[i] + "",
								pro.groupUserIDs[i][j] + "", myuserId+"" };
						result = db.rawQuery("select * from group_member_table where group_id = ? and group_member_id = ?  and userId=? ", gID);
						if (result.getCount() == 0) {
							Object[] groupMemberInfo = new Object[] { pro.groupIDs[i],
									pro.groupUserIDs[i][j], myuserId };
							db.execSQL("insert into group_member_table(group_id,group_member_id,userId)values (?,?,?)", groupMemberInfo);
						}
						result.close();
					}
			}
		}

		// 公众账号
		if (pro.pubAccountIDs != null) {
			// Official accounts here get no avatar download; otherwise they are written as in
			// modifyParentContact.
			int pubAccountLength = pro.pubAccountIDs.length;
			AppLogger.i("公众账号个数:" + pubAccountLength);
			for (int i = 0; i < pubAccountLength; i++) {
				modifyIds.add(pro.pubAccountIDs[i]);
				String avatarPubAccountAdresses = "";
				String[] id = new String[] { pro.pubAccountIDs[i] + "", myuserId+"" };
				Cursor result = db.rawQuery("select * from contact_table where contact_id = ? and userId=? ", id);
				if (result.getCount() == 0) {
					AppLogger.i("公众账号名称:" + pro.pubAccountNames[i]);
					Object[] contactInfo = {
							pro.pubAccountIDs[i],
							pro.pubAccountContactIDs[i],
							pro.pubAccountNames[i],
							pro.pubAccountNamesPY[i],
							"",
							pro.pubAccountNames[i],
							"",
							pro.pubAccountPreset[i],
							"",
							"",
							"",
							pro.pubAccountSignatures[i],
							"",
							avatarPubAccountAdresses,
							pro.pubAccountAvatarURLs[i] == null ? ""
									: pro.pubAccountAvatarURLs[i],
							4,
							(byte) 4, myuserId };

					// Logs only the SQL text, not the bound values.
					AppLogger
							.i("INSERT_CONTACT_INFO:insert into contact_table(contact_id,contact_server_id,contact_name,contact_pinyin_name,contact_sex,contact_aliass,contact_friend_state,contact_preset,contact_verify,contact_level,contact_phone_number,contact_signature,contact_student_birthday,contact_avatar,contact_avatar_url,contact_type,contact_state,userId)values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
					db.execSQL(
							"insert into contact_table(contact_id,contact_server_id,contact_name,contact_pinyin_name,contact_sex,contact_aliass,contact_friend_state,contact_preset,contact_verify,contact_level,contact_phone_number,contact_signature,contact_student_birthday,contact_avatar,contact_avatar_url,contact_type,contact_state,userId)values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
							contactInfo);

					Object[] teacherInfo = new Object[] { pro.pubAccountIDs[i],
							pro.pubAccountVisibles[i], myuserId };

					db.execSQL(
							"insert into pubaccount_info_table(contact_id,pubaccount_info_visible,userId)values (?,?,?)", teacherInfo);
				} else {
					AppLogger.i("公众账号名称:" + pro.pubAccountNames[i]);
					AppLogger.i("公众账号名称:"
							+ Util.cn2Spell(pro.pubAccountNames[i]));
					ContentValues cv = new ContentValues();
					cv.put("contact_server_id",
							pro.pubAccountContactIDs[i]);
					cv.put("contact_name", pro.pubAccountNames[i]);
					cv.put("contact_signature", pro.pubAccountSignatures[i]);
					cv.put("contact_pinyin_name",
							Util.cn2Spell(pro.pubAccountNames[i]));
					cv.put("contact_avatar", avatarPubAccountAdresses);
					cv.put(
							"contact_avatar_url",
							pro.pubAccountAvatarURLs[i] == null ? ""
									: pro.pubAccountAvatarURLs[i]);
					cv.put("contact_type", 4);
					cv.put("contact_preset", pro.pubAccountPreset[i]);

					db.update("contact_table", cv, "contact_id =?  and userId=? ", id);
					ContentValues cv1 = new ContentValues();
					cv1.put("pubaccount_info_visible", pro.pubAccountVisibles[i]);
					db.update("pubaccount_info_table", cv1, "contact_id =?  and userId=? ", id);
				}
				result.close();
			}
		}

		// 老师IDs
		if (pro.teacherIDs != null) {
			for (int i = 0; i < pro.teacherIDs.length; i++) {
				// Same teacher handling as modifyParentContact, including the -1 skip, the
				// sysAllContact friend-state rule and the "||" join.
				if (pro.teacherIDs[i] >= 0) {
					modifyIds.add(pro.teacherIDs[i]);
					String avatarTeacherAdresses = "";
					String[] id = new String[] { pro.teacherIDs[i] + "", myuserId+"" };
					Cursor result = db.rawQuery("select * from contact_table where contact_id = ? and userId=? ", id);
					if (result.getCount() == 0) {
						// 存在sd卡中且为新联系人时下载头像数据
						boolean sdCardExist = Environment
								.getExternalStorageState().equals(
										android.os.Environment.MEDIA_MOUNTED);
						if (sdCardExist) {
							Util.downloadNewAvatar(pro.teacherAvatarURLs[i],
									avatarTeacherAdresses);
						}
						int friendState = pro.teacherFriendState[i];
						if (pro.teacherPreset[i] == 0) {
							if (!sysAllContact) {
								if (pro.teacherFriendState[i] == 1) {
									friendState = 3;
								}
							}
							if (pro.teacherFriendState[i] == 0) {
								ContactManager.getInstance()
										.saveNewContactRequestNum(
												pro.teacherIDs[i]);
							}
						}
						Object[] contactInfo = new Object[] { pro.teacherIDs[i],
								pro.teacherContactIDs[i], pro.teacherNames[i],
								pro.teacherAliasesPY[i], pro.teacherSexs[i],
								pro.teacherAliases[i], friendState,
								pro.teacherPreset[i], pro.teacherVerifyText[i],
								pro.teacherLevels[i], pro.teacherPhones[i],
								pro.teacherSignatures[i],
								pro.teacherBirthdays[i], avatarTeacherAdresses,
								pro.teacherAvatarURLs[i] == null ? ""
										: pro.teacherAvatarURLs[i], 1,
								(byte) 4, myuserId };

						db.execSQL(
								"insert into contact_table(contact_id,contact_server_id,contact_name,contact_pinyin_name,contact_sex,contact_aliass,contact_friend_state,contact_preset,contact_verify,contact_level,contact_phone_number,contact_signature,contact_student_birthday,contact_avatar,contact_avatar_url,contact_type,contact_state,userId)values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
								contactInfo);

						String teacherClssInfos = "";
						if (pro.teacherClassInfos != null
								&& pro.teacherClassInfos[i] != null) {
							teacherClssInfos = pro.teacherClassInfos[i][0];
							if (pro.teacherClassInfos[i].length > 1) {
								for (int j = 1; j < pro.teacherClassInfos[i].length; j++) {
									teacherClssInfos += "||"
											+ pro.teacherClassInfos[i][j];
								}
							}
						}

						Object[] teacherInfo = new Object[] { pro.teacherIDs[i],
								pro.teacherHonorInfos[i], teacherClssInfos,
								pro.teacherVisibles[i], myuserId };

						db.execSQL(
								"insert into teacher_info_table(contact_id,teacher_honor,teacher_class_info,teacher_info_visible,userId)values (?,?,?,?,?)", teacherInfo);
					} else {
						result.moveToFirst();
						ContentValues cv = new ContentValues();
						cv.put("contact_server_id",
								pro.teacherContactIDs[i]);
						cv.put("contact_name", pro.teacherNames[i]);
						cv.put("contact_pinyin_name", pro.teacherAliasesPY[i]);
						cv.put("contact_sex", pro.teacherSexs[i]);
						cv.put("contact_aliass", pro.teacherAliases[i]);
						cv.put("contact_friend_state",
								pro.teacherFriendState[i]);
						cv.put("contact_preset", pro.teacherPreset[i]);
						cv.put("contact_verify", pro.teacherVerifyText[i]);
						cv.put("contact_level", pro.teacherLevels[i]);
						cv.put("contact_phone_number", pro.teacherPhones[i]);
						cv.put("contact_signature",
								pro.teacherSignatures[i]);
						cv.put("contact_student_birthday",
								pro.teacherBirthdays[i]);
						cv.put("contact_avatar", avatarTeacherAdresses);
						cv.put(
								"contact_avatar_url",
								pro.teacherAvatarURLs[i] == null ? ""
										: pro.teacherAvatarURLs[i]);
						cv.put("contact_type", 1);
						db.update("contact_table", cv, "contact_id =?  and userId=? ", id);
						String teacherClssInfos = "";
						if (pro.teacherClassInfos != null
								&& pro.teacherClassInfos[i] != null) {
							teacherClssInfos = pro.teacherClassInfos[i][0];
							if (pro.teacherClassInfos[i].length > 1) {
								for (int j = 1; j < pro.teacherClassInfos[i].length; j++) {
									teacherClssInfos += "||"
											+ pro.teacherClassInfos[i][j];
								}
							}
						}
						ContentValues cv1 = new ContentValues();
						cv1.put("teacher_honor", pro.teacherHonorInfos[i]);
						cv1.put("teacher_class_info", teacherClssInfos);
						cv1.put("teacher_info_visible", pro.teacherVisibles[i]);
						db.update("teacher_info_table", cv1, "contact_id =?  and userId=? ", id);
					}
					result.close();
				}

			}
		}

		// Parent handling follows modifyParentContact, with presence again tested through the
		// parent_info and contact_table join.
		if (pro.parentIDs != null) {
			for (int i = 0; i < pro.parentIDs.length; i++) {
				if (pro.parentIDs[i] >= 0) {
					modifyIds.add(pro.parentIDs[i]);
					String avatarChildAdresses = "";
					String[] id = new String[] { pro.parentIDs[i] + "", myuserId+"" };
					Cursor result = db.rawQuery("select * from parent_info_table a , contact_table b where a.contact_id = b.contact_id and a.contact_id = ? and a.userId=? and a.userId=b.userId", id);
					if (result.getCount() == 0) {
						// 存在sd卡中且为新联系人时下载头像数据
						boolean sdCardExist = Environment
								.getExternalStorageState().equals(
										android.os.Environment.MEDIA_MOUNTED);
						if (sdCardExist) {
							Util.downloadNewAvatar(pro.childAvatarURLs[i],
									avatarChildAdresses);
						}
						int friendState = pro.parentFriendState[i];
						if (pro.parentPreset[i] == 0) {
							if (!sysAllContact) {
								if (pro.parentFriendState[i] == 1) {
									friendState = 3;
								}
							}
							if (pro.parentFriendState[i] == 0) {
								ContactManager.getInstance()
										.saveNewContactRequestNum(
												pro.parentIDs[i]);
							}
						}
						Object[] contactInfo = {
								pro.parentIDs[i],
								pro.parentContactIDs[i],
								pro.parentNames[i],
								pro.parentAliasesPY[i],
								pro.parentSexs[i],
								pro.parentAliases[i],
								friendState,
								pro.parentPreset[i],
								pro.parentVerifyText[i],
								pro.parentLevels[i],
								pro.parentPhones[i],
								pro.childSignatures[i],
								pro.parentBirthdays[i],
								"",
								"",
								2,
								pro.parentStates[i], myuserId };
						db.execSQL(
								"insert into contact_table(contact_id,contact_server_id,contact_name,contact_pinyin_name,contact_sex,contact_aliass,contact_friend_state,contact_preset,contact_verify,contact_level,contact_phone_number,contact_signature,contact_student_birthday,contact_avatar,contact_avatar_url,contact_type,contact_state,userId)values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
								contactInfo);

						String childClssInfos = "";
						if (pro.childClassInfos != null
								&& pro.childClassInfos[i] != null) {
							childClssInfos = pro.childClassInfos[i][0];
							if (pro.childClassInfos[i].length > 1) {
								for (int j = 1; j < pro.childClassInfos[i].length; j++) {
									childClssInfos += "||"
											+ pro.childClassInfos[i][j];
								}
							}
						}

						// Unlike modifyParentContact, child name and birthday are passed through
						// here without replacing nulls.
						Object[] childInfo = new Object[] { pro.parentIDs[i],
								pro.childIDs[i], avatarChildAdresses,
								pro.childAvatarURLs[i] == null ? ""
										: pro.childAvatarURLs[i],
								pro.childNames[i], pro.childSexs[i],
								pro.childBirthdays[i], childClssInfos,
								pro.childVisibles[i], myuserId };
						db.execSQL(
								"insert into parent_info_table(contact_id,child_id,child_avatar,child_avatar_url,child_name,child_sex,child_birthday,child_class_info,child_info_visible,userId)values (?,?,?,?,?,?,?,?,?,?)",
								childInfo);
					} else {
						result.moveToFirst();
						ContentValues cv = new ContentValues();
						cv.put("contact_server_id",
								pro.parentContactIDs[i]);
						cv.put("contact_name", pro.parentNames[i]);
						cv.put("contact_pinyin_name", pro.parentAliasesPY[i]);
						cv.put("contact_sex", pro.parentSexs[i]);
						cv.put("contact_aliass", pro.parentAliases[i]);
						cv.put("contact_friend_state",
								pro.parentFriendState[i]);
						cv.put("contact_preset", pro.parentPreset[i]);
						cv.put("contact_verify", pro.parentVerifyText[i]);
						cv.put("contact_level", pro.parentLevels[i]);
						cv.put("contact_phone_number", pro.parentPhones[i]);
						cv.put("contact_signature",
								pro.childSignatures[i]);
						cv.put("contact_student_birthday", pro.parentBirthdays[i]);
						cv.put("contact_avatar", "");
						cv.put("contact_type", 2);
						cv.put("contact_state", pro.parentStates[i]);
						db.update("contact_table", cv, "contact_id =?  and userId=? ", id);
						String childClssInfos = "";
						if (pro.childClassInfos != null
								&& pro.childClassInfos[i] != null) {
							childClssInfos = pro.childClassInfos[i][0];
							if (pro.childClassInfos[i].length > 1) {
								for (int j = 1; j < pro.childClassInfos[i].length; j++) {
									childClssInfos += "||"
											+ pro.childClassInfos[i][j];
								}
							}
						}
						ContentValues cv1 = new ContentValues();
						cv1.put("child_id", pro.childIDs[i]);
						cv1.put("child_avatar", avatarChildAdresses);
						cv1.put(
								"child_avatar_url",
								pro.childAvatarURLs[i] == null ? ""
										: pro.childAvatarURLs[i]);
						cv1.put("child_name", pro.childNames[i]);
						cv1.put("child_sex", pro.childSexs[i]);
						cv1.put("child_birthday", pro.childBirthdays[i]);
						cv1.put("child_class_info", childClssInfos);
						cv1.put("child_info_visible", pro.childVisibles[i]);
						db.update("parent_info_table", cv1, "contact_id =?  and userId=? ", id);
					}
					result.close();
				}

			}
		}

		// Server-listed deletions here also remove the contact's group_member_table rows;
		// class_member_table rows keep their stored values.
		if (pro.delContactIds != null) {
			for (int i = 0; i < pro.delContactIds.length; i++) {
				modifyIds.add(pro.delContactIds[i]);
				String[] id = new String[] { pro.delContactIds[i] + "", myuserId+"" };
				Cursor result = db.rawQuery(
						"select * from contact_table where contact_server_id = ? and userId=? ", id);
				if (result.getCount() > 0) {
					result.moveToFirst();
					long userID = result.getLong(result
							.getColumnIndex("contact_id"));
					String[] id1 = new String[] {
							new StringBuilder().append(userID).toString() , myuserId+""};

					db.execSQL("delete from group_member_table where group_member_id=? and userId=? ", id1); // 从组群员列表中删除
					db.execSQL("delete from contact_table where contact_id=? and userId=? ", id1);
					db.execSQL("delete from teacher_info_table where contact_id=? and userId=? ", id1);
					db.execSQL("delete from parent_info_table where contact_id=? and userId=? ", id1);

					Topic t = MessageManager.getManager().getTopic(userID,
							(short) 100);
					MessageManager.getManager().delTopic(t);
				}
				result.close();
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		return modifyIds;
	}

	/**
	 * Drops all in-memory state and the singleton without touching the database, so the next
	 * getContact reloads from the tables. The static db handle keeps its value.
	 */
	public void resetMSContact() {
		if (mGroups != null) {
			mGroups.clear();
		}
		if (mContacts != null) {
			mContacts.clear();
		}
		if (mClasses != null) {
			mClasses.clear();
		}
		if (mTeachers != null) {
			mTeachers.clear();
		}
		if (mParents != null) {
			mParents.clear();
		}
		if (mNewContacts != null) {
			mNewContacts.clear();
		}
		if (mOfficalAccounts != null) {
			mOfficalAccounts.clear();
		}
		contactIdCacheMap.clear();
		contactSidCacheMap.clear();
		newFriendReqCount=0;
		instance = null;
	}

	/**
	 * Deletes every row of the current user from the eight contact-related tables through the
	 * given handle, one statement at a time without a transaction. A null handle does nothing. The
	 * in-memory objects are untouched; resetMSContact drops them.
	 */
	public static void clearContactData(SQLiteDatabase db){
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		if(db!=null){
			AppLogger.i("dcc","clear user data");
			String[] id = new String[] { userId+""};
			db.execSQL("delete from contact_table where userId=? ", id); 
			db.execSQL("delete from parent_info_table where userId=? ", id);
			db.execSQL("delete from teacher_info_table where userId=? ", id);
			db.execSQL("delete from pubaccount_info_table where userId=? ", id);
			db.execSQL("delete from class_table where userId=? ", id);
			db.execSQL("delete from group_table where userId=? ", id);
			db.execSQL("delete from class_member_table where userId=? ", id);
			db.execSQL("delete from group_member_table where userId=? ", id);
		}
	}
	
	/**
	 * Writes the protocol to the tables like modifyTeacherContact and mirrors each row into memory
	 * right after writing it, through the cache helpers. Order matters: contacts are cached before
	 * classes and groups, so member lookups by id find contacts added in this same call. There is
	 * no transaction and no checkModifyContact pass, and sysAllContact plays no part; isPush
	 * decides the friend-state handling instead. The contact lists are re-sorted at the end, but
	 * mGroups is not.
	 */
	public  Vector<Long> modifyTeacherContact2Cache(ContactTeacherProtocol pro,boolean isPush) {
		AppLogger.i("dcc","modifyTeacherContact2Cache");
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		Vector<Long> modifyIds = new Vector<Long>();
		if (pro.pubAccountIDs != null) {
			int pubAccountLength = pro.pubAccountIDs.length;
			AppLogger.i("公众账号个数:" + pubAccountLength);
			for (int i = 0; i < pubAccountLength; i++) {
				modifyIds.add(pro.pubAccountIDs[i]);
				String avatarPubAccountAdresses = "";
				String[] id = new String[] { pro.pubAccountIDs[i] + "", userId+"" };
				Cursor result = db.rawQuery("select * from contact_table where contact_id = ? and userId=? ", id);
				if (result.getCount() == 0) {
					AppLogger.i("公众账号名称:" + pro.pubAccountNames[i]);
					Object[] contactInfo = {
							pro.pubAccountIDs[i],
							pro.pubAccountContactIDs[i],
							pro.pubAccountNames[i],
							pro.pubAccountNamesPY[i],
							"",
							pro.pubAccountNames[i],
							"",
							pro.pubAccountPreset[i],
							"",
							"",
							"",
							pro.pubAccountSignatures[i],
							"",
							avatarPubAccountAdresses,
							pro.pubAccountAvatarURLs[i] == null ? ""
									: pro.pubAccountAvatarURLs[i],
							4,
							(byte) 4, userId };

					AppLogger
							.i("INSERT_CONTACT_INFO:insert into contact_table(contact_id,contact_server_id,contact_name,contact_pinyin_name,contact_sex,contact_aliass,contact_friend_state,contact_preset,contact_verify,contact_level,contact_phone_number,contact_signature,contact_student_birthday,contact_avatar,contact_avatar_url,contact_type,contact_state,userId)values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
					db.execSQL(
							"insert into contact_table(contact_id,contact_server_id,contact_name,contact_pinyin_name,contact_sex,contact_aliass,contact_friend_state,contact_preset,contact_verify,contact_level,contact_phone_number,contact_signature,contact_student_birthday,contact_avatar,contact_avatar_url,contact_type,contact_state,userId)values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
							contactInfo);

					Object[] teacherInfo = new Object[] { pro.pubAccountIDs[i],
							pro.pubAccountVisibles[i], userId };

					db.execSQL(
							"insert into pubaccount_info_table(contact_id,pubaccount_info_visible,userId)values (?,?,?)", teacherInfo);
				} else {
					AppLogger.i("公众账号名称:" + pro.pubAccountNames[i]);
					AppLogger.i("公众账号名称:"
							+ Util.cn2Spell(pro.pubAccountNames[i]));
					ContentValues cv = new ContentValues();
					cv.put("contact_server_id",
							pro.pubAccountContactIDs[i]);
					cv.put("contact_name", pro.pubAccountNames[i]);
					cv.put("contact_signature", pro.pubAccountSignatures[i]);
					cv.put("contact_pinyin_name",
							Util.cn2Spell(pro.pubAccountNames[i]));
					cv.put("contact_avatar", avatarPubAccountAdresses);
					cv.put(
							"contact_avatar_url",
							pro.pubAccountAvatarURLs[i] == null ? ""
									: pro.pubAccountAvatarURLs[i]);
					cv.put("contact_type", 4);
					cv.put("contact_preset", pro.pubAccountPreset[i]);

					db.update("contact_table", cv, "contact_id =?  and userId=? ", id);
					ContentValues cv1 = new ContentValues();
					cv1.put("pubaccount_info_visible", pro.pubAccountVisibles[i]);
					db.update("pubaccount_info_table", cv1, "contact_id =?  and userId=? ", id);
				}
				result.close();
				
				cacheData2OfficialContact(pro, i, avatarPubAccountAdresses);
			}
		}
		// 老师IDs
		if (pro.teacherIDs != null) {
			for (int i = 0; i < pro.teacherIDs.length; i++) {
				if (pro.teacherIDs[i] >= 0) {
					modifyIds.add(pro.teacherIDs[i]);
					String avatarTeacherAdresses = "";
					String[] id = new String[] { pro.teacherIDs[i] + "", userId+"" };
					Cursor result = db.rawQuery("select * from contact_table where contact_id = ? and userId=? ", id);
					if (result.getCount() == 0) {
						// For a new non-preset teacher on a push, state 1 is stored as 3, and
						// every other state is reported to saveNewContactRequestNum. Without
						// isPush, the protocol state is stored unchanged and nothing is reported.
						// For example, a push with state 2 and preset 0 stores 2 and still records
						// a request.
						int friendState = pro.teacherFriendState[i];
						if (pro.teacherPreset[i] == 0) {
							if(isPush){
								if (pro.teacherFriendState[i] == 1) {
									friendState = 3;
								}else{
									ContactManager.getInstance().saveNewContactRequestNum(
										pro.teacherIDs[i]);
								}
								
							}
						}
						Object[] contactInfo = new Object[] { pro.teacherIDs[i],
								pro.teacherContactIDs[i], pro.teacherNames[i],
								pro.teacherAliasesPY[i], pro.teacherSexs[i],
								pro.teacherAliases[i], friendState,
								pro.teacherPreset[i], pro.teacherVerifyText[i],
								pro.teacherLevels[i], pro.teacherPhones[i],
								pro.teacherSignatures[i],
								pro.teacherBirthdays[i], avatarTeacherAdresses,
								pro.teacherAvatarURLs[i] == null ? ""
										: pro.teacherAvatarURLs[i], 1,
								(byte) 4, userId };

						db.execSQL(
								"insert into contact_table(contact_id,contact_server_id,contact_name,contact_pinyin_name,contact_sex,contact_aliass,contact_friend_state,contact_preset,contact_verify,contact_level,contact_phone_number,contact_signature,contact_student_birthday,contact_avatar,contact_avatar_url,contact_type,contact_state,userId)values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
								contactInfo);

						String teacherClssInfos = "";
						if (pro.teacherClassInfos != null
								&& pro.teacherClassInfos[i] != null) {
							teacherClssInfos = pro.teacherClassInfos[i][0];
							if (pro.teacherClassInfos[i].length > 1) {
								for (int j = 1; j < pro.teacherClassInfos[i].length; j++) {
									teacherClssInfos += "||"
											+ pro.teacherClassInfos[i][j];
								}
							}
						}

						Object[] teacherInfo = new Object[] { pro.teacherIDs[i],
								pro.teacherHonorInfos[i], teacherClssInfos,
								pro.teacherVisibles[i], userId };

						db.execSQL(
								"insert into teacher_info_table(contact_id,teacher_honor,teacher_class_info,teacher_info_visible,userId)values (?,?,?,?,?)", teacherInfo);
					} else {
						ContentValues cv = new ContentValues();
						cv.put("contact_server_id",
								pro.teacherContactIDs[i]);
						cv.put("contact_name", pro.teacherNames[i]);
						cv.put("contact_pinyin_name", pro.teacherAliasesPY[i]);
						cv.put("contact_sex", pro.teacherSexs[i]);
						cv.put("contact_aliass", pro.teacherAliases[i]);
						cv.put("contact_friend_state",
								pro.teacherFriendState[i]);
						cv.put("contact_preset", pro.teacherPreset[i]);
						cv.put("contact_verify", pro.teacherVerifyText[i]);
						cv.put("contact_level", pro.teacherLevels[i]);
						cv.put("contact_phone_number", pro.teacherPhones[i]);
						cv.put("contact_signature",
								pro.teacherSignatures[i]);
						cv.put("contact_student_birthday",
								pro.teacherBirthdays[i]);
						cv.put("contact_avatar", avatarTeacherAdresses);
						cv.put(
								"contact_avatar_url",
								pro.teacherAvatarURLs[i] == null ? ""
										: pro.teacherAvatarURLs[i]);
						cv.put("contact_type", 1);
						db.update("contact_table", cv, "contact_id =?  and userId=? ", id);
						String teacherClssInfos = "";
						if (pro.teacherClassInfos != null
								&& pro.teacherClassInfos[i] != null) {
							teacherClssInfos = pro.teacherClassInfos[i][0];
							if (pro.teacherClassInfos[i].length > 1) {
								for (int j = 1; j < pro.teacherClassInfos[i].length; j++) {
									teacherClssInfos += "||"
											+ pro.teacherClassInfos[i][j];
								}
							}
						}
						ContentValues cv1 = new ContentValues();
						cv1.put("teacher_honor", pro.teacherHonorInfos[i]);
						cv1.put("teacher_class_info", teacherClssInfos);
						cv1.put("teacher_info_visible", pro.teacherVisibles[i]);
						db.update("teacher_info_table", cv1, "contact_id =?  and userId=? ", id);
					}
					result.close();
					
					// Runs after the row is written and the cursor closed, because the helper
					// rereads teacher_info_table for this contact to refresh honor, class list and
					// visibility.
					cacheData2TeacherContact(pro, i, avatarTeacherAdresses,isPush);
				}
			}
		}

		if (pro.parentIDs != null) {
			for (int i = 0; i < pro.parentIDs.length; i++) {
				if (pro.parentIDs[i] >= 0) {
					modifyIds.add(pro.parentIDs[i]);
					String avatarChildAdresses = "";
					String[] id = new String[] { pro.parentIDs[i] + "", userId+"" };
					Cursor result = db.rawQuery("select * from parent_info_table a , contact_table b where a.contact_id = b.contact_id and a.contact_id = ? and a.userId=? and a.userId=b.userId", id);
					if (result.getCount() == 0) {
						// Same isPush friend-state rule as for teachers.
						int friendState = pro.parentFriendState[i];
						if (pro.parentPreset[i] == 0) {
							if(isPush){
								if (pro.parentFriendState[i] == 1) {
									friendState = 3;
								}else{
									ContactManager.getInstance().saveNewContactRequestNum(pro.parentIDs[i]);
								}
							}
						}
						Object[] contactInfo = new Object[] { pro.parentIDs[i],
								pro.parentContactIDs[i], pro.parentNames[i],
								pro.parentAliasesPY[i], pro.parentSexs[i],
								pro.parentAliases[i], friendState,
								pro.parentPreset[i], pro.parentVerifyText[i],
								pro.parentLevels[i], pro.parentPhones[i],
								pro.childSignatures[i], pro.parentBirthdays[i],
								"", "", 2, pro.parentStates[i], userId };
						db.execSQL(
								"insert into contact_table(contact_id,contact_server_id,contact_name,contact_pinyin_name,contact_sex,contact_aliass,contact_friend_state,contact_preset,contact_verify,contact_level,contact_phone_number,contact_signature,contact_student_birthday,contact_avatar,contact_avatar_url,contact_type,contact_state,userId)values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
								contactInfo);

						String childClssInfos = "";
						if (pro.childClassInfos != null
								&& pro.childClassInfos[i] != null) {
							childClssInfos = pro.childClassInfos[i][0];
							if (pro.childClassInfos[i].length > 1) {
								for (int j = 1; j < pro.childClassInfos[i].length; j++) {
									childClssInfos += "||"
											+ pro.childClassInfos[i][j];
								}
							}
						}
						Object[] childInfo = new Object[] { pro.parentIDs[i],
								pro.childIDs[i], avatarChildAdresses,
								pro.childAvatarURLs[i] == null ? ""
										: pro.childAvatarURLs[i], pro.childNames[i], pro.childSexs[i],
								pro.childBirthdays[i], childClssInfos, pro.childVisibles[i], userId };
						db.execSQL(
								"insert into parent_info_table(contact_id,child_id,child_avatar,child_avatar_url,child_name,child_sex,child_birthday,child_class_info,child_info_visible,userId)values (?,?,?,?,?,?,?,?,?,?)",
								childInfo);
					} else {
						ContentValues cv = new ContentValues();
						cv.put("contact_server_id",
								pro.parentContactIDs[i]);
						cv.put("contact_name", pro.parentNames[i]);
						cv.put("contact_pinyin_name", pro.parentAliasesPY[i]);
						cv.put("contact_sex", pro.parentSexs[i]);
						cv.put("contact_aliass", pro.parentAliases[i]);
						cv.put("contact_friend_state",
								pro.parentFriendState[i]);
						cv.put("contact_preset", pro.parentPreset[i]);
						cv.put("contact_verify", pro.parentVerifyText[i]);
						cv.put("contact_level", pro.parentLevels[i]);
						cv.put("contact_phone_number", pro.parentPhones[i]);
						cv.put("contact_signature",
								pro.childSignatures[i]);
						cv.put("contact_student_birthday", pro.parentBirthdays[i]);
						cv.put("contact_avatar", "");
						cv.put("contact_type", 2);
						cv.put("contact_state", pro.parentStates[i]);
						db.update("contact_table", cv, "contact_id =?  and userId=? ", id);
						String childClssInfos = "";
						if (pro.childClassInfos != null
								&& pro.childClassInfos[i] != null) {
							childClssInfos = pro.childClassInfos[i][0];
							if (pro.childClassInfos[i].length > 1) {
								for (int j = 1; j < pro.childClassInfos[i].length; j++) {
									childClssInfos += "||"
											+ pro.childClassInfos[i][j];
								}
							}
						}
						ContentValues cv1 = new ContentValues();
						cv1.put("child_id", pro.childIDs[i]);
						cv1.put("child_avatar", avatarChildAdresses);
						cv1.put(
								"child_avatar_url",
								pro.childAvatarURLs[i] == null ? ""
										: pro.childAvatarURLs[i]);
						cv1.put("child_name", pro.childNames[i]);
						cv1.put("child_sex", pro.childSexs[i]);
						cv1.put("child_birthday", pro.childBirthdays[i]);
						cv1.put("child_class_info", childClssInfos);
						cv1.put("child_info_visible", pro.childVisibles[i]);
						db.update("parent_info_table", cv1, "contact_id =?  and userId=? ", id);
					}
					result.close();
					
					// Mirrors the parent into memory; the helper rereads parent_info_table for the
					// child fields written just above.
					cacheData2ParentContact(pro, i, avatarChildAdresses,isPush);
					
					
				}

			}
		}

		// Classes come after all contacts, so cacheClassData2TeacherContact can resolve member ids
		// that were written or cached above.
		if (pro.classIDs != null) {
			for (int i = 0; i < pro.classIDs.length; i++) {
				String[] id = new String[] { pro.classIDs[i] + "", userId+"" };
				Cursor result = db.rawQuery("select * from class_table where class_id = ? and userId=? ", id);
				if (result.getCount() == 0) {
					Object[] classInfo = new Object[] { pro.classIDs[i],
							pro.classNames[i],
							Util.cn2Spell(pro.classNames[i]), userId };
					db.execSQL("insert into class_table(class_id,class_name,class_pinyin_name,userId)values (?,?,?,?)", classInfo);
				} else {
					ContentValues cv = new ContentValues();
					cv.put("class_name", pro.classNames[i]);
					cv.put("class_pinyin_name",
							Util.cn2Spell(pro.classNames[i]));
					db.update("class_table", cv, "class_id=? and userId=? ", id);
				}
				result.close();
				if (pro.classUserIDs[i] != null)
				for (int j = 0; j < pro.classUserIDs[i].length; j++) {
					String[] cID = new String[] { pro.classIDs[i] + "",
							pro.classUserIDs[i][j] + "" , userId+""};
					result = db.rawQuery("select * from class_member_table where class_id = ? and class_member_id = ?  and userId=? ", cID);
					if (result.getCount() == 0) {
						Object[] classMemberInfo = new Object[] { pro.classIDs[i],
								pro.classUserIDs[i][j], userId };
						db.execSQL("insert into class_member_table(class_id,class_member_id,userId)values (?,?,?)", classMemberInfo);
					}
					result.close();
				}
				// Only member ids present in contactIdCacheMap become in-memory members; the
				// member rows are written regardless.
				cacheClassData2TeacherContact(pro, i);
			}
		}

		// 组群IDs
		if (pro.groupIDs != null) {
			for (int i = 0; i < pro.groupIDs.length; i++) {
				String[] id = new String[] { pro.groupIDs[i] + "", userId+"" };
				Cursor result = db.rawQuery("select * from group_table where group_id = ? and userId=? ", id);
				if (result.getCount() == 0) {
					Object[] groupInfo = new Object[] { pro.groupIDs[i],
							pro.groupNames[i],
							Util.cn2Spell(pro.groupNames[i]), userId };
					db.execSQL("insert into group_table(group_id,group_name,group_pinyin_name, userId) values (?,?,?,?)", groupInfo);
				} else {
					ContentValues cv = new ContentValues();
					cv.put("group_name", pro.groupNames[i]);
					cv.put("group_pinyin_name",
							Util.cn2Spell(pro.groupNames[i]));
					db.update("group_table", cv, "group_id=? and userId=? ", id);
				}
				result.close();
				if (pro.groupUserIDs[i] != null)
					for (int j = 0; j < pro.groupUserIDs[i].length; j++) {
						String[] gID = new String[] { pro.groupIDs[i] + "",
								pro.groupUserIDs[i][j] + "", userId+"" };
						result = db.rawQuery("select * from group_member_table where group_id = ? and group_member_id = ?  and userId=? ", gID);
						if (result.getCount() == 0) {
							Object[] groupMemberInfo = new Object[] { pro.groupIDs[i],
									pro.groupUserIDs[i][j], userId };
							db.execSQL("insert into group_member_table(group_id,group_member_id,userId)values (?,?,?)", groupMemberInfo);
						}
						result.close();
					}
				// Groups follow the same rule, through cacheGroupData2TeacherContact.
				cacheGroupData2TeacherContact(pro, i);
			}
		}

		// Deletions remove the contact's rows, including its class and group member rows, together
		// with its type-100 topic.
		if (pro.delContactIds != null) {
			for (int i = 0; i < pro.delContactIds.length; i++) {
				modifyIds.add(pro.delContactIds[i]);
				String[] id = new String[] { pro.delContactIds[i] + "", userId+"" };
				Cursor result = db.rawQuery(
						"select * from contact_table where contact_server_id = ? and userId=? ", id);
				if (result.getCount() > 0) {
					result.moveToFirst();
					long contactId = result.getLong(result
							.getColumnIndex("contact_id"));
					String[] id1 = new String[] { contactId + "", userId+"" };

					db.execSQL("delete from group_member_table where group_member_id=? and userId=? ", id1); // 从组群员列表中删除
					db.execSQL("delete from contact_table where contact_id=? and userId=? ", id1);
					db.execSQL("delete from teacher_info_table where contact_id=? and userId=? ", id1);
					db.execSQL("delete from parent_info_table where contact_id=? and userId=? ", id1);
					db.execSQL(
							"delete from class_member_table where class_member_id=? and userId=? ",
									id1);

					Topic t = MessageManager.getManager().getTopic(contactId,
							(short) 100);
					MessageManager.getManager().delTopic(t);
				}
				result.close();
				// The in-memory removal is keyed by the server id and runs even when no row
				// matched. The contact is taken out of mContacts, mOfficalAccounts, mNewContacts,
				// every group and class member list, and both maps.
				Contact c = getAContactByRelaID(pro.delContactIds[i]);
				if(c != null){
					if(mContacts.contains(c)){
						mContacts.remove(c);
					}
					if(mOfficalAccounts.contains(c)){
						mOfficalAccounts.remove(c);
					}
					if(mNewContacts.contains(c)){
						mNewContacts.remove(c);
					}
					for(Group g:mGroups){
						if(g!=null&&g.mGroupMembers!=null){
							if(g.mGroupMembers.contains(c)){
								g.mGroupMembers.remove(c);
							}
						}
					}
					
					for(SchoolClass sc:mClasses){
						if(sc!=null&&sc.mGroupMembers!=null){
							if(sc.mGroupMembers.contains(c)){
								sc.mGroupMembers.remove(c);
							}
						}
					}
					removeContactInCacheMap(c);
				}
			}
		}
		// Re-sorts contact and member lists after all the additions and removals above.
		sortContactByPY();
		return modifyIds;
	}

	/**
	 * Parent-side counterpart of modifyTeacherContact2Cache. No classes or groups are read from
	 * the protocol, so only official accounts, teachers, parents and deletions are written and
	 * mirrored into memory, again without a transaction. Teacher avatar addresses are derived from
	 * the URL here, and deletions touch neither the member tables nor the member lists.
	 */
	public Vector<Long> modifyParentContact2Cache(ContactParentProtocol pro,boolean isPush) {
		
		AppLogger.i("dcc","modifyParentContact2Cache");
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		Vector<Long> modifyIds = new Vector<Long>();
		// 公众账号
		if (pro.pubAccountIDs != null) {
			int pubAccountLength = pro.pubAccountIDs.length;
			AppLogger.i("公众账号个数:" + pubAccountLength);
			for (int i = 0; i < pubAccountLength; i++) {
				modifyIds.add(pro.pubAccountIDs[i]);
				String avatarPubAccountAdresses = "";
				String[] id = new String[] { pro.pubAccountIDs[i] + "",
						userId + "" };
				Cursor result = db.rawQuery("select * from contact_table where contact_id = ? and userId=? ", id);
				if (result.getCount() == 0) {
					AppLogger.i("公众账号名称:" + pro.pubAccountNames[i]);
					Object[] contactInfo = {
							pro.pubAccountIDs[i],
							pro.pubAccountContactIDs[i],
							pro.pubAccountNames[i],
							pro.pubAccountNamesPY[i],
							"",
							pro.pubAccountNames[i],
							"",
							pro.pubAccountPreset[i],
							"",
							"",
							"",
							pro.pubAccountSignatures[i],
							"",
							avatarPubAccountAdresses,
							pro.pubAccountAvatarURLs[i] == null ? ""
									: pro.pubAccountAvatarURLs[i],
							4,
							(byte) 4, userId };

					db.execSQL("insert into contact_table(contact_id,contact_server_id,contact_name,contact_pinyin_name,contact_sex,contact_aliass,contact_friend_state,contact_preset,contact_verify,contact_level,contact_phone_number,contact_signature,contact_student_birthday,contact_avatar,contact_avatar_url,contact_type,contact_state,userId)values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
							contactInfo);

					Object[] teacherInfo = new Object[] { pro.pubAccountIDs[i],
							pro.pubAccountVisibles[i], userId };

					db.execSQL("insert into pubaccount_info_table(contact_id,pubaccount_info_visible,userId)values (?,?,?)", teacherInfo);
				} else {
					AppLogger.i("公众账号名称:" + pro.pubAccountNames[i]);
					AppLogger.i("公众账号名称:"
							+ Util.cn2Spell(pro.pubAccountNames[i]));
					result.moveToFirst();
					result.getString(result.getColumnIndex("contact_avatar"));
					ContentValues cv = new ContentValues();
					cv.put("contact_server_id", pro.pubAccountContactIDs[i]);
					cv.put("contact_name", pro.pubAccountNames[i]);
					cv.put("contact_signature", pro.pubAccountSignatures[i]);
					cv.put("contact_pinyin_name",
							Util.cn2Spell(pro.pubAccountNames[i]));
					cv.put("contact_avatar", avatarPubAccountAdresses);
					cv.put("contact_avatar_url",
							pro.pubAccountAvatarURLs[i] == null ? ""
									: pro.pubAccountAvatarURLs[i]);
					cv.put("contact_type", 4);
					cv.put("contact_preset", pro.pubAccountPreset[i]);

					db.update("contact_table", cv, "contact_id =?  and userId=? ", id);
					ContentValues cv1 = new ContentValues();
					cv1.put("pubaccount_info_visible", pro.pubAccountVisibles[i]);
					db.update("pubaccount_info_table", cv1, "contact_id =?  and userId=? ", id);
				}
				result.close();
				cacheData2OfficialContact(pro, i, avatarPubAccountAdresses);

			}
		}

		// 老师IDs
		if (pro.teacherIDs != null) {
			for (int i = 0; i < pro.teacherIDs.length; i++) {
				if (pro.teacherIDs[i] >= 0) {
					modifyIds.add(pro.teacherIDs[i]);
					String avatarTeacherAdresses = "";
					// A non-empty URL is turned into a local avatar address with
					// Util.buildAvatarAdresses. That address is stored in contact_avatar and on
					// the cached contact; a null or empty URL leaves it empty.
					if (pro.teacherAvatarURLs[i] != null
							&& !pro.teacherAvatarURLs[i].equalsIgnoreCase("")) {
						avatarTeacherAdresses = Util
								.buildAvatarAdresses(pro.teacherAvatarURLs[i]);
					}
					String[] id = new String[] { pro.teacherIDs[i] + "",
							userId + "" };
					Cursor result = db.rawQuery("select * from contact_table where contact_id = ? and userId=? ", id);
					if (result.getCount() == 0) {
						// Same isPush friend-state rule as in modifyTeacherContact2Cache.
						int friendState = pro.teacherFriendState[i];
						AppLogger.i("teacherFriendState:"+pro.teacherFriendState[i]);
						if (pro.teacherPreset[i] == 0) {
							if (isPush) {
								if (pro.teacherFriendState[i] == 1) {
									friendState = 3;
								} else {
									ContactManager.getInstance()
											.saveNewContactRequestNum(
													pro.teacherIDs[i]);
								}
							}
						}
						Object[] contactInfo = new Object[] {
								pro.teacherIDs[i],
								pro.teacherContactIDs[i],
								pro.teacherNames[i],
								pro.teacherAliasesPY[i],
								pro.teacherSexs[i],
								pro.teacherAliases[i],
								friendState,
								pro.teacherPreset[i],
								pro.teacherVerifyText[i],
								pro.teacherLevels[i],
								pro.teacherPhones[i],
								pro.teacherSignatures[i],
								pro.teacherBirthdays[i],
								avatarTeacherAdresses,
								pro.teacherAvatarURLs[i] == null ? ""
										: pro.teacherAvatarURLs[i],
								1, (byte) 4,
								userId };

						db.execSQL("insert into contact_table(contact_id,contact_server_id,contact_name,contact_pinyin_name,contact_sex,contact_aliass,contact_friend_state,contact_preset,contact_verify,contact_level,contact_phone_number,contact_signature,contact_student_birthday,contact_avatar,contact_avatar_url,contact_type,contact_state,userId)values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
								contactInfo);
						

						String teacherClssInfos = "";
						if (pro.teacherClassInfos != null
								&& pro.teacherClassInfos[i] != null) {
							teacherClssInfos = pro.teacherClassInfos[i][0];
							if (pro.teacherClassInfos[i].length > 1) {
								for (int j = 1; j < pro.teacherClassInfos[i].length; j++) {
									teacherClssInfos += "||"
											+ pro.teacherClassInfos[i][j];
								}
							}
						}

						Object[] teacherInfo = new Object[] { pro.teacherIDs[i],
								pro.teacherHonorInfos[i], teacherClssInfos,
								pro.teacherVisibles[i], userId };

						db.execSQL("insert into teacher_info_table(contact_id,teacher_honor,teacher_class_info,teacher_info_visible,userId)values (?,?,?,?,?)", teacherInfo);
					} else {
						ContentValues cv = new ContentValues();
						cv.put("contact_server_id",
								pro.teacherContactIDs[i]);
						cv.put("contact_name", pro.teacherNames[i]);
						cv.put("contact_pinyin_name", pro.teacherAliasesPY[i]);
						cv.put("contact_sex", pro.teacherSexs[i]);
						cv.put("contact_aliass", pro.teacherAliases[i]);
						cv.put("contact_friend_state",
								pro.teacherFriendState[i]);
						cv.put("contact_preset", pro.teacherPreset[i]);
						cv.put("contact_verify", pro.teacherVerifyText[i]);
						cv.put("contact_level", pro.teacherLevels[i]);
						cv.put("contact_phone_number", pro.teacherPhones[i]);
						cv.put("contact_signature",
								pro.teacherSignatures[i]);
						cv.put("contact_student_birthday", pro.teacherBirthdays[i]);
						cv.put("contact_avatar", avatarTeacherAdresses);
						cv.put(
								"contact_avatar_url",
								pro.teacherAvatarURLs[i] == null ? ""
										: pro.teacherAvatarURLs[i]);
						cv.put("contact_type", 1);
						db.update("contact_table", cv, "contact_id =?  and userId=? ", id);
						String teacherClssInfos = "";
						if (pro.teacherClassInfos != null
								&& pro.teacherClassInfos[i] != null) {
							teacherClssInfos = pro.teacherClassInfos[i][0];
							if (pro.teacherClassInfos[i].length > 1) {
								for (int j = 1; j < pro.teacherClassInfos[i].length; j++) {
									teacherClssInfos += "||"
											+ pro.teacherClassInfos[i][j];
								}
							}
						}
						ContentValues cv1 = new ContentValues();
						cv1.put("teacher_honor", pro.teacherHonorInfos[i]);
						cv1.put("teacher_class_info", teacherClssInfos);
						cv1.put("teacher_info_visible", pro.teacherVisibles[i]);
						db.update("teacher_info_table", cv1, "contact_id =?  and userId=? ", id);
					}
					result.close();
					cacheData2TeacherContact(pro, i, avatarTeacherAdresses,
							isPush);

				}

			}
		}

		if (pro.parentIDs != null) {
			for (int i = 0; i < pro.parentIDs.length; i++) {
				if (pro.parentIDs[i] >= 0) {
					modifyIds.add(pro.parentIDs[i]);
					String avatarChildAdresses = "";
					String[] id = new String[] { pro.parentIDs[i] + "",
							userId + "" };
					Cursor result = db.rawQuery("select * from parent_info_table a , contact_table b where a.contact_id = b.contact_id and a.contact_id = ? and a.userId=? and a.userId=b.userId", id);
					if (result.getCount() == 0) {
						int friendState = pro.parentFriendState[i];
						if (pro.parentPreset[i] == 0) {
							if (isPush) {
								if (pro.parentFriendState[i] == 1) {
									friendState = 3;
								} else {
									ContactManager.getInstance()
											.saveNewContactRequestNum(
													pro.parentIDs[i]);
								}
							}
						}
						Object[] contactInfo = new Object[] { pro.parentIDs[i],
								pro.parentContactIDs[i], pro.parentNames[i],
								pro.parentAliasesPY[i], pro.parentSexs[i],
								pro.parentAliases[i], friendState,
								pro.parentPreset[i], pro.parentVerifyText[i],
								pro.parentLevels[i], pro.parentPhones[i],
								pro.childSignatures[i], pro.parentBirthdays[i],
								"", "", 2, pro.parentStates[i], userId };
						db.execSQL("insert into contact_table(contact_id,contact_server_id,contact_name,contact_pinyin_name,contact_sex,contact_aliass,contact_friend_state,contact_preset,contact_verify,contact_level,contact_phone_number,contact_signature,contact_student_birthday,contact_avatar,contact_avatar_url,contact_type,contact_state,userId)values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
								contactInfo);

						String childClssInfos = "";
						if (pro.childClassInfos != null
								&& pro.childClassInfos[i] != null) {
							childClssInfos = pro.childClassInfos[i][0];
							if (pro.childClassInfos[i].length > 1) {
								for (int j = 1; j < pro.childClassInfos[i].length; j++) {
									childClssInfos += "||"
											+ pro.childClassInfos[i][j];
								}
							}
						}
						// A null child name or birthday becomes an empty string for both the
						// insert and the update below.
						String name = pro.childNames[i];
						if (name == null) {
							name = "";
						}
						String birthday = pro.childBirthdays[i];
						if (birthday == null) {
							birthday = "";
						}
						Object[] childInfo = new Object[] { pro.parentIDs[i],
								pro.childIDs[i], avatarChildAdresses,
								pro.childAvatarURLs[i] == null ? ""
										: pro.childAvatarURLs[i], name,
								pro.childSexs[i], birthday, childClssInfos,
								pro.childVisibles[i], userId };

						db.execSQL("insert into parent_info_table(contact_id,child_id,child_avatar,child_avatar_url,child_name,child_sex,child_birthday,child_class_info,child_info_visible,userId)values (?,?,?,?,?,?,?,?,?,?)", childInfo);
					} else {
						ContentValues cv = new ContentValues();
						cv.put("contact_server_id",
								pro.parentContactIDs[i]);
						cv.put("contact_name", pro.parentNames[i]);
						cv.put("contact_pinyin_name", pro.parentAliasesPY[i]);
						cv.put("contact_sex", pro.parentSexs[i]);
						cv.put("contact_aliass", pro.parentAliases[i]);
						cv.put("contact_friend_state",
								pro.parentFriendState[i]);
						cv.put("contact_preset", pro.parentPreset[i]);
						cv.put("contact_verify", pro.parentVerifyText[i]);
						cv.put("contact_level", pro.parentLevels[i]);
						cv.put("contact_phone_number", pro.parentPhones[i]);
						cv.put("contact_signature",
								pro.childSignatures[i]);
						cv.put("contact_student_birthday", pro.parentBirthdays[i]);
						cv.put("contact_avatar", "");
						cv.put("contact_type", 2);
						cv.put("contact_state", pro.parentStates[i]);
						db.update("contact_table", cv, "contact_id =?  and userId=? ", id);
						String childClssInfos = "";
						if (pro.childClassInfos != null
								&& pro.childClassInfos[i] != null) {
							childClssInfos = pro.childClassInfos[i][0];
							if (pro.childClassInfos[i].length > 1) {
								for (int j = 1; j < pro.childClassInfos[i].length; j++) {
									childClssInfos += "||"
											+ pro.childClassInfos[i][j];
								}
							}
						}
						String name = pro.childNames[i];
						if (name == null) {
							name = "";
						}
						String birthday = pro.childBirthdays[i];
						if (birthday == null) {
							birthday = "";
						}
						ContentValues cv1 = new ContentValues();
						cv1.put("child_id", pro.childIDs[i]);
						cv1.put("child_avatar", avatarChildAdresses);
						cv1.put(
								"child_avatar_url",
								pro.childAvatarURLs[i] == null ? ""
										: pro.childAvatarURLs[i]);
						cv1.put("child_name", name);
						cv1.put("child_sex", pro.childSexs[i]);
						cv1.put("child_birthday", birthday);
						cv1.put("child_class_info", childClssInfos);
						cv1.put("child_info_visible", pro.childVisibles[i]);
						db.update("parent_info_table", cv1, "contact_id =?  and userId=? ", id);
					}
					result.close();
					cacheData2ParentContact(pro, i, avatarChildAdresses, isPush);

				}
			}
		}

		// Deletions here remove rows from the three contact tables and the topic. The object then
		// leaves mContacts, mOfficalAccounts, mNewContacts and both maps, while group and class
		// member lists keep it.
		if (pro.delContactIds != null) {
			for (int i = 0; i < pro.delContactIds.length; i++) {
				modifyIds.add(pro.delContactIds[i]);
				String[] id = new String[] { pro.delContactIds[i] + "",
						userId + "" };
				Cursor result = db.rawQuery(
						"select * from contact_table where contact_server_id = ? and userId=? ", id);
				if (result.getCount() > 0) {
					result.moveToFirst();
					long contactId = result.getLong(result
							.getColumnIndex("contact_id"));
					String[] id1 = new String[] { contactId + "", userId + "" };

					db.execSQL("delete from contact_table where contact_id=? and userId=? ", id1);
					db.execSQL("delete from teacher_info_table where contact_id=? and userId=? ", id1);
					db.execSQL("delete from parent_info_table where contact_id=? and userId=? ", id1);

					Topic t = MessageManager.getManager().getTopic(contactId,
							(short) 100);
					MessageManager.getManager().delTopic(t);
				}
				result.close();
				Contact c = getAContactByRelaID(pro.delContactIds[i]);
				if (c != null) {
					if (mContacts.contains(c)) {
						mContacts.remove(c);
					}
					if (mOfficalAccounts.contains(c)) {
						mOfficalAccounts.remove(c);
					}
					if (mNewContacts.contains(c)) {
						mNewContacts.remove(c);
					}
					removeContactInCacheMap(c);
				}
			}
		}
		sortContactByPY();
		return modifyIds;
	}
	
	/**
	 * Registers the contact under both ids, replacing any earlier entry with the same key. Callers
	 * set contactID and contactRelaID first, since the keys are read at this point.
	 */
	public void addContactInCacheMap(Contact c){
		contactIdCacheMap.put(c.getContactID(), c);
		contactSidCacheMap.put(c.getContactRelaID(), c);
	}
	
	/**
	 * Removes by the ids the contact holds now, so it must run before those ids change; a null
	 * contact is ignored.
	 */
	public void removeContactInCacheMap(Contact c){
		if(c!=null){
			contactIdCacheMap.remove(c.getContactID());
			contactSidCacheMap.remove(c.getContactRelaID());
		}
		
	}
	
	// 根据拼音排序
	public class PinyinCompare implements Comparator<Contact> {

		/**
		 * Compares pinyin names character by character after uppercasing. A null contact or null
		 * pinyin on either side compares as equal. For example, "li" and "LIU" both become upper
		 * case, the first two characters match, and the shorter name sorts first, giving -1.
		 */
		@Override
		public int compare(Contact lhs, Contact rhs) {
			if (lhs == null || rhs == null || lhs.pinyinName == null
					|| rhs.pinyinName == null) {
				return 0;
			}
			// Uppercasing uses the default locale; the characters then compare by UTF-16 value.
			char[] lchars = lhs.pinyinName.toUpperCase().toCharArray();
			char[] rchars = rhs.pinyinName.toUpperCase().toCharArray();
			int len = Math.min(lchars.length, rchars.length);
			for (int i = 0; i < len; i++) {
				if (lchars[i] < rchars[i]) {
					return -1;
				} else if (lchars[i] > rchars[i]) {
					return 1;
				}
			}
			// When one name is a prefix of the other, the shorter one sorts first; equal lengths
			// with no difference give 0.
			if (lchars.length < rchars.length) {
				return -1;
			} else if (lchars.length > rchars.length) {
				return 1;
			} else {
				return 0;
			}
		}

	}

	// 根据拼音排序
	public class PinyinCompareByGroup implements Comparator<Group> {

		/**
		 * Same ordering as PinyinCompare, applied to each group's mPinyin.
		 */
		@Override
		public int compare(Group lhs, Group rhs) {
			if (lhs == null || rhs == null || lhs.mPinyin == null
					|| rhs.mPinyin == null) {
				return 0;
			}
			char[] lchars = lhs.mPinyin.toUpperCase().toCharArray();
			char[] rchars = rhs.mPinyin.toUpperCase().toCharArray();
			int len = Math.min(lchars.length, rchars.length);
			for (int i = 0; i < len; i++) {
				if (lchars[i] < rchars[i]) {
					return -1;
				} else if (lchars[i] > rchars[i]) {
					return 1;
				}
			}
			if (lchars.length < rchars.length) {
				return -1;
			} else if (lchars.length > rchars.length) {
				return 1;
			} else {
				return 0;
			}
		}

	}

	/**
	 * Stored context for callers; nothing in this class reads it.
	 */
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Prunes, inside one transaction, everything the teacher protocol no longer lists. It runs
	 * only when mContacts is non-empty, so official accounts, classes and groups stay untouched
	 * for an account without accepted contacts. Unlike checkModifyContact it neither compares
	 * fields nor marks entries with -1: a contact is kept as soon as its id appears. Classes and
	 * groups that are kept lose all their member rows and in-memory members.
	 */
	public void delUnnecessaryContact(ContactTeacherProtocol pro) {
		
		AppLogger.i("XXT", "=delUnnecessaryContact() teacher begin");	
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		
		if (getContactList().size() != 0) {

			Vector<Contact> allOldContact = new Vector<Contact>();
			for (Contact c : mContacts) {
				allOldContact.add(c);
			}
			
			db.beginTransaction();
			
			// 公众账号
			{
				if(mOfficalAccounts.size() > 0){
					
					// Deletions are collected first and applied after the loop, because removing
					// from mOfficalAccounts while the for-each iterates it would make the Vector
					// iterator throw ConcurrentModificationException.
					Vector<Contact> delOfficalAccounts = new Vector<Contact>();
					
					if (pro.pubAccountIDs != null) {
						for (Contact c : mOfficalAccounts) {
							boolean delFlag = true;
							int i;
							// Linear search through the protocol ids for each local account.
							for (i = 0; i < pro.pubAccountIDs.length; i++) {
								AppLogger.i("XXT", "c.getContactID()="+c.getContactID()+", pro.pubAccountIDs["+i+"]="+pro.pubAccountIDs[i]+", pro.pubAccountNames["+i+"]="+pro.pubAccountNames[i]);
								if (c.getContactID() == pro.pubAccountIDs[i]) {
									delFlag = false;
									break;
								}
							}
							AppLogger.i("XXT", "# i="+i+", pro.pubAccountIDs.length="+pro.pubAccountIDs.length);
							// The keep-or-delete decision is recomputed from the loop index, and
							// reaching the end means no match. With ids [5, 7], account 7 breaks
							// at i = 1 and is kept, while account 9 ends with i = 2, the length,
							// and is deleted.
							if(i == pro.pubAccountIDs.length){
								delFlag = true;
							} else{
								delFlag = false;
							}
							if(delFlag){
								AppLogger.i("XXT", "OfficalAccount add delete contact " + c.getContactName());
								delOfficalAccounts.add(c);
							}
						}
					} else {
						// With no official accounts in the protocol, all local ones are deleted.
						for (Contact c : mOfficalAccounts) {
							delOfficalAccounts.add(c);
						}
					}
					
					for (Contact c : delOfficalAccounts) {
						String[] id = new String[] { c.contactID + "", userId+"" };
						// Official accounts lose their contact_table row, their type-100 topic and
						// their in-memory entries.
						db.execSQL("delete from contact_table where contact_id=? and userId=? ", id);
						Topic t = MessageManager.getManager().getTopic(
								c.contactID, (short) 100);
						if (t != null) {
							if (t.unReadMsg > 0) {
								MessageManager.getManager().notifyReadMsg(
										t.unReadMsg);
							}
							MessageManager.getManager().delTopic(t);
						}			
						mOfficalAccounts.remove(c);
						removeContactInCacheMap(c);
					}
					delOfficalAccounts.clear();
				}
			}
			
			// 班群IDs
			{
				if(mClasses.size() > 0){	
					
					Vector<SchoolClass> delClasses = new Vector<SchoolClass>();
					
					if (pro.classIDs != null) {
						for (SchoolClass sc : mClasses) {
							// Null entries in mClasses are passed over.
							if(sc == null){
								continue;
							}
							long classId = sc.mGroupID;
							boolean delFlag = true;
							AppLogger.i("XXT", "pro.classIDs.length="+pro.classIDs.length);
							int i;
							for (i = 0; i < pro.classIDs.length; i++) {
								AppLogger.i("XXT", "sc.mGroupID()="+sc.mGroupID+", pro.classIDs["+i+"]="+pro.classIDs[i]+", pro.classNames["+i+"]="+pro.classNames[i]);
								if (classId == pro.classIDs[i]) {
									delFlag = false;
									
									// A kept class has its member rows and in-memory members
									// cleared when it has any.
									if(sc.mGroupMembers!=null&&sc.mGroupMembers.size()>0){
										String[] cID = new String[] { sc.mGroupID + "" , userId+"" };
										db.execSQL("delete from class_member_table where class_id=?  and userId=? ", cID);
										sc.mGroupMembers.clear();
									}
									
									break;
								}
							}
							if(i == pro.classIDs.length){
								delFlag = true;
							} else{
								delFlag = false;
							}
							if(delFlag){
								AppLogger.i("XXT", "class add delete class " + sc.mGroupName);
								String[] id = new String[] { sc.mGroupID + "" , userId+"" };
								db.execSQL("delete from class_member_table where class_id=?  and userId=? ", id);
								db.execSQL("delete from class_table where class_id=?  and userId=? ", id);
								Topic t = MessageManager.getManager().getTopic(sc.mGroupID, (short) 0);
								if (t != null) {
									if (t.unReadMsg > 0) {
										MessageManager.getManager().notifyReadMsg(
												t.unReadMsg);
									}
									MessageManager.getManager().delTopic(t);
								}			
								delClasses.add(sc);
							}
						}
					} else {
						for (SchoolClass c : mClasses) {
							String[] id = new String[] { c.mGroupID + "" , userId+"" };
							db.execSQL("delete from class_member_table where class_id=?  and userId=? ", id);
							db.execSQL("delete from class_table where class_id=?  and userId=? ", id);
							Topic t = MessageManager.getManager().getTopic(c.mGroupID, (short) 0);
							if (t != null) {
								if (t.unReadMsg > 0) {
									MessageManager.getManager().notifyReadMsg(
											t.unReadMsg);
								}
								MessageManager.getManager().delTopic(t);
							}		
							delClasses.add(c);
						}
					}
					
					// Applied after the loop for the same iterator reason as the official
					// accounts.
					for (SchoolClass sc : delClasses) {				
						mClasses.remove(sc);
					}
					delClasses.clear();
				}				
			}

			// 组群IDs	
			{
				if(mGroups.size() > 0){
					Vector<Group> delGroups = new Vector<Group>();				
					if (pro.groupIDs != null) {
						for (Group g : mGroups) {
							long groupId = g.mGroupID;
							boolean delFlag = true;
							int i;
							for (i = 0; i < pro.groupIDs.length; i++) {
								AppLogger.i("XXT", "g.mGroupID()="+g.mGroupID+", pro.groupIDs["+i+"]="+pro.groupIDs[i]+", pro.groupNames["+i+"]="+pro.groupNames[i]);
								if (groupId == pro.groupIDs[i]) {
									delFlag = false;
									
									// For groups the rows are deleted only when the in-memory list
									// is non-empty, but the list is cleared in every matched case.
									if(g.mGroupMembers.size()> 0){
										String[] gID = new String[] {g.mGroupID + "", userId+"" };
										db.execSQL("delete from group_member_table where group_id=? and userId=? ", gID);
									}
									g.mGroupMembers.clear();
									
									break;
								}
							}
							if(i == pro.groupIDs.length){
								delFlag = true;
							} else{
								delFlag = false;
							}
							if(delFlag){
								AppLogger.i("XXT", "group add delete group " + g.mGroupName);
								String[] id = new String[] { g.mGroupID + "", userId+"" };
								db.execSQL("delete from group_member_table where group_id=? and userId=? ", id);
								db.execSQL("delete from group_table where group_id=? and userId=? ", id);
								Topic t = MessageManager.getManager().getTopic(g.mGroupID, (short) 1);
								if (t != null) {
									if (t.unReadMsg > 0) {
										MessageManager.getManager().notifyReadMsg(
												t.unReadMsg);
									}
									MessageManager.getManager().delTopic(t);
								}		
								delGroups.add(g);
							}
						}
					} else {
						for (Group g : mGroups) {
							String[] id = new String[] { g.mGroupID + "" , userId+""};
							db.execSQL("delete from group_member_table where group_id=? and userId=? ", id);
							db.execSQL("delete from group_table where group_id=? and userId=? ", id);
							Topic t = MessageManager.getManager().getTopic(g.mGroupID, (short) 1);
							if (t != null) {
								if (t.unReadMsg > 0) {
									MessageManager.getManager().notifyReadMsg(
											t.unReadMsg);
								}
								MessageManager.getManager().delTopic(t);
							}		
							delGroups.add(g);
						}
					}
					
					for (Group g : delGroups) {							
						mGroups.remove(g);
					}
					delGroups.clear();
				}
			}
			
			// 老师
			{
				// A protocol teacher known locally is kept whether or not its fields changed.
				if (pro.teacherIDs != null) {
					for (int i = 0; i < pro.teacherIDs.length; i++) {
						Contact c = getAContact(pro.teacherIDs[i]);
						if (c != null) {
							allOldContact.remove(c);
						}
					}
				}
			}

			// 家长
			{
				if (pro.parentIDs != null) {
					for (int i = 0; i < pro.parentIDs.length; i++) {
						Contact c = getAContact(pro.parentIDs[i]);
						if (c != null) {
							allOldContact.remove(c);
						}
					}
				}
			}
			
			// Contacts left in the copy were named nowhere in the protocol and are deleted from
			// lists, maps, tables and topics.
			if (allOldContact.size() > 0) {
				for (Contact c : allOldContact) {
					String[] id = new String[] { c.contactID + "", userId+"" };
					mContacts.remove(c);
					if (c instanceof Teacher) {
						mTeachers.remove(c);
					}
					if (c instanceof Parent) {
						mParents.remove(c);
					}
					removeContactInCacheMap(c);
					db.execSQL("delete from contact_table where contact_id=? and userId=? ", id);
					db.execSQL("delete from teacher_info_table where contact_id=? and userId=? ", id);
					db.execSQL("delete from parent_info_table where contact_id=? and userId=? ", id);
					Topic t = MessageManager.getManager().getTopic(
							c.contactID, (short) 100);
					if (t != null) {
						if (t.unReadMsg > 0) {
							MessageManager.getManager().notifyReadMsg(
									t.unReadMsg);
						}
						MessageManager.getManager().delTopic(t);
					}
				}
			}
			
			// Commits all of the pruning in one step.
			db.setTransactionSuccessful();
			db.endTransaction();
			
			allOldContact.clear();
			AppLogger.i("XXT", "delUnnecessaryContact() teacher end");	
		}
		
	}

	/**
	 * Parent-side pruning with the same logic as the teacher overload, but only for official
	 * accounts and contacts; local classes and groups are not examined here.
	 */
	public void delUnnecessaryContact(ContactParentProtocol pro) {
		
		AppLogger.i("XXT", "delUnnecessaryContact() parent begin");	
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		
		if (getContactList().size() != 0) {

			Vector<Contact> allOldContact = new Vector<Contact>();
			for (Contact c : mContacts) {
				allOldContact.add(c);
			}
			
			db.beginTransaction();
			
			// 公众账号
			{
				if(mOfficalAccounts.size() > 0){
					
					Vector<Contact> delOfficalAccounts = new Vector<Contact>();
					
					if (pro.pubAccountIDs != null) {
						for (Contact c : mOfficalAccounts) {
							boolean delFlag = true;
							int i;
							for (i = 0; i < pro.pubAccountIDs.length; i++) {
								AppLogger.i("XXT", "c.getContactID()="+c.getContactID()+", pro.pubAccountIDs["+i+"]="+pro.pubAccountIDs[i]+", pro.pubAccountNames["+i+"]="+pro.pubAccountNames[i]);
								if (c.getContactID() == pro.pubAccountIDs[i]) {
									delFlag = false;
									break;
								}
							}
							AppLogger.i("XXT", "#### i="+i+", pro.pubAccountIDs.length="+pro.pubAccountIDs.length);
							if(i == pro.pubAccountIDs.length){
								delFlag = true;
							} else{
								delFlag = false;
							}
							if(delFlag){
								AppLogger.i("XXT", "OfficalAccount add delete contact " + c.getContactName());
								delOfficalAccounts.add(c);
							}
						}
					} else {
						for (Contact c : mOfficalAccounts) {
							delOfficalAccounts.add(c);
						}
					}
					
					for (Contact c : delOfficalAccounts) {
						String[] id = new String[] { c.contactID + "", userId+"" };
						db.execSQL("delete from contact_table where contact_id=? and userId=? ", id);
						Topic t = MessageManager.getManager().getTopic(
								c.contactID, (short) 100);
						if (t != null) {
							if (t.unReadMsg > 0) {
								MessageManager.getManager().notifyReadMsg(
										t.unReadMsg);
							}
							MessageManager.getManager().delTopic(t);
						}			
						mOfficalAccounts.remove(c);
						removeContactInCacheMap(c);
					}
					delOfficalAccounts.clear();
				}
			}
			
			// 老师
			{
				if (pro.teacherIDs != null) {
					for (int i = 0; i < pro.teacherIDs.length; i++) {
						Contact c = getAContact(pro.teacherIDs[i]);
						if (c != null) {
							allOldContact.remove(c);
						}
					}
				}
			}

			// 家长
			{
				if (pro.parentIDs != null) {
					for (int i = 0; i < pro.parentIDs.length; i++) {
						Contact c = getAContact(pro.parentIDs[i]);
						if (c != null) {
							allOldContact.remove(c);
						}
					}
				}
			}
			
			if (allOldContact.size() > 0) {
				for (Contact c : allOldContact) {
					String[] id = new String[] { c.contactID + "", userId+"" };
					mContacts.remove(c);
					if (c instanceof Teacher) {
						mTeachers.remove(c);
					}
					if (c instanceof Parent) {
						mParents.remove(c);
					}
					removeContactInCacheMap(c);
					db.execSQL("delete from contact_table where contact_id=? and userId=? ", id);
					db.execSQL("delete from teacher_info_table where contact_id=? and userId=? ", id);
					db.execSQL("delete from parent_info_table where contact_id=? and userId=? ", id);
					Topic t = MessageManager.getManager().getTopic(
							c.contactID, (short) 100);
					if (t != null) {
						if (t.unReadMsg > 0) {
							MessageManager.getManager().notifyReadMsg(
									t.unReadMsg);
						}
						MessageManager.getManager().delTopic(t);
					}
				}
			}
			
			db.setTransactionSuccessful();
			db.endTransaction();
			
			allOldContact.clear();
			AppLogger.i("XXT", "delUnnecessaryContact() parent end");	
		}
		
	}

	/**
	 * Finds the official account by local id, or creates one and appends it to mOfficalAccounts,
	 * then overwrites its fields from protocol entry i. Several fields get fixed values instead of
	 * protocol data: sex 1, level 0, friend state 0, an empty phone, birthday and verify text, and
	 * preset true whatever pubAccountPreset says. The contact is then registered in both maps.
	 */
	private void cacheData2OfficialContact(ContactParentProtocol pro, int i,
			String avatarAdresses) {
		// Looks up through the singleton accessor; an existing contact with this id is updated in
		// place rather than replaced.
		Contact c = MSContact.getContact().getAContact(pro.pubAccountIDs[i]);
		if (c == null) {
			c = new OfficialAccount();
			mOfficalAccounts.add(c);
		}
		c.contactID = pro.pubAccountIDs[i];
		c.contactRelaID = pro.pubAccountContactIDs[i];
		c.contactName = pro.pubAccountNames[i];
		c.pinyinName = pro.pubAccountNamesPY[i];
		c.sex = 1;
		c.birthday = "";
		c.level = 0;
		c.signature = pro.pubAccountSignatures[i];
		c.alias = pro.pubAccountNames[i];
		c.phonenumber = "";
		c.avatarAdress = avatarAdresses;
		c.avatarAdressURL = pro.pubAccountAvatarURLs[i] == null ? ""
				: pro.pubAccountAvatarURLs[i];
		c.contactFriendState = 0;
		c.verifyText = "";
		c.isPreset = true;
		addContactInCacheMap(c);
	}

	/**
	 * Teacher-protocol twin of the method above, with identical field handling.
	 */
	private void cacheData2OfficialContact(ContactTeacherProtocol pro, int i,
			String avatarAdresses) {

		Contact c = MSContact.getContact().getAContact(pro.pubAccountIDs[i]);
		if (c == null) {
			c = new OfficialAccount();
			mOfficalAccounts.add(c);
		}
		c.contactID = pro.pubAccountIDs[i];
		c.contactRelaID = pro.pubAccountContactIDs[i];
		c.contactName = pro.pubAccountNames[i];
		c.pinyinName = pro.pubAccountNamesPY[i];
		c.sex = 1;
		c.birthday = "";
		c.level = 0;
		c.signature = pro.pubAccountSignatures[i];
		c.alias = pro.pubAccountNames[i];
		c.phonenumber = "";
		c.avatarAdress = avatarAdresses;
		c.avatarAdressURL = pro.pubAccountAvatarURLs[i] == null ? ""
				: pro.pubAccountAvatarURLs[i];
		c.contactFriendState = 0;
		c.verifyText = "";
		c.isPreset = true;
		addContactInCacheMap(c);
	}

	/**
	 * Updates or creates the in-memory Teacher for protocol entry i, then reloads its honor, class
	 * list and visibility from teacher_info_table, so it must run after that row is written. A new
	 * preset teacher is also added to mTeachers. contactFriendState always gets the raw protocol
	 * state; the adjusted friendState only chooses the list and topic handling in
	 * addToContactList.
	 */
	private void cacheData2TeacherContact(ContactParentProtocol pro, int i,
			String avatarAdresses, boolean isPush) {

		Contact c = MSContact.getContact().getAContact(pro.teacherIDs[i]);

		// Any nonzero preset value counts as preset.
		boolean isPreset = pro.teacherPreset[i] == 0 ? false : true;
		int friendState = pro.teacherFriendState[i];
		if (c == null) {
			c = new Teacher();
			if (isPreset) {
				mTeachers.add((Teacher) c);
			}
			// Only a newly created, non-preset teacher on a push with state 1 gets friendState 3.
			// An existing contact keeps the protocol state, so an update to 1 moves it from
			// mNewContacts to mContacts without a greeting.
			if (pro.teacherFriendState[i] == 1 && pro.teacherPreset[i] == 0
					&& isPush) {
				friendState = 3;
			}
		}
		c.contactID = pro.teacherIDs[i];
		c.contactRelaID = pro.teacherContactIDs[i];
		c.contactName = pro.teacherNames[i];
		c.pinyinName = pro.teacherAliasesPY[i];
		c.sex = pro.teacherSexs[i];
		c.birthday = pro.teacherBirthdays[i];
		c.level = pro.teacherLevels[i];
		c.signature = pro.teacherSignatures[i];
		c.alias = pro.teacherAliases[i];
		c.phonenumber = pro.teacherPhones[i];
		c.avatarAdress = avatarAdresses;
		c.avatarAdressURL = pro.teacherAvatarURLs[i] == null ? ""
				: pro.teacherAvatarURLs[i];
		c.contactFriendState = pro.teacherFriendState[i];
		c.verifyText = pro.teacherVerifyText[i];
		c.isPreset = isPreset;
		addToContactList(c, friendState);
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		Cursor result = db.rawQuery("select * from teacher_info_table where userId=?  and contact_id=? ",
				new String[] { userId + "", c.contactID + "" });
		if (result != null) {
			if (result.getCount() > 0) {
				// The existing class list is cleared only when a teacher_info row exists; without
				// one, the contact keeps its previous class list and honor. The cast requires the
				// contact found by id to be a Teacher.
				Teacher t = (Teacher) c;
				t.classInfo.clear();
			}
			result.moveToFirst();
			while (!result.isAfterLast()) {
				Teacher t = (Teacher) c;
				t.honor = result.getString(result
						.getColumnIndex("teacher_honor"));
				String teacherClassInfo = result.getString(result
						.getColumnIndex("teacher_class_info"));
				// Same "||" split as in loadContact, appended to the list cleared above.
				while (teacherClassInfo.contains("||")) {
					t.classInfo.add(teacherClassInfo.substring(0,
							teacherClassInfo.indexOf("||")));
					teacherClassInfo = teacherClassInfo
							.substring(teacherClassInfo.indexOf("||") + 2);
				}
				t.classInfo.add(teacherClassInfo);
				t.isVisiable = result
						.getInt(result.getColumnIndex("teacher_info_visible")) != 0;
				result.moveToNext();
			}
			result.close();
		}
	}

	/**
	 * Teacher-protocol twin of the method above, with identical logic.
	 */
	private void cacheData2TeacherContact(ContactTeacherProtocol pro, int i,
			String avatarAdresses, boolean isPush) {

		Contact c = MSContact.getContact().getAContact(pro.teacherIDs[i]);

		boolean isPreset = pro.teacherPreset[i] == 0 ? false : true;
		int friendState = pro.teacherFriendState[i];
		if (c == null) {
			c = new Teacher();
			if (isPreset) {
				mTeachers.add((Teacher) c);
			}
			if (pro.teacherFriendState[i] == 1 && pro.teacherPreset[i] == 0
					&& isPush) {
				friendState = 3;
			}
		}
		c.contactID = pro.teacherIDs[i];
		c.contactRelaID = pro.teacherContactIDs[i];
		c.contactName = pro.teacherNames[i];
		c.pinyinName = pro.teacherAliasesPY[i];
		c.sex = pro.teacherSexs[i];
		c.birthday = pro.teacherBirthdays[i];
		c.level = pro.teacherLevels[i];
		c.signature = pro.teacherSignatures[i];
		c.alias = pro.teacherAliases[i];
		c.phonenumber = pro.teacherPhones[i];
		c.avatarAdress = avatarAdresses;
		c.avatarAdressURL = pro.teacherAvatarURLs[i] == null ? ""
				: pro.teacherAvatarURLs[i];
		c.contactFriendState = pro.teacherFriendState[i];
		c.verifyText = pro.teacherVerifyText[i];
		c.isPreset = isPreset;
		addToContactList(c, friendState);
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		Cursor result = db.rawQuery("select * from teacher_info_table where userId=?  and contact_id=? ",
				new String[] { userId + "", c.contactID + "" });
		if (result != null) {
			if (result.getCount() > 0) {
				Teacher t = (Teacher) c;
				t.classInfo.clear();
			}
			result.moveToFirst();
			while (!result.isAfterLast()) {
				Teacher t = (Teacher) c;
				t.honor = result.getString(result
						.getColumnIndex("teacher_honor"));
				String teacherClassInfo = result.getString(result
						.getColumnIndex("teacher_class_info"));
				while (teacherClassInfo.contains("||")) {
					t.classInfo.add(teacherClassInfo.substring(0,
							teacherClassInfo.indexOf("||")));
					teacherClassInfo = teacherClassInfo
							.substring(teacherClassInfo.indexOf("||") + 2);
				}
				t.classInfo.add(teacherClassInfo);
				t.isVisiable = result
						.getInt(result.getColumnIndex("teacher_info_visible")) != 0;
				result.moveToNext();
			}
			result.close();
		}
	}

	/**
	 * Parent counterpart of the teacher helper. It updates or creates the Parent, adds a new
	 * preset one to mParents, sets the avatar fields empty and vipState from parentStates, and
	 * files it through addToContactList. It then refreshes the child fields from
	 * parent_info_table.
	 */
	private void cacheData2ParentContact(ContactParentProtocol pro, int i,
			String avatarAdresses, boolean isPush) {
		Contact c = MSContact.getContact().getAContact(pro.parentIDs[i]);

		boolean isPreset = pro.parentPreset[i] == 0 ? false : true;
		int friendState = pro.parentFriendState[i];
		if (c == null) {
			c = new Parent();
			if (isPreset) {
				mParents.add((Parent) c);
			}
			if (pro.parentFriendState[i] == 1 && pro.parentPreset[i] == 0
					&& isPush) {
				friendState = 3;
			}
		}
		c.contactID = pro.parentIDs[i];
		c.contactRelaID = pro.parentContactIDs[i];
		c.contactName = pro.parentNames[i];
		c.pinyinName = pro.parentAliasesPY[i];
		c.sex = pro.parentSexs[i];
		c.birthday = pro.parentBirthdays[i];
		c.level = pro.parentLevels[i];
		c.signature = pro.childSignatures[i];
		c.alias = pro.parentAliases[i];
		c.phonenumber = pro.parentPhones[i];
		c.avatarAdress = "";
		c.avatarAdressURL = "";
		c.contactFriendState = pro.parentFriendState[i];
		c.verifyText = pro.parentVerifyText[i];
		c.isPreset = isPreset;
		c.vipState = pro.parentStates[i];
		addToContactList(c, friendState);
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		Cursor result = db.rawQuery("select * from parent_info_table where userId=?  and contact_id=? ",
				new String[] { userId + "", c.contactID + "" });
		if (result != null) {
			if (result.getCount() > 0) {
				Parent p = (Parent) c;
				p.childClassInfo.clear();
			}
			result.moveToFirst();
			while (!result.isAfterLast()) {
				Parent p = (Parent) c;
				String childClassInfo = result.getString(result
						.getColumnIndex("child_class_info"));
				// The child class list is also cleared for each row, so if several rows matched,
				// the last row's list would be the one kept.
				p.childClassInfo.clear();
				while (childClassInfo.contains("||")) {
					p.childClassInfo.add(childClassInfo.substring(0,
							childClassInfo.indexOf("||")));
					childClassInfo = childClassInfo
							.substring(childClassInfo.indexOf("||") + 2);
				}
				p.childClassInfo.add(childClassInfo);
				p.childId = result.getLong(result.getColumnIndex("child_id"));
				p.childAvatarAdress = result.getString(result
						.getColumnIndex("child_avatar"));
				p.childAvatarURL = result.getString(result
						.getColumnIndex("child_avatar_url"));
				p.childName = result.getString(result
						.getColumnIndex("child_name"));
				p.childSex = (byte) result.getInt(result
						.getColumnIndex("child_sex"));
				p.childBirthday = result.getString(result
						.getColumnIndex("child_birthday"));
				p.isVisiable = result
						.getInt(result.getColumnIndex("child_info_visible")) != 0;
				result.moveToNext();
			}
			result.close();
		}
	}
	
	/**
	 * Teacher-protocol twin of the method above, with identical logic.
	 */
	private void cacheData2ParentContact(ContactTeacherProtocol pro, int i,
			String avatarAdresses, boolean isPush) {
		Contact c = MSContact.getContact().getAContact(pro.parentIDs[i]);

		boolean isPreset = pro.parentPreset[i] == 0 ? false : true;
		int friendState = pro.parentFriendState[i];
		if (c == null) {
			c = new Parent();
			if (isPreset) {
				mParents.add((Parent) c);
			}
			if (pro.parentFriendState[i] == 1 && pro.parentPreset[i] == 0
					&& isPush) {
				friendState = 3;
			}
		}
		c.contactID = pro.parentIDs[i];
		c.contactRelaID = pro.parentContactIDs[i];
		c.contactName = pro.parentNames[i];
		c.pinyinName = pro.parentAliasesPY[i];
		c.sex = pro.parentSexs[i];
		c.birthday = pro.parentBirthdays[i];
		c.level = pro.parentLevels[i];
		c.signature = pro.childSignatures[i];
		c.alias = pro.parentAliases[i];
		c.phonenumber = pro.parentPhones[i];
		c.avatarAdress = "";
		c.avatarAdressURL = "";
		c.contactFriendState = pro.parentFriendState[i];
		c.verifyText = pro.parentVerifyText[i];
		c.isPreset = isPreset;
		c.vipState = pro.parentStates[i];
		addToContactList(c, friendState);
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		Cursor result = db.rawQuery("select * from parent_info_table where userId=?  and contact_id=? ",
				new String[] { userId + "", c.contactID + "" });
		if (result != null) {
			if (result.getCount() > 0) {
				Parent p = (Parent) c;
				p.childClassInfo.clear();
			}
			result.moveToFirst();
			while (!result.isAfterLast()) {
				Parent p = (Parent) c;
				String childClassInfo = result.getString(result
						.getColumnIndex("child_class_info"));
				p.childClassInfo.clear();
				while (childClassInfo.contains("||")) {
					p.childClassInfo.add(childClassInfo.substring(0,
							childClassInfo.indexOf("||")));
					childClassInfo = childClassInfo
							.substring(childClassInfo.indexOf("||") + 2);
				}
				p.childClassInfo.add(childClassInfo);
				p.childId = result.getLong(result.getColumnIndex("child_id"));
				p.childAvatarAdress = result.getString(result
						.getColumnIndex("child_avatar"));
				p.childAvatarURL = result.getString(result
						.getColumnIndex("child_avatar_url"));
				p.childName = result.getString(result
						.getColumnIndex("child_name"));
				p.childSex = (byte) result.getInt(result
						.getColumnIndex("child_sex"));
				p.childBirthday = result.getString(result
						.getColumnIndex("child_birthday"));
				p.isVisiable = result
						.getInt(result.getColumnIndex("child_info_visible")) != 0;
				result.moveToNext();
			}
			result.close();
		}
	}
	
	/**
	 * Registers the contact in both maps and files it by friendState. States 0 and 2 go to
	 * mNewContacts once, counting a request only when the stored state is 0. Any other state goes
	 * to mContacts once, and for 1 or 3 the contact is taken out of mNewContacts when it is newly
	 * added. State 3 also creates a type-100 topic with a fixed greeting message from the contact,
	 * and rewrites the row's friend state to 1.
	 */
	private void addToContactList(Contact c, int friendState) {

		long userId = UserManager.getInstance().getUserInfo().getUserId();
		addContactInCacheMap(c);
		if (friendState == 0 || friendState == 2) {
			if (!mNewContacts.contains(c)) {
				mNewContacts.add(c);
				// Uses the contact's stored state, not the friendState argument, to decide whether
				// to count a request.
				if (c.contactFriendState == 0) {
					addNewContactRequest();
				}
			}
		} else {
			if (!mContacts.contains(c)) {
				mContacts.add(c);
				// This clean-up runs only when the contact is newly added to mContacts, which
				// covers a pending contact whose state moved to 1.
				if ((friendState == 1 || friendState == 3)) {
					if (mNewContacts.contains(c)) {
						mNewContacts.remove(c);
					}
				}
			}
			// Example: a pushed, non-preset teacher with protocol state 1 arrives here as 3. It
			// lands in mContacts, gets a topic and the greeting, and its row is set back to 1,
			// matching the state 1 held in memory.
			if (friendState == 3) {
				Topic t = new Topic(c.getContactID(), (short) 100);
				t.setTopicTilte(c.getAlias());
				t.mLatestRecTime = new Date(System.currentTimeMillis());
				t.mCreateTime = new Date(System.currentTimeMillis());
				// saveTopic returns the topic id, which the message needs before it can be
				// inserted.
				t.mTopicId = MessageManager.saveTopic(db, t);

				MSMessage msg = new MSMessage();
				msg.mRecvTime = new Date(System.currentTimeMillis());
				msg.mSenderId = c.getContactID();
				msg.mTopicId = t.mTopicId;
				msg.mType = 1;
				msg.mContent = "你好，我通过了你的好友验证请求，现在我们可以开始对话啦。";
				MessageManager.insertMsg(db, msg);
				// The message is stored through insertMsg and also handed to the manager's live
				// state with addMssage.
				MessageManager.getManager().addMssage(t, msg, true);
				ContentValues cv = new ContentValues();
				// Leaves the row at state 1, the same value the contact object already holds.
				cv.put("contact_friend_state", 1);
				String[] contactId = new String[] { c.getContactID() + "" ,userId+""};
				db.update("contact_table", cv, "contact_id =?  and userId=? ", contactId);
			}
		}

	}
	
	/**
	 * Finds or creates the in-memory class for protocol entry i, refreshes its name, and adds each
	 * listed member that is in contactIdCacheMap and not already present. Members are never
	 * removed here. The pinyin is set only when the class is created, so a renamed class keeps its
	 * old pinyin in memory.
	 */
	private void cacheClassData2TeacherContact(ContactTeacherProtocol pro, int i) {
		SchoolClass g = getClass(pro.classIDs[i]);
		if (g == null) {
			g = new SchoolClass(pro.classIDs[i], pro.classNames[i], Util
					.cn2Spell(pro.classNames[i]));
			mClasses.add(g);
		}
		g.mGroupName = pro.classNames[i];
		if (pro.classUserIDs[i] != null) {
			for (int j = 0; j < pro.classUserIDs[i].length; j++) {
				Contact p = getAContact(pro.classUserIDs[i][j]);
				if (!g.mGroupMembers.contains(p)) {
					if(p!=null){
						g.mGroupMembers.add(p);
					}
				}
			}
		}
	}

	/**
	 * Same steps for groups: a new group is created with type byte 1, an existing one is renamed
	 * in place, and members are only added. mGroups is not re-sorted afterwards.
	 */
	private void cacheGroupData2TeacherContact(ContactTeacherProtocol pro, int i) {
		Group g = getGroup(pro.groupIDs[i]);
		if (g == null) {
			g = new Group(pro.groupIDs[i], pro.groupNames[i],
					(byte) 1, Util
							.cn2Spell(pro.groupNames[i]));
			mGroups.add(g);
		}
		g.mGroupName = pro.groupNames[i];
		if (pro.groupUserIDs[i] != null) {
			for (int j = 0; j < pro.groupUserIDs[i].length; j++) {
				Contact p = getAContact(pro.groupUserIDs[i][j]);
				if (!g.mGroupMembers.contains(p)) {
					if(p!=null){
						g.mGroupMembers.add(p);
					}	
				}
			}
		}
	}
}
