/*
 * Carries requests and replies for favorite folders, selected by the leading operaType byte. Each
 * side writes operaType first and then a body whose layout depends on it. So clientPackImpl must
 * mirror serverUnpackImpl, and serverPackImpl must mirror clientUnpackImpl, case by case. Requests
 * for operation 1 carry only the byte, and replies to 3, 4 and 5 all return just favoriteID. The
 * reply to operation 2 is the heavy one: a list of folders, each with its messages flattened into
 * parallel arrays indexed by folder, then by message.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

public class UserFavoriteProtocol extends AbstractProtocol {

	private static final long serialVersionUID = -9110109967706885452L;
	
	/**
	 * 操作类型
	 * 1. 打开收藏夹
	 * 2. 同步缓存收藏夹(发送总体的收藏夹Id，返回收藏夹及其消息)
	 * 3. 创建收藏夹
	 * 4. 编辑收藏夹（修改名称）
	 * 5. 删除收藏夹
	 * 6. 收藏消息
	 * 7. 取消收藏消息
	 * 8. 迁移消息
	 */
	public byte operaType;//操作类型
	/**
	 * Sent by the client in operation 2 and returned by the server in replies 1 and 2; its length
	 * sets the outer size of every per-folder array below.
	 */
	public long[] favoriteIDs;//收藏夹Id
	public String favoriteName;//收藏夹名称
	public long favoriteID;//收藏夹ID

	/**
	 * Sent with operation 6 and echoed back in its reply together with favoriteID.
	 */
	public long messageID;
	//type：消息类型(0:文字,1:音频,2:图片 4:视频 8:导学案考试－－加上更新类型 0x0010 标示 10 加上收藏状态标示 0x0008  所以值是  0x0008 | 0x0010|0x0000=0x0018  0x0008 | 0x0000|0x0000=0x0008)
	public byte messageType;//type
	public long[] messageDelIDs;//7.取消收藏 消息ID数组
	
	//8.迁移消息
	public long srcFavoriteID;//原收藏夹id
	public long destFavoriteID;//目标收藏夹id
	public long[] messageReAllotIDs;//需要迁移消息ids
	

	//返回的收藏夹大小一样，纯数据，没有和收藏消息对应，前台自己处理
	public String[] favoriteNames;//收藏夹名称
	/**
	 * Parallel arrays for reply 2: outer index i matches favoriteIDs[i] and inner index j matches
	 * messageIDs[i][j], so the writer needs every array at least as long as those two counts.
	 */
	public byte[] favoritePreset;//收藏夹名称 预置 1：是,0：否
	public long[][] messageIDs;//收藏夹对应的消息
	/**
	 * One byte per message, written and read in reply 2 right after the message ID.
	 */
	public byte[][] messageUserIdentitys;
	public long[][] contactUserIDs;//本条聊天消息相关用户ID(个人消息对应同学，群聊对应群)
	public String[][] contactUserAvatarURLs;//头像
	public String[][] contactUserAlias;//当前聊天名称(群名称或者同学备注名)
	public byte[][] types;//消息类型
	/**
	 * An int sent per message alongside, and apart from, the actual byte length of contents[i][j];
	 * the code never compares the two.
	 */
	public int[][] contentLengths;
	public Date[][] dateTimes;
	public byte[][][] contents;//消息内容

	/**
	 * Reads len big-endian longs, starting with at most 1024 slots and doubling up to len, so a
	 * large declared count only grows the array as values actually arrive; a short stream ends in
	 * EOFException from readLong. Example: len 3000 grows from 1024 to 2048 at k=1024, then to
	 * 3000 at k=2048.
	 */
	private static long[] readLongs(DataInputStream in, int len) throws IOException {
		long[] values = new long[Math.min(len, 1024)];
		for (int k = 0; k < len; k++) {
			if (k == values.length) {
				values = Arrays.copyOf(values, (int) Math.min(len, values.length * 2L));
			}
			values[k] = in.readLong();
		}
		return values;
	}

	@Override
	protected void clientPackImpl(DataOutputStream out) throws IOException {
		out.writeByte(operaType);
		int len = 0;
		int i = 0;
		switch (operaType) {
		case 2:			
			// A null array goes out as count 0, and the server then leaves favoriteIDs untouched.
			len = null==favoriteIDs? 0:favoriteIDs.length;
			out.writeInt(len);
			if (len > 0) {
				for(i=0;i<len; i++){
					out.writeLong(favoriteIDs[i]);
				}
			}
			break;
		case 3:
			out.writeUTF(favoriteName);
			break;
		case 4:
			out.writeLong(favoriteID);
			out.writeUTF(favoriteName);
			break;
		case 5:
			out.writeLong(favoriteID);//删除收藏夹
			break;
		case 6:
			out.writeLong(favoriteID);//收藏消息
			out.writeLong(messageID);
			out.writeByte(messageType);
			break;
		case 7:
			out.writeLong(favoriteID);//取消收藏消息
			len = null==messageDelIDs? 0:messageDelIDs.length;
			out.writeInt(len);
			if (len > 0) {
				for (i = 0; i < len; i++) {
					out.writeLong(messageDelIDs[i]);
				}
			}
			break;
		case 8:
			out.writeLong(srcFavoriteID);//原收藏夹
			out.writeLong(destFavoriteID);//目标收藏夹
			
			len = null==messageReAllotIDs? 0:messageReAllotIDs.length;
			out.writeInt(len);
			if (len > 0) {
				for (i = 0; i < len; i++) {
					out.writeLong(messageReAllotIDs[i]);
				}
			}
			break;
		// Operation 1 and unknown codes send only the operaType byte.
		default:
			break;
		}
	}
	
	@Override
	protected void serverUnpackImpl(DataInputStream in) throws IOException {
		operaType = in.readByte();
		int len = 0;
		int i=0;
		switch (operaType) {
		case 2:	
			// Here and in operations 7 and 8, a count of 0 or less skips the read and leaves the
			// target array as it was.
			len = in.readInt();//收藏夹大小(数据库存在的)
			if(len > 0){
				favoriteIDs = readLongs(in, len);//收藏夹Id
			}
			break;
		case 3:
			favoriteName = in.readUTF();//创建收藏夹名称
			break;
		case 4:
			favoriteID = in.readLong();//收藏夹Id
			favoriteName = in.readUTF();//更新收藏夹名称
			break;
		case 5:
			favoriteID = in.readLong();//收藏夹Id
			break;
		case 6:
			favoriteID = in.readLong();//收藏夹Id
			messageID = in.readLong();
			messageType = in.readByte();
			break;
		case 7:
			favoriteID = in.readLong();//收藏夹Id
			len = in.readInt();
			if (len > 0) {
				messageDelIDs = readLongs(in, len);
			}
			break;
		case 8:
			srcFavoriteID = in.readLong();
			destFavoriteID = in.readLong();
			
			len = in.readInt();
			if (len > 0) {
				messageReAllotIDs = readLongs(in, len);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void serverPackImpl(DataOutputStream out) throws IOException {
		out.writeByte(operaType);
		int len = 0;
		int i=0,j=0;
		switch (operaType) {
		case 1:
			len = null==favoriteIDs? 0:favoriteIDs.length;
			out.writeInt(len);
			if (len > 0) {
				for(i=0;i<len; i++){
					out.writeLong(favoriteIDs[i]);//收藏夹Id
					// messageIDs must have at least favoriteIDs.length rows; a null row is sent as
					// an empty message list.
					int len2 = null==messageIDs[i]? 0:messageIDs[i].length;
					out.writeInt(len2);//收藏夹Id对应的消息数组
					if(len2 > 0){
						for(j=0;j<len2;j++){
							out.writeLong(messageIDs[i][j]);
						} 
					}
				}
			}
			break;
		case 2:			
			len = null==favoriteIDs? 0:favoriteIDs.length;
			out.writeInt(len);
			if (len > 0) {
				for(i=0;i<len; i++){
					out.writeLong(favoriteIDs[i]);
					// Null names become empty strings, but favoritePreset must be non-null and at
					// least as long as favoriteIDs.
					out.writeUTF(favoriteNames[i]==null? "":favoriteNames[i]);
					out.writeByte(favoritePreset[i]);
					
					int len2 = null==messageIDs[i]? 0:messageIDs[i].length;
					out.writeInt(len2);//收藏夹Id对应的消息数组
					if(len2 > 0){
						for(j=0;j<len2;j++){
							out.writeLong(messageIDs[i][j]);
							out.writeByte(messageUserIdentitys[i][j]);
							out.writeLong(contactUserIDs[i][j]);
							out.writeUTF(contactUserAvatarURLs[i][j]==null? "":contactUserAvatarURLs[i][j]);
							out.writeUTF(contactUserAlias[i][j]==null? "":contactUserAlias[i][j]);
							out.writeByte(types[i][j]);
							out.writeInt(contentLengths[i][j]);
							// Each dateTimes entry must be non-null, since its millisecond value
							// is written as a long and rebuilt into a Date by clientUnpackImpl.
							out.writeLong(dateTimes[i][j].getTime());
							// Null and empty content both go out as length 0, which
							// clientUnpackImpl turns back into null, so an empty array comes back
							// as null.
							if(contents[i][j] != null && contents[i][j].length > 0){
								out.writeInt(contents[i][j].length);
								out.write(contents[i][j]);
							}else{
								out.writeInt(0);
							}
						} 
					}
					
				}
			}
			break;
		// Replies to create, edit and delete all carry only the folder ID.
		case 3:
		case 4:
		case 5:
			out.writeLong(favoriteID);
			break;
		case 6:
			// Unlike the request, this reply omits messageType, and clientUnpackImpl reads only
			// the two longs.
			out.writeLong(favoriteID);//收藏消息
			out.writeLong(messageID);//消息ID
			break;
		case 7:
			out.writeLong(favoriteID);//取消收藏消息
			len = null==messageDelIDs? 0:messageDelIDs.length;
			out.writeInt(len);
			if (len > 0) {
				for (i = 0; i < len; i++) {
					out.writeLong(messageDelIDs[i]);
				}
			}
			break;
		case 8:
			out.writeLong(srcFavoriteID);
			out.writeLong(destFavoriteID);
			
			len = null==messageReAllotIDs? 0:messageReAllotIDs.length;
			out.writeInt(len);
			if (len > 0) {
				for (i = 0; i < len; i++) {
					out.writeLong(messageReAllotIDs[i]);
				}
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void clientUnpackImpl(DataInputStream in) throws IOException {
		operaType = in.readByte();
		int i=0,j=0,len = 0;
		switch (operaType) {
		case 1:
			len = in.readInt();
			// With count 0 neither favoriteIDs nor messageIDs is assigned, so both keep earlier
			// values.
			if (len > 0) {
				favoriteIDs = new long[len];
				messageIDs = new long[len][];
				for(i=0;i<len; i++){
					favoriteIDs[i] = in.readLong();
					int len2 = in.readInt();
					// Rows stay null for folders whose message count is 0, so readers must check
					// each row before use.
					if(len2 > 0){
						messageIDs[i] = new long[len2];
						for(j=0;j<len2;j++){
							messageIDs[i][j] = in.readLong();
						} 
					}
				}
			}
			break;
		case 2:	
			len = in.readInt();//收藏夹大小(数据库存在的)
			if(len > 0){
				favoriteIDs = new long[len];//收藏夹Id
				favoriteNames = new String[len];//收藏夹名称
				favoritePreset = new byte[len];//收藏夹名称 预置 1：是,0：否
				messageIDs = new long[len][];//收藏夹对应的消息
				messageUserIdentitys = new byte[len][];
				contactUserIDs = new long[len][];//本条聊天消息相关用户ID(个人消息对应同学，群聊对应群)
				contactUserAvatarURLs = new String[len][];//头像
				contactUserAlias = new String[len][];//当前聊天名称(群名称或者同学备注名)
				types = new byte[len][];//消息类型
				contentLengths = new int[len][];
				dateTimes = new Date[len][];
				contents = new byte[len][][];//消息内容
				for(i=0;i<len; i++){
					favoriteIDs[i] = in.readLong();
					favoriteNames[i] = in.readUTF();
					favoritePreset[i] = in.readByte();
					
					int len2 = in.readInt();
					if(len2 > 0){
						messageIDs[i] = new long[len2];
						messageUserIdentitys[i] = new byte[len2];
						contactUserIDs[i] = new long[len2];
						contactUserAvatarURLs[i] = new String[len2];
						contactUserAlias[i] = new String[len2];
						types[i] = new byte[len2];
						contentLengths[i] = new int[len2];
						dateTimes[i] = new Date[len2];
						
						contents[i] = new byte[len2][];
						
						for(j=0;j<len2;j++){
							messageIDs[i][j] = in.readLong();
							
							messageUserIdentitys[i][j] = in.readByte();
							contactUserIDs[i][j] = in.readLong();
							contactUserAvatarURLs[i][j] = in.readUTF();
							contactUserAlias[i][j] = in.readUTF();
							types[i][j] = in.readByte();
							contentLengths[i][j] = in.readInt();
							dateTimes[i][j] = new Date(in.readLong());
							
							// contLen is the real byte count of the content, read apart from
							// contentLengths[i][j]; readFully blocks until all bytes arrive or
							// throws EOFException.
							int contLen = in.readInt();
							if (contLen > 0) {
								contents[i][j] = new byte[contLen];
								in.readFully(contents[i][j]);
							} else {
								contents[i][j] = null;
							}
						} 
					}
				}
			}
			break;
		case 3:
		case 4:
		case 5:
			favoriteID = in.readLong();//收藏夹Id
			break;
		case 6:
			favoriteID = in.readLong();//收藏夹Id
			messageID = in.readLong();
			break;
		case 7:
			favoriteID = in.readLong();//收藏夹Id
			len = in.readInt();
			if (len > 0) {
				// The client allocates the full declared length at once, unlike readLongs on the
				// server side.
				messageDelIDs = new long[len];
				for (i = 0; i < len; i++) {
					messageDelIDs[i] = in.readLong();
				}
			}
			break;
		case 8:
			srcFavoriteID = in.readLong();
			destFavoriteID = in.readLong();
			
			len = in.readInt();
			if (len > 0) {
				messageReAllotIDs = new long[len];
				for (i = 0; i < len; i++) {
					messageReAllotIDs[i] = in.readLong();
				}
			}
			break;
		default:
			break;
		}
	}
	
}
