/*
 * Builds one entry that stands for a child's family, copied from a Parent. The display name is the
 * child's name followed by 家长, while the pinyin comes from the child's name alone. Family declares
 * its own isPreset and avatarAdressURL fields, which hide Contact's fields of the same names, so
 * the overriding getters are what expose the copied values.
 */
package com.obnolio.xiaoxuntong.bj.contact;

import android.graphics.Bitmap;

import com.obnolio.xiaoxuntong.bj.util.Util;

import java.util.ArrayList;
import java.util.List;

public class Family extends Contact
{
	public Family(Parent parent) {
		super((byte)-1);
		this.childId=parent.getChildId();
		this.childName=parent.getChildName()+"家长";
		this.pinyinName=Util.cn2Spell(parent.getChildName());
		this.alias = parent.getAlias();
		this.signature = parent.getSignature();
		this.avatarAdress = parent.getAvatarAdress();
		// Parent overrides getAvatarAdressURL to return the child avatar URL, so this copies the
		// child's picture URL into Family's own field.
		this.avatarAdressURL = parent.getAvatarAdressURL();
		this.isPreset=parent.isPreset;
		this.isChecked=parent.isChecked;
		// parentList has no initializer, so it is still null here and a new empty list is always
		// created.
		if (parentList==null) {
			parentList = new ArrayList<Parent>();
		}
	}
	/**
	 * 是否已展开
	 */
	private boolean isOpened=false;
	/**
	 * 孩子ID
	 */
	long childId;
	/**
	 * 孩子姓名
	 */
	String childName;
	
	
	/**孩子头像图片*/
	Bitmap childAvatarBitmap;
	/**是否预置*/
	boolean isPreset;
	
	private List<Parent> parentList;
	private String avatarAdressURL;
	
	public long getChildId() {
		return childId;
	}
	public void setChildId(long childId) {
		this.childId = childId;
	}
	public List<Parent> getParentList() {
		return parentList;
	}
	public void setParentList(List<Parent> parentList) {
		this.parentList = parentList;
	}
	@Override
	public String getAlias() {
		return alias;
	}
	@Override
	public String getSignature(){
		return signature;
		
	}
	public String getChildName() {
		return childName;
	}
	public void setChildName(String childName) {
		this.childName = childName;
	}
	public boolean isOpened() {
		return isOpened;
	}
	public void setOpened(boolean isOpened) {
		this.isOpened = isOpened;
	}
	@Override
	public boolean isPreset() {
		return isPreset;
	}
	@Override
	public String getAvatarAdressURL() {
		return avatarAdressURL;
	}
	
}
