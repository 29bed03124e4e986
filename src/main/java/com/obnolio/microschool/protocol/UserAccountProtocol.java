/*
 * Carries account operations chosen by operaType. The first byte of both the request and the reply
 * is that type, and it alone decides which fields follow. The reader switches on the byte it has
 * just read, so both sides must agree on the case table or the stream goes out of step.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class UserAccountProtocol extends AbstractProtocol
{
	private static final long serialVersionUID = 7002623310916824192L;
	
	/** 操作类别，由主界面内容而定 */
	public byte operaType;
	
	/** 返回结果 */
	public boolean bSuccess;
	
	/** 失败时返回的内容 */
	public String resContent;
	
	/** 操作密码 */
	public String pwd;
	
	/** 新手机号 */
	public String newPhone;
	
	/** 新的密码 */
	public String newPwd;
	
	/** 新的确认密码 */
	public String newConfirmPwd;
	
	/** 验证码 */
	public String verifyCode;
	
	@Override
	protected void clientPackImpl(DataOutputStream dos) throws IOException
	{
		dos.writeByte(operaType);
		// Type 1 sends pwd; 2 and 5 send newPhone; 3 and 6 send verifyCode; 4 sends pwd, newPwd
		// and newConfirmPwd; 7 sends newPwd and newConfirmPwd; any other type sends only the type
		// byte. Null strings go out as empty strings.
		switch (operaType)
		{
		case 1:
			dos.writeUTF(this.pwd == null ? "" : this.pwd);
			break;
		case 2:
		case 5:
			dos.writeUTF(this.newPhone == null ? "" : this.newPhone);
			break;
		case 3:
		case 6:
			dos.writeUTF(this.verifyCode == null ? "" : this.verifyCode);
			break;
		case 4:
			dos.writeUTF(this.pwd == null ? "" : this.pwd);
			dos.writeUTF(this.newPwd == null ? "" : this.newPwd);
			dos.writeUTF(this.newConfirmPwd == null ? "" : this.newConfirmPwd);
			break;
		case 7:
			dos.writeUTF(this.newPwd == null ? "" : this.newPwd);
			dos.writeUTF(this.newConfirmPwd == null ? "" : this.newConfirmPwd);
			break;
		default:
			break;
		}
	}

	@Override
	protected void serverUnpackImpl(DataInputStream dis) throws IOException
	{
		operaType = dis.readByte();
		switch (operaType)
		{
		case 1:
			this.pwd = dis.readUTF();
			break;
		case 2:
		case 5:
			this.newPhone = dis.readUTF();
			break;
		case 3:
		case 6:
			this.verifyCode = dis.readUTF();
			break;
		case 4:
			this.pwd = dis.readUTF();
			this.newPwd = dis.readUTF();
			this.newConfirmPwd = dis.readUTF();
			break;
		case 7:
			this.newPwd = dis.readUTF();
			this.newConfirmPwd = dis.readUTF();
			break;
		default:
			break;
		}
	}

	@Override
	protected void serverPackImpl(DataOutputStream dos) throws IOException
	{
		dos.writeByte(operaType);
		// Only type 3 has a reply body: bSuccess, then resContent only when it is false, so
		// resContent must be non-null in that case.
		switch (operaType)
		{
		case 3:
			dos.writeBoolean(this.bSuccess);
			if(this.bSuccess == false){
				dos.writeUTF(this.resContent);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void clientUnpackImpl(DataInputStream dis) throws IOException
	{
		operaType = dis.readByte();
		switch (operaType)
		{
		case 3:
			this.bSuccess = dis.readBoolean();
			if(this.bSuccess == false){
				this.resContent = dis.readUTF();
			}
			break;
		default:
			break;
		}
	}

}
