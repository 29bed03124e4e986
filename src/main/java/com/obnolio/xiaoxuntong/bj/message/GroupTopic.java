/*
 * A topic for a class or group. Its contact ids are not stored but read each time from the group's
 * current member list in MSContact, using the topic's receiver id and type.
 */
package com.obnolio.xiaoxuntong.bj.message;

import com.obnolio.xiaoxuntong.bj.contact.Contact;
import com.obnolio.xiaoxuntong.bj.contact.Group;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;

import java.util.Vector;

public class GroupTopic extends Topic {
	
	public GroupTopic(long pReceiverId,short pReceiverType){
		super(pReceiverId, pReceiverType);
	}

	/**
	 * Returns null when the group or its member list is missing. The array is sized by
	 * members.size() and null members are skipped, so they leave trailing zeros, for example three
	 * members with one null give [a, b, 0].
	 */
	@Override
	public long[] getContactIds() {
		Group g = MSContact.getContact().getGroup(mReceiverId, mReceiverType);
		long[] ret = null;
		if(g!=null){
			Vector<Contact> members = g.mGroupMembers;
			if(members!=null){
				ret = new long[members.size()];
				int i = 0;
				for (Contact c : members) {
					if(c!=null){
						ret[i] = c.getContactID();
						i++;
					}
				}
			}
		}
		return ret;
	}
}
