/*
 * Shows forum notices as list rows, one forum_notice_list_item row per NoticeCommentInfo. Recycled
 * rows keep their looked-up child views in a ViewHolder stored as the row's tag. getView loads the
 * follower avatar through ImageFetcherLabour. It also fills in the name, the content text and a
 * friendly time. The topic part of the row shows either a loaded thumbnail or plain text. The
 * adapter reads the list object it was given, so the caller's changes to that list show up once
 * the adapter is notified.
 */
package com.obnolio.xiaoxuntong.bj.forum.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.forum.NoticeCommentInfo;
import com.obnolio.xiaoxuntong.bj.util.DateUtils;
import com.obnolio.xiaoxuntong.bj.util.imagecache.ImageFetcherLabour;

import java.util.List;

public class ForumNoticeCommentAdapter extends BaseAdapter {
	private LayoutInflater mLayoutInflater; 
	private List<NoticeCommentInfo> mList;
	private Context mContext;
	/**
	 * Starts at 44, but getView replaces it with the forum_avatar_thumb_dimen pixel size before
	 * any image loads, and that same size is used for the topic thumbnail.
	 */
	private int avatarDimen = 44;
	
	public ForumNoticeCommentAdapter(Context context ,List<NoticeCommentInfo> list){
		this.mList = list;
		this.mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift whenever entries are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A null convertView means there is no row to recycle, so a fresh row is inflated and its
		// child lookups are cached once in the holder.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.forum_notice_list_item, null);
			holder.authorIconIv = (ImageView) convertView.findViewById(R.id.authorIconIv);
			holder.author_tv = (TextView) convertView.findViewById(R.id.author_tv);
			holder.content_tv = (TextView) convertView.findViewById(R.id.content_tv);
			holder.time_tv = (TextView) convertView.findViewById(R.id.time_tv);
			holder.thumbnailIv = (ImageView) convertView.findViewById(R.id.thumbnailIv);
			holder.topic_content_tv = (TextView) convertView.findViewById(R.id.topic_content_tv);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		NoticeCommentInfo noticeInfo = (NoticeCommentInfo) getItem(position);
		avatarDimen = mContext.getResources().getDimensionPixelSize(R.dimen.forum_avatar_thumb_dimen);
		ImageFetcherLabour fetcher = new  ImageFetcherLabour(mContext);
		fetcher.loadImage(noticeInfo.getFollowerAvatarURL(), holder.authorIconIv, avatarDimen, avatarDimen, R.drawable.avatar_default_mid);
	     
		holder.author_tv.setText(noticeInfo.getFollowerName());
		// A positive comment ID marks a reply to another comment, so the text is prefixed with the
		// reply marker and that comment author's name. For example, ID 17 by author A with content
		// "ok" shows "回复了A:ok". Zero or a negative ID shows the content alone.
		if(noticeInfo.getCommentID() > 0){
			holder.content_tv.setText("回复了" + noticeInfo.getCommentAuthorName() + ":" + noticeInfo.getContent());
		}else {
			 holder.content_tv.setText(noticeInfo.getContent());
		}
		
		holder.time_tv.setText(DateUtils.friendly_time(noticeInfo.getDate()));
        //显示图片或文字内容
		if(noticeInfo.isTopicWithGfx()){
			holder.topic_content_tv.setText("");
			  fetcher = new  ImageFetcherLabour(mContext);
			fetcher.loadImage(noticeInfo.getTopicContent(), holder.thumbnailIv, avatarDimen, avatarDimen, R.drawable.rect_gray);
		}else {
			holder.thumbnailIv.setImageResource(R.drawable.rect_gray);
			holder.topic_content_tv.setText(noticeInfo.getTopicContent());
		}
		
		return convertView;
	}

	/**
	 * Caches one row's child views so getView avoids repeated findViewById calls on recycled rows.
	 */
	class ViewHolder {
	  private ImageView authorIconIv;
	  private TextView author_tv;
	  private TextView content_tv;
	  private TextView time_tv;
	  private ImageView thumbnailIv;
	  private TextView topic_content_tv;
	}
	
}
