/*
 * Sends three privacy toggles from client to server as booleans, and adds no response fields.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class UserPrivacyProtocol extends DefaultProtocol {
	private static final long serialVersionUID = 7558254117280572059L;

	//client send
	public boolean bAddFriendCheck;
	public boolean bSearchPhoneCheck ;
	public boolean bTeacherPhoneShow;
	
	
	protected void clientPackImpl(DataOutputStream dout) throws IOException {
		dout.writeBoolean(bAddFriendCheck);
		dout.writeBoolean(bSearchPhoneCheck);
		dout.writeBoolean(bTeacherPhoneShow);
	}

	/**
	 * All three values are booleans, so reading them in a different order than clientPackImpl
	 * writes them would silently swap settings.
	 */
	protected void serverUnpackImpl(DataInputStream din) throws IOException {
		bAddFriendCheck = din.readBoolean();
		bSearchPhoneCheck = din.readBoolean();
		bTeacherPhoneShow = din.readBoolean();
	}
}
