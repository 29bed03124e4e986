/*
 * A Group for one school class, always created with group type 0.
 */
package com.obnolio.xiaoxuntong.bj.contact;

/**班级*/
public class SchoolClass extends Group
{
	public SchoolClass(long classID, String className,String pinyinName)
	{
		super(classID, className, (byte)0,pinyinName);
	}
}
