package com.obnolio.xiaoxuntong.bj.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.service.MediaDownloadThread;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 常用工具：日期、文件目录、头像下载、拼音、网络状态等
 */
public class Util {
	private static final String TAG = "Util";

	/** 应用在外部存储上的目录名 */
	private static final String APP_DIR_NAME = "Microschool";

	/** 保存到本地的媒体文件名后追加的字符，ImageTool.save2 写出的文件也是这种形式 */
	private static final String FILE_NAME_SUFFIX = "_";

	private static HanyuPinyinOutputFormat pinyinFormat;

	// ---------------------------------------------------------------- 日期

	/**
	 * 日期转字符串
	 * @param date 日期
	 * @param pattern SimpleDateFormat 的格式，如 "yyyy-MM-dd HH:mm:ss"
	 * @return 格式化后的字符串，date 为 null 时返回 ""
	 */
	public static String DateToString(Date date, String pattern) {
		if (date == null || pattern == null) {
			return "";
		}
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/**
	 * 字符串转日期
	 * @param str 日期字符串
	 * @param pattern SimpleDateFormat 的格式
	 * @return 解析失败或参数为空时返回 null
	 */
	public static Date StringToDate(String str, String pattern) {
		if (str == null || str.length() == 0 || pattern == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(pattern, Locale.getDefault()).parse(str);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * 年月日转 "yyyy-MM-dd"
	 * @param year 年
	 * @param month 月，1～12
	 * @param day 日
	 */
	public static String formatDate(int year, int month, int day) {
		return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
	}

	/**
	 * 月日转 "MM-dd"（只有月日的生日）
	 * @param month 月，1～12
	 * @param day 日
	 */
	public static String formatDate_MMdd(int month, int day) {
		return String.format(Locale.US, "%02d-%02d", month, day);
	}

	/**
	 * 话题日期：同一年返回 "M月 dd"，不同年返回 "yyyy M月 dd"，各部分以空格分隔
	 */
	public static String friendly_MMDD(Date date) {
		if (date == null) {
			return "";
		}
		Calendar cal = Calendar.getInstance();
		int curYear = cal.get(Calendar.YEAR);
		cal.setTime(date);
		int year = cal.get(Calendar.YEAR);
		String mmdd = (cal.get(Calendar.MONTH) + 1) + "月 "
				+ String.format(Locale.US, "%02d", cal.get(Calendar.DAY_OF_MONTH));
		if (year == curYear) {
			return mmdd;
		}
		return year + " " + mmdd;
	}

	/**
	 * 充值卡时长单位的名称
	 * @param unit 1 天，2 月，3 年
	 */
	public static String getDateUnitName(byte unit) {
		switch (unit) {
		case 1:
			return "天";
		case 2:
			return "月";
		case 3:
			return "年";
		default:
			return "";
		}
	}

	// ---------------------------------------------------------------- 文件、目录

	/**
	 * 外部存储是否可用
	 */
	public static boolean checkSDExists() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 应用目录（外部存储上），以分隔符结尾
	 */
	public static String getAppDir() {
		return Environment.getExternalStorageDirectory().getPath() + File.separator
				+ APP_DIR_NAME + File.separator;
	}

	/**
	 * 创建目录（含上级目录）
	 * @return 目录存在时返回 true
	 */
	public static boolean openDir(String dir) {
		if (dir == null) {
			return false;
		}
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.isDirectory();
	}

	/**
	 * 外部存储的可用字节数
	 */
	public static long getAvailaleSize() {
		if (!checkSDExists()) {
			return 0;
		}
		return Environment.getExternalStorageDirectory().getUsableSpace();
	}

	/**
	 * 取路径或 URL 的最后一段作为文件名（去掉 "?" 之后的参数）
	 * @return url 为 null 时返回 ""
	 */
	public static String formatName(String url) {
		if (url == null) {
			return "";
		}
		String name = url;
		int query = name.indexOf('?');
		if (query >= 0) {
			name = name.substring(0, query);
		}
		return name.substring(name.lastIndexOf('/') + 1);
	}

	/**
	 * 规范保存的媒体文件路径：文件以 "名字_" 的形式保存（见 ImageTool.save2）。
	 * 已以 "_" 结尾的路径原样返回；否则 "_" 形式的文件存在或原文件不存在时返回 "_" 形式，
	 * 只有原文件存在（旧的保存方式）时才返回原路径。
	 */
	public static String changeFileName(String path) {
		if (path == null || path.length() == 0 || path.endsWith(FILE_NAME_SUFFIX)) {
			return path;
		}
		String newPath = path + FILE_NAME_SUFFIX;
		if (!new File(newPath).exists() && new File(path).exists()) {
			return path;
		}
		return newPath;
	}

	/**
	 * 聊天图片 URL 对应的本地文件：用户 pic 目录 + URL 的文件名
	 */
	public static String buildPicAddress(String url) {
		return UserManager.getInstance().getPicDir() + formatName(url);
	}

	/**
	 * 语音 URL 对应的本地文件：用户 audio 目录 + URL 的文件名
	 */
	public static String buildAudioAddress(String url) {
		return UserManager.getInstance().getAudioDir() + formatName(url);
	}

	/**
	 * 头像 URL（或文件名）对应的本地文件：用户 avatar 目录 + 文件名
	 */
	public static String buildAvatarAdresses(String url) {
		return UserManager.getInstance().getAvatarDir() + formatName(url);
	}

	/**
	 * 待上传图片的本地文件：用户 forum/upload 目录 + 文件名
	 */
	public static String buildUploadAdresses(String fileName) {
		return UserManager.getInstance().getMyselfForumUploadDir() + File.separator
				+ formatName(fileName);
	}

	// ---------------------------------------------------------------- 头像

	/**
	 * 头像 URL 的形式为 "中图URL#大图URL"，或只有一个 URL（中图、大图相同）。
	 * @param isMid true 取中图，false 取大图
	 * @return 对应的 URL；url 为空时原样返回
	 */
	public static String getParsedAvatarUrl(boolean isMid, String url) {
		if (url == null) {
			return null;
		}
		int index = url.indexOf('#');
		if (index < 0) {
			return url;
		}
		return isMid ? url.substring(0, index) : url.substring(index + 1);
	}

	/**
	 * 下载头像（加密保存）
	 * @param url 下载地址
	 * @param fileName 本地保存路径
	 */
	public static void downloadNewAvatar(String url, String fileName) {
		downloadNewAvatar(url, fileName, true);
	}

	/**
	 * 下载文件
	 * @param url 下载地址
	 * @param fileName 本地保存路径
	 * @param isEncode 是否在文件头加入加密标识（图片为 true，语音为 false）
	 */
	public static void downloadNewAvatar(String url, String fileName, boolean isEncode) {
		downloadNewAvatar(url, fileName, null, null, isEncode);
	}

	/**
	 * 在新线程中下载文件，完成后回调 listener（listener 与 context 都不为空时还会广播 DATA_CHANGE）
	 */
	public static void downloadNewAvatar(String url, String fileName,
			MediaDownloadThread.DownloadFinishListener listener, Context context,
			boolean isEncode) {
		if (url == null || url.length() == 0 || fileName == null || fileName.length() == 0) {
			return;
		}
		AppLogger.i(TAG, "downloadNewAvatar " + url + " -> " + fileName);
		new MediaDownloadThread(fileName, url, context, listener, isEncode).start();
	}

	// ---------------------------------------------------------------- 拼音

	/**
	 * 汉字转拼音（小写、不带声调，ü 写作 v），如 "张三" -> "zhangsan"；
	 * 多音字取第一个读音，非汉字的英文字母转小写，其它字符原样保留。
	 * @return str 为 null 时返回 ""
	 */
	public static String cn2Spell(String str) {
		if (str == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			String[] spells = null;
			if (c > 0x7F) {
				try {
					spells = PinyinHelper.toHanyuPinyinStringArray(c, getPinyinFormat());
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
			}
			if (spells != null && spells.length > 0) {
				sb.append(spells[0]);
			} else {
				sb.append(Character.toLowerCase(c));
			}
		}
		return sb.toString();
	}

	private static synchronized HanyuPinyinOutputFormat getPinyinFormat() {
		if (pinyinFormat == null) {
			pinyinFormat = new HanyuPinyinOutputFormat();
			pinyinFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
			pinyinFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
			pinyinFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
		}
		return pinyinFormat;
	}

	// ---------------------------------------------------------------- 其它

	/**
	 * 应用的版本名（versionName）
	 */
	public static String getVerName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			return info.versionName == null ? "" : info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 是否有可用的网络连接
	 */
	public static boolean isOpenNetwork(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
