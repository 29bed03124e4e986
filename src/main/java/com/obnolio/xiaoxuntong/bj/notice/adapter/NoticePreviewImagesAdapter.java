/*
 * Filters the given upload list down to picked images, then hands that list to TopicImagesAdapter
 * with a thumbnail layout. showImage is overridden to draw each item's thumbnail bitmap.
 */
package com.obnolio.xiaoxuntong.bj.notice.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.forum.UploadImageInfo;
import com.obnolio.xiaoxuntong.bj.forum.adapter.TopicImagesAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知发送预览中的图片缩略图，只读。只显示已选择的图片，跳过“添加图片”项。
 */
public class NoticePreviewImagesAdapter extends TopicImagesAdapter {

	public NoticePreviewImagesAdapter(Context ctx, List<UploadImageInfo> lt) {
		super(ctx, pickedImages(lt), R.layout.notice_message_send_item_thumbnail);
	}

	/**
	 * This must be static because it runs inside the super(...) call, before the instance exists.
	 * It builds a new list, so the caller's list is left unchanged.
	 */
	private static List<UploadImageInfo> pickedImages(List<UploadImageInfo> lt) {
		List<UploadImageInfo> list = new ArrayList<UploadImageInfo>();
		for (UploadImageInfo info : lt) {
			if (info.isPickedImage()) {
				list.add(info);
			}
		}
		return list;
	}

	@Override
	protected void showImage(ImageView iv, Object item) {
		iv.setImageBitmap(((UploadImageInfo) item).getThumbnailBitmap());
	}
}
