/*
 * Fetches a school's teacher list. The client sends a school id, and the server replies with a
 * counted list of SchoolInfo records followed by a counted list of ContactSchoolTeacher records,
 * each encoded by the element's own read and write.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ContactSchoolTeacherProtocol extends AbstractProtocol {
	private static final long serialVersionUID = 1L;

	public long schoolId;
	/**
	 * The lists are created with the instance. clientUnpackImpl appends to them rather than
	 * replacing them, so reading into a reused instance accumulates entries.
	 */
	public List<SchoolInfo> schoolinfos = new ArrayList<SchoolInfo>();
	public List<ContactSchoolTeacher> teachers = new ArrayList<ContactSchoolTeacher>();

	@Override
	protected void clientPackImpl(DataOutputStream dataOut) throws IOException {
		dataOut.writeLong(schoolId);
	}

	@Override
	protected void clientUnpackImpl(DataInputStream dataIn) throws IOException {
		int nCount = dataIn.readInt();
		if (nCount > 0) {
			for (int i = 0; i < nCount; i++) {
				SchoolInfo schoolinfo = new SchoolInfo();
				schoolinfo.read(dataIn);
				schoolinfos.add(schoolinfo);
			}
		}
		nCount = dataIn.readInt();
		if (nCount > 0) {
			for (int i = 0; i < nCount; i++) {
				ContactSchoolTeacher teacher = new ContactSchoolTeacher();
				teacher.read(dataIn);
				teachers.add(teacher);
			}
		}

	}

	@Override
	protected void serverUnpackImpl(DataInputStream dataIn) throws IOException {
		schoolId = dataIn.readLong();
		System.out.println(schoolId);
	}

	/**
	 * Each list is cleared after it is written, so packing the same instance a second time sends
	 * two zero counts.
	 */
	@Override
	protected void serverPackImpl(DataOutputStream dataOut) throws IOException {
		int nCount = schoolinfos.size();
		dataOut.writeInt(nCount);
		if (nCount > 0) {
			for (SchoolInfo schoolinfo : schoolinfos) {
				schoolinfo.write(dataOut);
			}
			schoolinfos.clear();
		}
		nCount = teachers.size();
		dataOut.writeInt(nCount);
		if (nCount > 0) {
			for (ContactSchoolTeacher teacher : teachers) {
				teacher.write(dataOut);
			}
			teachers.clear();
		}
	}
}
