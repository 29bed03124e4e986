/*
 * Checks favourites for a teacher against a local server: saving a chat message into a folder,
 * browsing and syncing, creating, renaming and deleting folders, and deleting or moving saved
 * messages. savedElsewhere uses a second protocol connection for the same teacher to put data on
 * the server that the app only gets by syncing. FavoriteProbe lists the teacher's folders as
 * "name:ids" strings, so each step can be checked on the server as well as on screen. Screens are
 * identified by engine state numbers, from 58 for the folder list through 63.
 */
package com.obnolio.xiaoxuntong.bj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.obnolio.microschool.protocol.SendMessageProtocol;
import com.obnolio.microschool.protocol.UserFavoriteProtocol;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import server.FavoriteProbe;

/** 收藏夹：收藏消息、浏览与同步、收藏夹管理、删除与移动收藏的消息 */
public class FavoritesJobsTest extends AppTestBase {
	/**
	 * The name of the preset folder; server entries start with it followed by a colon.
	 */
	static final String PRESET = "我的收藏";

	// ---------------------------------------------------------------- 共用的起点

	/** 会话列表右上角菜单 → 收藏夹：先问服务器有哪些收藏夹 (op1)，再到收藏夹列表 (state 58) */
	private void openFavorites() throws Exception {
		menu(R.id.pop_menu_item_favorite);
		waitForState(58);
	}

	/** 收藏夹列表上方的同步条 → 取回本地缺少的收藏夹和消息 (op2) */
	private void syncFavorites(final String folder) throws Exception {
		// Sync is done when the folder text shows and the sync bar is no longer visible.
		shown(R.id.favorite_syn_btn).performClick();
		waitFor("synced " + folder, () -> texts().contains(folder)
				&& activity.findViewById(R.id.favorite_syn_bg).getVisibility() != View.VISIBLE);
	}

	private void tapRow(int listId, String text) throws Exception {
		tapRow((ListView) shown(listId), text);
	}

	/** 长按一行，在弹出的上下文菜单中点 item */
	private void contextMenu(int listId, String text, String item) throws Exception {
		longClickMenu(row((ListView) shown(listId), text), item);
	}

	/** 另一台设备上的同一个老师：给班级发一条文字并收藏到预置收藏夹，返回消息 id */
	private long[] savedElsewhere(String... texts) throws Exception {
		// The first folder id from the list request is used as the preset folder.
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
			// Each text is sent to the class first, and the message id from the reply is then
			// saved into that folder.
			ids[i] = t.call(s, 0x2101, 0x2102).originateMessageID;
			UserFavoriteProtocol save = new UserFavoriteProtocol();
			save.operaType = 6;
			save.favoriteID = folder;
			save.messageID = ids[i];
			t.call(save, 0x1227, 0x1228);
		}
		// Returns the message ids in the same order as the texts.
		t.close();
		return ids;
	}

	// ---------------------------------------------------------------- 收藏消息

	/** 家长发来一条文字；收藏夹已同步后，在会话中长按它，收藏到预置收藏夹；服务器上有，重启后仍在 */
	@Test
	public void saveMessage() throws Exception {
		// The parent's message is sent before the teacher logs in.
		peer(PARENT).sendText(TEACHER_ID, "下周一交作业本");
		openTopics(TEACHER);
		openFavorites();
		// Syncing first puts the preset folder on the device, so the save below has a target.
		syncFavorites(PRESET);
		shown(R.id.left_btn).performClick();
		waitForState(2);
		tapRow(R.id.topic_list, "下周一交作业本");
		waitForState(10);
		// The long press goes to the message's content layout, not the whole row, to raise the
		// message menu.
		longClickMenu(row((ListView) shown(R.id.msg_content_list), "下周一交作业本")
				.findViewById(R.id.message_content_layout), "收藏文字");
		waitForState(58);
		tapRow(R.id.favorite_list, PRESET);
		assertEquals("收藏成功", dialogMessage());
		dialogButton(DialogInterface.BUTTON_NEGATIVE);
		// The first server folder must be the preset holding exactly one message id, e.g.
		// "我的收藏:42".
		waitFor("saved on server", () -> FavoriteProbe.folders(TEACHER_ID).get(0).matches(PRESET + ":\\d+"));

		restartApp();
		waitForState(3);
		shown(R.id.tab_message_btn).performClick();
		waitForState(2);
		openFavorites();
		// After a restart the folder list reads the count from the server, shown as (1).
		assertTrue(texts(), texts().contains(PRESET + "(1)"));
		tapRow(R.id.favorite_list, PRESET);
		waitForState(59);
		assertTrue(texts(), texts().contains("下周一交作业本"));
	}

	// ---------------------------------------------------------------- 浏览与同步

	@Test
	public void browseAndSync() throws Exception {
		savedElsewhere("周五春游带水壶");
		openTopics(TEACHER);
		openFavorites();
		// The count (1) appears only after the sync pulls the message saved elsewhere.
		syncFavorites(PRESET + "(1)");
		tapRow(R.id.favorite_list, PRESET);
		waitForState(59);
		tapRow(R.id.favorite_list, "周五春游带水壶");
		waitForState(61);
		assertTrue(texts(), texts().contains("周五春游带水壶"));
	}

	// ---------------------------------------------------------------- 收藏夹管理

	/** 新建收藏夹（名称含空格时提示），改名，再删除；每一步服务器上都跟着变 */
	@Test
	public void manageFolders() throws Exception {
		openTopics(TEACHER);
		openFavorites();
		shown(R.id.right_btn).performClick();
		waitForState(62);
		type(R.id.input_name, "工作 计划");
		shown(R.id.right_btn).performClick();
		// A name containing a space is refused with a toast, and the screen stays open for another
		// try.
		assertEquals("不能包含空格", ShadowToast.getTextOfLatestToast());
		type(R.id.input_name, "工作");
		shown(R.id.right_btn).performClick();
		waitForState(59);
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		// New folders are empty on the server, so each entry ends with a bare colon.
		assertEquals("[" + PRESET + ":, 工作:]", FavoriteProbe.folders(TEACHER_ID).toString());

		shown(R.id.left_btn).performClick();
		waitForState(58);
		contextMenu(R.id.favorite_list, "工作", "重命名");
		waitForState(63);
		type(R.id.input_name, "教研");
		shown(R.id.right_btn).performClick();
		waitForState(58);
		waitFor("renamed on server", () -> FavoriteProbe.folders(TEACHER_ID).toString().equals("[" + PRESET + ":, 教研:]"));

		contextMenu(R.id.favorite_list, "教研", "删除收藏夹");
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(texts(), !texts().contains("教研"));
		waitFor("deleted on server", () -> FavoriteProbe.folders(TEACHER_ID).toString().equals("[" + PRESET + ":]"));
		// 默认的收藏夹也像别的一样删除
		syncFavorites(PRESET);
		contextMenu(R.id.favorite_list, PRESET, "删除收藏夹");
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		// Deleting the preset folder as well leaves the server with no folders.
		waitFor("default deleted on server", () -> FavoriteProbe.folders(TEACHER_ID).isEmpty());
	}

	// ---------------------------------------------------------------- 删除与移动收藏的消息

	/** 编辑收藏夹中的消息：未选就删时提示；删除一条，把另一条移到别的收藏夹 */
	@Test
	public void deleteAndMove() throws Exception {
		long[] ids = savedElsewhere("带好跳绳", "穿运动鞋");
		UserFavoriteProtocol add = new UserFavoriteProtocol();
		add.operaType = 3;
		add.favoriteName = "体育";
		// A third folder is created on the server through op 3, so only a sync puts it on the
		// device.
		peer(TEACHER).call(add, 0x1227, 0x1228);
		openTopics(TEACHER);
		openFavorites();
		syncFavorites("体育");
		tapRow(R.id.favorite_list, PRESET);
		waitForState(59);
		shown(R.id.right_btn).performClick();
		waitForState(60);
		shown(R.id.favorite_del_btn).performClick();
		// Deleting with nothing selected only shows a toast.
		assertEquals("请先选择收藏", ShadowToast.getTextOfLatestToast());

		tapRow(R.id.favorite_list, "带好跳绳");
		shown(R.id.favorite_del_btn).performClick();
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(texts(), !texts().contains("带好跳绳"));
		// After the delete the preset folder holds only the second id.
		waitFor("deleted on server", () -> FavoriteProbe.folders(TEACHER_ID).get(0).equals(PRESET + ":" + ids[1]));

		tapRow(R.id.favorite_list, "穿运动鞋");
		// The sort button opens the folder list in state 58 to pick a destination; the dialog is
		// then dismissed and the view returns to state 59.
		shown(R.id.favorite_sort_btn).performClick();
		waitForState(58);
		tapRow(R.id.favorite_list, "体育");
		dialogButton(DialogInterface.BUTTON_NEGATIVE);
		waitForState(59);
		// After the move the preset folder is empty and the other folder holds the second id.
		waitFor("moved on server", () -> FavoriteProbe.folders(TEACHER_ID).toString()
				.equals("[" + PRESET + ":, 体育:" + ids[1] + "]"));
	}
}
