/*
 * Shows the images chosen for a new topic as a grid of thumbnails. Items that are not picked
 * images display the post_image_btn drawable instead. Tapping any cell reports its position and
 * ImageView to a ShowPopupWindowListener. That listener must be set before the first tap, because
 * the click handler calls it without a null check.
 */
package com.obnolio.xiaoxuntong.bj.forum.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.forum.UploadImageInfo;

import java.util.List;

public class TopicPublishImagesAdapter extends BaseAdapter{
	private Context context = null;
	private LayoutInflater inflater = null;
	/**
	 * Must be given a non-null list, since getCount and getView read it directly.
	 */
	private List<UploadImageInfo> list = null;
	private ShowPopupWindowListener popupListener;
	
	public TopicPublishImagesAdapter(Context context, List<UploadImageInfo> list) {
		this.context = context;
		this.list = list;
		this.inflater = LayoutInflater.from(context);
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
		// Every thumbnail reports id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHodler holder;
		// A cell is inflated only when there is no recycled view; the ImageView is cached in the
		// tag.
		if (convertView == null) {
			holder = new ViewHodler();
			convertView = inflater.inflate(R.layout.forum_publish_topic_item_thumbnail, null);
			holder.thumbnailIv = (ImageView) convertView.findViewById(R.id.thumbnailIv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHodler) convertView.getTag();
		}
		
		UploadImageInfo images = list.get(position);
		// Picked images show their thumbnail bitmap; any other entry shows the post_image_btn
		// drawable.
		if(images.isPickedImage()) {
			holder.thumbnailIv.setImageBitmap(images.getThumbnailBitmap());
		}
		else {
			holder.thumbnailIv.setImageResource(R.drawable.post_image_btn);
		}
		
		// Captured as finals so the click listener reports this bind's position and view, even
		// though the listener is replaced on each rebind.
		final int pos = position;
		final ImageView iv = holder.thumbnailIv;
		holder.thumbnailIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Called without a null check, so setShowPopupWindowListener must run before any
				// cell is tapped.
				popupListener.showPopupWindow(pos,iv);
			}
		});
		
		return convertView;
	}
	
	public void setShowPopupWindowListener(ShowPopupWindowListener popupListener) {
		this.popupListener = popupListener;
	}
	
	public interface ShowPopupWindowListener {
		public void showPopupWindow(int position,ImageView iv);
	}
	
	class ViewHodler {
		private ImageView thumbnailIv;	
	}
}
