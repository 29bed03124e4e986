package com.obnolio.xiaoxuntong.bj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.setting.TeachInfoManager;
import com.obnolio.xiaoxuntong.bj.widget.wheelview.WheelView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.MyselfProbe;

/**
 * 我的页签：我的页面、个人资料、头像、个人主页、任教信息、积分商城和网页页签 (J40–J46).
 * 图片要真的解码、裁剪和压缩, 所以用真实的图形库.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyselfJobsTest extends AppTestBase {
	static final long ME = 1001;

	/**
	 * 宿主设备的状态: 存储卡已插好, 系统的媒体库在 (旧 targetSdk 的应用把 file:// 的拍照输出交给相机时,
	 * 系统先请媒体库登记这个文件; Robolectric 没有媒体库, 这里的替身只把文件照原样交回)
	 */
	@Before
	public void hostDevice() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
	}

	public static class MediaStoreStandIn extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** 登录后点"我"页签，等到我的页面 (state 11) */
	private void openMyself() throws Exception {
		login("13800000001", "abc123");
		shown(R.id.tab_config_btn).performClick();
		waitForState(11);
	}

	private String text(int id) {
		return ((TextView) shown(id)).getText().toString();
	}

	// ---------- 我的页面 (state 11) ----------

	@Test
	public void j40_myPage() throws Exception {
		long topic = MyselfProbe.publish(ME, 501, 1, "今天的作业是背诵课文");
		assertEquals(0, MyselfProbe.comment(1002, topic, "收到"));
		openMyself();
		waitFor("topic count", () -> text(R.id.setting_my_page_tip).equals("1条动态"));
		waitFor("forum badge", () -> text(R.id.forum_unReadCnt_tv).equals("1"));
		waitFor("teach info", () -> TeachInfoManager.getInstance().getInfoList().size() == 2);
		assertEquals("实验小学", TeachInfoManager.getInstance().getInfoList().get(0).getAct_school());
		assertEquals("三年级二班", TeachInfoManager.getInstance().getInfoList().get(0).getAct_course_classes());
	}

	/** 存储卡没插: 进不了我的主页, 提示 */
	@Test
	public void j40_personalPageWithoutSdCard() throws Exception {
		openMyself();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		shown(R.id.setting_my_page_btn).performClick();
		assertEquals(app.getString(R.string.tip_sdcard_cannot_use_2), ShadowToast.getTextOfLatestToast());
		assertEquals(11, engine.getCurState());
	}

	// ---------- 个人资料 (state 13 → 21 / 25 / 22) ----------

	private void openUserInfo() throws Exception {
		openMyself();
		shown(R.id.setting_my_info_btn).performClick();
		waitForState(13);
	}

	@Test
	public void j41_editProfile() throws Exception {
		openUserInfo();
		// 姓名 (前后空格去掉)
		shown(R.id.user_info_name_btn).performClick();
		waitForState(21);
		((EditText) shown(R.id.input_name)).setText("  李明华 ");
		shown(R.id.right_btn).performClick();
		waitForState(13);
		assertEquals("李明华", text(R.id.user_info_name));
		assertEquals("李明华", MyselfProbe.name(ME));
		// 生日: 滚轮从 4 月 12 日拨到 6 月 15 日
		assertEquals("1982-04-12", text(R.id.user_info_birthday));
		shown(R.id.user_info_birthday_btn).performClick();
		waitForState(25);
		dragWheel((WheelView) shown(R.id.month), 2);
		dragWheel((WheelView) shown(R.id.day), 3);
		shown(R.id.right_btn).performClick();
		waitForState(13);
		assertEquals("06-15", text(R.id.user_info_birthday));
		assertEquals("06-15", MyselfProbe.birthday(ME));
		// 性别: 选"女"即保存
		assertEquals("男", text(R.id.user_info_sex));
		shown(R.id.user_info_sex_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("sex on server", () -> MyselfProbe.sex(ME) == 2);
		assertEquals("女", text(R.id.user_info_sex));
		// 签名
		shown(R.id.user_info_sign_btn).performClick();
		waitForState(22);
		((EditText) shown(R.id.input_signature)).setText("书山有路勤为径 ");
		shown(R.id.right_btn).performClick();
		waitForState(13);
		assertEquals("书山有路勤为径", text(R.id.user_info_sign));
		assertEquals("书山有路勤为径", MyselfProbe.signature(ME));
	}

	/** 手指在滚轮上慢慢拖过 items 项 (正数向上拖, 即往后翻), 停稳后抬起, 不甩动 */
	private void dragWheel(WheelView wheel, int items) throws Exception {
		int itemHeight = 2 * activity.getResources().getDimensionPixelSize(R.dimen.pick_date_font_size);
		float x = wheel.getWidth() / 2f;
		float y = wheel.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x,
					y - items * itemHeight * i / 10f, 0));
		}
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_MOVE, x, y - items * itemHeight, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1600, MotionEvent.ACTION_UP, x, y - items * itemHeight, 0));
		ShadowLooper.idleMainLooper();
	}

	/** 姓名只有空格: 提示不能为空, 不发请求, 仍在改名页 */
	@Test
	public void j41_blankNameRefused() throws Exception {
		openUserInfo();
		shown(R.id.user_info_name_btn).performClick();
		waitForState(21);
		((EditText) shown(R.id.input_name)).setText("   ");
		shown(R.id.right_btn).performClick();
		assertEquals("输入不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(21, engine.getCurState());
		assertEquals("李明", MyselfProbe.name(ME));
	}

	// ---------- 设置头像 (state 86 → 74) ----------

	/** 一张 w×h 的 JPEG 图片写到 file */
	private static void writeJpeg(File file, int w, int h) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.rgb(40, 140, 220));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** 消息页签里"还没有头像"提示的设置按钮 → 设置头像页 */
	private void openSetAvatar() throws Exception {
		login("13800000001", "abc123");
		shown(R.id.tab_message_btn).performClick();
		waitForState(2);
		shown(R.id.no_avatar_to_set_btn).performClick();
		waitForState(86);
		shown(R.id.set_avatar_btn).performClick();
	}

	@Test
	public void j42_changeAvatar() throws Exception {
		openSetAvatar();
		shown(R.id.avatar_camera_btn).performClick();
		// 相机 (宿主) 把照片写到请求里给出的文件, 然后回来
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writeJpeg(new File(out.getPath()), 640, 480);
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
		waitForState(74);
		shown(R.id.modify_avatar_save).performClick();
		waitFor("avatar on server", () -> MyselfProbe.avatar(ME) != null);
		// 上传成功后回到来时的设置头像页
		waitForState(86);
		assertTrue(MyselfProbe.mediaSize(MyselfProbe.avatar(ME)) > 0);
		assertEquals(MyselfProbe.avatar(ME), UserManager.getInstance().getUserInfo().getAvatarUrl());
	}

	/** 相册里选的不是图片: 提示无法读取, 不进裁剪页 */
	@Test
	public void j42_badPictureRefused() throws Exception {
		openSetAvatar();
		shown(R.id.avatar_photos_btn).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File notPicture = new File(app.getExternalFilesDir(null), "note.txt");
		Files.write(notPicture.toPath(), "不是图片".getBytes("UTF-8"));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notPicture)));
		waitFor("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "无法读取该图片".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals(86, engine.getCurState());
	}

	// ---------- 个人主页 (state 70, 背景 75) ----------

	/** 我的页面 → 我的主页 */
	private void openMyPage() throws Exception {
		openMyself();
		shown(R.id.setting_my_page_btn).performClick();
		waitForState(70);
	}

	/** 第一条显示 prefix 开头的评论 */
	private TextView commentView(View v, String prefix) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v.getId() == R.id.comment_tv && ((TextView) v).getText().toString().startsWith(prefix)) {
			return (TextView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView f = commentView(((ViewGroup) v).getChildAt(i), prefix);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	@Test
	public void j43_personalPage() throws Exception {
		long mine = MyselfProbe.publish(ME, 501, 1, "周五春游请带水壶");
		MyselfProbe.comment(1002, mine, "好的");
		MyselfProbe.publish(1002, 501, 1, "数学作业第三页");
		openMyPage();
		waitFor("my topic", () -> texts().contains("周五春游请带水壶") && commentView(activity.getWindow().getDecorView(), "王芳:") != null);
		assertTrue(texts().contains("我的主页"));
		assertTrue(!texts().contains("数学作业第三页"));
		// 点评论里的作者名: 进入王芳的主页
		TextView comment = commentView(activity.getWindow().getDecorView(), "王芳:");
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
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.photos_btn).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// 相册 (宿主) 交回选中的图片
		File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "spring.jpg");
		writeJpeg(picture, 800, 600);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		waitForState(75);
		shown(R.id.modify_avatar_save).performClick();
		waitFor("background on server", () -> MyselfProbe.homeBg(ME) != null);
		waitForState(70);
		assertEquals("更换成功", ShadowToast.getTextOfLatestToast());
		assertTrue(MyselfProbe.mediaSize(MyselfProbe.homeBg(ME)) > 0);
	}

	/** 评论只有空白: 提示, 不发出 */
	@Test
	public void j43_blankCommentRefused() throws Exception {
		long mine = MyselfProbe.publish(ME, 501, 1, "周五春游请带水壶");
		openMyPage();
		waitFor("my topic", () -> texts().contains("周五春游请带水壶"));
		shown(R.id.comment_iv).performClick();
		((EditText) shown(R.id.input_ed)).setText("  \n ");
		shown(R.id.send_btn).performClick();
		assertEquals(app.getString(R.string.empty_msg_alarm), ShadowToast.getTextOfLatestToast());
		assertEquals(0, MyselfProbe.commentCount(mine));
	}

	// ---------- 任教信息 (state 39 → 40) ----------

	private void openChangeTeachInfo() throws Exception {
		openMyself();
		waitFor("teach info", () -> TeachInfoManager.getInstance().getInfoList().size() == 2);
		shown(R.id.setting_class_info_btn).performClick();
		waitForState(39);
		assertTrue(texts().contains("实验小学"));
		assertTrue(texts().contains("三年级二班"));
		assertTrue(texts().contains("四年级一班"));
		shown(R.id.btn_chg_teacher_info).performClick();
		waitForState(40);
		assertEquals("13800000001", text(R.id.phone_number_et));
	}

	@Test
	public void j44_requestTeachInfoChange() throws Exception {
		openChangeTeachInfo();
		((Spinner) shown(R.id.service_select_spinner)).setSelection(1);
		ShadowLooper.idleMainLooper();
		((EditText) shown(R.id.phone_number_et)).setText("13812345678");
		shown(R.id.confirm_btn).performClick();
		waitFor("done dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && "业务变更已提交"
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals("修改任教信息：类型1 13812345678", MyselfProbe.lastRequest(ME));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitForState(39);
	}

	/** 联系电话不是手机号: 提示, 不提交 */
	@Test
	public void j44_badPhoneRefused() throws Exception {
		openChangeTeachInfo();
		((EditText) shown(R.id.phone_number_et)).setText("1701234567");
		shown(R.id.confirm_btn).performClick();
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		assertEquals(null, MyselfProbe.lastRequest(ME));
		assertEquals(40, engine.getCurState());
	}

	// ---------- 积分商城和网页页签 (state 99, 65, 100, 114) ----------

	/** 界面里的 WebView (宿主的浏览器内核) */
	private WebView webView() {
		return findWebView(activity.getWindow().getDecorView());
	}

	private static WebView findWebView(View v) {
		if (v instanceof WebView && v.isShown()) {
			return (WebView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = findWebView(((ViewGroup) v).getChildAt(i));
				if (w != null) {
					return w;
				}
			}
		}
		return null;
	}

	/** WebView 被要求打开的地址 */
	private String loadedUrl() {
		return shadowOf(webView()).getLastLoadedUrl();
	}

	/** 地址里 "/sid/" 之后的参数, 用约定的 AES 密钥解开 */
	private static JSONObject sid(String url) throws Exception {
		String hex = url.substring(url.indexOf("/sid/") + 5);
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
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
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, con.getResponseCode());
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	private static void assertMe(JSONObject p) throws Exception {
		assertEquals("13800000001", p.getString("mobile"));
		assertEquals("1001", p.getString("uid"));
		assertEquals("1", p.getString("role"));
		assertEquals("android", p.getString("platform"));
	}

	@Test
	public void j45_creditsMall() throws Exception {
		openMyself();
		shown(R.id.setting_credits_btn).performClick();
		waitForState(99);
		assertEquals("我的积分", text(R.id.title));
		String url = loadedUrl();
		assertTrue(url, url.startsWith("http://credits.example/apps/exchange/Client/shangcheng/sid/"));
		assertMe(sid(url));
		assertTrue(fetch(url).contains("积分商城"));
		shown(R.id.web_close_btn).performClick();
		waitForState(11);
	}

	@Test
	public void j46_webTabs() throws Exception {
		MyselfProbe.publish(1002, 501, 3, "{\"title\":\"春季运动会\",\"comment\":\"精彩回顾\",\"url\":\""
				+ MyselfProbe.base() + "/growth/share/12\"}");
		login("13800000001", "abc123");
		// 成长页签: 地址带加密参数
		shown(R.id.tab_class_btn).performClick();
		waitForState(65);
		String url = loadedUrl();
		assertTrue(url, url.startsWith(MyselfProbe.base() + "/growth/sid/"));
		assertMe(sid(url));
		assertTrue(fetch(url).contains("成长记录"));
		// 页面里点了一个链接: 在应用内的浏览器 (99) 里打开
		WebView growth = webView();
		shadowOf(growth).getWebViewClient().shouldOverrideUrlLoading(growth, MyselfProbe.base() + "/growth/item/7");
		waitForState(99);
		assertEquals(MyselfProbe.base() + "/growth/item/7", loadedUrl());
		shown(R.id.web_back_btn).performClick();
		waitForState(65);
		// 培训页签
		shown(R.id.tab_training_btn).performClick();
		waitForState(100);
		assertEquals(MyselfProbe.base() + "/training", loadedUrl());
		assertTrue(fetch(loadedUrl()).contains("教师培训"));
		WebView training = webView();
		shadowOf(training).getWebViewClient().shouldOverrideUrlLoading(training, MyselfProbe.base() + "/training/course/3");
		waitForState(99);
		assertEquals(MyselfProbe.base() + "/training/course/3", loadedUrl());
		assertEquals("教师培训", text(R.id.title));
		shown(R.id.web_close_btn).performClick();
		waitForState(100);
		// 论坛里分享的链接: 入栈的浏览器 (114), 地址也带加密参数
		shown(R.id.tab_config_btn).performClick();
		waitForState(11);
		shown(R.id.setting_forum_btn).performClick();
		waitForState(96);
		waitFor("forum list", () -> texts().contains("三年级二班论坛"));
		forumItem("三年级二班论坛").performClick();
		waitFor("shared topic", () -> engine.getCurState() == 66 && texts().contains("春季运动会"));
		shown(R.id.share_ll).performClick();
		waitForState(114);
		String shared = loadedUrl();
		assertTrue(shared, shared.startsWith(MyselfProbe.base() + "/growth/share/12/sid/"));
		assertMe(sid(shared));
		shown(R.id.web_close_btn).performClick();
		waitForState(66);
	}

	/** 论坛列表里名为 name 的一项 */
	private View forumItem(String name) {
		ViewGroup list = (ViewGroup) shown(R.id.forumList_ll);
		for (int i = 0; i < list.getChildCount(); i++) {
			View item = list.getChildAt(i);
			if (name.equals(((TextView) item.findViewById(R.id.forum_name_tv)).getText().toString())) {
				return item.findViewById(R.id.forum_item_rl);
			}
		}
		throw new AssertionError("no forum " + name);
	}
}
