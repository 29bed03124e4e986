/*
 * Looks up one user by a search string. The client sends the string, and the server returns the
 * match's id, avatar, name, sex, role, signature and two flags in a fixed order that
 * clientUnpackImpl mirrors.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ContactSearchProtocol extends AbstractProtocol {
	private static final long serialVersionUID = -6915309653542062428L;

	public String search;

	public long guest;
	public String avatarURL;
	public String userName;
	public byte sex;
	public byte role;
	public String signature;
	public boolean bExist;
	public boolean bAddFriendCheck;

	/**
	 * search must be non-null, since writeUTF throws NullPointerException on null.
	 */
	@Override
	protected void clientPackImpl(DataOutputStream dataOut) throws IOException {
		dataOut.writeUTF(search);
	}

	@Override
	protected void serverUnpackImpl(DataInputStream dataIn) throws IOException {
		search = dataIn.readUTF();
	}

	/**
	 * avatarURL, userName and signature must all be set before packing, because each goes straight
	 * to writeUTF with no empty-string substitution.
	 */
	@Override
	protected void serverPackImpl(DataOutputStream dataOut) throws IOException {

		dataOut.writeLong(guest);
		dataOut.writeUTF(avatarURL);
		dataOut.writeUTF(userName);
		dataOut.writeByte(sex);
		dataOut.writeByte(role);
		dataOut.writeUTF(signature);
		dataOut.writeBoolean(bExist);
		dataOut.writeBoolean(bAddFriendCheck);
	}

	@Override
	protected void clientUnpackImpl(DataInputStream dataIn) throws IOException {
		guest = dataIn.readLong();
		avatarURL = dataIn.readUTF();
		userName = dataIn.readUTF();
		sex = dataIn.readByte();
		role = dataIn.readByte();
		signature = dataIn.readUTF();
		bExist = dataIn.readBoolean();
		bAddFriendCheck = dataIn.readBoolean();
	}

}
