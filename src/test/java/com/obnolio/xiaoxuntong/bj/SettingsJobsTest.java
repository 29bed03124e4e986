/*
 * Tests the settings screens by clicking through engine states, and in places by setting a state
 * directly. Results are checked in three places: on-screen text, rows in the local SQLite tables
 * read through local(), and server records read through SettingsProbe. tap drains the main looper
 * after each click, so state changes caused by the click are applied before the next assertion.
 * open prepares what a previous screen would have set up and then sets the state; it is used for
 * screens that have no entry point in the app.
 */
package com.obnolio.xiaoxuntong.bj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obnolio.xiaoxuntong.bj.contact.Contact;
import com.obnolio.xiaoxuntong.bj.contact.Group;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.contact.Teacher;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.setting.MobileCardInfo;
import com.obnolio.xiaoxuntong.bj.setting.RechargeInfo;
import com.obnolio.xiaoxuntong.bj.setting.RechargeManager;
import com.obnolio.xiaoxuntong.bj.widget.UpdateAppVersionDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import server.SettingsProbe;

/** 设置、充值与 VIP、没有入口的画面 */
public class SettingsJobsTest extends AppTestBase {
	// ---------- 共用 ----------

	private void tap(int id) {
		shown(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** 本地库中本人那一行的一列，没有这一行为 null */
	private String local(String table, String column) {
		// Table and column are concatenated into the SQL, so callers pass literal names; only
		// userId is bound. If several rows match, only the first row is read.
		Cursor c = MSsqlite.getDb().rawQuery("select " + column + " from " + table + " where userId=?",
				new String[] { String.valueOf(TEACHER_ID) });
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			// The cursor is closed in finally, even when reading the value throws.
			c.close();
		}
	}

	// ---------- 信息提醒 (st 42、43、44、45) ----------

	@Test
	public void smartFilter() throws Exception {
		openNotifySettings();
		CheckBox box = (CheckBox) shown(R.id.filter_msg_chkbox);
		// The filter starts off; tapping its row ticks it, and the right button saves it both on
		// the server and as "1" in the local table.
		assertFalse(box.isChecked());
		tap(R.id.filter_msg_rl);
		tap(R.id.right_btn);
		waitForToast(activity.getString(R.string.update_success));
		assertTrue(SettingsProbe.smartSilent(TEACHER));
		assertEquals("1", local("general_info_table", "filter_msg_flag"));
	}

	@Test
	public void tones() throws Exception {
		// 宿主一方：媒体播放器认得媒体库里的通知音
		for (int i = 1; i <= HostMediaStore.TONES.length; i++) {
			// Registers each tone URI with an 800 ms duration so the app can prepare it; i runs
			// from 1 to TONES.length, matching the ids HostMediaStore assigns.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
					Uri.parse("content://media/internal/audio/media/" + i)), new ShadowMediaPlayer.MediaInfo(800, 0));
		}
		openNotifySettings();
		tap(R.id.tone_select_setting_rl);
		waitForState(43);
		// 没有通知音的机器上也照样打开、确认
		String[] tones = HostMediaStore.TONES;
		// Emptying the static TONES makes the tone list show zero rows; finally restores it even
		// if an assertion fails, since other tests share the field.
		HostMediaStore.TONES = new String[0];
		try {
			tap(R.id.student_parent_tone_setting_rl);
			waitForState(44);
			assertEquals(0, ((ListView) shown(R.id.tone_listview)).getCount());
			tap(R.id.right_btn);
			waitForState(43);
		} finally {
			HostMediaStore.TONES = tones;
		}
		tap(R.id.student_parent_tone_setting_rl);
		waitForState(44);
		ListView list = (ListView) shown(R.id.tone_listview);
		assertEquals(2, list.getCount());
		// Position 1 is the second tone, 鸟鸣, whose id is 2; hence the stored URI ending in /2.
		list.performItemClick(list.getChildAt(1), 1, 0);
		tap(R.id.right_btn);
		waitForState(43);
		assertEquals("鸟鸣", text(R.id.student_parent_tone_selected_tv));
		// Only the tone that was set changes; the other tone's label stays empty.
		assertEquals("", text(R.id.other_person_tone_selected_tv));
		assertEquals("鸟鸣", local("general_info_table", "tone1_name"));
		assertEquals("content://media/internal/audio/media/2", local("general_info_table", "tone1_uri"));
		// 不点任何一行就确认：另一个提示音照旧没有设
		tap(R.id.other_person_tone_setting_rl);
		waitForState(44);
		tap(R.id.right_btn);
		waitForState(43);
		assertEquals("", text(R.id.other_person_tone_selected_tv));
		assertEquals("鸟鸣", local("general_info_table", "tone1_name"));
	}

	@Test
	public void quietHours() throws Exception {
		openRemindTime();
		// 开始时间不早于结束时间 (20:00)：提示，不保存
		pickTime(R.id.start_time_setting_rl, 21, 30);
		assertEquals("开始时间要小于结束时间:20:00", ShadowToast.getTextOfLatestToast());
		assertEquals("08:00", text(R.id.remind_time_start_tv));
		pickTime(R.id.start_time_setting_rl, 7, 5);
		pickTime(R.id.end_time_setting_rl, 22, 0);
		assertEquals("07:05", text(R.id.remind_time_start_tv));
		assertEquals("22:00", text(R.id.remind_time_end_tv));
		// Each time is saved locally as soon as it is picked, before the screen is left.
		assertEquals("07:05", local("general_info_table", "remind_start_time"));
		assertEquals("22:00", local("general_info_table", "remind_end_time"));
		// 全天提醒：时间行收起，返回时保存
		tap(R.id.all_day_remind_rl);
		assertEquals(View.GONE, activity.findViewById(R.id.start_time_setting_rl).getVisibility());
		tap(R.id.left_btn);
		waitForState(42);
		assertEquals("1", local("general_info_table", "all_day_remind_flag"));
	}

	// ---------- 通用 → 字体大小 (st 29、47) ----------

	@Test
	public void fontSize() throws Exception {
		openSettings();
		tap(R.id.setting_general_btn);
		waitForState(29);
		tap(R.id.font_size_setting_rl);
		waitForState(47);
		// Picking the big size saves position 2 and shows 大 once the screen returns to state 29.
		tap(R.id.font_size_big_rl);
		tap(R.id.left_btn);
		waitForState(29);
		assertEquals("大", text(R.id.font_size_name_tv));
		assertEquals("2", local("general_info_table", "font_size_pos"));
		// 会话中的消息气泡用大号字
		tap(R.id.left_btn);
		waitForState(98);
		tap(R.id.left_btn);
		waitForState(11);
		tap(R.id.tab_message_btn);
		waitForState(2);
		openClassTopic("三年级二班");
		type(R.id.msg_send_edit, "明天带彩笔");
		tap(R.id.msg_send_btn);
		waitFor("sent", () -> texts().contains("明天带彩笔"));
		TextView bubble = withText("明天带彩笔");
		// The big size is 20 sp, converted to pixels with the activity's display metrics and
		// compared within 0.01.
		float big = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
				activity.getResources().getDisplayMetrics());
		assertEquals(big, bubble.getTextSize(), 0.01f);
	}

	// ---------- 隐私 (st 48、49) ----------

	@Test
	public void privacy() throws Exception {
		openSettings();
		tap(R.id.setting_privacy_btn);
		waitForState(48);
		// 打开时从服务器取回设置：加我需验证
		waitFor("privacy fetched", () -> ((CheckBox) shown(R.id.verify_info_chkbox)).isChecked());
		tap(R.id.verify_info_rl);
		tap(R.id.right_btn);
		waitForState(98);
		assertEquals(activity.getString(R.string.update_success), ShadowToast.getTextOfLatestToast());
		// Unticking the verify row saves add_me_flag as "0" locally.
		assertEquals("0", local("privacy_info_table", "add_me_flag"));
		// 手机号：不让家长看到
		tap(R.id.setting_privacy_btn);
		waitForState(48);
		tap(R.id.phone_number_setting_rl);
		waitForState(49);
		assertTrue(((CheckBox) shown(R.id.look_my_phone_chkbox)).isChecked());
		tap(R.id.look_my_phone_setting_rl);
		tap(R.id.right_btn);
		waitForState(48);
		// After the phone-number change, the server's privacy flags for this account read false,
		// true, false.
		boolean[] p = SettingsProbe.privacy(TEACHER);
		assertFalse(p[0]);
		assertTrue(p[1]);
		assertFalse(p[2]);
		assertEquals("0", local("privacy_info_table", "look_me_flag"));
	}

	// ---------- 意见反馈 (st 56) ----------

	@Test
	public void feedback() throws Exception {
		openSettings();
		tap(R.id.setting_feedback_btn);
		waitForState(56);
		EditText contact = (EditText) shown(R.id.contact_input_et);
		// The contact field is pre-filled with the login number.
		assertEquals(TEACHER, contact.getText().toString());
		// 内容为空：提示
		tap(R.id.confirm_btn);
		assertEquals(activity.getString(R.string.tip_feedback_content_input_empty), ShadowToast.getTextOfLatestToast());
		Spinner kind = (Spinner) shown(R.id.service_select_spinner);
		// Spinner position 2 appears as 类型2 in the request recorded on the server.
		kind.setSelection(2);
		ShadowLooper.idleMainLooper();
		type(R.id.feadback_input_et, "希望能按班级筛选消息");
		tap(R.id.confirm_btn);
		waitFor("success dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The negative button closes the success dialog, and the app returns to state 11.
		dialogButton(DialogInterface.BUTTON_NEGATIVE);
		waitForState(11);
		assertEquals("[意见反馈：" + TEACHER + " 类型2 希望能按班级筛选消息]", SettingsProbe.requests(TEACHER_ID));
	}

	// ---------- 关于 (st 12) ----------

	@Test
	public void aboutAndUpdateCheck() throws Exception {
		openSettings();
		tap(R.id.setting_about_btn);
		waitForState(12);
		assertEquals("1.0", text(R.id.version_item_detail));
		// 没有新版本：手动检查提示已是最新
		tap(R.id.chk_version_rl);
		waitFor("no update toast", () -> activity.getString(R.string.update_noupdate).equals(customToast()));
		// 服务器发布新版本：打开时行内显示新版本号，手动检查弹出升级对话框
		SettingsProbe.setLatestVersion("2.1", "修正若干问题", "/apk/teacher.apk");
		// Leaving and reopening About makes the fetch on opening see the newly published version.
		tap(R.id.left_btn);
		waitForState(98);
		tap(R.id.setting_about_btn);
		waitForState(12);
		waitFor("new version shown", () -> "2.1".equals(text(R.id.newVersionNum)));
		tap(R.id.chk_version_rl);
		waitFor("update dialog", () -> ShadowDialog.getLatestDialog() instanceof UpdateAppVersionDialog);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("修正若干问题",
				((TextView) d.findViewById(R.id.version_update_context)).getText().toString());
	}

	// ---------- 充值与 VIP (st 52–55, 102) ----------

	@Test
	public void rechargeRefused() throws Exception {
		login(TEACHER, PWD);
		// 应用里没有入口，直接设状态
		engine.setState(52);
		waitForState(52);
		assertEquals("", text(R.id.expiry_date_tv));
		tap(R.id.lxc_card_recharge_rl);
		waitForState(53);
		// 卡号为空：提示
		tap(R.id.confirm_btn);
		assertEquals(activity.getString(R.string.tip_card_number_not_empty), ShadowToast.getTextOfLatestToast());
		type(R.id.series_number_et, "880012345678");
		type(R.id.series_pwd_et, "654321");
		tap(R.id.confirm_btn);
		// The refusal toast leaves the typed card number in place and writes no expiry date
		// locally.
		waitForToast("暂不支持充值");
		assertEquals("880012345678", text(R.id.series_number_et));
		assertNull(local("recharge_table", "recharge_expire_date"));
		// 点卡：服务器不提供任何面额
		tap(R.id.left_btn);
		waitForState(52);
		tap(R.id.mobile_card_recharge_rl);
		waitForState(54);
		waitFor("nothing offered", () -> activity.findViewById(R.id.input_tip_noting_ll).isShown());
		// With no face values offered, the card list has no child views at all.
		assertEquals(0, ((android.view.ViewGroup) activity.findViewById(R.id.recharge_card_select_ll)).getChildCount());
		tap(R.id.left_btn);
		waitForState(52);
		assertEquals("", text(R.id.expiry_date_tv));
	}

	@Test
	public void vipHiddenInTeacherBuild() throws Exception {
		openSettings();
		tap(R.id.setting_about_btn);
		waitForState(12);
		assertEquals(View.GONE, activity.findViewById(R.id.setting_about_vip_btn).getVisibility());
	}

	// ---------- 应用里没有入口的画面 ----------

	@Test
	public void unreachableScreensInflate() throws Exception {
		login(TEACHER, PWD);
		// 没有入口的画面，以及只属于家长版的画面
		int[] states = { 5, 16, 19, 24, 30, 31, 32, 33, 34, 35, 41, 46, 52, 53, 54, 55, 57, 82, 83, 85, 93, 94, 95,
				101, 112, 113, 26, 50, 51, 76, 80, 89, 90, 102 };
		for (int s : states) {
			open(s);
			// 先只执行画面切换 (112 收到应答后会自己转到 111)
			activity.getSupportFragmentManager().executePendingTransactions();
			// The view is read after only the fragment transaction has run and before idling,
			// because state 112 moves itself to 111 once its reply is handled.
			View v = engine.getCurScreen().getView();
			assertEquals(s, engine.getCurState());
			assertTrue("state " + s + " " + engine.getCurScreen().getClass().getSimpleName(), v != null && v.isShown());
			// Idling lets pending work finish before the next state is opened.
			ShadowLooper.idleMainLooper();
		}
	}

	/** 设状态打开画面；它的上一屏本该准备的数据（这些画面没有上一屏）由测试代为准备 */
	private void open(int state) {
		if (state == 16) {
			// 选择联系人：建群画面 (24) 带着可选的联系人打开它
			engine.setStateToSelContact(MSContact.getContact().getContactList(), "选择联系人", "", null);
			return;
		} else if (state == 5) {
			// 群组详情：当前群组
			Group g = new Group(1, "测试群", (byte) 0, "ceshiqun");
			// The group holds the whole contact list as its members and becomes the current group.
			g.mGroupMembers.addAll(MSContact.getContact().getContactList());
			MSContact.getContact().setCurGroup(g);
		} else if (state == 113) {
			// 同校联系人详情：当前联系人
			for (Contact c : MSContact.getContact().getContactList()) {
				if (c instanceof Teacher) {
					MSContact.getContact().setCurContact(c);
				}
			}
		} else if (state == 55) {
			// 点卡充值：选卡页收到的面额与所选运营商
			RechargeInfo info = RechargeManager.getInstance().getRechargeInfo();
			MobileCardInfo card = new MobileCardInfo();
			card.setId(1);
			card.setPrice(50);
			card.setDuration(6);
			card.setUnit((byte) 1);
			card.setProviders((byte) 1);
			card.setExpireDate(new java.util.Date());
			info.getCardInfoList().clear();
			info.getCardInfoList().add(card);
			info.setSelectedIndex(0);
			// Byte.parseByte throws NumberFormatException if the first provider value is not a
			// number in byte range.
			info.setSelectedProvider(Byte.parseByte(card.getProvidersValue()[0]));
			info.setSelectedProviderName(card.getProvidersName()[0]);
		}
		engine.setState(state);
	}
}
