/*
 * Implements all four pack and unpack hooks as empty methods, so it writes and reads no bytes, and
 * a subclass can override only the hooks it needs.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DefaultProtocol extends AbstractProtocol {

	private static final long serialVersionUID = -5092464082938384836L;

	@Override
	protected void clientPackImpl(DataOutputStream os) throws IOException {

	}

	@Override
	protected void serverUnpackImpl(DataInputStream is) throws IOException {

	}

	@Override
	protected void serverPackImpl(DataOutputStream os) throws IOException {

	}

	@Override
	protected void clientUnpackImpl(DataInputStream is) throws IOException {

	}
}
