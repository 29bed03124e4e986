/*
 * A topic addressed to an explicit list of contacts. The first caller id serves as the receiver
 * id, and the receiver type is always MSG_RECEIVER_TYPE_MUL.
 */
package com.obnolio.xiaoxuntong.bj.message;

public class MulContactTopic extends Topic {
	public long[] receivers;
	public MulContactTopic(long firstCallerId, long[] receivers){
		super(firstCallerId, MSMessage.MSG_RECEIVER_TYPE_MUL);
		this.receivers = receivers;
	}
	
	
	/**
	 * Returns the array given to the constructor itself, not a copy.
	 */
	@Override
	public long[] getContactIds(){
		return this.receivers;
	}
}
