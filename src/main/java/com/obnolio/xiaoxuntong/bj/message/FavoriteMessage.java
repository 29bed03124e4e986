/*
 * Holds one favorited message for display: its id, the sending contact, content type and text,
 * audio length, time, and local and remote picture paths. Most members are plain getters and
 * setters. Two getters compute their result. The avatar URL comes from the live contact lookup
 * first and the stored value second. The time is formatted as a localized month and day, with the
 * year added only for earlier years.
 */
package com.obnolio.xiaoxuntong.bj.message;

import android.content.Context;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.Contact;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;

import java.util.Calendar;
import java.util.Date;

public class FavoriteMessage {
	long favoriteMsgId;
	long favoriteMsgContactId;
	String favoriteMsgContactAvatarUrl;
	byte favoriteMsgUserIdentity;
	String favoriteMsgContactAlas;
	short favoriteMsgContentType;
	String favoriteMsgContent;
	int favoriteMsgAudioLen;
	Date favoriteMsgTime;
	
	String mPicPrivewAddr;
	String mPicAddr;
	String mPicPrivewUrl;
	String mPicUrl;
	public int audioState;
	
	/**
	 * Picture paths start as empty strings, while the avatar URL starts as null. audioState starts
	 * as MSMessage.MSG_AUDIO_READED, not unread.
	 */
	public FavoriteMessage(long favoriteId) {
		favoriteMsgId = favoriteId;
		favoriteMsgContactAvatarUrl = null;
		mPicPrivewAddr = "";
		mPicAddr = "";
		mPicPrivewUrl = "";
		mPicUrl ="";
		audioState = MSMessage.MSG_AUDIO_READED;
	}

	public int getFavoriteMsgAudioLen() {
		return favoriteMsgAudioLen;
	}

	public void setFavoriteMsgAudioLen(int favoriteMsgAudioLen) {
		this.favoriteMsgAudioLen = favoriteMsgAudioLen;
	}

	public long getFavoriteMsgId() {
		return favoriteMsgId;
	}

	public long getFavoriteMsgContactId() {
		return favoriteMsgContactId;
	}
	
	public byte getFavoriteMsgUserIdentity() {
		return favoriteMsgUserIdentity;
	}

	public void setFavoriteMsgUserIdentity(byte favoriteMsgUserIdentity) {
		this.favoriteMsgUserIdentity = favoriteMsgUserIdentity;
	}

	public void setFavoriteMsgContactId(long favoriteMsgContactId) {
		this.favoriteMsgContactId = favoriteMsgContactId;
	}

	/**
	 * Looks the contact up in MSContact on every call. A contact found there always wins, so the
	 * stored URL is only returned when the lookup gives null. It can itself be null if the setter
	 * never ran.
	 */
	public String getFavoriteMsgContactAvatarUrl() {
		Contact contact = MSContact.getContact().getAContact(favoriteMsgContactId);
		if (contact != null) {
			return contact.getAvatarAdressURL();	
		} else {
			return favoriteMsgContactAvatarUrl;	
		}
	}

	public void setFavoriteMsgContactAvatarUrl(String pFavoriteMsgContactAvatarUrl) {
		// A null argument is stored as "", but the constructor's null stays until this setter is
		// called.
		favoriteMsgContactAvatarUrl = (pFavoriteMsgContactAvatarUrl==null)?"":pFavoriteMsgContactAvatarUrl;
	}

	public String getFavoriteMsgContactAlas() {
		return favoriteMsgContactAlas;
	}

	public void setFavoriteMsgContactAlas(String favoriteMsgContactAlas) {
		this.favoriteMsgContactAlas = favoriteMsgContactAlas;
	}

	public short getFavoriteMsgContentType() {
		return favoriteMsgContentType;
	}

	public void setFavoriteMsgContentType(short favoriteMsgContentType) {
		this.favoriteMsgContentType = favoriteMsgContentType;
	}

	public String getFavoriteMsgContent() {
		return favoriteMsgContent;
	}

	public void setFavoriteMsgContent(String favoriteMsgContent) {
		this.favoriteMsgContent = favoriteMsgContent;
	}

	public Date getFavoriteMsgTime() {
		return favoriteMsgTime;
	}
	
	/**
	 * favoriteMsgTime must be set first, because it is loaded into a Calendar and compared with
	 * the current time. Example: a message from a previous year, month index 2, day 5 gives the
	 * year, the year text, then "3" plus the month text, then "5" plus the day text.
	 */
	public String getFavoriteMsgStrTime(Context c) {
		String time = "";
		
		   Date date = new Date(System.currentTimeMillis());
		   Calendar nowDate = Calendar.getInstance();
		   nowDate.setTime(date);
		   Calendar msDate = Calendar.getInstance();
		   msDate.setTime(favoriteMsgTime);
		   
		   // Only a strictly earlier year adds the year prefix. A same-year or later-year time
		   // shows month and day only.
		   if (nowDate.get(Calendar.YEAR) > msDate.get(Calendar.YEAR)) {
			   time += msDate.get(Calendar.YEAR) + (c.getText(R.string.year).toString());
		   }
		   
		   // Calendar.MONTH is zero-based, hence the +1.
		   time += (1+msDate.get(Calendar.MONTH)) + (c.getText(R.string.month).toString()) + msDate.get(Calendar.DAY_OF_MONTH) + (c.getText(R.string.day).toString());
		return time;
	}

	public void setFavoriteMsgTime(Date favoriteMsgTime) {
		this.favoriteMsgTime = favoriteMsgTime;
	}

	public String getmPicPrivewAddr() {
		return mPicPrivewAddr;
	}

	public void setmPicPrivewAddr(String mPicPrivewAddr) {
		this.mPicPrivewAddr = mPicPrivewAddr;
	}

	public String getmPicAddr() {
		return mPicAddr;
	}

	public void setmPicAddr(String mPicAddr) {
		this.mPicAddr = mPicAddr;
	}

	public String getmPicPrivewUrl() {
		return mPicPrivewUrl;
	}

	public void setmPicPrivewUrl(String mPicPrivewUrl) {
		this.mPicPrivewUrl = mPicPrivewUrl;
	}

	public String getmPicUrl() {
		return mPicUrl;
	}

	public void setmPicUrl(String mPicUrl) {
		this.mPicUrl = mPicUrl;
	}
	
}
