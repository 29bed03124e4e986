/*
 * Server-to-client reply carrying one boolean for smart silent mode; this class adds nothing to
 * the request.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 是否开启校讯通智能静默模式
 * 
 */
public class GetMessageSmartSilentProtocol extends DefaultProtocol {
	private static final long serialVersionUID = -422003389597307610L;

	/**
	 * 是否静默
	 */
	public boolean isSilent = false;

	@Override
	protected void clientUnpackImpl(DataInputStream dis) throws IOException {
		isSilent = dis.readBoolean();
	}

	@Override
	protected void serverPackImpl(DataOutputStream dos) throws IOException {
		dos.writeBoolean(isSilent);
	}
}
