/*
 * Carries a login exchange as fixed-order binary fields. clientPackImpl writes the request fields,
 * and serverUnpackImpl reads them back in the same order. serverPackImpl writes the response
 * fields, and clientUnpackImpl reads them back in the same order. Both directions use one set of
 * public fields, so the request half and the response half of an instance are filled at opposite
 * ends. Null optional strings are sent as "" and a null last-login date as 0, so the receiver gets
 * empty strings for the former.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public class UserLoginProtocol extends AbstractProtocol {
	private static final long serialVersionUID = -6298825801292688709L;
 
	//client send
	public long userId;
	public String password;
	public int version;//客户端协议版本号
	public String currentDeviceId;//设备ID
	public String clientVersion;//客户端版本
	public String phoneModel;
	/**phone's operation system version*/
	public String systemVersion;
	
	//server send
	public int exp=0;
	public int level=0;//等级
	/**
	 * 标识通讯录签名或时间是否需要同步
	 */
	public boolean bSynSign = false;
	/** 标识是否隐藏 */
	public byte hiden = 0;
	/**
	 * 标识通讯录成员是否需要同步
	 */
	public boolean bSynContactSign = false;
	
	public String lastDeviceId;
	public Date lastLoginTime;
	public boolean bSameDevice;

	public int relation;//用户与班级的关系
	public int  userstatus ;// 用户状态
	

	
	protected void clientPackImpl(DataOutputStream dout) throws IOException {
		dout.writeLong(userId);
		dout.writeUTF(password);
		dout.writeInt(version);
		// writeUTF cannot take null, so a missing device id, client version, model or OS version
		// goes out as "". The server then reads it as an empty string.
		dout.writeUTF(currentDeviceId == null ? "" : currentDeviceId);
		dout.writeUTF(clientVersion == null ? "" : clientVersion);
		dout.writeUTF(phoneModel == null ? "" : phoneModel);
		dout.writeUTF(systemVersion == null ? "" : systemVersion);
	}

	protected void serverPackImpl(DataOutputStream dout) throws IOException {
        // The response repeats userId first. clientUnpackImpl's first read therefore replaces the
        // client's value with the one the server wrote.
        dout.writeLong(userId);
		dout.writeInt(exp);
		dout.writeInt(level);
		dout.writeBoolean(bSynSign);
		dout.writeByte(hiden);
		dout.writeUTF(lastDeviceId == null ? "" : lastDeviceId);
		// The time travels as epoch milliseconds, with 0 meaning no time. clientUnpackImpl maps 0
		// back to null.
		dout.writeLong(lastLoginTime == null ? 0L : lastLoginTime.getTime());
		dout.writeBoolean(bSameDevice);
		dout.writeInt(relation);
		dout.writeBoolean(bSynContactSign);
		dout.writeInt(userstatus);
	}

	protected void serverUnpackImpl(DataInputStream din) throws IOException {
		userId = din.readLong();
		password = din.readUTF();
		version = din.readInt();
		currentDeviceId = din.readUTF();
		clientVersion = din.readUTF();
		phoneModel = din.readUTF();
		systemVersion = din.readUTF();
	}

	protected void clientUnpackImpl(DataInputStream din) throws IOException {
		userId = din.readLong();
		exp = din.readInt();
		level = din.readInt();
		bSynSign = din.readBoolean();
		hiden = din.readByte();
		lastDeviceId = din.readUTF();
		long timems = din.readLong();
		lastLoginTime = timems == 0L ? null : new Date(timems);
		bSameDevice = din.readBoolean();
		relation = din.readInt();
		bSynContactSign = din.readBoolean();
		userstatus = din.readInt();
	}
}
