/*
 * Holds one teacher contact and reads or writes it as a fixed sequence: id, name, mobile, sex,
 * avatar, pinyin, friend state, two flags, school id and contact id. read and write must keep the
 * same order. write sends null strings as empty strings, so a round trip turns null into an empty
 * string.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class ContactSchoolTeacher implements Serializable {
	private static final long serialVersionUID = 1L;
	public long userId;
	public String username;
	public String mobile;
	public byte sex;
	public String avatarURL;
	public String pingyin;
	public byte friendstate;
	public boolean friendCheckFlag;
	public boolean phoneShowFlag;
	public long schoolId;
	public long contactid;

	public void read(DataInputStream dataIn) throws IOException {
		userId = dataIn.readLong();
		username = dataIn.readUTF();
		mobile = dataIn.readUTF();
		sex = dataIn.readByte();
		avatarURL = dataIn.readUTF();
		pingyin = dataIn.readUTF();
		friendstate = dataIn.readByte();
		friendCheckFlag = dataIn.readBoolean();
		phoneShowFlag = dataIn.readBoolean();
		schoolId = dataIn.readLong();
		contactid = dataIn.readLong();
	}

	/**
	 * Each string costs two length bytes plus its modified UTF-8 bytes, and writeUTF throws
	 * UTFDataFormatException when the encoded form exceeds 65535 bytes.
	 */
	public void write(DataOutputStream dataOut) throws IOException {
		dataOut.writeLong(userId);
		dataOut.writeUTF(username == null ? "" : username);
		dataOut.writeUTF(mobile == null ? "" : mobile);
		dataOut.writeByte(sex);
		dataOut.writeUTF(avatarURL == null ? "" : avatarURL);
		dataOut.writeUTF(pingyin == null ? "" : pingyin);
		dataOut.writeByte(friendstate);
		dataOut.writeBoolean(friendCheckFlag);
		dataOut.writeBoolean(phoneShowFlag);
		dataOut.writeLong(schoolId);
		dataOut.writeLong(contactid);
	}
}
