/*
 * A Contact with type code 4 whose receiver type is then changed to OFFICIAL_ACCOUNT.
 */
package com.obnolio.xiaoxuntong.bj.contact;

/**公众账号*/
public class OfficialAccount extends Contact
{
	public OfficialAccount() 
	{
		super((byte)4);
		setReciverType(OFFICIAL_ACCOUNT);
	}
	/**是否可见*/
	boolean isVisiable;

}
