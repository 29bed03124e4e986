/*
 * Exercises the app's background work against a local school server. It covers the message
 * service's heartbeat and its reconnect queue, a service restart triggered by the unlock
 * broadcast, filling a password-reset code in from the SMS inbox, the version check with its
 * download, and the advertisement dialog. Tests that need other server data restart SchoolServer
 * with a patched temporary copy of stubs/school.json made by dataCopy. The framework never runs a
 * service here: a test takes the Intent the app passed to startService and builds the service
 * itself, so the order in which that queue is drained matters. AccountProbe reads the server's
 * side of an account to confirm what the client did.
 */
package com.obnolio.xiaoxuntong.bj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import com.obnolio.microschool.protocol.UserInfoUpdateNewProtocol;
import com.obnolio.xiaoxuntong.bj.contact.TabUrlManager;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.service.DownloadServiceTeacher;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.service.MessageServiceTeacher;
import com.obnolio.xiaoxuntong.bj.service.SmsServiceTeacher;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.widget.AdvertisementDialog;
import com.obnolio.xiaoxuntong.bj.widget.UpdateAppVersionDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import server.AccountProbe;
import server.SchoolServer;

/** 后台: 消息服务、开机/解锁启动服务、短信验证码读取、启动时版本检查、广告 */
public class BackgroundJobsTest extends AppTestBase {
	/** 数据文件的副本, edit 把其中的 from 换成 to */
	private File dataCopy(String... edits) throws Exception {
		// The stub is read and written as UTF-8, so the Chinese text in the from/to pairs matches
		// it exactly.
		String s = new String(Files.readAllBytes(new File("stubs/school.json").toPath()), StandardCharsets.UTF_8);
		// Arguments come in from/to pairs, so the loop steps by two, and String.replace swaps
		// every occurrence of each from, not just the first.
		for (int i = 0; i < edits.length; i += 2) {
			// Fails with the missing text as the message, so a stub change that breaks a pattern
			// stops the test instead of serving unpatched data.
			assertTrue(edits[i], s.contains(edits[i]));
			s = s.replace(edits[i], edits[i + 1]);
		}
		// Each call makes its own temp file, deleted when the JVM exits, so tests never share a
		// patched copy.
		File f = File.createTempFile("school", ".json");
		f.deleteOnExit();
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** 应用已经 startService 启动的下一个该类服务的 Intent, 没有为 null (不跑主线程) */
	private Intent nextStartedService(Class<?> cls) {
		Intent i;
		// Each poll removes an Intent from the queue, so starts of other services met on the way
		// are discarded and later calls will not see them; null means the queue is empty.
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		return null;
	}

	/** 应用 startService 启动的下一个该类服务的 Intent (宿主据此创建服务) */
	private Intent startedService(Class<?> cls) throws Exception {
		// The lookup goes through waitForValue, labelled with the service name, so the test waits
		// for the app's startService call rather than checking once.
		return waitForValue("startService " + cls.getSimpleName(), () -> nextStartedService(cls));
	}

	private void waitLogin() throws Exception {
		// Counts as logged in only when the service's own flag and the server's online mark for
		// TEACHER_ID agree.
		waitFor("service logged in", () -> service.isLogin() && AccountProbe.online(TEACHER_ID));
	}

	// ---------- 消息服务 ----------

	@Test
	public void messageService() throws Exception {
		login(TEACHER, PWD);
		// 心跳: 每 60 秒一次
		int beats = AccountProbe.heartbeats(TEACHER_ID);
		// Advancing the main looper 61 seconds, one past the 60-second interval, lets the delayed
		// heartbeat task run.
		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
		waitFor("heartbeat", () -> AccountProbe.heartbeats(TEACHER_ID) > beats);

		// 服务器重启: 断线, 期间的请求排队, 重连登录后发出
		SchoolServer.stop();
		// Waiting for the disconnect first makes the send below take the offline path.
		waitFor("disconnect", () -> !service.isLogin());
		UserInfoUpdateNewProtocol p = new UserInfoUpdateNewProtocol();
		p.command = 4705;
		p.type = 2;
		p.userName = "李明明";
		// sendPack reports false while offline, yet the same request must still reach the server
		// after reconnecting, which the name check below proves.
		assertFalse(engine.sendPack(new MSPackage(1, 0L, p.clientPack())));
		// Same ports and the original stub file, so the client reconnects to the same address with
		// unchanged data.
		SchoolServer.start(Conf.GATEWAY_SERVER_PORT, HTTP_PORT, new File("stubs/school.json"));
		waitLogin();
		waitFor("queued request", () -> "李明明".equals(AccountProbe.name(TEACHER_ID)));
		assertEquals(3, engine.getCurState());
	}

	@Test
	public void startServiceReceiver() throws Exception {
		login(TEACHER, PWD);
		// 进程被杀: 界面和服务都没有了, 账号留在数据库里
		activityController.pause().stop().destroy();
		// Destroying the activity through pause, stop and destroy, and then the service, stands in
		// for the process being killed.
		serviceController.destroy();
		// The controller is cleared because its service is gone; it is reassigned once the
		// broadcast starts a new one.
		serviceController = null;
		waitFor("logged out", () -> !AccountProbe.online(TEACHER_ID));
		// The empty loop drains every start queued so far, so startedService below can only match
		// a start caused by the broadcast.
		while (shadowOf(app).getNextStartedService() != null) {
		}

		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		Intent intent = startedService(MessageServiceTeacher.class);
		// The service is built from the app's own Intent with flags 0 and start id 1, and it has
		// to log in from the account left in the database.
		serviceController = Robolectric.buildService(MessageServiceTeacher.class, intent).create().startCommand(0, 1);
		service = serviceController.get();
		waitLogin();
	}

	// ---------- 短信验证码 ----------

	/** 宿主的短信库 (content://sms): 收件箱中的短信, 新增时通知观察者 */
	public static class SmsInbox extends ContentProvider {
		/**
		 * Rows are kept in insertion order, each laid out as _id, address, body, read and date to
		 * match the cursor columns.
		 */
		final List<Object[]> rows = new ArrayList<Object[]>();

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "address", "body", "read", "date" });
			// Walking backwards returns the newest row first.
			for (int i = rows.size() - 1; i >= 0; i--) { // date desc
				Object[] r = rows.get(i);
				// Only args[0] is used, compared with the address; the selection text is ignored,
				// and null args return every row.
				if (args == null || args[0].equals(r[1])) {
					c.addRow(r);
				}
			}
			return c;
		}

		public Uri insert(Uri uri, ContentValues v) {
			// The _id is the 1-based row count, read is always 0 and date is the insert time.
			rows.add(new Object[] { rows.size() + 1, v.getAsString("address"), v.getAsString("body"), 0,
					System.currentTimeMillis() });
			Uri row = Uri.withAppendedPath(uri, String.valueOf(rows.size()));
			// notifyChange on the new row's URI is what wakes any observer registered on the sms
			// provider.
			getContext().getContentResolver().notifyChange(row, null);
			return row;
		}

		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Deletes and updates change nothing and report 0 rows.
		 */
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	private void receiveSms(String from, String body) {
		ContentValues v = new ContentValues();
		v.put("address", from);
		v.put("body", body);
		app.getContentResolver().insert(Uri.parse("content://sms/inbox"), v);
		// The looper is idled so that observer callbacks posted to the main thread run before the
		// caller checks the screen.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void smsCodeReader() throws Exception {
		Robolectric.setupContentProvider(SmsInbox.class, "sms");
		toLoginScreen();
		type(R.id.phone_number_edit_text, TEACHER);
		shown(R.id.forget_pwd).performClick();
		waitForState(36);
		waitFor("gateway connection", () -> engine.getNetClientState());
		shown(R.id.confirm_btn).performClick();
		waitForState(37);
		// Only create() runs on the SMS service, with the Intent the app started it with.
		ServiceController<SmsServiceTeacher> sms = Robolectric.buildService(SmsServiceTeacher.class,
				startedService(SmsServiceTeacher.class)).create();
		// The code is read from the server, so the test never hard-codes it.
		String code = waitForValue("code at server", () -> AccountProbe.pwdBackCode(TEACHER));

		// A message from another sender carrying another code must leave the field empty.
		receiveSms("10086", "您的验证码:9999");
		EditText codeEt = (EditText) shown(R.id.code_et);
		assertEquals("", codeEt.getText().toString());
		// The real code has text after it, so the reader has to pull just the code out of the
		// body.
		receiveSms("1065000000", "您的验证码:" + code + "，请勿告诉他人");
		waitFor("code filled", () -> code.equals(codeEt.getText().toString()));
		shown(R.id.right_btn).performClick();
		waitForState(38);
		sms.destroy();
	}

	// ---------- 版本、广告 ----------

	@Test
	public void versionCheck() throws Exception {
		login(TEACHER, PWD);
		// A non-null url_1 is taken as the sign that the version check reply has arrived.
		waitFor("version check answered", () -> TabUrlManager.getInstance().getInfo().getUrl_1() != null);
		// Idling first means any dialog posted by the reply would already exist before asserting
		// there is none.
		ShadowLooper.idleMainLooper();
		assertFalse(ShadowDialog.getLatestDialog() instanceof UpdateAppVersionDialog);

		// 服务器有了新版本: 下次登录时提示升级, 下载安装包
		SchoolServer.start(Conf.GATEWAY_SERVER_PORT, HTTP_PORT, dataCopy(
				"\"version\": { \"latest\": \"\", \"text\": \"\", \"url\": \"\" }",
				"\"version\": { \"latest\": \"9.9\", \"text\": \"修复若干问题\", \"url\": \"{base}/apps/teacher.apk\" }",
				"\"pages\": {", "\"pages\": {\n\"/apps/teacher.apk\": \"APK-9.9\","));
		// The restart drops the connection, so the update dialog can only appear after the client
		// logs in again and reads version 9.9.
		waitFor("update dialog", () -> ShadowDialog.getLatestDialog() instanceof UpdateAppVersionDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("修复若干问题", ((android.widget.TextView) d.findViewById(R.id.version_update_context)).getText().toString());

		// 宿主: 创建下载服务, 绑定时交给它应用的 Intent
		DownloadServiceTeacher dl = Robolectric.buildService(DownloadServiceTeacher.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadServiceTeacher.class),
				dl.onBind(new Intent()));
		// OK starts and binds the download service.
		d.findViewById(R.id.btn_ok).performClick();
		// 宿主先以绑定的 Intent 调 onBind, 再在主线程上送达连接 (连接一到就开始下载), 所以其间不跑主线程
		dl.onBind(nextStartedService(DownloadServiceTeacher.class));
		// The install request is an ACTION_VIEW activity start whose data path points at the
		// downloaded file.
		Intent install = waitForValue("install intent", () -> {
			Intent i = shadowOf(app).getNextStartedActivity();
			return i != null && Intent.ACTION_VIEW.equals(i.getAction()) ? i : null;
		});
		File apk = new File(install.getData().getPath());
		// The file name carries the version from the server data, 9.9.
		assertEquals("jxt_teacher_v_9.9.apk", apk.getName());
		assertEquals("APK-9.9", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
	}

	/** 数据文件说新版本要强制升级: 登录后的升级框没有取消按钮 */
	@Test
	public void forcedUpgrade() throws Exception {
		// The stub now sends type 1 with an empty url for version 9.9.
		SchoolServer.start(Conf.GATEWAY_SERVER_PORT, HTTP_PORT, dataCopy(
				"\"version\": { \"latest\": \"\", \"text\": \"\", \"url\": \"\" }",
				"\"version\": { \"latest\": \"9.9\", \"text\": \"必须升级\", \"url\": \"\", \"type\": 1 }"));
		login(TEACHER, PWD);
		waitFor("update dialog", () -> ShadowDialog.getLatestDialog() instanceof UpdateAppVersionDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		// A forced upgrade hides the cancel button, so the dialog cannot be dismissed.
		assertEquals(android.view.View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).getVisibility());
	}

	@Test
	public void advertisement() throws Exception {
		// Flipping isOpen from "0" to "1" in the data turns the advertisement on for this login.
		SchoolServer.start(Conf.GATEWAY_SERVER_PORT, HTTP_PORT, dataCopy("\"isOpen\": \"0\"", "\"isOpen\": \"1\""));
		login(TEACHER, PWD);
		waitFor("advertisement dialog", () -> ShadowDialog.getLatestDialog() instanceof AdvertisementDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog d = ShadowDialog.getLatestDialog();
		// The image is checked by sampling its centre pixel, which means the drawable must be a
		// BitmapDrawable.
		Bitmap ad = ((BitmapDrawable) ((ImageView) d.findViewById(R.id.body_iv)).getDrawable()).getBitmap();
		assertEquals(0xFF2E86DE, ad.getPixel(ad.getWidth() / 2, ad.getHeight() / 2)); // 数据文件中广告图的颜色
		d.findViewById(R.id.close_btn_iv).performClick();
		assertFalse(d.isShowing());
		// Closing the advert stores today's date as yyyyMMdd in the user's ad_time.
		assertEquals(Util.DateToString(new Date(), "yyyyMMdd"), UserManager.getInstance().getUserInfo().getAd_time());
	}
}
