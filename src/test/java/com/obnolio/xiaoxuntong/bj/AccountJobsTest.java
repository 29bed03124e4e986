/*
 * Runs the account flows end to end against the local school server and checks three views of each
 * result. The first is the engine's current state; the second is what AccountProbe reports from
 * the server side (online status, password, phone, SMS codes, session port). The third is the
 * app's own stored data: UserManager's needLogin flag, shared preferences and cached contact rows.
 * Most tests wait for state numbers in a fixed order, so a change in the screen flow shows up as a
 * timeout that names the awaited state.
 */
package com.obnolio.xiaoxuntong.bj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import server.AccountProbe;

/** 启动与账号: 登录、未登录找回密码、修改密码、换手机号、退出、清缓存退出、被踢下线、中断通讯录下载 */
public class AccountJobsTest extends AppTestBase {
	// ---------- 共用 ----------

	/** 逐个运行主线程的任务, 直到 cond 成立 (看得到一闪而过的状态) */
	private void stepUntil(String what, Callable<Boolean> cond) throws Exception {
		// Unlike waitFor, which runs 100 ms of looper time at once, this runs one main-thread task
		// per step, so a state that lasts only a few tasks, such as 17 on its way to 3, is still
		// seen.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 60000;
		while (!cond.call()) {
			// Limit of 60 s of real time; the message names the state reached so far.
			assertTrue("timed out waiting for " + what + " (state " + engine.getCurState() + ")",
					System.currentTimeMillis() < end);
			if (!looper.isIdle()) {
				looper.runOneTask();
			} else {
				// Nothing is due on the looper yet, so a short real sleep gives other threads time
				// to post work.
				Thread.sleep(5);
			}
		}
	}

	private void waitOffline() throws Exception {
		waitFor("user offline at the server", () -> !AccountProbe.online(TEACHER_ID));
	}

	/** 设置中"我的账号" (state 30; 那一行没有监听器, 直接设状态) */
	private void openMyAccount() throws Exception {
		login(TEACHER, PWD);
		engine.setState(30);
		waitForState(30);
	}

	/** 我的账号 → 修改密码 (35): 填写原密码、新密码和确认, 提交 */
	private void changePassword(String pwd, String confirm) throws Exception {
		openMyAccount();
		shown(R.id.change_pwd_rl).performClick();
		waitForState(35);
		type(R.id.old_password_et, PWD);
		type(R.id.new_password_et, pwd);
		type(R.id.confirm_password_et, confirm);
		shown(R.id.right_btn).performClick();
	}

	private int needLogin() {
		// The tests expect 1 after every path that ends the session: password change, phone
		// change, logout, clear-cache logout and kick-out.
		return UserManager.getInstance().getUserInfo().getNeedLogin();
	}

	// ---------- 登录页 ----------

	@Test
	public void loginWithPhoneAndPassword() throws Exception {
		toLoginScreen();
		typeLogin(TEACHER, "wrong1");
		waitForToast("密码错误");
		// A wrong password keeps the login screen (state 1), and the server never marks the
		// account online.
		assertEquals(1, engine.getCurState());
		assertFalse(AccountProbe.online(TEACHER_ID));

		typeLogin(TEACHER, PWD);
		// stepUntil rather than waitForState, so the brief loading state 17 is caught before the
		// app moves on to 3.
		stepUntil("loading screen", () -> engine.getCurState() == 17);
		waitForState(3);
		waitFor("contacts", () -> texts().contains("三年级二班"));
		assertTrue(AccountProbe.online(TEACHER_ID));

		// 再次启动: 用保存的账号登录, 不经过登录页
		restartApp();
		// Collects the state seen at each check; since waitFor checks between 100 ms idles, only
		// the states present at those moments are recorded.
		final Set<Integer> seen = new HashSet<Integer>();
		waitFor("contacts after restart", () -> {
			seen.add(engine.getCurState());
			return engine.getCurState() == 3 && texts().contains("三年级二班");
		});
		// 64 and 1 are the states toLoginScreen passes through, so seeing either means the saved
		// account was not used.
		assertFalse("login screen shown on restart: " + seen, seen.contains(1) || seen.contains(64));
		assertTrue(AccountProbe.online(TEACHER_ID));
	}

	@Test
	public void login_emptyPhone() throws Exception {
		toLoginScreen();
		typeLogin("", PWD);
		// An empty phone number is rejected locally with an immediate toast, so no waiting is
		// needed.
		assertEquals(activity.getString(R.string.login_error_1), ShadowToast.getTextOfLatestToast());
		assertEquals(1, engine.getCurState());
	}

	@Test
	public void forgotPassword() throws Exception {
		toLoginScreen();
		type(R.id.phone_number_edit_text, TEACHER);
		shown(R.id.forget_pwd).performClick();
		waitForState(36);
		// The phone number typed on the login screen is carried over to the retrieval screen.
		assertEquals(TEACHER, text(R.id.phone_number_et));
		// The SMS request needs the gateway connection, so the test waits for it before pressing
		// confirm.
		waitFor("gateway connection", () -> engine.getNetClientState());
		shown(R.id.confirm_btn).performClick();
		waitForState(37);
		// The code is read from the server side, as if the user had received the SMS.
		type(R.id.code_et, waitForValue("SMS code", () -> AccountProbe.pwdBackCode(TEACHER)));
		shown(R.id.right_btn).performClick();
		waitForState(38);
		type(R.id.new_password_et, "xyz789");
		type(R.id.confirm_password_et, "xyz789");
		shown(R.id.confirm_btn).performClick();
		waitForState(1);
		// After the reset the app returns to login, the server holds the new password, and logging
		// in with that password then works.
		assertEquals("xyz789", AccountProbe.password(TEACHER));

		typeLogin(TEACHER, "xyz789");
		waitForState(3);
		assertTrue(AccountProbe.online(TEACHER_ID));
	}

	@Test
	public void cancelContactDownload() throws Exception {
		toLoginScreen();
		typeLogin(TEACHER, PWD);
		stepUntil("loading screen", () -> engine.getCurState() == 17);
		activity.onBackPressed();
		waitForState(1);
		// Pressing back on the loading screen stores a per-user "interrupted" flag in preferences.
		assertTrue(activity.getSharedPreferences("loading_intercepted_Preferences", 0)
				.getBoolean(TEACHER_ID + "_loading_intercepted", false));
		waitOffline();
		// Runs 6 s of looper time to show that nothing later moves the app off the login screen.
		ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(1, engine.getCurState());

		// 再登录时重新下载通讯录
		typeLogin(TEACHER, PWD);
		stepUntil("loading screen again", () -> engine.getCurState() == 17);
		waitForState(3);
		// The default here is true, so the test passes only if the key exists and the completed
		// download set it to false.
		assertFalse(activity.getSharedPreferences("loading_intercepted_Preferences", 0)
				.getBoolean(TEACHER_ID + "_loading_intercepted", true));
	}

	// ---------- 设置 ----------

	@Test
	public void changePasswordWhileLoggedIn() throws Exception {
		changePassword("new456", "new456");
		waitForState(1);
		assertEquals("new456", AccountProbe.password(TEACHER));
		// needLogin 1 means the stored user has to log in again.
		assertEquals(1, needLogin());
		waitOffline();
	}

	@Test
	public void changePassword_mismatch() throws Exception {
		changePassword("new456", "new457");
		assertEquals(activity.getString(R.string.check_new_pwd_and_confirm_error), ShadowToast.getTextOfLatestToast());
		// The mismatch is caught in the app: the screen stays at 35 and the server password is
		// unchanged.
		assertEquals(35, engine.getCurState());
		assertEquals(PWD, AccountProbe.password(TEACHER));
	}

	@Test
	public void changePhone() throws Exception {
		openMyAccount();
		shown(R.id.change_mobile_rl).performClick();
		waitForState(31);
		type(R.id.old_password_et, PWD);
		shown(R.id.confirm_btn).performClick();
		waitForState(32);
		type(R.id.phone_number_et, "13800000009");
		shown(R.id.confirm_btn).performClick();
		waitForState(33);
		type(R.id.code_et, waitForValue("SMS code", () -> AccountProbe.phoneCode(TEACHER_ID)));
		shown(R.id.right_btn).performClick();
		waitForState(1);
		// The new number must be stored both at the server and in the app's user info.
		assertEquals("13800000009", AccountProbe.phone(TEACHER_ID));
		assertEquals("13800000009", UserManager.getInstance().getUserInfo().getPhoneNumber());
		assertEquals(1, needLogin());
	}

	@Test
	public void logout() throws Exception {
		openSettings();
		shown(R.id.setting_exit_btn).performClick();
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		waitForState(1);
		assertEquals(1, needLogin());
		waitOffline();
	}

	@Test
	public void clearCacheAndLogout() throws Exception {
		openSettings();
		// Checks that contacts are cached first, so the 0 after the clear shows a real change.
		assertTrue(contactRows() > 0);
		shown(R.id.setting_general_btn).performClick();
		waitForState(29);
		shown(R.id.clear_cache_logout_rl).performClick();
		dialogButton(DialogInterface.BUTTON_NEGATIVE); // "确定"在 negative 位置
		waitForState(1);
		assertEquals(0, contactRows());
		assertEquals(1, needLogin());
		waitOffline();
	}

	private int contactRows() {
		// Counts the cached contact rows for the teacher in the app's database; the cursor is
		// closed before returning.
		android.database.Cursor c = MSsqlite.getDb().rawQuery("select count(*) from contact_table where userId=?",
				new String[] { String.valueOf(TEACHER_ID) });
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void kickOut() throws Exception {
		login(TEACHER, PWD);
		// This is the port of the app's session; once the peer logs in, the server's session for
		// the account is on a different port.
		final int appPort = AccountProbe.onlinePort(TEACHER_ID);
		peer(TEACHER); // 另一台设备以同一账号登录
		waitFor("kick-out dialog", () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing();
		});
		assertNotEquals(appPort, AccountProbe.onlinePort(TEACHER_ID));
		// Confirming the dialog sends the app to the login screen, while the peer's session stays
		// online.
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		waitForState(1);
		assertEquals(1, needLogin());
		assertTrue(AccountProbe.online(TEACHER_ID)); // 另一台设备仍在线
	}
}
