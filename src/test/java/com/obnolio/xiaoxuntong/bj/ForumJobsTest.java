/*
 * Drives the class-forum screens end to end against the test server: ForumProbe seeds topics,
 * comments and images, and then the tests tap through the forum list, the topic list, publishing,
 * the picture viewer, the cover change and the comment notices. Every test starts with a login
 * through openForumList or openForum. These helpers return only after the expected state and topic
 * count appear, so topicRow, tapComment and tapThumbnail can search rows that are already laid
 * out. Server-side effects are read back through ForumProbe, and screen effects through texts(),
 * toasts and the engine's current state.
 */
package com.obnolio.xiaoxuntong.bj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obnolio.microschool.protocol.ForumPublishCommentProtocol;
import com.obnolio.xiaoxuntong.bj.forum.TopicInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.ForumProbe;

public class ForumJobsTest extends AppTestBase {

	/**
	 * Forum id the tests seed and read back; browseTopics adds eleven topics here and then sees
	 * ten of them after opening 三年级二班论坛, so this id is the forum shown under that name.
	 */
	static final long FORUM = 501;
	/**
	 * Author id the assertions expect on comments and replies typed by the logged-in TEACHER
	 * account, so it has to match that account on the server.
	 */
	static final long LI_MING = 1001;
	/**
	 * Author of seeded topics and the first comment; commentReplyDelete also expects this id as
	 * the replied-to user when 李明 answers 大家看看.
	 */
	static final long WANG_FANG = 1002;

	/** 登录李明, "我" → 班级圈 (state 96) */
	private void openForumList() throws Exception {
		openForumList(TEACHER);
	}

	/**
	 * Always logs in with the shared PWD, so any phone passed here has to be a server account with
	 * that password.
	 */
	private void openForumList(String phone) throws Exception {
		login(phone, PWD);
		openForums();
	}

	/** 班级圈列表中点"三年级二班论坛", 等话题列表 (state 66) 显示出 n 个话题 */
	private void openForum(int n) throws Exception {
		openForum(TEACHER, n);
	}

	private void openForum(String phone, int n) throws Exception {
		openForumList(phone);
		tapForum("三年级二班论坛");
		waitForState(66);
		// Checking only the count could pass too early, for example with n = 0 just after the
		// screen opens, so the wait also requires the loading dialog to be gone.
		waitFor(n + " topics", () -> topics().size() == n && !loading());
	}

	/** 进度框 ("正在加载班级圈") 还开着 */
	private static boolean loading() {
		// Only the latest dialog is looked at, so any other dialog still showing also counts as
		// loading.
		return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
	}

	private ListView list() {
		return (ListView) shown(R.id.pull_listview);
	}

	/** 话题列表中的话题内容 */
	private List<String> topics() {
		List<String> out = new ArrayList<String>();
		ListAdapter a = list().getAdapter();
		// The adapter can still be null right after the screen opens, which gives an empty list;
		// items that are not TopicInfo are skipped.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			if (a.getItem(i) instanceof TopicInfo) {
				out.add(((TopicInfo) a.getItem(i)).getContent());
			}
		}
		return out;
	}

	/** 空论坛的话题列表 → 发布话题 (67) */
	private void openPublish() throws Exception {
		openForum(0);
		shown(R.id.right_btn).performClick();
		waitForState(67);
	}

	/** 发布页 (67/72) 上点第 i 个缩略图 */
	private void tapThumbnail(int i) {
		GridView g = (GridView) shown(R.id.uploadImagesGv);
		// Idling before the click lets the grid lay out its children so getChildAt(i) exists;
		// idling after it runs whatever the click posted.
		ShadowLooper.idleMainLooper();
		g.getChildAt(i).findViewById(R.id.thumbnailIv).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** 话题列表中内容为 text 的话题的条目 */
	private View topicRow(String text) throws Exception {
		ListView lv = list();
		// Only laid-out child rows are searched, so a topic scrolled off screen is not found and
		// the helper throws.
		for (int i = 0; i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i);
			View c = row.findViewById(R.id.content);
			if (c instanceof TextView && text.equals(((TextView) c).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("no topic row " + text);
	}

	/** 点话题条目中内容为 text 的评论 */
	private void tapComment(View row, String text) {
		ListView lv = (ListView) row.findViewById(R.id.commentsLv);
		for (int i = 0; i < lv.getChildCount(); i++) {
			View c = lv.getChildAt(i);
			// Every comment row is assumed to have a content_tv TextView; the item click at
			// position i is what opens the reply input or the delete choice used below.
			if (text.equals(((TextView) c.findViewById(R.id.content_tv)).getText().toString())) {
				lv.performItemClick(c, i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no comment " + text);
	}

	/** 在评论栏输入并发送 */
	private void sendComment(String text) {
		// Assumes the comment input bar is already open; callers open it by clicking comment_iv or
		// a comment first.
		type(R.id.input_ed, text);
		shown(R.id.send_btn).performClick();
		ShadowLooper.idleMainLooper();
	}

	// ---------- 班级圈列表 (96) ----------

	@Test
	public void pickForum() throws Exception {
		// Only forum 502 gets a topic, so seeing exactly 英语角活动 proves the list switched to the
		// tapped forum and not to 501.
		ForumProbe.addTopic(502, 1003, "英语角活动");
		openForumList();
		assertTrue(texts().contains("四年级一班论坛"));
		tapForum("四年级一班论坛");
		waitForState(66);
		waitFor("topics of 502", () -> topics().equals(Arrays.asList("英语角活动")));
		assertTrue(texts().contains("四年级一班论坛"));
		shown(R.id.left_btn).performClick();
		waitForState(96);
	}

	// ---------- 话题列表 (66): 浏览, 评论, 回复, 删除 ----------

	@Test
	public void browseTopics() throws Exception {
		// Eleven topics are one more than the first page of ten that openForum(10) waits for,
		// which leaves only the oldest, 话题1, for the next page; the list is newest first, so 话题11
		// is at index 0.
		for (int i = 1; i <= 11; i++) {
			ForumProbe.addTopic(FORUM, WANG_FANG, "话题" + i);
		}
		openForum(10);
		assertEquals("话题11", topics().get(0));
		// 滚到底部, "更多"取下一页
		list().setSelection(list().getCount() - 1);
		ShadowLooper.idleMainLooper();
		View more = shown(R.id.listview_foot_more);
		((View) more.getParent()).performClick();
		waitFor("next page", () -> topics().size() == 11);
		assertEquals("话题1", topics().get(10));
		// 别人又发了一个话题: 下拉刷新
		ForumProbe.addTopic(FORUM, WANG_FANG, "新话题");
		// The new topic exists only on the server, so it can come in only through a refresh; the
		// list is scrolled back to position 0 before the pull-down.
		list().setSelection(0);
		ShadowLooper.idleMainLooper();
		pullDown(list());
		waitFor("refreshed", () -> topics().contains("新话题"));
		assertEquals("新话题", topics().get(0));
	}

	@Test
	public void commentReplyDelete() throws Exception {
		// The topic ends up with four comments: 大家看看, the parent's, 写得好 and the reply 谢谢. Once 写得好
		// and the parent's comment are deleted, two are left, which is why a size of 2 below marks
		// the second deletion.
		long topic = ForumProbe.addTopic(FORUM, WANG_FANG, "春游照片");
		ForumProbe.comment(WANG_FANG, topic, 0, "大家看看");
		ForumProbe.comment(2001, topic, 0, "孩子玩得很开心");
		ForumProbe.addTopic(FORUM, LI_MING, "下周家长会");
		openForum(2);
		// 评论话题
		topicRow("春游照片").findViewById(R.id.comment_iv).performClick();
		sendComment("写得好");
		// Probe entries read as commenter:replied-to user:text, with 0 for a direct comment on the
		// topic, as the reply check below shows with WANG_FANG in the middle.
		waitFor("comment", () -> ForumProbe.comments(topic).contains(LI_MING + ":0:写得好"));
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		// 回复王芳的评论
		tapComment(topicRow("春游照片"), "大家看看");
		sendComment("谢谢");
		waitFor("reply", () -> ForumProbe.comments(topic).contains(LI_MING + ":" + WANG_FANG + ":谢谢"));
		waitFor("reply shown", () -> texts().contains("谢谢"));
		// 删除自己的评论
		waitFor("own comment shown", () -> texts().contains("写得好"));
		tapComment(topicRow("春游照片"), "写得好");
		// Deleting one's own comment goes through a popup-window button, while the manager's
		// deletion of a parent's comment below clicks delete_btn on the shown screen.
		popupButton(R.id.delete_btn).performClick();
		waitFor("own comment deleted", () -> !ForumProbe.comments(topic).contains(LI_MING + ":0:写得好"));
		waitFor("own comment gone", () -> !texts().contains("写得好"));
		// 管理员删除家长的评论
		tapComment(topicRow("春游照片"), "孩子玩得很开心");
		shown(R.id.delete_btn).performClick();
		waitFor("parent comment deleted", () -> ForumProbe.comments(topic).size() == 2);
		waitFor("parent comment gone", () -> !texts().contains("孩子玩得很开心"));
		// 删除自己的话题
		topicRow("下周家长会").findViewById(R.id.delete_iv).performClick();
		// Deleting a topic asks for confirmation first; the positive button is what sends the
		// delete.
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor("topic deleted", () -> !ForumProbe.topics(FORUM).contains("下周家长会"));
		waitFor("topic gone", () -> topics().equals(Arrays.asList("春游照片")));
	}

	/** 只有空白的评论: 提示, 不发送 */
	@Test
	public void blankComment() throws Exception {
		long topic = ForumProbe.addTopic(FORUM, WANG_FANG, "春游照片");
		openForum(1);
		topicRow("春游照片").findViewById(R.id.comment_iv).performClick();
		// Spaces and a newline only, so the check has to trim whitespace and not just reject an
		// empty string.
		sendComment(" \n ");
		assertEquals(activity.getString(R.string.empty_msg_alarm), ShadowToast.getTextOfLatestToast());
		assertTrue(ForumProbe.comments(topic).isEmpty());
	}

	// ---------- 发布话题 (67/72, 73, 88) ----------

	@Test
	public void publishTopic() throws Exception {
		openPublish();
		type(R.id.content_ed, "今天的手工课作品");
		// 相册选一张
		File album = writePicture(new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "album.png"), 64, 48);
		tapThumbnail(0);
		popupButton(R.id.photos_btn).performClick();
		// hostResult answers the app's pending request with the album file's Uri and returns the
		// intent the app had started, which must be a GET_CONTENT picker.
		assertEquals(Intent.ACTION_GET_CONTENT, hostResult(new Intent().setData(Uri.fromFile(album))).getAction());
		waitForState(73);
		shown(R.id.save_btn).performClick();
		waitForState(72);
		// 再拍一张
		tapThumbnail(1);
		popupButton(R.id.camera_btn).performClick();
		// The camera request carries an output Uri. The picture is written to that path before the
		// reply, and the reply has no data because the result is the file itself.
		Uri out = nextRequest().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writePicture(new File(out.getPath()), 48, 64);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, hostResult(null).getAction());
		waitForState(73);
		shown(R.id.save_btn).performClick();
		waitForState(72);
		// 预览第一张 (88), 返回
		tapThumbnail(0);
		waitForState(88);
		assertTrue(texts().contains("1/2"));
		activity.onBackPressed();
		waitForState(72);
		// 发布
		shown(R.id.right_btn).performClick();
		waitForState(66);
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		waitFor("topic shown", () -> topics().contains("今天的手工课作品"));
		GridView grid = (GridView) topicRow("今天的手工课作品").findViewById(R.id.imagesGv);
		waitFor("two thumbnails", () -> grid.getChildCount() == 2);
		assertEquals(Arrays.asList("今天的手工课作品"), ForumProbe.topics(FORUM));
		// Both uploaded images need a nonzero stored size, which shows the picture bytes reached
		// the server for each of them.
		List<Integer> sizes = ForumProbe.imageSizes(ForumProbe.lastTopic(FORUM));
		assertEquals(2, sizes.size());
		assertTrue(sizes.get(0) > 0 && sizes.get(1) > 0);
	}

	/** 没有文字也没有图片: 提示, 不发送 */
	@Test
	public void emptyTopic() throws Exception {
		openPublish();
		type(R.id.content_ed, "  ");
		shown(R.id.right_btn).performClick();
		assertEquals(activity.getString(R.string.input_text_or_image_tip), ShadowToast.getTextOfLatestToast());
		assertEquals(67, engine.getCurState());
		assertTrue(ForumProbe.topics(FORUM).isEmpty());
	}

	// ---------- 评论通知 (81, 71) ----------

	@Test
	public void commentNotices() throws Exception {
		long topic = ForumProbe.addTopic(FORUM, LI_MING, "下周家长会");
		openForum(1);
		// 王芳在她的手机上评论李明的话题: 服务器推送通知
		ProtocolPeer wang = peer("13800000002");
		ForumPublishCommentProtocol c = new ForumPublishCommentProtocol();
		c.forumId = FORUM;
		c.topicId = topic;
		c.text = "收到，准时参加";
		wang.call(c, 0x4107, 0x4108);
		waitFor("notice banner", () -> texts().contains("1条新消息"));
		shown(R.id.notice_msg_ll).performClick();
		waitForState(81);
		waitFor("notice listed", () -> texts().contains("收到，准时参加"));
		// Opening the notice list has to acknowledge the notices on the server, leaving none
		// unacknowledged.
		assertEquals(0, ForumProbe.unackedCommentNotices(LI_MING));
		ListView notices = (ListView) shown(R.id.listView);
		notices.performItemClick(notices.getChildAt(0), 0, 0);
		waitForState(71);
		waitFor("topic detail", () -> texts().contains("下周家长会") && texts().contains("收到，准时参加"));
	}

	// ---------- 看图 (69) ----------

	@Test
	public void viewAndSavePicture() throws Exception {
		// Two pictures of different sizes; tapping the second one checks that the viewer opens at
		// index 1 and not always at the first.
		long topic = ForumProbe.addTopic(FORUM, WANG_FANG, "运动会", png(80, 60), png(60, 80));
		openForum(1);
		GridView grid = (GridView) topicRow("运动会").findViewById(R.id.imagesGv);
		waitFor("thumbnails", () -> grid.getChildCount() == 2);
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		waitForState(69);
		ViewPager pager = (ViewPager) shown(R.id.image_pager);
		assertEquals(1, pager.getCurrentItem());
		// 大图下载完后长按, 保存到相册目录
		View photo = null;
		// ViewPager keeps neighbouring pages as children, so the current page is the one whose
		// left edge equals the pager's scroll offset.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page.getLeft() == pager.getScrollX()) {
				photo = page.findViewById(R.id.image_iv);
			}
		}
		// Copied into an effectively final local so that the lambdas below can use it.
		View image = photo;
		// The image view's tag holds another view that is hidden (GONE) once the full picture has
		// loaded.
		waitFor("picture loaded", () -> ((View) image.getTag()).getVisibility() == View.GONE);
		longPress(image);
		popupButton(R.id.save_btn).performClick();
		String url = ForumProbe.imageUrl(topic, 1);
		// The expected name is the URL's last path segment with everything from its first dot
		// replaced by .jpg; for example, …/x.png becomes x.jpg.
		File saved = new File(Environment.getExternalStorageDirectory() + "/dcim/Camera/",
				url.substring(url.lastIndexOf('/') + 1).replaceAll("\\..*", ".jpg"));
		assertTrue(saved.length() > 0);
		assertEquals(activity.getString(R.string.tip_save_image_path, Environment.getExternalStorageDirectory() + "/dcim/Camera/"),
				ShadowToast.getTextOfLatestToast());
		// 再存一次: 不覆盖, 提示已存在
		longPress(image);
		popupButton(R.id.save_btn).performClick();
		assertEquals(activity.getString(R.string.tip_file_exist), ShadowToast.getTextOfLatestToast());
	}

	// ---------- 更换封面 (68) ----------

	@Test
	public void changeForumBackground() throws Exception {
		openForum(0);
		// For the forum's manager, tapping the cover opens the picture-source popup; notManager
		// covers everyone else.
		shown(R.id.header_bg_iv).performClick();
		popupButton(R.id.photos_btn).performClick();
		File album = writePicture(new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "class.png"), 120, 90);
		// The reply carries the album Uri and moves the app to the cover screen (68), where saving
		// uploads it.
		hostResult(new Intent().setData(Uri.fromFile(album)));
		waitForState(68);
		shown(R.id.modify_avatar_save).performClick();
		waitForState(66);
		// showedToast matches any toast shown so far, not only the latest one.
		assertTrue(ShadowToast.showedToast("更换成功"));
		assertTrue(ForumProbe.mediaSize(ForumProbe.background(FORUM)) > 0);
	}

	/** 不是论坛管理员: 点封面只有提示 */
	@Test
	public void notManager() throws Exception {
		openForum("13800000002", 0);
		shown(R.id.header_bg_iv).performClick();
		assertEquals(activity.getString(R.string.forum_change_bg_tip), ShadowToast.getTextOfLatestToast());
		// A null background shows that nothing was uploaded for the forum.
		assertEquals(null, ForumProbe.background(FORUM));
	}
}
