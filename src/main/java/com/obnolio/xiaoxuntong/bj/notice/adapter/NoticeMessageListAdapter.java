/*
 * Adapter that binds NoticeMessage items to rows showing author, avatar, friendly time, text and
 * an optional image grid. Rows reuse their child views through a ViewHolder stored as the row tag.
 * addList and insertList change the backing list directly without notifying, so callers must call
 * notifyDataSetChanged afterwards; image taps go to a ShowImageBrowserScreenListener that must be
 * set first.
 */
package com.obnolio.xiaoxuntong.bj.notice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.forum.TopicImageInfo;
import com.obnolio.xiaoxuntong.bj.forum.adapter.TopicImagesAdapter;
import com.obnolio.xiaoxuntong.bj.notice.NoticeMessage;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.DateUtils;
import com.obnolio.xiaoxuntong.bj.util.imagecache.ImageFetcherLabour;
import com.obnolio.xiaoxuntong.bj.widget.ThumbnailImagesGridView;

import java.util.List;

/**
 * 消息列表Adapter
 * 
 */
public class NoticeMessageListAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private List<NoticeMessage> mList;
	/**
	 * The initial 44 is replaced with a dimension resource on each bind that has a message.
	 */
	private int avatarDimen = 44;
	private int contentMeasureWidth = 0;//论坛正文内容文本测量宽度

	private ShowImageBrowserScreenListener imageBrowserScreenListener;

	public NoticeMessageListAdapter(Context context, List<NoticeMessage> list) {
		this.mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return mList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		AppLogger.i("dcc", "position=" + position);
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.notice_message_list_item, null);
			holder.authorIcon = (ImageView) convertView.findViewById(R.id.authorIconIv);
			holder.authorName = (TextView) convertView.findViewById(R.id.author_tv);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.imagesGv = (ThumbnailImagesGridView) convertView.findViewById(R.id.imagesGv);
			holder.control_content_tv = (TextView) convertView.findViewById(R.id.control_content_tv);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// When the item is null the recycled row keeps whatever the previous binding put in it.
		final NoticeMessage message = (NoticeMessage) getItem(position);
		if (message != null) {
			final int poss = position;
			holder.authorName.setText(message.getAuthorName());
			
			holder.content.setText(message.getContent());
			holder.time.setText(DateUtils.friendly_time(message.getTime()));

				avatarDimen = mContext.getResources().getDimensionPixelSize(R.dimen.forum_avatar_thumb_dimen);
			
			
			AppLogger.i(message.getAvatarUrl());
			// A new fetcher is made for every bound row; the avatar loads at avatarDimen square
			// with a default drawable.
			ImageFetcherLabour imageFetcher = new ImageFetcherLabour(mContext);
			imageFetcher.loadImage(message.getAvatarUrl(), holder.authorIcon, avatarDimen, avatarDimen,
					R.drawable.avatar_default_mid);

			List<TopicImageInfo> imageList = message.getImagesList();
			// The grid is hidden when the message has no images, so a recycled row never shows an
			// earlier message's images.
			if (imageList != null && imageList.size() > 0) {
				holder.imagesGv.setVisibility(View.VISIBLE);
				holder.imagesGv.setAdapter(new TopicImagesAdapter(mContext, message.getImagesList()));
				// The listener gets the row position and the tapped image's index, for example 4
				// and 0 for the first image in the fifth row; it is read at tap time, so it must
				// be set by then.
				holder.imagesGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
						imageBrowserScreenListener.showImageBrowserScreen(poss, pos);
					}
				});
			} else {
				holder.imagesGv.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	
	/**
	 * 添加通知数据
	 * 
	 * @param list
	 */
	public void addList(List<NoticeMessage> list) {
		// Appends in order; a null or empty list leaves the data unchanged.
		if(null != list && list.size() > 0){
			for (NoticeMessage t : list) {
				mList.add(t);
			}
		}
	}
	
	/**
	 * Prepends the whole list at the top, keeping its order; unlike addList it does not accept
	 * null.
	 */
	public void insertList(List<NoticeMessage> list){
		mList.addAll(0, list);
	}
	
	public List<NoticeMessage> getList(){
		return mList;
	}
	
	/**
	 * 计算出正文内容文本所占的高度，
	 * 设置好的文本追加到需要显示的列表上，否则无法正常显示
	 *  @param tv
	 *  @param text
	 *  @param contentMeasureWidth   :width in px
	 *  @return  : 正文内容高度值
	 */
	public int getHeight(TextView tv, String text, int contentMeasureWidth){
		// 用存放设置好的文字来测量宽高
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(contentMeasureWidth, View.MeasureSpec.AT_MOST);
		// AT_MOST caps the width at contentMeasureWidth pixels while UNSPECIFIED leaves height
		// open, so the result is the full wrapped height of whatever text tv already holds; the
		// text argument is not applied here.
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		// 重复利用 textView的measure 方法, 这样子避免了高度不精准等bug
		tv.measure(widthMeasureSpec, heightMeasureSpec);
		return tv.getMeasuredHeight();
	}
	
	public void setShowImageBrowserScreenListener(ShowImageBrowserScreenListener imageBrowserScreenListener) {
		this.imageBrowserScreenListener = imageBrowserScreenListener;
	}

	public interface ShowImageBrowserScreenListener {
		public void showImageBrowserScreen(int position, int imagePosition);
	}

	class ViewHolder {
		private ImageView authorIcon;
		private TextView authorName;
		private TextView time;
		private TextView content;
		private ThumbnailImagesGridView imagesGv;
		private TextView control_content_tv;
	}

}
