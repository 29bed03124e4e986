/*
 * Orders UserInfo entries by their pingyin field, upper-cased in the default locale, comparing
 * character codes one by one and putting a prefix before any longer string that starts with it.
 */
package com.obnolio.xiaoxuntong.bj.screens.notice;

import com.obnolio.microschool.protocol.notice.UserInfo;

import java.util.Comparator;
import java.util.Locale;

public class PinyinComparator implements Comparator<UserInfo> {
	@Override
	public int compare(UserInfo o1, UserInfo o2) {
		
		// A null entry or null pingyin compares as equal to anything.
		if(o1 == null || o2 == null 
				|| o1.pingyin == null || o2.pingyin == null){
			return 0;
		}
		
		char[] lNames = o1.pingyin.toUpperCase(Locale.getDefault()).toCharArray();
		char[] rNames = o2.pingyin.toUpperCase(Locale.getDefault()).toCharArray();
			int index = 0;
			int len = Math.min(lNames.length, rNames.length);

			for(int i=0;i<len;i++)
			{
				index = i;
				if (lNames[index] < rNames[index]) {
					return -1;
				}
				else if(lNames[index] > rNames[index])
				   {
				    return 1;
				   } 
				}
			// When one string is a prefix of the other, the shorter sorts first: "LI" against
			// "LIU" gives -1.
			if(lNames.length < rNames.length){ 			
				return -1;
			} else if(lNames.length > rNames.length){ 
				return 1;
			} 
			else {
				return 0;
			}
	}
}
