/*
 * Drives the "myself" tab end to end under Robolectric. Each test seeds server data through
 * ForumProbe or MyselfProbe, opens a screen through AppTestBase helpers, and acts on views with
 * clicks, typing, hand-built touch sequences or host activity results. It then waits for the
 * engine's state number and checks both the UI and the server probes. Private open helpers always
 * finish by waiting for their state, so the steps after them start on a known page. The web tests
 * decrypt the "sid" path segment of the loaded address and fetch the page over HTTP, standing in
 * for the browser engine.
 */
package com.obnolio.xiaoxuntong.bj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.setting.TeachInfoManager;
import com.obnolio.xiaoxuntong.bj.widget.wheelview.WheelView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.ForumProbe;
import server.MyselfProbe;

/**
 * 我的页签：我的页面、个人资料、头像、个人主页、任教信息、积分商城和网页页签.
 * 图片要真的解码、裁剪和压缩, 所以用真实的图形库.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyselfJobsTest extends AppTestBase {
	/**
	 * The user id the probes look up; assertMe expects uid "1001" for the TEACHER account, so this
	 * must be that account's id.
	 */
	static final long ME = 1001;

	// ---------- 我的页面 (state 11) ----------

	@Test
	public void myPage() throws Exception {
		// One own topic plus one reply from another user give the "1条动态" tip and the forum badge
		// value of 1 checked below.
		long topic = ForumProbe.publish(ME, 501, 1, "今天的作业是背诵课文");
		ForumProbe.comment(1002, topic, 0, "收到");
		openMyself(TEACHER);
		waitFor("topic count", () -> text(R.id.setting_my_page_tip).equals("1条动态"));
		waitFor("forum badge", () -> text(R.id.forum_unReadCnt_tv).equals("1"));
		// Teach info arrives asynchronously, so the list is waited on before index 0 is read;
		// reading it earlier could fail on an empty list.
		waitFor("teach info", () -> TeachInfoManager.getInstance().getInfoList().size() == 2);
		assertEquals("实验小学", TeachInfoManager.getInstance().getInfoList().get(0).getAct_school());
		assertEquals("三年级二班", TeachInfoManager.getInstance().getInfoList().get(0).getAct_course_classes());
	}

	/** 存储卡没插: 进不了我的主页, 提示 */
	@Test
	public void personalPageWithoutSdCard() throws Exception {
		openMyself(TEACHER);
		// Storage is unmounted only after the page is open, so only the click sees it; the state
		// must stay 11 (my page).
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		shown(R.id.setting_my_page_btn).performClick();
		assertEquals(app.getString(R.string.tip_sdcard_cannot_use_2), ShadowToast.getTextOfLatestToast());
		assertEquals(11, engine.getCurState());
	}

	// ---------- 个人资料 (state 13 → 21 / 25 / 22) ----------

	private void openUserInfo() throws Exception {
		openMyself(TEACHER);
		shown(R.id.setting_my_info_btn).performClick();
		waitForState(13);
	}

	/** 个人资料 → 姓名 (21): 填写后保存 */
	private void editName(String name) throws Exception {
		shown(R.id.user_info_name_btn).performClick();
		waitForState(21);
		// editName does not wait after saving, so each caller decides whether to expect a return
		// to 13 or to stay on 21.
		type(R.id.input_name, name);
		shown(R.id.right_btn).performClick();
	}

	@Test
	public void editProfile() throws Exception {
		openUserInfo();
		// 姓名 (前后空格去掉)
		editName("  李明华 ");
		// Leading and trailing spaces are trimmed, so "  李明华 " is shown and stored as the three
		// characters alone.
		waitForState(13);
		assertEquals("李明华", text(R.id.user_info_name));
		assertEquals("李明华", MyselfProbe.name(ME));
		// 生日: 滚轮从 4 月 12 日拨到 6 月 15 日
		assertEquals("1982-04-12", text(R.id.user_info_birthday));
		shown(R.id.user_info_birthday_btn).performClick();
		waitForState(25);
		// Dragging the month two rows moves April to June, and dragging the day three rows moves
		// 12 to 15; the result "06-15" is shown and stored without a year.
		dragWheel((WheelView) shown(R.id.month), 2);
		dragWheel((WheelView) shown(R.id.day), 3);
		shown(R.id.right_btn).performClick();
		waitForState(13);
		assertEquals("06-15", text(R.id.user_info_birthday));
		assertEquals("06-15", MyselfProbe.birthday(ME));
		// 性别: 选"女"即保存
		assertEquals("男", text(R.id.user_info_sex));
		shown(R.id.user_info_sex_btn).performClick();
		// Item 1 is the second choice in the dialog; the server records it as sex 2.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		// Saving is asynchronous, so the server value is awaited before the label is read.
		waitFor("sex on server", () -> MyselfProbe.sex(ME) == 2);
		assertEquals("女", text(R.id.user_info_sex));
		// 签名
		shown(R.id.user_info_sign_btn).performClick();
		waitForState(22);
		// 软键盘的完成键不带按键事件
		((TextView) shown(R.id.input_signature)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The trailing space is trimmed, as with the name.
		type(R.id.input_signature, "书山有路勤为径 ");
		shown(R.id.right_btn).performClick();
		waitForState(13);
		assertEquals("书山有路勤为径", text(R.id.user_info_sign));
		assertEquals("书山有路勤为径", MyselfProbe.signature(ME));
	}

	/** 手指在滚轮上慢慢拖过 items 项 (正数向上拖, 即往后翻), 停稳后抬起, 不甩动 */
	private void dragWheel(WheelView wheel, int items) throws Exception {
		// Row height is taken as twice the date font size, and the drag distance is items times
		// it; for example, 2 items move four font sizes up.
		int itemHeight = 2 * activity.getResources().getDimensionPixelSize(R.dimen.pick_date_font_size);
		float x = wheel.getWidth() / 2f;
		float y = wheel.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves 50 ms apart, each covering another tenth of the distance, keep the finger slow
		// so the release does not fling.
		for (int i = 1; i <= 10; i++) {
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x,
					y - items * itemHeight * i / 10f, 0));
		}
		// A final move at the same point long after the last one leaves the tracked velocity near
		// zero before ACTION_UP.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_MOVE, x, y - items * itemHeight, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1600, MotionEvent.ACTION_UP, x, y - items * itemHeight, 0));
		// Runs the wheel's pending settle callbacks so the selected value is final before the save
		// click.
		ShadowLooper.idleMainLooper();
	}

	/** 姓名只有空格: 提示不能为空, 不发请求, 仍在改名页 */
	@Test
	public void blankNameRefused() throws Exception {
		openUserInfo();
		editName("   ");
		assertEquals("输入不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(21, engine.getCurState());
		// The server name is still the original, which shows that no rename request was sent.
		assertEquals("李明", MyselfProbe.name(ME));
	}

	// ---------- 设置头像 (state 86 → 74) ----------

	/** 消息页签里"还没有头像"提示的设置按钮 → 设置头像页 */
	private void openSetAvatar() throws Exception {
		// The entry point is the message tab's no-avatar prompt, not the myself tab, so state 86
		// is reached from there.
		openTopics(TEACHER);
		shown(R.id.no_avatar_to_set_btn).performClick();
		waitForState(86);
		shown(R.id.set_avatar_btn).performClick();
	}

	@Test
	public void changeAvatar() throws Exception {
		openSetAvatar();
		shown(R.id.avatar_camera_btn).performClick();
		// 相机 (宿主) 把照片写到请求里给出的文件, 然后回来
		Uri out = nextRequest().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writePicture(new File(out.getPath()), 640, 480);
		// hostResult delivers the reply, and the action of the intent it returns confirms that a
		// camera capture was pending.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, hostResult(new Intent()).getAction());
		waitForState(74);
		shown(R.id.modify_avatar_save).performClick();
		// The server is checked before the state, because the return to 86 happens only after the
		// upload.
		waitFor("avatar on server", () -> MyselfProbe.avatar(ME) != null);
		// 上传成功后回到来时的设置头像页
		waitForState(86);
		// A positive stored size means real bytes were uploaded, and the cached user info now
		// points at the same URL.
		assertTrue(MyselfProbe.mediaSize(MyselfProbe.avatar(ME)) > 0);
		assertEquals(MyselfProbe.avatar(ME), UserManager.getInstance().getUserInfo().getAvatarUrl());
	}

	/** 相册里选的不是图片: 提示无法读取, 不进裁剪页 */
	@Test
	public void badPictureRefused() throws Exception {
		openSetAvatar();
		shown(R.id.avatar_photos_btn).performClick();
		// A text file handed back as picked content cannot be decoded, so the app shows an error
		// dialog and stays on 86 instead of opening crop state 74.
		File notPicture = new File(app.getExternalFilesDir(null), "note.txt");
		Files.write(notPicture.toPath(), "不是图片".getBytes("UTF-8"));
		assertEquals(Intent.ACTION_GET_CONTENT, hostResult(new Intent().setData(Uri.fromFile(notPicture))).getAction());
		waitFor("error dialog", () -> "无法读取该图片".equals(dialogMessage()));
		assertEquals(86, engine.getCurState());
	}

	// ---------- 个人主页 (state 70, 背景 75) ----------

	/** 我的页面 → 我的主页 */
	private void openMyPage() throws Exception {
		openMyself(TEACHER);
		shown(R.id.setting_my_page_btn).performClick();
		waitForState(70);
	}

	/** 第一条显示 prefix 开头的评论 */
	private TextView commentView(String prefix) {
		// Returns the first comment row whose text starts with the prefix; waitFor treats null as
		// not yet shown.
		return (TextView) find(v -> v.getId() == R.id.comment_tv && ((TextView) v).getText().toString().startsWith(prefix));
	}

	@Test
	public void personalPage() throws Exception {
		long mine = ForumProbe.publish(ME, 501, 1, "周五春游请带水壶");
		ForumProbe.comment(1002, mine, 0, "好的");
		ForumProbe.publish(1002, 501, 1, "数学作业第三页");
		openMyPage();
		// Only the user's own topics may appear, so the other user's topic must be absent once the
		// own topic and its comment load.
		waitFor("my topic", () -> texts().contains("周五春游请带水壶") && commentView("王芳:") != null);
		assertTrue(texts().contains("我的主页"));
		assertTrue(!texts().contains("数学作业第三页"));
		// 点评论里的作者名: 进入王芳的主页
		TextView comment = commentView("王芳:");
		// The clickable span over the first two characters is the commenter's two-character name;
		// its onClick is called directly instead of through a touch.
		ClickableSpan[] names = ((Spanned) comment.getText()).getSpans(0, 2, ClickableSpan.class);
		names[0].onClick(comment);
		waitFor("her page", () -> engine.getCurState() == 70 && texts().contains("数学作业第三页"));
		assertTrue(texts().contains("王芳"));
		assertTrue(!texts().contains("周五春游请带水壶"));
		// 返回: 又是我的主页
		shown(R.id.left_btn).performClick();
		waitFor("my page again", () -> engine.getCurState() == 70 && texts().contains("周五春游请带水壶"));
		// 换背景: 点背景, 从相册选图, 裁剪后上传
		shown(R.id.header_bg_iv).performClick();
		popupButton(R.id.photos_btn).performClick();
		// 相册 (宿主) 交回选中的图片
		File picture = writePicture(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "spring.jpg"), 800, 600);
		assertEquals(Intent.ACTION_GET_CONTENT, hostResult(new Intent().setData(Uri.fromFile(picture))).getAction());
		waitForState(75);
		shown(R.id.modify_avatar_save).performClick();
		waitFor("background on server", () -> MyselfProbe.homeBg(ME) != null);
		waitForState(70);
		// The success toast appears only after the upload finishes and the page returns to 70.
		assertEquals("更换成功", ShadowToast.getTextOfLatestToast());
		assertTrue(MyselfProbe.mediaSize(MyselfProbe.homeBg(ME)) > 0);
	}

	/** 评论只有空白: 提示, 不发出 */
	@Test
	public void blankCommentRefused() throws Exception {
		long mine = ForumProbe.publish(ME, 501, 1, "周五春游请带水壶");
		openMyPage();
		waitFor("my topic", () -> texts().contains("周五春游请带水壶"));
		shown(R.id.comment_iv).performClick();
		// Spaces and a newline only; send must refuse and leave the topic without comments.
		type(R.id.input_ed, "  \n ");
		shown(R.id.send_btn).performClick();
		assertEquals(app.getString(R.string.empty_msg_alarm), ShadowToast.getTextOfLatestToast());
		assertTrue(ForumProbe.comments(mine).isEmpty());
	}

	// ---------- 任教信息 (state 39 → 40) ----------

	private void openChangeTeachInfo() throws Exception {
		openMyself(TEACHER);
		// Both entries must be loaded before opening state 39, whose list shows the school and the
		// two classes.
		waitFor("teach info", () -> TeachInfoManager.getInstance().getInfoList().size() == 2);
		shown(R.id.setting_class_info_btn).performClick();
		waitForState(39);
		assertTrue(texts().contains("实验小学"));
		assertTrue(texts().contains("三年级二班"));
		assertTrue(texts().contains("四年级一班"));
		shown(R.id.btn_chg_teacher_info).performClick();
		waitForState(40);
		// The contact phone field is prefilled with the login number.
		assertEquals(TEACHER, text(R.id.phone_number_et));
	}

	@Test
	public void requestTeachInfoChange() throws Exception {
		openChangeTeachInfo();
		((Spinner) shown(R.id.service_select_spinner)).setSelection(1);
		// Idling lets the spinner's selection callback run before confirm, so the request records
		// type 1.
		ShadowLooper.idleMainLooper();
		type(R.id.phone_number_et, "13812345678");
		shown(R.id.confirm_btn).performClick();
		waitFor("done dialog", () -> "业务变更已提交".equals(dialogMessage()));
		// The recorded request carries the chosen type and the typed phone number.
		assertEquals("[修改任教信息：类型1 13812345678]", MyselfProbe.requests(ME));
		// The negative button closes the dialog and returns to the teach info page.
		dialogButton(DialogInterface.BUTTON_NEGATIVE);
		waitForState(39);
	}

	/** 联系电话不是手机号: 提示, 不提交 */
	@Test
	public void badPhoneRefused() throws Exception {
		openChangeTeachInfo();
		// Ten digits, one short of a mobile number, so the request is refused and nothing is
		// recorded.
		type(R.id.phone_number_et, "1701234567");
		shown(R.id.confirm_btn).performClick();
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		assertEquals("[]", MyselfProbe.requests(ME));
		assertEquals(40, engine.getCurState());
	}

	// ---------- 积分商城和网页页签 (state 99, 65, 100, 114) ----------

	/** 界面里的 WebView (宿主的浏览器内核) */
	private WebView webView() {
		// Takes the first WebView found in the current hierarchy.
		return (WebView) find(v -> v instanceof WebView);
	}

	/** WebView 被要求打开的地址 */
	private String loadedUrl() {
		// The shadow only records the last address passed to loadUrl; it does not fetch anything.
		return shadowOf(webView()).getLastLoadedUrl();
	}

	/** 地址里 "/sid/" 之后的参数, 用约定的 AES 密钥解开 */
	private static JSONObject sid(String url) throws Exception {
		// Everything after "/sid/" (5 characters) is hex, two characters per byte, so "0a1b"
		// becomes bytes 0x0a and 0x1b.
		String hex = url.substring(url.indexOf("/sid/") + 5);
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		// The key is parsed from the 32-character hex literal the same way into 16 bytes; the same
		// bytes also serve as the CBC IV.
		byte[] key = new byte[16];
		for (int i = 0; i < 16; i++) {
			key[i] = (byte) Integer.parseInt("0123456789abcdef0123456789abcdef".substring(2 * i, 2 * i + 2), 16);
		}
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
		return new JSONObject(new String(c.doFinal(data), "UTF-8"));
	}

	/** 宿主的浏览器内核按地址向服务器取页面 */
	private static String fetch(String url) throws Exception {
		// Under Robolectric the WebView loads nothing, so the page is fetched over a real HTTP
		// connection to check what the server would serve.
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// Any status other than 200 fails before the body is read.
		assertEquals(200, con.getResponseCode());
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	private static void assertMe(JSONObject p) throws Exception {
		// All four fields are compared as strings, including uid and role.
		assertEquals(TEACHER, p.getString("mobile"));
		assertEquals("1001", p.getString("uid"));
		assertEquals("1", p.getString("role"));
		assertEquals("android", p.getString("platform"));
	}

	@Test
	public void creditsMall() throws Exception {
		openMyself(TEACHER);
		shown(R.id.setting_credits_btn).performClick();
		waitForState(99);
		assertEquals("我的积分", text(R.id.title));
		String url = loadedUrl();
		// The sid segment is appended directly to the credits page path.
		assertTrue(url, url.startsWith("http://credits.example/apps/exchange/Client/shangcheng/sid/"));
		assertMe(sid(url));
		assertTrue(fetch(url).contains("积分商城"));
		// Closing the credits browser returns to my page (11).
		shown(R.id.web_close_btn).performClick();
		waitForState(11);
	}

	@Test
	public void webTabs() throws Exception {
		ForumProbe.publish(1002, 501, 3, "{\"title\":\"春季运动会\",\"comment\":\"精彩回顾\",\"url\":\""
				+ MyselfProbe.base() + "/growth/share/12\"}");
		// Logging in lands on the main tabs, where the growth and training tabs are.
		login(TEACHER, PWD);
		// 成长页签: 地址带加密参数
		shown(R.id.tab_class_btn).performClick();
		waitForState(65);
		String url = loadedUrl();
		assertTrue(url, url.startsWith(MyselfProbe.base() + "/growth/sid/"));
		assertMe(sid(url));
		assertTrue(fetch(url).contains("成长记录"));
		// 页面里点了一个链接: 在应用内的浏览器 (99) 里打开
		WebView growth = webView();
		// Calling the WebViewClient directly simulates a link tap; the link opens in the in-app
		// browser (99) unchanged, with no sid added.
		shadowOf(growth).getWebViewClient().shouldOverrideUrlLoading(growth, MyselfProbe.base() + "/growth/item/7");
		waitForState(99);
		assertEquals(MyselfProbe.base() + "/growth/item/7", loadedUrl());
		// Back from the in-app browser returns to the growth tab (65).
		shown(R.id.web_back_btn).performClick();
		waitForState(65);
		// 培训页签
		shown(R.id.tab_training_btn).performClick();
		waitForState(100);
		// The training address carries no sid segment.
		assertEquals(MyselfProbe.base() + "/training", loadedUrl());
		assertTrue(fetch(loadedUrl()).contains("教师培训"));
		WebView training = webView();
		shadowOf(training).getWebViewClient().shouldOverrideUrlLoading(training, MyselfProbe.base() + "/training/course/3");
		waitForState(99);
		assertEquals(MyselfProbe.base() + "/training/course/3", loadedUrl());
		// The in-app browser takes its title from the training tab it was opened from.
		assertEquals("教师培训", text(R.id.title));
		shown(R.id.web_close_btn).performClick();
		waitForState(100);
		// 论坛里分享的链接: 入栈的浏览器 (114), 地址也带加密参数
		openForums();
		tapForum("三年级二班论坛");
		// State 66 is the forum's topic list; the shared card is recognised by the title in the
		// topic JSON.
		waitFor("shared topic", () -> engine.getCurState() == 66 && texts().contains("春季运动会"));
		shown(R.id.share_ll).performClick();
		waitForState(114);
		String shared = loadedUrl();
		// Shared links also get a sid segment, appended after their own path.
		assertTrue(shared, shared.startsWith(MyselfProbe.base() + "/growth/share/12/sid/"));
		assertMe(sid(shared));
		shown(R.id.web_close_btn).performClick();
		// Because 114 is pushed on a stack, closing it pops back to the forum (66).
		waitForState(66);
	}
}
