/*
 * Fetches a user's profile by ID. The client sends userID, and the server replies with fixed
 * fields followed by a role-dependent tail. For role 0x02 the tail is an optional state and ecCode
 * plus a string list in childClassInfos; for role 0x01 it is a list of four-string rows; any other
 * role ends the reply after the role byte. Pack and unpack branch on the same role and pv values,
 * so both ends must hold the same pv or the stream loses alignment.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class UserInfoGetProtocol extends AbstractProtocol { 
	private static final long serialVersionUID = -328577818152012145L;

	public long userID;
	public byte state;//状态,pv>1.0时返回
	public byte role;
	public String ecCode;//学校EC编码,pv>1.0时返回
	public String[] childClassInfos;
	public String userName;
	public String avatarURL;
	public String homepageBackgroundURL;
	public boolean bAddFriendCheck;//添加同学校验开关[true:开;false:关;]
	public boolean bSearchPhoneCheck;//手机号查找开关 [true:开;false:关;]
	public boolean bTeacherPhoneShow;//开启教师通讯录手机号查看权限
	public String[] schoolNames;
	public String[] subjectNames;
	public String[] leadClassNames;
	public String[] teachClassNames;

	@Override
	protected void clientPackImpl(DataOutputStream out) throws IOException {
		out.writeLong(userID);
	}

	@Override
	protected void serverUnpackImpl(DataInputStream in) throws IOException {
		userID = in.readLong();
	}

	@Override
	protected void serverPackImpl(DataOutputStream out) throws IOException {
		int len = 0;
		out.writeLong(userID);
		out.writeUTF(userName==null? "":userName);
		out.writeUTF(avatarURL==null? "":avatarURL);
		out.writeUTF(homepageBackgroundURL== null? "":homepageBackgroundURL);
		out.writeBoolean(bAddFriendCheck);
		out.writeBoolean(bSearchPhoneCheck);
		out.writeBoolean(bTeacherPhoneShow);
		out.writeByte(role);
		if(role == 0x02){
			//如果用户上报的Protocol版本 pv>1.0,那么就需要返回state,ecCode字段
			if(pv > 1.0){
				out.writeByte(state);
				out.writeUTF(ecCode==null? "":ecCode);
			}
			// A null childClassInfos is sent as count 0, but individual null strings are not
			// replaced, so every element must be non-null.
			if(childClassInfos != null){
				len = childClassInfos.length;
			}
			out.writeInt(len);
			if(len > 0){
				for(int i=0;i<len;i++){
					out.writeUTF(childClassInfos[i]);
				}
			}
		}else if(role == 0x01){
			// schoolNames sets the row count, and leadClassNames, teachClassNames and subjectNames
			// must be at least that long; null entries go out as empty strings.
			if(schoolNames != null){
				len = schoolNames.length;
			}
			out.writeInt(len);
			if(len > 0){
				for(int i=0;i<len;i++){
					out.writeUTF(schoolNames[i] == null ? "" : schoolNames[i]);
					out.writeUTF(leadClassNames[i] == null ? "" : leadClassNames[i]);
					out.writeUTF(teachClassNames[i] == null ? "" : teachClassNames[i]);
					out.writeUTF(subjectNames[i] == null ? "" : subjectNames[i]);
				}
			}
		}
	}

	@Override
	protected void clientUnpackImpl(DataInputStream in) throws IOException {
		userID = in.readLong();
		userName = in.readUTF();
		avatarURL = in.readUTF();
		homepageBackgroundURL = in.readUTF();
		bAddFriendCheck = in.readBoolean();
		bSearchPhoneCheck = in.readBoolean();
		bTeacherPhoneShow = in.readBoolean();
		role = in.readByte();

		if(role == 0x02){
			//如果用户上报的Protocol版本 pv>1.0,那么就需要返回state,ecCode字段
			if(pv > 1.0){
				state = in.readByte();
				ecCode = in.readUTF();
			}
			int len = in.readInt();
			// With a count of 0, childClassInfos is not assigned and keeps its earlier value.
			if (len > 0) {
				childClassInfos = new String[len];
				for(int i = 0;i<len;i++){
					childClassInfos[i] = in.readUTF();
				}
			}
		}else if(role == 0x01){
			int len = in.readInt();
			if (len > 0) {
				schoolNames = new String[len];
				leadClassNames = new String[len];
				teachClassNames = new String[len];
				subjectNames = new String[len];
				for(int i = 0;i<len;i++){
					schoolNames[i]	= in.readUTF();
					leadClassNames[i] = in.readUTF();
					teachClassNames[i] = in.readUTF();
					subjectNames[i] = in.readUTF();
				}
			}
		}
	}
}
