/*
 * Updates a single profile attribute picked by the type byte. The request body holds only that
 * type's field, with type 0x01 carrying a file name and length-prefixed image bytes.
 * serverUnpackImpl follows the same branch order as clientPackImpl. The reply echoes type and adds
 * avatarURL only for type 0x01, while unknown types send nothing past the type byte.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class UserInfoUpdateProtocol extends AbstractProtocol {
	private static final long serialVersionUID = 625899298699615569L;

	public byte type;//更新类型。1:头像 2:用户姓名 3:出生年月 4:性别 5:个性签名
	public byte[] content;
	public String filename = "";
	public String avatarURL;
	public String userName;
	public String birthday;
	public String signature;
	public byte sex;

	/**
	 * Starts with at most 8192 bytes and doubles up to len, calling readFully for each new part;
	 * with len 20000 the reads are 8192, 8192 and 3616 bytes, and a short stream throws
	 * EOFException.
	 */
	private static byte[] readBytes(DataInputStream in, int len) throws IOException {
		byte[] buf = new byte[Math.min(len, 8192)];
		int count = 0;
		while (count < len) {
			if (count == buf.length) {
				buf = Arrays.copyOf(buf, (int) Math.min(len, buf.length * 2L));
			}
			in.readFully(buf, count, buf.length - count);
			count = buf.length;
		}
		return buf;
	}
	

	@Override
	protected void clientPackImpl(DataOutputStream out) throws IOException {
		// write(type) emits only the low byte, matching readByte on the server.
		out.write(type);
		if (type == 0x01) {
			out.writeUTF(filename);
			if (content != null && content.length > 0) {
				out.writeInt(content.length);
				out.write(content);
			} else {
				out.writeInt(0);
			}
		}else if(type ==0x02){
			out.writeUTF(userName);
		}else if(type == 0x03){
			out.writeUTF(birthday);
		}else if(type == 0x04){
			out.writeByte(sex);
		}else if(type == 0x05){
			out.writeUTF(signature);
		}
	}

	@Override
	protected void serverUnpackImpl(DataInputStream in) throws IOException {
		type = in.readByte();
		if (type == 0x01) {
			filename = in.readUTF();
			int len = in.readInt();
			// A length of 0 or less, which clientPackImpl sends for null or empty content, leaves
			// content null.
			if (len > 0) {
				content = readBytes(in, len);
			} else {
				content = null;
			}
		}else if(type ==0x02){
			userName = in.readUTF();
		}else if(type == 0x03){
			birthday = in.readUTF();
		}else if(type == 0x04){
			sex = in.readByte();
		}else if(type == 0x05){
			signature = in.readUTF();
		}
	}

	@Override
	protected void serverPackImpl(DataOutputStream out) throws IOException {
		out.writeByte(type);
		if (type == 0x01) {
			out.writeUTF(avatarURL==null? "":avatarURL);
		}
	}

	@Override
	protected void clientUnpackImpl(DataInputStream in) throws IOException {
		type = in.readByte();
		if (type == 0x01) { 
			avatarURL = in.readUTF();
		}
	}

}
