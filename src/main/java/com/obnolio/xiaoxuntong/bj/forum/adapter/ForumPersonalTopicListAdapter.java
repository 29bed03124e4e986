/*
 * Lays out a user's own topics as list rows, each with a date block, content text, an optional
 * share card, image grid and comment list. getView binds each TopicInfo to a recycled ViewHolder
 * row. It also writes per-topic display state back into the TopicInfo so a recycled row can redraw
 * the same way: the counted line total and the expand states for content and comments. Clicks are
 * handed to listener interfaces that the owner sets through the setters. Long content is measured
 * once with a StaticLayout, and controlContentTextView then picks a collapse mode from the line
 * count.
 */
package com.obnolio.xiaoxuntong.bj.forum.adapter;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.forum.TopicCommentInfo;
import com.obnolio.xiaoxuntong.bj.forum.TopicImageInfo;
import com.obnolio.xiaoxuntong.bj.forum.TopicInfo;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.util.imagecache.ImageFetcherLabour;
import com.obnolio.xiaoxuntong.bj.widget.CommentsListView;
import com.obnolio.xiaoxuntong.bj.widget.ThumbnailImagesGridView;

import java.util.List;

/**
 * 论坛个人话题列表的适配器
 *
 */
public class ForumPersonalTopicListAdapter extends BaseAdapter {
	
	/**
	 * The adapter's backing list, which is the caller's own list object; addList appends to it in
	 * place.
	 */
	private List<TopicInfo> mList;
	private LayoutInflater mLayoutInflater; 
	private Context mContext;
	/**
	 * The click handlers below call these listeners without null checks, except
	 * contentClickListener, so the owner sets them before rows can be tapped.
	 */
	private  ShowPopupWindowListener popupListener;
	private ShowDeleteDialogListener deleteDialogListener;
	private ShowImageBrowserScreenListener imageBrowserScreenListener;
	private GoPersonalPageListener goPersonalPageListener;
	private CommentLongClickListener commentLongClickListener;
	private ContentClickListener contentClickListener;
	private ForumTopicListAdapter.ShareClickListener shareClickListener;
	
	public ForumPersonalTopicListAdapter(Context context,List<TopicInfo> list){
		this.mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
		this.mList = list;
		
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Binds one topic to a row in this order: date, content and its collapse mode, then share
	 * card, delete button, comment button, images, comments, and finally the special icon for the
	 * type.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.forum_personal_topic_list_item_v2, null);
			holder.month_tv = (TextView) convertView.findViewById(R.id.month_tv);
			holder.day_tv = (TextView) convertView.findViewById(R.id.day_tv);
			holder.year_tv = (TextView) convertView.findViewById(R.id.year_tv);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.share_ll = (LinearLayout)convertView.findViewById(R.id.share_ll);
			holder.share_icon_iv = (ImageView) convertView.findViewById(R.id.share_icon_iv);
			holder.share_title_tv = (TextView) convertView.findViewById(R.id.share_title_tv);
			holder.delete_iv =	(ImageView)convertView.findViewById(R.id.delete_iv);	
			holder.comment_iv = (ImageView)convertView.findViewById(R.id.comment_iv);
			holder.imagesGv = (ThumbnailImagesGridView) convertView.findViewById(R.id.imagesGv);
			holder.commentsLv = (CommentsListView) convertView.findViewById(R.id.commentsLv);
			holder.comments_head_iv = (ImageView) convertView.findViewById(R.id.comments_head_iv);
			holder.moreCommentFooterLL = (LinearLayout) convertView.findViewById(R.id.moreCommentFooterLL);
			holder.foot_more_tv = (TextView) convertView.findViewById(R.id.foot_more_tv);
			holder.special_image_iv = (ImageView) convertView.findViewById(R.id.special_image_iv);
			holder.control_content_tv = (TextView)convertView.findViewById(R.id.control_content_tv);
			holder.titleLinear = (LinearLayout)convertView.findViewById(R.id.titleLinear);
			holder.comments_layout = (LinearLayout)convertView.findViewById(R.id.comments_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final TopicInfo topic = (TopicInfo) getItem(position);
		// A null entry leaves the row exactly as it was bound last time.
		if(topic == null){
			return convertView;
		}
		final int poss = position;
		
		// The title container's width is only known after layout, so it is read from a row once
		// and then reused for every topic. Until it is positive, no line counting happens.
		if(contentMeasureWidth <= 0){
			contentMeasureWidth = holder.titleLinear.getMeasuredWidth();
		}
		String mmdd = Util.friendly_MMDD(topic.getTime());
		// The date must contain a space after its first character. Two parts are month and day,
		// and the year view is hidden with INVISIBLE so its space is kept. Three parts are year,
		// month and day. Any other result leaves the date views untouched.
		if(mmdd != null && !("".equals(mmdd)) && mmdd.indexOf(" ") > 0){
			String[] mmddArray = mmdd.split(" ");
			 if(mmddArray.length == 2){ //这个话题跟今年市范围内的
				holder.month_tv.setText(mmddArray[0]);
				holder.day_tv.setText(mmddArray[1]);
				holder.year_tv.setVisibility(View.INVISIBLE);
			}else if(mmddArray.length == 3){ //这个话题跟当前日期不再同一年内
				holder.year_tv.setText(mmddArray[0]);
				holder.month_tv.setText(mmddArray[1]);
				holder.day_tv.setText(mmddArray[2]);
				holder.year_tv.setVisibility(View.VISIBLE);
			}
		}
		holder.content.setText(topic.getContent());
		// An empty body hides both the text and its expand or collapse control.
		if(topic.getContent() == null || "".equals(topic.getContent())){
			holder.content.setVisibility(View.GONE);
			holder.control_content_tv.setVisibility(View.GONE);
		}else {
			holder.content.setVisibility(View.VISIBLE);
			// A line count of -1 means the content has not been counted yet. It is counted once,
			// at the measured width minus the text view's horizontal padding, and stored on the
			// topic. Without a width, a still-uncounted -1 falls into the up-to-8-lines mode.
			if (contentMeasureWidth > 0 && topic.getLines() == -1) {
                TextPaint tp = holder.content.getPaint();
                int actualMeasureWidth = contentMeasureWidth - holder.content.getPaddingLeft() - holder.content.getPaddingRight();
                StaticLayout sl = new StaticLayout(topic.getContent(), tp, actualMeasureWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
                //多行时：高度
                int mMeasuredHeight = sl.getHeight();

                //每一行的高度
                int fontHeight = (int) (tp.getFontMetrics().descent - tp.getFontMetrics().top);

                // The lines are the layout height divided by one line's height, rounded up. For
                // example, a height of 300 px with a 30 px line gives 10 lines, which is the
                // collapsible band.
                int lines = (int) Math.ceil((mMeasuredHeight * 1.0) / fontHeight);
                topic.setLines(lines);
                controlContentTextView(holder.content, topic, holder.control_content_tv);
            }else {
                controlContentTextView(holder.content, topic, holder.control_content_tv);
            }
		}
		//分享类型的话题,显示分享
		if(topic.getType() == 3){
		// Type 3 is a share: the share description replaces the content text set above, and the
		// share card opens the share URL through shareClickListener.
		ImageFetcherLabour	fetcher = new ImageFetcherLabour(mContext);
		  if(!TextUtils.isEmpty(topic.getShareDesc())){
				holder.content.setText(topic.getShareDesc());
				holder.content.setVisibility(View.VISIBLE);
			}else {
				holder.content.setVisibility(View.GONE);
			}
			holder.share_ll.setVisibility(View.VISIBLE);
			// The share icon is fetched at 40x40 only when a URL is present.
			if(topic.getShareImageUrl() != null && !topic.getShareImageUrl().equals("")){
				fetcher.loadImage(topic.getShareImageUrl(),holder.share_icon_iv, 40, 40, R.drawable.forum_share_link_icon);
			}
			holder.share_title_tv.setText(topic.getShareTitle());
			holder.share_ll.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				     shareClickListener.showWebDetailPage(topic.getShareTitle(), topic.getShareUrl());
				}
			});
		}else {
			holder.share_ll.setVisibility(View.GONE);
			holder.share_ll.setOnClickListener(null);
		}
		
		// Delete is offered only when the signed-in user's id equals the topic's author id.
		// Otherwise the listener is cleared so a recycled row cannot trigger it.
		if(UserManager.getInstance().getUserInfo().getUserId() != topic.getAuthor()){
			holder.delete_iv.setVisibility(View.GONE);
			holder.delete_iv.setOnClickListener(null);
		}else{
			holder.delete_iv.setVisibility(View.VISIBLE);
			holder.delete_iv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					deleteDialogListener.showDialog(poss);
				}
			});
		}
		holder.comment_iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A comment position of -1 tells the popup that the topic itself, not one comment,
				// is the target.
				popupListener.showPopupWindow(v, poss,-1);
			}
		});
		List<TopicImageInfo> imageList = topic.getImagesList();
		// Each bind builds a new image adapter. A tapped image reports both the topic position and
		// the image index.
		if(imageList != null && imageList.size() > 0){
			holder.imagesGv.setVisibility(View.VISIBLE);
			holder.imagesGv.setAdapter(new TopicImagesAdapter(mContext, topic.getImagesList())); 
			holder.imagesGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
						long arg3) {
					imageBrowserScreenListener.showImageBrowserScreen(poss, pos);
				}
			});
		}else{
			holder.imagesGv.setVisibility(View.GONE);
		}
		final List<TopicCommentInfo> commentsList = topic.getCommentsList();
		//如果评论大于0 就显示
		if(commentsList != null && commentsList.size() > 0){
			holder.comments_head_iv.setVisibility(View.VISIBLE);
			holder.comments_layout.setVisibility(View.VISIBLE);
			// The comments adapter also receives the topic, and author taps inside it are
			// forwarded to goPersonalPageListener.
			TopicCommentsAdapter commentAdapter = new TopicCommentsAdapter(mContext, commentsList, topic);
			commentAdapter.setCommentClickListener(new TopicCommentsAdapter.CommentClickListener() {
				
				@Override
				public void onAuthorClick(long authorId, String authorName,
						String avatarUrl) {
					goPersonalPageListener.goPersonalPage(authorId, authorName, avatarUrl);
				}
			});
			holder.commentsLv.setAdapter(commentAdapter);
			holder.commentsLv.setVisibility(View.VISIBLE);
			holder.commentsLv.setOnItemClickListener(new  AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
						long arg3) {
					// A tapped comment passes its own row view as the popup anchor, along with the
					// topic and comment positions.
					popupListener.showPopupWindow(arg1, poss, pos);
				}
			});
			// Final copies let the anonymous listeners below use the row view and holder of this
			// bind.
			final View tempConvertView = convertView;
			holder.commentsLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int pos, long id) {
					AppLogger.i("dcc", "commment onItem Long Click poss=" + poss + ", pos=" + pos);
					commentLongClickListener.showCopyContextMenu(poss, pos, tempConvertView);
					// Returning true consumes the long press so the item click does not also fire.
					return true;
				}
				
			});
			
			final ViewHolder holder1 = holder;
			// The footer appears only above 6 comments. moreCnt is the hidden remainder; for
			// example, 10 comments gives 4.
			if (commentsList.size() > 6){
			     final int moreCnt  = commentsList.size() - 6;
			     holder.moreCommentFooterLL.setVisibility(View.VISIBLE);
			     holder.moreCommentFooterLL.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							// Show-comment state 0 is collapsed, and states 1 and 2 are expanded.
							// A click flips the state on the topic, updates the footer text and
							// makes the comments list redraw from that state.
							if(topic.getShowCommentState() == 1 || topic.getShowCommentState() == 2){
								topic.setShowCommentState(0);
								holder1.foot_more_tv.setText(mContext.getString(R.string.text_comment_more,moreCnt));
								((TopicCommentsAdapter)holder1.commentsLv.getAdapter()).notifyDataSetChanged();
							}else if(topic.getShowCommentState() == 0){
								topic.setShowCommentState(1);
								   holder1.foot_more_tv.setText(mContext.getString(R.string.text_closed));
								   ((TopicCommentsAdapter)holder1.commentsLv.getAdapter()).notifyDataSetChanged();
							}
						}
					});
			     
			     // Sets the footer text from the stored state so a recycled row matches the
			     // topic's current expansion.
			     if(topic.getShowCommentState() == 1 || topic.getShowCommentState() == 2){
			    	  holder.foot_more_tv.setText(mContext.getString(R.string.text_closed));
			     }else if ( topic.getShowCommentState() == 0){
			    	 holder.foot_more_tv.setText(mContext.getString(R.string.text_comment_more,moreCnt));
			     }
			}else {
				holder.moreCommentFooterLL.setVisibility(View.GONE);
			}
		}else {
			holder.comments_layout.setVisibility(View.GONE);
			holder.commentsLv.setVisibility(View.GONE);
			holder.comments_head_iv.setVisibility(View.GONE);
			holder.moreCommentFooterLL.setVisibility(View.GONE);
		}
		
		//元素显示
		if(topic.getType() == 1 ){
			// Only type 2 shows the flower icon. Type 1 and every other type hide it.
			holder.special_image_iv.setVisibility(View.GONE);
		}else if(topic.getType() == 2 ){
			holder.special_image_iv.setVisibility(View.VISIBLE);
			holder.special_image_iv.setBackgroundResource(R.drawable.msg_icon_flower);
		}else {
			holder.special_image_iv.setVisibility(View.GONE);
		}
		
		
		return convertView;
	}
	
	/**
	 * Appends in order without notifying observers, so the caller must call notifyDataSetChanged
	 * to refresh the list.
	 */
	public void addList(List<TopicInfo> list){
		for(TopicInfo t : list){
			this.mList.add(t);
		}
	}

	/**
	 * Returns the live backing list, not a copy.
	 */
	public List<TopicInfo> getList(){
		return mList;
	}
	
	public void setShowPopupWindowListener(ShowPopupWindowListener popupListener){
		this.popupListener = popupListener;
	}
	
	public void setShowDeleteDialogListener(ShowDeleteDialogListener deleteDialogListener){
		this.deleteDialogListener = deleteDialogListener;
	}
	
	public void setShowImageBrowserScreenListener(ShowImageBrowserScreenListener imageBrowserScreenListener){
		this.imageBrowserScreenListener = imageBrowserScreenListener;
	}
	
	public void setGoPersonalPageListener(GoPersonalPageListener goPersonalPageListener){
		this.goPersonalPageListener = goPersonalPageListener;
	}
	
	public void setCommentLongClickListener(CommentLongClickListener commentLongClickListener){
		this.commentLongClickListener = commentLongClickListener;
	}
	
	public void setContentClickListener(ContentClickListener contentClickListener){
		this.contentClickListener = contentClickListener;
	}
	
	public void setShareClickListener(ForumTopicListAdapter.ShareClickListener shareClickListener){
		this.shareClickListener = shareClickListener;
	}
	
	/**
	 * Shared by all rows; it is set once from the first positive measured title width.
	 */
	private int contentMeasureWidth = 0;
	/**
	 * Chooses one of three modes from the stored line count. Up to 8 lines are shown plainly. From
	 * 9 to 11 lines the text is collapsible between 6 and 12 lines. At 12 or more lines only 2
	 * lines show, and tapping opens the full content page.
	 */
	private void controlContentTextView(final TextView tv, final TopicInfo topic, final TextView controlTv) {
		 int lineCnt = topic.getLines();
		// Counts of 8 or less, including the uncounted -1, show up to 8 lines with no control.
		// Clickability is turned off so a content-page listener left on a recycled row is not
		// reached by taps.
		if (lineCnt <= 8) {
			tv.setEllipsize(null);
			tv.setClickable(false);
			tv.setBackgroundColor(mContext.getResources().getColor(R.color.white));
			tv.setMaxLines(8);
			controlTv.setVisibility(View.GONE);
		} else if (lineCnt > 8 && lineCnt < 12) {
			// Show-content state 0 is collapsed to 6 ellipsized lines with the "all content"
			// label. Any other state shows up to 12 lines with the "closed" label.
			if (topic.getShowContentState() == 0) {
				tv.setMaxLines(6);
				tv.setEllipsize(TextUtils.TruncateAt.END);
				tv.setBackgroundColor(mContext.getResources().getColor(R.color.white));
				tv.setClickable(false);

				controlTv.setText(mContext.getString(R.string.all_content));
				controlTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.forum_content_expand, 0);
			} else {
				tv.setMaxLines(12);
				tv.setEllipsize(null);
				tv.setBackgroundColor(mContext.getResources().getColor(R.color.white));
				tv.setClickable(false);

				controlTv.setText(mContext.getString(R.string.text_closed));
				controlTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.forum_content_enfold, 0);
			}
			controlTv.setVisibility(View.VISIBLE);
			// The toggle stores the new state on the topic, so the same expansion returns when the
			// row is rebound.
			controlTv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (topic.getShowContentState() == 0) {
						tv.setMaxLines(12);
						tv.setEllipsize(null);
						topic.setShowContentState(1);

						controlTv.setText(mContext.getString(R.string.text_closed));
					} else {
						tv.setMaxLines(6);
						tv.setEllipsize(TextUtils.TruncateAt.END);
						topic.setShowContentState(0);

						controlTv.setText(mContext.getString(R.string.all_content));
					}
				}
			});
		} else if (lineCnt >= 12) {
			tv.setMaxLines(2);
			tv.setEllipsize(TextUtils.TruncateAt.END);
			tv.setClickable(true);
			tv.setBackgroundColor(mContext.getResources().getColor(R.color.light_grey));
			tv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if (contentClickListener != null) {
						contentClickListener.showContentPage(topic.getContent());
					}
				}
			});

			
			controlTv.setVisibility(View.GONE);
		}
		
		
	}
	
	
	
	/**
	 * Holds one row's looked-up child views, stored as the row's tag for reuse.
	 */
	class ViewHolder {
		  private TextView month_tv;
		    private TextView day_tv;
		    private TextView year_tv;
		    private TextView content;
		    private LinearLayout share_ll;
			private ImageView share_icon_iv;
			private TextView share_title_tv;
		    private ImageView delete_iv;
		    private ImageView comment_iv;
		    private ThumbnailImagesGridView imagesGv;
		    private CommentsListView  commentsLv;
		    private ImageView comments_head_iv;
		    private LinearLayout moreCommentFooterLL;
		    private TextView foot_more_tv;
		    private ImageView special_image_iv;
		    private TextView control_content_tv;
		    private LinearLayout titleLinear;
		    private LinearLayout comments_layout;
	 }
	
	/**
	 * Reports the anchor view, the topic position and the comment index, which is -1 for the topic
	 * itself.
	 */
	public interface ShowPopupWindowListener {
		public void showPopupWindow(View anchorView, int topicPosition, int commentPosition);
	}
	
	/**
	 * Receives the position of the topic whose delete button was tapped.
	 */
	public interface ShowDeleteDialogListener {
		public void showDialog(int position);
	}
	
	/**
	 * Receives the topic position and the index of the tapped image in its grid.
	 */
	public interface ShowImageBrowserScreenListener {
		public void showImageBrowserScreen(int topicPosition, int imagePosition);
	}
	
	/**
	 * Receives the id, name and avatar URL of a comment author whose name was tapped.
	 */
	public interface GoPersonalPageListener {
		public void goPersonalPage(long authorId, String authorName, String avatarUrl);
	}
	
	/**
	 * Receives the topic position, the comment index and the whole topic row view for a
	 * long-pressed comment.
	 */
	public interface CommentLongClickListener {
		public void showCopyContextMenu(int topicPositon, int commenPosition, View view);
	}
	
	/**
	 * Receives the full text of a topic whose content is at least 12 lines long.
	 */
	public interface ContentClickListener {
		public void showContentPage(String content);
	}

}
