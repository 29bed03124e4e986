package com.obnolio.xiaoxuntong.bj.forum;

/**
 * Mutable record for one forum as seen by one user: its ids and name, the last speaker and last
 * content, the background image URL and local file path, a role value, and a flag for a changed
 * background. Each constructor fills a different subset of fields, and the fields a constructor
 * leaves out keep Java defaults (0 or null). ForumListManager builds these objects from database
 * rows and writes them back.
 */
public class ForumInfo {

	private long	forumId;

	private String	forumName;

	private String	lastContent;

	private String	backgroundImage;

	private String	backgroundImageLocalPath;

	private int		role;

	private long	userId;

	private long	lastSpeaker;

	private String	lastSpeakerName;

	private String	lastSpeakerUrl;

	/**
	 * Not set by any constructor and not included in getObjectArray, so it lives only in memory.
	 */
	private boolean	isChangedBG	= false;

	/**
	 * Leaves userId, lastSpeaker and role at 0 and all other strings null.
	 */
	public ForumInfo(long forumId, String forumName) {
		super();
		this.forumId = forumId;
		this.forumName = forumName;
	}

	public ForumInfo(long forumId, String forumName, long lastSpeaker) {
		super();
		this.forumId = forumId;
		this.forumName = forumName;
		this.lastSpeaker = lastSpeaker;
	}

	public ForumInfo(long userId, long forumId, String forumName,
			long lastSpeaker, String lastSpeakerName, String lastSpeakerUrl,
			String lastContent, String backgroundImage, int role) {
		super();
		this.userId = userId;
		this.forumId = forumId;
		this.forumName = forumName;
		this.lastSpeaker = lastSpeaker;
		this.lastSpeakerName = lastSpeakerName;
		this.lastSpeakerUrl = lastSpeakerUrl;
		this.lastContent = lastContent;
		this.backgroundImage = backgroundImage;
		this.role = role;
	}
	
	/**
	 * Same as the nine-argument constructor, but it also sets the background's local path; this is
	 * the form that ForumListManager uses when loading rows.
	 */
	public ForumInfo(long userId, long forumId, String forumName,
			long lastSpeaker, String lastSpeakerName, String lastSpeakerUrl,
			String lastContent, String backgroundImage,String backgroundImageLocalPath, int role) {
		super();
		this.userId = userId;
		this.forumId = forumId;
		this.forumName = forumName;
		this.lastSpeaker = lastSpeaker;
		this.lastSpeakerName = lastSpeakerName;
		this.lastSpeakerUrl = lastSpeakerUrl;
		this.lastContent = lastContent;
		this.backgroundImage = backgroundImage;
		this.backgroundImageLocalPath = backgroundImageLocalPath;
		this.role = role;
	}

	public long getForumId() {
		return forumId;
	}

	public void setForumId(long forumId) {
		this.forumId = forumId;
	}

	public String getForumName() {
		return forumName;
	}

	public void setForumName(String forumName) {
		this.forumName = forumName;
	}

	public String getLastContent() {
		return lastContent;
	}

	public void setLastContent(String lastContent) {
		this.lastContent = lastContent;
	}

	public String getBackgroundImage() {
		return backgroundImage;
	}

	public void setBackgroundImage(String backgroundImage) {
		this.backgroundImage = backgroundImage;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	/**
	 * Builds a six-entry array in this order: userId, forumId, forumName, lastSpeaker,
	 * lastContent, role. Numbers become decimal strings through concatenation, while null strings
	 * stay null. The speaker name, speaker URL and both background fields are left out. The array
	 * is created as String[], so storing a non-String into the returned Object[] throws
	 * ArrayStoreException.
	 */
	public Object[] getObjectArray() {
		String[] objects = new String[] { userId + "", forumId + "",
				forumName, lastSpeaker + "", lastContent, role + "" };
		return objects;
	}

	public long getLastSpeaker() {
		return lastSpeaker;
	}

	/**
	 * Writes the same field as setLastSpeaker below; the two setters are interchangeable.
	 */
	public void setLastStranger(long lastSpeaker) {
		this.lastSpeaker = lastSpeaker;
	}

	public String getLastSpeakerName() {
		return lastSpeakerName;
	}

	public void setLastSpeakerName(String lastSpeakerName) {
		this.lastSpeakerName = lastSpeakerName;
	}

	public String getLastSpeakerUrl() {
		return lastSpeakerUrl;
	}

	public void setLastSpeakerUrl(String lastSpeakerUrl) {
		this.lastSpeakerUrl = lastSpeakerUrl;
	}

	public void setLastSpeaker(long lastSpeaker) {
		this.lastSpeaker = lastSpeaker;
	}

	public String getBackgroundImageLocalPath() {
		return backgroundImageLocalPath;
	}

	public void setBackgroundImageLocalPath(String backgroundImageLocalPath) {
		this.backgroundImageLocalPath = backgroundImageLocalPath;
	}

	public boolean isChangedBG() {
		return isChangedBG;
	}

	public void setChangedBG(boolean isChangedBG) {
		this.isChangedBG = isChangedBG;
	}

}
