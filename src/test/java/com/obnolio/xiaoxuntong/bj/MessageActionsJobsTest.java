/*
 * Exercises what a teacher can do with messages already in a conversation, plus the features
 * around them: fetching older history, reply, copy, favourite and delete, resend after failure,
 * saving pictures, mass-message states, topic details, speaker mode, notifications with their
 * ring, and media download broadcasts. Tests log in through AppTestBase helpers, act as other
 * users through ProtocolPeer clients, read server-side results through MessageActionsProbe, and
 * stop or restart SchoolServer to simulate going offline. openTopic and messageMenu hold the
 * shared steps of opening a conversation and choosing an item from a bubble's long-press menu.
 */
package com.obnolio.xiaoxuntong.bj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnolio.microschool.protocol.MessageContent;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import server.MessageActionsProbe;
import server.SchoolServer;

/** 会话中对消息的操作、群发状态、会话详情、扬声器、新消息提醒、媒体下载 */
public class MessageActionsJobsTest extends AppTestBase {
	// ---------------------------------------------------------------- 共用的起点

	/** 在会话中发一条文字 */
	private void sendText(String text) throws Exception {
		// Returns only after the server records the text as sent by TEACHER_ID, so callers can
		// count on the message existing on the server.
		type(R.id.msg_send_edit, text);
		shown(R.id.msg_send_btn).performClick();
		waitFor("sent " + text, () -> MessageActionsProbe.sent(TEACHER_ID).contains(text));
	}

	/** 会话列表中点标题为 title 的会话 → 会话 (state 10) */
	private void openTopic(String title) throws Exception {
		// The row has to be on screen before tapRow can find it, because the topic list may still
		// be filling in.
		waitFor("topic " + title, () -> texts().contains(title));
		tapRow((ListView) shown(R.id.topic_list), title);
		waitForState(10);
	}

	/** 长按正文为 text 的消息气泡，在弹出的菜单中点 action 项 */
	private void messageMenu(String text, int action) throws Exception {
		View box = withText(text);
		// Climbs from the text view through its parents until it reaches the bubble layout for a
		// received or an own message, because that layout carries the long-press menu.
		while (box.getId() != R.id.message_content_layout && box.getId() != R.id.message_content_layout_me) {
			box = (View) box.getParent();
		}
		longClickMenu(box, activity.getString(action));
	}

	/** 会话中正文为 text 的那一行 */
	private View msgRow(String text) {
		return row((ListView) shown(R.id.msg_content_list), text);
	}

	// ---------------------------------------------------------------- 从服务器取更早的消息

	/** 换了手机（本地没有数据库）再登录：会话里只有新消息，下拉从服务器取回更早的 */
	@Test
	public void loadOlderMessages() throws Exception {
		ProtocolPeer colleague = peer("13800000002");
		openTopics(TEACHER);
		for (int i = 1; i <= 3; i++) {
			colleague.sendText(TEACHER_ID, "旧消息" + i, 2);
		}
		waitFor("received", () -> texts().contains("旧消息3"));
		// 新手机：没有本地数据库，重新登录
		app.deleteDatabase("microschool");
		restartApp();
		waitForState(1);
		typeLogin(TEACHER, PWD);
		waitForState(3);
		colleague.sendText(TEACHER_ID, "新消息", 2);
		shown(R.id.tab_message_btn).performClick();
		waitForState(2);
		openTopic("王芳");
		waitFor("new", () -> texts().contains("新消息"));
		assertTrue(!texts().contains("旧消息"));
		pullDown(shown(R.id.msg_content_list));
		waitFor("older", () -> texts().contains("旧消息1") && texts().contains("旧消息3"));
		// The toast carries 3, the number of older messages the pull-down brought in.
		assertEquals(activity.getString(R.string.new_data_toast_message, 3), customToast());
	}

	// ---------------------------------------------------------------- 对一条消息的操作

	@Test
	public void replyCopyFavouriteDelete() throws Exception {
		ProtocolPeer colleague = peer("13800000002");
		openTopics(TEACHER);
		colleague.sendText(TEACHER_ID, "请确认课表", 1); // 要求回执
		openTopic("王芳");
		// 快捷回复：回复内容到了服务器（发送者那边），回复按钮消失
		msgRow("请确认课表").findViewById(R.id.quick_reply_message_btn).performClick();
		// Item 0 of the quick-reply list is the one the server must then record as 收到.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor("reply", () -> "收到".equals(MessageActionsProbe.replyOf(TEACHER_ID, "请确认课表")));
		assertTrue(!msgRow("请确认课表").findViewById(R.id.quick_reply_message_btn).isShown());
		// 复制
		messageMenu("请确认课表", R.string.copy_text);
		// Copying has to put exactly the message text on the clipboard.
		assertEquals("请确认课表", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		// 收藏 → 收藏夹 (58)，返回会话
		messageMenu("请确认课表", R.string.sav_text);
		waitForState(58);
		activity.onBackPressed();
		waitForState(10);
		// 删除：服务器上也删掉
		messageMenu("请确认课表", R.string.del_text);
		// The deletion must also remove the message from TEACHER_ID's received list on the server,
		// not only from the screen.
		waitFor("deleted", () -> !MessageActionsProbe.received(TEACHER_ID).contains("请确认课表"));
		waitFor("gone", () -> !texts().contains("请确认课表"));
		assertEquals(activity.getString(R.string.tip_delete_msg_success), ShadowToast.getTextOfLatestToast());
	}

	/** 断网时发出的消息显示失败图标，联网后点它重发 */
	@Test
	public void resendFailedMessage() throws Exception {
		openClasses("三年级二班");
		// Stopping the server drops the login; a message sent in this state shows the failure icon
		// as soon as the main looper runs.
		SchoolServer.stop();
		waitFor("offline", () -> !service.isLogin());
		type(R.id.msg_send_edit, "作业已布置");
		shown(R.id.msg_send_btn).performClick();
		ShadowLooper.idleMainLooper();
		ImageView state = (ImageView) shown(R.id.message_state_me);
		assertEquals(R.drawable.msg_send_fail, shadowOf(state.getDrawable()).getCreatedFromResId());
		// Restarting on the same ports with the same stub data lets the service log back in by
		// itself; the test waits for that before tapping the failure icon.
		SchoolServer.start(Conf.GATEWAY_SERVER_PORT, HTTP_PORT, new File("stubs/school.json"));
		waitFor("online", () -> service.isLogin());
		state.performClick();
		// Resending asks for confirmation first.
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		waitFor("resent", () -> MessageActionsProbe.sent(TEACHER_ID).contains("作业已布置"));
		waitFor("sent icon", () -> shadowOf(((ImageView) shown(R.id.message_state_me)).getDrawable())
				.getCreatedFromResId() == R.drawable.msg_send_success);
	}

	/** 收到的图片：点开大图，长按保存到相册；再存一次只提示文件已存在（不覆盖） */
	@Test
	public void savePicture() throws Exception {
		ProtocolPeer colleague = peer("13800000002");
		openTopics(TEACHER);
		colleague.sendMessage(TEACHER_ID, 2, png(40, 30), "png", 0, 2);
		openTopic("王芳");
		// 预览图下载并解码后, 缩略图既不是"下载失败"图标也不是默认图
		waitFor("preview", () -> {
			int res = shadowOf(((ImageView) shown(R.id.show_round_pic)).getDrawable()).getCreatedFromResId();
			return res != R.drawable.msg_thumb_break && res != R.drawable.image_default;
		});
		shown(R.id.message_content_layout).performClick();
		// 原图没在本地时先下载，下载完才显示
		View big = waitForValue("big picture", () -> find(v -> v.getId() == R.id.msg_show_pic));
		longPress(big);
		popupButton(R.id.save_btn).performClick();
		File folder = new File(Environment.getExternalStorageDirectory(), "dcim/Camera");
		assertEquals(activity.getString(R.string.tip_save_image_path, folder.getPath() + "/"), ShadowToast.getTextOfLatestToast());
		File[] saved = folder.listFiles();
		// Exactly one file after the first save, and still one after the second save, shows that
		// the repeated save did not write a copy.
		assertEquals(1, saved.length);
		assertTrue(saved[0].length() > 0);
		longPress(big);
		popupButton(R.id.save_btn).performClick();
		assertEquals(activity.getString(R.string.tip_file_exist), ShadowToast.getTextOfLatestToast());
		assertEquals(1, folder.listFiles().length);
	}

	// ---------------------------------------------------------------- 群发消息的送达与回复

	@Test
	public void massMessageState() throws Exception {
		ProtocolPeer parent = peer(PARENT);
		openClasses("三年级二班");
		sendText("周五开家长会");
		// The parent's client receives the class message and then reports delivery, receipt and a
		// reply in that order; the test waits for the reply on the server before opening the state
		// screen.
		MessageContent mc = parent.awaitMessage();
		parent.delivered(mc);
		parent.received(mc);
		parent.reply(mc, "收到");
		waitFor("replied", () -> "收到".equals(MessageActionsProbe.replyOf(PARENT_ID, "周五开家长会")));
		shown(R.id.message_state_me).performClick();
		waitForState(14);
		// One receiver counts as delivered and the class's other receiver is still sending.
		waitFor("states", () -> texts().contains("已送达(1人)") && texts().contains("发送中(1人)"));
		// 已回复的接收人：点头像弹出回复内容
		View cell = (View) withText("张小雨爸爸").getParent();
		GridView grid = (GridView) cell.getParent();
		// The name's parent is the grid cell, and its position is looked up from the grid so the
		// item click matches the tapped cell.
		grid.performItemClick(cell, grid.getPositionForView(cell), 0);
		assertEquals("收到", ((TextView) popupButton(R.id.tip_tv)).getText().toString());
	}

	/** 手机没有网络时打开发送状态：只提示网络不可用，不请求 */
	@Test
	public void offlineStateShowsNetworkTip() throws Exception {
		openClasses("三年级二班");
		sendText("周五开家长会");
		// Waiting for the state icon makes sure the send finished before the network goes away.
		waitFor("sent icon", () -> shown(R.id.message_state_me).isShown());
		// 手机断网（飞行模式）
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shown(R.id.message_state_me).performClick();
		waitForState(14);
		assertEquals(activity.getString(R.string.network_disable), ShadowToast.getTextOfLatestToast());
		// Without a network no result is shown, so the send_finish text must be absent.
		assertTrue(!texts().contains(activity.getString(R.string.send_finish)));
	}

	// ---------------------------------------------------------------- 会话详情

	@Test
	public void topicDetails() throws Exception {
		MessageActionsProbe.addParents(101, 2101, 7);
		openClasses("三年级二班", "四年级一班");
		sendText("下周春游");
		shown(R.id.right_btn).performClick();
		waitForState(15);
		// 接收人超过 8 个：全部接收人 (27)
		shown(R.id.topic_detail_all_receivers_btn).performClick();
		waitForState(27);
		// The all-receivers screen shows the total of 10 and names from both classes.
		assertTrue(texts().contains("(10人)") && texts().contains("学生7爸爸") && texts().contains("孙浩妈妈"));
		shown(R.id.left_btn).performClick();
		waitForState(15);
		// 改名 (28)，只存在本地
		shown(R.id.topic_detail_topic_title_btn).performClick();
		waitForState(28);
		type(R.id.input_name, "春游通知");
		shown(R.id.right_btn).performClick();
		waitForState(15);
		assertTrue(texts().contains("春游通知"));
		// 置顶
		shown(R.id.topic_detail_topic_top_btn).performClick();
		assertTrue(((CheckBox) shown(R.id.topic_detail_set_top)).isChecked());
		// 保存为群组：服务器建群（10 位接收人和自己）
		shown(R.id.topic_detail_topic_save_btn).performClick();
		waitFor("saved", () -> "保存成功".equals(dialogMessage()));
		assertEquals(11, MessageActionsProbe.groupSize("春游通知"));
		// Dismissed so it is no longer the latest alert dialog when the next confirmation appears.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// 清空记录：服务器上的消息也删掉
		shown(R.id.topic_detail_topic_empty_btn).performClick();
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		waitFor("cleared", () -> !MessageActionsProbe.sent(TEACHER_ID).contains("下周春游"));
		// 删除会话 → 会话列表中不再有它
		shown(R.id.topic_detail_delete_topic).performClick();
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		waitForState(2);
		assertTrue(!texts().contains("春游通知"));
	}

	/** 没发过消息的会话还没保存：详情按钮只提示 */
	@Test
	public void unsavedTopicHasNoDetails() throws Exception {
		openClasses("三年级二班");
		shown(R.id.right_btn).performClick();
		assertEquals(activity.getString(R.string.empty_topic_tip), ShadowToast.getTextOfLatestToast());
		// The app stays in the conversation (state 10) instead of opening details.
		assertEquals(10, engine.getCurState());
	}

	// ---------------------------------------------------------------- 扬声器 / 听筒

	@Test
	public void speakerEarpiece() throws Exception {
		ProtocolPeer colleague = peer("13800000002");
		openTopics(TEACHER);
		// The colleague's 3gp audio message gives the conversation an item whose long-press menu
		// offers speaker playback.
		colleague.sendMessage(TEACHER_ID, 4, new byte[2048], "3gp", 3, 2);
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
		// The earpiece icon being shown after the restart proves the chosen mode was restored.
		assertTrue(shown(R.id.speaker_mode_iv).isShown());
		// 语音消息的菜单：改回扬声器播放，图标消失
		longClickMenu(shown(R.id.message_content_layout), activity.getString(R.string.speak_phone_play));
		assertTrue(!activity.findViewById(R.id.speaker_mode_iv).isShown());
	}

	// ---------------------------------------------------------------- 新消息通知与提示音

	/** 后台时来消息：通知栏显示发送者和内容；全天提醒时响默认提示音，提醒时段以外不响 */
	@Test
	public void notificationAndRing() throws Exception {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Records the shadow of every MediaPlayer the app creates, so rings can be counted. Every
		// data source reports 500 ms of media with no preparation delay, so playback can start.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
		AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_RING, 5, 0); // 手机没有静音
		ProtocolPeer colleague = peer("13800000002");
		// 我 → 设置 → 新消息提醒 → 提醒时段 (45)：全天提醒
		openRemindTime();
		shown(R.id.all_day_remind_rl).performClick();
		shown(R.id.left_btn).performClick();
		waitForState(42);
		// Pausing the activity puts the app in the background, where an incoming message produces
		// a notification and a ring.
		activityController.pause();
		colleague.sendText(TEACHER_ID, "下午开会", 2);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("王芳", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("下午开会", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		DataSource tone = DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		// Exactly one player must have started, and its source must be the default notification
		// sound.
		waitFor("ring", () -> players.size() == 1 && tone.equals(players.get(0).getDataSource())
				&& players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
		// 回到前台（通知清掉），改成不含现在的提醒时段
		activityController.resume();
		// Resuming clears the notification, so the second check starts from zero.
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		shown(R.id.msg_remind_time_setting_rl).performClick();
		waitForState(45);
		shown(R.id.all_day_remind_rl).performClick();
		// Chooses a one-hour window that excludes the current hour: before noon it is 20:00 to
		// 21:00, and from noon on it is 01:00 to 02:00. For example, a run at 15:00 gets 01:00 to
		// 02:00.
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
		// The second message still posts a notification, but outside the window no new player is
		// created, so the count stays at 1.
		assertEquals(1, players.size());
	}

	// ---------------------------------------------------------------- 媒体下载后刷新

	/** 按手机号查到陌生人：头像下载完，下载线程的 DATA_CHANGE 广播送到了 Engine */
	@Test
	public void avatarDownloadReachesEngine() throws Exception {
		// Registers a user with an avatar picture that the app downloads after searching for the
		// phone number.
		MessageActionsProbe.addStranger(1009, "13800000009", "周老师", png(40, 30));
		login(TEACHER, PWD);
		searchPhone("13800000009");
		waitForState(6);
		assertTrue(texts().contains("周老师"));
		Intent refresh = new Intent("com.obnolio.xiaoxuntong.bj.action.RECV_MSG");
		waitFor("download broadcast", () -> {
			for (Intent i : shadowOf(app).getBroadcastIntents()) {
				// Looks through every broadcast sent so far for this action with a msg extra of 2.
				if (refresh.getAction().equals(i.getAction()) && i.getIntExtra("msg", 0) == 2) {
					return true;
				}
			}
			return false;
		});
		File avatars = new File(UserManager.getInstance().getAvatarDir());
		assertTrue(avatars.listFiles().length > 0);
		boolean engineListens = false;
		// The Engine is listening if any receiver registered for this action is its
		// InnerMessageReceiver.
		for (BroadcastReceiver r : shadowOf(app).getReceiversForIntent(refresh)) {
			engineListens |= r instanceof Engine.InnerMessageReceiver;
		}
		assertTrue(engineListens);
	}

}
