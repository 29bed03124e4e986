/*
 * Represents a named group of contacts with an id, pinyin and type byte, tagged as GROUP_RECEIVER.
 * Its members live in a public Vector that callers fill directly.
 */
package com.obnolio.xiaoxuntong.bj.contact;

import java.util.Iterator;
import java.util.Vector;

/**
 * 分组
 * @ClassName Group
 *
 */
public class Group extends Receiver
{
	public long mGroupID;
	public String mGroupName;
	public String mPinyin;
	/**
	 * 分组类型
	 */
	public byte groupType;
	
	public Vector<Contact> mGroupMembers;
	
	public Group(long groupID, String groupName,byte type,String pinyinName)
	{
		mGroupID = groupID;
		mGroupName = groupName;
		groupType = type;
		mGroupMembers = new Vector<Contact>();
		this.mPinyin = pinyinName;
		setReciverType(GROUP_RECEIVER);
	}
	
	/**
	 * Scans members in order and returns the first whose contactID equals memberId, or null if
	 * none match or the list is empty.
	 */
	public Contact getGroupMember(long memberId)
	{
		Iterator<Contact> iterator = mGroupMembers.iterator();
		while(iterator.hasNext())
		{
			Contact c = iterator.next();
			if(c.contactID == memberId)
				return c;
		}
		
		return null;
	}
}
