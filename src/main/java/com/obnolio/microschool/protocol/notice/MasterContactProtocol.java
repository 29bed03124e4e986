/*
 * Returns a tree of school groups to the client, each holding contact groups and their members.
 * The request has no body in either pack or unpack. serverPackImpl writes a count and then each
 * SchoolGroup, treating a null list as count 0. It clears the list afterwards, so the same data is
 * sent only once. clientUnpackImpl appends decoded groups in order.
 */
package com.obnolio.microschool.protocol.notice;

import com.obnolio.microschool.protocol.AbstractProtocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MasterContactProtocol extends AbstractProtocol {
	private static final long serialVersionUID = 1L;
	
	//response
	public List<SchoolGroup> groups = new ArrayList<SchoolGroup>();

	@Override
	protected void clientPackImpl(DataOutputStream dout) throws IOException {
	}

	@Override
	protected void serverUnpackImpl(DataInputStream din) throws IOException {
	}

	@Override
	protected void serverPackImpl(DataOutputStream dout) throws IOException {
		int size = groups != null ? groups.size() : 0;
		dout.writeInt(size);
		if(size > 0){
			for (SchoolGroup schoolGroup : groups) {
				schoolGroup.write(dout);
			}
			groups.clear();
		}
	}

	@Override
	protected void clientUnpackImpl(DataInputStream din) throws IOException {
		int size = din.readInt();
		if(size > 0) {
			for (int i = 0; i < size; i++) {
				SchoolGroup schoolGroup = new SchoolGroup();
				schoolGroup.read(din);
				groups.add(schoolGroup);
			}
		}
	}

}
