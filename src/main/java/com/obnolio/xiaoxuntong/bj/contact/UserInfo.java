/*
 * Keeps the logged-in user's profile in memory and mirrors it to user_info_table. getUserInfo
 * loads the row with the latest time, and saveUserInfo writes the fields back by updating first
 * and inserting only if no row matched. Child class names are kept as a Vector and stored as one
 * "||"-joined string, and the two private helpers convert between these forms. Two bits of tipFlag
 * hold UI state. The speaker bit is written to the database at once, while the favourite-tip bit
 * waits for the next save.
 */
package com.obnolio.xiaoxuntong.bj.contact;

import android.content.ContentValues;
import android.database.Cursor;

import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.db.SQL_DEF;
import com.obnolio.xiaoxuntong.bj.util.Util;

import java.util.Date;
import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 登录用户信息，对应 user_info_table 的一行，由 UserManager 持有。
 * userId 为 -1 表示还没有用户（未登录、未激活）。
 * 鲜花数据只在内存中；扬声器模式与收藏夹提示一起存放在 tip_flag 的标志位里。
 */
public class UserInfo
{
	/** tip_flag 位：收藏夹提示已显示 */
	private static final int TIP_FLAG_FAVORITE_SHOWN = 0x01;
	/** tip_flag 位：听筒模式（扬声器关闭） */
	private static final int TIP_FLAG_EARPIECE = 0x02;

	/** 孩子班级信息在 child_class_info 中的分隔符，与 parent_info_table 相同 */
	private static final String CLASS_INFO_SEPARATOR = "||";

	/** time 列的格式，按字符串排序即按时间排序 */
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**用户id*/
	private long userId = -1;
	/**用户名*/
	private String userName;
	/**密码*/
	private String password;
	/**手机号*/
	private String phoneNumber;
	/**性别*/
	private byte sex;
	/**经验值*/
	private int exp;
	/**等级*/
	private int level;
	/**生日*/
	private String birthday;
	/**签名*/
	private String signature;
	/**孩子姓名*/
	private String childName;
	/**孩子性别*/
	private byte childSex;
	/**孩子的班级信息*/
	private Vector<String> childClassInfos = new Vector<String>();
	/**头像本地地址*/
	private String avatar;
	/**头像URL*/
	private String avatarUrl;
	/**提示标志位*/
	private int tipFlag = 0;
	/**1 表示需要重新登录*/
	private int needLogin = 0;
	/**最后登录（保存）时间*/
	private String time;
	/**身份*/
	private int identity;
	/**广告显示日期*/
	private String ad_time;
	/**积分信息*/
	private String credits_json;
	/**VIP状态：0 VIP，4 普通用户；登录应答告知之前按普通用户*/
	private int vipState = 4;
	private String ecCode;
	/**是否校长 1是*/
	private int isSchoolMaster;

	/**鲜花数*/
	private int flowerNum = 0;
	/**鲜花信息*/
	private String[] flowerDetail = new String[0];
	/**收到鲜花的日期*/
	private Date[] getFlowerDate = new Date[0];

	/**
	 * 从数据库读取最后一次登录的用户。表为空时保持原值（userId 为 -1）。
	 */
	public void getUserInfo(SQLiteDatabase db)
	{
		if (db == null)
		{
			return;
		}
		// Because time is written in TIME_FORMAT, ordering it as text puts the most recently saved
		// or logged-in user first.
		Cursor cursor = db.rawQuery("select * from user_info_table order by time desc ", null);
		if (cursor != null)
		{
			// When the table is empty, no field is touched, so a fresh object keeps userId -1 and
			// vipState 4.
			if (cursor.moveToFirst())
			{
				userId = cursor.getLong(cursor.getColumnIndex(SQL_DEF.USERID));
				userName = cursor.getString(cursor.getColumnIndex(SQL_DEF.USERNAME));
				password = cursor.getString(cursor.getColumnIndex(SQL_DEF.PASSWORD));
				phoneNumber = cursor.getString(cursor.getColumnIndex(SQL_DEF.PHONENUM));
				sex = (byte) cursor.getInt(cursor.getColumnIndex(SQL_DEF.SEX));
				exp = cursor.getInt(cursor.getColumnIndex(SQL_DEF.EXP));
				level = cursor.getInt(cursor.getColumnIndex(SQL_DEF.LEVEL));
				birthday = cursor.getString(cursor.getColumnIndex(SQL_DEF.BIRTHDAY));
				signature = cursor.getString(cursor.getColumnIndex(SQL_DEF.SIGNATURE));
				childName = cursor.getString(cursor.getColumnIndex(SQL_DEF.CHILDNAME));
				childSex = (byte) cursor.getInt(cursor.getColumnIndex(SQL_DEF.CHILDSEX));
				// Rebuilds the Vector from the stored joined string, replacing any class entries
				// already held.
				parseChildClassInfos(cursor.getString(cursor.getColumnIndex(SQL_DEF.CHILDCLASSINFO)));
				avatar = cursor.getString(cursor.getColumnIndex(SQL_DEF.AVATAR));
				avatarUrl = cursor.getString(cursor.getColumnIndex(SQL_DEF.AVATAR_URL));
				tipFlag = cursor.getInt(cursor.getColumnIndex(SQL_DEF.TIPFLAG));
				needLogin = cursor.getInt(cursor.getColumnIndex(SQL_DEF.NEED_LOGIN));
				time = cursor.getString(cursor.getColumnIndex(SQL_DEF.TIME));
				identity = cursor.getInt(cursor.getColumnIndex(SQL_DEF.IDENTITY));
				ad_time = cursor.getString(cursor.getColumnIndex(SQL_DEF.AD_TIME));
				credits_json = cursor.getString(cursor.getColumnIndex(SQL_DEF.CREDITS_JSON));
				vipState = cursor.getInt(cursor.getColumnIndex(SQL_DEF.VIP_STATE));
				ecCode = cursor.getString(cursor.getColumnIndex(SQL_DEF.EC_CODE));
				isSchoolMaster = cursor.getInt(cursor.getColumnIndex(SQL_DEF.IS_SCHOOLMASTER));
			}
			cursor.close();
		}
	}

	/**
	 * 保存到 user_info_table：已有该 userId 的行则更新，否则插入新行。
	 * @param db
	 * @param isLogin true 表示刚刚登录，把本行记为最后一次登录（time 取当前时间）；
	 *                false 保留原来的 time。新插入的行总是取当前时间。
	 */
	public void saveUserInfo(SQLiteDatabase db, boolean isLogin)
	{
		if (db == null)
		{
			return;
		}
		// A null time means this object never came from the database, so even a non-login save
		// stamps the current time. The next getUserInfo then finds this row by its time.
		if (isLogin || time == null)
		{
			time = Util.DateToString(new Date(), TIME_FORMAT);
		}

		ContentValues cv = new ContentValues();
		cv.put(SQL_DEF.USERNAME, userName);
		cv.put(SQL_DEF.PASSWORD, password);
		cv.put(SQL_DEF.PHONENUM, phoneNumber);
		cv.put(SQL_DEF.SEX, sex);
		cv.put(SQL_DEF.EXP, exp);
		cv.put(SQL_DEF.LEVEL, level);
		cv.put(SQL_DEF.BIRTHDAY, birthday);
		cv.put(SQL_DEF.SIGNATURE, signature);
		cv.put(SQL_DEF.CHILDNAME, childName);
		cv.put(SQL_DEF.CHILDSEX, childSex);
		cv.put(SQL_DEF.CHILDCLASSINFO, getChildClassInfoString());
		cv.put(SQL_DEF.AVATAR, avatar);
		cv.put(SQL_DEF.AVATAR_URL, avatarUrl);
		cv.put(SQL_DEF.TIPFLAG, tipFlag);
		cv.put(SQL_DEF.NEED_LOGIN, needLogin);
		cv.put(SQL_DEF.TIME, time);
		cv.put(SQL_DEF.IDENTITY, identity);
		cv.put(SQL_DEF.AD_TIME, ad_time);
		cv.put(SQL_DEF.CREDITS_JSON, credits_json);
		cv.put(SQL_DEF.VIP_STATE, vipState);
		cv.put(SQL_DEF.EC_CODE, ecCode);
		cv.put(SQL_DEF.IS_SCHOOLMASTER, isSchoolMaster);
		// The update matches on the current userId. Zero affected rows means no row exists yet for
		// this user.
		int rows = db.update(SQL_DEF.USERINFOTABLE, cv, SQL_DEF.UPDATE_USERINFO, new String[] { userId + "" });

		if (rows <= 0)
		{
			// 参数顺序与 INSERT_USERINFO 的列顺序一致
			Object[] values = new Object[] { userId, userName, password, phoneNumber,
					sex, exp, level, birthday, signature, childName, childSex, getChildClassInfoString(),
					avatar, avatarUrl, tipFlag, needLogin,
					time, identity, ad_time, credits_json, vipState, ecCode, isSchoolMaster };
			// Values are positional, so adding or moving a column needs the same change here and
			// in INSERT_USERINFO.
			db.execSQL(SQL_DEF.INSERT_USERINFO, values);
		}
	}

	/**
	 * Joins the class names with "||" and gives an empty string when there are none. For example,
	 * [A, B] becomes "A||B".
	 */
	private String getChildClassInfoString()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < childClassInfos.size(); i++)
		{
			if (i > 0)
			{
				sb.append(CLASS_INFO_SEPARATOR);
			}
			sb.append(childClassInfos.get(i));
		}
		return sb.toString();
	}

	/**
	 * 把 "A||B" 形式的班级信息拆回列表，空值得到空列表
	 */
	private void parseChildClassInfos(String classInfo)
	{
		// The list is cleared first, so a null or empty input leaves no classes, not stale ones.
		childClassInfos.clear();
		if (classInfo == null || "".equals(classInfo))
		{
			return;
		}
		// Cuts one segment per separator. "A||B||C" adds A, then B, and the remainder C is added
		// after the loop. A trailing "A||" gives [A, ""].
		while (classInfo.contains(CLASS_INFO_SEPARATOR))
		{
			childClassInfos.add(classInfo.substring(0, classInfo.indexOf(CLASS_INFO_SEPARATOR)));
			classInfo = classInfo.substring(classInfo.indexOf(CLASS_INFO_SEPARATOR) + CLASS_INFO_SEPARATOR.length());
		}
		childClassInfos.add(classInfo);
	}

	public long getUserId()
	{
		return userId;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getPhoneNumber()
	{
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber)
	{
		this.phoneNumber = phoneNumber;
	}

	public byte getSex()
	{
		return sex;
	}

	public void setSex(byte sex)
	{
		this.sex = sex;
	}

	public int getLevel()
	{
		return level;
	}

	public String getBirthday()
	{
		return birthday;
	}

	public void setBirthday(String birthday)
	{
		this.birthday = birthday;
	}

	public String getSignature()
	{
		return signature;
	}

	public void setSignature(String signature)
	{
		this.signature = signature;
	}

	public String getChildName()
	{
		return childName;
	}

	public void setChildName(String childName)
	{
		this.childName = childName;
	}

	public byte getChildSex()
	{
		return childSex;
	}

	public void setChildSex(byte childSex)
	{
		this.childSex = childSex;
	}

	public Vector<String> getChildClassInfos()
	{
		// Returns the live Vector, so changes made by a caller reach the next saveUserInfo without
		// a setter.
		return childClassInfos;
	}

	/**
	 * 整体替换孩子的班级信息，null 表示没有班级
	 */
	public void setChildClassInfos(String[] classInfos)
	{
		childClassInfos.clear();
		if (classInfos != null)
		{
			for (String info : classInfos)
			{
				// Null entries become empty strings, so joining never writes the text "null" into
				// the stored string.
				childClassInfos.add(info == null ? "" : info);
			}
		}
	}

	public String getAvatar()
	{
		return avatar;
	}

	public void setAvatar(String avatar)
	{
		this.avatar = avatar;
	}

	public String getAvatarUrl()
	{
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl)
	{
		this.avatarUrl = avatarUrl;
	}

	public int getNeedLogin()
	{
		return needLogin;
	}

	public void setNeedLogin(int needLogin)
	{
		this.needLogin = needLogin;
	}

	public int getIdentity()
	{
		return identity;
	}

	public String getAd_time()
	{
		return ad_time;
	}

	public void setAd_time(String ad_time)
	{
		this.ad_time = ad_time;
	}

	public int getVipState()
	{
		return vipState;
	}

	public String getEcCode()
	{
		return ecCode;
	}

	public int getIsSchoolMaster()
	{
		return isSchoolMaster;
	}

	// 以下供 MessageService 在激活、登录时写入服务器返回的资料

	public void setUserId(long userId)
	{
		this.userId = userId;
	}

	public String getPassword()
	{
		return password;
	}

	public void setExp(int exp)
	{
		this.exp = exp;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	public void setIdentity(int identity)
	{
		this.identity = identity;
	}

	public void setVipState(int vipState)
	{
		this.vipState = vipState;
	}

	public void setIsSchoolMaster(int isSchoolMaster)
	{
		this.isSchoolMaster = isSchoolMaster;
	}

	public String getCredits_json()
	{
		return credits_json;
	}

	public int getFlowerNum()
	{
		return flowerNum;
	}

	public void setFlowerNum(int flowerNum)
	{
		this.flowerNum = flowerNum;
	}

	public String[] getFlowerDetail()
	{
		return flowerDetail;
	}

	public Date[] getGetFlowerDate()
	{
		return getFlowerDate;
	}

	/**
	 * 收藏夹提示是否还没有显示过
	 */
	public boolean isFavoriteTipNotShow()
	{
		// A clear bit means the tip has not yet been shown. This is the default after a new row or
		// a reset tipFlag.
		return (tipFlag & TIP_FLAG_FAVORITE_SHOWN) == 0;
	}

	/**
	 * 记下收藏夹提示已显示，由调用者 saveUserInfo 保存
	 */
	public void setFavoriteTipShow()
	{
		tipFlag |= TIP_FLAG_FAVORITE_SHOWN;
	}

	/**
	 * 是否扬声器模式，默认扬声器
	 */
	public boolean isSpeakerphoneOn()
	{
		// A clear earpiece bit means speaker mode, so new users start with the speaker on.
		return (tipFlag & TIP_FLAG_EARPIECE) == 0;
	}

	/**
	 * 设置扬声器模式，并立即写入该用户的 tip_flag（调用者不再另外保存）
	 */
	public void setSpeakerOn(boolean on)
	{
		if (on)
		{
			// Turning the speaker on clears the earpiece bit and leaves the favourite-tip bit as
			// it is.
			tipFlag &= ~TIP_FLAG_EARPIECE;
		}
		else
		{
			tipFlag |= TIP_FLAG_EARPIECE;
		}
		SQLiteDatabase db = MSsqlite.getDb();
		// Without a database or a logged-in user, the change stays only in memory until a later
		// saveUserInfo. That save also writes tipFlag.
		if (db != null && userId != -1)
		{
			// Only tip_flag is written, so other unsaved edits on this object are not stored by
			// this call.
			db.execSQL("update user_info_table set tip_flag=? where userId=? ",
					new Object[] { tipFlag, userId });
		}
	}
}
