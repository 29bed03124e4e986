/*
 * Binds a list of forum topics to list rows, filling each row's author, time, text, shared link,
 * image grid and comment list, and routing every tap to caller-supplied listener interfaces.
 * getView reuses recycled rows through a ViewHolder stored in the view tag, so each bind must
 * reset every view it touched for a previous topic. Per-topic state kept on TopicInfo (measured
 * line count, content fold state, comment fold state) lets a row rebuild the same look after
 * scrolling away and back. Text is measured once with a StaticLayout, and controlContentTextView
 * then picks one of three fold modes from the line count. Listeners are set through setters and
 * are invoked from click handlers, so they need to be set before the user taps a row.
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
import com.obnolio.xiaoxuntong.bj.forum.TopicListManager;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.DateUtils;
import com.obnolio.xiaoxuntong.bj.util.imagecache.ImageFetcherLabour;
import com.obnolio.xiaoxuntong.bj.widget.CommentsListView;
import com.obnolio.xiaoxuntong.bj.widget.ThumbnailImagesGridView;

import java.util.List;

/**
 * 论坛话题列表适配器
 *
 */
public class ForumTopicListAdapter extends BaseAdapter {

    /**
     * Used for resources, strings and creating child adapters and the image fetcher.
     */
    private Context mContext;

    private LayoutInflater mLayoutInflater;

    /**
     * Backing list shared with the caller; getList and addList expose and grow this same instance.
     */
    private List<TopicInfo> mList;

    /**
     * Receives taps on a topic's comment button and on individual comments.
     */
    private ShowPopupWindowListener popupListener;

    private ShowDeleteDialogListener deleteDialogListener;

    private ShowImageBrowserScreenListener imageBrowserScreenListener;

    private GoPersonalPageListener goPersonalPageListener;

    private CommentLongClickListener commentLongClickListener;

    /**
     * Only invoked for topics whose text measures 12 lines or more; it is null-checked before use.
     */
    private ContentClickListener contentClickListener;

    private ShareClickListener shareClickListener;
    /**
     * 头像大小
     */
    private int avatarDimen = 44;

    /**
     * Pixel width of the title row, captured once from the first bind where it has been measured;
     * stays 0 until then, and while 0 no line counts are computed.
     */
    private int contentMeasureWidth = 0;

    public ForumTopicListAdapter(Context context, List<TopicInfo> list) {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mList = list;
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
        // Row position doubles as the id, so ids are not stable across inserts or removals.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Logs every bind position under the "dcc" tag.
        AppLogger.i("dcc","position=" + position);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated without a parent, so the item layout's root layout parameters are not
            // applied from the ListView.
            convertView = mLayoutInflater.inflate(R.layout.forum_topic_list_item_v2, null);
            holder.authorIcon = (ImageView) convertView.findViewById(R.id.authorIconIv);
            holder.authorName = (TextView) convertView.findViewById(R.id.author_tv);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.content = (TextView) convertView.findViewById(R.id.content);

            holder.share_ll = (LinearLayout)convertView.findViewById(R.id.share_ll);
            holder.share_tip_tv = (TextView)convertView.findViewById(R.id.share_tip_tv);
            holder.share_icon_iv = (ImageView)convertView.findViewById(R.id.share_icon_iv);
            holder.share_title_tv = (TextView)convertView.findViewById(R.id.share_title_tv);

            holder.delete_iv = (ImageView) convertView.findViewById(R.id.delete_iv);
            holder.comment_iv = (ImageView) convertView.findViewById(R.id.comment_iv);
            holder.imagesGv = (ThumbnailImagesGridView) convertView.findViewById(R.id.imagesGv);
            holder.commentsLv = (CommentsListView) convertView.findViewById(R.id.commentsLv);
            holder.comments_head_iv = (ImageView) convertView.findViewById(R.id.comments_head_iv);
            holder.moreCommentFooterLL = (LinearLayout) convertView.findViewById(R.id.moreCommentFooterLL);
            holder.foot_more_tv = (TextView) convertView.findViewById(R.id.foot_more_tv);
            holder.special_image_iv = (ImageView)convertView.findViewById(R.id.special_image_iv);
            holder.control_content_tv = (TextView)convertView.findViewById(R.id.control_content_tv);
            holder.titleLinear = (LinearLayout)convertView.findViewById(R.id.titleLinear);
            holder.comments_layout = (LinearLayout)convertView.findViewById(R.id.comments_layout);
            // The holder is kept in the tag so recycled rows skip all findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TopicInfo topic = (TopicInfo) getItem(position);
        if (topic != null) {
            // Captured index is what every click handler reports back as the topic position.
            final int poss = position;
            if(contentMeasureWidth <= 0){
                // A freshly inflated row has not been laid out, so this returns 0 on the first
                // rows and the check repeats on later binds until a positive width is seen.
                contentMeasureWidth = holder.titleLinear.getMeasuredWidth();
            }

            holder.authorName.setText(topic.getAuthorName());
            holder.time.setText(DateUtils.friendly_time(topic.getTime()));
            // Set before the empty check so a recycled row never shows the previous topic's text.
            holder.content.setText(topic.getContent());

            //先计算文本行数
            if(topic.getContent() != null && !"".equals(topic.getContent())) {
                holder.content.setVisibility(View.VISIBLE);
                // A line count of -1 means the topic has not been measured; measuring happens once
                // per topic and the result is cached with setLines.
                if (contentMeasureWidth > 0 && topic.getLines() == -1) {
                    TextPaint tp = holder.content.getPaint();
                    // Padding is removed so the layout wraps at the same width the TextView's text
                    // area uses.
                    int actualMeasureWidth = contentMeasureWidth - holder.content.getPaddingLeft()
                            - holder.content.getPaddingRight();
                    // Spacing multiplier 1.0 and extra 0 with font padding included lay the text
                    // out as the TextView would at this width.
                    StaticLayout layout = new StaticLayout(topic.getContent(), tp, actualMeasureWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
                    int mMeasuredHeight = layout.getHeight();
                    // Line height is taken from the top of the font to its descent, e.g. top -16
                    // and descent 4 give 20 pixels.
                    int fontHeight = (int) (tp.getFontMetrics().descent - tp.getFontMetrics().top);
                    // Total height divided by line height, rounded up; a 170 pixel layout at 20
                    // pixels per line gives ceil(8.5) = 9 lines, which lands in the 9 to 11 fold
                    // band.
                    int lines = (int) Math.ceil(mMeasuredHeight * 1.0 / fontHeight);
                    AppLogger.i("dcc", "lines=" + lines);
                    topic.setLines(lines);
                    controlContentTextView(holder.content, topic,holder.control_content_tv);
                }else{
                    // With no width yet or an already cached count, the cached value (possibly
                    // still -1) is used; -1 falls into the up-to-8-lines branch and shows the text
                    // unfolded.
                    controlContentTextView(holder.content, topic,holder.control_content_tv);
                }
            }else{
                // Empty text resets every property controlContentTextView may have set on a
                // recycled row, including the gray background and click handler used for long
                // posts.
                holder.content.setVisibility(View.GONE);
                holder.content.setEllipsize(null);
                holder.content.setBackgroundColor(mContext.getResources().getColor(R.color.white));
                holder.content.setMaxLines(8);
                holder.content.setOnClickListener(null);
                holder.content.setClickable(false);
                holder.control_content_tv.setVisibility(View.GONE);
            }

            // Resolved from resources on every bind and used for both avatar width and height.
            avatarDimen = mContext.getResources().getDimensionPixelSize(R.dimen.forum_avatar_thumb_dimen);
            AppLogger.i(topic.getAuthorUrl());
            ImageFetcherLabour fetcher = new ImageFetcherLabour(mContext);
            // Shows the default avatar until the image arrives.
            fetcher.loadImage(topic.getAuthorUrl(), holder.authorIcon, avatarDimen, avatarDimen, R.drawable.avatar_default_mid);
            holder.authorIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the captured topic, so the tap opens the page of the author shown at
                    // bind time.
                    goPersonalPageListener.goPersonalPage(topic.getAuthor(), topic.getAuthorName(), topic.getAuthorUrl());
                }
            });

            //如果类型是分享
            if(topic.getType() == 3){
                if(!TextUtils.isEmpty(topic.getShareDesc())){
                    holder.content.setText(topic.getShareDesc());
                    holder.content.setVisibility(View.VISIBLE);
                }else{
                    holder.content.setVisibility(View.GONE);
                }

                holder.share_ll.setVisibility(View.VISIBLE);
                holder.share_tip_tv.setVisibility(View.VISIBLE);
                // Compared with an empty string, so the share image is requested only for a
                // non-empty URL, at 40 by 40 with the link icon as placeholder.
                if(!topic.getShareImageUrl().equals("")){
                    fetcher.loadImage(topic.getShareImageUrl(),  holder.share_icon_iv, 40, 40, R.drawable.forum_share_link_icon);
                }
                holder.share_title_tv.setText(topic.getShareTitle());
                holder.share_ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes the share title and target URL so the listener can open a web
                        // page.
                        shareClickListener.showWebDetailPage(topic.getShareTitle(), topic.getShareUrl());
                    }
                });
            }else{
                holder.share_tip_tv.setVisibility(View.GONE);
                holder.share_ll.setVisibility(View.GONE);
                // Clearing the listener keeps a recycled share row from opening the previous
                // topic's link.
                holder.share_ll.setOnClickListener(null);
            }

            // The delete icon appears for the topic's own author or for any user with the manager
            // role, compared by user id.
            if ((UserManager.getInstance().getUserInfo().getUserId() == topic.getAuthor()) || TopicListManager.getInstance().isManagerRole()) {
                holder.delete_iv.setVisibility(View.VISIBLE);
                holder.delete_iv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Only the row index is passed; the listener resolves the topic from it.
                        deleteDialogListener.showDialog(poss);
                    }
                });
            } else {
                holder.delete_iv.setVisibility(View.GONE);
                holder.delete_iv.setOnClickListener(null);
            }

            holder.comment_iv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A comment index of -1 marks a tap on the comment button itself, as opposed
                    // to a tap on one of the comments.
                    popupListener.showPopupWindow(v, poss, -1);
                }
            });

            List<TopicImageInfo> imageList = topic.getImagesList();
            if (imageList != null && imageList.size() > 0) {
                holder.imagesGv.setVisibility(View.VISIBLE);
                // A new image adapter is built on every bind from the topic's current image list.
                holder.imagesGv.setAdapter(new TopicImagesAdapter(mContext, topic.getImagesList()));
                holder.imagesGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                        // Reports both the topic row and the tapped image's index within that
                        // topic.
                        imageBrowserScreenListener.showImageBrowserScreen(poss, pos);
                    }

                });
            } else {
                holder.imagesGv.setVisibility(View.GONE);
            }

            List<TopicCommentInfo> commentsList = topic.getCommentsList();
            if (commentsList != null && commentsList.size() > 0) {
                holder.comments_head_iv.setVisibility(View.VISIBLE);
                holder.comments_layout.setVisibility(View.VISIBLE);
                // The comment adapter also receives the topic, giving it access to the topic's
                // fields such as the comment fold state.
                final TopicCommentsAdapter commentAdapter = new TopicCommentsAdapter(mContext, commentsList, topic);
                commentAdapter.setCommentClickListener(new TopicCommentsAdapter.CommentClickListener() {
                    @Override
                    public void onAuthorClick(long userId, String name, String iconUrl) {
                        goPersonalPageListener.goPersonalPage(userId, name, iconUrl);
                    }
                });
                holder.commentsLv.setAdapter(commentAdapter);
                holder.commentsLv.setVisibility(View.VISIBLE);
                holder.commentsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                        AppLogger.i("dcc", "commment onItemClick poss=" + poss + ", pos=" + pos);
                        // Here the comment index is the tapped comment's position, unlike the -1
                        // sent by the comment button.
                        popupListener.showPopupWindow(view, poss, pos);
                    }
                });
                // The row view is handed to the long-click listener, for example as an anchor for
                // the copy menu.
                final View tempConvertView = convertView;
                holder.commentsLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView,
                                                   View view, final int pos, long id) {
                        AppLogger.i("dcc", "commment onItem Long Click poss=" + poss + ", pos=" + pos);
                        commentLongClickListener.showCopyContextMenu(poss, pos, tempConvertView);
                        // Returning true consumes the long press, so the item click handler does
                        // not also fire.
                        return true;
                    }
                });

                // Folding applies only past six comments; with 10 comments moreCnt is 4 and the
                // footer shows a "more" text formatted with 4.
                if (commentsList.size() > 6) {//如果评论条数大于6条的话
                    final int moreCnt = commentsList.size() - 6;
                    holder.moreCommentFooterLL.setVisibility(View.VISIBLE);
                    // Final copy so the click handler can reach this row's footer text and comment
                    // list.
                    final ViewHolder holder1 = holder;
                    holder.moreCommentFooterLL.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // States 1 and 2 both count as expanded; a tap collapses to 0, and
                            // notifying the comment adapter re-renders the list after the state
                            // change.
                            if (topic.getShowCommentState() == 1 || topic.getShowCommentState() == 2) {//收起
                                topic.setShowCommentState(0);
                                holder1.foot_more_tv.setText(mContext.getString(R.string.text_comment_more, moreCnt));
                                holder1.foot_more_tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.forum_content_expand, 0);
                                ((TopicCommentsAdapter) holder1.commentsLv.getAdapter()).notifyDataSetChanged();
                            } else if (topic.getShowCommentState() == 0) {//展开
                                topic.setShowCommentState(1);
                                holder1.foot_more_tv.setText(mContext.getString(R.string.text_closed));
                                holder1.foot_more_tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.forum_content_enfold, 0);
                                ((TopicCommentsAdapter) holder1.commentsLv.getAdapter()).notifyDataSetChanged();
                            }

                        }
                    });

                    // Restores the footer label from the stored state, so a recycled row matches
                    // the topic's fold state without a click.
                    if (topic.getShowCommentState() == 1 || topic.getShowCommentState() == 2) {
                        holder.foot_more_tv.setText(mContext.getString(R.string.text_closed));
                        holder.foot_more_tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.forum_content_enfold, 0);
                    } else if (topic.getShowCommentState() == 0) {
                        holder.foot_more_tv.setText(mContext.getString(R.string.text_comment_more, moreCnt));
                        holder.foot_more_tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.forum_content_expand, 0);
                    }
                } else {//评论条数不超过6条没有折叠效果
                    holder.moreCommentFooterLL.setVisibility(View.GONE);
                }
            } else {
                // Hides the whole comment block, including the header icon and footer, when there
                // are no comments.
                holder.comments_layout.setVisibility(View.GONE);
                holder.commentsLv.setVisibility(View.GONE);
                holder.comments_head_iv.setVisibility(View.GONE);
                holder.moreCommentFooterLL.setVisibility(View.GONE);
            }

            //类型为2时显示特殊图标
            if(topic.getType() == 1){
                holder.special_image_iv.setVisibility(View.GONE);
            }else if(topic.getType() == 2){
                holder.special_image_iv.setVisibility(View.VISIBLE);
                holder.special_image_iv.setBackgroundResource(R.drawable.msg_icon_flower);
            }else{
                holder.special_image_iv.setVisibility(View.GONE);
            }
        }

        return convertView;

    }

    /**
     * Caches one row's child views; it is created once per inflated row and read back from the
     * view tag on reuse.
     */
    class ViewHolder {
        private ImageView authorIcon;
        private TextView authorName;
        private TextView time;
        private ImageView delete_iv;
        private TextView content;
        private ImageView comment_iv;
        private TextView foot_more_tv;
        private ThumbnailImagesGridView imagesGv;
        private CommentsListView commentsLv;
        private ImageView comments_head_iv;
        private LinearLayout moreCommentFooterLL;
        private ImageView special_image_iv;
        private TextView control_content_tv;
        private LinearLayout titleLinear;
        private LinearLayout comments_layout;

        private LinearLayout share_ll;
        private TextView share_tip_tv;
        private ImageView share_icon_iv;
        private TextView share_title_tv;

    }

    /**
     * Appends in order to the shared backing list; the caller must call notifyDataSetChanged for
     * the ListView to show the new rows.
     */
    public void addList(List<TopicInfo> list) {
        for (TopicInfo t : list) {
            mList.add(t);
        }
    }

    /**
     * Returns the backing list itself, so changes made through it change what the adapter shows.
     */
    public List<TopicInfo> getList() {
        return this.mList;
    }

    public void setShowPopupWindowListener(ShowPopupWindowListener listener) {
        this.popupListener = listener;
    }

    public void setShowDeleteDialogListener(ShowDeleteDialogListener listener) {
        this.deleteDialogListener = listener;
    }

    public void setShowImageBrowserScreenListener(ShowImageBrowserScreenListener listener) {
        this.imageBrowserScreenListener = listener;
    }

    public void setGoPersonalPageListener(GoPersonalPageListener listener) {
        this.goPersonalPageListener = listener;
    }

    public void setCommentLongClickListener(CommentLongClickListener listener) {
        this.commentLongClickListener = listener;
    }

    public void setContentClickListener(ContentClickListener listener) {
        this.contentClickListener = listener;
    }

    public void setShareClickListener(ShareClickListener listener){
        this.shareClickListener = listener;
    }

    public interface ShowPopupWindowListener {
        /**
         * poss is the topic row and cmPoss the comment index, or -1 for the topic's comment
         * button.
         */
        public void showPopupWindow(View v, int poss, int cmPoss);
    }

    public interface ShowDeleteDialogListener {
        public void showDialog(int poss);
    }

    public interface ShowImageBrowserScreenListener {
        /**
         * poss is the topic row and pos the image index within that topic's grid.
         */
        public void showImageBrowserScreen(int poss, int pos);
    }

    public interface GoPersonalPageListener {
        public void goPersonalPage(long authorId, String authorName, String avatarUrl);
    }

    public interface CommentLongClickListener {
        /**
         * poss is the topic row, pos the long-pressed comment, v the row view.
         */
        public void showCopyContextMenu(int poss, int pos, View v);
    }

    public interface ContentClickListener {
        /**
         * Receives the full topic text when a long, collapsed post is tapped.
         */
        public void showContentPage(String data);
    }

    public interface ShareClickListener{
        public void showWebDetailPage(String title, String url);
    }

    /**
     * Chooses a fold mode from the cached line count: up to 8 lines show in full, 9 to 11 lines
     * toggle between 6 and 12 lines with a control label, and 12 or more show 2 lines on a gray
     * background that opens the full text when tapped.
     */
    private void controlContentTextView(TextView tv, final TopicInfo topic, final TextView controlTv) {
        final int lineCnt = topic.getLines();
        // Up to eight lines the text is never folded and the control label is hidden; a count of
        // -1 also lands here.
        if (lineCnt <= 8) {//不超过8行不予折叠
            tv.setEllipsize(null);
            tv.setBackgroundColor(mContext.getResources().getColor(R.color.white));
            tv.setClickable(false);
            tv.setMaxLines(8);
            controlTv.setVisibility(View.GONE);
        } else if (lineCnt > 8 && lineCnt < 12) {
            // State 0 is collapsed to six lines with an ellipsis; any other state shows up to
            // twelve lines, enough for the whole 9 to 11 line text.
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
            // The control label is shown only in this middle band; both other bands hide it.
            controlTv.setVisibility(View.VISIBLE);
            controlTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tap updates the views directly and stores the new state on the topic, so
                    // a later rebind of this topic restores the same fold without a full data
                    // refresh.
                    if (topic.getShowContentState() == 0) {
                        tv.setMaxLines(12);
                        tv.setEllipsize(null);
                        topic.setShowContentState(1);
                        controlTv.setText(mContext.getString(R.string.text_closed));
                        controlTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.forum_content_enfold, 0);
                    } else {
                        tv.setMaxLines(6);
                        tv.setEllipsize(TextUtils.TruncateAt.END);
                        topic.setShowContentState(0);
                        controlTv.setText(mContext.getString(R.string.all_content));
                        controlTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.forum_content_expand, 0);
                    }
                }
            });
        } else if (lineCnt >= 12) {
            // Long posts never expand in place; only two lines show and the whole text is handed
            // to contentClickListener instead.
            tv.setMaxLines(2);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setClickable(true);
            // The gray background marks the text as tappable; the other bands and the empty-text
            // case set it back to white.
            tv.setBackgroundColor(mContext.getResources().getColor(R.color.forum_content_gray_color));
            tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (contentClickListener != null) {
                        contentClickListener.showContentPage(topic.getContent());
                    }
                }
            });
            controlTv.setVisibility(View.GONE);
        }

    }

    /**
     * Measures the TextView at most deviceWidth wide with unconstrained height and returns the
     * measured height in pixels; the text argument is not applied to the view, so the result
     * reflects the view's current text.
     */
    public int getHeight(TextView tv, String text,int deviceWidth) {
        int width = deviceWidth;
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width,
                View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        tv.measure(widthMeasureSpec, heightMeasureSpec);


        int h = tv.getMeasuredHeight();

        return h;
    }
}
