/*
 * Shows one user's forum home page: a header with portrait name, avatar and background image, and
 * a pull-to-refresh list of that user's topics and their comments, with inline reply, delete and
 * copy actions. The target user is read from the PersonalParamManager singleton when the screen is
 * constructed, and onCreateView queues handler message 2 to start the first load. Topics load in
 * two network steps. A homepage request returns topic ids with oper flags, getTopicIdArray sorts
 * them into added and deleted lists on the manager, and a get-topic request then fetches details
 * for the added ids. handleMessage routes every server reply and ends in showPage for a refresh or
 * showNextPage for an appended page. User actions store positions and ids in fields
 * (commentTopicPosition, commentPosition, deleteCommentId, deleteTopicId, pubishCommentInfo), and
 * the matching server reply reads them back, so each reply is applied to the most recent action.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.ForumDeleteCommentProtocol;
import com.obnolio.microschool.protocol.ForumDeletePublishProtocol;
import com.obnolio.microschool.protocol.ForumGetTopicProtocol;
import com.obnolio.microschool.protocol.ForumHomepageProtocol;
import com.obnolio.microschool.protocol.ForumPublishCommentProtocol;
import com.obnolio.microschool.protocol.UserInfoGetProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.Contact;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.contact.UserInfo;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.forum.BrowserImageManager;
import com.obnolio.xiaoxuntong.bj.forum.ForumInfo;
import com.obnolio.xiaoxuntong.bj.forum.ForumListManager;
import com.obnolio.xiaoxuntong.bj.forum.NoticeParamManager;
import com.obnolio.xiaoxuntong.bj.forum.NoticeTopicManager;
import com.obnolio.xiaoxuntong.bj.forum.PersonalParamInfo;
import com.obnolio.xiaoxuntong.bj.forum.PersonalParamManager;
import com.obnolio.xiaoxuntong.bj.forum.PersonalTopicListManager;
import com.obnolio.xiaoxuntong.bj.forum.SpeakerInfo;
import com.obnolio.xiaoxuntong.bj.forum.TopicCommentInfo;
import com.obnolio.xiaoxuntong.bj.forum.TopicContentParam;
import com.obnolio.xiaoxuntong.bj.forum.TopicInfo;
import com.obnolio.xiaoxuntong.bj.forum.adapter.ForumPersonalTopicListAdapter;
import com.obnolio.xiaoxuntong.bj.forum.adapter.ForumTopicListAdapter;
import com.obnolio.xiaoxuntong.bj.message.WebContentParam;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.util.imagecache.ImageFetcherLabour;
import com.obnolio.xiaoxuntong.bj.widget.MSEditText;
import com.obnolio.xiaoxuntong.bj.widget.PullToRefreshListView;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;
import com.obnolio.xiaoxuntong.bj.widget.TopicListFooterView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * @Description:个人主页界面
 */
public class ForumPersonalPageScreen extends ScreenBase implements View.OnClickListener, PullToRefreshListView.OnRefreshListener,PullToRefreshListView.NotifyMovedListener,PullToRefreshListView.ForumOnScrollListener {
	// 定义ListView
	private PullToRefreshListView listView = null;
	
	// 自定义的Adapter
	private ForumPersonalTopicListAdapter adapter = null;
	
	/**
	 * Footer row that shows "more" or a loading spinner. It is inflated once in showPage, and
	 * formatFooter and tipNoMoreData decide whether it is visible.
	 */
	private TopicListFooterView listFooter = null;
	// 当前界面数据管理
	private PersonalTopicListManager manager = null;
	/**
	 * Shared singleton that carries the target user's id, name, avatar and fromPageType, plus a
	 * list of earlier targets that works as a back stack for nested home pages.
	 */
	private PersonalParamManager paramManager = null;
	
	/**
	 * Created on first use in showDeleteCommentUploadWindow and reused afterwards; deleteCommentId
	 * holds which comment it will delete.
	 */
	private PopupWindow deletePopupWindow = null;
	private View deletePopupLayout = null;
	
	/**
	 * Created on first use in showReplyCommentUploadWindow and reused afterwards.
	 */
	private PopupWindow replyPopupWindow = null;
	private View replyPopupLayout = null;
	
	/**
	 * Background-change popup. It can only open on the viewer's own page, because the header click
	 * listener that opens it is only set there.
	 */
	private PopupWindow changeBgPopupWindow = null;
	private View changeBgPopupLayout = null;
	
	/**
	 * Absolute path of the camera output file, set in getOutputMediaFile. It is handed to
	 * engine.mPath when the camera returns, and onPause saves it to preferences.
	 */
	private String photoPath = null;
	/**
	 * The logged-in user. Comparing its id with the speaker's id decides whether this is the
	 * viewer's own page.
	 */
	private UserInfo userInfo = null;
	private LinearLayout empty_ll = null;
	private TextView empty_description_tv = null;
	
	// 对单个话题评论
	private MSEditText input_ed = null;
	/**
	 * Draft comment built when the reply input opens. Its id is the replied-to comment's id, or 0
	 * for a reply to the topic; after a successful publish it is set to the id the server returns.
	 */
	private TopicCommentInfo pubishCommentInfo = null;
	/**
	 * Index into manager.getTopicList() of the topic last replied to or chosen for deletion. The
	 * publish and delete-topic replies use it, and it is reset to -1 when they fail.
	 */
	private int commentTopicPosition = -1;	
	/**
	 * Index of the tapped comment inside that topic's comment list. The delete-comment reply uses
	 * it to remove the comment from memory.
	 */
	private int commentPosition = -1;
	/**
	 * Id of the comment offered for deletion. It is set before the popup shows, so a reused popup
	 * always targets the latest comment.
	 */
	private long deleteCommentId = -1;
	/**
	 * Id of the topic confirmed for deletion. The delete-topic reply passes it to
	 * manager.deleteTopicById.
	 */
	private long deleteTopicId = -1;
	
	/**
	 * Context of the inflated view. onActivityResult uses it to build its error dialog.
	 */
	private  Context context;
	private Uri fileUri;
	/**
	 * Decides where doBack goes. 1 goes to the "myself" state, 2 goes back to contact detail, and
	 * any other value restores the previous entry from the param back stack.
	 */
	private int fromPageType = 0;
	private boolean isShowContextMenu = false;
	/**
	 * Set by notifyMoved when the list reports a touch move. It suppresses the next long-press
	 * copy dialog or context menu, and is cleared once that is consumed.
	 */
	private boolean isNotifyMoved = false;
	/**
	 * Guard against repeated page loads while the list sits at its bottom. onScroll clears it
	 * before starting a load, and showNextPage or any successful get-topic reply sets it back to
	 * true.
	 */
	private boolean loadMore = true;
	/**
	 * Last value from onScrollStateChanged. At 0 (idle) onScroll does not start paging, so layout
	 * passes made while the list is at rest cannot trigger loads.
	 */
	private int scrollState = 0;
	
	/**
	 * Text of the long-pressed comment, written to the clipboard by the copy dialog and by the
	 * context menu.
	 */
	private String copyCommentContent;
	private Dialog copyDialog;
	private SharedPreferences prefs;
	
	/**
	 * Bottom edge, in global coordinates, of the row the user tapped to comment on.
	 * controlEmojiLayout scrolls that row above the input box.
	 */
	private int adjustListItemPosY = 0;
	private int keyboardHeight = 0;
	/**
	 * Inline reply bar inside the page layout. checkPopupWindowToShow uses it, and while it is
	 * visible Back hides it.
	 */
	private View reply_comment_pop_window_layout;
	/**
	 * Set when a row position is recorded. The next keyboard-open layout change consumes it to
	 * show the reply bar and scroll exactly once.
	 */
	private boolean isCommonIconClick = false;
	/**
	 * Screen height in pixels. 480 is used until onCreateView reads the display metrics.
	 */
	private int screenHeight = 480;
	
	/**
	 * PersonalParamManager must already hold the target user before this screen is constructed,
	 * because everything is read from it here. The name and avatar seed the speaker until the
	 * user-info reply replaces them.
	 */
	public ForumPersonalPageScreen() {
		paramManager = PersonalParamManager.getInstance();
		AppLogger.i("dcc", "paramManager.getUserId()=" + paramManager.getUserId());
		manager = new PersonalTopicListManager(paramManager.getUserId());
		manager.getSpeakerInfo().setName(paramManager.getUserName());
		manager.getSpeakerInfo().setAvatarUrl(paramManager.getAvatarUrl());
		fromPageType = paramManager.getFromPageType();
		userInfo = UserManager.getInstance().getUserInfo();
	}

	// 事件处理
	private Handler myHandler = new Handler() {
		// Codes: 0 ends the pull-refresh animation and is sent 500 ms after each refresh-mode
		// reply; 1 hides the footer; 2 starts the initial load of user info and the first topic
		// page.
		@Override
		public void handleMessage(Message msg) {
			AppLogger.i("dcc", "handleMessage msg.what=" + msg.what);
			if (msg.what == 0) {
				listView.onRefreshComplete();
			} else if (msg.what == 1) {
				listFooter.setSelfVisible(View.GONE);
				listView.setFooterDividersEnabled(false);
			} else if (msg.what == 2) {
				 // The requests go through a queued message, so they run on the handler's looper
				 // after onCreateView has returned and the list exists.
				 getPersonalInfo();
				 getPersonalTopicList(true);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		AppLogger.i("dcc","ForumPersonalPageScreen onCreateView");
		if (engine.getCurActivity() != null) {
			// Adjust-resize makes the window shrink when the keyboard opens. controlEmojiLayout
			// measures that shrink as the keyboard height.
			engine.getCurActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE
					| LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
		
		View v = inflater.inflate(R.layout.forum_personal_topic_list, container, false);
	    context = v.getContext();
	    // Used in controlEmojiLayout to work out where the top of the reply bar sits while the
	    // keyboard is open.
	    screenHeight  = context.getResources().getDisplayMetrics().heightPixels;
		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(manager.getSpeakerInfo().getName());
		
		// On the viewer's own page the title becomes "my page" and the right button opens the
		// notice-comment screen. On other pages that button is hidden.
		if (manager.getSpeakerInfo().getUserId() == userInfo.getUserId()) {
			topbar.getTilte().setText(R.string.my_page);
			topbar.getRightBtn().setBackgroundResource(R.drawable.title_btn_contact_detail);
			topbar.getRightBtn().setVisibility(View.VISIBLE);
			topbar.getRightBtn().setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View arg0) {
	 				// The notice filter is seeded with every forum the logged-in user belongs to.
	 				NoticeParamManager.getInstance().setFilterForumList(ForumListManager.getInstance().getForumList());
					// With no forum or more than one forum, -1 is used. Otherwise, the only
					// forum's id is taken.
					if (NoticeParamManager.getInstance().getFilterForumList().size() != 1) {
						NoticeParamManager.getInstance().setForumId(-1);
					} else {
						NoticeParamManager.getInstance().setForumId(ForumListManager.getInstance().getForumList().get(0).getForumId());
					}
					engine.setState(MS_STATE_FORUM_NOTICE_COMMENT);				
				}
			});
		} else {
			topbar.getRightBtn().setVisibility(View.GONE);
		}
		topbar.getLeftBtn().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				doBack();
			}
		});
		
		empty_ll = (LinearLayout) v.findViewById(R.id.empty_ll);
		empty_description_tv = (TextView) empty_ll.findViewById(R.id.empty_description_tv);

		// The list shows a header with portrait and background. Its name, avatar and image are
		// filled in later by the user-info reply or the offline contact lookup.
		listView = (PullToRefreshListView) v.findViewById(R.id.pull_listview);
		listView.setPortraitLayoutVisible(View.VISIBLE);
		setPortraitName(manager.getUserName());
		// Only the owner gets the own-page empty text and a header background that can be tapped
		// to change the picture.
		if (userInfo.getUserId() == manager.getSpeakerInfo().getUserId()) {
			empty_description_tv.setText(R.string.my_home_not_topic_tip);
			listView.getHeaderBackgroundView().setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							showChangBgPopupWindow();
						}
					});
		} else {
			empty_description_tv.setText(R.string.friend_home_not_topic_tip);
		}
		listView.setMovedListener(this);
		// The default background shows until a stored or downloaded picture replaces it.
		setDefaultBG();
		// The list has no adapter until the first reply reaches showPage.
		listView.setAdapter(null);
		listView.setForumOnScrollListener(this);
		//加载过程转圈显示
		showInProgress(R.string.data_loading, true, true);
		// The progress spinner shown just above stays up until showPage or an error reply cancels
		// it.
		myHandler.sendEmptyMessage(2);
		
		reply_comment_pop_window_layout = v.findViewById(R.id.reply_comment_pop_window_layout);
		// addOnLayoutChangeListener needs API level 11. On older versions the reply bar is not
		// hidden automatically on keyboard close and the list is not scrolled.
		if(android.os.Build.VERSION.SDK_INT >= 11){
			controlEmojiLayout();
		}
		
		// Private "data" preferences. onPause stores the camera path here under "path".
		prefs = v.getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
		return v;
	}

	/**
	 * 显示无数据界面或listView
	 */
	private void showPage() {
		// Called after every full refresh, whether from the network or local data. It stops the
		// progress spinner, binds the adapter and footer, and switches between the empty hint and
		// the list.
		AppLogger.i("dcc","showPage() TopicListManager.getInstance().getTopicList()="+manager.getTopicList().size());
		cancelInProgress();
		if (listView != null) {
			// The adapter is built only once, over the list manager.getTopicList() returns at that
			// moment; later calls only rebind it and notify it of changes.
			if (adapter == null) {
				adapter = new ForumPersonalTopicListAdapter(engine.getCurActivity(), manager.getTopicList());
			}
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			
			// The comment icon sends commentPos -1 and a tap on a comment sends that comment's
			// index. checkPopupWindowToShow picks reply or delete from these values.
			adapter.setShowPopupWindowListener(new ForumPersonalTopicListAdapter.ShowPopupWindowListener() {	
				@Override
				public void showPopupWindow(View v,int topicPos, int commentPos) {
					checkPopupWindowToShow(v,topicPos, commentPos);
				}
			});
			adapter.setShowDeleteDialogListener(new ForumPersonalTopicListAdapter.ShowDeleteDialogListener() {	
				@Override
				public void showDialog(int topicPos) {
					showConfirmDialog(topicPos);
				}
			});
			
			adapter.setShowImageBrowserScreenListener(new ForumPersonalTopicListAdapter.ShowImageBrowserScreenListener() {
				
				@Override
				public void showImageBrowserScreen(int topicPos, int imagePos) {
					// The browser screen reads the topic's image list and the start index from the
					// shared singleton, so both must be set before the state switch.
					BrowserImageManager.getInstance()
						.setImageList(manager.getTopicList().get(topicPos).getImagesList());
					BrowserImageManager.getInstance().setImageIndex(imagePos);
					engine.setState(MS_STATE_FORUM_BROWSER_IMAGES);
				}
				
			});
			
			adapter.setGoPersonalPageListener(new ForumPersonalTopicListAdapter.GoPersonalPageListener() {
				
				@Override
				public void goPersonalPage(long authorId,String authorName, String avatarUrl) {
					AppLogger.i("dcc","goPersonalPage authorName="+authorName);
					PersonalParamManager paramManager = PersonalParamManager.getInstance();
					// The current target is pushed onto the back stack with fromPageType 0 before
					// the singleton is pointed at the author. doBack pops it to return to this
					// page.
					PersonalParamInfo paramInfo = new PersonalParamInfo(paramManager.getUserId(), paramManager.getUserName(), paramManager.getAvatarUrl(), 0);
					paramManager.getPersonalParamsList().add(paramInfo);
					
					// 加载所有用户信息
					paramManager.setUserId(authorId);
					paramManager.setUserName(authorName);	
					paramManager.setAvatarUrl(avatarUrl);
					paramManager.setFromPageType(0);
					engine.setState(MS_STATE_FORUM_PERSONAL_PAGE);
				}
			});
			// The web page opens with encrypted parameters and stack flag set, both passed through
			// WebContentParam.
			adapter.setShareClickListener(new ForumTopicListAdapter.ShareClickListener() {
				
				@Override
				public void showWebDetailPage(String title, String url) {
					WebContentParam param = new WebContentParam();
					param.url = url;
					param.pageTitle = title;
					param.encryptParam = true;
					param.stackFlag = true;
					engine.setWebContentParam(param);
					engine.setState(MS_STATE_WEB_DETAIL);
				}
			});
			
			adapter.setCommentLongClickListener(new ForumPersonalTopicListAdapter.CommentLongClickListener() {
				@Override
				public void showCopyContextMenu(int topicPos, int commentPos, View convertView) {
					// Negative positions mean the long press did not land on a comment, and
					// nothing happens.
					if (topicPos >= 0 && commentPos >= 0) {
						if (isNotifyMoved) {// 如果是因为移动而导致长按事件的，不显示评论选项
							isNotifyMoved = false;
						} else {
							// The content is stored right after the dialog appears; it is read
							// only when the user taps the copy item.
							showCopyDialog();
							copyCommentContent = manager.getTopicList().get(topicPos).getCommentsList().get(commentPos).getContent();
						}
					}
				}
				
			});
			
			adapter.setContentClickListener(new ForumPersonalTopicListAdapter.ContentClickListener() {
				@Override
				public void showContentPage(String content) {
					TopicContentParam.getInstance().setContent(content);
					engine.setState(MS_STATE_FORUM_TOPIC_CONTENT);
				}
			});
			
			listView.setOnRefreshListener(this);

			// The footer is inflated once and added only when the list has no footer, so repeated
			// showPage calls never stack footers.
			if (listFooter == null) {
				listFooter = (TopicListFooterView)engine.getCurActivity().getLayoutInflater().inflate(R.layout.forum_pull_listview_footer, null);
			}
			if (listView.getFooterViewsCount() <= 0) {
				listView.addFooterView(listFooter);
			}
			// With network and at least one topic, the next page is requested from the server,
			// anchored at the last topic id. With network and no topics, a hint is shown. Without
			// network, the next page is read from local storage, and 0 rows gives the disconnected
			// tip.
			listFooter.setOnClickListener(new OnClickListener() {						
				@Override
				public void onClick(View arg0) {
					listFooter.setMoreTextContent(getString(R.string.text_loading));
					listFooter.setProgressBarVisible(View.VISIBLE);
					if (Util.isOpenNetwork(engine.getCurActivity())) {
						if (manager.getTopicList().size() <= 0) {
							Toast.makeText(engine.getCurActivity(),getString(R.string.forum_get_next_page_data_empty_tip),Toast.LENGTH_SHORT).show();
							listFooter.setMoreTextContent(getString(R.string.more));
							listFooter.setProgressBarVisible(View.GONE);
							listFooter.setSelfVisible(View.VISIBLE);
							listView.setFooterDividersEnabled(true);						
						} else {
							refreshPersonalTopicIds(false);
						}
					} else {
						int cnt = manager.getTopicListNextPage();
						if (cnt == 0) {
							tipNoMoreData(true);
						} else {
							showNextPage();
						}	
					}
				}
			});
			
			// Footer visibility depends on the current topic count being a multiple of the page
			// size.
			formatFooter();
			
			if (manager.getTopicList().size() <=0) {
				empty_ll.setVisibility(View.VISIBLE);
			} else {
				empty_ll.setVisibility(View.GONE);
			}	
			// Marks announcements as read every time the page is shown.
			NoticeTopicManager.getInstance().updateReadState();// 更新公告状态
		}			
	}
	
	

	/**
	 * isRefresh true reloads from the first page. Offline, the toast is followed by the locally
	 * stored list, so the page still shows after a failed refresh.
	 */
	private void getPersonalTopicList(boolean isRefresh) {
		AppLogger.i("dcc","getPersonalTopicList()");
		
		if (Util.isOpenNetwork(engine.getCurActivity())) {
			refreshPersonalTopicIds(isRefresh);
		} else {
			Toast.makeText(engine.getCurActivity(), getString(R.string.forum_refresh_page_net_disconn_tip), Toast.LENGTH_SHORT).show();	
			manager.getTopicListForRefresh();
			showPage();
		}
	}

	/**
	 * Records the topic index and picks an action. A tap on the comment icon (commentPos -1) opens
	 * a reply to the topic. A tap on one's own comment offers deletion. A tap on anyone else's
	 * comment opens a reply to that comment.
	 */
	private void checkPopupWindowToShow(View v,int topicPos, int commentPos) {
		TopicInfo topic = manager.getTopicList().get(topicPos);
		commentTopicPosition = topicPos;
		if (commentPos == -1) {// 点击话题的评论
			// v is the icon inside the row, so the row view is looked up; its bottom edge, not the
			// icon's, decides how far the list scrolls.
			View view = getListItemViewWhenCommentIconClick(v);
			setAdjustListItemPosY(view);
			
			showReplyCommentLayout(topicPos, -1);
		} else {// 点击评论的回复
			TopicCommentInfo comment = topic.getCommentsList().get(commentPos);
			commentPosition = commentPos;
			if (comment.getAuthor() == userInfo.getUserId()) {
				showDeleteCommentUploadWindow(comment.getId());
			} else {
				// For a comment reply the tapped comment view itself gives the scroll target.
				setAdjustListItemPosY(v);
				
				showReplyCommentLayout(topicPos, commentPos);
			}
		}
	}

	/**
	 * getChildAt counts only visible children, so the adapter position is turned into a child
	 * index. For example, position 12 with first visible position 9 gives child 3. A row that is
	 * not on screen yields null.
	 */
	private View getListItemViewWhenCommentIconClick(View v) {
		int myPos = listView.getPositionForView(v);
		int firstVisiblePos = listView.getFirstVisiblePosition();
		View view = null;
		view = listView.getChildAt(myPos - firstVisiblePos);
		return view;
	}

	private void setAdjustListItemPosY(View v ) {
		Rect rect = new Rect();
		// getGlobalVisibleRect measures only the visible part of the view, in window-level
		// coordinates, which are compared with the screen height later.
		v.getGlobalVisibleRect(rect);
		adjustListItemPosY = rect.bottom;
		isCommonIconClick = true;
	}

	/**
	 * Re-arms onScroll paging, redraws the appended rows, and restores the footer if it was
	 * removed.
	 */
	private void showNextPage() {
		loadMore = true;
		adapter.notifyDataSetChanged();
		if (listView.getFooterViewsCount() <=0) {
			listView.addFooterView(listFooter);
		}	
		formatFooter(); 
	}

	/**
	 * Pages hold 10 topics, so a count that is a positive multiple of 10 may have more pages
	 * behind it. For example, 20 shows "more", while 23 or 0 hides the footer. An exact final page
	 * of 20 still shows "more", and the next request then ends in tipNoMoreData.
	 */
	private void formatFooter() {
		int size = manager.getTopicList().size();
		AppLogger.i("dcc", "formatFooter size = "+size+"size % FORUM_DEF.TOPIC_PAGE_SIZE="+size % 10);
		if (size > 0 && (size % 10 == 0)) {// 当数量以10的倍数方式增加时，表示可以加载更多数据
			listFooter.setMoreTextContent(getString(R.string.more));
			listFooter.setProgressBarVisible(View.GONE);
			listFooter.setSelfVisible(View.VISIBLE);
			listView.setFooterDividersEnabled(true);
		} else {// 否则表示所有数据已经加载完毕，不需要显示更多
			listFooter.setSelfVisible( View.GONE );
			listView.setFooterDividersEnabled(false);
		}
	}

	@Override
	public void onClick(View view) {}

	/**
	 * 检索个人主页话题，主要两种模式：刷新 和 获取下一页数据
	 */
	private void refreshPersonalTopicIds(boolean isRefresh) {
		// Step one of loading: asks the server which topics changed for this user within the
		// logged-in user's forums.
		AppLogger.i("dcc", "refreshPersonalTopicIds()");
		ForumHomepageProtocol protocol = new ForumHomepageProtocol();
		protocol.command = CMD.FORUM_REQ_HOMEPAGE;
		protocol.userId = manager.getSpeakerInfo().getUserId();
		
		protocol.forumIds = getLoginUserForumIds();
		// Mode 1 is a refresh from the newest topic (topicId 0). Mode 2 fetches the page after the
		// last topic held. The reply carries the mode back, and handleMessage branches on it.
		protocol.mode = isRefresh ? (byte) 1 : (byte) 2;
		// Mode 2 needs a non-empty list, or get(size - 1) throws. Both callers of the next-page
		// path check that the size is above 0 first.
		protocol.topicId = isRefresh ? 0 : manager.getTopicList().get(manager.getTopicList().size() - 1).getId();

		// If packing returns null, nothing is sent and the screen shows no error.
		byte[] data = protocol.clientPack();
		if (data != null) {
			engine.sendPack(new MSPackage(1, 0, data));
		}
	}

	/**
	 * 获取登录用户加入的论坛id数据
	 * 
	 * @return long[]
	 */
	private long[] getLoginUserForumIds() {
		// Returns null rather than an empty array when the user belongs to no forum.
		List<ForumInfo> forumList = ForumListManager.getInstance().getForumList();
		long[] forumIds = null;
		if (forumList.size() > 0) {
			forumIds = new long[forumList.size()];
			for (int i = 0; i < forumList.size(); i++) {
				forumIds[i] = forumList.get(i).getForumId();
			}
			return forumIds;
		}
		return forumIds;
	}

	/**
	 * 根据话题id 获取该话题及其评论的具体信息
	 * 
	 * @param topicIdArray
	 */
	private void getPersonalTopicInfoList(long[] topicIdArray, boolean isRefresh) {
		// Step two of loading: fetches full topic and comment data for the ids picked out by
		// getTopicIdArray, carrying the same mode so the reply knows whether to replace or append.
		AppLogger.i("dcc", "getPersonalTopicInfoList()");
		ForumGetTopicProtocol protocol = new ForumGetTopicProtocol();
		protocol.command = CMD.FORUM_REQ_GET_TOPIC;
		protocol.mode = isRefresh ? (byte) 1 : (byte) 2;
		protocol.topicIds = topicIdArray;

		byte[] data = protocol.clientPack();
		if (data != null) {
			engine.sendPack(new MSPackage(1, 0, data));
		}
	}

	/**
	 * 发布评论
	 * 
	 * @param forumId
	 * @param topicId
	 * @param commentId
	 * @param content
	 */
	private void publishComment(long forumId, long topicId, long commentId,
			String content) {
		AppLogger.i("dcc", "publishComment()");
		
		ForumPublishCommentProtocol protocol = new ForumPublishCommentProtocol();
		protocol.command = CMD.FORUM_REQ_PUBLISH_COMMENT;
		protocol.forumId = forumId;
		protocol.topicId = topicId;
		// 0 publishes a reply to the topic itself. Any other value is the id of the comment being
		// replied to, taken from pubishCommentInfo.
		protocol.commentId = commentId;
		protocol.text = content;
		byte[] data = protocol.clientPack();
		if (data != null) {
			engine.sendPack(new MSPackage(1, 0, data));
		}
	}

	
	/*
	 * 判断输入内容是否为空
	 */
	private boolean checkEmpty(String content) {
		// Removes every whitespace character before testing for emptiness. For example, "  \n"
		// becomes "" and triggers the empty-message toast and a true result.
		Pattern pattern = Pattern.compile("\\s");
		Matcher matcher = pattern.matcher(content);
		if (matcher.replaceAll("").equalsIgnoreCase("")) {
			Toast.makeText(engine.getCurActivity(), R.string.empty_msg_alarm, Toast.LENGTH_SHORT).show();
			return true;
		}
		return false;
	}

	/**
	 * 删除一条评论
	 * @param commentId
	 */
	private void deleteComment(long commentId) {
		// The server reply is handled in handleMessage, which removes the comment using
		// deleteCommentId and commentPosition.
		AppLogger.i("dcc", "deleteComment()");
		ForumDeleteCommentProtocol protocol = new ForumDeleteCommentProtocol();
		protocol.command = CMD.FORUM_REQ_DEL_COMMENT;
		protocol.commentId = commentId;		
		byte[] data = protocol.clientPack();
		if (data != null) {
			engine.sendPack(new MSPackage(1, 0, data));
		}
	}
	
	/**
	 * The server reply is handled in handleMessage, which removes the topic using deleteTopicId
	 * and commentTopicPosition.
	 */
	private void deleteTopic(long topicId) {
		AppLogger.i("dcc", "deleteComment()");
		ForumDeletePublishProtocol protocol = new ForumDeletePublishProtocol();
		protocol.command = CMD.FORUM_REQ_DEL_TOPIC;
		protocol.topicId = topicId;	
		byte[] data = protocol.clientPack();
		if (data != null) {
			engine.sendPack(new MSPackage(1, 0, data));
		}
	}

	/**
	 * 获取用户详细信息
	 */
	private void getUserInfoDetail() {
		AppLogger.i("dcc", "getUserInfoDetail()");
		UserInfoGetProtocol protocol = new UserInfoGetProtocol();
		protocol.command = CMD.USER_REQ_INFO_GET;
		byte[] data = protocol.clientPack();
		if (data != null) {
			engine.sendPack(new MSPackage(1, 0, data));
		}
	}
	/**
	 * Receives decoded server replies under the key "pack" and dispatches on the protocol class.
	 * Only the five protocol types tested below are handled; any other type is ignored.
	 */
	@Override
	public void handleMessage(Bundle data) {
		AppLogger.i("dcc","ForumPersonalPageScreen handleMessage");
		AbstractProtocol pack = (AbstractProtocol) data.get("pack");
		if (pack instanceof ForumHomepageProtocol) {
			ForumHomepageProtocol protocol = (ForumHomepageProtocol) pack;
			AppLogger.i("dcc","pro.errorCode="+protocol.errorCode+", pro.errorInfo="+protocol.errorInfo);
			if (protocol.errorCode == 0) {
				// A refresh with changes starts the detail request, and the list shows when that
				// reply arrives. A refresh without changes shows the local list at once. In both
				// cases the pull animation stops 500 ms later.
				if (protocol.mode == 1) {
					AppLogger.i("dcc","protocol.mode="+protocol.mode+"protocol.topics.="+(protocol.topics == null ? 0 : protocol.topics.size()));
					if (protocol.topics != null && protocol.topics.size() > 0) {
						refreshTopicList(protocol.topics, true);
					} else {
						manager.getTopicListForRefresh();
						showPage();
					}
					myHandler.sendEmptyMessageDelayed(0, 500);
				} else if (protocol.mode == 2) {
					// For a next page, returned ids start the detail request in append mode. An
					// empty result only shows the no-more-data tip.
					AppLogger.i("dcc","Browse FORUM_BROWSE_NEXTPAGE protocol.topics.="+protocol.topics.size());
					if (protocol.topics != null && protocol.topics.size() > 0) {
						refreshTopicList(protocol.topics, false);
					} else {
						tipNoMoreData(false);
					}
				}
			} else {
				// Failed homepage requests stop the spinner and show the server's own error text.
				cancelInProgress();
				Toast.makeText(engine.getCurActivity(), protocol.errorInfo, Toast.LENGTH_SHORT).show();
			}
		} else if (pack instanceof ForumGetTopicProtocol) {
			ForumGetTopicProtocol protocol = (ForumGetTopicProtocol) pack;
			AppLogger.i("dcc","ForumGetTopicProtocol pro.errorCode="+protocol.errorCode+", pro.errorInfo="+protocol.errorInfo);
			if (protocol.errorCode == 0) {
				// Any successful detail reply re-arms scroll paging, including one with no topics.
				loadMore = true;
				if (protocol.mode == 1) {
					AppLogger.i("dcc","protocol.mode="+protocol.mode+"protocol.topics.="+(protocol.topics == null ? 0 : protocol.topics.size()));
					if (protocol.topics != null && protocol.topics.size() > 0) {
						// replaceData stores the details and reloads the list from local storage
						// before showPage binds it.
						replaceData(protocol.topics, true);
						showPage();
					} else {
						manager.getTopicListForRefresh();
						showPage();
					}
					myHandler.sendEmptyMessageDelayed(0, 500);
				} else if (protocol.mode == 2) {
					AppLogger.i("dcc","GetTopic FORUM_BROWSE_NEXTPAGE protocol.mode="+protocol.mode+"protocol.topics.="+protocol.topics.size());
					if (protocol.topics != null && protocol.topics.size() > 0) {
						// Appended details are stored, the next local page is read, and the footer
						// is refreshed.
						replaceData(protocol.topics, false);
						showNextPage();
					} 
				}
			}
		} else if (pack instanceof ForumPublishCommentProtocol) {
			ForumPublishCommentProtocol protocol = (ForumPublishCommentProtocol) pack;
			AppLogger.i("dcc","ForumPublishCommentProtocol pro.errorCode="+protocol.errorCode+", pro.errorInfo="+protocol.errorInfo);
			if (protocol.errorCode == 0) {
				Toast.makeText(engine.getCurActivity(), "评论成功", Toast.LENGTH_SHORT).show();
				AppLogger.i("dcc", "protocal.commentId" + protocol.commentId);
				// The server-assigned id replaces the draft's placeholder before it is saved
				// locally.
				pubishCommentInfo.setId(protocol.commentId);
				manager.saveCommentDataByCommentId(pubishCommentInfo);				
				TopicInfo info = manager.getTopicList().get(commentTopicPosition);
				// The topic is then expanded and its comments reloaded up to the new comment, so
				// the new comment appears under the topic.
				info.setShowCommentState(2);//评论完毕，让该条状态为显示所有，即全部展开
				manager.getCommentsByCommentId(info, protocol.commentId);
				adapter.notifyDataSetChanged();
			} else {
				pubishCommentInfo = null;
				commentTopicPosition = -1;
				Toast.makeText(engine.getCurActivity(), "评论失败", Toast.LENGTH_SHORT).show();
			}
		} else if (pack instanceof ForumDeleteCommentProtocol) {
			ForumDeleteCommentProtocol protocol = (ForumDeleteCommentProtocol) pack;
			AppLogger.i("dcc","ForumDeleteCommentProtocol pro.errorCode="+protocol.errorCode+", pro.errorInfo="+protocol.errorInfo);
			if (protocol.errorCode == 0) {
				Toast.makeText(engine.getCurActivity(), "删除评论成功", Toast.LENGTH_SHORT).show();
				// The comment is removed from local storage and then from memory at the stored
				// indices, so the list must not be reordered between the request and the reply.
				manager.deleteComment(deleteCommentId);
				manager.getTopicList().get(commentTopicPosition).getCommentsList().remove(commentPosition);
				adapter.notifyDataSetChanged();
			} else {
				// On failure nothing is removed, only the stored id and index are cleared, and no
				// message is shown.
				deleteCommentId = -1;
				commentPosition = -1;
			}
		} else if (pack instanceof ForumDeletePublishProtocol) {
			ForumDeletePublishProtocol protocol = (ForumDeletePublishProtocol) pack;
			AppLogger.i("dcc","ForumDeletePublishProtocol pro.errorCode="+protocol.errorCode+", pro.errorInfo="+protocol.errorInfo);
			if (protocol.errorCode == 0) {
				// The topic is removed from storage and then from memory at commentTopicPosition,
				// which showConfirmDialog stored.
				manager.deleteTopicById(deleteTopicId);
				manager.getTopicList().remove(commentTopicPosition);
				adapter.notifyDataSetChanged();
			} else {
				commentTopicPosition = -1;
				deleteTopicId = -1;
				Toast.makeText(engine.getCurActivity(), "删除话题失败", Toast.LENGTH_SHORT).show();
			}
		} else if (pack instanceof UserInfoGetProtocol) {
			UserInfoGetProtocol protocol = (UserInfoGetProtocol) pack;
			AppLogger.i("dcc","UserInfoGetProtocol pro.errorCode="+protocol.errorCode+", pro.errorInfo="+protocol.errorInfo);
			// A local contact alias wins over the name from the server. The avatar and background
			// URLs always come from the server reply.
			if (protocol.errorCode == 0) {
				// 保存用户详细信息
				Contact contact = MSContact.getContact().getAContact(manager.getSpeakerInfo().getUserId());
				if (contact != null) {
					manager.getSpeakerInfo().setName(contact.getAlias());
				} else {
					manager.getSpeakerInfo().setName(protocol.userName);
				}
				setPortraitName(manager.getSpeakerInfo().getName());
				manager.getSpeakerInfo().setAvatarUrl(protocol.avatarURL);
				manager.getSpeakerInfo().setBackgroundUrl(protocol.homepageBackgroundURL);
				// The speaker info is saved locally, so the offline path in setPersonInfoByContact
				// can read it back.
				manager.getSpeakerInfo().saveGetInfoData();
				// A locally chosen background (isChangeBg 1) takes priority over the downloaded
				// one inside loadPersonalBackgroundImage.
				loadPersonalBackgroundImage();
				loadPersonalAvatar();			
			} 
		}
	}

	/**
	 * 放置刷新时或获取下一页时的数据至数据库
	 * 
	 * @param list
	 */
	private void refreshTopicList(List<ForumHomepageProtocol.Topic> list, boolean isRefresh) {
		// When there are topics to fetch, the detail request goes out and the reply finishes the
		// work. When the response held only deletions, they are applied locally and the list is
		// reloaded or extended straight away.
		AppLogger.i("dcc", "refreshTopicList");
		long[] topicIdArray = getTopicIdArray(list);

		if (topicIdArray != null && topicIdArray.length > 0) {
			getPersonalTopicInfoList(topicIdArray, isRefresh);
		} else {
			manager.synchToDelete();
			if (isRefresh) {
				manager.getTopicListForRefresh();
				showPage();
			} else {
				// Returns how many rows the next local page added; 0 ends paging with the
				// no-more-data tip.
				int cnt = manager.getTopicListNextPage();
				if (cnt == 0) {
					tipNoMoreData(false);
				} else {
					showNextPage();
				}	
			}
		}
	}

	/**
	 * 解析话题列表，记录被删除的话题与评论，返回需要获取详情的话题id
	 * @param list
	 * @return
	 */
	private long[] getTopicIdArray(List<ForumHomepageProtocol.Topic> list) {
		// The three manager lists are cleared first, so they hold only this response's changes
		// when synchToDelete applies them.
		manager.getDeletedTopicIds().clear();
		manager.getAddTopicIds().clear();
		manager.getDeletedCommentIds().clear();

		AppLogger.i("dcc", "list.size()=" + list.size());
		for(int i = 0; i < list.size(); i++) {			
			// oper 2 marks a deleted topic. Any other value counts as new or changed and needs
			// details. Comments of deleted topics are not examined.
			if (list.get(i).oper == 2) {
				manager.getDeletedTopicIds().add(list.get(i).id);
			} else {
				manager.getAddTopicIds().add(list.get(i).id);
				
				// For example, topic A (oper 1) with comment c1 (oper 2), and topic B (oper 2),
				// give added [A], deleted topics [B], deleted comments [c1], and the method
				// returns {A}.
				for(int j = 0; j < list.get(i).comments.size(); j++) {
					ForumHomepageProtocol.Comment comment = list.get(i).comments.get(j);
					if(comment.oper == 2) {
						manager.getDeletedCommentIds().add(comment.id);
					}
				}
			}
		}
		
		AppLogger.i("dcc", "manager.getAddTopicIds().size()=" + manager.getAddTopicIds().size());
		// The array length equals the added count, so an all-deletion response returns an empty
		// array and refreshTopicList takes its local branch.
		long[] topicIdArray = new long[manager.getAddTopicIds().size()];
		for (int i = 0; i < manager.getAddTopicIds().size(); i++) {
			topicIdArray[i] = manager.getAddTopicIds().get(i);		
		}
		return topicIdArray;
	}
	



	/**
	 * 替换本地数据库话题数据
	 * @param topicList
	 */
	private void replaceData(List<ForumGetTopicProtocol.Topic> topicList, boolean isRefresh) {
		// Order matters here: new details are written, recorded deletions are applied, and then
		// the in-memory list is rebuilt, so removed topics never reach the adapter.
		manager.replaceData(topicList);
		manager.synchToDelete();
		// A refresh rebuilds the first page; otherwise one more page is appended from storage.
		if (isRefresh) {
			manager.getTopicListForRefresh();
		} else {
			manager.getTopicListNextPage();
		}
	}



	public void showDeleteCommentUploadWindow(long commentId) {
		deleteCommentId = commentId;
		// The popup is built once. Later calls only show it again if it is hidden.
		if (deletePopupWindow != null) {
			if (!deletePopupWindow.isShowing()) {
				deletePopupWindow.showAtLocation(engine.getCurActivity()
						.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
			}
		} else {
			deletePopupLayout = LayoutInflater.from(engine.getCurActivity())
					.inflate(R.layout.delete_comment_pop_window, null);
			Button delete_btn = (Button) deletePopupLayout
					.findViewById(R.id.delete_btn);
			delete_btn
					.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// Without network the popup stays open, so the user can retry.
							if (checkNetConnected()) {
								deleteComment(deleteCommentId);
								deletePopupWindow.dismiss();
							}
						}
					});
			Button cancleBtn = (Button) deletePopupLayout
					.findViewById(R.id.cancel_btn);
			cancleBtn.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							deletePopupWindow.dismiss();
						}
					});
			deletePopupWindow = new PopupWindow(engine.getCurActivity());
			deletePopupWindow.setFocusable(true);
			// A non-null background lets the focusable popup close on an outside touch or on Back.
			deletePopupWindow.setBackgroundDrawable(new BitmapDrawable());

			deletePopupWindow.setContentView(deletePopupLayout);
			deletePopupWindow.setWidth(LayoutParams.MATCH_PARENT);
			deletePopupWindow.setHeight(LayoutParams.WRAP_CONTENT);
			deletePopupWindow.showAtLocation(engine.getCurActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		}
	}
	
	/**
	 * A popup version of the reply input that builds the same draft as showReplyCommentLayout.
	 * checkPopupWindowToShow uses the inline bar instead.
	 */
	public void showReplyCommentUploadWindow(final int topicPos, final int commentPos) {
		final TopicInfo topic = manager.getTopicList().get(topicPos);
		// For a reply to the topic, the draft has id 0 and an empty reply-to author. For a reply
		// to a comment, it carries that comment's id and author.
		if (commentPos == -1) {
			pubishCommentInfo = new TopicCommentInfo(0, userInfo.getUserId(), userInfo.getUserName(), 0, "", "", new Date());
		} else {
			TopicCommentInfo comment = topic.getCommentsList().get(commentPos);
			pubishCommentInfo = new TopicCommentInfo(comment.getId(), userInfo.getUserId(), userInfo.getUserName(), comment.getAuthor(), comment.getAuthorName(), "", new Date());
		}
		pubishCommentInfo.setTopicId(topic.getId());
		if (replyPopupWindow != null) {
			if (!replyPopupWindow.isShowing()) {
				replyPopupWindow.showAtLocation(engine.getCurActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
			}
		} else {
			replyPopupLayout = LayoutInflater.from(engine.getCurActivity()).inflate(R.layout.reply_comment_pop_window, null);
			input_ed = (MSEditText)replyPopupLayout.findViewById(R.id.input_ed);
			
			Button send_btn = (Button)replyPopupLayout.findViewById(R.id.send_btn);
			send_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Blank input keeps the popup open. Otherwise the content is copied into the
					// draft before publishing, so the saved comment has its text when the server
					// confirms it.
					if (!checkEmpty(input_ed.getText().toString())) {
						pubishCommentInfo.setContent(input_ed.getText().toString());
						publishComment(topic.getForumId(), pubishCommentInfo.getTopicId(), pubishCommentInfo.getId(),input_ed.getText().toString());
						
						replyPopupWindow.dismiss();
					}					
				}
			});				
			replyPopupWindow = new PopupWindow(engine.getCurActivity());
			replyPopupWindow.setFocusable(true);
			replyPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			replyPopupWindow.setContentView(replyPopupLayout);
			replyPopupWindow.setWidth(LayoutParams.MATCH_PARENT);
			replyPopupWindow.setHeight(LayoutParams.WRAP_CONTENT);
			// The popup has its own soft-input mode, so the keyboard resizes around it instead of
			// covering it.
			replyPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			replyPopupWindow.showAtLocation(engine.getCurActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
			openKeyboard();	
		}
	}

	/**
	 * Offers camera capture (request code 100) or a gallery pick (request code 200).
	 * onActivityResult matches on these codes.
	 */
	public void showChangBgPopupWindow() {
		if (changeBgPopupWindow != null) {
			if (!changeBgPopupWindow.isShowing()) {
				changeBgPopupWindow.showAtLocation(engine.getCurActivity()
						.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
			}
		} else {
			changeBgPopupLayout = LayoutInflater.from(engine.getCurActivity())
					.inflate(R.layout.upload_pop_window, null);

			TextView popupTitleTv = (TextView) changeBgPopupLayout.findViewById(R.id.title_tv);
			popupTitleTv.setVisibility(View.VISIBLE);
			popupTitleTv.setText(R.string.popwindow_get_photo_personal_title_txt);

			Button cameraBtn = (Button) changeBgPopupLayout
					.findViewById(R.id.camera_btn);
			cameraBtn.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Both sources need external storage, because the image is passed on by file
					// path.
					if (!Util.checkSDExists()) {
						Toast.makeText(engine.getCurActivity(), getString(R.string.tip_sdcard_cannot_use), Toast.LENGTH_SHORT).show();
						return;
					}
					dismissPopupWindow();
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE); 
					// This call also records photoPath, which onActivityResult hands over once the
					// camera succeeds.
					fileUri = getOutputMediaFileUri(); 
					if (fileUri == null) {
						Toast.makeText(engine.getCurActivity(), getString(R.string.tip_sdcard_cannot_use), Toast.LENGTH_SHORT).show();
						return;
					}
					// EXTRA_OUTPUT makes the camera app write the full image into that file
					// instead of returning a thumbnail.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
					engine.startActivityForResult(intent, 100);
				}
			});

			Button photosBtn = (Button) changeBgPopupLayout
					.findViewById(R.id.photos_btn);
			photosBtn.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (!Util.checkSDExists()) {
						Toast.makeText(engine.getCurActivity(), getString(R.string.tip_sdcard_cannot_use), Toast.LENGTH_SHORT).show();
						return;
					}
					dismissPopupWindow();
					Intent intent = new Intent();  
					intent.setType("image/*");  
					intent.setAction(Intent.ACTION_GET_CONTENT);  
					engine.startActivityForResult(intent, 200); 
				}
			});

			Button cancleBtn = (Button) changeBgPopupLayout
					.findViewById(R.id.cancel_btn);
			cancleBtn.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					changeBgPopupWindow.dismiss();
				}
			});
			changeBgPopupWindow = new PopupWindow(engine.getCurActivity());
			changeBgPopupWindow.setFocusable(true);
			changeBgPopupWindow.setBackgroundDrawable(new BitmapDrawable());

			changeBgPopupWindow.setContentView(changeBgPopupLayout);
			changeBgPopupWindow.setWidth(LayoutParams.MATCH_PARENT);
			changeBgPopupWindow.setHeight(LayoutParams.WRAP_CONTENT);
			changeBgPopupWindow.showAtLocation(engine.getCurActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		}
	}
	
	private Uri getOutputMediaFileUri(){
	      File mediaFile = getOutputMediaFile();
	      return mediaFile == null ? null : Uri.fromFile(mediaFile);
	}
	
	 /**
	  * Builds Pictures/MyCameraApp/IMG_<yyyyMMdd_HHmmss>.jpg under public external storage,
	  * creating the folder if needed. It returns null when the folder cannot be created. Two
	  * captures within the same second map to the same file.
	  */
	 private File getOutputMediaFile(){
   File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
             Environment.DIRECTORY_PICTURES), "MyCameraApp");

   // Create the storage directory if it does not exist
   File mediaFile;
   if (! mediaStorageDir.exists()){
       if (! mediaStorageDir.mkdirs()){
           AppLogger.d("MyCameraApp", "failed to create directory");
           return null;
       }
   }

   // Create a media file name
   String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
   
   mediaFile = new File(mediaStorageDir.getPath() + File.separator +
        "IMG_"+ timeStamp + ".jpg");
   // Saved as a side effect, so the path is known after the camera returns.
   photoPath = mediaFile.getAbsolutePath();
   return mediaFile;
}

	@Override
	public void refresh(boolean init) {
		manager.getSpeakerInfo().getSpeakerInfoFromDB();
		if (manager.getSpeakerInfo().getIsChangeBg() == 1) {
			loadPersonalBackgroundImage();
		}
	}
	private void dismissPopupWindow() {
		if (changeBgPopupWindow != null && changeBgPopupWindow.isShowing()) {
			changeBgPopupWindow.dismiss();
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLogger.i("dcc", "personal onActivityResult requestCode="+requestCode);
		// Closes the chooser popup whatever the outcome.
		dismissPopupWindow();
		if (requestCode == 100 ) { 
			if (resultCode == Activity.RESULT_OK) {
				// The crop state reads the captured file from engine.mPath. A cancelled capture
				// (any result but OK) does nothing.
				engine.mPath = photoPath;
				engine.setState(MS_STATE_FORUM_PERSONAL_BG_CLIB, false);
			}
		}  else if (requestCode == 200) {
			if (resultCode == Activity.RESULT_OK) {
				// A gallery URI is resolved to a file path; when no path can be found, an error
				// dialog is shown instead of opening the crop state.
				Uri uri = data.getData();
				engine.mPath = engine.getUriPath(uri);
				
				
				if (engine.mPath == null) {
					 new AlertDialog.Builder(context).setTitle(R.string.tip)
			         .setMessage(R.string.pic_error)
			         .setPositiveButton(R.string.confirm,  null).show();
				} 
				else {
					engine.setState(MS_STATE_FORUM_PERSONAL_BG_CLIB, false);
				}
			}
		}
		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The copy menu appears only when it was armed and the long press was not caused by a
		// drag; otherwise the drag flag is cleared.
		if (isShowContextMenu && !isNotifyMoved) {
			menu.setHeaderTitle(getString(R.string.copy_text));	
			menu.add(0, 1, 0, getString(R.string.copy));
			isShowContextMenu = false;
		} else {
			isNotifyMoved = false;
		}
	}
	

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every menu item copies copyCommentContent, since the menu has only the copy entry.
		ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
		clipboard.setText(copyCommentContent);	
		
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void showInProgress(int text_id, boolean bIndeterminate, boolean bCancelable) {
		String text = getString(text_id);
		showInProgress(text, bIndeterminate, bCancelable);
	}

	public Dialog showConfirmDialog(int topicPos) {
		// The topic index and id are stored before the dialog shows. The delete reply reads both
		// fields.
		commentTopicPosition = topicPos;
		deleteTopicId = manager.getTopicList().get(topicPos).getId();
		String content;
		// Topics that have comments get a warning that the comments will be deleted too.
		if (manager.getTopicList().get(topicPos).getCommentsList().size() > 0) {
			content = getString(R.string.confirm_delete_topic_comment);
		} else {
			content = getString(R.string.confirm_delete_topic);
		}
		return new AlertDialog.Builder(engine.getCurActivity())
		.setTitle(getString(R.string.tip))
		.setMessage(content)
		.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirm without network leaves the dialog open.
						if (checkNetConnected()) {
							deleteTopic(deleteTopicId);
							dialog.dismiss();
						}
					}
				}).setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	@Override
	public void onRefresh() {
		// A pull-to-refresh always reloads from the first page.
		getPersonalTopicList(true);
	}
	
	/**
	 * 从用户的选择sd卡中取一张图片做背景
	 * @param speakInfo
	 */
	private void loadBgFromSd(SpeakerInfo speakInfo) {
		AppLogger.i("dcc", "loadBgFromSd path="+speakInfo.getBackgroundPath());
		// The picture is read from external storage only while it is mounted. A file that is
		// missing or cannot be decoded falls back to the default background.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Bitmap bitmap = BitmapFactory.decodeFile(speakInfo.getBackgroundPath());
			if (bitmap != null) {
				listView.getHeaderBackgroundView().setImageBitmap(bitmap);
			} else {
				setDefaultBG();
			}		
		} else {
			setDefaultBG();
		}
	}
	
	/*
	 * 设置默认的背景图片
	 */
	private void setDefaultBG(){
		listView.getHeaderBackgroundView().setImageDrawable(getResources().getDrawable(R.drawable.forum_homepage_default_bg));
	}
	
	private void getPersonalInfo() {
		// 当前无网络
		AppLogger.i("dcc", "getPersonalInfo()");
		// Offline, name, avatar and background come from the local database and contacts. Online,
		// a user-info request for the page's user is sent, and handleMessage fills the header from
		// its reply.
		if (!checkNetConnected(false)) {
			setPersonInfoByContact();
		} else {
			UserInfoGetProtocol protocol = new UserInfoGetProtocol();
			protocol.userID = manager.getSpeakerInfo().getUserId();
			protocol.command = CMD.USER_REQ_INFO_GET;
			byte[] data = protocol.clientPack();
			if (data != null) {
				engine.sendPack(new MSPackage(1, 0, data));
			}
		}
	}
	
	private void loadPersonalAvatar() {
		SpeakerInfo speakInfo = manager.getSpeakerInfo();
		// A null or empty URL leaves the current portrait image untouched.
		if (speakInfo.getAvatarUrl() != null && !"".equals(speakInfo.getAvatarUrl())) {
			ImageFetcherLabour fetcher = new ImageFetcherLabour(
					engine.getCurActivity());
			fetcher.loadImage(speakInfo.getAvatarUrl(), listView.getPortraitImageView(), R.drawable.avatar_default_mid);
		}
	}
	
	/**
	 * 加载个人中心背景图片
	 */
	private void loadPersonalBackgroundImage() {
		SpeakerInfo speakInfo = manager.getSpeakerInfo();
		// A locally chosen picture takes priority. Next comes the server URL, and then the default
		// drawable.
		if (speakInfo.getIsChangeBg() == 1) {
			loadBgFromSd(speakInfo);
		} else {
			if (speakInfo.getBackgroundUrl() != null && !"".equals(speakInfo.getBackgroundUrl())) {
				ImageFetcherLabour fetcher = new ImageFetcherLabour(engine.getCurActivity());
				fetcher.loadImage(speakInfo.getBackgroundUrl(), listView.getHeaderBackgroundView(), R.drawable.forum_homepage_default_bg);
			} else {
				setDefaultBG();
			}
		}
	}
	
	@Override
	public void onBack() {
		doBack();
	}
	
	public void doBack() {
		// Back first closes an open reply bar and stays on the page. Only a second Back leaves.
		if (reply_comment_pop_window_layout.getVisibility() == View.VISIBLE) {
			reply_comment_pop_window_layout.setVisibility(View.GONE);
		} else {
			if (fromPageType == 1) {
				engine.setState(MS_STATE_MYSELF);
			} else if (fromPageType == 2) {
				engine.backToLastState(MS_STATE_CONTACT_DETAIL);
			} else {
				// Restores the most recent back-stack entry into the singleton and removes it, so
				// the topic-list state or an earlier nested home page sees the previous target.
				// With an empty stack the singleton is left as it is.
				int size = paramManager.getPersonalParamsList().size();
				if (size > 0) {
					PersonalParamInfo paramInfo = paramManager.getPersonalParamsList().get(size - 1);
					
					// 加载所有用户信息
					PersonalParamManager paramManager = PersonalParamManager.getInstance();
					paramManager.setUserId(paramInfo.getUserId());
					paramManager.setUserName(paramInfo.getUserName());
					paramManager.setAvatarUrl(paramInfo.getAvatarUrl());
					paramManager.setFromPageType(paramInfo.getFromPageType());
					paramManager.getPersonalParamsList().remove(paramInfo);
				} 
				engine.backToLastState(MS_STATE_FORUM_TOPIC_LIST);
			}
		}
	}
	
	/**
	 * Called by the list when a touch turns into a move. The flag stops the long press that
	 * follows from opening the copy dialog or menu.
	 */
	@Override
	public void notifyMoved() {
		isNotifyMoved = true;
	}	

	//显示个人信息，用来判断是否需要从本地加载数据
	private void setPersonInfoByContact() {
		// Offline path. A matching contact supplies the alias and avatar. Without one, the name
		// and avatar saved by the last user-info reply are used, and the background is loaded only
		// if a URL was stored.
		manager.getSpeakerInfo().getSpeakerInfoFromDB();
		Contact contact = MSContact.getContact().getAContact(manager.getSpeakerInfo().getUserId());
		if (contact != null) {
			manager.getSpeakerInfo().setName(contact.getAlias());
			setPortraitName(manager.getSpeakerInfo().getName());
			ImageFetcherLabour fetcher = new ImageFetcherLabour(
					engine.getCurActivity());
			fetcher.loadImage(manager.getSpeakerInfo().getBackgroundUrl(), listView.getHeaderBackgroundView(), R.drawable.forum_homepage_default_bg);
			
			ImageFetcherLabour fetcherAvatar = new ImageFetcherLabour(
					engine.getCurActivity());
			fetcherAvatar.loadImage(Util.getParsedAvatarUrl(true, contact.getAvatarAdressURL()), listView.getPortraitImageView(), R.drawable.avatar_default_mid);
		} else {
			setPortraitName(manager.getSpeakerInfo().getName());
			loadPersonalAvatar();
			if (manager.getSpeakerInfo().getBackgroundUrl() != null &&
					!"".equals(manager.getSpeakerInfo().getBackgroundUrl())) {
				ImageFetcherLabour fetcher = new ImageFetcherLabour(
						engine.getCurActivity());
				fetcher.loadImage(manager.getSpeakerInfo().getBackgroundUrl(), listView.getHeaderBackgroundView(), R.drawable.forum_homepage_default_bg);
			} 
		}
	}
	@Override
	public void onPause() {
		// Saves the pending camera path under "path" in the "data" preferences whenever one has
		// been created.
		if (photoPath != null) {
			SharedPreferences.Editor ed = prefs.edit();
			ed.putString("path", photoPath);
			ed.commit();
		}
		
		super.onPause();
	}
	
	/**
	 * Inline reply bar used by checkPopupWindowToShow. The listeners are set again on every call,
	 * so Send always publishes to the topic passed in this time.
	 */
	public void showReplyCommentLayout(final int topicPos, final int commentPos) {
		AppLogger.i("dcc","showReplyCommentLayout");
		final TopicInfo topic = manager.getTopicList().get(topicPos);
		// The draft is built as in the popup version: id 0 replies to the topic, and a comment
		// position replies to that comment and its author.
		if (commentPos == -1) {
			pubishCommentInfo = new TopicCommentInfo(0, userInfo.getUserId(), userInfo.getUserName(), 0, "", "", new Date());
		} else {
			TopicCommentInfo comment = topic.getCommentsList().get(commentPos);
			pubishCommentInfo = new TopicCommentInfo(comment.getId(), userInfo.getUserId(), userInfo.getUserName(), comment.getAuthor(), comment.getAuthorName(), "", new Date());
		}
		pubishCommentInfo.setTopicId(topic.getId());
		
		input_ed = (MSEditText)reply_comment_pop_window_layout.findViewById(R.id.input_ed);
		
		// Paste appends the clipboard text to the input instead of replacing it, and only when the
		// clipboard has text.
		MSEditText.onEditTextPasteListener listener  = new MSEditText.onEditTextPasteListener() {				
			@Override
			public void onPaste() {
				if (hasClipboardData()) {
					String content = getClipboard();
					input_ed.setText(input_ed.getText().append(content));
				}
			}
		};						 
		input_ed.setListener(listener);
		
		Button send_btn = (Button)reply_comment_pop_window_layout.findViewById(R.id.send_btn);
		send_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Blank text or no network keeps the bar open. On success the input is cleared,
				// the keyboard hides and the bar closes, and handleMessage finishes once the
				// publish reply arrives.
				if (!checkEmpty(input_ed.getText().toString())) {
					//check net connect
					if (checkNetConnected()) {
						pubishCommentInfo.setContent(input_ed.getText().toString());
						publishComment(topic.getForumId(), pubishCommentInfo.getTopicId(), pubishCommentInfo.getId(),input_ed.getText().toString());
						input_ed.setText("");
						//close keyboard
						hiddenKeyboard();
						reply_comment_pop_window_layout.setVisibility(View.GONE);
					}
				}					
			}
		});				
		
		// Opening the keyboard shrinks the layout, and the layout listener in controlEmojiLayout
		// then scrolls the tapped row above the bar.
		input_ed.requestFocus();
		if (reply_comment_pop_window_layout.getVisibility() != View.VISIBLE) {
			reply_comment_pop_window_layout.setVisibility(View.VISIBLE);
		}
		openKeyboard();
	}

	/**
	 * Resets the footer to "more" so the user can tap again. The toast tells a missing network
	 * (true) apart from the end of the data (false).
	 */
	private void tipNoMoreData(boolean tipNoNetConn ) {
		if (tipNoNetConn) {
			Toast.makeText(engine.getCurActivity(), getString(R.string.forum_get_next_page_net_disconn_tip), Toast.LENGTH_SHORT).show();	
		} else {
			Toast.makeText(engine.getCurActivity(), getString(R.string.tip_no_more_data), Toast.LENGTH_SHORT).show();
		}	
		listFooter.setMoreTextContent(getString(R.string.more));
		listFooter.setProgressBarVisible(View.GONE);
		listFooter.setSelfVisible(View.VISIBLE);
		listView.setFooterDividersEnabled(true);
	}
	
	public boolean hasClipboardData() {
		ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
		return clipboard.hasText();
	}
	
	public String getClipboard() {
		ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
		return clipboard.getText().toString();
	}
	
	/**
	 * Only one copy dialog at a time. Back cannot cancel it, but a touch outside closes it.
	 */
	public void showCopyDialog () {
		if (copyDialog == null || !copyDialog.isShowing()) {
			copyDialog = new AlertDialog.Builder(getActivity())
			.setTitle(getString(R.string.copy_text))
			.setItems(new String[]{getString(R.string.copy)}, new DialogInterface.OnClickListener() {		
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 复制一个个人评论
					ClipboardManager clipboard = (ClipboardManager) engine.getCurActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
					clipboard.setText(copyCommentContent);	
				}
			}).setCancelable(false).show();
			copyDialog.setCanceledOnTouchOutside(true);
		}	
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		//判断是否滚动到了底部
		int size = manager.getTopicList().size();
		// Paging starts when the last row is visible, the list is being scrolled, and the count is
		// a full multiple of 10. For example, 30 topics at the bottom triggers a load, while 27
		// does not.
		if(firstVisibleItem + visibleItemCount == totalItemCount && scrollState != 0 
				&& size > 0 && (size % 10 == 0)) {// 当数量以10的倍数方式增加时，表示可以加载更多数据
			// loadMore is cleared at once, so further onScroll calls while the request is pending
			// are ignored.
			if(loadMore) {
				AppLogger.i("dcc","******************loading more. time="+new Date());
				loadMore = false;
				// Without network the next page comes from local storage. Otherwise the footer
				// shows loading and the server is asked for topics after the last one held.
				if (!checkNetConnected(false)) {
					int cnt = manager.getTopicListNextPage();
					if (cnt == 0) {
						tipNoMoreData(true);
					} else {
						showNextPage();
					}	
				} else {
					if (manager.getTopicList().size() <= 0) {
						Toast.makeText(engine.getCurActivity(),getString(R.string.forum_get_next_page_data_empty_tip),Toast.LENGTH_SHORT).show();
						listFooter.setMoreTextContent(getString(R.string.more));
						listFooter.setProgressBarVisible(View.GONE);
						listFooter.setSelfVisible(View.VISIBLE);
						listView.setFooterDividersEnabled(true);						
					} else {
						listFooter.setMoreTextContent(getString(R.string.text_loading));
						listFooter.setProgressBarVisible(View.VISIBLE);
						refreshPersonalTopicIds(false);
					}
				}
			} 
		} 
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
	}
	private void setPortraitName(String name) {
		// On the viewer's own page the header shows a fixed label instead of the user's name.
		if (manager.getSpeakerInfo().getUserId() == userInfo.getUserId()) {
			listView.setPortraitText("我");
		} else {
			listView.setPortraitText(name);
		}
	}

	@SuppressLint("NewApi")
	private void controlEmojiLayout() {
		// Watches the list's bottom edge to track the keyboard. When the list grows, the keyboard
		// has closed and the reply bar hides. When it shrinks after a comment tap, the bar shows
		// and the list scrolls once.
		listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right,int bottom, int oldLeft, int oldTop, int oldRight,int oldBottom) {
				if(bottom > oldBottom){						
					reply_comment_pop_window_layout.setVisibility(View.GONE);
				} else if(bottom < oldBottom){
					if (isCommonIconClick) {
						isCommonIconClick = false;
						reply_comment_pop_window_layout.setVisibility(View.VISIBLE);
						//取键盘高度
						keyboardHeight = oldBottom - bottom;
						
						// The row bottom is moved to the top of the reply bar. For example, screen
						// 1920, keyboard 800, bar 120 and row bottom 1500 give 1500 − 1000 = 500,
						// so the list scrolls 500 px. A row bottom of 900 gives −100 and scrolls
						// the list by −100 px instead.
						int scrollOffset = adjustListItemPosY - (screenHeight - keyboardHeight - reply_comment_pop_window_layout.getHeight());
						listView.smoothScrollBy(scrollOffset, 100);// 滚动列表，使被评论的条目显示在输入框上方
					}
				}
			}
		});
	}
}
