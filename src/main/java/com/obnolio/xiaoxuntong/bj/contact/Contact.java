/*
 * Holds one address-book entry as a plain data bean: ids, names, pinyin, phone, signature, avatar
 * path and URL, birthday, friendship and verification data, each with a getter and setter. Its
 * constructor stores the contact type code the caller passes and tags the instance as
 * CONTACT_RECEIVER in Receiver. The fields are package-private, so subclasses in this package such
 * as Family and SameSchoolContact assign them directly rather than through the setters.
 */
package com.obnolio.xiaoxuntong.bj.contact;

import android.graphics.Bitmap;

/**
 * 联系人
 * @ClassName Contact
 * 
 */
public class Contact extends Receiver
{
	/**
	 * 联系人id
	 */
	long contactID;
	/**
	 * 联系人姓名
	 */
	String contactName;
	/**
	 * 联系人拼音
	 */
	String pinyinName = "";
	/**
	 * 联系人性别
	 */
	byte sex;
	/**
	 * 联系人别名
	 */
	String alias;
	/**
	 * 联系人等级
	 */
	int level;
	/**
	 * 联系人手机
	 */
	String phonenumber;
	/**
	 * 联系人签名
	 */
	String signature;
	/**
	 * 联系人头像地址
	 */
	String avatarAdress;
	/**
	 * 联系人头像URL
	 */
	String avatarAdressURL;
	/**
	 * 生日
	 */
	String birthday;
	/**友情ID*/
	long contactRelaID;
	/**是否预置*/
	boolean isPreset;
	
	/**验证信息*/
	String verifyText;
	
	/**会员状态*/
	byte vipState = 4;
	/**真实头像图片*/
	Bitmap avatarBitmap;
	/**是否需要验证*/
	boolean bAddFriendCheck = true;
	/**联系人类型*/
	byte contactType;
	/**联系人朋友状态*/
	byte contactFriendState;
	
	

	/**
	 * Takes the contact type code; the subclasses here pass 1 for Teacher, 2 for Parent, 4 for
	 * OfficialAccount, -1 for Family and 0 for SameSchoolContact. The field initializers give
	 * defaults of an empty pinyinName rather than null, vipState 4 and bAddFriendCheck true.
	 */
	public Contact(byte type) {
		super();
		this.contactType = type;
		// This must follow super(), because Receiver leaves the type at 0 (GROUP_RECEIVER).
		// OfficialAccount later overwrites it in its own constructor.
		setReciverType(CONTACT_RECEIVER);
	}
	
	
	public byte getContactType() {
		return contactType;
	}
	public void setContactType(byte contactType) {
		this.contactType = contactType;
	}
	public boolean isbAddFriendCheck() {
		return bAddFriendCheck;
	}
	/**
	 * 是否需要验证
	 * @param bAddFriendCheck
	 */
	public void setbAddFriendCheck(boolean bAddFriendCheck) {
		this.bAddFriendCheck = bAddFriendCheck;
	}

	
	
	/**
	 * Family and Parent override this getter, so for those subclasses it does not return the value
	 * set by setAvatarAdressURL.
	 */
	public String getAvatarAdressURL() {
		return avatarAdressURL;
	}
	public void setAvatarAdressURL(String avatarAdressURL) {
		this.avatarAdressURL = avatarAdressURL;
	}
	public long getContactRelaID() {
		return contactRelaID;
	}
	public void setContactRelaID(long contactRelaID) {
		this.contactRelaID = contactRelaID;
	}
	
	
	public byte getContactFriendState() {
		return contactFriendState;
	}




	public void setContactFriendState(byte contactFriendState) {
		this.contactFriendState = contactFriendState;
	}




	public boolean isPreset() {
		return isPreset;
	}



	public void setPreset(boolean isPreset) {
		this.isPreset = isPreset;
	}



	/**
	 * Returns an empty string, not null, unless a setter or subclass has assigned another value.
	 */
	public String getPinyinName() {
		return pinyinName;
	}
	public void setPinyinName(String pinyinName) {
		this.pinyinName = pinyinName;
	}
	public long getContactID()
	{
		return contactID;
	}
	public void setContactID(long contactID)
	{
		this.contactID = contactID;
	}
	public String getContactName()
	{
		return contactName;
	}
	public void setContactName(String contactName)
	{
		this.contactName = contactName;
	}
	public byte getSex()
	{
		return sex;
	}
	public void setSex(byte sex)
	{
		this.sex = sex;
	}
	public String getAlias()
	{
		return alias;
	}
	public void setAlias(String alias)
	{
		this.alias = alias;
	}
	public int getLevel()
	{
		return level;
	}
	public void setLevel(int level)
	{
		this.level = level;
	}
	public String getPhonenumber()
	{
		return phonenumber;
	}
	public void setPhonenumber(String phonenumber)
	{
		this.phonenumber = phonenumber;
	}
	public String getSignature()
	{
		return signature;
	}
	public void setSignature(String signature)
	{
		this.signature = signature;
	}
	public String getAvatarAdress()
	{
		return avatarAdress;
	}
	public void setAvatarAdress(String avatarAdress)
	{
		this.avatarAdress = avatarAdress;
	}
	public String getBirthday()
	{
		return birthday;
	}
	public void setBirthday(String birthday)
	{
		this.birthday = birthday;
	}
	public String getVerifyText() {
		return verifyText;
	}
	public void setVerifyText(String verifyText) {
		this.verifyText = verifyText;
	}
	public byte getVipState() {
		return vipState;
	}
	public void setVipState(byte vipState) {
		this.vipState = vipState;
	}
	
}
