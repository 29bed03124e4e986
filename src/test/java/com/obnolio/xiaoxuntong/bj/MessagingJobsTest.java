/*
 * Drives the teacher app through its messaging screens. Peers send messages through the protocol,
 * and the tests then check the conversation rows, search and deletion. The teacher's own sends are
 * checked both on screen and against MessagingProbe's server-side record. Delivery is
 * asynchronous, so the tests wait on engine states or on conditions instead of asserting right
 * after a click. The private helpers at the end open the action grid, confirm the latest dialog
 * and find one receiver's in-memory state on the last message sent.
 */
package com.obnolio.xiaoxuntong.bj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnolio.microschool.protocol.MessageContent;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.message.MSMessage;
import com.obnolio.xiaoxuntong.bj.message.MSMessageRecevier;
import com.obnolio.xiaoxuntong.bj.message.MessageManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import server.MessagingProbe;

/** 消息页签、选择接收者、会话中的发送 */
public class MessagingJobsTest extends AppTestBase {
	// ---------------------------------------------------------------- 会话列表 (state 2, 18)

	@Test
	public void conversationList() throws Exception {
		openTopics(TEACHER);
		peer(PARENT).sendText(TEACHER_ID, "老师好，孩子明天请假");
		waitFor("topic row", () -> texts().contains("老师好，孩子明天请假"));
		ListView list = (ListView) shown(R.id.topic_list);
		String row = textsOf(row(list, "老师好，孩子明天请假"));
		// The row must carry the 今天 time label and the sender's display name as well as the text.
		assertTrue(row, row.contains("今天") && row.contains("张小雨"));
		tapRow(list, "老师好，孩子明天请假");
		waitForState(10);
		assertTrue(texts().contains("老师好，孩子明天请假"));
		// 文章列表为空的图文消息：会话行照样显示
		peer(PARENT).sendMessage(TEACHER_ID, MSMessage.MSG_TYPE_RICHTEXT, "{\"articles\":[]}".getBytes(StandardCharsets.UTF_8), null, 0, 2);
		// After the empty rich-text message, returning to the list (state 2) must show the newer
		// message as the row preview, so the earlier text disappearing proves the row was rebuilt.
		shown(R.id.left_btn).performClick();
		waitForState(2);
		waitFor("rich text row", () -> !texts().contains("老师好，孩子明天请假"));
	}

	@Test
	public void search() throws Exception {
		openTopics(TEACHER);
		ProtocolPeer p = peer(PARENT);
		p.sendText(TEACHER_ID, "请问明天春游几点集合");
		p.sendText(TEACHER_ID, "谢谢老师");
		waitFor("topic row", () -> texts().contains("谢谢老师"));
		// A substring filters the list to the matching messages; tapping the result opens that
		// conversation at state 10 with the matched text visible.
		type(R.id.topic_search_bar, "春游");
		waitFor("search result", () -> texts().contains("请问明天春游几点集合"));
		tapRow((ListView) shown(R.id.topic_list), "春游");
		waitForState(10);
		assertTrue(texts().contains("请问明天春游几点集合"));
	}

	/** 搜到的消息在没载入的较早一页：同一页里的图片照样有预览 */
	@Test
	public void searchOlderPage() throws Exception {
		ProtocolPeer colleague = peer("13800000002");
		// The picture and the searched text are sent before the pause, so the ten later messages
		// push them out of the newest ten loaded after the restart.
		colleague.sendMessage(TEACHER_ID, 2, png(40, 30), "png", 0, 2);
		colleague.sendText(TEACHER_ID, "请问明天春游几点集合");
		// 收到时间以秒计：后面 10 条晚一秒
		Thread.sleep(1100);
		for (int i = 1; i <= 10; i++) {
			colleague.sendText(TEACHER_ID, "第" + i + "条");
		}
		openTopics(TEACHER);
		waitFor("topic row", () -> texts().contains("第10条"));
		// 重启后每个会话只载入最新的 10 条
		restartApp();
		waitForState(3);
		shown(R.id.tab_message_btn).performClick();
		waitForState(2);
		type(R.id.topic_search_bar, "春游");
		waitFor("search result", () -> texts().contains("请问明天春游几点集合"));
		tapRow((ListView) shown(R.id.topic_list), "春游");
		waitForState(10);
		// Passes only when the image view's drawable is neither the broken-thumbnail nor the
		// default resource, meaning the picture on the older page was loaded.
		waitFor("preview", () -> {
			int res = shadowOf(((ImageView) shown(R.id.show_round_pic)).getDrawable()).getCreatedFromResId();
			return res != R.drawable.msg_thumb_break && res != R.drawable.image_default;
		});
	}

	@Test
	public void topics_searchWithoutMatch() throws Exception {
		openTopics(TEACHER);
		type(R.id.topic_search_bar, "没有这条");
		assertTrue(shown(R.id.no_search_result_tv).isShown());
	}

	@Test
	public void pinAndDeleteConversation() throws Exception {
		openTopics(TEACHER);
		peer(PARENT).sendText(TEACHER_ID, "第一位家长的消息");
		peer("13900000002").sendText(TEACHER_ID, "第二位家长的消息");
		waitFor("two topics", () -> texts().contains("第一位家长的消息") && texts().contains("第二位家长的消息"));
		ListView list = (ListView) shown(R.id.topic_list);
		// The long-press item 置顶 pins the row, and the pinned row's texts then begin with that
		// label.
		longClickMenu(row(list, "第一位家长的消息"), "置顶");
		String pinned = textsOf(row(list, "第一位家长的消息"));
		assertTrue(pinned, pinned.startsWith("置顶"));
		longClickMenu(row(list, "第二位家长的消息"), "删除会话");
		waitFor("deleted", () -> !texts().contains("第二位家长的消息"));
		assertEquals(activity.getString(R.string.tip_delete_msg_success), ShadowToast.getTextOfLatestToast());
		// 服务器上只剩第一位家长发来的那条
		assertEquals(1, MessagingProbe.visibleCount(TEACHER_ID));
	}

	@Test
	public void batchDelete() throws Exception {
		openTopics(TEACHER);
		peer(PARENT).sendText(TEACHER_ID, "要批量删除的消息");
		waitFor("topic", () -> texts().contains("要批量删除的消息"));
		// Batch delete is opened from the menu and runs in state 18: rows are ticked in a separate
		// list, and the right button asks for confirmation.
		menu(R.id.pop_menu_item_batchdel);
		waitForState(18);
		tapRow((ListView) shown(R.id.topic_delete_list), "要批量删除的消息");
		shown(R.id.right_btn).performClick();
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		// Both the server deletion and the row removal happen after the positive button, so each
		// is awaited rather than asserted.
		waitFor("deleted on server", () -> MessagingProbe.visibleCount(TEACHER_ID) == 0);
		waitFor("row gone", () -> !texts().contains("要批量删除的消息"));
	}

	// ---------------------------------------------------------------- 选择接收者 (state 9)

	@Test
	public void chooseReceivers() throws Exception {
		openTopics(TEACHER);
		openReceivers();
		ListView list = (ListView) shown(R.id.reciver_group_list);
		// Taps the first group row, then filters by name twice, ticking one person each time; the
		// OK label counts both picks even though the search changed in between.
		list.performItemClick(list.getChildAt(0), 0, 0);
		type(R.id.reciver_search_bar, "王芳");
		tapRow(list, "王芳");
		type(R.id.reciver_search_bar, "赵强");
		tapRow(list, "赵强");
		assertTrue(texts(), texts().contains("确定(2人)"));
		shown(R.id.recive_sel_ok).performClick();
		waitForState(10);
		// With two receivers picked, the conversation title shows the first name followed by 等....
		assertTrue(texts(), texts().contains("王芳等..."));
	}

	@Test
	public void receivers_emptySelectionIgnored() throws Exception {
		openTopics(TEACHER);
		openReceivers();
		// With nothing picked the OK button is disabled, and even a forced click must leave the
		// engine in state 9.
		assertFalse(shown(R.id.recive_sel_ok).isEnabled());
		shown(R.id.recive_sel_ok).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(9, engine.getCurState());
	}

	// ---------------------------------------------------------------- 会话中发送 (state 10, 97)

	@Test
	public void sendTextArrivesAndStatesComeBack() throws Exception {
		openClasses("三年级二班");
		ProtocolPeer p = peer(PARENT);
		type(R.id.msg_send_edit, "明天带彩笔");
		shown(R.id.msg_send_btn).performClick();
		waitFor("on screen", () -> texts().contains("明天带彩笔"));
		MessageContent mc = p.awaitMessage();
		assertEquals("明天带彩笔", new String(mc.content, StandardCharsets.UTF_8));
		assertEquals(TEACHER_ID, mc.sender);
		// The record starts with three numbers and ends with the bracketed receiver list ending in
		// 2001, 2002; in these tests text sends start 1 1 1, voice 4 2 1, pictures 2 2 1 and the
		// flower 8 2 1.
		assertTrue(MessagingProbe.lastSent(TEACHER_ID), MessagingProbe.lastSent(TEACHER_ID).matches("1 1 1 \\[.*2001, 2002\\]"));
		// Looked up only after the send is on screen, because lastSentReceiver reads whichever
		// message is last in the current topic.
		final MSMessageRecevier r = lastSentReceiver(PARENT_ID);
		// msgState should reach 1 after the send, 3 after delivered, 4 after received and 5 after
		// a reply; each wait finishes before the next peer call, so each step is seen in order.
		waitFor("sent", () -> r.msgState == 1);
		p.delivered(mc);
		waitFor("delivered", () -> r.msgState == 3);
		p.received(mc);
		waitFor("received", () -> r.msgState == 4);
		p.reply(mc, "收到");
		waitFor("replied", () -> r.msgState == 5);
		// The server's three flags for this teacher and parent pair are all true after delivery,
		// receipt and reply.
		assertEquals("true true true", MessagingProbe.lastState(TEACHER_ID, PARENT_ID));
		assertEquals("收到", r.quickReplyContent);
		// 群发消息显示发送成功的图标（点开看各人的状态）
		assertTrue(shown(R.id.message_state_me).isShown());
	}

	@Test
	public void conversation_blankTextRefused() throws Exception {
		openClasses("三年级二班");
		// Spaces and a newline only count as blank: the send button shows a toast and nothing
		// reaches the server.
		type(R.id.msg_send_edit, "  \n ");
		shown(R.id.msg_send_btn).performClick();
		assertEquals(activity.getString(R.string.empty_msg_alarm), ShadowToast.getTextOfLatestToast());
		assertEquals(0, MessagingProbe.sentCount(TEACHER_ID));
	}

	@Test
	public void sendVoice() throws Exception {
		openClasses("三年级二班");
		shown(R.id.msg_switch_btn).performClick();
		View rec = shown(R.id.msg_record_btn);
		// Pressing switches the label to 松开 结束; the test then writes 1200 bytes into temp.3gp in
		// the audio dir as the recording and holds for 1100 ms before releasing.
		rec.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals("松开 结束", ((TextView) rec).getText().toString());
		// 麦克风录下的声音（宿主一方）：写入录音文件
		byte[] voice = new byte[1200];
		Arrays.fill(voice, (byte) 7);
		Files.write(Paths.get(UserManager.getInstance().getAudioDir() + "temp.3gp"), voice);
		Thread.sleep(1100);
		rec.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals("按住 说话", ((TextView) rec).getText().toString());
		shown(R.id.audio_record_preview_right_btn).performClick();
		waitFor("on server", () -> MessagingProbe.sentCount(TEACHER_ID) == 1);
		assertTrue(MessagingProbe.lastSent(TEACHER_ID).startsWith("4 2 1 "));
		assertEquals(1200, MessagingProbe.mediaSize(MessagingProbe.lastContent(TEACHER_ID)));
		// The 1100 ms hold is recorded as length 1, and the stored media keeps all 1200 bytes
		// written.
		assertEquals(1, MessagingProbe.lastLength(TEACHER_ID));
	}

	@Test
	public void sendPicture() throws Exception {
		openClasses("三年级二班");
		// 相册
		action("相册");
		File album = writePicture(new File(app.getCacheDir(), "album.jpg"), 64, 48);
		// The request answered with the album file must be ACTION_GET_CONTENT; the send still
		// waits for the confirmation dialog.
		assertEquals(Intent.ACTION_GET_CONTENT, hostResult(new Intent().setData(Uri.fromFile(album))).getAction());
		confirmLatestDialog();
		waitFor("album picture on server", () -> MessagingProbe.sentCount(TEACHER_ID) == 1);
		assertTrue(MessagingProbe.lastSent(TEACHER_ID).startsWith("2 2 1 "));
		// 拍照：系统的媒体库登记相机要写的文件
		action("拍照");
		// The camera request carries a file URI in EXTRA_OUTPUT, and the test writes the picture
		// to that path itself before answering with no data.
		Uri out = nextRequest().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writePicture(new File(out.getPath()), 64, 48);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, hostResult(null).getAction());
		confirmLatestDialog();
		waitFor("camera picture on server", () -> MessagingProbe.sentCount(TEACHER_ID) == 2);
		String url = MessagingProbe.lastContent(TEACHER_ID);
		assertTrue(url, url.endsWith(".webp"));
		// The text after the first '#' (the whole URL if there is none) names the stored media,
		// which must be non-empty.
		assertTrue(MessagingProbe.mediaSize(url.substring(url.indexOf('#') + 1)) > 0);
	}

	@Test
	public void sendFlower() throws Exception {
		openClasses("三年级二班");
		action("小红花");
		confirmLatestDialog();
		waitFor("flower on server", () -> MessagingProbe.sentCount(TEACHER_ID) == 1);
		assertTrue(texts().contains("送了一朵小红花"));
		// The flower goes to the whole class, so the receiver list ends with the same two ids as
		// the text send.
		assertTrue(MessagingProbe.lastSent(TEACHER_ID), MessagingProbe.lastSent(TEACHER_ID).matches("8 2 1 \\[.*2001, 2002\\]"));
	}

	@Test
	public void sendHomeworkNotice() throws Exception {
		openClasses("三年级二班");
		action("作业");
		waitForState(97);
		EditText input = (EditText) shown(R.id.input_content_tv);
		// The notice editor (state 97) opens pre-filled with 【作业】, and the typed text is appended
		// to it, so the content sent is the prefix plus the text.
		assertEquals("【作业】", input.getText().toString());
		input.append("抄写第三课生字");
		// 光标在输入框里（宿主窗口的焦点）
		shadowOf(activity).setCurrentFocus(input);
		shown(R.id.right_btn).performClick();
		waitForState(10);
		waitFor("notice on server", () -> MessagingProbe.sentCount(TEACHER_ID) == 1);
		assertEquals("【作业】抄写第三课生字", MessagingProbe.lastContent(TEACHER_ID));
		// The notice is sent as an ordinary text message, with the same leading numbers as a typed
		// text.
		assertTrue(MessagingProbe.lastSent(TEACHER_ID).startsWith("1 1 1 "));
		assertTrue(texts().contains("【作业】抄写第三课生字"));
	}

	@Test
	public void notice_blankTextRefused() throws Exception {
		openClasses("三年级二班");
		action("短信");
		waitForState(97);
		// Spaces only count as empty here too: a toast appears and the engine stays in state 97.
		type(R.id.input_content_tv, "   ");
		shown(R.id.right_btn).performClick();
		assertEquals(activity.getString(R.string.tip_check_input_not_empty), ShadowToast.getTextOfLatestToast());
		assertEquals(97, engine.getCurState());
	}

	// ---------------------------------------------------------------- 小工具

	/** 会话中点"+", 再点功能网格中的 name */
	private void action(String name) {
		// Opens the + grid and taps the cell whose text matches name; the picture, flower and
		// notice tests use it.
		shown(R.id.msg_action_btn).performClick();
		tapRow((GridView) shown(R.id.msg_action_grid), name);
	}

	/** 等确认对话框出现并点"是" */
	private void confirmLatestDialog() throws Exception {
		// Advances the main looper by 600 ms so that a dialog shown after a delay exists before
		// its positive button is pressed.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		dialogButton(AlertDialog.BUTTON_POSITIVE);
	}

	/** 老师最后发出的一条消息在某接收者处的状态（应用内存中的） */
	private MSMessageRecevier lastSentReceiver(long receiver) {
		// Reads the last in-memory message of the current topic; on an empty topic get(-1) throws,
		// and a missing receiver ends in an AssertionError.
		Vector<MSMessage> msgs = MessageManager.getManager().getCurTopic().mMsgs;
		for (MSMessageRecevier r : msgs.get(msgs.size() - 1).mReceivers) {
			if (r.receiverUid == receiver) {
				return r;
			}
		}
		throw new AssertionError("no receiver " + receiver);
	}
}
