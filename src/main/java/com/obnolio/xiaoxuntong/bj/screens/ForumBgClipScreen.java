/*
 * Reuses the parent screen's crop flow but swaps in the forum cover upload. changeBG packs the
 * cropped image for the forum that TopicListManager currently holds, and handleMessage applies the
 * reply. savePath, inherited from the parent, is the local copy of the image recorded on success.
 * Cancel, back and success all go to the topic list state without adding to history.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.ForumChangeBGImageProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.def.STATE_DEF;
import com.obnolio.xiaoxuntong.bj.forum.ForumInfo;
import com.obnolio.xiaoxuntong.bj.forum.ForumListManager;
import com.obnolio.xiaoxuntong.bj.forum.TopicListManager;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;

/**
 * 更换班级圈（论坛）封面（状态 68，从话题列表选图后进入）。裁剪与个人主页封面
 * （ForumPersonalBgClipScreen）完全相同，只是上传用 ForumChangeBGImageProtocol，
 * 成功后把本地图片记到论坛信息里，取消或完成都回到话题列表（状态 66）。
 */
public class ForumBgClipScreen extends ForumPersonalBgClipScreen {

	/**
	 * 更换当前论坛的背景图片
	 */
	@Override
	protected void changeBG(String imageSuffix, byte[] bitmapByte) {
		ForumChangeBGImageProtocol protocol = new ForumChangeBGImageProtocol();
		protocol.command = CMD.FORUM_REQ_CHANGE_BG_IMAGE;
		// handleMessage reads the forum id again when the reply arrives, so the current forum must
		// not change in between.
		protocol.forumId = TopicListManager.getInstance().getForumId();
		protocol.imageSuffix = imageSuffix;
		protocol.image = bitmapByte;
		byte[] data = protocol.clientPack();
		if (data != null) {
			engine.sendPack(new MSPackage(1, 0L, data));
		}
	}

	@Override
	public void handleMessage(Bundle data) {
		AbstractProtocol pack = (AbstractProtocol) data.get("pack");
		if (pack instanceof ForumChangeBGImageProtocol) {
			ForumChangeBGImageProtocol protocol = (ForumChangeBGImageProtocol) pack;
			AppLogger.i("dcc", "ForumBgClipScreen handleMessage protocol.errorCode=" + (int) protocol.errorCode + ", protocol.errorInfo=" + protocol.errorInfo);
			// Only errorCode 0 counts as success; a failure with a null or empty errorInfo shows
			// no message.
			if (protocol.errorCode == 0) {
				Toast.makeText(engine.getCurActivity(), "更换成功", Toast.LENGTH_SHORT).show();
				// 话题列表看到 isChangedBG 就从本地文件读封面
				ForumListManager forumListManager = ForumListManager.getInstance();
				// If the forum isn't in ForumListManager, the upload still counts as done and the
				// screen still leaves; only the local record is skipped.
				ForumInfo forum = forumListManager.getForumInfoById(TopicListManager.getInstance().getForumId());
				if (forum != null) {
					forum.setBackgroundImageLocalPath(savePath);
					forum.setChangedBG(true);
					forumListManager.saveData();
				}
				engine.setState(STATE_DEF.MS_STATE_FORUM_TOPIC_LIST, false);
			} else if (protocol.errorInfo != null && !"".equals(protocol.errorInfo)) {
				// 失败时留在本页，可以重新保存
				Toast.makeText(engine.getCurActivity(), protocol.errorInfo, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Only cancel is handled here; every other view id goes to the parent.
		if (v.getId() == R.id.modify_avatar_cancel) {
			engine.setState(STATE_DEF.MS_STATE_FORUM_TOPIC_LIST, false);
		} else {
			super.onClick(v);
		}
	}

	@Override
	public void onBack() {
		// Back goes straight to the topic list state, the same as cancel, rather than to the
		// previous state.
		engine.setState(STATE_DEF.MS_STATE_FORUM_TOPIC_LIST, false);
	}
}
