/*
 * Shows received notice messages in a pull-to-refresh list and pages through them by sending list
 * requests and handling their replies. onCreateView posts AUTO_REFRESH_DATA, which calls
 * getNoticeMessageList and then getNoticeMessageData to send a mode-1 packet. Scrolling to the
 * bottom sends a mode-2 packet keyed on the last item's id. handleMessage receives each
 * NoiceMessageListProtocol reply, turns it into NoticeMessage objects in refreshMessageList and
 * hands them to the adapter through showPage. startTimer stamps timerSequence and posts a timeout,
 * and requestDataHandler uses requestStatus to decide which part of the UI to restore.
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
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.notice.NoiceMessageListProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.forum.BrowserImageManager;
import com.obnolio.xiaoxuntong.bj.forum.TopicImageInfo;
import com.obnolio.xiaoxuntong.bj.message.MessageManager;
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

public class NoticeRecvMessageScreen extends ScreenBase implements
		MsgPullListView.OnRefreshListener {

	/**
	 * Created lazily by showPage on the first non-empty reply, so it stays null until then.
	 */
	private NoticeMessageListAdapter mNoticeMessageListAdapter;

	private MsgPullListView mListView;
	private TopicListFooterView listFooter;
	private FrameLayout empty_layout;
	/**
	 * Gate for next-page fetches: cleared when a fetch starts, and set again by showNextPage, by a
	 * next-page timeout, or when the network is down.
	 */
	private boolean loadMore = true;
	private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	/**
	 * Number of messages asked for per request; a mode-2 reply that fills a whole page re-enables
	 * paging.
	 */
	private byte pagesize = (byte) 10;

	/**
	 * Stamp of the most recent startTimer call; a timeout carrying an older stamp is ignored.
	 */
	private long timerSequence = 0;
	private final static int REFRESH_COMPLETE = 0;
	private final static int SET_FOOTER_GONE = 1;
	private final static int AUTO_REFRESH_DATA = 2;
	private final static int TIMER_NOTICERECVMESSAGE_DELAY = 20 * 1000;
	/**
	 * REQUEST_* values are set when a packet is sent and RESPONSE_* when a successful reply
	 * arrives, so a timeout that fires after the reply matches neither request state and does
	 * nothing.
	 */
	private final static int REQUEST_NULL = 0;
	private final static int REQUEST_PULLDOWN = 1;
	private final static int REQUEST_RIGHTFOOT = 2;
	private final static int RESPONSE_PULLDOWN = 3;
	private final static int RESPONSE_RIGHTFOOT = 4;
	private int requestStatus = REQUEST_NULL;
	/**
	 * Id of the first adapter item, captured in onRefresh and sent with mode-1 requests; 0 means
	 * no refresh cursor yet, which is the only case where the empty layout is toggled.
	 */
	private long msgId = 0;

	ScreenBase self;
	Context context;
	boolean isLastRow = false;
	boolean isRefresh = false;
	private NoticeMessageManager manager;
	List<NoticeMessage> noticeMessageList;

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AppLogger.i("zzy", "handleMessage msg.what=" + msg.what);
			if (msg.what == REFRESH_COMPLETE) {
				mListView.onRefreshComplete();
			} else if (msg.what == SET_FOOTER_GONE) {
				listFooter.setSelfVisible(View.GONE);
				mListView.setFooterDividersEnabled(false);
			} else if (msg.what == AUTO_REFRESH_DATA) {
				getNoticeMessageList(true);
			}
		}
	};

	// Fires after the request timeout; ignored unless it belongs to the latest request
	private Handler requestDataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// msg.obj holds the boxed stamp; for example, startTimer at 1000 and again at 5000
				// leaves the first timeout carrying 1000, which does not match 5000, so it is
				// dropped.
				if (timerSequence == Long.parseLong(msg.obj + "")) {
					if (requestStatus == REQUEST_PULLDOWN) {
						myHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE,
								100);
						Toast.makeText(
								NoticeRecvMessageScreen.this.engine
										.getCurActivity(),
								getString(R.string.connect_time_out),
								Toast.LENGTH_SHORT).show();
					}
					if (requestStatus == REQUEST_RIGHTFOOT) {
						// Puts the footer back into its clickable "more" state and reopens
						// loadMore so the user can retry by scrolling again.
						listFooter.setMoreTextContent(getString(R.string.more));
						listFooter.setProgressBarVisible(View.GONE);
						listFooter.setSelfVisible(View.VISIBLE);
						mListView.setFooterDividersEnabled(true);
						loadMore = true;
						Toast.makeText(
								NoticeRecvMessageScreen.this.engine
										.getCurActivity(),
								getString(R.string.connect_time_out),
								Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		self = this;
		View v = inflater.inflate(R.layout.notice_recv_message_list, container,
				false);
		// Kept for building the adapter in showPage.
		context = v.getContext();
		manager = NoticeMessageManager.getInstance();
		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.master_notice_title);
		topbar.getRightBtn().setVisibility(View.INVISIBLE);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				doBack();
			}
		});
		empty_layout = (FrameLayout) v.findViewById(R.id.empty_layout);
		mListView = (MsgPullListView) v.findViewById(R.id.notice_message_listview);
		mListView.setOnRefreshListener(this);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: first visible 5, 6 visible, 11 total gives 5 + 6 == 11, so the bottom
				// row is showing.
				isLastRow = ((firstVisibleItem + visibleItemCount) == totalItemCount);
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				NoticeRecvMessageScreen.this.scrollState = scrollState;
				// A fetch starts only once scrolling settles at the bottom and no other fetch is
				// open.
				if (isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& loadMore) {
					AppLogger.i("dcc", "******************loading more. time="
							+ new Date());
					// Both flags are cleared before the network check so that repeated idle events
					// cannot start duplicate fetches.
					loadMore = false;
					isLastRow = false;
					if (checkNetConnected()) {
						listFooter
								.setMoreTextContent(getString(R.string.text_loading));
						listFooter.setProgressBarVisible(View.VISIBLE);
						startTimer();

						// The id of the last loaded item serves as the cursor for the mode-2
						// request.
						int index = mNoticeMessageListAdapter.getList().size();
						long noticeId = ((NoticeMessage) mNoticeMessageListAdapter.getList()
								.get(index - 1)).getId();
						getNoticeMessageData(false, noticeId);
					} else {
						loadMore = true;
					}
				}
			}
		});

		// 为ListView添加Footer
		if (listFooter == null) {
			listFooter = (TopicListFooterView) engine.getCurActivity().getLayoutInflater()
					.inflate(R.layout.forum_pull_listview_footer, null);
		}
		listFooter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				listFooter.setMoreTextContent(getString(R.string.text_loading));
				listFooter.setProgressBarVisible(View.VISIBLE);
			}
		});
		// Adding the footer only when none exists keeps a second copy off the list.
		if (mListView.getFooterViewsCount() <= 0)
			mListView.addFooterView(listFooter);
		mListView.setAdapter(null);
		showInProgress(R.string.data_loading, true, true);
		// Posted rather than called directly, so the first request runs from the looper after
		// onCreateView returns.
		myHandler.sendEmptyMessage(AUTO_REFRESH_DATA);
		// The footer stays hidden until a full next page arrives.
		formatFooter();
		MessageManager.getManager().unReadMsg = false;
		return v;
	}

	public void showInProgress(int text_id, boolean bIndeterminate,
			boolean bCancelable) {
		String text = getString(text_id);
		showInProgress(text, bIndeterminate, bCancelable);
	}

	private void doBack() {
		engine.setState(MS_STATE_TOPIC, false);
	}

	public void onBack() {
		doBack();
	}

	/**
	 * Only list replies are handled; any other packet type is ignored.
	 */
	public void handleMessage(Bundle data) {
		AbstractProtocol pack = (AbstractProtocol) data.get("pack");

		if (pack instanceof NoiceMessageListProtocol) {

			NoiceMessageListProtocol protocol = (NoiceMessageListProtocol) pack;
			AppLogger.i("dcc", "pro.errorCode=" + (int) protocol.errorCode
					+ ", pro.errorInfo=" + protocol.errorInfo);
			if (protocol.errorCode == 0) {
				// Mode 1 answers a refresh and mode 2 answers a next-page request, matching the
				// modes set in getNoticeMessageData.
				if (protocol.mode == 1) {
					AppLogger.i("zzy", "protocol.mode=" + (int) protocol.mode
							+ "protocol.messages.=" + (protocol.messages == null ? 0 : protocol.messages.size())
							+ ",protocol.message=");
					if (protocol.messages != null && protocol.messages.size() > 0) {
						// With a refresh cursor already set, an empty pull-down reply leaves the
						// current items visible instead of showing the empty layout.
						if (msgId == 0) {
							empty_layout.setVisibility(View.GONE);
						}

						refreshMessageList(protocol.messages, true);
					} else {
						if (msgId == 0) {
							empty_layout.setVisibility(View.VISIBLE);
						}
						cancelInProgress();
					}
					// Marks the reply as received, which disarms the pending timeout, then closes
					// the refresh header after 500 ms.
					requestStatus = RESPONSE_PULLDOWN;
					myHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 500);
				} else if (protocol.mode == 2) {
					AppLogger.i("zzy", "Browse NOTICE_BROWSE_NEXTPAGE protocol.message.="
							+ (protocol.messages == null ? 0 : protocol.messages.size()));
					if (protocol.messages != null && protocol.messages.size() > 0) {
						
						refreshMessageList(protocol.messages, false);
						// 满一页时还可能有下一页，划到底部再取
						if (protocol.messages.size() >= pagesize) {
							// Example: with pagesize 10, a reply of 10 items re-arms paging, while
							// a reply of 7 leaves loadMore false, so no further scroll-triggered
							// fetch happens.
							showNextPage();
						}
					} else {
						cancelInProgress();
					}
					requestStatus = RESPONSE_RIGHTFOOT;

				}
			} else {
				// On a server error the server's message text is shown and requestStatus stays at
				// its request value.
				Toast.makeText(engine.getCurActivity(), protocol.errorInfo,
						Toast.LENGTH_SHORT).show();
				cancelInProgress();
			}
		}
	}

	public void refresh(boolean init) {
	}

	/**
	 * The first call builds the adapter from noticeMessageList; later calls merge the new batch
	 * through insertList for a refresh or addList for a next page.
	 */
	private void showPage(boolean isRefresh) {

		if (mNoticeMessageListAdapter == null) {
			mNoticeMessageListAdapter = new NoticeMessageListAdapter(context,
					noticeMessageList);
			mListView.setAdapter(mNoticeMessageListAdapter);
		} else {
			if (isRefresh)
				mNoticeMessageListAdapter.insertList(noticeMessageList);
			else {
				mNoticeMessageListAdapter.addList(noticeMessageList);
			}
		}

		mNoticeMessageListAdapter
				.setShowImageBrowserScreenListener(new NoticeMessageListAdapter.ShowImageBrowserScreenListener() {
					@Override
					public void showImageBrowserScreen(int topicPos, int pos) {
						// Hands the tapped message's images and the chosen index to the shared
						// browser manager before switching to the image browser state.
						BrowserImageManager.getInstance().setImageList(
								((NoticeMessage) mNoticeMessageListAdapter
										.getItem(topicPos)).getImagesList());
						BrowserImageManager.getInstance().setImageIndex(pos);
						engine.setState(MS_STATE_FORUM_BROWSER_IMAGES);
					}
				});
		cancelInProgress();
		mNoticeMessageListAdapter.notifyDataSetChanged();

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onRefresh() {
		startTimer();
		if (mNoticeMessageListAdapter != null
				&& mNoticeMessageListAdapter.getList().size() > 0) {
			// Uses the first item's id as the cursor for the refresh request.
			msgId = ((NoticeMessage) mNoticeMessageListAdapter.getList().get(0)).getId();
		}
		getNoticeMessageList(true);

	}

	private void showNextPage() {
		// Re-enables scroll paging after a full page.
		loadMore = true;
		mNoticeMessageListAdapter.notifyDataSetChanged();
		if (mListView.getFooterViewsCount() <= 0)
			mListView.addFooterView(listFooter);
		formatFooter();
	}

	private void getNoticeMessageList(boolean b) {
		// When offline, no request is sent: a toast appears and the refresh header closes after
		// 500 ms.
		if (Util.isOpenNetwork(engine.getCurActivity())) {
			getNoticeMessageData(b, msgId);
		} else {
			Toast.makeText(
					engine.getCurActivity(),
					getString(R.string.forum_refresh_page_net_disconn_tip),
					Toast.LENGTH_SHORT).show();
			cancelInProgress();
			myHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 500);
		}
	}

	/**
	 * @param isPullUp true for a refresh request, false for the next page
	 * @param msgId
	 */
	private void getNoticeMessageData(boolean isPullUp, long msgId) {

		// Set before sending so that a timeout knows whether to restore the refresh header or the
		// footer.
		requestStatus = isPullUp ? REQUEST_PULLDOWN : REQUEST_RIGHTFOOT;
		NoiceMessageListProtocol protocol = new NoiceMessageListProtocol();
		protocol.command = CMD.NOTICE_REQ_GET_MSG;
		protocol.msgId = msgId;
		protocol.count = pagesize;
		protocol.mode = isPullUp ? (byte) 1 : (byte) 2;
		byte[] data = protocol.clientPack();
		// If packing fails nothing is sent; any timeout already started by startTimer will still
		// restore the UI.
		if (data != null) {
			engine.sendPack(new MSPackage(1, 0L, data));
		}
	}

	private void formatFooter() {
		listFooter.setSelfVisible(View.GONE);
		mListView.setFooterDividersEnabled(false);
	}

	private void refreshMessageList(List<NoiceMessageListProtocol.Message> list, boolean isReFresh) {
		AppLogger.i("zzy", "refreshMessageList");
		 // A fresh list is built on every reply and passed to the adapter as one batch.
		 noticeMessageList = new ArrayList<NoticeMessage>();
		for (NoiceMessageListProtocol.Message info : list) {
			NoticeMessage message = new NoticeMessage();

			message.setId(info.id);
			message.setAuthor(info.author);
			message.setAuthorName(info.authorName);
			message.setContent(info.content);
			message.setAvatarUrl(info.authorURL);
			message.setTime(info.time);

			if (info.imgUrl != null && info.imgUrl.length > 0) {
				for (int i = 0; i < info.imgUrl.length; i++) {
					// thumbUrl[i] is paired with imgUrl[i], so thumbUrl must be at least as long
					// as imgUrl.
					TopicImageInfo image = new TopicImageInfo(info.thumbUrl[i],
							info.imgUrl[i]);
					message.getImagesList().add(image);
				}
			}
			 noticeMessageList.add(message);

		}
		showPage(isReFresh);
	}

	private void startTimer() {
		AppLogger.i("dcc", "startTimer .");
		// The current time becomes the stamp, so each call replaces the stamp of any earlier timer
		// still pending.
		timerSequence = System.currentTimeMillis();
		Message msg = requestDataHandler.obtainMessage();
		msg.what = 0;
		msg.obj = timerSequence;
		requestDataHandler.sendMessageDelayed(msg,
				TIMER_NOTICERECVMESSAGE_DELAY);
	}

}
