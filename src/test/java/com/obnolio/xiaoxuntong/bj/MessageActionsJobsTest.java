package com.obnolio.xiaoxuntong.bj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemClock;
import android.text.ClipboardManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.GatewayLoginProtocol;
import com.obnolio.microschool.protocol.MessageContent;
import com.obnolio.microschool.protocol.MessagePushedProtocol;
import com.obnolio.microschool.protocol.MessageReceivedProtocol;
import com.obnolio.microschool.protocol.PushMessageProtocol;
import com.obnolio.microschool.protocol.ReplyMessageProtocol;
import com.obnolio.microschool.protocol.SendMessageProtocol;
import com.obnolio.microschool.protocol.UserActiveProtocol;
import com.obnolio.microschool.protocol.UserLoginProtocol;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.net.MessageDecoder;
import com.obnolio.xiaoxuntong.bj.net.MessageEncoder;
import com.obnolio.xiaoxuntong.bj.net.NET_CLIENT_DEF;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import server.MessageActionsProbe;
import server.SchoolServer;

/** 会话中对消息的操作、群发状态、会话详情、扬声器、新消息提醒、媒体下载（issue 11 第二部分） */
public class MessageActionsJobsTest extends AppTestBase {
	static final String TEACHER = "13800000001";
	static final long TEACHER_ID = 1001;
	static final String PARENT = "13900000001";
	static final long PARENT_ID = 2001;
	static final String PWD = "abc123";

	private final List<Peer> peers = new ArrayList<Peer>();

	@Before
	public void sdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // 宿主有存储卡
	}

	@After
	public void closePeers() {
		for (Peer p : peers) {
			p.close();
		}
	}

	// ---------------------------------------------------------------- 共用的起点

	/** 登录老师账号，点"消息"页签到会话列表 (state 2) */
	private void openTopics() throws Exception {
		login(TEACHER, PWD);
		shown(R.id.tab_message_btn).performClick();
		waitForState(2);
	}

	/** 会话列表菜单 → 发通知 → 选择接收者 (state 9)，勾选第 rows 行的班级，完成 → 会话 (state 10) */
	private void openClassTopic(int... rows) throws Exception {
		openTopics();
		shown(R.id.action).performClick();
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.pop_menu_item_msg).performClick();
		waitForState(9);
		ListView groups = (ListView) shown(R.id.reciver_group_list);
		for (int row : rows) {
			groups.performItemClick(groups.getChildAt(row), row, 0);
		}
		shown(R.id.recive_sel_ok).performClick();
		waitForState(10);
	}

	/** 在会话中发一条文字 */
	private void sendText(String text) throws Exception {
		((EditText) shown(R.id.msg_send_edit)).setText(text);
		shown(R.id.msg_send_btn).performClick();
		waitFor("sent " + text, () -> MessageActionsProbe.sent(TEACHER_ID).contains(text));
	}

	/** 会话列表中点标题为 title 的会话 → 会话 (state 10) */
	private void openTopic(String title) throws Exception {
		waitFor("topic " + title, () -> texts().contains(title));
		ListView list = (ListView) shown(R.id.topic_list);
		View row = withText(title);
		while (row.getParent() != list) {
			row = (View) row.getParent();
		}
		list.performItemClick(row, list.getPositionForView(row), 0);
		waitForState(10);
	}

	/** 会话中正文为 text 的那一行 */
	private View rowOf(String text) {
		View row = withText(text);
		while (!(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		return row;
	}

	/** 长按正文为 text 的消息气泡，在弹出的菜单中点 action 项 */
	private void messageMenu(String text, int action) throws Exception {
		View box = withText(text);
		while (box.getId() != R.id.message_content_layout && box.getId() != R.id.message_content_layout_me) {
			box = (View) box.getParent();
		}
		messageMenu(box, action);
	}

	/** 长按消息气泡 box，在弹出的菜单中点 action 项 */
	private void messageMenu(View box, int action) throws Exception {
		box.performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		Adapter items = shadowOf(menu).getAdapter();
		String title = activity.getString(action);
		for (int i = 0; i < items.getCount(); i++) {
			if (title.equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
				shadowOf(menu).clickOnItem(i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** 手指在列表顶部向下拉再松开（下拉刷新） */
	private static void pullDown(View list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 60; y <= 1000; y += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 50, 1000, 0));
	}

	/** 手指按住不放（手势识别出长按）再抬起 */
	private static void longPress(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
		ShadowLooper.idleMainLooper();
	}

	/** 一张 PNG 图片的字节 */
	private static byte[] png() throws IOException {
		BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(java.awt.Color.ORANGE);
		g.fillRect(0, 0, 40, 30);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- J19 从服务器取更早的消息

	/** 换了手机（本地没有数据库）再登录：会话里只有新消息，下拉从服务器取回更早的 */
	@Test
	public void j19_loadOlderMessages() throws Exception {
		Peer colleague = peer("13800000002");
		openTopics();
		for (int i = 1; i <= 3; i++) {
			colleague.sendText(TEACHER_ID, "旧消息" + i, 2);
		}
		waitFor("received", () -> texts().contains("旧消息3"));
		// 新手机：没有本地数据库，重新登录
		app.deleteDatabase("microschool");
		restartApp();
		waitForState(1);
		((EditText) activity.findViewById(R.id.phone_number_edit_text)).setText(TEACHER);
		((EditText) activity.findViewById(R.id.pwd_edit_text)).setText(PWD);
		activity.findViewById(R.id.login_btn).performClick();
		waitForState(3);
		colleague.sendText(TEACHER_ID, "新消息", 2);
		shown(R.id.tab_message_btn).performClick();
		waitForState(2);
		openTopic("王芳");
		waitFor("new", () -> texts().contains("新消息"));
		assertTrue(!texts().contains("旧消息"));
		pullDown(shown(R.id.msg_content_list));
		waitFor("older", () -> texts().contains("旧消息1") && texts().contains("旧消息3"));
		TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.new_data_toast_message);
		assertEquals(activity.getString(R.string.new_data_toast_message, 3), toast.getText().toString());
	}

	// ---------------------------------------------------------------- J20 对一条消息的操作

	@Test
	public void j20_replyCopyFavouriteDelete() throws Exception {
		Peer colleague = peer("13800000002");
		openTopics();
		colleague.sendText(TEACHER_ID, "请确认课表", 1); // 要求回执
		openTopic("王芳");
		// 快捷回复：回复内容到了服务器（发送者那边），回复按钮消失
		rowOf("请确认课表").findViewById(R.id.quick_reply_message_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor("reply", () -> "收到".equals(MessageActionsProbe.replyOf(TEACHER_ID, "请确认课表")));
		assertTrue(!rowOf("请确认课表").findViewById(R.id.quick_reply_message_btn).isShown());
		// 复制
		messageMenu("请确认课表", R.string.copy_text);
		assertEquals("请确认课表", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		// 收藏 → 收藏夹 (58)，返回会话
		messageMenu("请确认课表", R.string.sav_text);
		waitForState(58);
		activity.onBackPressed();
		waitForState(10);
		// 删除：服务器上也删掉
		messageMenu("请确认课表", R.string.del_text);
		waitFor("deleted", () -> !MessageActionsProbe.received(TEACHER_ID).contains("请确认课表"));
		waitFor("gone", () -> !texts().contains("请确认课表"));
		assertEquals(activity.getString(R.string.tip_delete_msg_success), ShadowToast.getTextOfLatestToast());
	}

	/** 断网时发出的消息显示失败图标，联网后点它重发 */
	@Test
	public void j20_resendFailedMessage() throws Exception {
		openClassTopic(2);
		SchoolServer.stop();
		waitFor("offline", () -> !service.isLogin());
		((EditText) shown(R.id.msg_send_edit)).setText("作业已布置");
		shown(R.id.msg_send_btn).performClick();
		ShadowLooper.idleMainLooper();
		ImageView state = (ImageView) shown(R.id.message_state_me);
		assertEquals(R.drawable.msg_send_fail, shadowOf(state.getDrawable()).getCreatedFromResId());
		SchoolServer.start(Conf.GATEWAY_SERVER_PORT, HTTP_PORT, new File("stubs/school.json"));
		waitFor("online", () -> service.isLogin());
		state.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("resent", () -> MessageActionsProbe.sent(TEACHER_ID).contains("作业已布置"));
		waitFor("sent icon", () -> shadowOf(((ImageView) shown(R.id.message_state_me)).getDrawable())
				.getCreatedFromResId() == R.drawable.msg_send_success);
	}

	/** 收到的图片：点开大图，长按保存到相册；再存一次只提示文件已存在（不覆盖） */
	@Test
	public void j20_savePicture() throws Exception {
		Peer colleague = peer("13800000002");
		openTopics();
		colleague.sendPicture(TEACHER_ID, png());
		openTopic("王芳");
		// 预览图下载完后缩略图不再是"下载失败"图标
		waitFor("preview", () -> shadowOf(((ImageView) shown(R.id.show_round_pic)).getDrawable())
				.getCreatedFromResId() != R.drawable.msg_thumb_break);
		shown(R.id.message_content_layout).performClick();
		longPress(shown(R.id.msg_show_pic));
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.save_btn).performClick();
		File folder = new File(Environment.getExternalStorageDirectory(), "dcim/Camera");
		assertEquals(activity.getString(R.string.tip_save_image_path, folder.getPath() + "/"), ShadowToast.getTextOfLatestToast());
		File[] saved = folder.listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].length() > 0);
		longPress(shown(R.id.msg_show_pic));
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.save_btn).performClick();
		assertEquals(activity.getString(R.string.tip_file_exist), ShadowToast.getTextOfLatestToast());
		assertEquals(1, folder.listFiles().length);
	}

	// ---------------------------------------------------------------- J21 群发消息的送达与回复

	@Test
	public void j21_massMessageState() throws Exception {
		Peer parent = peer(PARENT);
		openClassTopic(2);
		sendText("周五开家长会");
		parent.reply(parent.awaitMessage().messageID, "收到");
		waitFor("replied", () -> "收到".equals(MessageActionsProbe.replyOf(PARENT_ID, "周五开家长会")));
		shown(R.id.message_state_me).performClick();
		waitForState(14);
		waitFor("states", () -> texts().contains("已送达(1人)") && texts().contains("发送中(1人)"));
		// 已回复的接收人：点头像弹出回复内容
		View cell = (View) withText("张小雨爸爸").getParent();
		GridView grid = (GridView) cell.getParent();
		grid.performItemClick(cell, grid.getPositionForView(cell), 0);
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		assertEquals("收到", ((TextView) pop.getContentView().findViewById(R.id.tip_tv)).getText().toString());
	}

	/** 手机没有网络时打开发送状态：只提示网络不可用，不请求 */
	@Test
	public void j21_offlineStateShowsNetworkTip() throws Exception {
		openClassTopic(2);
		sendText("周五开家长会");
		waitFor("sent icon", () -> shown(R.id.message_state_me).isShown());
		// 手机断网（飞行模式）
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shown(R.id.message_state_me).performClick();
		waitForState(14);
		assertEquals(activity.getString(R.string.network_disable), ShadowToast.getTextOfLatestToast());
		assertTrue(!texts().contains(activity.getString(R.string.send_finish)));
	}

	// ---------------------------------------------------------------- J22 会话详情

	@Test
	public void j22_topicDetails() throws Exception {
		MessageActionsProbe.addParents(101, 2101, 7);
		openClassTopic(2, 3);
		sendText("下周春游");
		shown(R.id.right_btn).performClick();
		waitForState(15);
		// 接收人超过 8 个：全部接收人 (27)
		shown(R.id.topic_detail_all_receivers_btn).performClick();
		waitForState(27);
		assertTrue(texts().contains("(10人)") && texts().contains("学生7爸爸") && texts().contains("孙浩妈妈"));
		shown(R.id.left_btn).performClick();
		waitForState(15);
		// 改名 (28)，只存在本地
		shown(R.id.topic_detail_topic_title_btn).performClick();
		waitForState(28);
		((EditText) shown(R.id.input_name)).setText("春游通知");
		shown(R.id.right_btn).performClick();
		waitForState(15);
		assertTrue(texts().contains("春游通知"));
		// 置顶
		shown(R.id.topic_detail_topic_top_btn).performClick();
		assertTrue(((CheckBox) shown(R.id.topic_detail_set_top)).isChecked());
		// 保存为群组：服务器建群（10 位接收人和自己）
		shown(R.id.topic_detail_topic_save_btn).performClick();
		waitFor("saved", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "保存成功".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertEquals(11, MessageActionsProbe.groupSize("春游通知"));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// 清空记录：服务器上的消息也删掉
		shown(R.id.topic_detail_topic_empty_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("cleared", () -> !MessageActionsProbe.sent(TEACHER_ID).contains("下周春游"));
		// 删除会话 → 会话列表中不再有它
		shown(R.id.topic_detail_delete_topic).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForState(2);
		assertTrue(!texts().contains("春游通知"));
	}

	/** 没发过消息的会话还没保存：详情按钮只提示 */
	@Test
	public void j22_unsavedTopicHasNoDetails() throws Exception {
		openClassTopic(2);
		shown(R.id.right_btn).performClick();
		assertEquals(activity.getString(R.string.empty_topic_tip), ShadowToast.getTextOfLatestToast());
		assertEquals(10, engine.getCurState());
	}

	// ---------------------------------------------------------------- J23 扬声器 / 听筒

	@Test
	public void j23_speakerEarpiece() throws Exception {
		Peer colleague = peer("13800000002");
		openTopics();
		colleague.sendAudio(TEACHER_ID, new byte[2048], 3);
		// 会话列表菜单：切换到听筒模式
		shown(R.id.action).performClick();
		View menu = shadowOf(app).getLatestPopupWindow().getContentView();
		TextView mode = (TextView) menu.findViewById(R.id.pop_menu_mode_text);
		assertEquals(activity.getString(R.string.in_call_mode), mode.getText().toString());
		menu.findViewById(R.id.pop_menu_item_speakmode).performClick();
		assertEquals(activity.getString(R.string.speak_phone_mode), mode.getText().toString());
		// 设置随用户保存：重新启动后会话中显示听筒图标
		restartApp();
		waitForState(3);
		shown(R.id.tab_message_btn).performClick();
		waitForState(2);
		openTopic("王芳");
		assertTrue(shown(R.id.speaker_mode_iv).isShown());
		// 语音消息的菜单：改回扬声器播放，图标消失
		messageMenu(shown(R.id.message_content_layout), R.string.speak_phone_play);
		assertTrue(!activity.findViewById(R.id.speaker_mode_iv).isShown());
	}

	// ---------------------------------------------------------------- B2 新消息通知与提示音

	/** 我 → 设置 → 新消息提醒 → 提醒时段 (45) */
	private void openRemindTime() throws Exception {
		shown(R.id.tab_config_btn).performClick();
		waitForState(11);
		shown(R.id.right_btn).performClick();
		waitForState(98);
		shown(R.id.setting_new_msg_notify_btn).performClick();
		waitForState(42);
		shown(R.id.msg_remind_time_setting_rl).performClick();
		waitForState(45);
	}

	/** 提醒时段页中点开始或结束时间，在时间选择框里选 hh:mm */
	private void pickTime(int row, int hour, int minute) {
		shown(row).performClick();
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		d.updateTime(hour, minute);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** 后台时来消息：通知栏显示发送者和内容；全天提醒时响默认提示音，提醒时段以外不响 */
	@Test
	public void b2_notificationAndRing() throws Exception {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
		AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_RING, 5, 0); // 手机没有静音
		Peer colleague = peer("13800000002");
		login(TEACHER, PWD);
		// 全天提醒
		openRemindTime();
		shown(R.id.all_day_remind_rl).performClick();
		shown(R.id.left_btn).performClick();
		waitForState(42);
		activityController.pause();
		colleague.sendText(TEACHER_ID, "下午开会", 2);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("王芳", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("下午开会", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		DataSource tone = DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		waitFor("ring", () -> players.size() == 1 && tone.equals(players.get(0).getDataSource())
				&& players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
		// 回到前台（通知清掉），改成不含现在的提醒时段
		activityController.resume();
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		shown(R.id.msg_remind_time_setting_rl).performClick();
		waitForState(45);
		shown(R.id.all_day_remind_rl).performClick();
		if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12) {
			pickTime(R.id.end_time_setting_rl, 21, 0);
			pickTime(R.id.start_time_setting_rl, 20, 0);
		} else {
			pickTime(R.id.start_time_setting_rl, 1, 0);
			pickTime(R.id.end_time_setting_rl, 2, 0);
		}
		shown(R.id.left_btn).performClick();
		waitForState(42);
		activityController.pause();
		colleague.sendText(TEACHER_ID, "明早升旗", 2);
		waitFor("notification", () -> shadowOf(nm).getAllNotifications().size() == 1
				&& "明早升旗".equals(shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
		assertEquals(1, players.size());
	}

	// ---------------------------------------------------------------- B7 媒体下载后刷新

	/** 按手机号查到陌生人：头像下载完，下载线程的 DATA_CHANGE 广播送到了 Engine */
	@Test
	public void b7_avatarDownloadReachesEngine() throws Exception {
		MessageActionsProbe.addStranger(1009, "13800000009", "周老师", png());
		login(TEACHER, PWD);
		shown(R.id.right_btn).performClick();
		waitForState(20);
		((EditText) shown(R.id.input_phonenum)).setText("13800000009");
		shown(R.id.input_phonenum_start_find).performClick();
		waitForState(6);
		assertTrue(texts().contains("周老师"));
		Intent refresh = new Intent("com.obnolio.xiaoxuntong.bj.action.RECV_MSG");
		waitFor("download broadcast", () -> {
			for (Intent i : shadowOf(app).getBroadcastIntents()) {
				if (refresh.getAction().equals(i.getAction()) && i.getIntExtra("msg", 0) == 2) {
					return true;
				}
			}
			return false;
		});
		File avatars = new File(UserManager.getInstance().getAvatarDir());
		assertTrue(avatars.listFiles().length > 0);
		boolean engineListens = false;
		for (BroadcastReceiver r : shadowOf(app).getReceiversForIntent(refresh)) {
			engineListens |= r instanceof Engine.InnerMessageReceiver;
		}
		assertTrue(engineListens);
	}

	/** 窗口中正文为 text 的可见 TextView */
	private View withText(String text) {
		View v = findText(activity.getWindow().getDecorView(), text);
		assertNotNull("no view with text " + text + "\n" + texts(), v);
		return v;
	}

	private static View findText(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findText(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- 第二个账号

	/** 第二个客户端：用项目自己的协议类和帧格式登录另一个账号 */
	static class Peer {
		final Socket socket;
		final DataOutputStream out;
		final LinkedBlockingQueue<byte[]> in = new LinkedBlockingQueue<byte[]>();
		final List<byte[]> kept = new ArrayList<byte[]>();
		long userId;

		Peer(String phone, String pwd) throws Exception {
			socket = new Socket(Conf.GATEWAY_SERVER_IP, Conf.GATEWAY_SERVER_PORT);
			out = new DataOutputStream(socket.getOutputStream());
			final DataInputStream din = new DataInputStream(socket.getInputStream());
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						while (true) {
							byte[] f = new byte[din.readInt()];
							din.readFully(f);
							in.add(MessageDecoder.decrypt(f, NET_CLIENT_DEF.KEY.getBytes()));
						}
					} catch (IOException e) {
						// 连接关闭
					}
				}
			});
			t.setDaemon(true);
			t.start();
			int version = phone.startsWith("139") ? Conf.VERSION_TYPE_PARENT : Conf.VERSION_TYPE_TEACHER;
			GatewayLoginProtocol gw = new GatewayLoginProtocol();
			gw.gatewayAddr = Conf.GATEWAY_SERVER_IP;
			gw.gatewayPort = Conf.GATEWAY_SERVER_PORT;
			gw.clientAddr = "";
			send(gw, 0x0101);
			await(0x0102, new GatewayLoginProtocol());
			UserActiveProtocol act = new UserActiveProtocol();
			act.phoneNumber = phone;
			act.password = pwd;
			act.version = version;
			send(act, 0x1201);
			userId = await(0x1202, new UserActiveProtocol()).userId;
			UserLoginProtocol lg = new UserLoginProtocol();
			lg.userId = userId;
			lg.password = pwd;
			lg.version = version;
			lg.currentDeviceId = "peer";
			lg.clientVersion = "";
			lg.phoneModel = "";
			lg.systemVersion = "";
			send(lg, 0x1101);
			assertEquals(0, await(0x1102, new UserLoginProtocol()).errorCode);
		}

		synchronized void send(AbstractProtocol p, int cmd) throws IOException {
			p.command = (short) cmd;
			byte[] b = MessageEncoder.encrypt(p.clientPack(), NET_CLIENT_DEF.KEY.getBytes());
			out.writeInt(b.length);
			out.write(b);
			out.flush();
		}

		/** 等到命令字为 cmd 的一帧（其余的帧留着），解到 p 中 */
		<T extends AbstractProtocol> T await(int cmd, T p) throws Exception {
			long end = System.currentTimeMillis() + 15000;
			while (true) {
				for (byte[] f : kept) {
					if ((((f[0] & 0xFF) << 8) | (f[1] & 0xFF)) == cmd) {
						kept.remove(f);
						p.clientUnpack(f);
						return p;
					}
				}
				byte[] f = in.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
				assertNotNull("peer: no frame 0x" + Integer.toHexString(cmd), f);
				kept.add(f);
			}
		}

		/** 发一条文字给 to；msgtype 1 要求回执 */
		void sendText(long to, String text, int msgtype) throws Exception {
			SendMessageProtocol p = new SendMessageProtocol();
			p.receiverIDs = new long[] { to };
			p.contentType = 1;
			p.content = text.getBytes(StandardCharsets.UTF_8);
			p.msgtype = msgtype;
			send(p, 0x2101);
			assertEquals(0, await(0x2102, new SendMessageProtocol()).errorCode);
		}

		/** 发一张图片给 to */
		void sendPicture(long to, byte[] png) throws Exception {
			SendMessageProtocol p = new SendMessageProtocol();
			p.receiverIDs = new long[] { to };
			p.contentType = 2;
			p.content = png;
			p.suffix = "png";
			p.msgtype = 2;
			send(p, 0x2101);
			assertEquals(0, await(0x2102, new SendMessageProtocol()).errorCode);
		}

		/** 发一段语音给 to，seconds 秒 */
		void sendAudio(long to, byte[] audio, int seconds) throws Exception {
			SendMessageProtocol p = new SendMessageProtocol();
			p.receiverIDs = new long[] { to };
			p.contentType = 4;
			p.content = audio;
			p.suffix = "3gp";
			p.length = seconds;
			p.msgtype = 2;
			send(p, 0x2101);
			assertEquals(0, await(0x2102, new SendMessageProtocol()).errorCode);
		}

		/** 收到一条推送的消息，像客户端一样回送"已送达""已接收" */
		MessageContent awaitMessage() throws Exception {
			PushMessageProtocol push = await(0x2103, new PushMessageProtocol());
			MessageContent mc = push.messages[0];
			MessagePushedProtocol pushed = new MessagePushedProtocol();
			pushed.terminateID = mc.messageID;
			pushed.sendTime = mc.date;
			send(pushed, 0x2104);
			MessageReceivedProtocol received = new MessageReceivedProtocol();
			received.terminateID = mc.messageID;
			send(received, 0x2106);
			return mc;
		}

		void reply(long terminateId, String text) throws Exception {
			ReplyMessageProtocol p = new ReplyMessageProtocol();
			p.messageID = terminateId;
			p.content = text;
			send(p, 0x2116);
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// 已关闭
			}
		}
	}

	private Peer peer(String phone) throws Exception {
		Peer p = new Peer(phone, PWD);
		peers.add(p);
		return p;
	}
}
