/*
 * App-wide constants: folder names for audio, pictures, avatars, forum images and cache, the
 * gateway host and port, image save settings, client area labels, and the two version-type codes
 * that Microschool hands to the engine to pick the teacher or parent build.
 */
package com.obnolio.xiaoxuntong.bj;

public interface Conf {

	public static final String APP_NAME = "Xiaoxuntong";

	public static final String key="CHANGEME";
	
	public static final String COM_NAME = "Examplecorp";

	public static final String PROVINCE_NAME = "Bejing";

	public static final String AUDIO_FILE = "audio";

	public static final String PIC_FILE = "pic";

	public static final String AVATAR_FILE = "avatar";
	
	public static final String FORUM_PIC = "forum";

	public static final String CACHE = "cache";

	public static final int VERSION_FAMILY = 2;

	public static final int VERSION_TEACHER = 1;

	public static final int VERSION_TYPE_PARENT = 33619969;

	/**
	 * Microschool sets this teacher code first in onCreate and replaces it with
	 * VERSION_TYPE_PARENT only when the activity metadata "version" is "parent".
	 */
	public static final int VERSION_TYPE_TEACHER = android.R.attr.label;

	public static final String GATEWAY_SERVER_IP = "school.example";

	public static final int GATEWAY_SERVER_PORT = 36330;

	public static final boolean CLEAR_CACHE_LOGOUT = false;// true表示退出家校通后清除所有缓存数据
	
	public static final int IMAGE_QUALITY = 90;
	
	public static final boolean IMAGE_FORCE_SAVEAS_WEBP = true;
	
	public static final String CLIENT_AREA_YN = "yunnan";
	
	public static final String CLIENT_AREA_BJ = "beijing";
	
	public static final int MAX_TOP_TOPIC_NUM = 3;//首页话题栏最多显示置顶话题数
}
