/*
 * Version check exchange: the client sends an int version and a version string. The reply starts
 * with a boolean that decides whether the upgrade type, latest version, text and upgrade URL
 * follow, and it always ends with the app and px URLs.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ClientUpgradeCheckProtocol extends AbstractProtocol {

    private static final long serialVersionUID = -506356159896810559L;

    // 以下是客户端发送的请求信息
    public int version;
    public String vesionNum; // 客户端当前版本号

    public boolean bUpgrade;// 是否需要更新
    public byte upgradeType; // 升级类型
    public String lastVesionNum; // 最新版本号
    public String upgradeText; // 升级提示信息描述
    public String upgradeURL; // 客户端升级地址
    public String appURL; // 应用下载地址
    
    public String pxURL;
    
	@Override
	protected void clientPackImpl(DataOutputStream dos) throws IOException {
		dos.writeInt(version);
		// vesionNum must be non-null, because unlike the URL fields it gets no empty-string
		// fallback.
		dos.writeUTF(vesionNum);
	}

	@Override
	protected void serverUnpackImpl(DataInputStream dis) throws IOException {
		version = dis.readInt();
		vesionNum = dis.readUTF();
	}

	@Override
	protected void serverPackImpl(DataOutputStream dos) throws IOException {
		dos.writeBoolean(bUpgrade);
		if (bUpgrade) {
			dos.writeByte(upgradeType);
			// When bUpgrade is true these three strings must be non-null, and clientUnpackImpl
			// reads them only under the same flag, which keeps both sides aligned.
			dos.writeUTF(lastVesionNum);
			dos.writeUTF(upgradeText);
			dos.writeUTF(upgradeURL);
		}
		dos.writeUTF(appURL == null ? "" : appURL);
		dos.writeUTF(pxURL == null ? "" : pxURL);
	}

	@Override
	protected void clientUnpackImpl(DataInputStream dis) throws IOException {
		bUpgrade = dis.readBoolean();
		if (bUpgrade) {
			upgradeType = dis.readByte();
			lastVesionNum = dis.readUTF();
			upgradeText = dis.readUTF();
			upgradeURL = dis.readUTF();
		}
		appURL = dis.readUTF();
		pxURL = dis.readUTF();
	}
	

}
