/*
 * Base for end-to-end tests under Robolectric. Before each test it clears the app's static fields
 * and starts the school server from stubs/school.json; after the test it destroys the message
 * service, stops the server and closes peers. A test then calls startApp, directly or through
 * toLoginScreen, login and the open… helpers, which fills app, service, activity and engine; the
 * view helpers need those, so they only work after that call. Waiting runs the main looper in
 * steps while checking engine.getCurState() or a view condition, within 60 s of real time. View
 * lookups see only the visible views of the activity window.
 */
package com.obnolio.xiaoxuntong.bj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import server.SchoolServer;

/**
 * Starts the school server replacement and the app the way its host does: the launcher activity,
 * then Microschool, with MessageServiceTeacher created and bound by the test (Robolectric runs no
 * services by itself).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * The port the school server serves HTTP on, passed to SchoolServer.start.
	 */
	public static final int HTTP_PORT = 80;
	/** stubs/school.json 中的账号: 老师李明 (校长, 三年级二班班主任), 家长张小雨爸爸; 密码都是 abc123 */
	static final String TEACHER = "13800000001";
	/**
	 * Server-side user ids, used with AccountProbe, in preference keys and in contact-table
	 * queries.
	 */
	static final long TEACHER_ID = 1001;
	static final String PARENT = "13900000001";
	static final long PARENT_ID = 2001;
	static final String PWD = "abc123";

	/**
	 * These are null until startApp runs, and they are replaced on every restart.
	 */
	protected Application app;
	protected MessageServiceTeacher service;
	protected ServiceController<MessageServiceTeacher> serviceController;
	protected ActivityController<Microschool> activityController;
	protected Microschool activity;
	/**
	 * Taken from Engine.getInstance() after the activity is set up, so after a restart it refers
	 * to the new instance.
	 */
	protected Engine engine;
	/**
	 * Every peer made during a test; closePeers closes them after it.
	 */
	private final List<ProtocolPeer> peers = new ArrayList<ProtocolPeer>();

	/** 宿主设备: 存储卡已插好, 系统有媒体库 */
	@Before
	public void hostDevice() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers HostMediaStore under the media store authority, so the app's MediaStore calls
		// reach it.
		Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
	}

	@Before
	public void startServer() throws Exception {
		// Statics are cleared before the server starts, so no singleton is left over from the
		// previous test.
		resetStatics();
		SchoolServer.start(Conf.GATEWAY_SERVER_PORT, HTTP_PORT, new File("stubs/school.json"));
	}

	@After
	public void stopServer() {
		// Null when the test never started the app.
		if (serviceController != null) {
			serviceController.destroy();
		}
		SchoolServer.stop();
	}

	@After
	public void closePeers() {
		for (ProtocolPeer p : peers) {
			p.close();
		}
	}

	/** 另一台设备上登录的账号 (测试结束时断开) */
	protected ProtocolPeer peer(String phone) throws Exception {
		// Every peer logs in with the shared password PWD.
		ProtocolPeer p = new ProtocolPeer(phone, PWD);
		peers.add(p);
		return p;
	}

	/** 启动: MicroschoolTeacher → Microschool, 宿主一方创建并绑定消息服务 */
	protected void startApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The service is created first and its binder is registered with the shadow application,
		// so when the app binds MessageServiceTeacher it gets this instance.
		serviceController = Robolectric.buildService(MessageServiceTeacher.class).create();
		service = serviceController.get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MessageServiceTeacher.class), service.onBind(new Intent()));
		// The launcher activity only starts Microschool; its start intent is taken and used to
		// build the real activity, as the host would.
		Robolectric.buildActivity(MicroschoolTeacher.class).setup();
		Intent next = shadowOf(app).getNextStartedActivity();
		activityController = Robolectric.buildActivity(Microschool.class, next).setup();
		activity = activityController.get();
		engine = Engine.getInstance();
	}

	/** 重新启动进程: 关掉界面和服务, 清空单例 (数据库和偏好设置文件保留), 再启动 */
	protected void restartApp() throws Exception {
		// The old activity and service are torn down before statics are cleared; files on disk are
		// not touched, so the restarted app sees the same database and preferences.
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
		// Only classes whose source lies under this directory are reset; a path such as
		// src/main/java/com/obnolio/xiaoxuntong/bj/Foo.java becomes the name
		// com.obnolio.xiaoxuntong.bj.Foo.
		File dir = new File("src/main/java/com/obnolio/xiaoxuntong");
		Path root = Paths.get("src/main/java");
		for (Path p : Files.walk(dir.toPath()).filter(f -> f.toString().endsWith(".java")).toArray(Path[]::new)) {
			String name = root.relativize(p).toString().replace(File.separatorChar, '.').replaceAll("\\.java$", "");
			// The false flag loads the class without running its static initializers at this
			// point.
			for (Field f : Class.forName(name, false, getClass().getClassLoader()).getDeclaredFields()) {
				int m = f.getModifiers();
				// Final statics are left as they are.
				if (Modifier.isStatic(m) && !Modifier.isFinal(m)) {
					f.setAccessible(true);
					Class<?> t = f.getType();
					// Each branch is cast to Object so that the conditional keeps each box type.
					// Without the casts, numeric promotion would turn (short) 0 into an int, and
					// Field.set would then reject that Integer for a short field. Reference fields
					// get null.
					f.set(null, !t.isPrimitive() ? null : t == boolean.class ? (Object) false : t == long.class ? (Object) 0L
							: t == int.class ? (Object) 0 : t == float.class ? (Object) 0f : t == double.class ? (Object) 0d
							: t == short.class ? (Object) (short) 0 : t == byte.class ? (Object) (byte) 0 : (Object) (char) 0);
				}
			}
		}
	}

	/** 首次启动: 欢迎页 → 引导页 (4 页) → 最后一页的"开始" → 登录页 (state 1) */
	protected void toLoginScreen() throws Exception {
		startApp();
		waitForState(64);
		ViewPager pager = (ViewPager) shown(R.id.guide_pager);
		assertEquals(4, pager.getAdapter().getCount());
		// setCurrentItem(3) is the last of the four pages (counted from zero); the idle lets that
		// page lay out before shown looks for the start button.
		pager.setCurrentItem(3);
		ShadowLooper.idleMainLooper();
		shown(R.id.start_app_btn).performClick();
		waitForState(1);
	}

	/** 登录页: 填写手机号和密码, 点登录 */
	protected void typeLogin(String phone, String password) {
		// Each field is found through shown, so a missing one fails the test; the outcome of the
		// click is not awaited here, and callers wait for the next state.
		type(R.id.phone_number_edit_text, phone);
		type(R.id.pwd_edit_text, password);
		shown(R.id.login_btn).performClick();
	}

	/** 首次启动, 在登录页登录, 等到通讯录 (state 3) */
	protected void login(String phone, String password) throws Exception {
		toLoginScreen();
		typeLogin(phone, password);
		waitForState(3);
	}

	/** 登录, 点"消息"页签到会话列表 (state 2) */
	protected void openTopics(String phone) throws Exception {
		login(phone, PWD);
		shown(R.id.tab_message_btn).performClick();
		waitForState(2);
	}

	/** 登录, 点"我"页签到我的页面 (state 11) */
	protected void openMyself(String phone) throws Exception {
		login(phone, PWD);
		shown(R.id.tab_config_btn).performClick();
		waitForState(11);
	}

	/** 老师登录, 从"我"页标题栏的设置按钮进入设置 (state 98) */
	protected void openSettings() throws Exception {
		openMyself(TEACHER);
		shown(R.id.right_btn).performClick();
		waitForState(98);
	}

	/** 设置 → 新消息提醒 (state 42) */
	protected void openNotifySettings() throws Exception {
		openSettings();
		shown(R.id.setting_new_msg_notify_btn).performClick();
		waitForState(42);
	}

	/** 设置 → 新消息提醒 → 提醒时段 (state 45) */
	protected void openRemindTime() throws Exception {
		openNotifySettings();
		shown(R.id.msg_remind_time_setting_rl).performClick();
		waitForState(45);
	}

	/** 老师登录, 从会话列表进入与这些班级的会话 (state 10) */
	protected void openClasses(String... classes) throws Exception {
		openTopics(TEACHER);
		openClassTopic(classes);
	}

	/** "我"页签 → 班级圈 (state 96), 等论坛列表 */
	protected void openForums() throws Exception {
		// Starts from the tab bar, so the caller must already be logged in.
		shown(R.id.tab_config_btn).performClick();
		waitForState(11);
		shown(R.id.setting_forum_btn).performClick();
		waitForState(96);
		waitFor("forum list", () -> texts().contains("三年级二班论坛"));
	}

	/** 班级圈列表中点名为 name 的论坛 */
	protected void tapForum(String name) {
		ViewGroup list = (ViewGroup) shown(R.id.forumList_ll);
		for (int i = 0; i < list.getChildCount(); i++) {
			View item = list.getChildAt(i);
			// Matches the forum name exactly and clicks the item's forum_item_rl view rather than
			// the row itself.
			if (name.equals(((TextView) item.findViewById(R.id.forum_name_tv)).getText().toString())) {
				item.findViewById(R.id.forum_item_rl).performClick();
				return;
			}
		}
		throw new AssertionError("no forum " + name);
	}

	/** 通讯录 (state 3) 右上"+": 按手机号查找 */
	protected void searchPhone(String phone) throws Exception {
		shown(R.id.right_btn).performClick();
		// Waits for state 20 before typing, so the phone field exists.
		waitForState(20);
		type(R.id.input_phonenum, phone);
		shown(R.id.input_phonenum_start_find).performClick();
	}

	/** 会话列表 (state 2) 右上角菜单中的一项 */
	protected void menu(int id) {
		shown(R.id.action).performClick();
		// The item is looked up in the application's latest PopupWindow, which must be showing.
		popupButton(id).performClick();
	}

	/** 会话列表菜单 → 发通知 → 选择接收者 (state 9) */
	protected void openReceivers() throws Exception {
		menu(R.id.pop_menu_item_msg);
		waitForState(9);
	}

	/** 从会话列表选择接收者, 勾选这些班级, 完成 → 会话 (state 10) */
	protected void openClassTopic(String... classes) throws Exception {
		openReceivers();
		for (String c : classes) {
			// Rows are matched by their visible text, and the list is scrolled when needed.
			tapRow((AbsListView) shown(R.id.reciver_group_list), c);
		}
		shown(R.id.recive_sel_ok).performClick();
		waitForState(10);
	}

	/** Runs the main looper (and its clock) until cond holds. */
	protected void waitFor(String what, Callable<Boolean> cond) throws Exception {
		// The deadline is in real time; the looper clock moves separately through idleMainLooper.
		long end = System.currentTimeMillis() + 60000;
		while (!holds(cond)) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + " (state " + engine.getCurState() + ")\n" + texts());
			}
			// Each pass runs the tasks due within the next 100 ms of looper time, then sleeps 10
			// ms of real time so work on other threads can go on and post results.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		// Once the condition holds, tasks already due are run once more so the UI settles before
		// the caller's next step.
		ShadowLooper.idleMainLooper();
	}

	/** A view the condition looks at may not be shown yet: that counts as not yet. */
	private boolean holds(Callable<Boolean> cond) throws Exception {
		polling = true;
		try {
			// An AssertionError from shown, withText or fail counts as "not yet", while other
			// exceptions still end the test.
			return cond.call();
		} catch (AssertionError notYet) {
			return false;
		} finally {
			polling = false;
		}
	}

	/** Set while waitFor asks its condition: shown() then answers at once (waitFor itself retries). */
	private boolean polling;

	/** Runs the main looper until value gives something other than null, and returns that. */
	protected <T> T waitForValue(String what, Callable<T> value) throws Exception {
		List<T> got = new ArrayList<T>();
		waitFor(what, () -> {
			T v = value.call();
			// got.add returns true, so the condition holds exactly when a non-null value arrives;
			// waitFor stops at the first such value, so got holds one element.
			return v != null && got.add(v);
		});
		return got.get(0);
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
		// Only the activity window is searched, so views inside dialogs or popups are not found
		// here.
		View v = find(v1 -> v1.getId() == id);
		// 界面切换的事务可能还排在主线程上 (机器忙时): 先把已到期的任务跑完再看
		for (long end = System.currentTimeMillis() + 5000; v == null && !polling && System.currentTimeMillis() < end; ) {
			ShadowLooper.idleMainLooper();
			sleep(20);
			v = find(v1 -> v1.getId() == id);
		}
		if (v == null) {
			// The resource entry name, such as login_btn, makes the failure readable.
			fail("no visible view " + activity.getResources().getResourceEntryName(id));
		}
		return v;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag instead of throwing, so callers need no throws clause.
			Thread.currentThread().interrupt();
		}
	}

	/** The first view of the window that is shown and matches, or null. */
	protected View find(Predicate<View> match) {
		return find(activity.getWindow().getDecorView(), match);
	}

	private static View find(View v, Predicate<View> match) {
		// An INVISIBLE or GONE view hides its whole subtree, so a match must be visible together
		// with all of its ancestors.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Pre-order: a matching parent is returned before its children are looked at, and earlier
		// children are searched before later ones.
		if (match.test(v)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = find(g.getChildAt(i), match);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** The visible texts of the window, for assertions. */
	protected String texts() {
		return textsOf(activity.getWindow().getDecorView());
	}

	/** The visible texts in v and its children. */
	protected static String textsOf(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			// EditText and Button are TextView subclasses, so typed text and button labels appear
			// too, one per line.
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}

	/** 窗口中正文为 text 的可见 TextView (不算输入框) */
	protected TextView withText(String text) {
		// Input fields are excluded so that text typed into a field can't satisfy the match.
		View v = find(t -> t instanceof TextView && !(t instanceof EditText) && text.equals(((TextView) t).getText().toString()));
		assertNotNull("no view with text " + text + "\n" + texts(), v);
		return (TextView) v;
	}

	/** 在输入框 id 中填写 text */
	protected void type(int id, String text) {
		((EditText) shown(id)).setText(text);
	}

	/** 文字视图 id 显示的文字 */
	protected String text(int id) {
		return ((TextView) shown(id)).getText().toString();
	}

	// ---------------------------------------------------------------- 列表

	/** 滚动列表让第 pos 行显示出来, 返回该行的视图 */
	protected static View showRow(AbsListView list, int pos) {
		// setSelection scrolls the list to pos, and the idle lets it lay out.
		list.setSelection(pos);
		ShadowLooper.idleMainLooper();
		// The child index is the position minus the first visible position: with 5 first visible
		// and pos 7, this is child 2; the result may be null if that row isn't laid out.
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	/** 列表中显示着 text 的行号 (先看显示着的行, 再逐行滚动查看), 没有为 -1 */
	protected static int rowOf(AbsListView list, String text) {
		ShadowLooper.idleMainLooper();
		// First pass, without scrolling: child i is position first visible + i, so with 5 first
		// visible, child 2 gives 7.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (textsOf(list.getChildAt(i)).contains(text)) {
				return list.getFirstVisiblePosition() + i;
			}
		}
		// Second pass: scrolls to each position in turn and may leave the list scrolled; -1 comes
		// back only after every position was tried.
		for (int pos = 0; pos < list.getCount(); pos++) {
			View row = showRow(list, pos);
			if (row != null && textsOf(row).contains(text)) {
				return pos;
			}
		}
		return -1;
	}

	/** 列表 (或网格) 中显示着 text 的那一行 */
	protected View row(AbsListView list, String text) {
		int pos = rowOf(list, text);
		assertTrue("no row " + text + "\n" + texts(), pos >= 0);
		// The child index uses the scroll position that rowOf left behind.
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	/** 点列表 (或网格) 中显示着 text 的那一行 */
	protected void tapRow(AbsListView list, String text) {
		View row = row(list, text);
		if (list instanceof GridView) {
			// 网格项自己处理点击
			row.performClick();
		} else {
			// performItemClick is given the adapter position and id, so the list's item click
			// listener runs as it would for a tap.
			int pos = list.getPositionForView(row);
			list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		}
		ShadowLooper.idleMainLooper();
	}

	// ---------------------------------------------------------------- 对话框、菜单、提示

	/** 最新对话框的一个按钮 */
	protected static void dialogButton(int which) {
		// Idling first shows a dialog posted by the last action; idling afterwards runs the
		// button's effects.
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** 最新对话框的消息, 没有对话框为 null */
	protected static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A missing message becomes the string "null", because String.valueOf(Object) is used.
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	/** 在弹出的菜单 (对话框中的列表) 中点 item */
	protected static void menuItem(String item) {
		ShadowLooper.idleMainLooper();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		Adapter items = shadowOf(menu).getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// Items are compared by their string form, so a match needs the adapter item to print
			// as the given label.
			if (item.equals(String.valueOf(items.getItem(i)))) {
				// Clicking through the shadow passes the index to the dialog's item listener.
				shadowOf(menu).clickOnItem(i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no menu item " + item);
	}

	/** 长按 v, 在弹出的菜单中点 item */
	protected static void longClickMenu(View v, String item) {
		v.performLongClick();
		menuItem(item);
	}

	/** 最近弹出的 PopupWindow 中的按钮 */
	protected View popupButton(int id) {
		PopupWindow w = shadowOf(app).getLatestPopupWindow();
		// Fails if the latest popup is closed; the button is looked up in its content view and can
		// be null.
		assertTrue(w.isShowing());
		return w.getContentView().findViewById(id);
	}

	/** 点行 row 打开时间选择框, 选 hh:mm */
	protected void pickTime(int row, int hour, int minute) {
		shown(row).performClick();
		ShadowLooper.idleMainLooper();
		// The latest dialog must be a TimePickerDialog, otherwise the cast fails.
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		d.updateTime(hour, minute);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	protected void waitForToast(String text) throws Exception {
		// Only the latest toast is compared; an earlier toast with the same text that has since
		// been replaced doesn't count.
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** 最近一个自定义样式的提示 (new_data_toast) 的文字, 没有为 null */
	protected static String customToast() {
		Toast t = ShadowToast.getLatestToast();
		// Null when there is no toast, when the toast has no custom view, or when that view lacks
		// new_data_toast_message.
		View tv = t == null || t.getView() == null ? null : t.getView().findViewById(R.id.new_data_toast_message);
		return tv == null ? null : ((TextView) tv).getText().toString();
	}

	// ---------------------------------------------------------------- 手势

	/** 手指按住不放 (手势识别出长按) 再抬起 */
	protected static void longPress(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Advances the looper clock by 1 s with the finger still down, so a long-press timer
		// started by the down event has fired before the up.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The up time is read after the idle, so it falls about 1 s after the down.
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
		ShadowLooper.idleMainLooper();
	}

	/** 手指在列表顶部向下拉再松开 (下拉刷新) */
	protected static void pullDown(View list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		// Thirty moves from y=40 to y=1200 in 40 px steps, with event times of t+y ms, then the up
		// at y=1200 and t+1300; no idle follows, so callers must run the looper to see the
		// refresh.
		for (int y = 40; y <= 1200; y += 40) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, 50, 1200, 0));
	}

	// ---------------------------------------------------------------- 宿主: 拍照、相册

	/** 界面为取结果而启动的下一个 Intent (拍照/相册); 跳过不取结果的 */
	protected Intent nextRequest() {
		ShadowActivity.IntentForResult req = shadowOf(activity).peekNextStartedActivityForResult();
		// Entries with a negative request code were not started for a result; they are taken off
		// and dropped until one with a code ≥ 0 is at the head.
		while (req.requestCode < 0) {
			shadowOf(activity).getNextStartedActivityForResult();
			req = shadowOf(activity).peekNextStartedActivityForResult();
		}
		return req.intent;
	}

	/** 宿主一方: 取出界面启动的 Intent (拍照/相册), 交回结果; 返回该 Intent */
	protected Intent hostResult(Intent result) {
		Intent req = nextRequest();
		// The request is removed from the queue before it is answered, so the next call sees the
		// following one.
		shadowOf(activity).getNextStartedActivityForResult();
		// RESULT_OK and the given data go to the activity as the result for this request's code.
		shadowOf(activity).receiveResult(req, Activity.RESULT_OK, result);
		ShadowLooper.idleMainLooper();
		return req;
	}

	/** 一张纯色的 w×h 图片的字节 (PNG 或 JPEG) */
	protected static byte[] picture(int w, int h, Bitmap.CompressFormat format) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// Every pixel gets the same opaque colour, so the output depends only on size and format.
		b.eraseColor(0xFF3366CC);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(format, 90, out);
		return out.toByteArray();
	}

	protected static byte[] png(int w, int h) {
		return picture(w, h, Bitmap.CompressFormat.PNG);
	}

	/** 宿主拍照/相册: 把一张 w×h 的图片写到 file (.png 为 PNG, 否则 JPEG) */
	protected static File writePicture(File file, int w, int h) throws IOException {
		// Parent directories are created first; an existing file is overwritten.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Any name not ending in ".png" is written as JPEG.
			out.write(picture(w, h, file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG));
		}
		return file;
	}
}
