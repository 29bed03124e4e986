/*
 * Carries a contact-list sync between client and server. The client sends only a sync type and a
 * push flag, and the server answers with the whole contact set as parallel arrays. Requests flow
 * through clientPackImpl then serverUnpackImpl, and responses flow through serverPackImpl then
 * clientUnpackImpl, so each pair must read exactly what the other writes, in the same order and
 * with the same types. The response is a fixed run of sections: classes, groups, teachers,
 * parents, public accounts, rooms and deleted ids, each prefixed by an int count. The inherited pv
 * field decides whether parent states and the room section are present, so both ends must hold the
 * same pv.
 */
package com.obnolio.microschool.protocol.v2;

import com.obnolio.microschool.protocol.AbstractProtocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 获取老师联系人
 */
public class ContactTeacherProtocol extends AbstractProtocol {
	private static final long serialVersionUID = -3516261170513901222L;
	/**
	 * Sent as one byte by clientPackImpl and read back by serverUnpackImpl; the response never
	 * carries it back.
	 */
	public byte synType;              // 同步类型 0X00--全部同步，0X01--增量同步应答
	public boolean bPush;				//true为服务器推送的信息
	//班级群部分
	public long[] classIDs;             //班级群ID
	public byte[] classTypes;           //班级群类型 0X34-班级群 0X36--年级群 0X38--学校群
	public String[] classNames;         //班级名称
	/**
	 * One inner array per class, indexed like classIDs; a null inner array is sent as a count of
	 * zero, and a zero count comes back as null on the client.
	 */
	public long[][] classUserIDs;       //用户IDs
	//普通群部分
	public long[] groupIDs;             //普通群ID
	public byte[] groupTypes;           //普通群类型 0X33--一般群 0X35--班级老师群
	public String[] groupNames;         //群名称
	public long[][] groupUserIDs;       //用户IDs
	//老师用户
	public byte[] teacherTypes;			//老师类型
	public long[] teacherContactIDs;		//用户联系人ID
	public long[] teacherIDs;              //老师用户ID
	public String[] teacherAvatarURLs;     //用户头像地址
	public String[] teacherNames;          //用户名称
	public byte[] teacherSexs;             //老师性别 0X01-男 0X02-女
	public String[] teacherBirthdays;      //老师生日
	public int[] teacherLevels;            //等级
	public String[] teacherSignatures;     //个性签名
	public String[] teacherAliases;        //别名
	public String[] teacherAliasesPY;      //别名拼音
	public byte[] teacherFriendState;      //老师好友状态
	public byte[] teacherPreset;           //是否预置
	public String[] teacherVerifyText;     //验证信息
	public String[] teacherPhones;         //手机号
	public boolean[] teacherVisibles;      //老师是否可见
	public String[] teacherHonorInfos;       //当teacherVisibles true时才有
	/**
	 * Both honor info and class infos are written and read only for entries whose teacherVisibles
	 * flag is true; for other entries the client leaves them null.
	 */
	public String[][] teacherClassInfos;	//当teacherVisibles true时才有
	//父母用户
	public byte[] parentTypes;          //父母类型（0X00给家长，0X01给老师）
	/**
	 * Its array is allocated and its byte written or read only when pv is above 1.0; at lower pv
	 * it stays null on the client.
	 */
	public byte[] parentStates;         //父母状态，仅当pv > 1.0时传输
	public long[] parentContactIDs;	    //联系人 id
	public long[] parentIDs;            //父母用户ID
	public String[] parentAvatarURLs;   //父母用户头像地址
	public String[] parentNames;        //家长名称
	public byte[] parentSexs;           //父母性别 0X01-男 0X02-女
	public String[] parentBirthdays;    //父母生日
	public int[] parentLevels;          //等级
	public String[] parentSignatures;   //个性签名
	public String[] parentAliases;      //别名
	public String[] parentAliasesPY;    //别名拼音
	public byte[] parentFriendState;    //好友状态
	public byte[] parentPreset;         //是否预置
	public String[] parentVerifyText;   //验证信息
	public String[] parentPhones;       //家长手机号
	//家长的孩子信息
	public boolean[] childVisibles;     //孩子是否可见，无孩子时为false
	public long[] childIDs;             //孩子用户ID
	public String[] childAvatarURLs;    //孩子头像地址
	public String[] childNames;         //孩子用户名称
	public byte[] childSexs;            //孩子性别 0X01-男 0X02-女
	public String[] childBirthdays;     //孩子生日
	public String[] childSignatures;    //孩子签名

	public String[][] childClassInfos;  //孩子所在班级信息，当childVisible为 false 时无孩子所在班级信息
	//公众号部分
	public byte[] pubAccountTypes;      //公众号类型（0X01-广告）
	public long[] pubAccountContactIDs;	//联系人 id
	public long[] pubAccountIDs;        //公众号ID
	public String[] pubAccountAvatarURLs;//公众号头像地址
	public String[] pubAccountNames;    //公众号名称 
	public String[] pubAccountNamesPY;	//公众拼音
	public String[] pubAccountSignatures;//签名
	public boolean[] pubAccountVisibles;//是否可见 true,false
	public byte[] pubAccountPreset;     //是否预置，0X01不是，0X02是
	//聊天室
	public byte[] roomTypes;
	public long[] roomIds;
	public String[] roomNames;
	/**
	 * roomMemmberNames, roomMemberAliases and roomMemberAvatarURLs are indexed by the same room
	 * and member pair, and when packing their inner arrays must be at least as long as
	 * roomMemmberIds[i].
	 */
	public long[][] roomMemmberIds;
	public String[][] roomMemmberNames;
	public String[][] roomMemberAliases;
	public String[][] roomMemberAvatarURLs;
	
	/**
	 * Always the last section of the response, present whatever pv is.
	 */
	public long[] delContactIds; // 联系人列表中需要删除的用户ID/联系人ID

	/**
	 * Writes the request body: one byte for synType and one boolean byte for bPush, two bytes in
	 * all, which serverUnpackImpl reads back in the same order.
	 */
	@Override
	protected void clientPackImpl(DataOutputStream dos) throws IOException {
		dos.writeByte(synType);
		dos.writeBoolean(bPush);
	}

    /*==============================服务器端解析===============================*/   
	@Override
	protected void serverUnpackImpl(DataInputStream dis) throws IOException {
		this.synType = dis.readByte();
		this.bPush = dis.readBoolean();
	}

	/**
	 * Each section's count comes from its ID array alone (classIDs, groupIDs, teacherIDs,
	 * parentIDs, pubAccountIDs, roomIds); every other array in that section must be non-null and
	 * at least that long, or indexing fails with part of the stream already written. For example,
	 * one class with id 7, type 0x34, name "A" and two users takes 4 (count) + 8 + 1 + 3 (two-byte
	 * length plus one byte) + 4 + 16 = 36 bytes.
	 */
	@Override
	protected void serverPackImpl(DataOutputStream dos) throws IOException {
		// A null ID array is written as a zero count, so an absent section still takes four bytes
		// and the later sections stay aligned.
		int cs = classIDs != null ? classIDs.length : 0;
		dos.writeInt(cs);
		if (cs > 0) {
			for (int i = 0; i < cs; i++) {
				dos.writeLong(classIDs[i]);
				dos.writeByte(classTypes[i]);
				// writeUTF rejects null, so null strings go out as empty strings and the client
				// sees "" rather than null; a string whose modified UTF-8 form exceeds 65535 bytes
				// makes writeUTF throw.
				dos.writeUTF(classNames[i] == null ? "" : classNames[i]);
				// The outer classUserIDs array must be non-null here; only its inner arrays may be
				// null.
				int cuis = classUserIDs[i] != null ? classUserIDs[i].length : 0;
				dos.writeInt(cuis);
				if (cuis > 0) {
					for (int j = 0; j < cuis; j++) {
						dos.writeLong(classUserIDs[i][j]);
					}
				}
			}
		}
		// Groups use the same layout as classes: id, type byte, name, then a counted list of user
		// ids.
		int groups = groupIDs != null ? groupIDs.length : 0;
		dos.writeInt(groups);
		if (groups > 0) {
			for (int i = 0; i < groups; i++) {
				dos.writeLong(groupIDs[i]);
				dos.writeByte(groupTypes[i]);
				dos.writeUTF(groupNames[i] == null ? "" : groupNames[i]);
				int guis = groupUserIDs[i] != null ? groupUserIDs[i].length : 0;
				dos.writeInt(guis);
				if (guis > 0) {
					for (int j = 0; j < guis; j++) {
						dos.writeLong(groupUserIDs[i][j]);
					}
				}
			}
		}
		// Each teacher entry has a fixed field order that clientUnpackImpl mirrors field by field,
		// so a write inserted or moved here needs the same change in the reader.
		int teachers = teacherIDs != null ? teacherIDs.length : 0;
		dos.writeInt(teachers);
		if (teachers > 0) {
			for (int i = 0; i < teachers; i++) {
				dos.writeByte(teacherTypes[i]);
				dos.writeLong(teacherContactIDs[i]);
				dos.writeLong(teacherIDs[i]);
				dos.writeUTF(teacherAvatarURLs[i] == null ? "" : teacherAvatarURLs[i]);
				dos.writeUTF(teacherNames[i] == null ? "" : teacherNames[i]);
				dos.writeByte(teacherSexs[i]);
				dos.writeUTF(teacherBirthdays[i] == null ? "" : teacherBirthdays[i]);
				dos.writeInt(teacherLevels[i]);
				dos.writeUTF(teacherSignatures[i] == null ? "" : teacherSignatures[i]);
				dos.writeUTF(teacherAliases[i] == null ? "" : teacherAliases[i]);
				dos.writeUTF(teacherAliasesPY[i] == null ? "" : teacherAliasesPY[i]);
				dos.writeByte(teacherFriendState[i]);
				dos.writeByte(teacherPreset[i]);
				dos.writeUTF(teacherVerifyText[i] == null ? "" : teacherVerifyText[i]);
				dos.writeUTF(teacherPhones[i] == null ? "" : teacherPhones[i]);
				// The flag is written before its optional data so the reader can decide whether
				// the honor text and the class list follow.
				dos.writeBoolean(teacherVisibles[i]);	// 是否显示
				if(teacherVisibles[i]){
					dos.writeUTF(teacherHonorInfos[i] == null ? "" : teacherHonorInfos[i]);
					int length = teacherClassInfos[i] != null ? teacherClassInfos[i].length : 0;
					dos.writeInt(length);
					if (length > 0) {
						for (int j = 0; j < length; j++) {
							dos.writeUTF(teacherClassInfos[i][j] == null ? "" : teacherClassInfos[i][j]);
						}
					}
				}
			}
		}
		// Parent entries mix the parent's fields with the parent's child fields, so every child
		// array must be sized by parentIDs, even for parents without a child.
		int parents = parentIDs != null ? parentIDs.length : 0;
		dos.writeInt(parents);
		if (parents > 0) {
			for (int i = 0; i < parents; i++) {
				dos.writeByte(parentTypes[i]);
				// The state byte comes right after the type only when pv is above 1.0; the client
				// applies the same test, so a pv mismatch shifts every later field by one byte.
				if(this.pv > 1.0){
					dos.writeByte(parentStates[i]);
				}
				dos.writeLong(parentContactIDs[i]);
				dos.writeLong(parentIDs[i]);
				dos.writeUTF(parentAvatarURLs[i] == null ? "" : parentAvatarURLs[i]);
				dos.writeUTF(parentNames[i] == null ? "" : parentNames[i]);
				dos.writeByte(parentSexs[i]);
				dos.writeUTF(parentBirthdays[i] == null ? "" : parentBirthdays[i]);
				dos.writeInt(parentLevels[i]);
				// The string after the level is taken from childSignatures, and the client reads
				// it back into childSignatures, so both positions must change together.
				dos.writeUTF(childSignatures[i] == null ? "" : childSignatures[i]);
				dos.writeUTF(parentAliases[i] == null ? "" : parentAliases[i]);
				dos.writeUTF(parentAliasesPY[i] == null ? "" : parentAliasesPY[i]);
				dos.writeByte(parentFriendState[i]);
				dos.writeByte(parentPreset[i]);
				dos.writeUTF(parentVerifyText[i] == null ? "" : parentVerifyText[i]);
				dos.writeUTF(parentPhones[i] == null ? "" : parentPhones[i]);
				// The child avatar is written for every parent before the child flag, so it is
				// present even when no child follows.
				dos.writeUTF(childAvatarURLs[i] == null ? "" : childAvatarURLs[i]);
				dos.writeBoolean(childVisibles[i]);	// 是否有孩子
				// When the flag is false, nothing more about the child is written and the parent
				// entry ends here.
				if(childVisibles[i]){
					dos.writeLong(childIDs[i]);
					dos.writeUTF(childNames[i] == null ? "" : childNames[i]);
					dos.writeByte(childSexs[i]);
					dos.writeUTF(childBirthdays[i] == null ? "" : childBirthdays[i]);
					int length = childClassInfos[i] != null ? childClassInfos[i].length : 0;
					dos.writeInt(length);
					if (length > 0) {
						for (int j = 0; j < length; j++) {
							dos.writeUTF(childClassInfos[i][j] == null ? "" : childClassInfos[i][j]);
						}
					}
				}
			}
		}
		// Public account entries have no optional parts: 19 fixed bytes (type, two ids,
		// visibility, preset) plus two length bytes and the encoded text of each of the four
		// strings.
		int pubAccounts = pubAccountIDs != null ? pubAccountIDs.length : 0;
		dos.writeInt(pubAccounts);
		if (pubAccounts > 0) {
			for (int i = 0; i < pubAccounts; i++) {
				dos.writeByte(pubAccountTypes[i]);
				dos.writeLong(pubAccountContactIDs[i]);
				dos.writeLong(pubAccountIDs[i]);
				dos.writeUTF(pubAccountAvatarURLs[i] == null ? "" : pubAccountAvatarURLs[i]);
				dos.writeUTF(pubAccountNames[i] == null ? "" : pubAccountNames[i]);
				dos.writeUTF(pubAccountNamesPY[i] == null ? "" : pubAccountNamesPY[i]);
				dos.writeUTF(pubAccountSignatures[i] == null ? "" : pubAccountSignatures[i]);
				dos.writeBoolean(pubAccountVisibles[i]);	
				dos.writeByte(pubAccountPreset[i]);
			}
		}
		
		// The room section exists on the wire only when pv is above 1.0; at lower pv not even its
		// count is written.
		if(this.pv > 1.0){
			int roomCount = roomIds != null ? roomIds.length : 0;
			dos.writeInt(roomCount);
			if (roomCount > 0) {
				for (int i = 0; i < roomCount; i++) {
					dos.writeByte(roomTypes[i]);
					dos.writeLong(roomIds[i]);
					dos.writeUTF(roomNames[i] == null ? "" : roomNames[i]);
					// The member count comes from roomMemmberIds[i]; the other three member arrays
					// are indexed with the same j and must not be shorter.
					int psCount = roomMemmberIds[i] != null ? roomMemmberIds[i].length : 0;
					dos.writeInt(psCount);
					if (psCount > 0) {
						for (int j = 0; j < psCount; j++) {
							dos.writeLong(roomMemmberIds[i][j]);
							dos.writeUTF(roomMemmberNames[i][j] == null ? "" : roomMemmberNames[i][j]);
							dos.writeUTF(roomMemberAliases[i][j] == null ? "" : roomMemberAliases[i][j]);
							dos.writeUTF(roomMemberAvatarURLs[i][j] == null ? "" : roomMemberAvatarURLs[i][j]);
						}
					}
				}
			}
		}
		// Written even when empty, so the client's final readInt always finds a count.
		int delCount = delContactIds == null ? 0 : delContactIds.length;
		dos.writeInt(delCount);
		if(delCount > 0){
			for(int i = 0; i < delCount; i++){
				dos.writeLong(delContactIds[i]);
			}
		}
	}

	/*==============================客户端解析===============================*/

	@Override
	protected void clientUnpackImpl(DataInputStream dis) throws IOException {
		//班级群
		int className = dis.readInt();//班级群个数
		// Each section reads its count and allocates its arrays only when the count is positive;
		// with zero or a negative count the fields are not touched, so on a fresh object they stay
		// null rather than empty.
		if (className > 0) {
			classIDs = new long[className];
			classTypes = new byte[className];
			classNames = new String[className];
			// Inner rows stay null until a positive user count is read, so an empty or null list
			// packed by the server comes back as null.
			classUserIDs = new long[className][];
			for (int i = 0; i < className; i++) {
				classIDs[i] = dis.readLong();
				classTypes[i] = dis.readByte();
				classNames[i] = dis.readUTF();
				int classUserCount = dis.readInt();//班级用户个数
				if (classUserCount > 0) {
					classUserIDs[i] = new long[classUserCount];
					for (int j = 0; j < classUserCount; j++) {
						classUserIDs[i][j] = dis.readLong();
					}
				}
			}
		}
		//普通群
		int groupCount = dis.readInt();//普通群个数
		if (groupCount > 0) {
			groupIDs = new long[groupCount];
			groupTypes = new byte[groupCount];
			groupNames = new String[groupCount];
			groupUserIDs = new long[groupCount][];
			for (int i = 0; i < groupCount; i++) {
				groupIDs[i] = dis.readLong();
				groupTypes[i] = dis.readByte();
				groupNames[i] = dis.readUTF();
				int groupUserCount = dis.readInt();//普通群用户个数
				if (groupUserCount > 0) {
					groupUserIDs[i] = new long[groupUserCount];
					for (int j = 0; j < groupUserCount; j++) {
						groupUserIDs[i][j] = dis.readLong();
					}
				}
			}
		}
		//老师用户
		int teacherCount = dis.readInt();//老师用户数
		// All eighteen teacher arrays are allocated up front with the same length, so index i
		// names the same teacher in every one of them.
		if (teacherCount > 0) {
			teacherTypes = new byte[teacherCount];
			teacherContactIDs = new long[teacherCount];
			teacherIDs = new long[teacherCount];
			teacherAvatarURLs = new String[teacherCount];
			teacherNames = new String[teacherCount];
			teacherSexs = new byte[teacherCount];
			teacherBirthdays = new String[teacherCount];
			teacherLevels = new int[teacherCount];
			teacherSignatures = new String[teacherCount];
			teacherAliases = new String[teacherCount];
			teacherAliasesPY = new String[teacherCount];
			teacherFriendState = new byte[teacherCount];
			teacherPreset = new byte[teacherCount];
			teacherVerifyText = new String[teacherCount];
			teacherPhones = new String[teacherCount];
			teacherVisibles = new boolean[teacherCount];
			teacherHonorInfos = new String[teacherCount];
			// Rows of this array, like the teacherHonorInfos entries, are filled only for visible
			// teachers; the others remain null.
			teacherClassInfos = new String[teacherCount][];
			for (int i = 0; i < teacherCount; i++) {
				teacherTypes[i] = dis.readByte();
				teacherContactIDs[i] = dis.readLong();
				teacherIDs[i] = dis.readLong();
				teacherAvatarURLs[i] = dis.readUTF();
				teacherNames[i] = dis.readUTF();
				teacherSexs[i] = dis.readByte();
				teacherBirthdays[i] = dis.readUTF();
				teacherLevels[i] = dis.readInt();
				teacherSignatures[i] = dis.readUTF();
				teacherAliases[i] = dis.readUTF();
				teacherAliasesPY[i] = dis.readUTF();
				teacherFriendState[i] = dis.readByte();
				teacherPreset[i] = dis.readByte();
				teacherVerifyText[i] = dis.readUTF();
				teacherPhones[i] = dis.readUTF();
				teacherVisibles[i] = dis.readBoolean();	// 是否显示
				if(teacherVisibles[i]){
					teacherHonorInfos[i] = dis.readUTF();
					int length = dis.readInt();
					if (length > 0) {
						teacherClassInfos[i] = new String[length];
						for (int j = 0; j < length; j++) {
							teacherClassInfos[i][j] = dis.readUTF();
						}
					}
				}
			}
		}
		//父母用户
		int parentCount = dis.readInt();//家长用户数
		if (parentCount > 0) {
			parentTypes = new byte[parentCount];
		// Uses the same pv test as serverPackImpl, so the optional state byte is read exactly when
		// it was written.
		if(this.pv > 1.0){
		    parentStates = new byte[parentCount];
		}
			parentContactIDs = new long[parentCount];
			parentIDs = new long[parentCount];
			parentAvatarURLs = new String[parentCount];
			parentNames = new String[parentCount];
			parentSexs = new byte[parentCount];
			parentBirthdays = new String[parentCount];
			parentLevels = new int[parentCount];
			parentSignatures = new String[parentCount];
			parentAliases = new String[parentCount];
			parentAliasesPY = new String[parentCount];
			parentFriendState = new byte[parentCount];
			parentPreset = new byte[parentCount];
			parentVerifyText = new String[parentCount];
			parentPhones = new String[parentCount];
			childVisibles = new boolean[parentCount];
			childIDs = new long[parentCount];
			childAvatarURLs = new String[parentCount];
			childNames = new String[parentCount];
			childSexs = new byte[parentCount];
			childBirthdays = new String[parentCount];
			childSignatures = new String[parentCount];
			childClassInfos = new String[parentCount][];
			for (int i = 0; i < parentCount; i++) {
				parentTypes[i] = dis.readByte();
		if(this.pv > 1.0){
				parentStates[i] = dis.readByte();
		}
				parentContactIDs[i] = dis.readLong();
				parentIDs[i] = dis.readLong();
				parentAvatarURLs[i] = dis.readUTF();
				parentNames[i] = dis.readUTF();
				parentSexs[i] = dis.readByte();
				parentBirthdays[i] = dis.readUTF();
				parentLevels[i] = dis.readInt();
				// Reads the string the server writes from childSignatures, keeping the two
				// positions in step.
				childSignatures[i] = dis.readUTF();
				parentAliases[i] = dis.readUTF();
				parentAliasesPY[i] = dis.readUTF();
				parentFriendState[i] = dis.readByte();
				parentPreset[i] = dis.readByte();
				parentVerifyText[i] = dis.readUTF();
				parentPhones[i] = dis.readUTF();
				childAvatarURLs[i] = dis.readUTF();
				childVisibles[i] = dis.readBoolean();	// 是否有孩子
				// For parents without a child, the child id, sex, name, birthday and class infos
				// keep their array defaults: 0, 0, null, null and null.
				if(childVisibles[i]){
					childIDs[i] = dis.readLong();
					childNames[i] = dis.readUTF();
					childSexs[i] = dis.readByte();
					childBirthdays[i] = dis.readUTF();
					int length = dis.readInt();
					if (length > 0) {
						childClassInfos[i] = new String[length];
						for (int j = 0; j < length; j++) {
							childClassInfos[i][j] = dis.readUTF();
						}
					}
				}
			}
		}
		//公众号
		int publicAccountCount = dis.readInt();//公众号数
		if (publicAccountCount > 0) {
			pubAccountTypes = new byte[publicAccountCount];
			pubAccountContactIDs = new long[publicAccountCount];
			pubAccountIDs = new long[publicAccountCount];
			pubAccountAvatarURLs = new String[publicAccountCount];
			pubAccountNames = new String[publicAccountCount];
			pubAccountNamesPY = new String[publicAccountCount];
			pubAccountSignatures = new String[publicAccountCount];
			pubAccountVisibles = new boolean[publicAccountCount];
			pubAccountPreset = new byte[publicAccountCount];
			for (int i = 0; i < publicAccountCount; i++) {
				pubAccountTypes[i] = dis.readByte();
				pubAccountContactIDs[i] = dis.readLong();
				pubAccountIDs[i] = dis.readLong();
				pubAccountAvatarURLs[i] = dis.readUTF();
				pubAccountNames[i] = dis.readUTF();
				pubAccountNamesPY[i] = dis.readUTF();
				pubAccountSignatures[i] = dis.readUTF();
				pubAccountVisibles[i] = dis.readBoolean();
				pubAccountPreset[i] = dis.readByte();
			}
		}
		// When pv is 1.0 or lower no room count is read at all, so the next int read is the
		// deleted-contact count.
		int roomCount = this.pv > 1.0 ? dis.readInt() : 0;
		if (roomCount > 0) {
			roomTypes = new byte[roomCount];
			roomIds = new long[roomCount];
			roomNames = new String[roomCount];
			roomMemmberIds = new long[roomCount][];
			roomMemmberNames = new String[roomCount][];
			roomMemberAliases = new String[roomCount][];
			roomMemberAvatarURLs = new String[roomCount][];
			for (int i = 0; i < roomCount; i++) {
				roomTypes[i] = dis.readByte();
				roomIds[i] = dis.readLong();
				roomNames[i] = dis.readUTF();
				// All four member arrays for room i are allocated together from one count, so they
				// always have the same length.
				int psCount = dis.readInt();
				if (psCount > 0) {
					roomMemmberIds[i] = new long[psCount];
					roomMemmberNames[i] = new String[psCount];
					roomMemberAliases[i] = new String[psCount];
					roomMemberAvatarURLs[i] = new String[psCount];
					for (int j = 0; j < psCount; j++) {
						roomMemmberIds[i][j] = dis.readLong();
						roomMemmberNames[i][j] = dis.readUTF();
						roomMemberAliases[i][j] = dis.readUTF();
						roomMemberAvatarURLs[i][j] = dis.readUTF();
					}
				}
			}
		}
		// Last section; once it is read, the stream sits just past this response, as long as the
		// server packed with the same pv.
		int delCount = dis.readInt();
		if(delCount > 0){
			delContactIds = new long[delCount];
			for(int i = 0; i < delCount; i++){
				delContactIds[i] = dis.readLong();
			}
		}
	}

}
