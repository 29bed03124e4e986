/*
 * Binds a topic's comments into list rows that show the author, the reply target, the content, and
 * one combined line in which the author name (and, for replies, the replied-to name) is colored
 * and tappable. getCount and getView both read the shared TopicInfo's comment state: when it is 0,
 * at most six rows are reported and rows at position six or later are hidden. Taps on the name
 * spans go to the CommentClickListener given to setCommentClickListener. That field is read at tap
 * time, so the listener can be set after binding. Rows are recycled through a ViewHodler stored as
 * each view's tag.
 */
package com.obnolio.xiaoxuntong.bj.forum.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.forum.TopicCommentInfo;
import com.obnolio.xiaoxuntong.bj.forum.TopicInfo;
import com.obnolio.xiaoxuntong.bj.widget.TextViewFixTouchConsume;

import java.util.ArrayList;
import java.util.List;

public class TopicCommentsAdapter extends BaseAdapter {

	private Context context = null;
	private LayoutInflater inflater = null;
	/**
	 * The constructor replaces this default with the caller's list reference, so later changes to
	 * that list show up after the adapter is told its data changed.
	 */
	private List<TopicCommentInfo> list = new ArrayList<TopicCommentInfo>();
	private CommentClickListener commentClickListener;
	/**
	 * Read on every getCount and getView call, so a change to its comment state takes effect the
	 * next time rows are counted or bound.
	 */
	private TopicInfo topic;

	public TopicCommentsAdapter(Context context, List<TopicCommentInfo> list,TopicInfo topic) {
		this.context = context;
		this.list = list;
		this.inflater = LayoutInflater.from(context);
		this.topic = topic;
	}

	@Override
	public int getCount() {
		// With state 0 and six or more comments, the count is capped at six; for example, ten
		// comments give 6. With four comments the condition fails and the plain size 4 is
		// returned.
		if(topic.getShowCommentState() == 0 && (list.size() -6 >= 0)) {
			return list.size() < 6 ? list.size() : 6;
		}
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids do not tell rows apart.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHodler holder;
		// A row is inflated only when no recycled view is offered; its child views are looked up
		// once and cached in the tag.
		if (convertView == null) {
			holder = new ViewHodler();
			convertView = inflater.inflate(R.layout.forum_topic_list_item_comment_new, null);
			holder.author_tv = (TextView) convertView.findViewById(R.id.author_tv);
			holder.reply_ll = (LinearLayout) convertView.findViewById(R.id.reply_ll);
			holder.reply_tv=(TextView) convertView.findViewById(R.id.reply_tv);
			holder.content_tv=(TextView)convertView.findViewById(R.id.content_tv);
			holder.comment_tv=(TextViewFixTouchConsume)convertView.findViewById(R.id.comment_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHodler) convertView.getTag();
		}
		
		final TopicCommentInfo comment = list.get(position);
		holder.author_tv.setText(comment.getAuthorName());
		holder.reply_tv.setText(comment.getReplyName());
		holder.content_tv.setText(comment.getContent());
		
		
		holder.author_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		
		holder.reply_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		// Runs after the plain fields are set, so comment_tv shows the same comment as the other
		// views in the row.
		setSpanText(holder, comment);
		
		((ViewGroup)convertView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		
		// Visibility is set in both branches because a recycled view may arrive hidden from an
		// earlier position.
		if(topic.getShowCommentState() == 0 && ((position -6)>=0)) {
			convertView.setVisibility(View.GONE);
		}
		else {
			convertView.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	private void setSpanText(ViewHodler holder,final TopicCommentInfo comment) {
		String temp;
		// A positive reply id marks the comment as a reply, choosing the
		// "author回复replyName:content" form over "author:content".
		if(comment.getReply() > 0) {
			temp = comment.getAuthorName() + "回复" + comment.getReplyName() + ":" + comment.getContent();
		}
		else {
			temp = comment.getAuthorName() + ":" + comment.getContent();
		}
		final SpannableStringBuilder span = new SpannableStringBuilder(temp);
		// The author color span and click span both cover index 0 up to the author name's length;
		// for example, author "Li" covers [0,2).
		span.setSpan( new ForegroundColorSpan(context.getResources().getColor(R.color.forum_comment_author_color)),0, comment.getAuthorName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new ClickableSpan() {
			
			@Override
			public void updateDrawState(TextPaint ds) {
				// Removes the default link underline; the color comes from the separate
				// ForegroundColorSpan.
				ds.setUnderlineText(false);
			}
			
			@Override
			public void onClick(View widget) {
				// The listener is checked at tap time, so taps before a listener is set do
				// nothing; the photo argument is always null here.
				if (commentClickListener != null) {
					commentClickListener.onAuthorClick(comment.getAuthor(),comment.getAuthorName(), null);
				} 
				
			}
		}, 0, comment.getAuthorName().length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		if(comment.getReply() > 0) {
			// The offsets place the span on the reply name after the author and 回复; for example,
			// author "Li" with reply name "Wang" gives start 4 and end 8.
			final int start = (comment.getAuthorName() + "回复").length();
			final int end = (comment.getAuthorName() + "回复" + comment.getReplyName()).length();
			
			span.setSpan( new ForegroundColorSpan(context.getResources().getColor(R.color.forum_comment_author_color)),start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new ClickableSpan() {
				
				@Override
				public void updateDrawState(TextPaint ds) {
					ds.setUnderlineText(false);
				}
				
				@Override
				public void onClick(View widget) {
					if (commentClickListener != null) {
						// The reply id is passed as the user id of the replied-to person.
						commentClickListener.onAuthorClick(comment.getReply(),comment.getReplyName(), null);
					} 
					
				}
			}, start, end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		holder.comment_tv.setText(span);
		// A ClickableSpan only reacts to taps when its TextView has a movement method that
		// dispatches them; this installs the one from TextViewFixTouchConsume.
		holder.comment_tv.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance_2());
	}
	
	class ViewHodler {
		private TextView author_tv;
		private LinearLayout reply_ll;
		private TextView reply_tv;
		private TextView content_tv;
		private TextViewFixTouchConsume comment_tv;
	}

	public interface CommentClickListener {
		void onAuthorClick(long userId,String userName, String userPhoto);
	}

	public void setCommentClickListener(
			CommentClickListener commentClickListener) {
		this.commentClickListener = commentClickListener;
	}
	
	/**
	 * Sends span taps to a View.OnClickListener and keeps the default link styling from super,
	 * except for the underline.
	 */
	class InternalURLSpan extends ClickableSpan {
		View.OnClickListener mListener;

		public InternalURLSpan(View.OnClickListener listener) {
			mListener = listener;
		}

		public void onClick(View widget) {
			mListener.onClick(widget);
		}
		
		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
		}
	}

}
