/*
 * Shows one forum topic with its author, text, optional shared link, images and comments, and lets
 * the user comment on the topic, reply to a comment, delete their own comment, or delete the topic
 * if they wrote it. onCreateView resolves the topic through getTopicInfo, which tries the global
 * topic list, then the local store, and otherwise sends a ForumGetTopicProtocol request. Every
 * server reply (get topic, delete topic, delete comment, publish comment) comes back through
 * handleMessage, which updates the shared TopicListManager and NoticeCommentManager data and calls
 * initView again to rebuild the views. The fields deleteTopicId, deleteCommentId, commentPosition
 * and pubishCommentInfo are set when a request is sent and read when its reply arrives.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.ForumDeleteCommentProtocol;
import com.obnolio.microschool.protocol.ForumDeletePublishProtocol;
import com.obnolio.microschool.protocol.ForumGetTopicProtocol;
import com.obnolio.microschool.protocol.ForumPublishCommentProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.Contact;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.contact.UserInfo;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.forum.BrowserImageManager;
import com.obnolio.xiaoxuntong.bj.forum.NoticeCommentInfo;
import com.obnolio.xiaoxuntong.bj.forum.NoticeCommentManager;
import com.obnolio.xiaoxuntong.bj.forum.PersonalParamManager;
import com.obnolio.xiaoxuntong.bj.forum.TopicCommentInfo;
import com.obnolio.xiaoxuntong.bj.forum.TopicDetailParam;
import com.obnolio.xiaoxuntong.bj.forum.TopicImageInfo;
import com.obnolio.xiaoxuntong.bj.forum.TopicInfo;
import com.obnolio.xiaoxuntong.bj.forum.TopicListManager;
import com.obnolio.xiaoxuntong.bj.forum.adapter.TopicDetailCommentsAdapter;
import com.obnolio.xiaoxuntong.bj.forum.adapter.TopicImagesAdapter;
import com.obnolio.xiaoxuntong.bj.message.WebContentParam;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.DateUtils;
import com.obnolio.xiaoxuntong.bj.util.imagecache.ImageFetcherLabour;
import com.obnolio.xiaoxuntong.bj.widget.CommentsListView;
import com.obnolio.xiaoxuntong.bj.widget.ThumbnailImagesGridView;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Screen that uses the inherited engine to send request packages, switch screen states and leave
 * the screen, and receives protocol replies in handleMessage.
 */
public class ForumTopicDetailScreen extends ScreenBase {
	/**
	 * Inflated layout that holds every topic view; initView and showReplyCommentLayout look their
	 * views up here, so it must be set before getTopicInfo runs.
	 */
	private View rootView;
	
	/**
	 * Stays null until the topic is resolved; while it is null, initView only looks up views and
	 * binds nothing.
	 */
	private TopicInfo topic=null;
	
	private ImageView authorIcon;
	private TextView authorName;
	private TextView time;
	private TextView content;
	private TextView control_content_tv; //控制显示全文中的"全文"文字
	private LinearLayout share_ll;
	private TextView share_tip_tv;
	private ImageView share_icon_iv;
	private TextView share_title_tv;
	private ThumbnailImagesGridView imagesGv;
	
	private ImageView delete_iv; //删除
	private ImageView comment_iv; //评论
	
	private CommentsListView commentsLv;
	private ImageView comments_head_iv; // 评论列表头部指示的图片
	private LinearLayout moreCommentFooterLL;
	private TextView foot_more_tv;
	
  //头像尺寸，像素
	private int avatarDimen = 44; 
	
	/**
	 * -1 means no delete request is pending; the id is set before the request is sent and read
	 * when the reply reaches handleMessage.
	 */
	private long deleteTopicId = -1; //删除的topicId
    /**
     * Set by showDeleteCommentUploadWindow and sent by the delete button; -1 means none pending.
     */
    private long deleteCommentId = -1; //删除的commentId
    
    /**
     * Index in topic.getCommentsList() of the last comment the user tapped; a successful comment
     * delete removes the entry at this index.
     */
    private int commentPosition = -1;
	
	private TopicListManager manager=null;
	
	private NoticeCommentManager noticeManager=null;
	
	/**
	 * The comment being written; until the server answers, its id holds the id of the comment
	 * being replied to (0 for a reply to the topic itself), and a successful publish replaces it
	 * with the new comment id.
	 */
	private TopicCommentInfo pubishCommentInfo = null;
	
	private UserInfo userInfo = null;
	
	/**
	 * Built on the first showReplyCommentUploadWindow call and reused after that.
	 */
	private PopupWindow replyPopupWindow=null; //内容留言对话框
	private View replyPopupLayout=null;
	private EditText input_ed=null;
	
    /**
     * Built on the first showDeleteCommentUploadWindow call and reused after that.
     */
    private PopupWindow deletePopupWindow=null;  
    private View deletePopupLayout=null;

    /**
     * Inline reply bar inside rootView; doback hides it before it leaves the screen.
     */
    private View reply_comment_pop_window_layout;
    
    /**
     * Created only when the topic has at least one comment, so it stays null for a topic with no
     * comments.
     */
    private TopicDetailCommentsAdapter commentAdapter=null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Resize mode keeps the inline reply bar above the soft keyboard, and the hidden state
		// stops the keyboard from opening when the screen appears.
		if(engine.getCurActivity()!=null){
			engine.getCurActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
		
		// attachToRoot is false because the fragment framework attaches the returned view itself.
		rootView = inflater.inflate(R.layout.forum_topic_detail_v2, container, false);
		manager = TopicListManager.getInstance();
		noticeManager = NoticeCommentManager.getInstance();
		userInfo = UserManager.getInstance().getUserInfo();
		
		TopBar topbar = (TopBar) rootView.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.title_forum_topic_detail);
		topbar.getRightBtn().setVisibility(View.GONE);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				doback();
			}
			
		});
		moreCommentFooterLL = (LinearLayout) rootView.findViewById(R.id.moreCommentFooterLL);
		foot_more_tv = (TextView) rootView.findViewById(R.id.foot_more_tv);
		
		reply_comment_pop_window_layout = rootView.findViewById(R.id.reply_comment_pop_window_layout);
		
		// Runs last because it may call initView at once, which needs rootView and the managers
		// already set.
		getTopicInfo(TopicDetailParam.getInstance().getTopicId());
		
		return rootView;
	}
	
	/**
	 * Binds the current topic into the views; handleMessage and refresh call it again after each
	 * change, so every call repeats the view lookups and replaces all click listeners and
	 * adapters.
	 */
	private void initView(View convertView){
		
		authorIcon = (ImageView) convertView.findViewById(R.id.authorIconIv);
		authorName = (TextView) convertView.findViewById(R.id.author_tv);
		time = (TextView) convertView.findViewById(R.id.time);
		content = (TextView) convertView.findViewById(R.id.content);
		control_content_tv = (TextView)convertView.findViewById(R.id.control_content_tv);
		share_ll = (LinearLayout)convertView.findViewById(R.id.share_ll);
		share_tip_tv = (TextView)convertView.findViewById(R.id.share_tip_tv);
		share_icon_iv = (ImageView)convertView.findViewById(R.id.share_icon_iv);
		share_title_tv = (TextView)convertView.findViewById(R.id.share_title_tv);
		
		delete_iv = (ImageView) convertView.findViewById(R.id.delete_iv);
		comment_iv = (ImageView) convertView.findViewById(R.id.comment_iv);
		imagesGv = (ThumbnailImagesGridView) convertView.findViewById(R.id.imagesGv); 
		commentsLv = (CommentsListView) convertView.findViewById(R.id.commentsLv);
		comments_head_iv = (ImageView) convertView.findViewById(R.id.comments_head_iv);
		
		
		if (null != topic) {
			authorName.setText(topic.getAuthorName());
			time.setText(DateUtils.friendly_time(topic.getTime()));
			content.setText(topic.getContent());

			// When the text is null or empty, both the text and its expand control are hidden.
			if(topic.getContent()==null||"".equals(topic.getContent())){
				content.setVisibility(View.GONE);
				control_content_tv.setVisibility(View.GONE);
			}else{
				content.setVisibility(View.VISIBLE);
			}

			

			// Reads the avatar size in pixels from resources so the avatar is requested at its
			// display size.
			avatarDimen = getResources().getDimensionPixelSize(R.dimen.forum_avatar_thumb_dimen);
			// A new image fetcher is created on every bind and serves both the avatar and the
			// share icon.
			ImageFetcherLabour fetcher = new ImageFetcherLabour(engine.getCurActivity());
			fetcher.loadImage(topic.getAuthorUrl(), authorIcon,avatarDimen,avatarDimen,R.drawable.avatar_default_mid);
			// Tapping the avatar fills the PersonalParamManager singleton with the author before
			// switching to the personal page state.
			authorIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PersonalParamManager paramManager=PersonalParamManager.getInstance();
					paramManager.setUserId(topic.getAuthor());
					paramManager.setUserName(topic.getAuthorName());
					paramManager.setAvatarUrl(topic.getAuthorUrl());
					paramManager.setFromPageType(0);
					engine.setState(MS_STATE_FORUM_PERSONAL_PAGE);
				}
			}) ;
			//-------------------分享类型------------------------
			if(topic.getType()==3){
				 // For the share type, the visible text is the share description from the parsed
				 // JSON, not the raw content string.
				 if(TextUtils.isEmpty(topic.getShareDesc())){
					 content.setVisibility(View.GONE);					
				 }else{					
					content.setText(topic.getShareDesc());
					content.setVisibility(View.VISIBLE);
				 }
				share_ll.setVisibility(View.VISIBLE);
				share_tip_tv.setVisibility(View.VISIBLE);
				// createTopicInfo sets the share image URL to "" when the JSON has no imageUrl, so
				// in that case no icon is requested and share_icon_iv keeps its layout drawable.
				if (!topic.getShareImageUrl().equals("")) {

					fetcher.loadImage(topic.getShareImageUrl(), share_icon_iv, 40, 40, R.drawable.forum_share_link_icon);

				}
				share_title_tv.setText(topic.getShareTitle());
				// Tapping the share row opens the shared URL in the web detail screen, using the
				// share title as the page title.
				share_ll.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						showWebDetailPage(topic.getShareTitle(), topic.getShareUrl());
					}
					
				});
				
			}else{
				// For other topic types the listener is cleared as well, so a rebind after a type
				// change cannot open an old link.
				share_tip_tv.setVisibility(View.GONE);
				share_ll.setVisibility(View.GONE);
				share_ll.setOnClickListener(null);
			}
			//--------------end---------------------------------
			
			//如果当前用户跟话题作者不同，则不能删除该话题
			if (UserManager.getInstance().getUserInfo().getUserId() != topic.getAuthor()) {
				// The listener is also cleared here because initView runs again on the same views
				// after each change.
				delete_iv.setVisibility(View.GONE);
				delete_iv.setOnClickListener(null);
			} else {
				delete_iv.setVisibility(View.VISIBLE);
				delete_iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					    showConfirmDialog();
					}
				});
			}

			// 点击评论
			comment_iv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Position -1 tells checkPopupWindowToShow to reply to the topic itself rather
					// than to a comment.
					checkPopupWindowToShow(-1);
				}
			});

			List<TopicImageInfo> imageList = topic.getImagesList();
			if (null != imageList && imageList.size() > 0) {
				imagesGv.setVisibility(View.VISIBLE);
				// The adapter gets the topic's own image list, and a tap hands that same list and
				// the tapped index to BrowserImageManager before the image browser opens.
				imagesGv.setAdapter(new TopicImagesAdapter(engine.getCurActivity(), topic.getImagesList()));
				imagesGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
						BrowserImageManager.getInstance().setImageList(topic.getImagesList());
						BrowserImageManager.getInstance().setImageIndex(position);
						engine.setState(MS_STATE_FORUM_BROWSER_IMAGES);
					}
				});
			} else { // 如果没有列表信息，则设置无图显示
				imagesGv.setVisibility(View.GONE);
			}

			List<TopicCommentInfo> commentsList = topic.getCommentsList();
			if (null != commentsList && commentsList.size() > 0) {
				comments_head_iv.setVisibility(View.VISIBLE);
				// A fresh adapter over the topic's live comment list is built on each bind, which
				// replaces the previous one.
				commentAdapter = new TopicDetailCommentsAdapter(engine.getCurActivity(), 
						commentsList, topic);
				commentAdapter.setCommentClickListener(new TopicDetailCommentsAdapter.CommentClickListener() {
					
					@Override
					public void onAuthorClick(long userId, String userName, String userUrl) {
						PersonalParamManager paramManager=PersonalParamManager.getInstance();
						paramManager.setUserId(userId);
						paramManager.setUserName(userName);
						paramManager.setAvatarUrl(userUrl);
						paramManager.setFromPageType(0);
						engine.setState(MS_STATE_FORUM_PERSONAL_PAGE);
					}
				});
				commentsLv.setAdapter(commentAdapter);
				commentsLv.setVisibility(View.VISIBLE);
				commentsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View view,	int position, long arg3) {	
						// A tap on a comment either offers to delete it (own comment) or opens the
						// reply bar aimed at it.
						checkPopupWindowToShow(position);
					}
				});

			} else {
				// With no comments, the list, its header image and the footer are all hidden.
				commentsLv.setVisibility(View.GONE);
				comments_head_iv.setVisibility(View.GONE);
				moreCommentFooterLL.setVisibility(View.GONE);
			}

		} // end (null != topic)

	}//end initView(View convertView)
	
	@Override
	public void handleMessage(Bundle bd) {
		AppLogger.i("dcc", "ForumTopicDetailScreen handleMessage");
		AbstractProtocol pack = (AbstractProtocol)bd.get("pack");
		if(pack instanceof ForumGetTopicProtocol){
			ForumGetTopicProtocol pro = (ForumGetTopicProtocol)pack;
			AppLogger.i("dcc", "ForumGetTopicProtocol pro.errorCode=" + pro.errorCode + ", pro.errorInfo=" + pro.errorInfo);
			if(pro.errorCode==0){
				AppLogger.i("dcc", "protocol.mode="+pro.mode+"protocol.topics.="+(null!=pro.topics?String.valueOf(pro.topics.size()):"null"));
				// Only a successful reply with at least one topic is shown; an error code or an
				// empty topic list sends the user back.
				if(null!=pro.topics&&pro.topics.size()>0){
					// createTopicInfo replaces the topic field, and the following initView binds
					// it.
					this.createTopicInfo(pro.topics);
					initView(rootView);
				}else{//取不到话题，收到一条返回0话题的协议，则直接跳转到上层页面
					engine.managerBackToStack() ;
				}
			} else {
				engine.managerBackToStack() ;
			}
		} else if(pack instanceof ForumDeletePublishProtocol){ //删除话题
			ForumDeletePublishProtocol pro = (ForumDeletePublishProtocol)pack;
			AppLogger.i("dcc", "ForumDeletePublishProtocol pro.errorCode=" + pro.errorCode + ", pro.errorInfo=" + pro.errorInfo);
			if(pro.errorCode==0){
				//从本地库和全局的话题列表中删除话题，再返回
			    manager.deleteTopicById(deleteTopicId);			    
				deleteTopicListByTopicId();	
				noticeManager.deleteNoticeByTopicId(deleteTopicId);
				deleteNoticeListByTopicId();
				onBack();
			} else {
			    // Cleared so that a later reply cannot act on this failed id.
			    deleteTopicId = -1;
			    
				Toast.makeText(engine.getCurActivity(), "删除话题失败", Toast.LENGTH_SHORT).show();
			}
		} else if(pack instanceof ForumDeleteCommentProtocol){ //删除评论
			ForumDeleteCommentProtocol pro = (ForumDeleteCommentProtocol)pack;
			AppLogger.i("dcc", "ForumDeleteCommentProtocol pro.errorCode=" + pro.errorCode + ", pro.errorInfo=" + pro.errorInfo);
			if(pro.errorCode==0){
				Toast.makeText(engine.getCurActivity(), "删除评论成功", Toast.LENGTH_SHORT).show();
				//从本地库和全局库中删除评论列表
				manager.deleteComment(deleteCommentId);
				//从话题列表中删除该条评论
				topic.getCommentsList().remove(commentPosition);
				
				commentAdapter.notifyDataSetChanged();
				
				// Notices whose reply comment id matches the deleted comment are removed from
				// storage and from the in-memory notice list.
				noticeManager.deleteNoticeByCommentId(deleteCommentId);
				deleteNoticeListByCommentId();
				
				//更新评论列表UI
				this.initView(rootView);
			}
			else {
				// Both pending values are cleared so that a later reply cannot remove the wrong
				// entry.
				deleteCommentId = -1;
				commentPosition = -1;
			}
		} else if(pack instanceof ForumPublishCommentProtocol){ //发表评论
			ForumPublishCommentProtocol pro = (ForumPublishCommentProtocol)pack;
			AppLogger.i("dcc", "ForumPublishCommentProtocol pro.errorCode=" + pro.errorCode + ", pro.errorInfo=" + pro.errorInfo);
			if(pro.errorCode==0){//保存后，同步到srvId，同时存入本地评论库
				Toast.makeText(engine.getCurActivity(), "评论成功", Toast.LENGTH_SHORT).show();
								
				AppLogger.i("dcc", "protocal.commentId"+pro.commentId);					
				// The server's new comment id replaces the reply target id that was stored while
				// composing.
				pubishCommentInfo.setId(pro.commentId);
								
				//保存至本地数据库
				manager.saveCommentDataByCommentId(pubishCommentInfo);
				
				//更新全局库
				topic.setShowCommentState(2);
				manager.getCommentsByCommentId(topic, pro.commentId);
				
				//话题此前没有评论时尚未创建适配器
				if (commentAdapter != null) {
					commentAdapter.notifyDataSetChanged();
				}
				initView(rootView);
			} else {
				// The pending comment is dropped; the text the user typed was already cleared when
				// it was sent.
				pubishCommentInfo = null;
				Toast.makeText(engine.getCurActivity(), "评论失败", Toast.LENGTH_SHORT).show();
			}
		} 

	}

	@Override
	public void refresh(boolean init) {
		noticeManager.getUnReadNoticeListWhenNewNotice(TopicListManager.getInstance().getForumId());
		this.addNoticeCommentToTopicList();
		noticeManager.updateReadState(TopicListManager.getInstance().getForumId());
		this.initView(rootView);
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	/**
	 * The first back press only closes the inline reply bar when it is open; otherwise the engine
	 * pops this screen.
	 */
	public void doback(){		
		if(reply_comment_pop_window_layout.getVisibility() == View.VISIBLE){
			reply_comment_pop_window_layout.setVisibility(View.GONE);
		}else{
			engine.managerBackToStack() ;
		}
		
		return ;
	}
	
	@Override
	public void onBack(){    
		 doback() ;
	}
	
	//删除话题
    public Dialog showConfirmDialog(){
		this.deleteTopicId = topic.getId();
		String msg = ""; 
		if(topic.getCommentsList().size()>0){
			msg = getString(R.string.confirm_delete_topic_comment);
		} else{
			msg = getString(R.string.confirm_delete_topic);
		}
		
    	return new AlertDialog.Builder(engine.getCurActivity())
        .setTitle(getString(R.string.tip))
        .setMessage(msg)
        .setPositiveButton(getString(R.string.confirm),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	//发送网络删除包
					if(checkNetConnected()){
						deleteTopic(deleteTopicId);
						dialog.dismiss();
					}
					
                }
            }
        )
        .setNegativeButton(getString(R.string.cancel),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            }
        )
        .show();
    }
    
    /**
     * Builds the delete-topic request; if clientPack returns null nothing is sent and no reply
     * arrives, so deleteTopicId stays set.
     */
    private void deleteTopic(long topicId) {
		AppLogger.i("dcc", "deleteComment()");

		ForumDeletePublishProtocol pro = new ForumDeletePublishProtocol();
		pro.command = CMD.FORUM_REQ_DEL_TOPIC;
		pro.topicId = topicId; //话题id

		byte[] data = pro.clientPack();
		if (null != data) {
			engine.sendPack(new MSPackage(1, 0, data));
		}
	}
    
    /**
     * Uses Iterator.remove so entries can be removed during the loop, removing every topic whose
     * id matches deleteTopicId, not only the first.
     */
    private void deleteTopicListByTopicId(){
        //从全局话题列表中删除该话题
    	 Iterator<TopicInfo> topicInfo= manager.getTopicList().iterator();
    	
    	
         while (topicInfo.hasNext()) {
        	 TopicInfo temp = topicInfo.next();
        	 if(temp.getId()==deleteTopicId){
        		 topicInfo.remove();
        	 }
         } 
    }
    
    /**
     * Removes every in-memory notice that belongs to the deleted topic.
     */
    private void deleteNoticeListByTopicId(){
        Iterator<NoticeCommentInfo> noticeInfo= noticeManager.getNoticeList().iterator();
        while (noticeInfo.hasNext()) {
        	NoticeCommentInfo temp = noticeInfo.next();
       	 	if(temp.getTopicID()==deleteTopicId){
       	 		noticeInfo.remove();
       	 	}
        } 
    }
    
    /**
     * Removes every in-memory notice whose reply comment id equals deleteCommentId.
     */
    private void deleteNoticeListByCommentId(){
        Iterator<NoticeCommentInfo> noticeInfo= noticeManager.getNoticeList().iterator();
        while (noticeInfo.hasNext()) {
        	NoticeCommentInfo temp = noticeInfo.next();
       	 	if(temp.getReplyCommentID()==deleteCommentId){
       	 		noticeInfo.remove();
       	 	}
        } 
    }
    
    /**
     * Chooses the action for a tap: -1 replies to the topic, a comment written by the current user
     * opens the delete popup, and any other comment opens the reply bar aimed at that comment.
     */
    private void checkPopupWindowToShow(int position){
    	if(position==-1){ //评论话题
    		showReplyCommentLayout(position);
		} else {
			TopicCommentInfo commentInfo = topic.getCommentsList().get(position);
			// Stored in both cases so a successful delete can remove this entry by index.
			commentPosition = position;
			//当前用户的评论，生成删除框
			if (commentInfo.getAuthor() == userInfo.getUserId()) {
				showDeleteCommentUploadWindow(commentInfo.getId());
			}
			else {
				showReplyCommentLayout(position);
			}
		}
    }
    
    /**
     * Popup-window variant of the reply input that builds the pending comment the same way as
     * showReplyCommentLayout; its send button checks only for blank text, not the network.
     */
    public void showReplyCommentUploadWindow(int position){
    	if(position==-1){
    		// For a topic reply, the reply target id and replier are both 0; replying to comment
    		// 57 by user 9 instead gives id 57 and replier 9, and that id becomes the commentId
    		// sent by publishComment.
    		pubishCommentInfo = new TopicCommentInfo(0L, userInfo.getUserId(), 
    				userInfo.getUserName(), 0L, "", "", new Date());
    	} else {
    		TopicCommentInfo commentInfo = topic.getCommentsList().get(position);
    		pubishCommentInfo = new TopicCommentInfo(commentInfo.getId(), userInfo.getUserId(), 
    				userInfo.getUserName(), commentInfo.getAuthor(), commentInfo.getAuthorName(), "", new Date());
    	}
    	//设置评论的topicId
		pubishCommentInfo.setTopicId(topic.getId());

		
		if (null != replyPopupWindow) {
			// Later calls only show the existing popup again if it is hidden, and the send
			// listener reads the pubishCommentInfo field, so it uses the newest target.
			if (!replyPopupWindow.isShowing()) {
				replyPopupWindow.showAtLocation(engine.getCurActivity().getWindow().getDecorView(), Gravity.BOTTOM,0 , 0);
				openKeyboard();
			}
		} else {
		     replyPopupLayout = LayoutInflater.from(engine.getCurActivity()).inflate(R.layout.reply_comment_pop_window, null);
		     input_ed=(EditText) replyPopupLayout.findViewById(R.id.input_ed);
		     Button send_btn = (Button) replyPopupLayout.findViewById(R.id.send_btn);
			 send_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// checkEmpty returns false only for text that contains something other
						// than whitespace.
						if(checkEmpty(input_ed.getText().toString())==false){
						
						pubishCommentInfo.setContent(input_ed.getText().toString());
						
						publishComment(pubishCommentInfo.getTopicId(), pubishCommentInfo.getId(), input_ed.getText().toString());
						
						input_ed.setText("");
						replyPopupWindow.dismiss();
						}
					}
			 });
	
	         // Focusable lets the EditText in the popup take keyboard input.
	         replyPopupWindow = new PopupWindow(engine.getCurActivity());
	         replyPopupWindow.setFocusable(true);
	         replyPopupWindow.setBackgroundDrawable(new BitmapDrawable());
	         replyPopupWindow.setContentView(replyPopupLayout);
	         replyPopupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
	         replyPopupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
	         replyPopupWindow.setAnimationStyle(R.style.popuStyle);
	         replyPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);        
	         replyPopupWindow.showAtLocation(engine.getCurActivity().getWindow().getDecorView(), Gravity.BOTTOM,0 , 0);
	         openKeyboard();
		}
    	
    }
    
	/**
	 * Sends the comment; the forum id comes from TopicDetailParam, and commentId 0 marks a reply
	 * to the topic itself.
	 */
	private void publishComment(long topicId, long commentId, String text) {
		AppLogger.i("dcc", "publishComment()");

		ForumPublishCommentProtocol pro = new ForumPublishCommentProtocol();
		pro.command = CMD.FORUM_REQ_PUBLISH_COMMENT;

		//当前论坛id
		pro.forumId = TopicDetailParam.getInstance().getForumId();
		//当前话题id
		pro.topicId = topicId; 
		//当前要回复的评论id
		pro.commentId = commentId;  
		//评论内容
		pro.text = text; 

		byte[] data = pro.clientPack();
		if (null != data) {
			engine.sendPack(new MSPackage(1, 0, data));
		}
	}

    /**
	 * 检测是否为空
	 * @param msg
	 * @return
	 */
	private boolean checkEmpty(String msg) {

		// Removes every whitespace character before testing, so "  \n " becomes "" (toast shown,
		// returns true) while "a b" becomes "ab" (returns false).
		Pattern pat =Pattern.compile("\\s");
		Matcher mat = pat.matcher(msg);
		msg = mat.replaceAll("");
		boolean ret = true;
		if (msg.equalsIgnoreCase("")) {
			Toast.makeText(engine.getCurActivity(), R.string.empty_msg_alarm, Toast.LENGTH_SHORT).show();
		} else {
			ret = false;
		}
		return ret;
	}
    
    /**
     * 显示删除评论的弹出框
     * @param commentId
     */
    public void showDeleteCommentUploadWindow(final long commentId){
    	// The delete button listener is created once and reads this field, so each later call with
    	// a new id changes what gets deleted.
    	deleteCommentId = commentId;
    	
		if (null != deletePopupWindow) {
			if (!deletePopupWindow.isShowing()) {
				deletePopupWindow.showAtLocation(engine.getCurActivity().getWindow().getDecorView(), Gravity.BOTTOM,0 , 0);
			}
		} else {
		     deletePopupLayout = LayoutInflater.from(engine.getCurActivity()).inflate(R.layout.delete_comment_pop_window, null);
		     Button delete_btn = (Button) deletePopupLayout.findViewById(R.id.delete_btn);
		     delete_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						// The popup closes only when the network check passes and the request has
						// been sent.
						if(checkNetConnected()){
							deleteComment(deleteCommentId);
							deletePopupWindow.dismiss();
						}
						
					}
			 });
		     Button cancleBtn = (Button) deletePopupLayout.findViewById(R.id.cancel_btn);
		     cancleBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deletePopupWindow.dismiss();				
					}
			 });
	
	         deletePopupWindow = new PopupWindow(engine.getCurActivity());
	         deletePopupWindow.setFocusable(true);
	         deletePopupWindow.setBackgroundDrawable(new BitmapDrawable());
	         deletePopupWindow.setContentView(deletePopupLayout);
	         deletePopupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
	         deletePopupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
	         deletePopupWindow.setAnimationStyle(R.style.popuStyle);
	         deletePopupWindow.showAtLocation(engine.getCurActivity().getWindow().getDecorView(), Gravity.BOTTOM,0 , 0);
		}
    }
    
    /**
     * Builds the delete-comment request; the reply is handled in the ForumDeleteCommentProtocol
     * branch of handleMessage.
     */
    private void deleteComment(long commentId) {
		AppLogger.i("dcc", "deleteComment()");

		ForumDeleteCommentProtocol pro = new ForumDeleteCommentProtocol();
		pro.command = CMD.FORUM_REQ_DEL_COMMENT;
		pro.commentId = commentId; // 待删除的评论Id

		byte[] data = pro.clientPack();
		if (null != data) {
			engine.sendPack(new MSPackage(1, 0, data));
		}
	}
    
	/**
	 * 获取话题信息：先从全局列表、再从本地库查找，都没有则向服务器请求
	 * 
	 * @param id
	 */
	private void getTopicInfo(long id) {
		List<TopicInfo> list = TopicListManager.getInstance().getTopicList();
		//从全局库找话题
		for (int i = 0; i < list.size(); i++) {
			TopicInfo topicInfo = list.get(i);
			if (topicInfo.getId() == id) {
				// A match in the global list is bound at once and ends the search.
				topic = topicInfo;
				initView(rootView) ;
				return;
			}		
		}
		
		//从本地库获取话题
		topic = TopicListManager.getInstance().getTopicInfoByTopicId(id);
		
		if (null != topic) {
			initView(rootView) ;
		} 
		//请求完整话题
		else {
			// Until the server answers, the views stay unbound; handleMessage binds the result or
			// leaves the screen.
			long[] topicIdArray = {id};
			this.getTopicInfoList(topicIdArray, true); //尝试取一个
			
		}
	}
	
private void getTopicInfoList(long[] topicIdArray, boolean requestOne) {
		
	 	AppLogger.i("dcc", "getTopicInfoList() topicIdArray.length" + topicIdArray.length);
		ForumGetTopicProtocol pro = new ForumGetTopicProtocol();
		pro.command = CMD.FORUM_REQ_GET_TOPIC;
		// requestOne selects mode 1, otherwise mode 2.
		pro.mode = requestOne ? (byte) 1 : (byte) 2;
	 	
		pro.topicIds = topicIdArray;
				
		byte[] data = pro.clientPack();
		if (null != data) {
			engine.sendPack(new MSPackage(1, 0, data));
		}
	}
	
	/**
	 * 根据协议返回的第一个话题创建TopicInfo，并初始化图片和评论列表
	 * @param topics
	 */
	private void createTopicInfo(List<ForumGetTopicProtocol.Topic> topics) {
		// Only the first returned topic is used; any further topics are ignored.
		if (topics.size() > 0) {

			ForumGetTopicProtocol.Topic topic = topics.get(0);
			// The author is shown by contact alias when one exists, and by the server's name
			// otherwise.
			String author_name = replaceNameByAlias(topic.author);
			if (author_name == null) {
				author_name = topic.authorName;
			}
			String author_url = topic.authorURL;

			// content
			String content = topic.content;

			String shareTitle = "";
			String shareImageUrl = "";
			String shareDesc = "";
			String shareUrl = "";
			// A share topic keeps its data as JSON in content; optString turns missing keys into
			// "", and a parse failure is swallowed, leaving all four share fields as "".
			if (topic.type == 3) { //若是分享类型
				// JSON解析
				String ResultJSON = topic.content;
				AppLogger.v("json", "ResultJSON:" + ResultJSON);

				try {
					JSONObject json = new JSONObject(ResultJSON);
					json.optString("resourceid", "1");
					shareTitle = json.optString("title", "");
					shareImageUrl = json.optString("imageUrl", "");
					shareDesc = json.optString("comment", "");
					shareUrl = json.optString("url", "");
				} catch (Exception e) {
				}

			}

			// The raw content string is kept even for the share type; initView shows the share
			// description in its place.
			this.topic = new TopicInfo(topic.id, topic.forumId, topic.author,
					author_name, author_url, content,topic.time,topic.type,shareTitle,shareImageUrl,shareDesc,shareUrl);

			// 存放图片信息
			if (null != topic.thumbUrl
					&& null != topic.imgUrl) {
				// j indexes both arrays, so imgUrl must have at least as many entries as thumbUrl.
				for (int j = 0; j < topic.thumbUrl.length; j++) {
					TopicImageInfo imageInfo = new TopicImageInfo(topic.thumbUrl[j], topic.imgUrl[j]);
					this.topic.getImagesList().add(imageInfo);
				}
			}

			// 存放评论信息
			for (int i = 0; i < topic.comments.size(); i++) {
				ForumGetTopicProtocol.Comment comment = topic.comments.get(i);
				String fromName = replaceNameByAlias(comment.author);
				if (fromName == null) {
					fromName = comment.authorName;
				}
				String toName = replaceNameByAlias(comment.replier);
				if (toName == null) {
					toName = comment.replyName;
				}
				TopicCommentInfo commentInfo = new TopicCommentInfo(
						comment.id, comment.author, fromName,
						comment.replier, toName, comment.content, comment.time);
				this.topic.getCommentsList().add(commentInfo);
			}

		}
	}
	
	   /**
	    * Returns null when the user is not in the contacts or their alias is null, and callers
	    * then fall back to the server name.
	    */
	   public String replaceNameByAlias(long userId) {
       	MSContact msContact = MSContact.getContact();
   		Contact contact = msContact.getAContact(userId);
   	   
   	   if(contact != null)
   		   return contact.getAlias();
   	   
   	   return null;
   }
	   
	   /**
	    * Turns each notice that is not yet synced and whose read flag is "0" into a comment, saves
	    * it, and appends it to every matching topic in the global list.
	    */
	   private void addNoticeCommentToTopicList(){
		   
		    TopicListManager topicManager = TopicListManager.getInstance();
		    List<NoticeCommentInfo> noticeList = NoticeCommentManager.getInstance().getNoticeList();
			if (noticeList.size() > 0) {
				for (int i = 0; i < noticeList.size(); i++) {
					//有新评论
					long topicId = noticeList.get(i).getTopicID();
					NoticeCommentInfo noticeInfo = noticeList.get(i);
					if(!noticeInfo.isHasSynchToCommentTable()&&noticeInfo.getIsRead().equals(String.valueOf(0))){	
						TopicCommentInfo commentInfo = new TopicCommentInfo(noticeInfo.getReplyCommentID(),
								noticeInfo.getFollowerID(), noticeInfo.getFollowerName(), noticeInfo.getCommentAuthorID(), 
								noticeInfo.getCommentAuthorName(), noticeInfo.getContent(), noticeInfo.getDate());
						
						commentInfo.setTopicId(topicId);
						topicManager.saveCommentDataByCommentId(commentInfo);
						
						int len = topicManager.getTopicList().size();
						//先保存至全局数据库，顺手添加到队列中
						for(int j=0; j<len; j++){
							TopicInfo topicInfo = topicManager.getTopicList().get(j);
							if(topicId==topicInfo.getId()){
								//保证唯一性
								if(isExistsInCommentList(commentInfo.getId(), topicInfo.getCommentsList())==false){
									topicInfo.getCommentsList().add(commentInfo);
								}
							}
						}
						
						// The notice is marked synced even when no loaded topic matches, so later
						// refreshes skip it.
						noticeInfo.setHasSynchToCommentTable(true);
					}
					
				}
			}
		   
	   }
	  
		/**
		 * Linear scan by id that stops at the first match; an empty list gives false.
		 */
		private boolean isExistsInCommentList(long commentId, List<TopicCommentInfo> commentsList){
			
			boolean ret = false;
			
			for(int i=0; i<commentsList.size(); i++){
				TopicCommentInfo commentInfo = commentsList.get(i);
				if(commentInfo.getId()==commentId){
					ret = true;
					break;
				}
			}
			
			return ret;
		}
		
	    /**
	     * Shows the inline reply bar aimed at the topic (-1) or at the comment at the given
	     * position; the listeners are set again on each call.
	     */
	    public void showReplyCommentLayout(int position){
		    	AppLogger.i("dcc", "showReplyCommentLayout");   
		    	
		    	if(position==-1){
		    		pubishCommentInfo = new TopicCommentInfo(0L, userInfo.getUserId(), 
		    				userInfo.getUserName(), 0L, "", "", new Date());
		    	} else {
		    		TopicCommentInfo commentInfo = topic.getCommentsList().get(position);
		    		pubishCommentInfo = new TopicCommentInfo(commentInfo.getId(), userInfo.getUserId(), 
		    				userInfo.getUserName(), commentInfo.getAuthor(), commentInfo.getAuthorName(), "", new Date());
		    	}
		    	//设置评论的topicId
				pubishCommentInfo.setTopicId(topic.getId());
				
				input_ed=(EditText) reply_comment_pop_window_layout.findViewById(R.id.input_ed);
				// Returning false leaves the long press unconsumed, so the EditText's default
				// long-press handling still runs.
				input_ed.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View arg0) {
						AppLogger.i("dcc", "input_ed long click");
						return false;
					}
				});
				
			     Button send_btn = (Button) reply_comment_pop_window_layout.findViewById(R.id.send_btn);
				 send_btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Sending needs non-blank text and a network connection; after that
							// the input is cleared, the keyboard hidden and the bar closed, and
							// the result arrives in handleMessage.
							if(checkEmpty(input_ed.getText().toString())==false){
								if(checkNetConnected()){
									pubishCommentInfo.setContent(input_ed.getText().toString());

									publishComment(pubishCommentInfo.getTopicId(), pubishCommentInfo.getId(), input_ed.getText().toString());
									
									input_ed.setText("");
									hiddenKeyboard();
								    reply_comment_pop_window_layout.setVisibility(View.GONE);
								} 
							}
						}
				 });
				 
				 // Focus is requested before openKeyboard so the keyboard targets this input.
				 input_ed.requestFocus();
				 if (reply_comment_pop_window_layout.getVisibility() != View.VISIBLE) {
					 reply_comment_pop_window_layout.setVisibility(View.VISIBLE);
				 }
				
				openKeyboard();
				
		    }
	    
	    /**
	     * Hands the URL and title to the engine in a WebContentParam before switching to the
	     * stacked web detail state, with encryptParam and stackFlag both set to true.
	     */
	    private void showWebDetailPage(String title, String url){
			WebContentParam param = new WebContentParam();
			param.url = url;
			param.pageTitle = title;
			param.encryptParam = true;
			param.stackFlag = true;
			engine.setWebContentParam(param);
			engine.setState(MS_STATE_WEB_DETAIL_STACK);
		 }
}
