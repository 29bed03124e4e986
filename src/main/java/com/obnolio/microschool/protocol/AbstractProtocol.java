/*
 * Base for binary messages exchanged as byte arrays: the client packs a request that the server
 * unpacks, and the server packs a reply that the client unpacks, while subclasses supply only the
 * body through the four Impl hooks. A request starts with the command short and the version
 * double. A reply starts with the command and the error code, and any code other than ERROR_NONE
 * puts errorInfo text where the body would be. Each hook must read fields in the exact order its
 * counterpart wrote them.
 */
package com.obnolio.microschool.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public abstract class AbstractProtocol implements Serializable {
	private static final long serialVersionUID = -8705775947752908827L;

	/**
	 * 协议版本
	 */
	public double pv = 1.2;

	/**
	 * 协议命令字，引用CMD类中的常量
	 */
	public short command;

	/**
	 * 错误码，0表示不包含错误，非0表示包含错误
	 */
	public short errorCode;

	/**
	 * 错误描述，如果错误码为0，此变量为null
	 */
	public String errorInfo;

	public byte[] clientPack() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream(64);
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeShort(command);
			dos.writeDouble(pv);
			clientPackImpl(dos);
			dos.close();
			bos.close();
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Null comes back whenever a write throws an IOException, such as writeUTF given text
		// longer than 65535 encoded bytes, so callers must check for it.
		return null;
	}

	public byte[] serverPack() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream(64);
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeShort(command);
			dos.writeShort(errorCode);
			if (errorCode == CMD.ERROR_NONE) {
				serverPackImpl(dos);
			} else {
				// errorInfo must be non-null whenever errorCode is nonzero, because writeUTF
				// cannot write null.
				dos.writeUTF(errorInfo);
			}
			dos.close();
			bos.close();
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void clientUnpack(byte[] data) {
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);
			command = dis.readShort();
			errorCode = dis.readShort();
			if (errorCode == CMD.ERROR_NONE) {
				clientUnpackImpl(dis);
			} else {
				errorInfo = dis.readUTF();
			}
			bis.close();
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void serverUnpack(byte[] data) {
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);
			command = dis.readShort();
			pv = dis.readDouble();
			serverUnpackImpl(dis);
			bis.close();
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected abstract void clientPackImpl(DataOutputStream dos)
			throws IOException;

	protected abstract void serverPackImpl(DataOutputStream dos)
			throws IOException;

	protected abstract void clientUnpackImpl(DataInputStream dis)
			throws IOException;

	protected abstract void serverUnpackImpl(DataInputStream dis)
			throws IOException;
}
