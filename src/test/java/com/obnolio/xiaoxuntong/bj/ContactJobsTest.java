/*
 * Checks the teacher app's contacts against a local server: the list and its merged family rows,
 * letter bar and pinyin search, resync and push updates, contact details, aliases, friend
 * requests, classes and custom groups, same-school colleagues, flower records and official
 * accounts. ContactProbe seeds server data before login or changes it mid-test, then reads back
 * what the client did. waitForRow is the shared sync point: it waits for state 3 with the contact
 * list shown and holding a given row. Screens are identified by engine state numbers, and the
 * tests move between them through clicks, waitForState and backToLastState.
 */
package com.obnolio.xiaoxuntong.bj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.obnolio.xiaoxuntong.bj.widget.MyLetterListView;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.ContactProbe;

/** 通讯录和通讯录同步 */
public class ContactJobsTest extends AppTestBase {

	// ---------- 共用 ----------

	/** 通讯录列表 */
	private ListView list() {
		return (ListView) shown(R.id.contact_group_list);
	}

	/** 等列表里出现 text */
	private void waitForRow(final String text) throws Exception {
		// The null and isShown checks come first, so each poll reaches list() only after the view
		// exists.
		waitFor("row " + text, () -> engine.getCurState() == 3 && activity.findViewById(R.id.contact_group_list) != null
				&& activity.findViewById(R.id.contact_group_list).isShown() && rowOf(list(), text) >= 0);
	}

	// ---------- 通讯录列表 (st 3) ----------

	@Test
	public void contactList() throws Exception {
		// 张小雨还有一位家长：两位家长合并为一个家庭行
		ContactProbe.addParent(2004, "13900000004", "张华", 2, 2001);
		// 新任教的班级还没有学生
		ContactProbe.teachEmptyClass(1001, 103, "一年级三班");
		// Logging in after seeding means the first sync already contains the extra parent and the
		// empty class.
		login(TEACHER, PWD);
		// 任教班级都在"我的群组"下
		waitForRow("三年级二班(3人)");
		ListView lv = list();
		assertTrue(rowOf(lv, "四年级一班(1人)") >= 0);
		// texts() is the failure message, so a miss prints the whole screen.
		assertTrue(texts(), rowOf(lv, "一年级三班(0人)") >= 0);
		assertTrue(rowOf(lv, "实验小学") >= 0);
		// 家庭行，点开显示两位家长
		int family = rowOf(lv, "张小雨家长(2人)");
		assertTrue(texts(), family >= 0);
		View row = showRow(lv, family);
		// Clicking the family row expands it.
		lv.performItemClick(row, family, 0);
		// The row is fetched again on every poll rather than reusing row, since the visible child
		// at a position can change.
		waitFor("family opened", () -> showRow(list(), family).findViewById(R.id.expand_container_ll).getVisibility() == View.VISIBLE);
		String opened = textsOf(showRow(lv, family));
		assertTrue(opened, opened.contains("张小雨爸爸") && opened.contains("张小雨妈妈"));
		// 字母条 L S W Z：列表回到顶部后按 Z，跳到张家
		showRow(lv, 0);
		// The family row has to start off screen, or the jump would prove nothing.
		assertTrue(family > lv.getLastVisiblePosition());
		MyLetterListView letters = (MyLetterListView) shown(R.id.letter_list_view);
		// Item height is the smaller of 20dp and a quarter of the bar for four letters; at density
		// 1 and a 200-pixel bar that gives min(20, 50) = 20, and y = (200 - 80) / 2 + 20 × 3.5 =
		// 130, the middle of the fourth letter.
		float item = Math.min(20 * activity.getResources().getDisplayMetrics().density, letters.getHeight() / 4f);
		float y = (letters.getHeight() - item * 4) / 2 + item * 3.5f;
		long t = SystemClock.uptimeMillis();
		// One ACTION_DOWN at x = 5 selects the letter, and idling lets the list scroll.
		letters.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		ShadowLooper.idleMainLooper();
		assertTrue(lv.getFirstVisiblePosition() <= family && family <= lv.getLastVisiblePosition());
		// 搜索：拼音
		type(R.id.contact_search_bar, "zhaoq");
		// Filtering is posted to the main thread, so the looper is idled before counting.
		ShadowLooper.idleMainLooper();
		// Only one entry may match the pinyin prefix.
		assertEquals(1, lv.getAdapter().getCount());
		assertTrue(texts().contains("赵强"));
	}

	@Test
	public void searchWithoutResult() throws Exception {
		login(TEACHER, PWD);
		type(R.id.contact_search_bar, "qqq");
		ShadowLooper.idleMainLooper();
		// With no match the hint is shown and the adapter is empty.
		assertTrue(shown(R.id.no_search_result_tv).isShown());
		assertEquals(0, list().getAdapter().getCount());
	}

	@Test
	public void resyncAddressBook() throws Exception {
		login(TEACHER, PWD);
		// 服务器上多了一位家长，没有推送
		ContactProbe.addParent(2004, "13900000004", "张华", 2, 2001);
		// An existing row appearing shows the first sync is done; the server change was made with
		// no push.
		waitForRow("张小雨爸爸");
		// Without a push the list still shows the old count and no merged family row.
		assertEquals(-1, rowOf(list(), "张小雨家长(2人)"));
		((TopBar) shown(R.id.top_bar)).getLeftBtn().performClick();
		// Idling lets the confirm dialog appear; its negative button is the one that starts the
		// resync, as the following wait shows.
		ShadowLooper.idleMainLooper();
		dialogButton(DialogInterface.BUTTON_NEGATIVE);
		waitForRow("张小雨家长(2人)");
		// After the resync the class count goes from 2 to 3.
		assertTrue(rowOf(list(), "三年级二班(3人)") >= 0);
	}

	@Test
	public void contactPush() throws Exception {
		login(TEACHER, PWD);
		waitForRow("三年级二班(2人)");
		// 首次登录同步通讯录时显示了进度 (LOADING_CONTACT 0 → 100，st 17)
		List<Integer> progress = new ArrayList<Integer>();
		// Every broadcast sent so far is scanned, and those with msg 8 contribute their process
		// value.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (i.getIntExtra("msg", -1) == 8) {
				progress.add(i.getIntExtra("process", -1));
			}
		}
		// Only the first and last values are checked: 0 and 100.
		assertEquals(0, (int) progress.get(0));
		assertEquals(100, (int) progress.get(progress.size() - 1));
		// 服务器上多了一位家长，并推送 0x1265：打开着的列表自己更新
		ContactProbe.addParent(2004, "13900000004", "张华", 2, 2001);
		// The push for 1001 makes the open list update without a reconnect.
		ContactProbe.push(1001);
		waitForRow("三年级二班(3人)");
		assertTrue(rowOf(list(), "张小雨家长(2人)") >= 0);
	}

	// ---------- 联系人详情 (st 6) ----------

	/** 点通讯录里的一个联系人，等到详情页 */
	private void openContact(String row) throws Exception {
		waitForRow(row);
		tapRow(list(), row);
		waitForState(6);
	}

	/** 详情页右上的菜单（备注、删除、取消） */
	private View detailMenu() {
		shown(R.id.contact_detail_alias_edit_iv).performClick();
		ShadowLooper.idleMainLooper();
		// The menu is a popup window, so its content view is taken from the latest popup the app
		// showed.
		return shadowOf(app).getLatestPopupWindow().getContentView();
	}

	@Test
	public void contactDetail() throws Exception {
		login(TEACHER, PWD);
		openContact("王芳");
		String t = texts();
		assertTrue(t, t.contains("王芳") && t.contains("三年级二班 数学"));
		// 打电话：交给宿主拨号
		shown(R.id.call_rl).performClick();
		// The call is handed to the host as an ACTION_CALL start; nothing dials.
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000002", call.getData().toString());
		// 看大头像（宿主的存储卡已挂载）
		shown(R.id.contact_detail_avatar_teacher).performClick();
		waitForState(79);
		// Going back from state 79 has to land on the detail page again.
		engine.backToLastState();
		waitForState(6);
		// 发消息：进入与王芳的会话
		shown(R.id.msg_rl).performClick();
		waitForState(10);
		assertTrue(texts().contains("王芳"));
	}

	@Test
	public void deleteContact() throws Exception {
		// 王芳与孙浩妈妈（不同班）是好友，不是班级联系人
		ContactProbe.friends(1002, 2003);
		// Logs in with the other seeded account, which has the friend seeded above.
		login("13800000002", PWD);
		openContact("孙浩妈妈");
		View menu = detailMenu();
		menu.findViewById(R.id.delete_friend_btn).performClick();
		ShadowLooper.idleMainLooper();
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		// friendState -1 means the friendship is gone on the server.
		waitFor("deleted", () -> ContactProbe.friendState(1002, 2003) == -1);
		// A second dialog mentioning deletion confirms success; its positive button dismisses it.
		waitFor("delete ok", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& textsOf(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("删除"));
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		shown(R.id.tab_contact_btn).performClick();
		waitForRow("李明");
		// Back on the contacts tab, the deleted friend's row is gone.
		assertEquals(-1, rowOf(list(), "孙浩妈妈"));
	}

	@Test
	public void presetContactHasNoDelete() throws Exception {
		login(TEACHER, PWD);
		openContact("王芳");
		View menu = detailMenu();
		// A class contact's menu keeps the delete button hidden.
		assertFalse(menu.findViewById(R.id.delete_friend_btn).isShown());
	}

	@Test
	public void setAlias() throws Exception {
		login(TEACHER, PWD);
		openContact("王芳");
		detailMenu().findViewById(R.id.friend_remark_btn).performClick();
		waitForState(77);
		type(R.id.input_name, "王 老师");
		((TopBar) shown(R.id.top_bar)).getRightBtn().performClick();
		waitForState(6);
		// The alias typed with a space, "王 老师", is saved without it, both on screen and on the
		// server.
		assertTrue(texts().contains("王老师"));
		assertEquals("王老师", ContactProbe.alias(1001, 1002));
	}

	@Test
	public void emptyAlias() throws Exception {
		login(TEACHER, PWD);
		openContact("王芳");
		detailMenu().findViewById(R.id.friend_remark_btn).performClick();
		waitForState(77);
		// An alias of only spaces is refused: a tip toast, state stays 77, and the server alias
		// stays null.
		type(R.id.input_name, "  ");
		((TopBar) shown(R.id.top_bar)).getRightBtn().performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(activity.getString(R.string.alias_not_empty_tip), customToast());
		assertEquals(77, engine.getCurState());
		assertEquals(null, ContactProbe.alias(1001, 1002));
	}

	// ---------- 加好友 (st 20, 23) ----------

	/** 加好友：在验证框里填写验证信息，确定 */
	private void sendVerify(String text) {
		// Idling lets the verify dialog be created, so the latest dialog is the one to fill in.
		ShadowLooper.idleMainLooper();
		Dialog verify = ShadowDialog.getLatestDialog();
		((EditText) verify.findViewById(R.id.input_editext)).setText(text);
		verify.findViewById(R.id.input_ok).performClick();
	}

	@Test
	public void addFriendByPhone() throws Exception {
		// 王芳和赵强不同班，还不是联系人；赵强加好友需要验证
		login("13800000002", PWD);
		// Waiting for a row ensures the first sync has finished before the search.
		waitForRow("李明");
		searchPhone("13800000003");
		waitForState(6);
		assertTrue(texts().contains("赵强"));
		shown(R.id.add_new_contact_rl).performClick();
		sendVerify("我是王芳");
		waitFor("wait verify", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(activity.getString(R.string.wait_contact_verify), dialogMessage());
		// 请求到了对方：赵强那边待确认，带着验证信息
		assertEquals(0, ContactProbe.friendState(1003, 1002));
		assertEquals("我是王芳", ContactProbe.verify(1003, 1002));
		// 自己发出、等对方验证的请求不是新的联系人：同步后通讯录里没有这一行
		engine.setState(3);
		waitForState(3);
		((TopBar) shown(R.id.top_bar)).getLeftBtn().performClick();
		ShadowLooper.idleMainLooper();
		dialogButton(DialogInterface.BUTTON_NEGATIVE);
		// The sync counts as finished once the latest dialog closes.
		waitFor("synced", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(-1, rowOf(list(), activity.getString(R.string.new_contact)));
	}

	@Test
	public void unknownPhone() throws Exception {
		login("13800000002", PWD);
		waitForRow("李明");
		searchPhone("13700000000");
		waitFor("toast", () -> ShadowToast.getLatestToast() != null);
		assertEquals("没有找到该用户", customToast());
		// An unknown number shows a toast and leaves the search screen, state 20, in place.
		assertEquals(20, engine.getCurState());
	}

	@Test
	public void acceptFriendRequest() throws Exception {
		// The request is seeded before login, so the new-contact entry exists on the first sync.
		ContactProbe.request(1003, 1002, "我是赵强");
		login("13800000002", PWD);
		tapRow(list(), activity.getString(R.string.new_contact));
		waitForState(23);
		assertTrue(texts().contains("我是赵强"));
		shown(R.id.add_contact_comfirm_btn).performClick();
		waitFor("confirmed", () -> ContactProbe.friendState(1002, 1003) == 1);
		// 确认后赵强进了通讯录
		engine.backToLastState();
		waitForRow("赵强");
		// Accepting sets state 1 in both directions.
		assertEquals(1, ContactProbe.friendState(1003, 1002));
	}

	// ---------- 班级、群组 (st 4, 92) ----------

	/** 长按列表的一行，在弹出的菜单里点第一项 */
	private void longPressAndChoose(ListView lv, int pos) throws Exception {
		showRow(lv, pos).performLongClick();
		ShadowLooper.idleMainLooper();
		// The first item of the long-press menu is clicked, with the looper idled before and after
		// so the dialog and its result are handled.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void messageClass() throws Exception {
		login(TEACHER, PWD);
		waitForRow("四年级一班(1人)");
		tapRow(list(), "四年级一班(1人)");
		waitForState(4);
		// 班级成员，点成员看详情
		ListView members = (ListView) shown(R.id.contact_group_member_list);
		assertTrue(textsOf(members).contains("孙浩妈妈"));
		members.performItemClick(members.getChildAt(0), 0, 0);
		waitForState(6);
		assertTrue(texts().contains("孙浩"));
		engine.backToLastState();
		waitForState(4);
		// 写消息：进入班级会话
		shown(R.id.send_group_msg_btn).performClick();
		waitForState(10);
		assertTrue(texts().contains("四年级一班"));
	}

	@Test
	public void groupWithoutMembers() throws Exception {
		ContactProbe.group("备课组", 1001);
		login(TEACHER, PWD);
		waitForRow("王芳");
		tapRow(list(), activity.getString(R.string.group_notification_txt));
		waitForState(92);
		ListView groups = (ListView) shown(R.id.contact_group_lv);
		groups.performItemClick(groups.getChildAt(0), 0, 0);
		waitForState(4);
		shown(R.id.send_group_msg_btn).performClick();
		ShadowLooper.idleMainLooper();
		// A group with no members to send to shows a tip, and the screen stays on state 4.
		assertEquals(activity.getString(R.string.group_no_memebers_tip), ShadowToast.getTextOfLatestToast());
		assertEquals(4, engine.getCurState());
	}

	@Test
	public void deleteCustomGroup() throws Exception {
		// Three ids are passed, while the row below reads (2人).
		long id = ContactProbe.group("教研组", 1001, 1002, 1003);
		login(TEACHER, PWD);
		waitForRow("王芳");
		tapRow(list(), activity.getString(R.string.group_notification_txt));
		waitForState(92);
		ListView groups = (ListView) shown(R.id.contact_group_lv);
		assertTrue(textsOf(groups).contains("教研组(2人)"));
		longPressAndChoose(groups, 0);
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		// The wait needs both the server group removed and the adapter empty.
		waitFor("group deleted", () -> !ContactProbe.groupExists(id) && groups.getAdapter().getCount() == 0);
		assertFalse(textsOf(groups).contains("教研组"));
	}

	@Test
	public void classCannotBeDeleted() throws Exception {
		login(TEACHER, PWD);
		waitForRow("三年级二班(2人)");
		longPressAndChoose(list(), rowOf(list(), "三年级二班(2人)"));
		// Picking the first item on a class row shows a tip instead of deleting, and the row
		// stays.
		assertEquals(activity.getString(R.string.delete_preset_class_contact_tip), dialogMessage());
		assertTrue(rowOf(list(), "三年级二班(2人)") >= 0);
	}

	// ---------- 同校老师 (st 111) ----------

	@Test
	public void sameSchoolColleagues() throws Exception {
		login("13800000002", PWD);
		waitForRow("实验小学");
		tapRow(list(), "实验小学");
		waitForState(111);
		waitFor("colleagues", () -> textsOf(shown(R.id.contact_group_list)).contains("赵强"));
		String t = textsOf(shown(R.id.contact_group_list));
		// Each colleague row lists the name and then the status text, so both strings include a
		// newline.
		assertTrue(t, t.contains("李明\n已添加") && t.contains("赵强\n加为好友"));
		ListView lv = (ListView) shown(R.id.contact_group_list);
		tapRow(lv, "赵强");
		waitForState(6);
		// 同校老师的"发消息"是短信，交给宿主（赵强不公开手机号，号码由用户在短信里填）
		shown(R.id.msg_rl).performClick();
		Intent sms = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		// The SMS is handed to the host with a bare smsto: URI that carries no number.
		assertEquals("smsto:", sms.getData().toString());
		// 加为好友：赵强需要验证
		shown(R.id.add_contact_btn).performClick();
		sendVerify("同校王芳");
		// Adding a colleague leaves a pending request, state 0, carrying the verify text.
		waitFor("request", () -> ContactProbe.friendState(1003, 1002) == 0);
		assertEquals("同校王芳", ContactProbe.verify(1003, 1002));
	}

	// ---------- 小红花 (st 7) ----------

	@Test
	public void flowerHistory() throws Exception {
		ContactProbe.flower(2001, "上课认真听讲");
		ContactProbe.flower(2001, "主动帮助同学");
		login(TEACHER, PWD);
		openContact("张小雨爸爸");
		// The detail page shows the child's flower count, here 2 from the seeds.
		waitFor("flower count", () -> texts().contains("2朵小红花"));
		((View) shown(R.id.contact_child_flower_count).getParent()).performClick();
		waitForState(7);
		waitFor("records", () -> texts().contains("主动帮助同学") && texts().contains("上课认真听讲"));
	}

	@Test
	public void noFlowers() throws Exception {
		login(TEACHER, PWD);
		openContact("张小雨爸爸");
		waitFor("flower count", () -> texts().contains("0朵小红花"));
		((View) shown(R.id.contact_child_flower_count).getParent()).performClick();
		ShadowLooper.idleMainLooper();
		// With no flowers a dialog is shown instead, and the screen stays on state 6.
		assertEquals(activity.getString(R.string.no_flower), dialogMessage());
		assertEquals(6, engine.getCurState());
	}

	// ---------- 公众号 (st 91) ----------

	@Test
	public void officialAccounts() throws Exception {
		login(TEACHER, PWD);
		waitForRow("王芳");
		tapRow(list(), activity.getString(R.string.pubaccount_txt));
		waitForState(91);
		ListView lv = (ListView) shown(R.id.contact_pubaccount_lv);
		tapRow(lv, "实验小学通知");
		waitForState(6);
		assertTrue(texts().contains("学校的官方通知与活动"));
		shown(R.id.msg_rl).performClick();
		waitForState(10);
		assertTrue(texts().contains("实验小学通知"));
	}
}
