package com.obnolio.xiaoxuntong.bj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.GatewayLoginProtocol;
import com.obnolio.microschool.protocol.UserActiveProtocol;
import com.obnolio.microschool.protocol.UserLoginProtocol;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.net.NET_CLIENT_DEF;
import com.obnolio.xiaoxuntong.bj.net.NetClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.AccountProbe;

/** 启动与账号: 登录 (J1)、未登录找回密码 (J2)、修改密码 (J3)、换手机号 (J4)、退出 (J5)、清缓存退出 (J6)、被踢下线 (J7)、中断通讯录下载 (J8) */
public class AccountJobsTest extends AppTestBase {
	static final String PHONE = "13800000001";
	static final String PWD = "abc123";
	static final long UID = 1001;

	/** 替身服务器打印的"短信" */
	private final ByteArrayOutputStream console = new ByteArrayOutputStream();
	private PrintStream stdout;

	@Before
	public void readConsole() {
		stdout = System.out;
		final PrintStream orig = stdout;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				orig.write(b);
				synchronized (console) {
					console.write(b);
				}
			}

			public void write(byte[] b, int off, int len) {
				orig.write(b, off, len);
				synchronized (console) {
					console.write(b, off, len);
				}
			}
		}, true));
	}

	@After
	public void restoreConsole() {
		System.setOut(stdout);
	}

	// ---------- 共用 ----------

	/** 首次启动: 欢迎页 → 引导页 (4 页) → 最后一页的"开始" → 登录页 */
	private void toLoginScreen() throws Exception {
		startApp();
		waitForState(64);
		ViewPager pager = (ViewPager) shown(R.id.guide_pager);
		assertEquals(4, pager.getAdapter().getCount());
		pager.setCurrentItem(3);
		ShadowLooper.idleMainLooper();
		shown(R.id.start_app_btn).performClick();
		waitForState(1);
	}

	private void typeLogin(String phone, String pwd) {
		((EditText) shown(R.id.phone_number_edit_text)).setText(phone);
		((EditText) shown(R.id.pwd_edit_text)).setText(pwd);
		shown(R.id.login_btn).performClick();
	}

	private void type(int id, String text) {
		((EditText) shown(id)).setText(text);
	}

	/** 逐个运行主线程的任务, 直到 cond 成立 (看得到一闪而过的状态) */
	private void stepUntil(String what, Callable<Boolean> cond) throws Exception {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 20000;
		while (!cond.call()) {
			assertTrue("timed out waiting for " + what + " (state " + engine.getCurState() + ")",
					System.currentTimeMillis() < end);
			if (!looper.isIdle()) {
				looper.runOneTask();
			} else {
				Thread.sleep(5);
			}
		}
	}

	/** 替身服务器"发往"该手机号的最新验证码 */
	private String smsCode(final String phone) throws Exception {
		final Pattern p = Pattern.compile("\\[SMS\\] 发往 " + phone + " 的验证码：(\\d{4})");
		final String[] code = new String[1];
		waitFor("SMS to " + phone, new Callable<Boolean>() {
			public Boolean call() {
				String out;
				synchronized (console) {
					out = new String(console.toByteArray(), StandardCharsets.UTF_8);
				}
				Matcher m = p.matcher(out);
				while (m.find()) {
					code[0] = m.group(1);
				}
				return code[0] != null;
			}
		});
		synchronized (console) {
			console.reset();
		}
		return code[0];
	}

	private void waitForToast(final String text) throws Exception {
		waitFor("toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	private void waitOffline(final long uid) throws Exception {
		waitFor("user offline at the server", new Callable<Boolean>() {
			public Boolean call() {
				return !AccountProbe.online(uid);
			}
		});
	}

	private int needLogin() {
		return UserManager.getInstance().getUserInfo().getNeedLogin();
	}

	// ---------- 登录页 ----------

	@Test
	public void j1_login() throws Exception {
		toLoginScreen();
		typeLogin(PHONE, "wrong1");
		waitForToast("密码错误");
		assertEquals(1, engine.getCurState());
		assertFalse(AccountProbe.online(UID));

		typeLogin(PHONE, PWD);
		stepUntil("loading screen", () -> engine.getCurState() == 17);
		waitForState(3);
		waitFor("contacts", () -> texts().contains("三年级二班"));
		assertTrue(AccountProbe.online(UID));

		// 再次启动: 用保存的账号登录, 不经过登录页
		restartApp();
		final Set<Integer> seen = new HashSet<Integer>();
		waitFor("contacts after restart", () -> {
			seen.add(engine.getCurState());
			return engine.getCurState() == 3 && texts().contains("三年级二班");
		});
		assertFalse("login screen shown on restart: " + seen, seen.contains(1) || seen.contains(64));
		assertTrue(AccountProbe.online(UID));
	}

	@Test
	public void login_emptyPhone() throws Exception {
		toLoginScreen();
		typeLogin("", PWD);
		assertEquals(activity.getString(R.string.login_error_1), ShadowToast.getTextOfLatestToast());
		assertEquals(1, engine.getCurState());
	}

	@Test
	public void j2_forgotPassword() throws Exception {
		toLoginScreen();
		type(R.id.phone_number_edit_text, PHONE);
		shown(R.id.forget_pwd).performClick();
		waitForState(36);
		assertEquals(PHONE, ((EditText) shown(R.id.phone_number_et)).getText().toString());
		waitFor("gateway connection", () -> engine.getNetClientState());
		shown(R.id.confirm_btn).performClick();
		waitForState(37);
		type(R.id.code_et, smsCode(PHONE));
		shown(R.id.right_btn).performClick();
		waitForState(38);
		type(R.id.new_password_et, "xyz789");
		type(R.id.confirm_password_et, "xyz789");
		shown(R.id.confirm_btn).performClick();
		waitForState(1);
		assertEquals("xyz789", AccountProbe.password(PHONE));

		typeLogin(PHONE, "xyz789");
		waitForState(3);
		assertTrue(AccountProbe.online(UID));
	}

	@Test
	public void j8_cancelContactDownload() throws Exception {
		toLoginScreen();
		typeLogin(PHONE, PWD);
		stepUntil("loading screen", () -> engine.getCurState() == 17);
		activity.onBackPressed();
		waitForState(1);
		assertTrue(activity.getSharedPreferences("loading_intercepted_Preferences", 0)
				.getBoolean(UID + "_loading_intercepted", false));
		waitOffline(UID);
		ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(1, engine.getCurState());

		// 再登录时重新下载通讯录
		typeLogin(PHONE, PWD);
		stepUntil("loading screen again", () -> engine.getCurState() == 17);
		waitForState(3);
		assertFalse(activity.getSharedPreferences("loading_intercepted_Preferences", 0)
				.getBoolean(UID + "_loading_intercepted", true));
	}

	// ---------- 设置 ----------

	private void toSettings() throws Exception {
		login(PHONE, PWD);
		shown(R.id.tab_config_btn).performClick();
		waitForState(11);
		shown(R.id.right_btn).performClick();
		waitForState(98);
	}

	@Test
	public void j3_changePassword() throws Exception {
		login(PHONE, PWD);
		engine.setState(30); // 设置中"我的账号"一行没有监听器
		waitForState(30);
		shown(R.id.change_pwd_rl).performClick();
		waitForState(35);
		type(R.id.old_password_et, PWD);
		type(R.id.new_password_et, "new456");
		type(R.id.confirm_password_et, "new456");
		shown(R.id.right_btn).performClick();
		waitForState(1);
		assertEquals("new456", AccountProbe.password(PHONE));
		assertEquals(1, needLogin());
		waitOffline(UID);
	}

	@Test
	public void changePassword_mismatch() throws Exception {
		login(PHONE, PWD);
		engine.setState(30);
		waitForState(30);
		shown(R.id.change_pwd_rl).performClick();
		waitForState(35);
		type(R.id.old_password_et, PWD);
		type(R.id.new_password_et, "new456");
		type(R.id.confirm_password_et, "new457");
		shown(R.id.right_btn).performClick();
		assertEquals(activity.getString(R.string.check_new_pwd_and_confirm_error), ShadowToast.getTextOfLatestToast());
		assertEquals(35, engine.getCurState());
		assertEquals(PWD, AccountProbe.password(PHONE));
	}

	@Test
	public void j4_changePhone() throws Exception {
		login(PHONE, PWD);
		engine.setState(30);
		waitForState(30);
		shown(R.id.change_mobile_rl).performClick();
		waitForState(31);
		type(R.id.old_password_et, PWD);
		shown(R.id.confirm_btn).performClick();
		waitForState(32);
		type(R.id.phone_number_et, "13800000009");
		shown(R.id.confirm_btn).performClick();
		waitForState(33);
		type(R.id.code_et, smsCode("13800000009"));
		shown(R.id.right_btn).performClick();
		waitForState(1);
		assertEquals("13800000009", AccountProbe.phone(UID));
		assertEquals("13800000009", UserManager.getInstance().getUserInfo().getPhoneNumber());
		assertEquals(1, needLogin());
	}

	@Test
	public void j5_logout() throws Exception {
		toSettings();
		shown(R.id.setting_exit_btn).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForState(1);
		assertEquals(1, needLogin());
		waitOffline(UID);
	}

	@Test
	public void j6_clearCacheAndLogout() throws Exception {
		toSettings();
		assertTrue(contactRows() > 0);
		shown(R.id.setting_general_btn).performClick();
		waitForState(29);
		shown(R.id.clear_cache_logout_rl).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "确定"在 negative 位置
		waitForState(1);
		assertEquals(0, contactRows());
		assertEquals(1, needLogin());
		waitOffline(UID);
	}

	private int contactRows() {
		android.database.Cursor c = MSsqlite.getDb().rawQuery("select count(*) from contact_table where userId=?",
				new String[] { String.valueOf(UID) });
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void j7_kickOut() throws Exception {
		login(PHONE, PWD);
		final int appPort = AccountProbe.onlinePort(UID);
		final SecondClient other = new SecondClient(PHONE, PWD);
		waitFor("kick-out dialog", () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing();
		});
		assertTrue(other.loggedIn);
		assertNotEquals(appPort, AccountProbe.onlinePort(UID));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForState(1);
		assertEquals(1, needLogin());
		assertTrue(AccountProbe.online(UID)); // 另一台设备仍在线
		other.close();
	}

	/** 另一台设备: 用项目自己的 NetClient 和协议类以同一账号登录 */
	static class SecondClient extends Handler {
		final String phone;
		final String pwd;
		final NetClient net;
		volatile boolean loggedIn;

		SecondClient(String phone, String pwd) {
			super(Looper.getMainLooper());
			this.phone = phone;
			this.pwd = pwd;
			net = new NetClient(this, Conf.GATEWAY_SERVER_IP, Conf.GATEWAY_SERVER_PORT);
			net.startup();
		}

		private void send(AbstractProtocol p, int command) {
			p.command = (short) command;
			net.sendData(p.clientPack());
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == NET_CLIENT_DEF.NET_CONNECT_SUCCESS) {
				GatewayLoginProtocol g = new GatewayLoginProtocol();
				g.gatewayAddr = Conf.GATEWAY_SERVER_IP;
				g.gatewayPort = Conf.GATEWAY_SERVER_PORT;
				g.clientAddr = "";
				send(g, 0x0101);
			} else if (msg.what == NET_CLIENT_DEF.NET_RECEIVED_MSG) {
				byte[] data = (byte[]) msg.obj;
				int cmd = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
				if (cmd == 0x0102) {
					UserActiveProtocol a = new UserActiveProtocol();
					a.phoneNumber = phone;
					a.password = pwd;
					a.version = Conf.VERSION_TYPE_TEACHER;
					send(a, 0x1201);
				} else if (cmd == 0x1202) {
					UserActiveProtocol a = new UserActiveProtocol();
					a.clientUnpack(data);
					UserLoginProtocol l = new UserLoginProtocol();
					l.userId = a.userId;
					l.password = pwd;
					l.version = Conf.VERSION_TYPE_TEACHER;
					l.currentDeviceId = "other-device";
					l.clientVersion = "1.0";
					l.phoneModel = "other";
					l.systemVersion = "4.4";
					send(l, 0x1101);
				} else if (cmd == 0x1102) {
					UserLoginProtocol l = new UserLoginProtocol();
					l.clientUnpack(data);
					loggedIn = l.errorCode == 0;
				}
			}
		}

		void close() {
			net.shutdown();
		}
	}
}
