/*
 * A Contact with type code 1 that adds a title string, a visibility flag and a list of class info
 * strings.
 */
package com.obnolio.xiaoxuntong.bj.contact;

import java.util.Vector;

/** 教师 */
public class Teacher extends Contact
{
	public Teacher() {
		super((byte)1);
	}
	/**是否可见*/
	boolean isVisiable;
	/** 职务*/
	String honor;
	public Vector<String> classInfo = new Vector<String>();
	public String getHonor() {
		return honor;
	}
	public void setHonor(String honor) {
		this.honor = honor;
	}
	public boolean isVisiable() {
		return isVisiable;
	}
	public void setVisiable(boolean isVisiable) {
		this.isVisiable = isVisiable;
	}
}
