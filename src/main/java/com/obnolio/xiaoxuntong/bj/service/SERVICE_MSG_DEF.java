/*
 * Shared int codes and Intent extra keys for messages sent between the service layer and its
 * receivers.
 */
package com.obnolio.xiaoxuntong.bj.service;

public interface SERVICE_MSG_DEF {
	static final int LOGIN_SUCCESS = 1;// 登录成功
	/**
	 * MediaDownloadThread broadcasts this under "msg", the same string as KEY_MSG.
	 */
	static final int DATA_CHANGE = 2; // 数据改变
	static final int SHOW_TOAST_MSG = 3; // 显示toast消息
	static final int SHOW_PROGRESS_DIALOG = 4;// 显示进度框
	static final int CANCEL_PROGRESS_DIALOG = 5;// 取消进度框
	static final int SETSTATE = 6;// 设置状态
	static final int USER_NOT_FOUND = 7; // 找不到用户
	static final int LOADING_CONTACT = 8; // 正在下载通讯录
	static final int KICK_OUT = 9;// 被踢
	static final int MESSAGE_PACK = 10;// 处理数据包
	static final int LOGIN_FAIL = 11;// 登录失败
	static final int NO_SD_CARD = 12;// 没有SD卡
	static final int LOGIN_OTHER_DEVICE = 13; // 账号在其它设备登录
	static final int RECHARGE_SUCCESS = 14; // 充值成功
	static final int SYN_CONTACT = 15;// 同步最新版本的通讯录
	static final int AUTO_CHECK_VERSION = 16;// 自动检查升级
	static final int SHOW_ADVERTISEMENT = 17; // 显示广告

	/**
	 * Extra names under which a message code and its data travel; the keys pair with the codes
	 * above, such as KEY_LOGIN_OTHER_DEVICE_TIME with LOGIN_OTHER_DEVICE.
	 */
	static final String KEY_MSG_ID = "msg_id";
	static final String KEY_MSG = "msg";
	static final String KEY_ERROR_INFO = "error_info";
	static final String KEY_LOAIDNG_TIP = "loading_tip";
	static final String KEY_INFO_TYPE = "info_type";
	static final String KEY_INFO = "info";
	static final String KEY_INFO_RES_ID = "info_res_id";
	static final String KEY_STATE_ID = "state_id";
	static final String KEY_LOGIN_OTHER_DEVICE_TIME = "login_other_device_time";
	static final String KEY_RECHARGE_EXPIRE_DATE = "recharge_expire_date";
	static final String KEY_AUTO_CHECK_VERSION = "auto_check_version";
	static final String KEY_PROCESS = "process";
	static final String KEY_PACK = "pack";
	static final String KEY_CANCELABLE = "bCancelable";
	static final String KEY_INDETERMINATE = "bIndeterminate";
	static final String KEY_ADVERTISEMENT_DATA = "advertisement_data";

}
