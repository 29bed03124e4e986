/*
 * Picks the SMS service number for VIP activation from the three-digit prefix of the user's phone
 * number, and builds the message text. Both public methods pass the number through normalize
 * first, so spaces, dashes and a +86 or 0086 country code change neither the prefix match nor the
 * message.
 */
package com.obnolio.xiaoxuntong.bj.util;

/**
 * 短信开通 VIP：按用户手机号所属运营商选服务号，并生成短信内容。
 * 服务号是本项目的占位号码（与 SmsService 中的 1065000000 同一号段），不是真实的运营商业务号。
 */
public class PhoneUtil {
	/** 中国移动用户的服务号 */
	private static final String SMS_RECEIVER_CMCC = "1065000001";
	/** 中国联通用户的服务号 */
	private static final String SMS_RECEIVER_CUCC = "1065000002";
	/** 中国电信用户的服务号 */
	private static final String SMS_RECEIVER_CTCC = "1065000003";

	private static final String[] PREFIX_CUCC = { "130", "131", "132", "145", "155", "156", "166",
			"167", "171", "175", "176", "185", "186", "196" };
	private static final String[] PREFIX_CTCC = { "133", "149", "153", "162", "173", "174", "177",
			"180", "181", "189", "190", "191", "193", "199" };

	/**
	 * 按手机号所属运营商返回开通短信的服务号；无法判断时按中国移动处理
	 */
	public static String getSmsReceiver(String phoneNumber) {
		String number = normalize(phoneNumber);
		// The two prefix lists share no entry, so the check order does not change the result. A
		// number matching neither, including null input, gets SMS_RECEIVER_CMCC.
		if (startsWithAny(number, PREFIX_CUCC)) {
			return SMS_RECEIVER_CUCC;
		}
		if (startsWithAny(number, PREFIX_CTCC)) {
			return SMS_RECEIVER_CTCC;
		}
		return SMS_RECEIVER_CMCC;
	}

	/**
	 * 开通短信的内容："VIP#" + 企业代码 + "#" + 手机号
	 */
	public static String getSmsBody(String phoneNumber, String ecCode) {
		// For example, ecCode " 123 " and "186-0000-0000" give "VIP#123#18600000000"; a null
		// ecCode leaves the middle field empty.
		return "VIP#" + (ecCode == null ? "" : ecCode.trim()) + "#" + normalize(phoneNumber);
	}

	/** 去掉空格、"-" 和国家码 */
	private static String normalize(String phoneNumber) {
		if (phoneNumber == null) {
			return "";
		}
		String number = phoneNumber.replaceAll("[\\s-]", "");
		if (number.startsWith("+86")) {
			number = number.substring(3);
		} else if (number.startsWith("0086")) {
			number = number.substring(4);
		}
		return number;
	}

	private static boolean startsWithAny(String number, String[] prefixes) {
		for (String prefix : prefixes) {
			if (number.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
}
