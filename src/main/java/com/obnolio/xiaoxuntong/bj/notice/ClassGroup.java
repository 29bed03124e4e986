/*
 * Adds no fields or methods of its own; it only gives ContactGroup a local type with its own
 * serialVersionUID.
 */
package com.obnolio.xiaoxuntong.bj.notice;

import com.obnolio.microschool.protocol.notice.ContactGroup;

/**
 * 通知接收人选择中的一个班级分组，即协议中的联系人分组（ContactGroup）。
 */
public class ClassGroup extends ContactGroup {
	private static final long serialVersionUID = -2384511786934517313L;
}
