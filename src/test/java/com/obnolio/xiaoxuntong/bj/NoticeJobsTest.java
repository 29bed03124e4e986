/*
 * Covers principal notices from both sides. Notices are seeded by a peer logged in as the master,
 * using SendNoticeMessageProtocol. The tests then page through the notice lists ten at a time with
 * simulated finger drags. Sending a notice goes through group selection, editing, a picture pick,
 * a preview and the send itself, and is checked with NoticeProbe and a colleague's inbox query.
 * masterSends seeds the data, notices counts the data rows only, and scrollToEnd uses dragUp until
 * the next page arrives.
 */
package com.obnolio.xiaoxuntong.bj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.obnolio.microschool.protocol.notice.NoiceMessageListProtocol;
import com.obnolio.microschool.protocol.notice.SendNoticeMessageProtocol;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import server.NoticeProbe;

/** 校长通知：阅读收到的通知（分页），校长给学校的组发通知（文字和图片） */
public class NoticeJobsTest extends AppTestBase {
	/**
	 * The master is the teacher account, so master tests log in with the same number and id as the
	 * other tests.
	 */
	static final String MASTER = TEACHER;
	static final long MASTER_ID = TEACHER_ID;
	static final String COLLEAGUE = "13800000002";
	/**
	 * The only class id written into the receiverIDs JSON built by masterSends.
	 */
	static final long SCHOOL_ID = 1;

	// ---------------------------------------------------------------- 阅读收到的通知

	/** 校长给全体教师发了 21 条通知；老师从会话列表头部进入通知（离线时提示），先看到最新 10 条，每划到底一次再取一页 */
	@Test
	public void readNotices() throws Exception {
		masterSends("通知", 21);
		openTopics(COLLEAGUE);
		waitFor("unread notices", () -> activity.findViewById(R.id.unread_notice_msg).getVisibility() == View.VISIBLE);

		// Keeps the active network, clears it so opening the notices shows the offline toast, then
		// restores it before the second opening.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		shown(R.id.notice_recv_layout).performClick();
		waitForState(106);
		ShadowLooper.idleMainLooper();
		assertEquals("网络未连接，无法刷新", ShadowToast.getTextOfLatestToast());
		shown(R.id.left_btn).performClick();
		waitForState(2);
		shadowOf(cm).setActiveNetworkInfo(net);

		shown(R.id.notice_recv_layout).performClick();
		waitForState(106);
		waitFor("first page", () -> texts().contains("通知21"));
		ListView list = (ListView) shown(R.id.notice_message_listview);
		// 21 notices come in pages of 10, 10 and 1, hence the counts 10, 20 and 21.
		assertEquals(10, notices(list));
		scrollToEnd(list);
		waitFor("second page", () -> notices(list) == 20);
		scrollToEnd(list);
		waitFor("last page", () -> notices(list) == 21);
		// Jumps to the last row so that the oldest notice is laid out; the trailing newline keeps
		// 通知10 to 通知19, which also begin with 通知1, from satisfying the check.
		list.setSelection(list.getAdapter().getCount() - 1);
		ShadowLooper.idleMainLooper();
		assertTrue(texts(), texts().contains("通知1\n"));
		shown(R.id.left_btn).performClick();
		waitForState(2);
		// Once the notices have been read, the unread badge on the list is gone.
		assertEquals(View.GONE, activity.findViewById(R.id.unread_notice_msg).getVisibility());
	}

	/** 校长给全校发 count 条通知，正文是 text 加序号 */
	private void masterSends(String text, int count) throws Exception {
		ProtocolPeer master = peer(MASTER);
		for (int i = 1; i <= count; i++) {
			SendNoticeMessageProtocol n = new SendNoticeMessageProtocol();
			// Each notice targets the one class id with no members; with SCHOOL_ID 1 this gives
			// {"classIds":[1],"members":[]}.
			n.receiverIDs = "{\"classIds\":[" + SCHOOL_ID + "],\"members\":[]}";
			n.text = text + i;
			master.call(n, 0x6103, 0x6104);
		}
	}

	private static int notices(ListView list) {
		// The adapter count includes header and footer views such as the 更多 row; for example, 12
		// items with one header and one footer count as 10 notices.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** 向上划，直到列表底部（"更多"那一行）露出来；下一页已经到了就停（再划会取再下一页） */
	private void scrollToEnd(ListView list) {
		int rows = list.getCount();
		// Stops after 10 drags, as soon as the row count changes because a page arrived, or once
		// the last row is visible; one more drag would fetch the page after that.
		for (int i = 0; i < 10 && list.getCount() == rows && list.getLastVisiblePosition() < rows - 1; i++) {
			dragUp(list);
		}
	}

	/** 手指从列表底部慢慢划到顶部再松开 */
	private void dragUp(ListView list) {
		// Event times advance 100 ms per move and 500 ms before the release, keeping the drag
		// slow; for a list 810 px high, each of the 20 moves rises 40 px, from y 805 up to 5.
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f;
		float y = list.getHeight() - 5;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 20; i++) {
			t += 100;
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y - i * (list.getHeight() - 10) / 20f, 0));
		}
		t += 500;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 5, 0));
		ShadowLooper.idleMainLooper();
	}

	/** 校长发过 25 条通知：已发通知列表 (state 107) 先显示 10 条，每划到底一次再取一页，直到 25 条 */
	@Test
	public void sentNoticesPageToTheEnd() throws Exception {
		masterSends("已发", 25);
		openTopics(MASTER);
		menu(R.id.pop_menu_item_master_notice);
		waitForState(107);
		waitFor("first page", () -> texts().contains("已发25"));
		ListView list = (ListView) shown(R.id.notice_message_listview);
		assertEquals(10, notices(list));
		scrollToEnd(list);
		waitFor("second page", () -> notices(list) == 20);
		scrollToEnd(list);
		// 25 notices come in pages of 10, 10 and 5.
		waitFor("last page", () -> notices(list) == 25);
	}

	// ---------------------------------------------------------------- 校长给学校的组发通知

	/** 校长：通知列表 → 选学校的组 → 写通知（空时提示），加一张相册图片 → 预览 → 发送；老师们收到 */
	@Test
	public void sendNotice() throws Exception {
		openTopics(MASTER);
		menu(R.id.pop_menu_item_master_notice);
		waitForState(107);
		shown(R.id.right_btn).performClick();
		waitForState(108);
		ListView tree = (ListView) shown(R.id.contact_listview);
		// Ticks the whole group's checkbox before the search narrows the tree.
		row(tree, "全体教师").findViewById(R.id.addrbook_user_cb).performClick();
		// 搜索结果里的勾选落到全部名单上：组勾上再取消只去掉搜到的人，再勾上这个人
		type(R.id.reciver_search_bar, "赵");
		row(tree, "某某学校").performClick();
		row(tree, "全体教师").performClick();
		for (int i = 0; i < 2; i++) {
			row(tree, "全体教师").findViewById(R.id.addrbook_user_cb).performClick();
		}
		assertEquals("确定(1)", text(R.id.right_btn));
		row(tree, "赵强").findViewById(R.id.addrbook_user_cb).performClick();
		// Ticking 赵强 raises the count from 1 to 2, so the person ticks and the group ticks are
		// counted together.
		assertEquals("确定(2)", text(R.id.right_btn));
		shown(R.id.right_btn).performClick();
		waitForState(103);
		shown(R.id.right_btn).performClick();
		// Sending with neither text nor a picture only shows this toast.
		assertEquals("请输入文字或添加图片", ShadowToast.getTextOfLatestToast());

		type(R.id.msg_content_edittext, "本周五下午全校大扫除");
		shown(R.id.pic_btn).performClick();
		File f = writePicture(new File(app.getCacheDir(), "clean.png"), 40, 30);
		assertEquals(Intent.ACTION_GET_CONTENT, hostResult(new Intent().setData(Uri.fromFile(f))).getAction());
		// The picked picture opens state 105; save returns to 104, the right button previews at
		// 110, and the next right button sends and lands on the sent list at 107.
		waitForState(105);
		shown(R.id.save_btn).performClick();
		waitForState(104);
		shown(R.id.right_btn).performClick();
		waitForState(110);
		assertTrue(texts(), texts().contains("本周五下午全校大扫除"));
		shown(R.id.right_btn).performClick();
		waitForState(107);
		waitFor("sent list", () -> texts().contains("本周五下午全校大扫除"));
		// The server holds exactly this one notice, sent by the master with the typed text and
		// addressed to ids 1002 and 1003.
		assertEquals("[" + MASTER_ID + "|本周五下午全校大扫除|1|1002,1003]", NoticeProbe.notices().toString());

		// 接收的老师读到它
		NoiceMessageListProtocol inbox = new NoiceMessageListProtocol();
		inbox.mode = 1;
		inbox = peer(COLLEAGUE).call(inbox, 0x6105, 0x6106);
		assertEquals(1, inbox.messages.size());
		assertEquals("本周五下午全校大扫除", inbox.messages.get(0).content);
		// The colleague's copy carries the text and exactly one image URL.
		assertEquals(1, inbox.messages.get(0).imgUrl.length);
	}
}
