/*
 * Drives a stepwise password recovery in which operaType chooses which strings follow it. Type 1
 * sends the phone number. Type 2 adds a verify code. Type 3 adds the new password and its
 * confirmation. serverUnpackImpl switches on the same byte to read exactly those fields. The reply
 * carries only the type byte back.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class UserPwdBackProtocol extends AbstractProtocol {
	private static final long serialVersionUID = -7372275921333200332L;

	//client
	public byte operaType;
	public String phoneNum;//phone number
	public String verifyCode;
	public String newPwd;
	public String newPwdConfirm; 
	
	@Override
	protected void clientPackImpl(DataOutputStream dout) throws IOException {
		dout.writeByte(operaType);
		// Any operaType other than 1, 2 or 3 sends the type byte alone, and serverUnpackImpl then
		// reads nothing more.
		switch(operaType){
			case 1:
				dout.writeUTF(phoneNum == null ? "" : phoneNum);
				break;
			case 2:
				dout.writeUTF(phoneNum == null ? "" : phoneNum);
				dout.writeUTF(verifyCode == null ? "" : verifyCode);
				break;
			case 3:
				dout.writeUTF(phoneNum == null ? "" : phoneNum);
				dout.writeUTF(newPwd == null ? "" : newPwd);
				dout.writeUTF(newPwdConfirm == null ? "" : newPwdConfirm);
				break;
		}
	}

	@Override
	protected void clientUnpackImpl(DataInputStream din) throws IOException {
		operaType = din.readByte();
	}

	@Override
	protected void serverPackImpl(DataOutputStream dout) throws IOException {
		dout.writeByte(operaType);
	}

	@Override
	protected void serverUnpackImpl(DataInputStream din) throws IOException {
		operaType = din.readByte();
		switch(operaType){
			case 1:
				phoneNum = din.readUTF();
				break;
			case 2:
				phoneNum = din.readUTF();
				verifyCode = din.readUTF();
				break;
			case 3:
				phoneNum = din.readUTF();
				newPwd = din.readUTF();
				newPwdConfirm = din.readUTF();
				break;
		}
	}
	
}
