/*
 * Keeps the logged-in user's UserInfo in a lazily created singleton and turns the user id into
 * per-user directory paths under the app directory. initialize must load UserInfo from the
 * database before the paths reflect the stored user, and openDir then creates the directory tree.
 * Most path getters return null when the id is -1, but the forum getters do not check for it. The
 * class also reads and deletes rows of user_info_table through MSsqlite.
 */
package com.obnolio.xiaoxuntong.bj.contact;

import android.database.Cursor;

import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.util.Util;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 单例，标识登录用户的各种属性，如用户的目录，每个用户在应用目录下都
 * 有一个文件夹，用来保存用户的各种数据，音频文件，聊天图片等都放在文件夹下面
 * @ClassName UserManager
 * 
 */
public class UserManager
{
	private static UserManager instance = null;
	/**是否在同步联系人*/
	public boolean isSyncContact=false;

	private UserInfo userInfo = new UserInfo();
	private boolean isInit = false;

	private UserManager()
	{
	}

	public static UserManager getInstance()
	{
		if (instance == null)
		{
			instance = new UserManager();
		}

		return instance;
	}

	/**
	 * Loads the fields into the existing UserInfo object, so references already obtained from
	 * getUserInfo() see the new values. isInit becomes true only after the load returns.
	 */
	public void initialize(SQLiteDatabase db)
	{
		userInfo.getUserInfo(db);

		isInit = true;
	}

	public boolean isInit()
	{
		return isInit;
	}

	/**
	 * 创建用户自己的文件夹
	 */
	public void openDir()
	{
		// Requires a positive id, so both -1 and 0 skip creation. The subdirectories are made only
		// if Util.openDir reports success for the app directory.
		if (userInfo.getUserId() > 0)
		{
			if (Util.openDir(Util.getAppDir()))
			{
				// Parents are created before their children: the user directory before audio, pic
				// and avatar, avatar before myself, and forum before its pic, avatar and upload
				// folders.
				Util.openDir(getUserFileDir());
				Util.openDir(getAudioDir());
				Util.openDir(getPicDir());
				Util.openDir(getAvatarDir());
				Util.openDir(getMyselfAvatarDir());
				Util.openDir(getMyselfForumDir());
				Util.openDir(getMyselfForumPicDir());
				Util.openDir(getMyselfForumAvatarDir());
				Util.openDir(getMyselfForumUploadDir());
				
				Util.openDir(getCacheDir());
			}
		}
	}

	public UserInfo getUserInfo()
	{
		return userInfo;
	}

	/**
	 * 获取用户的家目录
	 * 
	 * @return
	 */
	public String getUserFileDir()
	{
		// For user id 42 this gives the app directory followed by User_42 and a separator. The
		// other getters append one more folder name and separator to that.
		return userInfo.getUserId() != -1 ? Util.getAppDir() + "User_"
				+ userInfo.getUserId() + File.separator : null;
	}

	/**
	 * 获取用户家目录下的audio目录
	 * 
	 * @return
	 */
	public String getAudioDir()
	{
		return userInfo.getUserId() != -1 ? Util.getAppDir() + "User_"
				+ userInfo.getUserId() + File.separator + "audio"
				+ File.separator : null;
	}

	/**
	 * 获取用户家目录下的pic目录
	 * 
	 * @return
	 */
	public String getPicDir()
	{
		return userInfo.getUserId() != -1 ? Util.getAppDir() + "User_"
				+ userInfo.getUserId() + File.separator + "pic"
				+ File.separator : null;
	}

	/**
	 * 获取用户家目录下的avatar目录
	 * 
	 * @return
	 */
	public String getAvatarDir()
	{
		return userInfo.getUserId() != -1 ? Util.getAppDir() + "User_"
				+ userInfo.getUserId() + File.separator + "avatar"
				+ File.separator : null;
	}
	
	/**
	 * 获取用户家目录下的avatar目录
	 * 根据userId获取头像存储目录。
	 * @param userId
	 * @return
	 */
	public String getAvatarDir( long userId )
	{
		return userId != -1 ? Util.getAppDir() + "User_"
				+ userId + File.separator + "avatar"
				+ File.separator : null;
	}

	/**
	 * 获取用户家目录下的avatar目录下的myself目录
	 * 
	 * @return
	 */
	public String getMyselfAvatarDir()
	{
		return userInfo.getUserId() != -1 ? getAvatarDir() + "myself"
				+ File.separator : null;
	}
	
	/**
	 * 获取用户家目录下的avatar目录下的myself目录
	 * 根据userId获取本人头像存储目录。
	 * @param userId
	 * @return
	 */
	public String getMyselfAvatarDir( long userId )
	{
		return getAvatarDir(userId)+ "myself"
				+ File.separator;
	}
	
	/**
	 * 获取用户家目录下的forum目录
	 * 
	 * @return
	 */
	public String getMyselfForumDir(){
		// Unlike the getters above, this neither checks for -1 nor ends with a separator.
		return Util.getAppDir() + "User_"+ userInfo.getUserId() + File.separator + "forum";
	}
	
	/**
	 * forum目录下的pic目录
	 * @return
	 */
	public String getMyselfForumPicDir(){
		return Util.getAppDir() + "User_"
				+ userInfo.getUserId() + File.separator + "forum"+ File.separator + "pic";
	}
	
	/**
	 * forum目录下的avatar目录
	 * @return
	 */
	public String getMyselfForumAvatarDir(){
		return Util.getAppDir() + "User_"
				+ userInfo.getUserId() + File.separator + "forum" + File.separator + "avatar";
	}
	
	/**
	 * forum目录下的upload目录
	 * @return
	 */
	public String getMyselfForumUploadDir(){
        return Util.getAppDir() + "User_"
                + userInfo.getUserId() + File.separator + "forum" + File.separator + "upload";
	}

	/**
	 * 获取用户家目录下的cache目录
	 * @return
	 */
	public String getCacheDir()
	{
		return userInfo.getUserId() != -1 ? Util.getAppDir() + "User_"
				+ userInfo.getUserId() + File.separator + "cache"
				+ File.separator : null;
	}
	/**
	 * 重置用户管理器
	 */
	public void resetUserManager()
	{
		// Drops only the static reference. The next getInstance() builds a new manager with a
		// fresh UserInfo and isInit false, while references already held keep the old manager.
		instance=null;
	}
	/**
	 * 清除用户信息
	 */
	public void clearUserInfo()
	{
		SQLiteDatabase db=MSsqlite.getDb();
		// Deletes the stored row for the current id but leaves the in-memory userInfo unchanged.
		db.execSQL("delete from user_info_table where userId=? ", new String[]{userInfo.getUserId()+""});
		
	}
	/**
	 * 获取上次登陆用户id
	 * 
	 * @return
	 */
	public long getLastLoginUserId()
	{
		long lastUserId = -1;

		SQLiteDatabase db = MSsqlite.getDb();	    
	    // Sorting by time in descending order makes the first row the most recent login. -1 is
	    // returned when the table has no rows.
	    Cursor cursor = db.rawQuery("select userId from user_info_table order by time desc ", null);		    
	    if(cursor != null)
	    {
	    	if(cursor.moveToNext())
			{
	    		lastUserId = cursor.getLong(0);
			}
	    	cursor.close();
	    }
		return lastUserId;
	}

}
