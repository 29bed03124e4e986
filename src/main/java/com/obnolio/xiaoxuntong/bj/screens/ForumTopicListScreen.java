/*
 * Shows one class forum's topic list with pull-to-refresh, paging and inline commenting. Loading
 * takes two server round trips: a browse request returns topic ids flagged as added or deleted,
 * then a get-topic request fetches the content of the kept ids. handleMessage applies each reply
 * to the shared TopicListManager store, and the adapter repaints from it. Fields such as
 * commentTopicPosition, commentPosition, deleteCommentId, deleteTopicId and pubishCommentInfo
 * carry the target of a click until the server's reply arrives. A 20-second timer, keyed by
 * timerSequence, restores the refresh and footer UI when no reply comes back.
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
import android.content.SharedPreferences.Editor;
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
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.ForumBrowseProtocol;
import com.obnolio.microschool.protocol.ForumDeleteCommentProtocol;
import com.obnolio.microschool.protocol.ForumDeletePublishProtocol;
import com.obnolio.microschool.protocol.ForumGetTopicProtocol;
import com.obnolio.microschool.protocol.ForumPublishCommentProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.UserInfo;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.forum.BrowserImageManager;
import com.obnolio.xiaoxuntong.bj.forum.ForumInfo;
import com.obnolio.xiaoxuntong.bj.forum.ForumListManager;
import com.obnolio.xiaoxuntong.bj.forum.NoticeCommentInfo;
import com.obnolio.xiaoxuntong.bj.forum.NoticeCommentManager;
import com.obnolio.xiaoxuntong.bj.forum.NoticeParamManager;
import com.obnolio.xiaoxuntong.bj.forum.NoticeTopicManager;
import com.obnolio.xiaoxuntong.bj.forum.PersonalParamManager;
import com.obnolio.xiaoxuntong.bj.forum.TopicCommentInfo;
import com.obnolio.xiaoxuntong.bj.forum.TopicContentParam;
import com.obnolio.xiaoxuntong.bj.forum.TopicInfo;
import com.obnolio.xiaoxuntong.bj.forum.TopicListManager;
import com.obnolio.xiaoxuntong.bj.forum.UploadImageManager;
import com.obnolio.xiaoxuntong.bj.forum.adapter.ForumTopicListAdapter;
import com.obnolio.xiaoxuntong.bj.forum.adapter.ForumTopicListAdapter.CommentLongClickListener;
import com.obnolio.xiaoxuntong.bj.forum.adapter.ForumTopicListAdapter.ContentClickListener;
import com.obnolio.xiaoxuntong.bj.forum.adapter.ForumTopicListAdapter.GoPersonalPageListener;
import com.obnolio.xiaoxuntong.bj.forum.adapter.ForumTopicListAdapter.ShareClickListener;
import com.obnolio.xiaoxuntong.bj.forum.adapter.ForumTopicListAdapter.ShowDeleteDialogListener;
import com.obnolio.xiaoxuntong.bj.forum.adapter.ForumTopicListAdapter.ShowImageBrowserScreenListener;
import com.obnolio.xiaoxuntong.bj.forum.adapter.ForumTopicListAdapter.ShowPopupWindowListener;
import com.obnolio.xiaoxuntong.bj.message.WebContentParam;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.util.imagecache.ImageFetcherLabour;
import com.obnolio.xiaoxuntong.bj.widget.MSEditText;
import com.obnolio.xiaoxuntong.bj.widget.PullToRefreshListView;
import com.obnolio.xiaoxuntong.bj.widget.PullToRefreshListView.ForumOnScrollListener;
import com.obnolio.xiaoxuntong.bj.widget.PullToRefreshListView.NotifyMovedListener;
import com.obnolio.xiaoxuntong.bj.widget.PullToRefreshListView.OnRefreshListener;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;
import com.obnolio.xiaoxuntong.bj.widget.TopicListFooterView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The list view calls back into this screen for pull-to-refresh (onRefresh), for finger movement
 * during a press (notifyMoved) and for scrolling (onScroll, onScrollStateChanged).
 */
public class ForumTopicListScreen extends ScreenBase implements OnClickListener, OnRefreshListener, NotifyMovedListener, ForumOnScrollListener {

	private PullToRefreshListView listView = null;
	private ForumTopicListAdapter adapter = null;
	/**
	 * Inflated once in showPage and added as a footer only when the list has none. Its "more"
	 * state is driven by formatFooter and tipNoMoreData.
	 */
	private TopicListFooterView listFooter = null ;

	/**
	 * Singleton store of the current forum's topics. It is fetched again in showNoticeComment, so
	 * every read here sees the same instance.
	 */
	private TopicListManager manager = null;
	/**
	 * Each of the three popups is built on first use and reused afterwards. Later calls only show
	 * it again when it is not already showing.
	 */
	private PopupWindow deletePopupWindow = null;
	private View deletePopupLayout = null;

	private PopupWindow replyPopupWindow = null;
	private View replyPopupLayout = null;

	private PopupWindow changeBgPopupWindow = null;
	private View changeBgPopupLayout = null;

	private Uri fileUri;
	/**
	 * Absolute path of the camera output file, set in getOutputMediaFileUri. onActivityResult
	 * reads it for request 100, and onPause persists it under "path".
	 */
	private String photoPath = null;
	private UserInfo userInfo = null;

	private MSEditText input_ed = null;
	private Button delete_btn = null;
	/**
	 * Comment being written. A successful publish reply gives it the server's id, then saves it to
	 * the store.
	 */
	private TopicCommentInfo pubishCommentInfo = null;

	/**
	 * Index into the manager's topic list of the topic targeted by the last reply or delete
	 * action; -1 when cleared. The delete and publish reply handlers index the in-memory list with
	 * it, so the list must not be reordered while a request is pending.
	 */
	private int commentTopicPosition = -1;
	/**
	 * Index of the tapped comment within its topic. The delete-comment reply uses it to remove
	 * that entry from memory.
	 */
	private int commentPosition = -1;
	private long deleteCommentId = -1;
	private long deleteTopicId = -1;
	private boolean isShowContextMenu = false;
	/**
	 * Set by notifyMoved when the finger moved during a press. It suppresses exactly one copy
	 * dialog or context menu and is then cleared.
	 */
	private boolean isNotifyMoved = false;
	private String copyCommentContent;
	// 1 refresh, 2 next page, 3 refresh done, 4 next page done, 5 request failed
	private int requestStatus = 0 ;
	/**
	 * Arms automatic paging in onScroll. It is cleared when a page request fires and re-armed by a
	 * get-topic reply or showNextPage, so one scroll to the bottom sends one request.
	 */
	private boolean loadMore = true;
	/**
	 * Last value from onScrollStateChanged. 0 is the idle state, so automatic paging fires only
	 * while the list is actually scrolling.
	 */
	private int scrollState = 0;

	private TextView empty_description_tv ;
	private LinearLayout empty_ll ;

	private TextView mNotifyCommentNum ;
	private ImageView unReadTopic_iv ;

	/**
	 * Screen-space bottom of the row the user tapped. The layout listener scrolls so this edge
	 * lands just above the reply bar.
	 */
	private int adjustListItemPosY = 0;

	/**
	 * Inline reply bar that is part of this screen's layout. It is separate from the popup-based
	 * replyPopupWindow.
	 */
	private View reply_comment_pop_window_layout;
	private int keyboardHeight = 0;
	/**
	 * One-shot flag from setAdjustListItemPosY. Only the next keyboard-driven shrink of the list
	 * shows the reply bar and scrolls.
	 */
	private boolean isCommonIconClick = false;
	/**
	 * Placeholder until onCreateView reads the real display height in pixels.
	 */
	private int screenHeight = 480;

	private Dialog copyDialog;
	private SharedPreferences prefs;

	/**
	 * Messages: 0 ends the pull-to-refresh animation, 1 hides the footer, 2 loads the header
	 * background and starts a full refresh. Posting 2 from onCreateView defers the first request
	 * until the view has been returned.
	 */
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler(){
		public void handleMessage(Message msg) {
			AppLogger.i("dcc", "handleMessage msg.what=" + msg.what);
			if(msg.what == 0) {
				listView.onRefreshComplete();
			}else if(msg.what == 1) {
				listFooter.setSelfVisible(View.GONE);
				listView.setFooterDividersEnabled(false);
			} else if (msg.what == 2){
				loadForumBackgroundImage();
				getTopicList(true);
			}
		}
	};
	
	/**
	 * Request timeout. Each message carries the timerSequence that was current when it was posted.
	 * If a newer timer was started since (e.g. timers at T1 then T2), T1's message fails the
	 * equality check and is ignored.
	 */
	private Handler requestDataHandler = new Handler(){
		public void handleMessage(Message msg) {
			try {
				// msg.obj holds the boxed long from startTimer. It is turned into a string and
				// parsed back for the comparison.
				if(timerSequence == Long.parseLong(msg.obj + "")) {
					// Still waiting on a refresh: stop the spinner shortly and report the timeout.
					if(requestStatus == 1) {
						myHandler.sendEmptyMessageDelayed(0,100);
						Toast.makeText(engine.getCurActivity(), getString(R.string.connect_time_out),Toast.LENGTH_SHORT).show();
					}
					// Still waiting on a next page: put the footer back into its tappable "more"
					// state.
					if(requestStatus == 2) {
						listFooter.setMoreTextContent(ForumTopicListScreen.this.getString(R.string.more));
						listFooter.setProgressBarVisible(View.GONE);
						listFooter.setSelfVisible(View.VISIBLE);
						listView.setFooterDividersEnabled(true);
						Toast.makeText(engine.getCurActivity(), getString(R.string.connect_time_out),Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Time in milliseconds at the latest startTimer call. It identifies which timeout message is
	 * current.
	 */
	private long timerSequence;
	private Context context;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLogger.i("dcc", "ForumTopicListScreen onCreateView()");
		if(engine.getCurActivity() != null) {
			// ADJUST_RESIZE makes the list's bottom edge move when the keyboard opens or closes.
			// controlEmojiLayout detects the keyboard from exactly that change.
			engine.getCurActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); 
		}
		View v = inflater.inflate(R.layout.forum_topic_list, container, false);
		context = v.getContext();
		manager = TopicListManager.getInstance();

		userInfo = UserManager.getInstance().getUserInfo();

		screenHeight = context.getResources().getDisplayMetrics().heightPixels;
		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(manager.getForumName());
		// The right title button opens the topic publishing screen after clearing any leftover
		// draft text in UploadImageManager.
		topbar.getRightBtn().setBackgroundResource(R.drawable.title_btn_publish);
		topbar.getRightBtn().setVisibility(View.VISIBLE);
		topbar.getLeftBtn().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				doBack();
			}
		});

		topbar.getRightBtn().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AppLogger.i("dcc", "publish btn clicked.");
				UploadImageManager.getInstance().setContent("");
				engine.setState(MS_STATE_FORUM_PUBLISH_TOPIC);
			}
		});

		mNotifyCommentNum = (TextView)topbar.findViewById(R.id.mNotifyCommentNum);
		unReadTopic_iv = (ImageView)topbar.findViewById(R.id.unReadTopic_iv);

		listView = (PullToRefreshListView)v.findViewById(R.id.pull_listview);
		// setting forum bg 
		listView.getHeaderBackgroundView().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(TopicListManager.getInstance().isManagerRole()) {
					showChangBgPopupWindow();
				}else {
					Toast.makeText(ForumTopicListScreen.this.engine.getCurActivity(),getString(R.string.forum_change_bg_tip), Toast.LENGTH_SHORT).show();
				}
			}
		});
		listView.setMovedListener(this);
		empty_ll = (LinearLayout) v.findViewById(R.id.empty_ll );
		empty_description_tv = (TextView) empty_ll.findViewById(R.id.empty_description_tv);

		// The default background is shown right away. loadForumBackgroundImage, run from message
		// 2, replaces it later.
		setDefaultForumBG();
		// No adapter until the first reply or offline load reaches showPage.
		listView.setAdapter(null);
		listView.setForumOnScrollListener(this);
		// isShowRefresh is a one-shot flag. It picks the first-load progress text and is then
		// cleared, so later entries show the plain refreshing text.
		if(manager.isShowRefresh()) {
			showInProgress(R.string.class_forumlist_loading,true,true);
			manager.setShowRefresh(false);
		}else {
			showInProgress(R.string.refreshing_tip,true,true);
		}
		
		myHandler.sendEmptyMessage(2);

		reply_comment_pop_window_layout = v.findViewById(R.id.reply_comment_pop_window_layout);
		// addOnLayoutChangeListener exists only from API level 11. Below that the reply bar never
		// reacts to the keyboard.
		if(android.os.Build.VERSION.SDK_INT >= 11) {
			controlEmojiLayout();
		}
		
		prefs = v.getContext().getSharedPreferences("data", Context.MODE_PRIVATE); 

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		AppLogger.i("dcc", "TopicList onResume adapter" + listView.getAdapter());
		showNoticeComment();
		showUnReadNotice();
	}

	/**
	 * Paints the manager's current list. It dismisses the progress indicator, creates the adapter
	 * once, and registers all row callbacks again on each call. It also adds and formats the
	 * footer, toggles the empty view, and marks the forum as read. Every successful load path and
	 * every offline load path ends here.
	 */
	private void showPage() {
		AppLogger.i("dcc", "showPage() TopicListManager.getInstance().getTopicList()="+TopicListManager.getInstance().getTopicList().size());
		cancelInProgress();
		
		if(adapter == null) {
			adapter = new ForumTopicListAdapter(engine.getCurActivity(),TopicListManager.getInstance().getTopicList());
		}
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		adapter.setShowPopupWindowListener(new ShowPopupWindowListener() {

			@Override
			public void showPopupWindow(View v,int topicPos, int commentPos) {
				checkPopupWindowToShow(v,topicPos, commentPos);
			}

		});
		adapter.setShowDeleteDialogListener(new ShowDeleteDialogListener() {

			@Override
			public void showDialog(int topicPos) {
				showConfirmDialog(topicPos);
			}

		});

		adapter.setShowImageBrowserScreenListener(new ShowImageBrowserScreenListener() {

			@Override
			public void showImageBrowserScreen(int topicPos, int imagePos) {
				// The image browser screen receives the topic's whole image list plus the tapped
				// index, then takes over.
				BrowserImageManager.getInstance().setImageList(((TopicInfo)manager.getTopicList().get(topicPos)).getImagesList());
				BrowserImageManager.getInstance().setImageIndex(imagePos);
				engine.setState(MS_STATE_FORUM_BROWSER_IMAGES);
			}

		});
		
		adapter.setGoPersonalPageListener(new GoPersonalPageListener() {
			
			@Override
			public void goPersonalPage(long authorId ,String authorName,String avatarUrl) {
				AppLogger.i("dcc", "authorId=" + authorId);
				PersonalParamManager paramManager = PersonalParamManager.getInstance();
				paramManager.setUserId(authorId);
				paramManager.setUserName(authorName);
				paramManager.setAvatarUrl(avatarUrl);
				paramManager.setFromPageType(0);
				engine.setState(MS_STATE_FORUM_PERSONAL_PAGE);
			}
			
		});
		
		adapter.setCommentLongClickListener(new CommentLongClickListener() {
			
			@SuppressLint("NewApi")
			@Override
			public void showCopyContextMenu(int topicPos, int commentPos, View convertView) {
				AppLogger.i("dcc", "topicPos=" + topicPos + ", commentPos=" + commentPos);
				// Both indexes are non-negative only when a comment row, rather than a topic body,
				// was long-pressed.
				if(topicPos >= 0 && commentPos >= 0) {
					// A press that moved the list counts as a scroll, not a long press. The flag
					// is consumed and no dialog is shown.
					if(isNotifyMoved) {
						isNotifyMoved = false;
					}else {
						showCopyDialog();
						// Set after the dialog is built. The dialog's copy action reads the field
						// only when clicked, so it still gets this text.
						copyCommentContent = manager.getTopicList().get(topicPos).getCommentsList().get(commentPos).getContent();
					}
				}
			}
		});
		
		adapter.setContentClickListener(new ContentClickListener() {
			
			@Override
			public void showContentPage(String content) {
				TopicContentParam.getInstance().setContent(content);
				engine.setState(MS_STATE_FORUM_TOPIC_CONTENT);
			}
		});
		
		
		adapter.setShareClickListener(new ShareClickListener() {

			public void showWebDetailPage(String title,String detailUrl) {
				WebContentParam param = new WebContentParam();
				param.url = detailUrl;
				param.pageTitle = title;
				param.encryptParam = true;
				param.stackFlag = true;
				engine.setWebContentParam(param);
				engine.setState(MS_STATE_WEB_DETAIL_STACK);
			}
		});

		listView.setOnRefreshListener(this);
		if(listFooter == null) {
			// Inflated without a parent. addFooterView below gives it one.
			listFooter = (TopicListFooterView)engine.getCurActivity().getLayoutInflater().inflate(R.layout.forum_pull_listview_footer, null);
		}
		// Adding only when no footer exists keeps repeated showPage calls from stacking duplicate
		// footers.
		if(listView.getFooterViewsCount()<=0){
			listView.addFooterView(listFooter);
		}
		
		// Tapping the footer loads the next page. Online, it arms the timeout and asks the server
		// for ids in next-page mode. Offline, it takes the next page from the local store, where a
		// count of 0 means nothing older is stored.
		listFooter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				listFooter.setMoreTextContent(getString(R.string.text_loading));
				listFooter.setProgressBarVisible(View.VISIBLE);
				if(checkNetConnected(false)) {
					startTimer();
					refreshTopicIds(false); //load more
				}else {
					int cnt = manager.getTopicListNextPage();
					requestStatus = 4;
					if(cnt == 0){
						tipNoMoreData(true);
					}else {
						showNextPage();
					}
				}
			}
		});
		formatFooter();

		// The empty view text says whether the list is empty because there is no network or
		// because the forum has no topics.
		if(manager.getTopicList().size() <= 0) {
			empty_ll.setVisibility(View.VISIBLE);
			if(!checkNetConnected(false)) empty_description_tv.setText(R.string.net_conn_failed_forum_tip);
			else empty_description_tv.setText(R.string.empty_forum_topic_tip);
		}else {
			empty_ll.setVisibility(View.GONE);
		}
		// Marks this forum's topics as read so the unread dot in other screens clears.
		NoticeTopicManager.getInstance().updateReadState(manager.getForumId());
	}

	/**
	 * Used after a page was appended. It re-arms automatic paging and re-adds the footer if it is
	 * missing, and formatFooter decides whether the list may hold more.
	 */
	private void showNextPage() {
		loadMore = true;
		adapter.notifyDataSetChanged();
		if(listView.getFooterViewsCount()<=0){
			listView.addFooterView(listFooter);
		}
		formatFooter();
	}

	/**
	 * With a network this starts the two-step server load. Without one it shows the locally stored
	 * first page and ends the refresh animation after 500 ms.
	 */
	private void getTopicList(boolean isRefresh) {
		if(Util.isOpenNetwork(engine.getCurActivity())) {
			refreshTopicIds(isRefresh);
		}else {
			manager.getTopicListForRefresh();
			Toast.makeText(engine.getCurActivity(),getString(R.string.forum_refresh_page_net_disconn_tip), Toast.LENGTH_SHORT).show();
			showPage();
			myHandler.sendEmptyMessageDelayed(0,500);
		}
	}

	/**
	 * Routes a tap on a topic's comment icon or on a comment. commentPos -1 means a reply to the
	 * topic itself. A comment written by the current user offers deletion. Anyone else's comment
	 * opens a reply addressed to that comment. Either way, the topic index is recorded for the
	 * reply handler.
	 */
	private void checkPopupWindowToShow(View v,int topicPos, int commentPos) {
		TopicInfo topic = (TopicInfo) manager.getTopicList().get(topicPos);
		commentTopicPosition = topicPos;
		if(commentPos == -1) {
			//show content reply comment
			View view = getListItemViewWhenCommentIconClick(v);
			setAdjustListItemPosY(view);
			
			showReplyCommentLayout(topicPos,-1);
		}else {
			TopicCommentInfo comment = (TopicCommentInfo) topic.getCommentsList().get(commentPos);
			commentPosition = commentPos;
			if(comment.getAuthor() == userInfo.getUserId()) {
				AppLogger.i("dcc", "checkPopupWindowToShow comment.getId()=" + comment.getId());
				showDeleteCommentUploadWindow(comment.getId());
			}else {
				setAdjustListItemPosY(v);
				showReplyCommentLayout(topicPos,commentPos);
			}
		}
	}
	
	/**
	 * Finds the visible child for the row that contains v. getPositionForView gives an adapter
	 * position and getChildAt takes an index among visible children, so the first visible position
	 * is subtracted, e.g. position 12 with first visible 10 gives child 2.
	 */
	private View getListItemViewWhenCommentIconClick(View v) {
		int myPos = listView.getPositionForView(v);
		int firstVisiblePos = listView.getFirstVisiblePosition();
		View view = (View)listView.getChildAt(myPos - firstVisiblePos);
		return view;
	}
	
	/**
	 * Stores the on-screen bottom edge of v and arms the layout listener. The next keyboard-driven
	 * shrink of the list then shows the reply bar and scrolls.
	 */
	private void setAdjustListItemPosY(View v) {
		Rect rect = new Rect();
		v.getGlobalVisibleRect(rect);
		adjustListItemPosY = rect.bottom;
		isCommonIconClick = true;
	}

	/**
	 * Pages hold 10 topics. The "more" footer shows only when the count is a positive multiple of
	 * 10, since a partly filled page means the end was reached. For example, 20 shows it, while 23
	 * and 0 hide it.
	 */
	private void formatFooter() {
		int size = TopicListManager.getInstance().getTopicList().size();
		AppLogger.i("dcc", "formatFooter size = " + size + "size % FORUM_DEF.TOPIC_PAGE_SIZE="+ (size % 10));
		if(size > 0 && size % 10 ==  0) {
			listFooter.setMoreTextContent(getString(R.string.more));
			listFooter.setProgressBarVisible(View.GONE);
			listFooter.setSelfVisible(View.VISIBLE);
			listView.setFooterDividersEnabled(true);
		}else {
			listFooter.setSelfVisible(View.GONE);
			listView.setFooterDividersEnabled(false);
		}
	}

	/**
	 * First step of a load: asks the server which topic ids changed. Mode 1 (refresh) anchors on
	 * getRefreshTopicId. Mode 2 (next page) anchors on the last loaded topic, so the list must be
	 * non-empty there. requestStatus is set to 1 or 2 so the timeout handler knows which UI to
	 * restore.
	 */
	private void refreshTopicIds(boolean isRefresh) {
		AppLogger.i("dcc", "refreshTopicIds()");
		requestStatus = isRefresh?1:2 ;
		ForumBrowseProtocol protocol = new ForumBrowseProtocol();
		protocol.command = CMD.FORUM_REQ_BROWSE;
		protocol.forumId = manager.getForumId();
		protocol.mode = isRefresh?(byte) 1:(byte) 2;
		protocol.topicId = isRefresh?getRefreshTopicId():manager.getTopicList().get(manager.getTopicList().size()-1).getId() ;
		final byte[] data = protocol.clientPack();
		// If packing fails, nothing is sent. Only the timeout, if one was started, brings the UI
		// back.
		if(data!=null){
			engine.sendPack(new MSPackage(1,0,data));
		}
	}
	
	/**
	 * Logs each id of the array. A null array logs nothing.
	 */
	private void showtopicIds(long[] topicIdArray) {
		if(topicIdArray != null) {
			for(int i=0;i<topicIdArray.length;i++) {
				AppLogger.i("dcc", "topicIdArray["+i+"]="+topicIdArray[i]);
			}
		}
	}
	
	/**
	 * Second step of a load: requests full topic content for the kept ids. The mode is passed
	 * through so the reply is handled as a refresh or as a next page.
	 */
	private void getTopicInfoList(long[] topicIdArray,boolean isRefresh) {
		AppLogger.i("dcc", "getTopicInfoList() topicIdArray.length" + topicIdArray.length);
		ForumGetTopicProtocol protocol = new ForumGetTopicProtocol();
		protocol.command = CMD.FORUM_REQ_GET_TOPIC;
		protocol.mode = isRefresh?(byte) 1:(byte) 2;
		protocol.topicIds = topicIdArray;
		final byte[] data = protocol.clientPack();
		if(data!=null){
			engine.sendPack(new MSPackage(1,0,data));
		}
	}

	/**
	 * commentId is 0 for a reply to the topic itself. Otherwise it is the id of the comment being
	 * answered, taken from pubishCommentInfo.
	 */
	private void publishComment(long topicId,long commentId,String content) {
		AppLogger.i("dcc", "publishComment()");
		ForumPublishCommentProtocol protocol = new ForumPublishCommentProtocol();
		protocol.command = CMD.FORUM_REQ_PUBLISH_COMMENT;
		protocol.forumId = manager.getForumId();
		protocol.topicId = topicId;
		protocol.commentId = commentId;
		protocol.text = content;
		final byte[] data = protocol.clientPack();
		if (data != null) {
			engine.sendPack(new MSPackage(1, 0, data));
		}
	}

	/**
	 * Removes every whitespace character before testing, so input such as spaces and newlines
	 * alone is rejected with a toast. Returns true when rejected.
	 */
	private boolean checkEmpty(String content) {
		boolean empty = false;
		if(Pattern.compile("\\s").matcher(content).replaceAll("").equalsIgnoreCase("")){
			Toast.makeText(engine.getCurActivity(), R.string.empty_msg_alarm, Toast.LENGTH_SHORT).show();
			empty = true;
		}
		return empty;
	}

	/**
	 * Only sends the request. The comment is removed locally in handleMessage once the server
	 * confirms, using deleteCommentId and the recorded positions.
	 */
	private void deleteComment(long commentId) {
		AppLogger.i("dcc", "deleteComment()");
		AppLogger.i("dcc", "deleteComment commentId ="+commentId);
		ForumDeleteCommentProtocol protocol = new ForumDeleteCommentProtocol();
		protocol.command = CMD.FORUM_REQ_DEL_COMMENT;
		protocol.commentId = commentId;
		final byte[] data = protocol.clientPack();
		if (data != null) {
			engine.sendPack(new MSPackage(1, 0, data));
		}
	}

	/**
	 * Only sends the request. The topic is removed locally when the confirming reply arrives.
	 */
	private void deleteTopic(long topicId) {
		AppLogger.i("dcc", "deleteTopic()");
		ForumDeletePublishProtocol protocol = new ForumDeletePublishProtocol();
		protocol.command = CMD.FORUM_REQ_DEL_TOPIC;
		protocol.topicId = topicId;
		final byte[] data = protocol.clientPack();
		if (data != null) {
			engine.sendPack(new MSPackage(1, 0, data));
		}
	}

	@Override
	public void handleMessage(final Bundle data) {
		AppLogger.i("dcc", "ForumTopicListScreen handleMessage");
		
		AbstractProtocol pack = (AbstractProtocol) data.get("pack");
		if (pack instanceof ForumBrowseProtocol) {
			ForumBrowseProtocol protocol = (ForumBrowseProtocol) pack;
			AppLogger.i("dcc", "pro.errorCode="+protocol.errorCode+", pro.errorInfo="+protocol.errorInfo);
			if(protocol.errorCode == 0) {
				// Refresh browse reply. Changed ids lead to a content request. No changes means
				// the stored first page is shown as it is.
				if(protocol.mode == 1 ) {
					AppLogger.i("dcc", "protocol.mode="+protocol.mode+"protocol.topics.="+protocol.topics.size()+",protocol.topicId=");
					if(protocol.topics != null &&  protocol.topics.size() > 0) {
						refreshTopicList(protocol.topics,true);
					}else {
						requestStatus = 3;
						manager.getTopicListForRefresh();
						if(manager.getTopicList().size() <= 0) {
							Toast.makeText(engine.getCurActivity(),"班级论坛没有话题。请发布一个话题", Toast.LENGTH_SHORT).show();
						}
						showPage();
					}
					// The refresh animation ends 500 ms later whichever branch ran.
					myHandler.sendEmptyMessageDelayed(0,500);
				}else if(protocol.mode == 2 ) {
					AppLogger.i("dcc", "Browse FORUM_BROWSE_NEXTPAGE protocol.topics.="+protocol.topics.size());
					if(protocol.topics != null && protocol.topics.size() > 0) {
						refreshTopicList(protocol.topics,false);
					}else {
						requestStatus = 4;
						tipNoMoreData(false);
					}
				}
			}else {
				// Status 5 disarms the timeout. The server's own error text is shown.
				requestStatus = 5;
				Toast.makeText(engine.getCurActivity(), protocol.errorInfo, Toast.LENGTH_SHORT).show();
				cancelInProgress();
			}
		}else if (pack instanceof ForumGetTopicProtocol ) {
			ForumGetTopicProtocol protocol = (ForumGetTopicProtocol) pack;
			AppLogger.i("dcc", "ForumGetTopicProtocol pro.errorCode="+protocol.errorCode+", pro.errorInfo="+protocol.errorInfo);
			if(protocol.errorCode == 0) {
				// Any successful content reply re-arms automatic paging.
				loadMore = true;
				if(protocol.mode == 1 ) {
					if(protocol.topics != null &&  protocol.topics.size() > 0) {
						replaceData(protocol.topics,true);
						showPage();
					}else {
						manager.getTopicListForRefresh();
						showPage();
					}
					// The refresh counts as done even when no topic content came back.
					requestStatus = 3;
					myHandler.sendEmptyMessageDelayed(0,500);
				}else if(protocol.mode == 2 ) {
					AppLogger.i("dcc", "GetTopic FORUM_BROWSE_NEXTPAGE protocol.mode="+protocol.mode+"protocol.topics.="+protocol.topics.size());
					if(protocol.topics != null && protocol.topics.size() > 0) {
						replaceData(protocol.topics,false);
						showNextPage();
					}
					requestStatus = 4;
				}
			}else {
				requestStatus = 5;
			}
		}else if(pack instanceof ForumPublishCommentProtocol ) {
			ForumPublishCommentProtocol protocol = (ForumPublishCommentProtocol) pack;
			AppLogger.i("dcc", "ForumPublishCommentProtocol pro.errorCode="+protocol.errorCode+", pro.errorInfo="+protocol.errorInfo);
			if(protocol.errorCode == 0) {
				Toast.makeText(engine.getCurActivity(), "评论成功", Toast.LENGTH_SHORT).show();
				AppLogger.i("dcc", "protocal.commentId" + protocol.commentId);
				// The server assigns the comment id. It is set on the pending comment before
				// saving, so the stored copy is keyed by it.
				pubishCommentInfo.setId(protocol.commentId);
				manager.saveCommentDataByCommentId(pubishCommentInfo);
				TopicInfo info = (TopicInfo)manager.getTopicList().get(commentTopicPosition);
				info.setShowCommentState(2);
				// Reloads the topic's comments from the store by the new id so the in-memory list
				// includes the published comment.
				manager.getCommentsByCommentId(info,protocol.commentId);
				adapter.notifyDataSetChanged();
			}else {
				// On failure the pending comment and target topic are dropped. Sending again needs
				// a new tap.
				pubishCommentInfo = null;
				commentTopicPosition = -1;
				Toast.makeText(engine.getCurActivity(), "评论失败", Toast.LENGTH_SHORT).show();
			}
		}else if(pack instanceof ForumDeleteCommentProtocol) {
			ForumDeleteCommentProtocol protocol = (ForumDeleteCommentProtocol) pack;
			AppLogger.i("dcc", "ForumDeleteCommentProtocol pro.errorCode="+protocol.errorCode+", pro.errorInfo="+protocol.errorInfo);
			if(protocol.errorCode == 0) {
				Toast.makeText(engine.getCurActivity(), "删除评论成功", Toast.LENGTH_SHORT).show();
				// The comment is removed from the store by id and from memory by the positions
				// recorded at click time.
				manager.deleteComment(deleteCommentId);
				manager.getTopicList().get(commentTopicPosition).getCommentsList().remove(commentPosition);
				adapter.notifyDataSetChanged();
			}else {
				deleteCommentId = -1;
				commentPosition = -1;
			}
		}else if (pack instanceof ForumDeletePublishProtocol) {
			ForumDeletePublishProtocol protocol = (ForumDeletePublishProtocol) pack;
			AppLogger.i("dcc", "ForumDeletePublishProtocol pro.errorCode="+protocol.errorCode+", pro.errorInfo="+protocol.errorInfo);
			if(protocol.errorCode == 0) {
				// The topic goes from the store by id and from the in-memory list by the index
				// recorded in showConfirmDialog.
				manager.deleteTopicById(deleteTopicId);
				manager.getTopicList().remove(commentTopicPosition);
				adapter.notifyDataSetChanged();
			}else {
				commentTopicPosition = -1;
				deleteTopicId = -1;
				Toast.makeText(engine.getCurActivity(), "删除话题失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Turns a browse reply into the manager's change lists. If any topic was added or changed, its
	 * content is fetched. If the reply held only deletions, they are applied at once and the
	 * stored list is shown.
	 */
	private void refreshTopicList(List<ForumBrowseProtocol.Topic> list,boolean isRefresh){
		AppLogger.i("dcc", "refreshTopicList");
		long[] topicIdArray = getTopicIdArray(list);
		if(topicIdArray != null && topicIdArray.length > 0) {
			getTopicInfoList(topicIdArray,isRefresh);
		}else {
			manager.synchToDelete();
			manager.getTopicListForRefresh();
			showPage();
		}
	}

	/**
	 * Rebuilds the manager's three change lists from scratch and returns the kept topic ids. An
	 * oper of 2 marks a deletion. Comments are scanned only on kept topics. For example, [A oper
	 * 1, B oper 2, C oper 1 with comment x oper 2] gives added [A, C], deleted topics [B] and
	 * deleted comments [x], and returns [A, C].
	 */
	private long[] getTopicIdArray(List<ForumBrowseProtocol.Topic> list) {
		manager.getDeletedTopicIds().clear();
		manager.getAddTopicIds().clear();
		manager.getDeletedCommentIds().clear();
		AppLogger.i("dcc", "list.size()="+list.size());
		ForumBrowseProtocol.Topic topic;
		for(int i=0;i<list.size();i++){
			topic = list.get(i);
			if(topic.oper == 2){ //2-delete
				manager.getDeletedTopicIds().add(topic.id);
			}else {
				manager.getAddTopicIds().add(topic.id);
				for(int j=0;j<list.get(i).comments.size();j++) {
					ForumBrowseProtocol.Comment comment = list.get(i).comments.get(j);
					if(comment.oper == 2) {
						manager.getDeletedCommentIds().add(comment.id);
					}
				}
			}
		}
		
		AppLogger.i("dcc", "manager.getAddTopicIds().size()=" + manager.getAddTopicIds().size());
		// Copies the boxed ids into a primitive array for the request.
		long[] topicIdArray = new long[manager.getAddTopicIds().size()];
		for (int i = 0; i < manager.getAddTopicIds().size(); i++) {
			topicIdArray[i] = manager.getAddTopicIds().get(i);
		}
		return topicIdArray;
	}

	/**
	 * Stores the fetched topics, then runs synchToDelete while the change lists from
	 * getTopicIdArray are still filled. It then reloads either the first page or the next page
	 * into the in-memory list.
	 */
	private void replaceData(List<ForumGetTopicProtocol.Topic> list, boolean isRefresh) {
		AppLogger.i("dcc", "replaceData");
		manager.replaceData(list);
		manager.synchToDelete();
		if(isRefresh) {
			manager.getTopicListForRefresh();
		}else {
			manager.getTopicListNextPage();
		}
	}

	//delete comment 
	public void showDeleteCommentUploadWindow(long commentId) {
		AppLogger.i("dcc", "showDeleteCommentUploadWindow commentId="+commentId);
		deleteCommentId = commentId;
		if (deletePopupWindow != null) {
			if (!deletePopupWindow.isShowing()) {
				deletePopupWindow.showAtLocation(engine.getCurActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
			} 
		}else {
			deletePopupLayout = LayoutInflater.from(engine.getCurActivity()).inflate(R.layout.delete_comment_pop_window, null);
			Button delete_btn = (Button)deletePopupLayout.findViewById(R.id.delete_btn);
			delete_btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					AppLogger.i("dcc", "showDeleteCommentUploadWindow deleteCommentId="+deleteCommentId );
					if(checkNetConnected()){
						deleteComment(deleteCommentId);
						deletePopupWindow.dismiss();
					}
				}
			});
			Button cancleBtn = (Button)deletePopupLayout.findViewById(R.id.cancel_btn);
			cancleBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					deletePopupWindow.dismiss();
				}
			});
			deletePopupWindow = new PopupWindow(engine.getCurActivity());

			deletePopupWindow.setFocusable(true);
			// PopupWindow handles outside touches and the back key only when it has a background.
			// An empty drawable provides one without changing the look.
			deletePopupWindow.setBackgroundDrawable(new BitmapDrawable());

			deletePopupWindow.setContentView(deletePopupLayout);
			deletePopupWindow.setWidth(LayoutParams.MATCH_PARENT);
			deletePopupWindow.setHeight(LayoutParams.WRAP_CONTENT);
			deletePopupWindow.setAnimationStyle(R.style.popuStyle);
			deletePopupWindow.showAtLocation(engine.getCurActivity().getWindow().getDecorView(), Gravity.BOTTOM,0, 0);
		}
	}

	//reply comment 
	public void showReplyCommentUploadWindow(int topicPos,int commentPos) {
		TopicInfo topic = (TopicInfo) manager.getTopicList().get(topicPos);
		if(commentPos == -1){	
			pubishCommentInfo = new TopicCommentInfo(0,userInfo.getUserId(), userInfo.getUserName(), 0, "", "", new Date());
		}else {
			TopicCommentInfo comment = (TopicCommentInfo) topic.getCommentsList().get(commentPos);			
			pubishCommentInfo = new TopicCommentInfo(comment.getId(),userInfo.getUserId(), userInfo.getUserName(), comment.getAuthor(), comment.getAuthorName(), "", new Date());
		}
		pubishCommentInfo.setTopicId(topic.getId());

		if (replyPopupWindow != null) {
			if (!replyPopupWindow.isShowing()) {
				replyPopupWindow.showAtLocation(engine.getCurActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
				openKeyboard();
			} 
		}else {
			replyPopupLayout = LayoutInflater.from(engine.getCurActivity()).inflate(R.layout.reply_comment_pop_window, null);
			input_ed = (MSEditText)replyPopupLayout.findViewById(R.id.input_ed);
			input_ed.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					AppLogger.i("dcc", "input_ed long click");
					return false;
				}
			});
			Button send_btn = (Button)replyPopupLayout.findViewById(R.id.send_btn);
			send_btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					// Sends only non-blank text while online. The server's answer comes back
					// through handleMessage using pubishCommentInfo and commentTopicPosition.
					if(!checkEmpty(input_ed.getText().toString())) {
						if(checkNetConnected()){
							pubishCommentInfo.setContent(input_ed.getText().toString());
							publishComment(pubishCommentInfo.getTopicId(), pubishCommentInfo.getId(), input_ed.getText().toString());
							input_ed.setText("");
							replyPopupWindow.dismiss();
						}
					}
				}
			});
			replyPopupWindow = new PopupWindow(engine.getCurActivity());
			replyPopupWindow.setFocusable(true);
			replyPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			replyPopupWindow.setContentView(replyPopupLayout);
			replyPopupWindow.setWidth(LayoutParams.MATCH_PARENT);
			replyPopupWindow.setHeight(LayoutParams.WRAP_CONTENT);
			replyPopupWindow.setAnimationStyle(R.style.popuStyle);
			replyPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			replyPopupWindow.showAtLocation(engine.getCurActivity().getWindow().getDecorView(), Gravity.BOTTOM,0, 0);
			openKeyboard();
		}
	}

	//change forum bg
	public void showChangBgPopupWindow() {
		if (changeBgPopupWindow != null) {
			if (!changeBgPopupWindow.isShowing()) {
				changeBgPopupWindow.showAtLocation(engine.getCurActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
			} 
		}else {
			changeBgPopupLayout = LayoutInflater.from(engine.getCurActivity()).inflate(R.layout.upload_pop_window, null);
			TextView popupTitleTv = (TextView) changeBgPopupLayout.findViewById(R.id.title_tv);
			popupTitleTv.setVisibility(View.VISIBLE);
			popupTitleTv.setText(R.string.popwindow_get_photo_class_title_txt);
			Button cameraBtn = (Button)changeBgPopupLayout.findViewById(R.id.camera_btn);
			cameraBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (!Util.checkSDExists()) {
						Toast.makeText(ForumTopicListScreen.this.engine.getCurActivity(), getString(R.string.tip_sdcard_cannot_use), Toast.LENGTH_SHORT).show();		
					} else {
						dismissPopupWindow();
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						fileUri = getOutputMediaFileUri();
						// A null uri means the picture directory could not be created, so the
						// camera is not started.
						if (fileUri == null) {
							Toast.makeText(ForumTopicListScreen.this.engine.getCurActivity(), getString(R.string.tip_sdcard_cannot_use), Toast.LENGTH_SHORT).show();
							return;
						}
						intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
						engine.startActivityForResult(intent, 100);
					}
				}
			});
			Button photosBtn = (Button)changeBgPopupLayout.findViewById(R.id.photos_btn);
			photosBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (!Util.checkSDExists()) {
						Toast.makeText(ForumTopicListScreen.this.engine.getCurActivity(), getString(R.string.tip_sdcard_cannot_use), Toast.LENGTH_SHORT).show();		
					} else {
						dismissPopupWindow();
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						engine.startActivityForResult(intent, 200);
					}
				}
			});
			Button cancleBtn = (Button)changeBgPopupLayout.findViewById(R.id.cancel_btn);
			cancleBtn.setOnClickListener(new OnClickListener() {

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
			changeBgPopupWindow.setAnimationStyle(R.style.popuStyle);
			changeBgPopupWindow.showAtLocation(engine.getCurActivity().getWindow().getDecorView(), Gravity.BOTTOM,0, 0);
		}
	}

	/**
	 * Besides returning the uri, records the file's path in photoPath for onActivityResult and
	 * onPause.
	 */
	private Uri getOutputMediaFileUri() {
		File file = getOutputMediaFile();
		if (file == null) {
			return null;
		}
		photoPath = file.getAbsolutePath();
		return Uri.fromFile(file);
	}

	/**
	 * Creates, if needed, a "MyCameraApp" folder under the public Pictures directory. It returns
	 * null when that folder cannot be created. File names use a timestamp to the second, so two
	 * captures in the same second share a name.
	 */
	private File getOutputMediaFile() {
		File mediaStorageDir = new File(
				Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"MyCameraApp");

		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				AppLogger.d("MyCameraApp", "failed to create directory");
				return null;
			}
		}

		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
		.format(new Date());
		File mediaFile;

		mediaFile = new File(mediaStorageDir.getPath() + File.separator
		+ "IMG_" + timeStamp + ".jpg");

		return mediaFile;
	}
	
	/**
	 * Merges unread notice comments into the loaded topics and refreshes the notice banner and
	 * badges.
	 */
	public void refresh(boolean init) {
		showNoticeComment();
		addNoticeCommentToTopicList();
		showUnReadNotice();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void dismissPopupWindow() {
		if(changeBgPopupWindow != null && changeBgPopupWindow.isShowing()) {
			changeBgPopupWindow.dismiss();
		}
	}

	/**
	 * The background popup is closed on any result. A camera result uses the path fixed before
	 * capture. A gallery result resolves the returned uri to a path, and if none can be found it
	 * shows an error dialog and stays on this screen. Cancelled results change nothing.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLogger.i("dcc", "topiclist onActivityResult requestCode=" + requestCode);
		dismissPopupWindow();
		if (requestCode == 100) {
			if (resultCode == Activity.RESULT_OK) {
				engine.mPath = photoPath;
				engine.setState(MS_STATE_FORUM_PHOTO_CLIB);
			}
		} else if (requestCode == 200) {
			if(resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();
				engine.mPath = engine.getUriPath(uri);
				if(engine.mPath == null){
					new AlertDialog.Builder(context)
					.setTitle(R.string.tip)
					.setMessage(R.string.pic_error)
					.setPositiveButton(R.string.confirm, null)
					.show();
					return;
				}
				engine.setState(MS_STATE_FORUM_PHOTO_CLIB);
			}
		}
	}

	@Override
	public void onClick(View view) {
	}

	/**
	 * Stores the topic's index and id before the dialog opens, because the delete reply handler
	 * reads both. The message warns when the topic also has comments. Confirming sends the delete
	 * only while online and otherwise leaves the dialog open.
	 */
	public Dialog showConfirmDialog(final int topicPos) {
		commentTopicPosition = topicPos;
		deleteTopicId = manager.getTopicList().get(topicPos).getId();
		String content;
		if(manager.getTopicList().get(topicPos).getCommentsList().size()>0) content = getString(R.string.confirm_delete_topic_comment);
		else content = getString(R.string.confirm_delete_topic);
		return new AlertDialog.Builder(engine.getCurActivity())
		.setTitle(getString(R.string.tip))
		.setMessage(content)
		.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if(checkNetConnected()){
					deleteTopic(deleteTopicId);
					dialog.dismiss();
				}
			}
		})
		.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		}).show();
	}

	@Override
	public void onRefresh() {	
		startTimer();
		getTopicList(true);
	}

	/**
	 * Reads the locally saved background only when external storage is mounted. A missing or
	 * undecodable file falls back to the default image.
	 */
	private void loadBgFromSd(ForumInfo forum) {
		String state = Environment.getExternalStorageState();
		if(state.equals(Environment.MEDIA_MOUNTED))  {
			Bitmap bitmap = BitmapFactory.decodeFile(forum.getBackgroundImageLocalPath());
			if(bitmap != null) {
				listView.getHeaderBackgroundView().setImageBitmap(bitmap);
			}else {
				setDefaultForumBG();
			}
		}else {
			setDefaultForumBG();
		}
	}

	private void setDefaultForumBG() {
		listView.getHeaderBackgroundView().setImageDrawable(getResources().getDrawable(R.drawable.class_forum_bg));
	}

	/**
	 * Picks the header image source. A background changed on this device comes from the local
	 * file. Otherwise a non-empty server URL is loaded with the default as placeholder, and with
	 * neither the default is used.
	 */
	private void loadForumBackgroundImage() {
		ForumInfo forum = ForumListManager.getInstance().getForumInfoById(manager.getForumId());
		if(forum.isChangedBG()) {
			loadBgFromSd(forum);
		}else {
			if(forum.getBackgroundImage() != null && !"".equals(forum.getBackgroundImage())) {
				ImageFetcherLabour fetcher = new ImageFetcherLabour(engine.getCurActivity());
				fetcher.loadImage(forum.getBackgroundImage(),listView.getHeaderBackgroundView(),R.drawable.class_forum_bg);
			}else {
				setDefaultForumBG();
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if(isShowContextMenu && !isNotifyMoved) {
			menu.setHeaderTitle(getString(R.string.copy_text));
			menu.add(0, Menu.FIRST,0, getString(R.string.copy));
			isShowContextMenu = false;
		}else {
			isNotifyMoved = false;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(
				Context.CLIPBOARD_SERVICE);
		clipboard.setText(copyCommentContent);
		return super.onContextItemSelected(item);
	}

	@Override
	public void showInProgress(int text_id, boolean bIndeterminate,boolean bCancelable) {
		String text = getString(text_id) ;
		showInProgress(text, bIndeterminate, bCancelable );
	}

	/**
	 * Back first closes the inline reply bar if it is open. Only a second back leaves for the
	 * forum list. The keyboard is hidden in both cases.
	 */
	private void doBack(){ 
		if(reply_comment_pop_window_layout.getVisibility() == View.VISIBLE) {
			reply_comment_pop_window_layout.setVisibility(View.GONE);
			hiddenKeyboard();
		}else {
			hiddenKeyboard();
			engine.setState(MS_STATE_SETTING_FORUM_LIST);
		}
		
	}

	@Override
	public void onBack() {
		doBack();
	}

	/**
	 * Anchor topic id for a refresh request. With more than 10 topics it is the 10th, at index 9.
	 * With 1 to 10 topics it is the last one, and with none it is 0. For example, 25 topics give
	 * index 9's id, and 4 topics give index 3's.
	 */
	public long getRefreshTopicId() {
		long id = 0;
		int size = manager.getTopicList().size();
		if(size > 10){
			id = manager.getTopicList().get(10 - 1).getId();
		}else if(size > 0 && size <= 10) {
			id = manager.getTopicList().get(size - 1).getId();
		}else {
			id = 0;
		}
		AppLogger.i("dcc", "**getRefreshTopicId id=" + id);
		return id;
	}

	/**
	 * Shows the unread-notice banner with the count and the first notice's avatar. Tapping it
	 * opens the notice screen for this forum. With no unread notices the banner is hidden, and
	 * before the view exists nothing happens.
	 */
	private void showNoticeComment() {
		manager = TopicListManager.getInstance();
		List<NoticeCommentInfo> noticeList = NoticeCommentManager.getInstance().getUnReadNoticeList(manager.getForumId());
		if(listView != null) {
			if(noticeList.size() > 0) {
				listView.setNoticeCommentLayoutVisible(View.VISIBLE);
				listView.setNoticeCommentText(noticeList.size());

				ImageFetcherLabour fetcher = new ImageFetcherLabour(engine.getCurActivity());
				fetcher.loadImage(noticeList.get(0).getFollowerAvatarURL(),listView.getNoticeAvatarImageView(), R.drawable.avatar_default_mid);

				View noticeView = listView.getNoticeCommentLayout();
				noticeView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {	
						NoticeParamManager.getInstance().setForumId(manager.getForumId());
						NoticeParamManager.getInstance().setFilterForumList(ForumListManager.getInstance().getForumList());
						engine.setState(MS_STATE_FORUM_NOTICE_COMMENT);
					}
				});
			}else {
				listView.setNoticeCommentLayoutVisible(View.GONE);
			}
		}
	}

	/**
	 * Copies each unsynced unread notice into a comment, saves it, and appends it to the matching
	 * loaded topic unless that id is already present. The notice is then marked as synced so later
	 * calls skip it. Topics that are not loaded still get the stored copy.
	 */
	private void addNoticeCommentToTopicList() {
		List<NoticeCommentInfo> noticeList = NoticeCommentManager.getInstance().getUnReadNoticeList(manager.getForumId());
		long topicId;
		if(noticeList.size() > 0) {
			for(int i = 0; i < noticeList.size(); i++) {
				topicId = noticeList.get(i).getTopicID();
				NoticeCommentInfo noticeInfo = noticeList.get(i);
				if(!noticeInfo.isHasSynchToCommentTable()) {
					TopicCommentInfo commentInfo = new TopicCommentInfo(noticeInfo.getReplyCommentID(),noticeInfo.getFollowerID() ,
							noticeInfo.getFollowerName(),
							noticeInfo.getCommentAuthorID(),
							noticeInfo.getCommentAuthorName(),noticeInfo.getContent(),noticeInfo.getDate());
					commentInfo.setTopicId(topicId);
					manager.saveCommentDataByCommentId(commentInfo);
					int topicSize = manager.getTopicList().size();
					for(int j = 0; j < topicSize; j++) {
						TopicInfo topicInfo = (TopicInfo) manager.getTopicList().get(j);
						if(topicId == topicInfo.getId()){
							if(!isExistsInCommentList(commentInfo.getId(),topicInfo.getCommentsList())) {
								topicInfo.getCommentsList().add(commentInfo);
							}
						}
					}
					noticeInfo.setHasSynchToCommentTable(true);
				}
			}
		}

	}

	/**
	 * Linear scan by comment id. An empty list returns false.
	 */
	private boolean isExistsInCommentList(long commentId, List<TopicCommentInfo> commentList) {
		boolean ret = false;
		TopicCommentInfo commentInfo;
		for (int i = 0; i < commentList.size(); i++) {
			commentInfo = (TopicCommentInfo) commentList.get(i);
			if(commentInfo.getId() == commentId) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Repaints when the screen becomes visible again, since other screens may have changed the
		// shared topics.
		if(!hidden && adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void notifyMoved() {
		isNotifyMoved = true;
	}

	/**
	 * Saves the camera path under "path" in the "data" preferences whenever one exists. commit
	 * writes synchronously before the pause goes on.
	 */
	@Override public void onPause() {
		if(photoPath!=null) {
			Editor ed = prefs.edit(); 
			AppLogger.i("dcc", "onPause: photoPath 2" + photoPath);
			ed.putString("path", photoPath); 
			ed.commit(); 
		}

		super.onPause(); 
	}

	//reply comment 
	public void showReplyCommentLayout(int topicPos,int commentPos) {
		AppLogger.i("dcc", "showReplyCommentLayout");
		TopicInfo topic = (TopicInfo) manager.getTopicList().get(topicPos);
		if(commentPos == -1){	
			pubishCommentInfo = new TopicCommentInfo(0,userInfo.getUserId(), userInfo.getUserName(), 0, "", "", new Date());
		}else {
			TopicCommentInfo comment = (TopicCommentInfo) topic.getCommentsList().get(commentPos);			
			pubishCommentInfo = new TopicCommentInfo(comment.getId(),userInfo.getUserId(), userInfo.getUserName(), comment.getAuthor(), comment.getAuthorName(), "", new Date());
			deleteCommentId = comment.getId();
		}
		pubishCommentInfo.setTopicId(topic.getId());

		input_ed = (MSEditText)reply_comment_pop_window_layout.findViewById(R.id.input_ed);
		// Pasting appends the clipboard text to what was already typed. Nothing happens when the
		// clipboard holds no text.
		MSEditText.onEditTextPasteListener listener = new MSEditText.onEditTextPasteListener() {

			@Override
			public void onPaste() {
				if(hasClipboardData()) {
					String content = getClipboard();
	        		input_ed.setText(input_ed.getText().append(content));
				}
			}
		};
		input_ed.setListener(listener);

		delete_btn = (Button)reply_comment_pop_window_layout.findViewById(R.id.delete_btn);
		// Only the manager role gets a delete button, and only when answering a comment.
		if(TopicListManager.getInstance().isManagerRole() && commentPos != -1) {
			delete_btn.setVisibility(View.VISIBLE);
			delete_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if(checkNetConnected()){
						deleteComment(deleteCommentId);
						hiddenKeyboard();
						reply_comment_pop_window_layout.setVisibility(View.GONE);
					}
				}
			});
		}else {
			delete_btn.setVisibility(View.GONE);	
		}
		Button send_btn = (Button)reply_comment_pop_window_layout.findViewById(R.id.send_btn);
		send_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Sends only non-blank text while online. The bar then closes and the result
				// arrives in handleMessage.
				if(!checkEmpty(input_ed.getText().toString())) {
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
		input_ed.requestFocus();
		if(reply_comment_pop_window_layout.getVisibility() != View.VISIBLE){
			reply_comment_pop_window_layout.setVisibility(View.VISIBLE);
		}
			
		openKeyboard();
	}

	/**
	 * The toast tells apart no network from no older topics. In both cases the footer returns to
	 * "more" so the user can try again.
	 */
	private void tipNoMoreData(boolean tipNoNetConn) {
		if(tipNoNetConn) {
			Toast.makeText(engine.getCurActivity(), getString(R.string.forum_get_next_page_net_disconn_tip), Toast.LENGTH_SHORT).show();
		}else {
			Toast.makeText(engine.getCurActivity(), getString(R.string.tip_no_more_data), Toast.LENGTH_SHORT).show();
		}
		listFooter.setMoreTextContent(this.getString(R.string.more));
		listFooter.setProgressBarVisible(View.GONE);
		listFooter.setSelfVisible(View.VISIBLE);
		listView.setFooterDividersEnabled(true);
	}

	/**
	 * Runs only when the user belongs to more than one forum. An unread notice count in other
	 * forums shows as a number and hides the dot. Otherwise the dot shows whether other forums
	 * have unread topics.
	 */
	private void showUnReadNotice() {
		AppLogger.i("dcc","showUnReadNotice");
		if(ForumListManager.getInstance().getForumList().size() > 1) {
			long forumId = manager.getForumId();
			if(mNotifyCommentNum != null && unReadTopic_iv!=null) {
				int unReadNoticeCount = NoticeCommentManager.getInstance().getUnReadNoticeCountInOtherForums(forumId);
				AppLogger.i("dcc","showUnReadNotice unReadNoticeCount=" + unReadNoticeCount);
				if(unReadNoticeCount > 0) {
					mNotifyCommentNum.setText(unReadNoticeCount + "");
					mNotifyCommentNum.setVisibility(View.VISIBLE);
					unReadTopic_iv.setVisibility(View.GONE);
				}else{
					mNotifyCommentNum.setVisibility(View.GONE);
					int unReadTopicCount = NoticeTopicManager.getInstance().getUnReadNoticeCountInOtherForums(forumId);
					AppLogger.i("dcc","showUnReadNotice unReadTopicCount=" + unReadTopicCount);
					if(unReadTopicCount > 0) {
						unReadTopic_iv.setVisibility(View.VISIBLE);
					}else {
						unReadTopic_iv.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	
	/**
	 * Posts the timeout message 20000 ms (20 s) ahead and makes it the current one. Earlier
	 * pending messages are left to be ignored.
	 */
	private void startTimer() {
		AppLogger.i("dcc", "startTimer .");
		timerSequence = System.currentTimeMillis();
		Message msg = requestDataHandler.obtainMessage();
		msg.what = 0;
		msg.obj = timerSequence;
		requestDataHandler.sendMessageDelayed(msg, 20000);
	}
	
	/**
	 * Uses the older text clipboard API. getClipboard relies on this check because getText may
	 * return null.
	 */
	public boolean hasClipboardData() {
		ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(
				Context.CLIPBOARD_SERVICE);
		return clipboard.hasText();
	}

	public String getClipboard() {
		ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(
				Context.CLIPBOARD_SERVICE);
		return clipboard.getText().toString();
	}
	
	/**
	 * Builds a new dialog only when none is showing, so repeated long presses do not stack
	 * dialogs. Touching outside closes it.
	 */
	public void showCopyDialog() {
		if(copyDialog == null || !copyDialog.isShowing()) {
		copyDialog = new AlertDialog.Builder(getActivity())
		.setTitle(getString(R.string.copy_text))
		.setItems(new String[]{getString(R.string.copy)}, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ClipboardManager clipboard = (ClipboardManager)engine.getCurActivity().getSystemService(
						Context.CLIPBOARD_SERVICE);
				clipboard.setText(copyCommentContent);
			}
		}).setCancelable(false).show();
		copyDialog.setCanceledOnTouchOutside(true);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		int size = manager.getTopicList().size();
		if((firstVisibleItem + visibleItemCount) == totalItemCount && scrollState != 0 &&
				size > 0 && size%10 ==  0 && loadMore) {
			AppLogger.i("dcc", "******************loading more. time=" + new Date());
			loadMore = false;
			if(!checkNetConnected(false)) {
				int cnt = manager.getTopicListNextPage();
				requestStatus = 4;
				if(cnt == 0){
					tipNoMoreData(true);
				}else {
					showNextPage();
				}
			}else {
				listFooter.setMoreTextContent(getString(R.string.text_loading));
				listFooter.setProgressBarVisible(View.VISIBLE);
				startTimer();
				refreshTopicIds(false); //load more
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
	}

	@SuppressLint("NewApi")
	private void controlEmojiLayout() {
		listView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				// keyboard hidden: hide the reply layout; keyboard shown after a comment click: show it and scroll the item above it
				if (bottom > oldBottom) {
					reply_comment_pop_window_layout.setVisibility(View.GONE);
				} else if (bottom < oldBottom && isCommonIconClick) {
					isCommonIconClick = false;
					reply_comment_pop_window_layout.setVisibility(View.VISIBLE);
					keyboardHeight = oldBottom - bottom;
					// The bar's top sits at screenHeight minus keyboard and bar height. With 1920,
					// 800 and 120 that is 1000, so a row ending at 1400 scrolls 400 pixels up, and
					// a negative result scrolls down.
					int scrollOffset = adjustListItemPosY - (screenHeight - keyboardHeight - reply_comment_pop_window_layout.getHeight());
					listView.smoothScrollBy(scrollOffset, 100);
				}
			}
		});
	}
}
