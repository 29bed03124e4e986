package com.obnolio.xiaoxuntong.bj.forum;

/**
 * Shared forum constants: list-item positions, paging and upload limits, the show or close state
 * of content and comment footers, loading status, speaker kind and how the personal page was
 * entered.
 */
public class FORUM_DEF {
	/**
	 * The position values are FIRST 0, NORMAL 1, LAST 2 and SINGLE 3; SINGLE is for a list that
	 * holds only one item, which is both first and last.
	 */
	public final static int	FORUM_LIST_ITEM_NORMAL		= 1;

	public final static int	FORUM_LIST_ITEM_FIRST		= 0;

	public final static int	FORUM_LIST_ITEM_LAST		= 2;

	public final static int	FORUM_LIST_ITEM_SINGLE		= 3;

	/**
	 * A topic page holds 10 items, so the third page starts at offset 20.
	 */
	public final static int	TOPIC_PAGE_SIZE				= 10;

	/**
	 * The message codes are 0 and 2; 1 is not defined here.
	 */
	public final static int	MSG_REFRESH_COMPLETE		= 0;

	public final static int	MSG_PAGE_LOADING			= 2;

	/**
	 * A publish holds at most 9 images.
	 */
	public final static int	FORUM_PUBLISH_MAX_IMAGE_COUNT	= 9;

	public final static int	IMAGE_UPLOAD_DIMENS			= 720;

	public final static int	FORUM_CONTENT_SHOW_STATUS_OPEN	= 1;

	public final static int	FORUM_CONTENT_SHOW_STATUS_CLOSE	= 0;

	public final static int	FORUM_COMMENT_FOOTER_SHOW_STATUS_OPEN	= 1;

	public final static int	FORUM_COMMENT_FOOTER_SHOW_STATUS_CLOSE	= 0;

	public final static int	FORUM_COMMENT_FOOTER_SHOW_STATUS_REPLY	= 2;

	/**
	 * By default 6 comments are shown.
	 */
	public final static int	FORUM_COMMENT_DEFAULT_SHOW_CNT		= 6;

	/**
	 * Load status runs from 0 (nothing) through refreshing, getting more, refresh finished and
	 * get-more finished, up to 5 (error).
	 */
	public final static int	FORUM_RES_STATUS_NOTHING	= 0;

	public final static int	FORUM_RES_STATUS_REFRESHING	= 1;

	public final static int	FORUM_RES_STATUS_GETTING_MORE	= 2;

	public final static int	FORUM_RES_STATUS_REFRESH_FINISHED	= 3;

	public final static int	FORUM_RES_STATUS_GET_MORE_FINISHED	= 4;

	public final static int	FORUM_RES_STATUS_ERROR		= 5;

	public final static int	FORUM_SPEAKER_TYPE_NO_LOCAL	= 0;

	public final static int	FORUM_SPEAKER_TYPE_CONTACT	= 1;

	public final static int	FORUM_SPEAKER_TYPE_SPEAKER	= 2;

	public final static int	ENTER_PERSONAL_TYPE_DEFAULT	= 0;

	public final static int	ENTER_PERSONAL_TYPE_SETTING	= 1;

	public final static int	ENTER_PERSONAL_TYPE_CONTACT	= 2;

	public final static int	FORUM_NOTICE_COMMENT_TYPE_UNREAD	= 0;

	public final static int	FORUM_NOTICE_COMMENT_TYPE_READ	= 1;

	public final static int	FORUM_NOTICE_COMMENT_TOPIC_CONTENT_TYPE_TEXT	= 0;

	public final static int	FORUM_NOTICE_COMMENT_TOPIC_CONTENT_TYPE_IMAGE	= 1;

}
