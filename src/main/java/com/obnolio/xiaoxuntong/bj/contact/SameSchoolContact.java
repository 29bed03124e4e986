/*
 * Builds a contact from a protocol record for a teacher or a parent at the same school by copying
 * the record's fields into Contact's fields. Both record constructors fix the contact type at 0.
 */
package com.obnolio.xiaoxuntong.bj.contact;

import com.obnolio.microschool.protocol.ContactParentInfo;
import com.obnolio.microschool.protocol.ContactSchoolTeacher;

public class SameSchoolContact extends Contact {

	public SameSchoolContact(byte contactType) {
		super(contactType);
	}
	
	public SameSchoolContact(ContactSchoolTeacher teacher) {
		this((byte)0);
		initTeacherData(teacher);
	}
	
	public SameSchoolContact(ContactParentInfo teacher) {
		this((byte)0);
		initParentData(teacher);
	}
	

	/**
	 * The username fills both contactName and alias, contactRelaID comes from the record's
	 * contactid, and contactID comes from its userId. Because the method is public, it can be
	 * called again to overwrite an existing contact.
	 */
	public void initTeacherData(ContactSchoolTeacher teacher){
		super.contactRelaID=teacher.contactid;
		super.contactName=teacher.username;
		super.alias=teacher.username;
		super.phonenumber=teacher.mobile;
		super.avatarAdressURL=teacher.avatarURL;
		super.pinyinName=teacher.pingyin;
		super.bAddFriendCheck=teacher.friendCheckFlag;
		super.contactFriendState=teacher.friendstate;
		super.contactID=teacher.userId;
	}
	
	/**
	 * Mirrors initTeacherData using the parent record's fields, with parentID becoming contactID.
	 */
	public void initParentData(ContactParentInfo parent){
		super.contactRelaID=parent.contactid;
		super.contactName=parent.parentName;
		super.alias=parent.parentName;
		super.phonenumber=parent.parentPhone;
		super.avatarAdressURL=parent.parentAvatarURL;
		super.pinyinName=parent.pingyin;
		super.bAddFriendCheck=parent.friendCheckFlag;
		super.contactFriendState=parent.parentFriendState;
		super.contactID=parent.parentID;
		
	}
	
}
