/*
 * Shows the notices the user has sent as a pull-to-refresh list with paged loading, and starts the
 * send flow from the top bar. Each load builds a NoiceSendedMessageProtocol request, mode 1 for
 * refresh and mode 2 for the next page, anchored on a message id. The reply arrives in
 * handleMessage, is converted by refreshMessageList and merged into the adapter by showPage. Every
 * request is paired with startTimer, whose delayed message reports a timeout only if it is still
 * the newest timer and requestStatus still marks a request as outstanding. The loadMore flag stops
 * scrolling from starting a second next-page request while one is pending.
 */
package com.obnolio.xiaoxuntong.bj.screens.notice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.notice.NoiceSendedMessageProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.forum.BrowserImageManager;
import com.obnolio.xiaoxuntong.bj.forum.TopicImageInfo;
import com.obnolio.xiaoxuntong.bj.notice.NoticeMessage;
import com.obnolio.xiaoxuntong.bj.notice.NoticeMessageManager;
import com.obnolio.xiaoxuntong.bj.notice.adapter.NoticeMessageListAdapter;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.widget.MsgPullListView;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;
import com.obnolio.xiaoxuntong.bj.widget.TopicListFooterView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NoticeSendedMessageScreen extends ScreenBase implements MsgPullListView.OnRefreshListener{
	
	Context context;
	
	private MsgPullListView mListView;
	private TopicListFooterView listFooter;
	private NoticeMessageListAdapter mNoticeMessageListAdapter;
	private NoticeMessageManager manager; 
	private FrameLayout empty_layout;
	
	List<NoticeMessage> noticeMessageList;
	
	/**
	 * Armed when the scroll listener may send another next-page request; cleared when one is sent,
	 * and set again by showNextPage, by a next-page timeout, or when no request could be sent.
	 */
	private boolean loadMore = true; 
	private int scrollState = 0; 
	/**
	 * Messages asked for per request; a mode 2 reply with at least this many is taken to mean more
	 * pages may follow.
	 */
	private byte pagesize = 10; 
	/**
	 * Start time of the newest timer; requestDataHandler ignores timeout messages that carry any
	 * other value.
	 */
	private long timerSequence = 0; 
	
	/**
	 * handleMessage sets 3 after a refresh reply and 4 after a next-page reply, so the pending
	 * timeout for that request then shows nothing.
	 */
	private int requestStatus = 0; // 1 Initial Request Status, 2 Request Next Page.
	/**
	 * Refresh anchor: 0 until a pull-to-refresh finds a loaded message, then the id of the
	 * adapter's first item; while it is 0, mode 1 replies also toggle the empty view.
	 */
	private long msgId =0;
	ScreenBase self;
	
	/**
	 * Set by onScroll when the last row is visible; read and cleared when scrolling stops.
	 */
	boolean isLastRow = false;
	boolean isRefresh = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		self = this;
		View v = inflater.inflate(R.layout.notice_recv_message_list, container,
				false);
		context = v.getContext();
		manager = NoticeMessageManager.getInstance();
		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.master_notice_title);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		topbar.getRightBtn().setLayoutParams(params);
		topbar.getRightBtn().setText(context.getString(R.string.notice_send_notice_btn));
		
		topbar.getRightBtn().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// Starts the send flow at recipient role selection.
				engine.setState(MS_STATE_NOTICE_SELECT_CINTACT_ROLE);
			}
		});
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				doBack();
			}
		});

		empty_layout=(FrameLayout)v.findViewById(R.id.empty_layout);
		
		mListView = (MsgPullListView) v.findViewById(R.id.notice_message_listview);
		mListView.setOnRefreshListener(this);
		
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: with firstVisibleItem 5, 6 rows visible and 11 in total, 5 + 6 == 11,
				// so the last row is on screen.
				isLastRow = (((firstVisibleItem + visibleItemCount) == totalItemCount)?true:false);
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				NoticeSendedMessageScreen.this.scrollState = scrollState;
				// A next-page load needs the list to be at rest on its last row with no load
				// already pending.
				if (isLastRow &&(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
						&& (NoticeSendedMessageScreen.this.loadMore)) {
					AppLogger.i("dcc","******************loading more. time=" + new Date());
					// Cleared before the request so further scroll stops cannot send duplicates;
					// restored below if nothing is sent.
					loadMore = false;
					isLastRow = false;
					// the next page starts after the last loaded message, so there must be one
					if(checkNetConnected() && mNoticeMessageListAdapter != null
							&& !mNoticeMessageListAdapter.getList().isEmpty()){
						listFooter.setMoreTextContent(getString(R.string.text_loading));
						listFooter.setProgressBarVisible(View.VISIBLE);
						
						startTimer();
						int length = mNoticeMessageListAdapter.getList().size();
						// The id of the last loaded message is passed as the mode 2 anchor.
						long msgId = ((NoticeMessage) mNoticeMessageListAdapter.getList().get(length-1)).getId();
						getNoticeMessageData(false,msgId);
					} else {
						loadMore = true;
					}
				
				}
			}
		});
		// The footer is inflated once and kept if the view is created again.
		if (null == listFooter) {
			listFooter = (TopicListFooterView) engine.getCurActivity()
					.getLayoutInflater()
					.inflate(R.layout.forum_pull_listview_footer, null);
		}
		listFooter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				listFooter.setMoreTextContent(getString(R.string.text_loading));
				listFooter.setProgressBarVisible(View.VISIBLE);
				
			}
		});
		
		if (mListView.getFooterViewsCount() <= 0) {
			mListView.addFooterView(listFooter);
		}
		
		// The adapter is created by showPage when the first reply arrives.
		mListView.setAdapter(null);
		showInProgress(R.string.data_loading, true, true);
		
		// The first refresh runs from myHandler (what 2) after this view has been returned.
		myHandler.sendEmptyMessage(2);
		
		
		// The footer starts hidden; a next-page timeout is what makes it visible again.
		formatFooter();
	
		return v;
	}

	@Override
	public void showInProgress(int text_id, boolean bIndeterminate,
			boolean bCancelable) {
		String text = getString(text_id);

		this.showInProgress(text, bIndeterminate, bCancelable);
	}

	private void doBack() {
		// Dropping the cached school groups makes SelectContactRoleScreen request the address book
		// again on its next visit.
		NoticeMessageManager.getInstance().getSchoolGroups().clear();
		engine.setState(MS_STATE_TOPIC, false);
	}

	@Override
	public void onBack() {
		doBack();
	}

	@Override
	public void handleMessage(Bundle data) {
		AbstractProtocol pack = (AbstractProtocol) data.get("pack");
		if (pack instanceof NoiceSendedMessageProtocol) {
			NoiceSendedMessageProtocol protocol = (NoiceSendedMessageProtocol) pack;
			AppLogger.i("dcc","pro.errorCode=" + protocol.errorCode + ", pro.errorInfo=" + protocol.errorInfo);
			if (protocol.errorCode == 0) {
				
				// Mode 1 answers a first load or a pull-to-refresh; mode 2 answers a next-page
				// request.
				if (protocol.mode == 1) {
					
					
					AppLogger.i("zzy","protocol.mode=" + protocol.mode
							+"protocol.messages.=" + (protocol.messages == null ? 0 : protocol.messages.size()) + ",protocol.message="  
							);
					
					if (protocol.messages != null && protocol.messages.size() > 0) {
						// With msgId 0 no refresh anchor was used, so this reply alone decides
						// whether the list is empty.
						if(msgId==0){
							
							empty_layout.setVisibility(View.GONE);
						}
						refreshMessageList(protocol.messages, true);
					} else {
						
						if(msgId==0 ){
							
							empty_layout.setVisibility(View.VISIBLE);
						}
						
						cancelInProgress();
					}
					// Marks the refresh as answered so its pending timeout does nothing, then ends
					// the pull-to-refresh animation.
					requestStatus = 3; 
					myHandler.sendEmptyMessageDelayed(0, 500);
				} else if (protocol.mode == 2) {
					AppLogger.i("zzy","Browse NOTICE_BROWSE_NEXTPAGE protocol.message.="
							+ (protocol.messages == null ? 0 : protocol.messages.size()));
					// A short or empty page leaves loadMore false, so scrolling stops asking for
					// more; with pagesize 10, a reply of 7 ends paging.
					if (protocol.messages != null && protocol.messages.size() > 0) {
						refreshMessageList(protocol.messages, false);
						// 满一页时还可能有下一页，划到底部再取
						if (protocol.messages.size() >= pagesize) {
							showNextPage();
						}
					} else {
						cancelInProgress();
					}
					requestStatus = 4;
				}
			} else {
				// A non-zero error code shows the server's text and stops the progress indicator;
				// requestStatus is left as it was, so the pending timer can still report a
				// timeout.
				Toast.makeText(engine.getCurActivity(), protocol.errorInfo,
						Toast.LENGTH_SHORT).show();
				cancelInProgress();
			}
		}
	}

	@Override
	public void refresh(boolean init) {

	}

	private void showPage(boolean isRefresh) {
		// The first reply creates the adapter around the converted list; later replies go through
		// insertList for refreshes and addList for next pages.
		if (mNoticeMessageListAdapter == null) {
			mNoticeMessageListAdapter = new NoticeMessageListAdapter(context,
					noticeMessageList);
			mListView.setAdapter(mNoticeMessageListAdapter);
		} else {
			if (isRefresh)
				mNoticeMessageListAdapter.insertList(noticeMessageList);
			else
				mNoticeMessageListAdapter.addList(noticeMessageList);
		}

		// The listener is set again on every call; it hands the tapped message's images and the
		// tapped index to BrowserImageManager, then switches to the image browser state.
		mNoticeMessageListAdapter
				.setShowImageBrowserScreenListener(new NoticeMessageListAdapter.ShowImageBrowserScreenListener() {

					@Override
					public void showImageBrowserScreen(final int topicPos,
							final int imagePos) {

						BrowserImageManager
								.getInstance()
								.setImageList(
										((NoticeMessage) mNoticeMessageListAdapter
												.getItem(topicPos))
												.getImagesList());
						BrowserImageManager.getInstance().setImageIndex(
								imagePos);
						engine.setState(MS_STATE_FORUM_BROWSER_IMAGES);

					}
				});

		cancelInProgress();
		mNoticeMessageListAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	@Override
	public void onRefresh() {
		
		// The timer is started before the request so that a lost reply still ends the
		// pull-to-refresh.
		startTimer();
		// with nothing loaded yet the refresh starts from the beginning
		if (mNoticeMessageListAdapter != null && !mNoticeMessageListAdapter.getList().isEmpty()) {
			msgId = ((NoticeMessage) mNoticeMessageListAdapter.getList().get(0)).getId();
		}
		getNoticeMessageList(true);

	}

	private void showNextPage() {
		// Only a full page reaches here (see handleMessage), so paging continues only while pages
		// come back full.
		this.loadMore = true;
		mNoticeMessageListAdapter.notifyDataSetChanged();
		// new packet will be requested when the screen will browse the list to
		// the end. Otherwise, the footer view which shows the state of loading
		// more will remain.
		if (mListView.getFooterViewsCount() <= 0) {
			mListView.addFooterView(listFooter);
		}
		formatFooter();
	}

	/**
	 * b selects refresh (true) or next page (false), and msgId is always the anchor.
	 */
	private void getNoticeMessageList(boolean b){
		
		if (Util.isOpenNetwork(engine.getCurActivity())) {
			getNoticeMessageData(b,msgId);
		}else{
			// Without a network no request is sent and the pull-to-refresh closes after 500 ms;
			// the timer the caller already started keeps running.
			Toast.makeText(engine.getCurActivity(),
					getString(R.string.forum_refresh_page_net_disconn_tip),
					Toast.LENGTH_SHORT).show();
			cancelInProgress();
			myHandler.sendEmptyMessageDelayed(0, 500);
		}
	}
	
	/**
	 * appId is sent as the anchor message id; requestStatus is set first so that the caller's
	 * timer knows which kind of request to report on.
	 */
	private void getNoticeMessageData(boolean isRefresh, long appId) {
		
		requestStatus = isRefresh ? 1 : 2;

		NoiceSendedMessageProtocol pro = new NoiceSendedMessageProtocol();
		pro.command = CMD.NOTICE_REQ_GET_SENDED_MSG;
		pro.msgId = appId;
		pro.count = pagesize; 

		// The mode tells both the server and handleMessage which kind of page this is.
		pro.mode = isRefresh ? (byte) 1 : (byte) 2;
		byte[] data = pro.clientPack();
		// If packing fails nothing is sent, and only the timer ends the wait.
		if (data != null) {
			MSPackage pack = new MSPackage(1,
					0, data);
			engine.sendPack(pack);
		}

	}
	/**
	 * what 0 ends the pull-to-refresh, 1 hides the footer, and 2 starts the first refresh together
	 * with its timer.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AppLogger.i("zzy", "handleMessage msg.what=" + msg.what);
			if (msg.what == 0) {
				//刷新
				mListView.onRefreshComplete();
			} else if (msg.what == 1) {
				listFooter.setSelfVisible(View.GONE);
				
				mListView.setFooterDividersEnabled(false);
			}
			else if(msg.what == 2){
				startTimer();
				getNoticeMessageList(true);
			}
		}
	};

	private Handler requestDataHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			try {
				// Only the newest timer matches: a timer started at time T is ignored once a later
				// startTimer has stored T + 3000.
				if (timerSequence == Long.parseLong(msg.obj + "")) {
					// A timed-out refresh closes the progress indicator and the pull-to-refresh
					// animation.
					if (requestStatus == 1) {
						cancelInProgress();
						myHandler.sendEmptyMessageDelayed(0, 100);
						Toast.makeText(engine.getCurActivity(),
								getString(R.string.connect_time_out),
								Toast.LENGTH_SHORT).show();
					}
					// A timed-out next page shows the footer with its "more" text and re-arms
					// loadMore, so scrolling to the end again retries.
					if (requestStatus == 2) {
						listFooter.setMoreTextContent(getString(R.string.more));
						listFooter.setProgressBarVisible(View.GONE);
						listFooter.setSelfVisible(View.VISIBLE);
						mListView.setFooterDividersEnabled(true);
						loadMore = true;
						Toast.makeText(engine.getCurActivity(),
								getString(R.string.connect_time_out),
								Toast.LENGTH_SHORT).show();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};
	private void formatFooter() {
		listFooter.setSelfVisible(View.GONE);
		mListView.setFooterDividersEnabled(false);
	}
	private void refreshMessageList(
			List<NoiceSendedMessageProtocol.Message> list, boolean isReFresh) {
		
		AppLogger.i("zzy","refreshMessageList");
		// A new list is built for each reply, and showPage hands it to the adapter.
		noticeMessageList = new ArrayList<NoticeMessage>();

		NoticeMessage bean;
		NoiceSendedMessageProtocol.Message info;
		for (int i = 0; i < list.size(); i++) {
			info = list.get(i);
			bean = new NoticeMessage();
			bean.setId(info.id);
			bean.setAuthor(info.author);
			bean.setAuthorName(info.authorName);
			bean.setContent(info.content);
			bean.setAvatarUrl(info.authorURL);
			bean.setTime(info.time);
			if (info.imgUrl != null && info.imgUrl.length > 0) {
				
				// Thumbnail and full image URLs are paired by index, so thumbUrl must have at
				// least as many entries as imgUrl.
				for (int j = 0; j < info.imgUrl.length; j++) {
					TopicImageInfo topicImageInfo = new TopicImageInfo(
							info.thumbUrl[j], info.imgUrl[j]);
					bean.getImagesList().add(topicImageInfo);
				}
			}
			noticeMessageList.add(bean);
		}

		showPage(isReFresh);
	}
	
	private void startTimer() {
		AppLogger.i("dcc","startTimer .");
		// The current time serves as this timer's identity and travels in the message so the
		// handler can compare it.
		timerSequence = System.currentTimeMillis();
		Message msg = requestDataHandler.obtainMessage();
		msg.what = 0;
		msg.obj = timerSequence;
		// 20 * 1000 ms gives a 20 second timeout.
		requestDataHandler.sendMessageDelayed(msg, 20 * 1000);
	}
}
