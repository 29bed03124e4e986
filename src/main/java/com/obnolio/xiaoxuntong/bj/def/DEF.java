/*
 * Shared constants: preference keys, date patterns in java.text.SimpleDateFormat letter syntax,
 * request codes for activity results, and the two protocol response outcomes.
 */
package com.obnolio.xiaoxuntong.bj.def;

public class DEF {
	public final static String PREFERENCE_KICK_OUT = "_kick_out";
	public final static String PREFERENCE_SHOW_KICK_DIALOG = "show_kick_dialog";
	public final static String PREFERENCE_LOADING_INTERCEPTED = "_loading_intercepted";
	
	public final static String YYYYMMDD = "yyyy-MM-dd";
	public final static String YYYYMMDDHHMMSS = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Same fields as YYYYMMDDHHMMSS but with every separator removed, so the formatted text is
	 * digits only and can go into a file name.
	 */
	public final static String YYYYMMDDHHMMSS_FILE = "yyyyMMddHHmmss";
	public final static String CREDITS_KEY = "YOUR_CREDITS_KEY";
	public final static String CREDITS_IV = "YOUR_CREDITS_IV";
	public final static String CREDITS_API_APP_SECRET_KEY = "YOUR_CREDITS_API_APP_SECRET_KEY";
	
	/**
	 * The two request codes differ (200 and 100), so a single result handler can tell an album
	 * pick from a camera capture.
	 */
	public final static int PHONE_ALBUM_REQUEST_CODE = 200;
	public final static int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	
	/**
	 * Success is 0 and failure is 1.
	 */
	public static final int PROTOCOL_RESPONSE_TYPE_SUCCESS = 0;
	public static final int PROTOCOL_RESPONSE_TYPE_FAILED = 1;
}
