/*
 * Shared constants: the cipher key used by MessageEncoder and MessageDecoder, and the what codes
 * that NetClient posts to its caller's Handler.
 */
package com.obnolio.xiaoxuntong.bj.net;

public interface NET_CLIENT_DEF {

	public static final String KEY = "KEY_PLACEHOLDER";
	
	public static final int NET_CONNECT_SUCCESS = 1;

	public static final int NET_DISCONNECT = 2;
	
	public static final int NET_CONNECT_FAIL = 3;

	
	public static final int NET_RECEIVED_MSG = 4;
	
	public static final int NET_NOTIFY_SEND_PROGRESS = 5;
	
}
