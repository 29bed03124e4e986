/*
 * Handles a contact sync exchange in which the request carries only synType and bPush. The
 * response carries six sections in fixed order: classes, groups, teachers, parents with one child
 * each, public accounts, and finally contact IDs to delete. Each section stores one record per
 * index across parallel public arrays, and the ID array's length is the record count.
 * clientPackImpl pairs with serverUnpackImpl, and serverPackImpl pairs with clientUnpackImpl. Each
 * pair must touch the same fields in the same order because the stream carries no field tags. The
 * inherited pv value decides whether one extra parent byte is on the wire.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ContactTeacherProtocol extends AbstractProtocol{

	private static final long serialVersionUID = -3516261170513901222L;
	
	/**
	 * Sent by clientPackImpl and read back by serverUnpackImpl; the response methods never write
	 * or read it.
	 */
	public byte synType;
	/**
	 * Follows synType as a single boolean byte, so both request methods must keep these two in
	 * this order.
	 */
	public boolean bPush;
	/** 班级信息**/
	public long[] classIDs;
	/**
	 * Parallel to classIDs: index i here, in classNames and in classUserIDs describes one class,
	 * and each must be at least as long as classIDs or serverPackImpl throws
	 * ArrayIndexOutOfBoundsException partway through writing.
	 */
	public byte[] classTypes;
	public String[] classNames;
	/**
	 * One row of member IDs per class. A null row goes out as count 0, and on the receiving side a
	 * count of 0 leaves the row null rather than an empty array.
	 */
	public long[][] classUserIDs;
	/** 群信息**/
	public long[] groupIDs;
	public byte[] groupTypes;
	public String[] groupNames;
	public long[][] groupUserIDs;
	/* 老师信息 */
	public byte[] teacherTypes;
	public long[] teacherContactIDs;
	/**
	 * Only this array's length sets how many teacher records serverPackImpl writes; every other
	 * teacher array is indexed up to that length.
	 */
	public long[] teacherIDs;
	public String[] teacherAvatarURLs;
	public String[] teacherNames;
	public byte[] teacherSexs;
	public String[] teacherBirthdays;
	public int[] teacherLevels;
	public String[] teacherSignatures;
	public String[] teacherAliases;
	public String[] teacherAliasesPY;
	public byte[] teacherFriendState;
	public byte[] teacherPreset;
	public String[] teacherVerifyText;
	public String[] teacherPhones;
	/**
	 * When false for a teacher, the honor text and class list are neither written nor read, so
	 * teacherHonorInfos[i] and teacherClassInfos[i] stay null after unpacking.
	 */
	public boolean[] teacherVisibles;
	public String[] teacherHonorInfos;
	public String[][] teacherClassInfos;
	/** 家长信息 **/
	public byte[] parentTypes;
	/**
	 * On the wire only when pv is greater than 1.0; otherwise clientUnpackImpl never assigns it.
	 */
	public byte[] parentStates;
	public long[] parentContactIDs;	
	/**
	 * Its length is the parent record count, and each record also carries the child fields at the
	 * same index.
	 */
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
	/**
	 * Gates childIDs, childNames, childSexs, childBirthdays and childClassInfos in both
	 * directions, while childAvatarURLs is sent regardless.
	 */
	public boolean[] childVisibles;
	public long[] childIDs;	
	public String[] childNames;
	public byte[] childSexs;
	public String[] childBirthdays;
	public String[][] childClassInfos;
	public String[] childSignatures;
	/** 公众账号信息**/
	public byte[] pubAccountTypes;
	public long[] pubAccountContactIDs;
	public long[] pubAccountIDs;
	public String[] pubAccountNames;
	public String[] pubAccountNamesPY;
	public String[] pubAccountSignatures;
	public String[] pubAccountAvatarURLs;
	public boolean[] pubAccountVisibles;
	public byte[] pubAccountPreset;
	/** 需要删除的联系人**/
	public long[] delContactIds;

	/**
	 * 序列化
	 */
	@Override
	protected void clientPackImpl(DataOutputStream os) throws IOException {
		// Must match the read order in serverUnpackImpl exactly, byte first, then boolean.
		os.writeByte(synType);
		os.writeBoolean(bPush);
	}

	/**
	 * 反序列化
	 */
	@Override
	protected void serverUnpackImpl(DataInputStream is) throws IOException {
		synType = is.readByte();
		bPush = is.readBoolean();
	}
	
	/**
	 * 序列化
	 */
	@Override
	protected void serverPackImpl(DataOutputStream os) throws IOException {
		// cnt is reused for each section's record count and subCnt for nested list lengths. Every
		// section starts with a 4-byte count even when empty. Example: one class with an empty
		// name and members {7, 9} takes 4 + 8 + 1 + 2 + 4 + 16 = 35 bytes.
		int cnt = 0;
		int subCnt;
		// Only the ID array is checked for null, so a null ID array sends count 0 and its
		// companion arrays are never touched.
		if(classIDs != null){
			cnt = classIDs.length;
		}
		os.writeInt(cnt);
		if(cnt > 0){
			for(int i = 0 ; i < cnt ;  i++){
				os.writeLong(classIDs[i]);
				os.writeByte(classTypes[i]);
				// writeUTF rejects null, so a missing string goes out as "" and comes back as ""
				// rather than null. A string over 65535 encoded bytes raises
				// UTFDataFormatException.
				os.writeUTF(classNames[i]==null?"":classNames[i]);
				if(classUserIDs[i] != null){
					subCnt = classUserIDs[i].length;
				}else{
					subCnt = 0;
				}
				os.writeInt(subCnt);
				if(subCnt > 0){
					for(int j = 0 ; j < subCnt ; j++){
						os.writeLong(classUserIDs[i][j]);
					}
				}
			}
		}
		cnt = 0;
		if(groupIDs != null){
			cnt = groupIDs.length;
		}
		os.writeInt(cnt);
		if(cnt > 0){
			for(int i = 0 ; i < cnt ;  i++){
				os.writeLong(groupIDs[i]);
				os.writeByte(groupTypes[i]);
				os.writeUTF(groupNames[i]==null?"":groupNames[i]);
				if(groupUserIDs[i] != null){
					subCnt = groupUserIDs[i].length;
				}else{
					subCnt = 0;
				}
				os.writeInt(subCnt);
				if(subCnt > 0){
					for(int j = 0 ; j < subCnt ; j++){
						os.writeLong(groupUserIDs[i][j]);
					}
				}
			}
		}
		cnt = 0;
		if(teacherIDs != null){
			cnt = teacherIDs.length;
		}
		os.writeInt(cnt);
		if(cnt > 0){
			for(int i = 0 ; i < cnt ;  i++){
				os.writeByte(teacherTypes[i]);
				os.writeLong(teacherContactIDs[i]);
				os.writeLong(teacherIDs[i]);
				os.writeUTF(teacherAvatarURLs[i]==null?"":teacherAvatarURLs[i]);
				os.writeUTF(teacherNames[i]==null?"":teacherNames[i]);
				os.writeByte(teacherSexs[i]);
				os.writeUTF(teacherBirthdays[i]==null?"":teacherBirthdays[i]);
				os.writeInt(teacherLevels[i]);
				os.writeUTF(teacherSignatures[i]==null?"":teacherSignatures[i]);
				os.writeUTF(teacherAliases[i]==null?"":teacherAliases[i]);
				os.writeUTF(teacherAliasesPY[i]==null?"":teacherAliasesPY[i]);
				os.writeByte(teacherFriendState[i]);
				os.writeByte(teacherPreset[i]);
				os.writeUTF(teacherVerifyText[i]==null?"":teacherVerifyText[i]);
				os.writeUTF(teacherPhones[i]==null?"":teacherPhones[i]);
				os.writeBoolean(teacherVisibles[i]);
				// The flag is written before the optional block so the reader knows whether that
				// block follows.
				if(teacherVisibles[i]){
					os.writeUTF(teacherHonorInfos[i]==null?"":teacherHonorInfos[i]);
					if(teacherClassInfos[i] != null){
						subCnt = teacherClassInfos[i].length;
					}else{
						subCnt = 0;
					}
					os.writeInt(subCnt);
					if(subCnt > 0){
						for(int j = 0 ; j < subCnt ; j++){
							os.writeUTF(teacherClassInfos[i][j]==null?"":teacherClassInfos[i][j]);
						}
					}
				}
				
			}
		}
		cnt = 0;
		if(parentIDs != null){
			cnt = parentIDs.length;
		}
		os.writeInt(cnt);
		if(cnt > 0){
			for(int i = 0 ; i < cnt ;  i++){
				os.writeByte(parentTypes[i]);
				// pv comes from the superclass, and clientUnpackImpl tests the same condition, so
				// both ends need matching pv or every later field shifts by one byte.
				if(pv > 1.0){
					os.writeByte(parentStates[i]);
				}
				os.writeLong(parentContactIDs[i]);
				os.writeLong(parentIDs[i]);
				os.writeUTF(parentAvatarURLs[i]==null?"":parentAvatarURLs[i]);
				os.writeUTF(parentNames[i]==null?"":parentNames[i]);
				os.writeByte(parentSexs[i]);
				os.writeUTF(parentBirthdays[i]==null?"":parentBirthdays[i]);
				os.writeInt(parentLevels[i]);
				os.writeUTF(childSignatures[i]==null?"":childSignatures[i]);
				os.writeUTF(parentAliases[i]==null?"":parentAliases[i]);
				os.writeUTF(parentAliasesPY[i]==null?"":parentAliasesPY[i]);
				os.writeByte(parentFriendState[i]);
				os.writeByte(parentPreset[i]);
				os.writeUTF(parentVerifyText[i]==null?"":parentVerifyText[i]);
				os.writeUTF(parentPhones[i]==null?"":parentPhones[i]);
				os.writeUTF(childAvatarURLs[i]==null?"":childAvatarURLs[i]);
				os.writeBoolean(childVisibles[i]);
				// Child details, including the nested class list, are written only when the child
				// is visible; the reader checks the same flag.
				if(childVisibles[i]){
					os.writeLong(childIDs[i]);
					os.writeUTF(childNames[i]==null?"":childNames[i]);
					os.writeByte(childSexs[i]);
					os.writeUTF(childBirthdays[i]==null?"":childBirthdays[i]);
					if(childClassInfos[i] != null){
						subCnt = childClassInfos[i].length;
					}else{
						subCnt = 0;
					}
					os.writeInt(subCnt);
					if(subCnt > 0){
						for(int j = 0 ; j < subCnt ; j++){
							os.writeUTF(childClassInfos[i][j]==null?"":childClassInfos[i][j]);
						}
					}
				}	
			}
		}
		cnt = 0;
		if(pubAccountIDs != null){
			cnt = pubAccountIDs.length;
		}
		os.writeInt(cnt);
		if(cnt > 0){
			for(int i = 0 ; i < cnt ;  i++){
				os.writeByte(pubAccountTypes[i]);
				os.writeLong(pubAccountContactIDs[i]);
				os.writeLong(pubAccountIDs[i]);
				os.writeUTF(pubAccountAvatarURLs[i]==null?"":pubAccountAvatarURLs[i]);
				os.writeUTF(pubAccountNames[i]==null?"":pubAccountNames[i]);
				os.writeUTF(pubAccountNamesPY[i]==null?"":pubAccountNamesPY[i]);
				os.writeUTF(pubAccountSignatures[i]==null?"":pubAccountSignatures[i]);
				os.writeBoolean(pubAccountVisibles[i]);
				os.writeByte(pubAccountPreset[i]);
			}
		}
		// The deletion list always ends the stream, with null sent as count 0.
		if(delContactIds == null){
			cnt = 0;
		}else{
			cnt = delContactIds.length;
		}
		os.writeInt(cnt);
		if(cnt > 0){
			for(int i = 0 ; i < cnt ;  i++){
				os.writeLong(delContactIds[i]);
			}
		}
	}
	
	/**
	 * 反序列化
	 */
	@Override
	protected void clientUnpackImpl(DataInputStream is) throws IOException {
		int cnt;
		int subCnt;
		// Reads the sections in the order serverPackImpl wrote them. A count of 0 or below
		// allocates nothing and leaves that section's fields holding whatever they held before.
		cnt = is.readInt();
		if(cnt >0){
			classIDs = new long[cnt];
			classTypes = new byte[cnt];
			classNames = new String[cnt];
			classUserIDs = new long[cnt][];
			for(int i = 0 ; i < cnt ; i++){
				classIDs[i] = is.readLong();
				classTypes[i] = is.readByte();
				classNames[i] = is.readUTF();
				subCnt = is.readInt();
				// A nested count of 0 leaves the row null, the same shape serverPackImpl turns
				// into count 0.
				if(subCnt > 0){
					classUserIDs[i] = new long[subCnt];
					for(int j = 0 ; j< subCnt ; j++){
						classUserIDs[i][j] = is.readLong();
					}
				}
			}
		}
		cnt = is.readInt();
		if(cnt >0){
			groupIDs = new long[cnt];
			groupTypes = new byte[cnt];
			groupNames = new String[cnt];
			groupUserIDs = new long[cnt][];
			for(int i = 0 ; i < cnt ; i++){
				groupIDs[i] = is.readLong();
				groupTypes[i] = is.readByte();
				groupNames[i] = is.readUTF();
				subCnt = is.readInt();
				if(subCnt > 0){
					groupUserIDs[i] = new long[subCnt];
					for(int j = 0 ; j< subCnt ; j++){
						groupUserIDs[i][j] = is.readLong();
					}
				}
			}
		}
		cnt = is.readInt();
		if(cnt >0){
			teacherTypes = new byte[cnt];
			teacherContactIDs = new long[cnt];
			teacherIDs = new long[cnt];
			teacherAvatarURLs = new String[cnt];
			teacherNames = new String[cnt];
			teacherSexs = new byte[cnt];
			teacherBirthdays = new String[cnt];
			teacherLevels = new int[cnt];
			teacherSignatures = new String[cnt];
			teacherAliases = new String[cnt];
			teacherAliasesPY = new String[cnt];
			teacherFriendState = new byte[cnt];
			teacherPreset = new byte[cnt];
			teacherVerifyText = new String[cnt];
			teacherPhones = new String[cnt];
			teacherVisibles = new boolean[cnt];
			teacherHonorInfos = new String[cnt];
			teacherClassInfos = new String[cnt][];
			for(int i = 0 ; i < cnt ; i++){
				teacherTypes[i] =  is.readByte();
				teacherContactIDs[i] = is.readLong();
				teacherIDs[i] = is.readLong();
				teacherAvatarURLs[i] = is.readUTF();
				teacherNames[i] = is.readUTF();
				teacherSexs[i] = is.readByte();
				teacherBirthdays[i] = is.readUTF();
				teacherLevels[i] = is.readInt();
				teacherSignatures[i] = is.readUTF();
				teacherAliases[i] = is.readUTF();
				teacherAliasesPY[i] = is.readUTF();
				teacherFriendState[i] = is.readByte();
				teacherPreset[i] = is.readByte();
				teacherVerifyText[i] = is.readUTF();
				teacherPhones[i] = is.readUTF();
				teacherVisibles[i] = is.readBoolean();
				// Honor text and class list follow only for visible teachers, mirroring
				// serverPackImpl.
				if(teacherVisibles[i]){
					teacherHonorInfos[i] = is.readUTF();
					subCnt = is.readInt();
					if(subCnt > 0){
						teacherClassInfos[i] = new String[subCnt];
						for(int j = 0 ; j< subCnt ; j++){
							teacherClassInfos[i][j] = is.readUTF();
						}
					}
				}
				
			}
		}
		cnt = is.readInt();
		if(cnt >0){
			parentTypes = new byte[cnt];
			// Allocated and filled under the same pv condition serverPackImpl used to decide
			// whether to write the byte.
			if(pv > 1.0){
				parentStates = new byte[cnt];
			}
			parentContactIDs = new long[cnt];
			parentIDs = new long[cnt];
			parentAvatarURLs = new String[cnt];
			parentNames = new String[cnt];
			parentSexs = new byte[cnt];
			parentBirthdays = new String[cnt];
			parentLevels = new int[cnt];
			parentSignatures = new String[cnt];
			parentAliases = new String[cnt];
			parentAliasesPY = new String[cnt];
			parentFriendState = new byte[cnt];
			parentPreset = new byte[cnt];
			parentVerifyText = new String[cnt];
			parentPhones = new String[cnt];
			childVisibles = new boolean[cnt];
			childIDs = new long[cnt];
			childAvatarURLs = new String[cnt];
			childNames = new String[cnt];
			childSexs = new byte[cnt];
			childBirthdays = new String[cnt];
			childSignatures = new String[cnt];
			childClassInfos = new String[cnt][];
			for(int i = 0 ; i < cnt ; i++){
				parentTypes[i] = is.readByte();
				
				if(pv > 1.0){
					parentStates[i] = is.readByte();
				}
				parentContactIDs[i] = is.readLong();
				parentIDs[i] = is.readLong();
				parentAvatarURLs[i] = is.readUTF();
				parentNames[i] = is.readUTF();
				parentSexs[i] = is.readByte();
				parentBirthdays[i] = is.readUTF();
				parentLevels[i] = is.readInt();
				childSignatures[i] = is.readUTF();
				parentAliases[i] = is.readUTF();
				parentAliasesPY[i] = is.readUTF();
				parentFriendState[i] = is.readByte();
				parentPreset[i] = is.readByte();
				parentVerifyText[i] = is.readUTF();
				parentPhones[i] = is.readUTF();
				childAvatarURLs[i] = is.readUTF();
				childVisibles[i] = is.readBoolean();
				// Child fields are read only behind the visibility flag, so for a hidden child
				// childIDs[i] keeps its default 0 and the strings stay null.
				if(childVisibles[i]){
					childIDs[i] = is.readLong();
					childNames[i] = is.readUTF();
					childSexs[i] = is.readByte();
					childBirthdays[i] = is.readUTF();
					subCnt = is.readInt();
					if(subCnt > 0){
						childClassInfos[i] = new String[subCnt];
						for(int j = 0 ; j < subCnt ; j++){
							childClassInfos[i][j] = is.readUTF();
						}
					}
				}
			}
		}
		
		cnt = is.readInt();
		if(cnt >0){
			pubAccountTypes = new byte[cnt];
			pubAccountContactIDs = new long[cnt];
			pubAccountIDs = new long[cnt];
			pubAccountAvatarURLs = new String[cnt];
			pubAccountNames = new String[cnt];
			pubAccountNamesPY = new String[cnt];
			pubAccountSignatures = new String[cnt];
			pubAccountVisibles = new boolean[cnt];
			pubAccountPreset = new byte[cnt];
			for(int i = 0 ; i < cnt ; i++){
				pubAccountTypes[i] =  is.readByte();
				pubAccountContactIDs[i] = is.readLong();
				pubAccountIDs[i] = is.readLong();
				pubAccountAvatarURLs[i] = is.readUTF();
				pubAccountNames[i] = is.readUTF();
				pubAccountNamesPY[i] = is.readUTF();
				pubAccountSignatures[i] = is.readUTF();
				pubAccountVisibles[i] = is.readBoolean();
				pubAccountPreset[i] = is.readByte();
			}
		}
		// A trailing count of 0 leaves delContactIds unassigned, not cleared.
		cnt = is.readInt();
		if(cnt >0 ){
			delContactIds = new long[cnt];
			for(int i = 0 ; i < cnt ; i++){
				delContactIds[i] = is.readLong();
			}
		}
	}
}
