/*
 * Carries a contact sync. The client sends a sync type byte and a push flag. The server answers
 * with four counted sections in a fixed order: teachers, parents with their children, public
 * accounts, then deleted contact ids. Each section is a set of parallel arrays that share one
 * index, and serverPackImpl and clientUnpackImpl must walk the same fields in the same order,
 * including the optional blocks after each visibility flag. The parent state byte is on the wire
 * only when pv is greater than 1.0, so both ends need the same pv for the stream to stay aligned.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ContactParentProtocol extends AbstractProtocol {
	private static final long serialVersionUID = -5215524045708806537L;

	/**
	 * Request fields; only these two travel from client to server.
	 */
	public byte synType;
	public boolean bPush; // 是否Push

	/**
	 * Parent and child arrays share one index per parent record. When packing, parentIDs sets the
	 * record count, so every other parent and child array must be at least that long.
	 */
	public byte[] parentTypes;
	public byte[] parentStates; // 仅当pv > 1.0时传输
	public long[] parentContactIDs;
	public long[] parentIDs;
	public String[] parentAvatarURLs;
	public String[] parentNames;
	public byte[] parentSexs;
	public String[] parentBirthdays;
	public int[] parentLevels;
	public String[] parentSignatures;
	public String[] parentAliases;
	public String[] parentAliasesPY;
	public byte[] parentFriendState;
	public byte[] parentPreset;
	public String[] parentVerifyText;
	public String[] parentPhones;
	public String[] childAvatarURLs;
	public boolean[] childVisibles;
	public long[] childIDs; // 当childVisible=1才有
	public String[] childNames;
	public byte[] childSexs;
	public String[] childBirthdays;
	public String[] childSignatures;
	public String[][] childClassInfos; // 当childVisible=1才有

	/**
	 * Teacher arrays are parallel by index, and teacherIDs sets the record count when packing, so
	 * the others must be at least as long. teacherHonorInfos and teacherClassInfos are read or
	 * written only for entries whose teacherVisibles flag is true.
	 */
	public byte[] teacherTypes;
	public byte[] teacherFriendState;
	public byte[] teacherPreset;
	public long[] teacherContactIDs;
	public long[] teacherIDs;
	public String[] teacherAvatarURLs;
	public String[] teacherNames;
	public byte[] teacherSexs;
	public String[] teacherBirthdays;
	public int[] teacherLevels;
	public String[] teacherSignatures;
	public String[] teacherAliases;
	public String[] teacherAliasesPY;
	public String[] teacherVerifyText;
	public String[] teacherPhones;
	public boolean[] teacherVisibles; // 是否可见
	public String[] teacherHonorInfos; // 当teacherVisible=1才有
	public String[][] teacherClassInfos; // 当teacherVisible=1才有

	/**
	 * Public account arrays follow the same pattern, with pubAccountIDs giving the count.
	 */
	public byte[] pubAccountTypes;
	public long[] pubAccountContactIDs;
	public long[] pubAccountIDs;
	public String[] pubAccountAvatarURLs;
	public String[] pubAccountNames;
	public String[] pubAccountNamesPY;
	public String[] pubAccountSignatures;
	public boolean[] pubAccountVisibles; // 是否可见
	public byte[] pubAccountPreset;

	/**
	 * Ids of contacts to remove, sent last as a count followed by raw longs.
	 */
	public long[] delContactIds;

	/**
	 * Writes the request body as one byte then one boolean, which serverUnpackImpl reads back in
	 * that order.
	 */
	@Override
	protected void clientPackImpl(DataOutputStream dataOut) throws IOException {
		dataOut.writeByte(synType);
		dataOut.writeBoolean(bPush);
	}

	@Override
	protected void serverUnpackImpl(DataInputStream dataIn) throws IOException {
		synType = dataIn.readByte();
		bPush = dataIn.readBoolean();
	}

	/**
	 * Writes the reply. Each section starts with an int count taken from its id array, or 0 when
	 * that array is null, so an absent section costs four bytes. Null strings are sent as empty
	 * strings because writeUTF throws on null.
	 */
	@Override
	protected void serverPackImpl(DataOutputStream dataOut) throws IOException {
		int nCount = 0;

		if (teacherIDs != null) {
			nCount = teacherIDs.length;
		}
		dataOut.writeInt(nCount);
		if (nCount > 0) {
			for (int i = 0; i < nCount; i++) {
				dataOut.writeByte(teacherTypes[i]);
				dataOut.writeLong(teacherContactIDs[i]);
				dataOut.writeLong(teacherIDs[i]);
				dataOut.writeUTF(teacherAvatarURLs[i] == null ? "" : teacherAvatarURLs[i]);
				dataOut.writeUTF(teacherNames[i] == null ? "" : teacherNames[i]);
				dataOut.writeByte(teacherSexs[i]);
				dataOut.writeUTF(teacherBirthdays[i] == null ? "" : teacherBirthdays[i]);
				dataOut.writeInt(teacherLevels[i]);
				dataOut.writeUTF(teacherSignatures[i] == null ? "" : teacherSignatures[i]);
				dataOut.writeUTF(teacherAliases[i] == null ? "" : teacherAliases[i]);
				dataOut.writeUTF(teacherAliasesPY[i] == null ? "" : teacherAliasesPY[i]);
				dataOut.writeByte(teacherFriendState[i]);
				dataOut.writeByte(teacherPreset[i]);
				dataOut.writeUTF(teacherVerifyText[i] == null ? "" : teacherVerifyText[i]);
				dataOut.writeUTF(teacherPhones[i] == null ? "" : teacherPhones[i]);
				
				// The visibility flag goes out before the optional block so the reader knows
				// whether honor text and a class list follow; when it is false, nothing more is
				// written for this teacher.
				dataOut.writeBoolean(teacherVisibles[i]);
				if (teacherVisibles[i] == true) {
					dataOut.writeUTF(teacherHonorInfos[i] == null ? "" : teacherHonorInfos[i]);

					int nclassCount = 0;
					// A null class list is sent as count 0, which the reader cannot tell apart
					// from an empty one.
					if (teacherClassInfos[i] != null) {
						nclassCount = teacherClassInfos[i].length;
					}

					dataOut.writeInt(nclassCount);
					if (nclassCount > 0) {
						for (int j = 0; j < nclassCount; j++) {
							dataOut.writeUTF(teacherClassInfos[i][j] == null ? "" : teacherClassInfos[i][j]);
						}
					}
				}
			}
		}

		nCount = 0;
		if (parentIDs != null) {
			nCount = parentIDs.length;
		}
		dataOut.writeInt(nCount);
		if (nCount > 0) {
			for (int i = 0; i < nCount; i++) {
				dataOut.writeByte(parentTypes[i]);
				// The state byte sits between type and contact id only when pv > 1.0. For example,
				// with pv 1.0 a parent record goes straight from the type byte to the 8-byte
				// contact id.
				if (pv > 1.0) {
					dataOut.writeByte(parentStates[i]);
				}
				dataOut.writeLong(parentContactIDs[i]);
				dataOut.writeLong(parentIDs[i]);
				dataOut.writeUTF(parentAvatarURLs[i] == null ? "" : parentAvatarURLs[i]);
				dataOut.writeUTF(parentNames[i] == null ? "" : parentNames[i]);
				dataOut.writeByte(parentSexs[i]);
				dataOut.writeUTF(parentBirthdays[i] == null ? "" : parentBirthdays[i]);
				dataOut.writeInt(parentLevels[i]);
				dataOut.writeUTF(childSignatures[i] == null ? "" : childSignatures[i]);
				dataOut.writeUTF(parentAliases[i] == null ? "" : parentAliases[i]);
				dataOut.writeUTF(parentAliasesPY[i] == null ? "" : parentAliasesPY[i]);
				dataOut.writeByte(parentFriendState[i]);
				dataOut.writeByte(parentPreset[i]);
				dataOut.writeUTF(parentVerifyText[i] == null ? "" : parentVerifyText[i]);
				dataOut.writeUTF(parentPhones[i] == null ? "" : parentPhones[i]);
				dataOut.writeUTF(childAvatarURLs[i] == null ? "" : childAvatarURLs[i]);
				// Child id, name, sex, birthday and class list follow only when the child is
				// visible; the child avatar URL is sent either way.
				dataOut.writeBoolean(childVisibles[i]);
				if (childVisibles[i] == true) {
					dataOut.writeLong(childIDs[i]);
					dataOut.writeUTF(childNames[i] == null ? "" : childNames[i]);
					dataOut.writeByte(childSexs[i]);
					dataOut.writeUTF(childBirthdays[i] == null ? "" : childBirthdays[i]);

					int nclassCount = 0;
					if (childClassInfos[i] != null) {
						nclassCount = childClassInfos[i].length;
					}

					dataOut.writeInt(nclassCount);
					if (nclassCount > 0) {
						for (int j = 0; j < nclassCount; j++) {
							dataOut.writeUTF(childClassInfos[i][j] == null ? "" : childClassInfos[i][j]);
						}
					}
				}
			}
		}

		// Public account records have no optional parts, so each one is a fixed field sequence.
		nCount = 0;
		if (pubAccountIDs != null) {
			nCount = pubAccountIDs.length;
		}
		dataOut.writeInt(nCount);
		if (nCount > 0) {
			for (int i = 0; i < nCount; i++) {
				dataOut.writeByte(pubAccountTypes[i]);
				dataOut.writeLong(pubAccountContactIDs[i]);
				dataOut.writeLong(pubAccountIDs[i]);
				dataOut.writeUTF(pubAccountAvatarURLs[i] == null ? "" : pubAccountAvatarURLs[i]);
				dataOut.writeUTF(pubAccountNames[i] == null ? "" : pubAccountNames[i]);
				dataOut.writeUTF(pubAccountNamesPY[i] == null ? "" : pubAccountNamesPY[i]);
				dataOut.writeUTF(pubAccountSignatures[i] == null ? "" : pubAccountSignatures[i]);
				dataOut.writeBoolean(pubAccountVisibles[i]);
				dataOut.writeByte(pubAccountPreset[i]);
			}
		}

		// Deleted ids come last; a null array is sent as count 0.
		nCount = 0;
		if (delContactIds != null) {
			nCount = delContactIds.length;
		}
		dataOut.writeInt(nCount);
		if (nCount > 0) {
			for (int i = 0; i < nCount; i++) {
				dataOut.writeLong(delContactIds[i]);
			}
		}
	}

	/**
	 * Reads the reply in the exact order serverPackImpl wrote it. A count of 0 or less skips
	 * allocation, so that section's arrays keep what they held before, which is null on a fresh
	 * instance. Otherwise every array in the section is replaced by a new one of length nCount.
	 */
	@Override
	protected void clientUnpackImpl(DataInputStream dataIn) throws IOException {
		int nCount = dataIn.readInt();
		if (nCount > 0) {
			teacherTypes = new byte[nCount];
			teacherContactIDs = new long[nCount];
			teacherIDs = new long[nCount];
			teacherAvatarURLs = new String[nCount];
			teacherNames = new String[nCount];
			teacherSexs = new byte[nCount];
			teacherBirthdays = new String[nCount];
			teacherLevels = new int[nCount];
			teacherSignatures = new String[nCount];
			teacherAliases = new String[nCount];
			teacherAliasesPY = new String[nCount];
			teacherFriendState = new byte[nCount];
			teacherPreset = new byte[nCount];
			teacherVerifyText = new String[nCount];
			teacherPhones = new String[nCount];
			teacherVisibles = new boolean[nCount];
			teacherHonorInfos = new String[nCount];
			// Only the outer class-info array is sized here; the inner arrays are created per
			// visible teacher below.
			teacherClassInfos = new String[nCount][];

			for (int i = 0; i < nCount; i++) {
				teacherTypes[i] = dataIn.readByte();
				teacherContactIDs[i] = dataIn.readLong();
				teacherIDs[i] = dataIn.readLong();
				teacherAvatarURLs[i] = dataIn.readUTF();
				teacherNames[i] = dataIn.readUTF();
				teacherSexs[i] = dataIn.readByte();
				teacherBirthdays[i] = dataIn.readUTF();
				teacherLevels[i] = dataIn.readInt();
				teacherSignatures[i] = dataIn.readUTF();
				teacherAliases[i] = dataIn.readUTF();
				teacherAliasesPY[i] = dataIn.readUTF();
				teacherFriendState[i] = dataIn.readByte();
				teacherPreset[i] = dataIn.readByte();				
				teacherVerifyText[i] = dataIn.readUTF();
				teacherPhones[i] = dataIn.readUTF();

				teacherVisibles[i] = dataIn.readBoolean();
				// For hidden teachers the honor text and class list stay null. A visible teacher
				// with class count 0 also keeps a null class list.
				if (teacherVisibles[i] == true) {
					teacherHonorInfos[i] = dataIn.readUTF();

					int nclassCount = dataIn.readInt();

					if (nclassCount > 0) {
						teacherClassInfos[i] = new String[nclassCount];
						for (int j = 0; j < nclassCount; j++) {
							teacherClassInfos[i][j] = dataIn.readUTF();
						}
					}
				}
			}
		}

		nCount = dataIn.readInt();

		if (nCount > 0) {
			parentTypes = new byte[nCount];
			// parentStates is allocated and filled only under the same pv test the writer uses;
			// when pv is 1.0 or less it keeps its previous value.
			if (pv > 1.0) {
				parentStates = new byte[nCount];
			}
			parentContactIDs = new long[nCount];
			parentIDs = new long[nCount];
			parentAvatarURLs = new String[nCount];
			parentNames = new String[nCount];
			parentSexs = new byte[nCount];
			parentBirthdays = new String[nCount];
			parentLevels = new int[nCount];
			parentSignatures = new String[nCount];
			parentAliases = new String[nCount];
			parentAliasesPY = new String[nCount];
			parentFriendState = new byte[nCount];
			parentPreset = new byte[nCount];
			parentVerifyText = new String[nCount];
			parentPhones = new String[nCount];
			childVisibles = new boolean[nCount];
			// Child arrays are allocated for every parent, but entries for hidden children keep
			// default values: 0, null or false.
			childIDs = new long[nCount];
			childAvatarURLs = new String[nCount];
			childNames = new String[nCount];
			childSexs = new byte[nCount];
			childBirthdays = new String[nCount];
			childSignatures = new String[nCount];
			childClassInfos = new String[nCount][];

			for (int i = 0; i < nCount; i++) {
				parentTypes[i] = dataIn.readByte();
				if (pv > 1.0) {
					parentStates[i] = dataIn.readByte();
				}
				parentContactIDs[i] = dataIn.readLong();
				parentIDs[i] = dataIn.readLong();
				parentAvatarURLs[i] = dataIn.readUTF();
				parentNames[i] = dataIn.readUTF();
				parentSexs[i] = dataIn.readByte();
				parentBirthdays[i] = dataIn.readUTF();
				parentLevels[i] = dataIn.readInt();
				childSignatures[i] = dataIn.readUTF();
				parentAliases[i] = dataIn.readUTF();
				parentAliasesPY[i] = dataIn.readUTF();
				parentFriendState[i] = dataIn.readByte();
				parentPreset[i] = dataIn.readByte();
				parentVerifyText[i] = dataIn.readUTF();
				parentPhones[i] = dataIn.readUTF();
				childAvatarURLs[i] = dataIn.readUTF();

				childVisibles[i] = dataIn.readBoolean();
				if (childVisibles[i] == true) {
					childIDs[i] = dataIn.readLong();
					childNames[i] = dataIn.readUTF();
					childSexs[i] = dataIn.readByte();
					childBirthdays[i] = dataIn.readUTF();

					int nclassCount = dataIn.readInt();
					if (nclassCount > 0) {
						childClassInfos[i] = new String[nclassCount];
						for (int j = 0; j < nclassCount; j++) {
							childClassInfos[i][j] = dataIn.readUTF();
						}
					}
				}
			}
		}

		// The last two sections are read the same way: a count, then fixed-size public account
		// records, then bare longs for deleted ids.
		nCount = dataIn.readInt();
		if (nCount > 0) {
			pubAccountTypes = new byte[nCount];
			pubAccountContactIDs = new long[nCount];
			pubAccountIDs = new long[nCount];
			pubAccountAvatarURLs = new String[nCount];
			pubAccountNames = new String[nCount];
			pubAccountNamesPY = new String[nCount];
			pubAccountSignatures = new String[nCount];
			pubAccountVisibles = new boolean[nCount];
			pubAccountPreset = new byte[nCount];

			for (int i = 0; i < nCount; i++) {
				pubAccountTypes[i] = dataIn.readByte();
				pubAccountContactIDs[i] = dataIn.readLong();
				pubAccountIDs[i] = dataIn.readLong();
				pubAccountAvatarURLs[i] = dataIn.readUTF();
				pubAccountNames[i] = dataIn.readUTF();
				pubAccountNamesPY[i] = dataIn.readUTF();
				pubAccountSignatures[i] = dataIn.readUTF();
				pubAccountVisibles[i] = dataIn.readBoolean();
				pubAccountPreset[i] = dataIn.readByte();
			}
		}

		nCount = dataIn.readInt();
		if (nCount > 0) {
			delContactIds = new long[nCount];
			for (int i = 0; i < nCount; i++) {
				delContactIds[i] = dataIn.readLong();
			}
		}
	}

}
