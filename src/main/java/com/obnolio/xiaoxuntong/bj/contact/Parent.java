/*
 * Holds a parent contact (type code 2) together with data about the child: id, name, sex,
 * birthday, avatar path, URL and bitmap, class info strings and flower details. Both avatar
 * getters are overridden to return the child's values, so wherever a Parent is read as a Contact
 * it shows the child's picture. The setters inherited from Contact still write Contact's own
 * fields, which these getters then ignore.
 */
package com.obnolio.xiaoxuntong.bj.contact;

import android.graphics.Bitmap;

import java.util.Date;
import java.util.Vector;

/**
 * 家长
 * @ClassName Parent
 * 
 */
public class Parent extends Contact
{
	public Parent()
	{
		super((byte)2);
	}
	/**是否可见*/
	boolean isVisiable;
	long childId;
	/**孩子头像地址*/
	String childAvatarAdress;
	/**孩子头像URL*/
	String childAvatarURL;
	/**孩子头像图片*/
	Bitmap childAvatarBitmap;
	/**孩子姓名*/
	String childName;
	/**孩子性别*/
	byte childSex;
	/**孩子生日*/
	String childBirthday;
	/** 鲜花信息*/
	public String[] flowerDetail = null;
	public Date[] getFlowerDate = null;
	public int flowerNum = 0;
	//孩子的班级信息
	public Vector<String> childClassInfo = new Vector<String>();
	
	public boolean isVisiable()
	{
		return isVisiable;
	}
	public void setVisiable(boolean isVisiable)
	{
		this.isVisiable = isVisiable;
	}
	public long getChildId()
	{
		return childId;
	}
	public void setChildId(long childId)
	{
		this.childId = childId;
	}
	public String getChildAvatarAdress()
	{
		return childAvatarAdress;
	}
	public void setChildAvatarAdress(String childAvatarAdress)
	{
		this.childAvatarAdress = childAvatarAdress;
	}
	public String getChildAvatarURL()
	{
		return childAvatarURL;
	}
	
	/**
	 * Returns childAvatarURL rather than Contact's avatarAdressURL; Family's constructor picks up
	 * this value when it copies the URL.
	 */
	@Override
	public String getAvatarAdressURL()
	{
		return childAvatarURL;
	}
	public void setChildAvatarURL(String childAvatarURL)
	{
		this.childAvatarURL = childAvatarURL;
	}
	public String getChildName()
	{
		return childName;
	}
	public void setChildName(String childName)
	{
		this.childName = childName;
	}
	public byte getChildSex()
	{
		return childSex;
	}
	public void setChildSex(byte childSex)
	{
		this.childSex = childSex;
	}
	public String getChildBirthday()
	{
		return childBirthday;
	}
	public void setChildBirthday(String childBirthday)
	{
		this.childBirthday = childBirthday;
	}
	
	/**
	 * Makes the same substitution for the local avatar path, returning childAvatarAdress.
	 */
	@Override
	public String getAvatarAdress() {
		return childAvatarAdress;
	}
}
