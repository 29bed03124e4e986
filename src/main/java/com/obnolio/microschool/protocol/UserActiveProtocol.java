/*
 * Logs a user in with phone, password and client version, and returns the user's profile. The
 * reply starts with a fixed head of id, name, experience, level, sex, signature, avatar, birthday
 * and role. Then comes a block that depends on role, then the favorites list, the province and the
 * school-master byte. The client must read role before anything after it, because role 2 adds
 * child details, role 1 adds per-school rows and other roles add nothing. Lists are sent as an int
 * count followed by their entries.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UserActiveProtocol extends AbstractProtocol {
    private static final long serialVersionUID = 2083129018561121920L;

    /**
     * 手机号码
     */
    public String phoneNumber;

    /**
     * 密码
     */
    public String password;

    /**
     * 当前的版本
     */
    public int version;

    /**
     * 唯一标识
     */
    public long userId;

    /**
     * 用户名
     */
    public String userName;

    /**
     * 经验值
     */
    public int exp;

    /**
     * 用户等级
     */
    public int level;

    /**
     * 1 男 2 女
     */
    public byte sex;

    /**
     * 个性签名
     */
    public String signature;

    /**
     * 头像地址
     */
    public String avatarURL;

    /**
     * 生日
     */
    public String birthday;

    /**
     * 角色 1 老师 2 家长 3校长
     */
    public byte role;

    /**
     * 【老师信息】
     */
    //教学班级
    public String[] teachClassNames;

    //在校的的名称
    public String[] schoolNames;

    //所教科目
    public String[] subjectNames;

    //带教班级
    public String[] leadClassNames;

    /**
     * 【家长信息】
     * 孩子名字
     */
    public String childName;
    //孩子性别，1 男，2 女
    public byte childSex;

    public String[] childClassInfos;

    /**
     * 【收藏列表】
     */
    public long[] favoriteIDs;

    public String[] favoriteNames;


    /**
     * 所在的省
     */
    public String province;

    /**
     * 是否是校长
     * 0不是，1是
     */
    public byte isSchoolMaster;

    /**
     * phoneNumber and password are written as-is, so they must be non-null; serverUnpackImpl reads
     * the same three fields in this order.
     */
    @Override
    protected void clientPackImpl(DataOutputStream dos) throws IOException {
        dos.writeUTF(phoneNumber);
        dos.writeUTF(password);
        dos.writeInt(version);
    }

    @Override
    protected void serverUnpackImpl(DataInputStream dis) throws IOException {
        this.phoneNumber = dis.readUTF();
        this.password = dis.readUTF();
        this.version = dis.readInt();
    }

    @Override
    protected void serverPackImpl(DataOutputStream dos) throws IOException {
        dos.writeLong(userId);
        dos.writeUTF(userName == null ? "" : userName);
        dos.writeInt(exp);
        dos.writeInt(level);
        dos.writeByte(sex);
        dos.writeUTF(signature == null ? "" : signature);
        // avatarURL and birthday fall back to an empty string, like the strings around them.
        dos.writeUTF(avatarURL == null ? "" : avatarURL);
        dos.writeUTF(birthday == null ? "" : birthday);
        dos.writeByte(role);
        // Role 2 sends the child's name and sex, then an int count and that many class strings;
        // each childClassInfos entry must be non-null.
        if (role == 2) {
            dos.writeUTF(childName == null ? "" : childName);
            dos.writeByte(childSex);
            int length = childClassInfos == null ? 0 : childClassInfos.length;
            dos.writeInt(length);
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    dos.writeUTF(childClassInfos[i]);
                }
            }
        } else if (role == 1) {
            int length = schoolNames == null ? 0 : schoolNames.length;
            dos.writeInt(length);
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    dos.writeUTF(schoolNames[i] == null ? "" : schoolNames[i]);
                    dos.writeUTF(leadClassNames[i] == null ? "" : leadClassNames[i]);
                    dos.writeUTF(teachClassNames[i] == null ? "" : teachClassNames[i]);
                    dos.writeUTF(subjectNames[i] == null ? "" : subjectNames[i]);
                }
            }
        }
        // Favorites go out as id and name pairs; favoriteNames must be at least as long as
        // favoriteIDs, and its entries must be non-null.
        int length = favoriteIDs == null ? 0 : favoriteIDs.length;
        dos.writeInt(length);
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                dos.writeLong(favoriteIDs[i]);
                dos.writeUTF(favoriteNames[i]);
            }
        }
        dos.writeUTF(province == null ? "" : province);
        dos.writeByte(isSchoolMaster);
    }

    @Override
    protected void clientUnpackImpl(DataInputStream dis) throws IOException {
        this.userId = dis.readLong();
        this.userName = dis.readUTF();
        this.exp = dis.readInt();
        this.level = dis.readInt();
        this.sex = dis.readByte();
        this.signature = dis.readUTF();
        this.avatarURL = dis.readUTF();
        this.birthday = dis.readUTF();
        this.role = dis.readByte();
        int length;
        // The branch follows the role just read, matching serverPackImpl; a count of 0 or less
        // leaves the arrays as they were.
        if (role == 2) {
            this.childName = dis.readUTF();
            this.childSex = dis.readByte();
            length = dis.readInt();
            if (length > 0) {
                List<String> infos = new ArrayList<String>();
                for (int i = 0; i < length; i++) {
                    infos.add(dis.readUTF());
                }
                childClassInfos = infos.toArray(new String[infos.size()]);
            }
        } else if (role == 1) {
            length = dis.readInt();
            if (length > 0) {
                List<String> schools = new ArrayList<String>();
                List<String> leadClasses = new ArrayList<String>();
                List<String> teachClasses = new ArrayList<String>();
                List<String> subjects = new ArrayList<String>();
                // The four strings per row are read in write order and split into four parallel
                // lists, so index i of each array describes the same school.
                for (int i = 0; i < length; i++) {
                    schools.add(dis.readUTF());
                    leadClasses.add(dis.readUTF());
                    teachClasses.add(dis.readUTF());
                    subjects.add(dis.readUTF());
                }
                schoolNames = schools.toArray(new String[schools.size()]);
                leadClassNames = leadClasses.toArray(new String[leadClasses.size()]);
                teachClassNames = teachClasses.toArray(new String[teachClasses.size()]);
                subjectNames = subjects.toArray(new String[subjects.size()]);
            }
        }
        // Ids are gathered as boxed Longs, then copied into the primitive array one by one.
        length = dis.readInt();
        if (length > 0) {
            List<Long> ids = new ArrayList<Long>();
            List<String> names = new ArrayList<String>();
            for (int i = 0; i < length; i++) {
                ids.add(dis.readLong());
                names.add(dis.readUTF());
            }
            favoriteIDs = new long[ids.size()];
            for (int i = 0; i < favoriteIDs.length; i++) {
                favoriteIDs[i] = ids.get(i);
            }
            favoriteNames = names.toArray(new String[names.size()]);
        }
        // province and isSchoolMaster follow the optional blocks, so they can only be read after
        // every role entry and favorites entry has been consumed.
        this.province = dis.readUTF();
        this.isSchoolMaster = dis.readByte();
        System.out.println("isSchoolMaster" + isSchoolMaster);
    }

}
