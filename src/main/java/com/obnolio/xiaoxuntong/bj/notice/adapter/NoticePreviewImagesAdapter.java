package com.obnolio.xiaoxuntong.bj.notice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.forum.UploadImageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知发送预览中的图片缩略图，只读。只显示已选择的图片，跳过“添加图片”项。
 */
public class NoticePreviewImagesAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private List<UploadImageInfo> list = new ArrayList<UploadImageInfo>();

	public NoticePreviewImagesAdapter(Context ctx, List<UploadImageInfo> lt) {
		inflater = LayoutInflater.from(ctx);
		for (UploadImageInfo info : lt) {
			if (info.isPickedImage()) {
				list.add(info);
			}
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHodler holder;
		if (null == convertView) {
			holder = new ViewHodler();
			convertView = inflater.inflate(R.layout.notice_message_send_item_thumbnail, null);
			holder.thumbnailIv = (ImageView) convertView.findViewById(R.id.thumbnailIv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHodler) convertView.getTag();
		}
		holder.thumbnailIv.setImageBitmap(list.get(pos).getThumbnailBitmap());
		return convertView;
	}

	class ViewHodler {
		private ImageView thumbnailIv;
	}
}
