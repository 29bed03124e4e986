/*
 * Holds a cached speaker: id, display name, avatar URL, local avatar path and a type saying where
 * the data came from. Name and type can change later, for example when better data arrives.
 */
package com.obnolio.xiaoxuntong.bj.forum;

/***
 * 发言人缓存项（SpeakerManager）。
 * type 0 只知道id（名称暂用id），1 来自联系人，2 已存于 forum_speaker_table。
 */
public class Speaker {
	private long userId;
	private String name;
	private String avatarUrl;
	private String avatarPath;
	private int type;

	public Speaker(long userId, String name, String avatarUrl, String avatarPath, int type) {
		this.userId = userId;
		this.name = name;
		this.avatarUrl = avatarUrl;
		this.avatarPath = avatarPath;
		this.type = type;
	}

	public long getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public String getAvatarPath() {
		return avatarPath;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
