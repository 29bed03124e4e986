package com.obnolio.xiaoxuntong.bj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.obnolio.microschool.protocol.SendMessageProtocol;
import com.obnolio.microschool.protocol.UserFavoriteProtocol;
import com.obnolio.xiaoxuntong.bj.message.MSMessage;
import com.obnolio.xiaoxuntong.bj.message.MessageManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import server.FavoriteProbe;

/** 收藏夹：收藏消息、浏览与同步、收藏夹管理、删除与移动收藏的消息（issue 12） */
public class FavoritesJobsTest extends AppTestBase {
	static final String TEACHER = "13800000001";
	static final String PWD = "abc123";
	static final String PRESET = "我的收藏";
	static final long TEACHER_ID = 1001;
	static final String PARENT = "13900000001";

	private final List<ProtocolPeer> peers = new ArrayList<ProtocolPeer>();

	@After
	public void closePeers() {
		for (ProtocolPeer p : peers) {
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

	/** 会话列表右上角菜单 → 收藏夹：先问服务器有哪些收藏夹 (op1)，再到收藏夹列表 (state 58) */
	private void openFavorites() throws Exception {
		shown(R.id.action).performClick();
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.pop_menu_item_favorite).performClick();
		waitForState(58);
	}

	/** 收藏夹列表上方的同步条 → 取回本地缺少的收藏夹和消息 (op2) */
	private void syncFavorites(final String folder) throws Exception {
		shown(R.id.favorite_syn_btn).performClick();
		waitFor("synced " + folder, () -> texts().contains(folder)
				&& activity.findViewById(R.id.favorite_syn_bg).getVisibility() != View.VISIBLE);
	}

	/** 列表中显示着 text 的那一行 */
	private int row(ListView list, String text) throws Exception {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (collectText(list.getChildAt(i)).contains(text)) {
				return list.getFirstVisiblePosition() + i;
			}
		}
		throw new AssertionError("no row " + text + "\n" + texts());
	}

	private void tapRow(int listId, String text) throws Exception {
		ListView list = (ListView) shown(listId);
		int pos = row(list, text);
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, 0);
		ShadowLooper.idleMainLooper();
	}

	/** 长按一行，在弹出的上下文菜单中点 item */
	private void contextMenu(int listId, String text, String item) throws Exception {
		ListView list = (ListView) shown(listId);
		int pos = row(list, text);
		list.getChildAt(pos - list.getFirstVisiblePosition()).performLongClick();
		ShadowLooper.idleMainLooper();
		menuItem(item);
	}

	/** 在弹出的上下文菜单中点 item */
	private void menuItem(String item) {
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (String.valueOf(items.getAdapter().getItem(i)).equals(item)) {
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no menu item " + item);
	}

	/** 最新对话框的一个按钮 */
	private void dialogButton(int which) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** 当前会话中内容为 text 的消息的服务器 id（发送成功前为 0） */
	private static long sentId(String text) {
		for (MSMessage m : MessageManager.getManager().getCurTopic().mMsgs) {
			if (text.equals(m.mContent)) {
				return m.mOriginateMessageID;
			}
		}
		return 0;
	}

	private static String collectText(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof android.widget.TextView) {
			sb.append(((android.widget.TextView) v).getText()).append('\n');
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				sb.append(collectText(g.getChildAt(i)));
			}
		}
		return sb.toString();
	}

	private ProtocolPeer peer(String phone) throws Exception {
		ProtocolPeer p = new ProtocolPeer(phone, PWD, phone.startsWith("139") ? Conf.VERSION_TYPE_PARENT : Conf.VERSION_TYPE_TEACHER);
		peers.add(p);
		return p;
	}

	/** 另一台设备上的同一个老师：给班级发一条文字并收藏到预置收藏夹，返回消息 id */
	private long[] savedElsewhere(String... texts) throws Exception {
		ProtocolPeer t = peer(TEACHER);
		UserFavoriteProtocol list = new UserFavoriteProtocol();
		list.operaType = 1;
		long folder = t.call(list, 0x1227, 0x1228).favoriteIDs[0];
		long[] ids = new long[texts.length];
		for (int i = 0; i < texts.length; i++) {
			SendMessageProtocol s = new SendMessageProtocol();
			s.receiverType = 1;
			s.contentType = 1;
			s.content = texts[i].getBytes(StandardCharsets.UTF_8);
			s.msgtype = 2;
			ids[i] = t.call(s, 0x2101, 0x2102).originateMessageID;
			UserFavoriteProtocol save = new UserFavoriteProtocol();
			save.operaType = 6;
			save.favoriteID = folder;
			save.messageID = ids[i];
			t.call(save, 0x1227, 0x1228);
		}
		t.close();
		return ids;
	}

	// ---------------------------------------------------------------- J24

	/** 家长发来一条文字；收藏夹已同步后，在会话中长按它，收藏到预置收藏夹；服务器上有，重启后仍在 */
	@Test
	public void j24_saveMessage() throws Exception {
		ProtocolPeer parent = peer(PARENT);
		SendMessageProtocol s = new SendMessageProtocol();
		s.receiverIDs = new long[] { TEACHER_ID };
		s.contentType = 1;
		s.content = "下周一交作业本".getBytes(StandardCharsets.UTF_8);
		s.msgtype = 2;
		parent.call(s, 0x2101, 0x2102);
		openTopics();
		openFavorites();
		syncFavorites(PRESET);
		shown(R.id.left_btn).performClick();
		waitForState(2);
		tapRow(R.id.topic_list, "下周一交作业本");
		waitForState(10);
		ListView msgs = (ListView) shown(R.id.msg_content_list);
		msgs.getChildAt(row(msgs, "下周一交作业本") - msgs.getFirstVisiblePosition())
				.findViewById(R.id.message_content_layout).performLongClick();
		ShadowLooper.idleMainLooper();
		menuItem("收藏文字");
		waitForState(58);
		tapRow(R.id.favorite_list, PRESET);
		assertEquals("收藏成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		dialogButton(DialogInterface.BUTTON_NEGATIVE);
		waitFor("saved on server", () -> FavoriteProbe.folders(TEACHER_ID).get(0).matches(PRESET + ":\\d+"));

		restartApp();
		waitForState(3);
		shown(R.id.tab_message_btn).performClick();
		waitForState(2);
		openFavorites();
		assertTrue(texts(), texts().contains(PRESET + "(1)"));
		tapRow(R.id.favorite_list, PRESET);
		waitForState(59);
		assertTrue(texts(), texts().contains("下周一交作业本"));
	}

	// ---------------------------------------------------------------- J25

	@Test
	public void j25_browseAndSync() throws Exception {
		savedElsewhere("周五春游带水壶");
		openTopics();
		openFavorites();
		syncFavorites(PRESET + "(1)");
		tapRow(R.id.favorite_list, PRESET);
		waitForState(59);
		tapRow(R.id.favorite_list, "周五春游带水壶");
		waitForState(61);
		assertTrue(texts(), texts().contains("周五春游带水壶"));
	}

	// ---------------------------------------------------------------- J26

	/** 新建收藏夹（名称含空格时提示），改名，再删除；每一步服务器上都跟着变 */
	@Test
	public void j26_manageFolders() throws Exception {
		openTopics();
		openFavorites();
		shown(R.id.right_btn).performClick();
		waitForState(62);
		EditText name = (EditText) shown(R.id.input_name);
		name.setText("工作 计划");
		shown(R.id.right_btn).performClick();
		assertEquals("不能包含空格", ShadowToast.getTextOfLatestToast());
		name.setText("工作");
		shown(R.id.right_btn).performClick();
		waitForState(59);
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[" + PRESET + ":, 工作:]", FavoriteProbe.folders(TEACHER_ID).toString());

		shown(R.id.left_btn).performClick();
		waitForState(58);
		contextMenu(R.id.favorite_list, "工作", "重命名");
		waitForState(63);
		((EditText) shown(R.id.input_name)).setText("教研");
		shown(R.id.right_btn).performClick();
		waitForState(58);
		waitFor("renamed on server", () -> FavoriteProbe.folders(TEACHER_ID).toString().equals("[" + PRESET + ":, 教研:]"));

		contextMenu(R.id.favorite_list, "教研", "删除收藏夹");
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(texts(), !texts().contains("教研"));
		waitFor("deleted on server", () -> FavoriteProbe.folders(TEACHER_ID).toString().equals("[" + PRESET + ":]"));
	}

	// ---------------------------------------------------------------- J27

	/** 编辑收藏夹中的消息：未选就删时提示；删除一条，把另一条移到别的收藏夹 */
	@Test
	public void j27_deleteAndMove() throws Exception {
		long[] ids = savedElsewhere("带好跳绳", "穿运动鞋");
		UserFavoriteProtocol add = new UserFavoriteProtocol();
		add.operaType = 3;
		add.favoriteName = "体育";
		peer(TEACHER).call(add, 0x1227, 0x1228);
		openTopics();
		openFavorites();
		syncFavorites("体育");
		tapRow(R.id.favorite_list, PRESET);
		waitForState(59);
		shown(R.id.right_btn).performClick();
		waitForState(60);
		shown(R.id.favorite_del_btn).performClick();
		assertEquals("请先选择收藏", ShadowToast.getTextOfLatestToast());

		tapRow(R.id.favorite_list, "带好跳绳");
		shown(R.id.favorite_del_btn).performClick();
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(texts(), !texts().contains("带好跳绳"));
		waitFor("deleted on server", () -> FavoriteProbe.folders(TEACHER_ID).get(0).equals(PRESET + ":" + ids[1]));

		tapRow(R.id.favorite_list, "穿运动鞋");
		shown(R.id.favorite_sort_btn).performClick();
		waitForState(58);
		tapRow(R.id.favorite_list, "体育");
		dialogButton(DialogInterface.BUTTON_NEGATIVE);
		waitForState(59);
		waitFor("moved on server", () -> FavoriteProbe.folders(TEACHER_ID).toString()
				.equals("[" + PRESET + ":, 体育:" + ids[1] + "]"));
	}
}
