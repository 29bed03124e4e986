/*
 * Boots the app as its host would, lets the main thread run for RUN_MILLIS, then prints the
 * current screen and its visible text and renders the window into start.png in the build
 * directory. Setup checks once whether a server already listens on the configured gateway address.
 * ownServer records that choice, so teardown stops only a server this test started, and otherwise
 * just destroys the service controller. During the run loop, services that the app starts are
 * created by hostStartsServices on the same thread that idles the looper.
 */
package com.obnolio.xiaoxuntong.bj;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.obnolio.xiaoxuntong.bj.service.MessageServiceTeacher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

/**
 * 启动命令 (README): {@code mvn test -Dtest=StartTest}.
 * 像宿主那样启动应用: MicroschoolTeacher → Microschool, 宿主创建并绑定 MessageServiceTeacher,
 * 应用启动的其它服务 (短信验证码、下载) 也由宿主创建; 主线程运行一阵, 打印当前界面的类和可见文字,
 * 把窗口画成 PNG (target/start.png)。school.example 上已有服务器在听时用它, 否则在本进程内启动一个。
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {
	/** 主线程运行的时间 (欢迎页至少 5 秒) */
	private static final long RUN_MILLIS = 8000;

	/**
	 * True when setup started the in-process server, so teardown must stop it.
	 */
	private boolean ownServer;

	@Override
	@Before
	public void startServer() throws Exception {
		ownServer = !serverListening();
		if (ownServer) {
			super.startServer();
		} else {
			// When an external server is used, base setup is skipped, but the private resetStatics
			// must still run, so it is called by reflection. Renaming that method breaks this only
			// at runtime.
			Method reset = AppTestBase.class.getDeclaredMethod("resetStatics");
			reset.setAccessible(true);
			reset.invoke(this);
			System.out.println("使用已在运行的服务器 " + Conf.GATEWAY_SERVER_IP + ":" + Conf.GATEWAY_SERVER_PORT);
		}
	}

	@Override
	@After
	public void stopServer() {
		if (ownServer) {
			super.stopServer();
		} else if (serviceController != null) {
			serviceController.destroy();
		}
	}

	private static boolean serverListening() {
		// Attempts a 500 ms connect. Any exception, such as an unresolvable host, a refused
		// connection or a timeout, counts as not listening. try-with-resources closes the socket
		// either way.
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(InetAddress.getByName(Conf.GATEWAY_SERVER_IP), Conf.GATEWAY_SERVER_PORT), 500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void start() throws Exception {
		startApp();
		// A wall-clock loop. Each pass lets 100 ms of looper time run, starts any newly requested
		// services, then sleeps 10 ms so other threads can make progress.
		long end = System.currentTimeMillis() + RUN_MILLIS;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			hostStartsServices();
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
		assertNotNull("no screen shown", engine.getCurScreen());

		System.out.println("界面: " + engine.getCurScreen().getClass().getName() + " (state " + engine.getCurState() + ")");
		System.out.println("可见文字:\n" + texts());

		// The decor view is measured and laid out at a fixed 480x800 so the draw into the
		// same-sized bitmap covers the whole window.
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bm = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		File png = new File(buildDir(), "start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("窗口截图: " + png.getAbsolutePath());
	}

	/** 应用用 startService 启动的服务 (消息服务已由 startApp 创建), 宿主创建并启动它 */
	private void hostStartsServices() throws Exception {
		Intent intent;
		// Drains the queue of started-service intents. Each intent is removed when read, so a
		// service started since the previous pass is created exactly once.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String cls = intent.getComponent() == null ? null : intent.getComponent().getClassName();
			// Intents without a component, and the message service that startApp already created,
			// are skipped.
			if (cls == null || cls.equals(MessageServiceTeacher.class.getName())) {
				continue;
			}
			System.out.println("宿主启动服务 " + cls);
			@SuppressWarnings("unchecked")
			Class<? extends android.app.Service> c = (Class<? extends android.app.Service>) Class.forName(cls);
			Robolectric.buildService(c, intent).create().startCommand(0, 1);
		}
	}

	/** 构建目录 (test-classes 的上一级): mvn test 时是 target */
	private static File buildDir() throws Exception {
		// Finds robolectric.properties on the test classpath. For a file URL, its parent is
		// test-classes and the grandparent is the build directory. For any other protocol, or if
		// it is missing, the relative directory target is used.
		java.net.URL res = StartTest.class.getClassLoader().getResource("robolectric.properties");
		if (res != null && "file".equals(res.getProtocol())) {
			return new File(res.toURI()).getParentFile().getParentFile();
		}
		return new File("target");
	}
}
