package com.obnolio.xiaoxuntong.bj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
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
import com.obnolio.xiaoxuntong.bj.message.MSMessage;
import com.obnolio.xiaoxuntong.bj.message.MSMessageRecevier;
import com.obnolio.xiaoxuntong.bj.message.MessageManager;
import com.obnolio.xiaoxuntong.bj.net.MessageDecoder;
import com.obnolio.xiaoxuntong.bj.net.MessageEncoder;
import com.obnolio.xiaoxuntong.bj.net.NET_CLIENT_DEF;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import server.MessagingProbe;

/** 消息页签、选择接收者、会话中的发送（issue 11 第一部分） */
public class MessagingJobsTest extends AppTestBase {
	static final String TEACHER = "13800000001";
	static final String PARENT = "13900000001";
	static final long PARENT_ID = 2001;
	static final long TEACHER_ID = 1001;
	static final String PWD = "abc123";

	private final List<Peer> peers = new ArrayList<Peer>();

	/** 手机里插着存储卡（宿主一方的状态） */
	@Before
	public void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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

	/** 会话列表右上角菜单 → 发通知 → 选择接收者 (state 9) */
	private void openReceivers() throws Exception {
		openTopics();
		shown(R.id.action).performClick();
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.pop_menu_item_msg).performClick();
		waitForState(9);
	}

	// ---------------------------------------------------------------- 会话列表 (state 2, 18)

	@Test
	public void j09_conversationList() throws Exception {
		openTopics();
		peer(PARENT).sendText(TEACHER_ID, "老师好，孩子明天请假");
		waitFor("topic row", () -> texts().contains("老师好，孩子明天请假"));
		ListView list = (ListView) shown(R.id.topic_list);
		String row = rowText(list, "老师好，孩子明天请假");
		assertTrue(row, row.contains("今天") && row.contains("张小雨"));
		tapRow(list, "老师好，孩子明天请假");
		waitForState(10);
		assertTrue(texts().contains("老师好，孩子明天请假"));
	}

	@Test
	public void j10_search() throws Exception {
		openTopics();
		Peer p = peer(PARENT);
		p.sendText(TEACHER_ID, "请问明天春游几点集合");
		p.sendText(TEACHER_ID, "谢谢老师");
		waitFor("topic row", () -> texts().contains("谢谢老师"));
		((EditText) shown(R.id.topic_search_bar)).setText("春游");
		waitFor("search result", () -> texts().contains("请问明天春游几点集合"));
		tapRow((ListView) shown(R.id.topic_list), "春游");
		waitForState(10);
		assertTrue(texts().contains("请问明天春游几点集合"));
	}

	@Test
	public void topics_searchWithoutMatch() throws Exception {
		openTopics();
		((EditText) shown(R.id.topic_search_bar)).setText("没有这条");
		assertTrue(shown(R.id.no_search_result_tv).isShown());
	}

	@Test
	public void j11_pinAndDeleteConversation() throws Exception {
		openTopics();
		peer(PARENT).sendText(TEACHER_ID, "第一位家长的消息");
		peer("13900000002").sendText(TEACHER_ID, "第二位家长的消息");
		waitFor("two topics", () -> texts().contains("第一位家长的消息") && texts().contains("第二位家长的消息"));
		ListView list = (ListView) shown(R.id.topic_list);
		contextMenu(list, "第一位家长的消息", "置顶");
		String pinned = rowText(list, "第一位家长的消息");
		assertTrue(pinned, pinned.startsWith("置顶"));
		contextMenu(list, "第二位家长的消息", "删除");
		waitFor("deleted", () -> !texts().contains("第二位家长的消息"));
		assertEquals(activity.getString(R.string.tip_delete_msg_success), ShadowToast.getTextOfLatestToast());
		// 服务器上只剩第一位家长发来的那条
		assertEquals(1, MessagingProbe.visibleCount(TEACHER_ID));
	}

	@Test
	public void j12_batchDelete() throws Exception {
		openTopics();
		peer(PARENT).sendText(TEACHER_ID, "要批量删除的消息");
		waitFor("topic", () -> texts().contains("要批量删除的消息"));
		menu(R.id.pop_menu_item_batchdel);
		waitForState(18);
		tapRow((ListView) shown(R.id.topic_delete_list), "要批量删除的消息");
		shown(R.id.right_btn).performClick();
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		waitFor("deleted on server", () -> MessagingProbe.visibleCount(TEACHER_ID) == 0);
		waitFor("row gone", () -> !texts().contains("要批量删除的消息"));
	}

	// ---------------------------------------------------------------- 选择接收者 (state 9)

	@Test
	public void j13_chooseReceivers() throws Exception {
		openReceivers();
		ListView list = (ListView) shown(R.id.reciver_group_list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		((EditText) shown(R.id.reciver_search_bar)).setText("王芳");
		tapRow(list, "王芳");
		((EditText) shown(R.id.reciver_search_bar)).setText("赵强");
		tapRow(list, "赵强");
		assertTrue(texts(), texts().contains("确定(2人)"));
		shown(R.id.recive_sel_ok).performClick();
		waitForState(10);
		assertTrue(texts(), texts().contains("王芳等..."));
	}

	@Test
	public void receivers_emptySelectionIgnored() throws Exception {
		openReceivers();
		assertFalse(shown(R.id.recive_sel_ok).isEnabled());
		shown(R.id.recive_sel_ok).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(9, engine.getCurState());
	}

	// ---------------------------------------------------------------- 会话中发送 (state 10, 97)

	/** 选择接收者里勾选三年级二班，进入会话 */
	private void openClassConversation() throws Exception {
		openReceivers();
		ListView groups = (ListView) shown(R.id.reciver_group_list);
		tapRow(groups, "三年级二班");
		shown(R.id.recive_sel_ok).performClick();
		waitForState(10);
	}

	@Test
	public void j14_sendTextArrivesAndStatesComeBack() throws Exception {
		openClassConversation();
		Peer p = peer(PARENT);
		((EditText) shown(R.id.msg_send_edit)).setText("明天带彩笔");
		shown(R.id.msg_send_btn).performClick();
		waitFor("on screen", () -> texts().contains("明天带彩笔"));
		PushMessageProtocol push = p.await(0x2103, new PushMessageProtocol());
		MessageContent mc = push.messages[0];
		assertEquals("明天带彩笔", new String(mc.content, StandardCharsets.UTF_8));
		assertEquals(TEACHER_ID, mc.sender);
		assertTrue(MessagingProbe.lastSent(TEACHER_ID), MessagingProbe.lastSent(TEACHER_ID).matches("1 1 1 \\[.*2001, 2002\\]"));
		final MSMessageRecevier r = lastSentReceiver(PARENT_ID);
		waitFor("sent", () -> r.msgState == 1);
		MessagePushedProtocol pushed = new MessagePushedProtocol();
		pushed.terminateID = mc.messageID;
		pushed.sendTime = new Date();
		p.send(pushed, 0x2104);
		waitFor("delivered", () -> r.msgState == 3);
		MessageReceivedProtocol received = new MessageReceivedProtocol();
		received.terminateID = mc.messageID;
		p.send(received, 0x2106);
		waitFor("received", () -> r.msgState == 4);
		ReplyMessageProtocol reply = new ReplyMessageProtocol();
		reply.messageID = mc.messageID;
		reply.content = "收到";
		p.send(reply, 0x2116);
		waitFor("replied", () -> r.msgState == 5);
		assertEquals("true true true", MessagingProbe.lastState(TEACHER_ID, PARENT_ID));
		assertEquals("收到", r.quickReplyContent);
		// 群发消息显示发送成功的图标（点开看各人的状态）
		assertTrue(shown(R.id.message_state_me).isShown());
	}

	@Test
	public void conversation_blankTextRefused() throws Exception {
		openClassConversation();
		((EditText) shown(R.id.msg_send_edit)).setText("  \n ");
		shown(R.id.msg_send_btn).performClick();
		assertEquals(activity.getString(R.string.empty_msg_alarm), ShadowToast.getTextOfLatestToast());
		assertEquals(0, MessagingProbe.sentCount(TEACHER_ID));
	}

	@Test
	public void j15_sendVoice() throws Exception {
		openClassConversation();
		shown(R.id.msg_switch_btn).performClick();
		View rec = shown(R.id.msg_record_btn);
		rec.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// 麦克风录下的声音（宿主一方）：写入录音文件
		byte[] voice = new byte[1200];
		Arrays.fill(voice, (byte) 7);
		Files.write(Paths.get(UserManager.getInstance().getAudioDir() + "temp.3gp"), voice);
		Thread.sleep(1100);
		rec.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		shown(R.id.audio_record_preview_right_btn).performClick();
		waitFor("on server", () -> MessagingProbe.sentCount(TEACHER_ID) == 1);
		assertTrue(MessagingProbe.lastSent(TEACHER_ID).startsWith("4 2 1 "));
		assertEquals(1200, MessagingProbe.mediaSize(MessagingProbe.lastContent(TEACHER_ID)));
		assertEquals(1, MessagingProbe.lastLength(TEACHER_ID));
	}

	@Test
	public void j16_sendPicture() throws Exception {
		openClassConversation();
		// 相册
		shown(R.id.msg_action_btn).performClick();
		tapRow((GridView) shown(R.id.msg_action_grid), "相册");
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File album = writeJpeg(new File(app.getCacheDir(), "album.jpg"));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(album)));
		confirmLatestDialog();
		waitFor("album picture on server", () -> MessagingProbe.sentCount(TEACHER_ID) == 1);
		assertTrue(MessagingProbe.lastSent(TEACHER_ID).startsWith("2 2 1 "));
		// 拍照：系统的媒体库登记相机要写的文件
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		shown(R.id.msg_action_btn).performClick();
		tapRow((GridView) shown(R.id.msg_action_grid), "拍照");
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writeJpeg(new File(out.getPath()));
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		confirmLatestDialog();
		waitFor("camera picture on server", () -> MessagingProbe.sentCount(TEACHER_ID) == 2);
		String url = MessagingProbe.lastContent(TEACHER_ID);
		assertTrue(url, url.endsWith(".webp"));
		assertTrue(MessagingProbe.mediaSize(url.substring(url.indexOf('#') + 1)) > 0);
	}

	@Test
	public void j17_sendFlower() throws Exception {
		openClassConversation();
		shown(R.id.msg_action_btn).performClick();
		tapRow((GridView) shown(R.id.msg_action_grid), "小红花");
		confirmLatestDialog();
		waitFor("flower on server", () -> MessagingProbe.sentCount(TEACHER_ID) == 1);
		assertTrue(texts().contains("送了一朵小红花"));
		assertTrue(MessagingProbe.lastSent(TEACHER_ID), MessagingProbe.lastSent(TEACHER_ID).matches("8 2 1 \\[.*2001, 2002\\]"));
	}

	@Test
	public void j18_sendHomeworkNotice() throws Exception {
		openClassConversation();
		shown(R.id.msg_action_btn).performClick();
		tapRow((GridView) shown(R.id.msg_action_grid), "作业");
		waitForState(97);
		EditText input = (EditText) shown(R.id.input_content_tv);
		assertEquals("【作业】", input.getText().toString());
		input.append("抄写第三课生字");
		// 光标在输入框里（宿主窗口的焦点）
		shadowOf(activity).setCurrentFocus(input);
		shown(R.id.right_btn).performClick();
		waitForState(10);
		waitFor("notice on server", () -> MessagingProbe.sentCount(TEACHER_ID) == 1);
		assertEquals("【作业】抄写第三课生字", MessagingProbe.lastContent(TEACHER_ID));
		assertTrue(MessagingProbe.lastSent(TEACHER_ID).startsWith("1 1 1 "));
		assertTrue(texts().contains("【作业】抄写第三课生字"));
	}

	@Test
	public void notice_blankTextRefused() throws Exception {
		openClassConversation();
		shown(R.id.msg_action_btn).performClick();
		tapRow((GridView) shown(R.id.msg_action_grid), "短信");
		waitForState(97);
		((EditText) shown(R.id.input_content_tv)).setText("   ");
		shown(R.id.right_btn).performClick();
		assertEquals(activity.getString(R.string.tip_check_input_not_empty), ShadowToast.getTextOfLatestToast());
		assertEquals(97, engine.getCurState());
	}

	// ---------------------------------------------------------------- 小工具

	/** 会话列表右上角菜单中的一项 */
	private void menu(int id) {
		shown(R.id.action).performClick();
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		menu.getContentView().findViewById(id).performClick();
	}

	/** 点列表（或网格）中显示着 text 的那一行 */
	private void tapRow(AbsListView list, String text) throws Exception {
		View row = row(list, text);
		if (list instanceof GridView) {
			// 网格项自己处理点击
			row.performClick();
		} else {
			int pos = list.getPositionForView(row);
			list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		}
		ShadowLooper.idleMainLooper();
	}

	/** 显示着 text 的那一行上的全部文字 */
	private String rowText(AbsListView list, String text) throws Exception {
		StringBuilder sb = new StringBuilder();
		collectTexts(row(list, text), sb);
		return sb.toString();
	}

	private View row(AbsListView list, String text) throws Exception {
		ShadowLooper.idleMainLooper();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			StringBuilder sb = new StringBuilder();
			collectTexts(list.getChildAt(i), sb);
			if (sb.indexOf(text) >= 0) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row with " + text + "\n" + texts());
	}

	private static void collectTexts(View v, StringBuilder sb) {
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collectTexts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** 长按一行，在弹出的上下文菜单中选 item */
	private void contextMenu(ListView list, String rowText, String item) throws Exception {
		row(list, rowText).performLongClick();
		ShadowLooper.idleMainLooper();
		Dialog d = ShadowDialog.getLatestDialog();
		ListView items = ((AlertDialog) d).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (items.getAdapter().getItem(i).toString().contains(item)) {
				items.performItemClick(null, i, items.getAdapter().getItemId(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no menu item " + item);
	}

	private void clickDialogButton(int which) {
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** 等确认对话框出现并点"是" */
	private void confirmLatestDialog() throws Exception {
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
	}

	private static File writeJpeg(File f) throws IOException {
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF3366CC);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}

	/** 宿主一方的媒体库：登记文件，原样交回它的 Uri */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** 老师最后发出的一条消息在某接收者处的状态（应用内存中的） */
	private MSMessageRecevier lastSentReceiver(long receiver) {
		Vector<MSMessage> msgs = MessageManager.getManager().getCurTopic().mMsgs;
		for (MSMessageRecevier r : msgs.get(msgs.size() - 1).mReceivers) {
			if (r.receiverUid == receiver) {
				return r;
			}
		}
		throw new AssertionError("no receiver " + receiver);
	}

	// ---------------------------------------------------------------- 第二个账号

	/** 第二个客户端：用项目自己的协议类和帧格式登录另一个账号 */
	static class Peer {
		final Socket socket;
		final DataOutputStream out;
		final LinkedBlockingQueue<byte[]> in = new LinkedBlockingQueue<byte[]>();
		final List<byte[]> kept = new ArrayList<byte[]>();
		long userId;
		int sent;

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
			GatewayLoginProtocol gw = new GatewayLoginProtocol();
			gw.gatewayAddr = Conf.GATEWAY_SERVER_IP;
			gw.gatewayPort = Conf.GATEWAY_SERVER_PORT;
			gw.clientAddr = "";
			send(gw, 0x0101);
			await(0x0102, new GatewayLoginProtocol());
			UserActiveProtocol act = new UserActiveProtocol();
			act.phoneNumber = phone;
			act.password = pwd;
			act.version = Conf.VERSION_TYPE_PARENT;
			send(act, 0x1201);
			userId = await(0x1202, new UserActiveProtocol()).userId;
			UserLoginProtocol lg = new UserLoginProtocol();
			lg.userId = userId;
			lg.password = pwd;
			lg.version = Conf.VERSION_TYPE_PARENT;
			lg.currentDeviceId = "peer";
			lg.clientVersion = "";
			lg.phoneModel = "";
			lg.systemVersion = "";
			send(lg, 0x1101);
			assertEquals(0, await(0x1102, new UserLoginProtocol()).errorCode);
		}

		/** 发一条文字给一个人，等到发送结果 */
		void sendText(long to, String text) throws Exception {
			SendMessageProtocol p = new SendMessageProtocol();
			p.receiverType = 0;
			p.receiverIDs = new long[] { to };
			p.clientMessageID = ++sent;
			p.contentType = 1;
			p.msgtype = 2;
			p.content = text.getBytes(StandardCharsets.UTF_8);
			send(p, 0x2101);
			assertEquals(0, await(0x2102, new SendMessageProtocol()).errorCode);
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
