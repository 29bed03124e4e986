/*
 * Shared integer constants: login values, the 1/0 checked states of the settings checkboxes, the
 * font size positions 0 to 2 that GeneralInfo.setFontSize matches, and image size limits.
 */
package com.obnolio.xiaoxuntong.bj.setting;

public interface SETTING_DEF {
	/**
	 * 有用户登录
	 */
	int NEED_LOGIN = 1;
	/**
	 * 无用户登录
	 */
	int NOT_NEED_LOGIN = 0;
	/**
	 * 消息免打扰选框被选中
	 */
	int FILTER_MSG_FLAG_CHECK = 1;
	/**
	 * 消息免打扰选框未被选中
	 */
	int FILTER_MSG_FLAG_UNCHECK = 0;
	/**
	 *  按每天提示选框被选中
	 */
	int ALL_DAY_REMIND_FLAG_CHECK = 1;
	/**
	 * 按每天提示选框未被选中
	 */
	int ALL_DAY_REMIND_FLAG_UNCHECK = 0;
	
	/**
	 * 加我时需要验证选框被选中
	 */
	int ADD_ME_FLAG_CHECK = 1;
	/**
	 * 加我时需要验证选框未被选中
	 */
	int ADD_ME_FLAG_UNCHECK = 0;
	/**
	 * 允许通过手机搜索选框被选中
	 */
	int SEARCH_BY_PHONE_FLAG_CHECK = 1;
	/**
	 * 允许通过手机搜索选框未被选中
	 */
	int SEARCH_BY_PHONE_FLAG_UNCHECK = 0;
	/**
	 * 允许对方看我的空间选框被选中
	 */
	int LOOK_ME_FLAG_CHECK = 1;
	/**
	 * 允许对方看我的空间选框未被选中
	 */
	int LOOK_ME_FLAG_UNCHECK = 0;
	/**
	 * 字体大小：小
	 */
	int FONT_SIZE_SMALL = 0;
	/**
	 * 字体大小：中
	 */
	int FONT_SIZE_MIDDLE = 1;
	/**
	 * 字体大小：大
	 */
	int FONT_SIZE_BIG = 2;
	/**
	 * 图片缓存时，图片最大宽度（与高度类似）
	 */
	int AVATAR_MAX_WIDTH = 480;
	
	int AVATAR_MAX_WIDTH_PX = 768;
	/**
	 * 照相预览照片裁剪时，图片解码的二进制数据的最大边长
	 */
	int IMAGE_DEFAULT_DECODE_DIMEN = 1024;

}
