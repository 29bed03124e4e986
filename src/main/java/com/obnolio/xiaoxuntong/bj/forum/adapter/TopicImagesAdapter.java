/*
 * Fills an image grid from a list, reusing item views through a holder. Each item is drawn by
 * showImage. The public constructor sets up a network image fetcher and a thumbnail size. The
 * protected constructor only stores the list, layout and inflater, so subclasses that use it
 * supply their own showImage.
 */
package com.obnolio.xiaoxuntong.bj.forum.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.forum.TopicImageInfo;
import com.obnolio.xiaoxuntong.bj.util.imagecache.ImageFetcherLabour;

import java.util.List;

/**
 * 话题（及通知）图片的缩略图网格，从网络加载缩略图。点击由调用者的 OnItemClickListener 处理。
 * 子类可换用自己的缩略图布局和图片来源（showImage）。
 */
public class TopicImagesAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private List<?> list = null;
	private int itemLayout;
	private ImageFetcherLabour imageFetcher = null;
	private int thumbDimen;

	/**
	 * The protected constructor runs first. It is followed by fetcher and size setup, which the
	 * default showImage needs.
	 */
	public TopicImagesAdapter(Context context, List<TopicImageInfo> list) {
		this(context, list, R.layout.forum_topic_list_item_thumbnail);
		this.imageFetcher = new ImageFetcherLabour(context);
		this.thumbDimen = context.getResources().getDimensionPixelSize(R.dimen.forum_image_thumb_dimen);
	}

	/**
	 * Leaves imageFetcher null and thumbDimen 0, which is safe only when the subclass overrides
	 * showImage.
	 */
	protected TopicImagesAdapter(Context context, List<?> list, int itemLayout) {
		this.list = list;
		this.inflater = LayoutInflater.from(context);
		this.itemLayout = itemLayout;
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
		// The position doubles as the id, so ids are stable only while the list order is
		// unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHodler holder;
		// A new view is inflated only when none can be reused. Recycled views keep their holder in
		// the tag, so findViewById runs once per view.
		if (convertView == null) {
			holder = new ViewHodler();
			convertView = inflater.inflate(itemLayout, null);
			holder.thumbnailIv = (ImageView) convertView.findViewById(R.id.thumbnailIv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHodler) convertView.getTag();
		}

		showImage(holder.thumbnailIv, list.get(position));
		return convertView;
	}

	protected void showImage(ImageView iv, Object item) {
		// Each image is requested at the square thumbnail size, with a default drawable shown
		// until it loads.
		imageFetcher.loadImage(((TopicImageInfo) item).getThumbnailUrl(), iv, thumbDimen, thumbDimen, R.drawable.image_default);
	}

	class ViewHodler {
		private ImageView thumbnailIv;
	}
}
