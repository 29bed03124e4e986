/*
 * Runs a version check as a round trip. The client sends its int version and its version string,
 * and the server replies with an upgrade flag. Only when the flag is true do the latest version
 * string, the upgrade text and the upgrade URL follow. clientUnpackImpl tests the same flag, so
 * when it is false the three strings keep their previous values.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 新版本检测协议。
 */
public class NewVersionCheckProtocol extends AbstractProtocol {

	private static final long serialVersionUID = -3565212225899658107L;

	@Override
	protected void clientPackImpl(DataOutputStream out) throws IOException {
		out.writeInt(version);
		out.writeUTF(vesionNum);
	}

	@Override
	protected void serverUnpackImpl(DataInputStream in) throws IOException {
		version = in.readInt();
		vesionNum = in.readUTF();
	}

	@Override
	protected void serverPackImpl(DataOutputStream out) throws IOException {
		out.writeBoolean(bUpgrade);
		// All three strings must be non-null when upgrading, because writeUTF throws
		// NullPointerException on null.
		if (bUpgrade) {
			out.writeUTF(lastVesionNum);
			out.writeUTF(upgradeText);
			out.writeUTF(upgradeURL);
		}
	}

	@Override
	protected void clientUnpackImpl(DataInputStream in) throws IOException {
		bUpgrade = in.readBoolean();
		if (bUpgrade) {
			lastVesionNum = in.readUTF();
			upgradeText = in.readUTF();
			upgradeURL = in.readUTF();
		}
	}

	/**
	 * 【客户端填充 服务器使用】版本
	 */
	public int version;
	/**
	 * 【客户端填充 服务器使用】版本号。
	 */
	public String vesionNum;
	/**
	 * 【服务器填充 客户端使用】是否升级
	 */
	public boolean bUpgrade;
	/**
	 * 【服务器填充 客户端使用】最新版本号。eg V1.0.0
	 */
	public String lastVesionNum;
	/**
	 * 【服务器填充 客户端使用】升级提示语
	 */
	public String upgradeText;
	/**
	 * 【服务器填充 客户端使用】升级URL
	 */
	public String upgradeURL;
}
