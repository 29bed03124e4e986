/*
 * Keeps per-user flags and a string of verification ids in one private SharedPreferences file,
 * reached through a single lazily created instance. Each key is a fixed prefix joined to a phone
 * number or user id, so each user gets separate entries. Every setter commits its own edit
 * straight away, and clear removes a user's verification ids and resets two flags for the current
 * user.
 */
package com.obnolio.xiaoxuntong.bj.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnolio.xiaoxuntong.bj.Engine;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;

public class PreferenceUtils {

	private SharedPreferences mPreferences;
	private static PreferenceUtils mInstance = null;

	public static final String MS_PREFERENCE = "ms_preference";
	public static final String MS_PRE_IS_CREDITS = "ms_is_credits_";
	public static final String MS_PRE_IS_SHOW_GUIDE_DIALOG = "ms_is_show_stuff_dialog_";
	public static final String MS_PRE_VERIFY_IDS = "ms_verify_ids";
	public static final String MS_PRE_IS_INPUT_USER_STUFF = "ms_is_input_user_stuff_";
	private PreferenceUtils() {
		// The preferences come from Engine's current activity, so the first getInstance call needs
		// that activity to be non-null.
		mPreferences = Engine.getInstance().getCurActivity()
				.getSharedPreferences(PreferenceUtils.MS_PREFERENCE,
						Context.MODE_PRIVATE);
	}

	public static PreferenceUtils getInstance() {
		// Double-checked creation: the second check, made under the class lock, keeps two threads
		// from each building an instance.
		if (mInstance == null) {
			synchronized (PreferenceUtils.class) {
				if (mInstance == null) {
					mInstance = new PreferenceUtils();
				}
			}
		}
		return mInstance;
	}

	public void setIsCredits(String mobile, boolean isCredits) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(PreferenceUtils.MS_PRE_IS_CREDITS + mobile,
				isCredits);
		editor.commit();
	}

	/**
	 * A mobile number with no stored value counts as true.
	 */
	public boolean getIsCredits(String mobile) {
		return mPreferences.getBoolean(
				PreferenceUtils.MS_PRE_IS_CREDITS + mobile, true);
	}

	public void setVerifyIds(String contactIdsStr, long userId) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(PreferenceUtils.MS_PRE_VERIFY_IDS + String.valueOf(userId), contactIdsStr);
		editor.commit();
	}

	public String getVerifyIds(long userId) {
		return mPreferences.getString(PreferenceUtils.MS_PRE_VERIFY_IDS + String.valueOf(userId), null);
	}

	public void delVerifyId(long userId, long contactId) {
		String str = getVerifyIds(userId);
		if (str != null) {
			// Entries have the form ",id*", so ",12*,34*" with contactId 34 becomes ",12*". The
			// indexOf test is a plain substring match, so id 3 passes it for ",34*"; replace then
			// finds nothing, and the unchanged string is saved again.
			if (str.indexOf(String.valueOf(contactId)) >= 0) {
				str = str.replace("," + contactId + "*", "");
				setVerifyIds(str, userId);
			}
		}
	}

	public void clear(long userId) {
		SharedPreferences.Editor editor = mPreferences.edit();
		// Putting a null string removes the key. The input-stuff flag is committed on its own
		// before this editor commits.
		editor.putString(PreferenceUtils.MS_PRE_VERIFY_IDS + String.valueOf(userId), null);
		// The two flags reset here belong to the current user from UserManager, which need not be
		// the same as userId.
		String user = UserManager.getInstance().getUserInfo().getPhoneNumber();
		PreferenceUtils.getInstance().setIsInputUserStuff(user, false);
		String key = PreferenceUtils.MS_PRE_IS_SHOW_GUIDE_DIALOG + user;
		editor.putBoolean(key, false);
		editor.commit();
	}
	
	public void setIsInputUserStuff(String number, boolean b) {
		SharedPreferences.Editor editor = mPreferences.edit();
		String key = MS_PRE_IS_INPUT_USER_STUFF + number;
		editor.putBoolean(key, b);
		editor.commit();
	}
}
