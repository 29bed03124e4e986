package com.obnolio.xiaoxuntong.bj;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obnolio.xiaoxuntong.bj.service.MessageServiceTeacher;
import com.obnolio.xiaoxuntongTeacher.bj.MicroschoolTeacher;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import server.SchoolServer;

/**
 * Starts the school server replacement and the app the way its host does: the launcher activity,
 * then Microschool, with MessageServiceTeacher created and bound by the test (Robolectric runs no
 * services by itself).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	public static final int HTTP_PORT = 80;

	protected Application app;
	protected MessageServiceTeacher service;
	protected ServiceController<MessageServiceTeacher> serviceController;
	protected ActivityController<Microschool> activityController;
	protected Microschool activity;
	protected Engine engine;

	@Before
	public void startServer() throws Exception {
		resetStatics();
		SchoolServer.start(Conf.GATEWAY_SERVER_PORT, HTTP_PORT, new File("stubs/school.json"));
	}

	@After
	public void stopServer() {
		if (serviceController != null) {
			serviceController.destroy();
		}
		SchoolServer.stop();
	}

	/** 启动: MicroschoolTeacher → Microschool, 宿主一方创建并绑定消息服务 */
	protected void startApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		serviceController = Robolectric.buildService(MessageServiceTeacher.class).create();
		service = serviceController.get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MessageServiceTeacher.class), service.onBind(new Intent()));
		Robolectric.buildActivity(MicroschoolTeacher.class).setup();
		Intent next = shadowOf(app).getNextStartedActivity();
		activityController = Robolectric.buildActivity(Microschool.class, next).setup();
		activity = activityController.get();
		engine = Engine.getInstance();
	}

	/** 重新启动进程: 关掉界面和服务, 清空单例 (数据库和偏好设置文件保留), 再启动 */
	protected void restartApp() throws Exception {
		activityController.pause().stop().destroy();
		serviceController.destroy();
		resetStatics();
		startApp();
	}

	/**
	 * A new process has none of the app's singletons; Robolectric keeps one class loader for
	 * all tests, so the static fields of the app's classes are set back to their defaults.
	 */
	private void resetStatics() throws Exception {
		File dir = new File("src/main/java/com/obnolio/xiaoxuntong");
		Path root = Paths.get("src/main/java");
		for (Path p : Files.walk(dir.toPath()).filter(f -> f.toString().endsWith(".java")).toArray(Path[]::new)) {
			String name = root.relativize(p).toString().replace(File.separatorChar, '.').replaceAll("\\.java$", "");
			for (Field f : Class.forName(name, false, getClass().getClassLoader()).getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) && !Modifier.isFinal(m)) {
					f.setAccessible(true);
					Class<?> t = f.getType();
					f.set(null, !t.isPrimitive() ? null : t == boolean.class ? (Object) false : t == long.class ? (Object) 0L
							: t == int.class ? (Object) 0 : t == float.class ? (Object) 0f : t == double.class ? (Object) 0d
							: t == short.class ? (Object) (short) 0 : t == byte.class ? (Object) (byte) 0 : (Object) (char) 0);
				}
			}
		}
	}

	/** 首次启动: 引导页最后一页的"开始"进入登录页, 填写手机号和密码登录, 等到通讯录 (state 3) */
	protected void login(String phone, String password) throws Exception {
		startApp();
		waitForState(64);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.guide_pager);
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		ShadowLooper.idleMainLooper();
		shown(R.id.start_app_btn).performClick();
		waitForState(1);
		((EditText) activity.findViewById(R.id.phone_number_edit_text)).setText(phone);
		((EditText) activity.findViewById(R.id.pwd_edit_text)).setText(password);
		activity.findViewById(R.id.login_btn).performClick();
		waitForState(3);
	}

	/** Runs the main looper (and its clock) until cond holds. */
	protected void waitFor(String what, Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!cond.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + " (state " + engine.getCurState() + ")\n" + texts());
			}
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
	}

	protected void waitForState(final int state) throws Exception {
		waitFor("state " + state, new Callable<Boolean>() {
			public Boolean call() {
				return engine.getCurState() == state;
			}
		});
	}

	/** The first view with this id that is shown (it and its parents visible). */
	protected View shown(int id) {
		View v = find(activity.getWindow().getDecorView(), id);
		if (v == null) {
			fail("no visible view " + activity.getResources().getResourceEntryName(id));
		}
		return v;
	}

	private static View find(View v, int id) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v.getId() == id) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = find(g.getChildAt(i), id);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** The visible texts of the window, for assertions. */
	protected String texts() {
		StringBuilder sb = new StringBuilder();
		collect(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}
}
