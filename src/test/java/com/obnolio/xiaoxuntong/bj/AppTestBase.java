package com.obnolio.xiaoxuntong.bj;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnolio.xiaoxuntong.bj.service.MessageServiceTeacher;
import com.obnolio.xiaoxuntongTeacher.bj.MicroschoolTeacher;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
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
	protected Microschool activity;
	protected Engine engine;

	@Before
	public void startServer() throws Exception {
		SchoolServer.start(Conf.GATEWAY_SERVER_PORT, HTTP_PORT, new File("stubs/school.json"));
	}

	@After
	public void stopServer() {
		if (service != null) {
			service.shutdown();
		}
		SchoolServer.stop();
	}

	/** 启动: MicroschoolTeacher → Microschool, 宿主一方创建并绑定消息服务 */
	protected void startApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(MessageServiceTeacher.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MessageServiceTeacher.class), service.onBind(new Intent()));
		Robolectric.buildActivity(MicroschoolTeacher.class).setup();
		Intent next = shadowOf(app).getNextStartedActivity();
		activity = Robolectric.buildActivity(Microschool.class, next).setup().get();
		engine = Engine.getInstance();
	}

	/** Runs the main looper (and its clock) until cond holds. */
	protected void waitFor(String what, Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!cond.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + " (state " + engine.getCurState() + ")");
			}
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
	}

	protected void waitForState(final int state) throws Exception {
		waitFor("state " + state, new Callable<Boolean>() {
			public Boolean call() {
				return engine.getCurState() == state;
			}
		});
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
