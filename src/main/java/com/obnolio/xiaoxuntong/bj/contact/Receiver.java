/*
 * Base for contacts and groups. It holds an integer receiver type, taken from the constants below,
 * and a checked flag. The type stays 0, GROUP_RECEIVER, until a subclass constructor sets it.
 */
package com.obnolio.xiaoxuntong.bj.contact;

public class Receiver 
{
	public static final int GROUP_RECEIVER = 0;
	public static final int CONTACT_RECEIVER = 1;
	public static final int NEW_CONTACT = 2;
	public static final int OFFICIAL_ACCOUNT = 3;
	public static final int OFFICIAL_ACCOUNT_ENFOLD = 4;
	public static final int CUSTOM_GROUP_ENFOLD=5;
	public static final int SAMECLASS=6;
	int mReciverType;
	public int getReciverType()
	{
		return mReciverType;
	}
	public void setReciverType(int mReciverType)
	{
		this.mReciverType = mReciverType;
	}
	
	boolean isChecked=false;

	public boolean isChecked()
	{
		return isChecked;
	}

	public void setChecked(boolean isChecked)
	{
		this.isChecked = isChecked;
	}
	
	
}
