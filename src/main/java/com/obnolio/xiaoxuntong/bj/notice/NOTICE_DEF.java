/*
 * Shared integer constants for the notice screens: a cap on images per published notice, message
 * codes for screen events, and codes for the state of a list load.
 */
package com.obnolio.xiaoxuntong.bj.notice;

public class NOTICE_DEF {
	public final static int NOTICE_PUBLISH_MAX_IMAGE_COUNT = 9;
	public final static int MSG_REFRESH_COMPLETE = 0 ;
	public final static int MSG_PAGE_LOADING = 2 ;
	public final static int CONTACT_LOAD_COMPLETE = 3 ;
	
	public final static int NOTICE_RES_STATUS_NOTHING = 0 ;
	public final static int NOTICE_RES_STATUS_REFRESHING = 1 ;
	public final static int NOTICE_RES_STATUS_GETTING_MORE = 2 ;
	public final static int NOTICE_RES_STATUS_REFRESH_FINISHED = 3;
	public final static int NOTICE_RES_STATUS_GET_MORE_FINISHED = 4;
	public final static int NOTICE_RES_STATUS_ERROR = 5 ;

}
