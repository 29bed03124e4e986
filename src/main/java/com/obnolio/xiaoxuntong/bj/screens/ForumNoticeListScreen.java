/*
 * Shows the reply notices for one forum, read from the NoticeCommentManager singleton and
 * displayed by a ForumNoticeCommentAdapter built on the manager's notice list, with
 * notifyDataSetChanged called after each change to that list. NoticeParamManager holds the current
 * forum id and the forum filter list, and this screen keeps its own index and FilterInfo for the
 * chosen forum. onCreateView must run first: it finds that index, builds the forum radio group,
 * loads unread notices (or a first page of read ones) and wires a footer that pages in older
 * notices. refresh, the context menu and the delete popup later change the list, and
 * refreshFilterText recounts the unread and total figures after each change.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.forum.FilterInfo;
import com.obnolio.xiaoxuntong.bj.forum.NoticeCommentInfo;
import com.obnolio.xiaoxuntong.bj.forum.NoticeCommentManager;
import com.obnolio.xiaoxuntong.bj.forum.NoticeParamManager;
import com.obnolio.xiaoxuntong.bj.forum.TopicCommentInfo;
import com.obnolio.xiaoxuntong.bj.forum.TopicDetailParam;
import com.obnolio.xiaoxuntong.bj.forum.TopicInfo;
import com.obnolio.xiaoxuntong.bj.forum.TopicListManager;
import com.obnolio.xiaoxuntong.bj.forum.adapter.ForumNoticeCommentAdapter;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import java.util.List;

public class ForumNoticeListScreen extends ScreenBase{
	private TopBar topbar;
	private View footer;
	private ListView listView;
	private NoticeCommentManager manager;
	private ForumNoticeCommentAdapter adapter;
	private Animation animation;
	
	/**
	 * Position of the row last long-pressed; the context menu handlers read it to decide which
	 * notice to name or delete.
	 */
	private int selectedIndex = 0;
	/**
	 * Created on the first tap of the delete button and reused afterwards.
	 */
	private PopupWindow deletePopupWindow = null;
	private View deletePopupLayout = null;
	private TextView footer_content_tv;
	private RadioGroup filter_rg = null;
	
	/**
	 * Index into the filter list; radio buttons are added in that list's order, so it also indexes
	 * the children of filter_rg.
	 */
	private int selectedForumIndex = 0;
	private FilterInfo selectedFilterInfo = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v =  inflater.inflate(R.layout.forum_notice_list, container, false);
		
		manager = NoticeCommentManager.getInstance();
		// Must run before the next line, which uses the index it sets to pick the FilterInfo whose
		// name and total drive the title and footer.
		setSelectedForumIndex();
		selectedFilterInfo = NoticeParamManager.getInstance().getFilterForumList().get(selectedForumIndex);
		
		topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		
		String title = getRadioButtonText(selectedFilterInfo.getForumName());
		topbar.getTilte().setText(title);
		topbar.getTilte().setClickable(true);
		topbar.getTilte().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppLogger.i("dcc", "onClick title");
				// The radio group only gets buttons when there is more than one forum, so the
				// title toggles it only in that case.
				if(NoticeParamManager.getInstance().getFilterForumList().size() > 1) {
					if(filter_rg.getVisibility() == View.GONE) {
						RadioButton rb = (RadioButton) filter_rg.getChildAt(selectedForumIndex);
						// Checking the button before making the group visible matters: if the
						// check changes state, the listener hides the group and shows the footer,
						// and the next two lines override that.
						rb.setChecked(true);
						
						filter_rg.setVisibility(View.VISIBLE);
						controlFooterVisible(View.GONE);
					} else {
						filter_rg.setVisibility(View.GONE);
						controlFooterVisible(View.VISIBLE);
					}
				}
	        }
        });
		topbar.getRightBtn().setVisibility(View.VISIBLE);
		topbar.getRightBtn().setBackgroundResource(R.drawable.title_btn_del);
		
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			@Override
	        public void onClick(View v) {
				engine.managerBackToStack();
	        }
        });
		
		topbar.getRightBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteCommentNoticeWindow();
			}
		});
		
		filter_rg = (RadioGroup) v.findViewById(R.id.filter_rg);
		addRadioItem();
		
		listView = (ListView) v.findViewById(R.id.listView);
		footer = inflater.inflate(R.layout.forum_notice_list_footer, null);
		footer_content_tv = (TextView) footer.findViewById(R.id.footer_content_tv);
		
		// Unread notices are loaded first; only when there are none is a page of read notices
		// fetched, with Long.MAX_VALUE as the starting cursor where later pages pass the last
		// shown notice's reply comment ID.
		manager.getUnReadNoticeList(NoticeParamManager.getInstance().getForumId());
		if(manager.getNoticeList().size() <= 0) {
			int count = manager.getReadNoticeListNextPage(NoticeParamManager.getInstance().getForumId(), Long.MAX_VALUE);
			changeFooterText(count);
		}
		
		adapter = new ForumNoticeCommentAdapter(engine.getCurActivity(), manager.getNoticeList());
		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each tap pages in older read notices after the last one shown, then compares the
				// list size with the forum's total: with 20 shown of 25 the footer keeps offering
				// earlier notices, and at 25 it hides.
				int size = manager.getNoticeList().size();
				if(size <= 0) {
					manager.getReadNoticeListNextPage(NoticeParamManager.getInstance().getForumId(), Long.MAX_VALUE);
				} else {
					manager.getReadNoticeListNextPage(NoticeParamManager.getInstance().getForumId(), 
							manager.getNoticeList().get(size - 1).getReplyCommentID());
				}
				
				int total = selectedFilterInfo.getTotalCount();
				changeFooterTextTip(manager.getNoticeList().size(), total);
				adapter.notifyDataSetChanged();			
			}
		});
		
		registerForContextMenu(listView);
		// The footer is added once and before setAdapter, the order older Android ListView
		// versions require for footers.
		if(listView.getFooterViewsCount() <= 0) { 
			listView.addFooterView(footer);
		}
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
					long id) {
				selectedIndex = pos;
				
				// Returning false lets the long press go on to open the context menu registered
				// above.
				return false;
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				AppLogger.i("dcc", "onItemClick pos="+pos);
				
				// The clicked position is used as an index into the notice list; the chosen topic
				// and forum ids go into the TopicDetailParam singleton before the engine switches
				// to the detail state.
				if(manager.getNoticeList().size() > 0) {
					TopicDetailParam.getInstance().setTopicId(manager.getNoticeList().get(pos).getTopicID());
					TopicDetailParam.getInstance().setForumId(manager.getNoticeList().get(pos).getForumId());
					engine.setState(MS_STATE_FORUM_TOPIC_DETAIL);
				}
			}
		});
		
		return v;
	}

	/**
	 * With a single forum only its total count is stored and no buttons are built. Otherwise each
	 * forum gets a radio button labelled with its notice name followed by unread and total counts,
	 * e.g. "(3/12)" for 3 unread of 12.
	 */
	private void addRadioItem() {
		List<FilterInfo> filterList = NoticeParamManager.getInstance().getFilterForumList();
		if(filterList.size() <= 1) {
			FilterInfo filterInfo = filterList.get(0);
			int totalCount = manager.getAllReadNoticeCountByForumId(filterList.get(0).getForumId());
			filterInfo.setTotalCount(totalCount);
		} else {
			for(int i=0; i<filterList.size(); i++) {
				FilterInfo filterInfo = filterList.get(i);
				final RadioButton rb = new RadioButton(engine.getCurActivity());
				
				final String prefix = getRadioButtonText(filterInfo.getForumName());
				filterInfo.setUnReadCount(manager.getUnReadNoticeCountByForumId(filterList.get(i).getForumId()));
				filterInfo.setTotalCount(manager.getAllReadNoticeCountByForumId(filterList.get(i).getForumId()));
				
				String rbTitle = prefix;
				rbTitle += "(" + filterInfo.getUnReadCount() + "/" + filterInfo.getTotalCount() + ")";
				
				rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.forum_notice_radio_btn_font_size));
				rb.setText(rbTitle);
				
				final int index = i;
				final long forumId = filterList.get(index).getForumId();
				rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
			            // Selecting a forum makes it current in NoticeParamManager, reloads that
			            // forum's unread notices and retitles the bar; losing the check marks the
			            // left forum's notices read and recounts the labels.
			            if(isChecked) {
			            	AppLogger.i("dcc", "index="+index);
			            	
			            	selectedForumIndex = index;
			          
			            	selectedFilterInfo = NoticeParamManager.getInstance().getFilterForumList().get(index);
			            	
			            	filter_rg.setVisibility(View.GONE);
			            	controlFooterVisible(View.VISIBLE);
			        		
			            	NoticeParamManager.getInstance().setForumId(forumId);
			            	refreshFilterText();			            	
			            	
				    		manager.getUnReadNoticeList(NoticeParamManager.getInstance().getForumId());
				    		adapter.notifyDataSetChanged();
				    		topbar.getTilte().setText(prefix);
				    		
				    		changeFooterTextTip(manager.getNoticeList().size(), selectedFilterInfo.getTotalCount());
			            } else {
			            	manager.updateReadState(forumId);	
			            	refreshFilterText();
			            }
			        }
				});
				
				// Tapping the already checked button fires no check change, so this listener
				// closes the group and restores the footer in that case.
				rb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						filter_rg.setVisibility(View.GONE);
						controlFooterVisible(View.VISIBLE);
						AppLogger.i("dcc", "onClick="+index);
					}
				});
				
				filter_rg.addView(rb, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));				
			}
		}
	}
	
	/**
	 * When the name is longer than two characters and contains "论坛" after its first character, the
	 * last two characters are dropped before "消息" is added; otherwise "消息" is simply appended, so
	 * a two-character "论坛" becomes "论坛消息".
	 */
	private String getRadioButtonText(String forumName) {
		int length = forumName.length();
    	String noticeForumName = "";
		 if(length > 2 && forumName.indexOf("论坛") > 0) {
			 noticeForumName = forumName.substring(0, length - 2) + "消息";
		 } else {
			 noticeForumName = forumName + "消息";
		 }
		 
		 return noticeForumName;
	}
	
	@Override
	public void handleMessage(Bundle data) {
		
	}

	/**
	 * Pulls newly arrived unread notices, copies them into the topic lists, then updates read
	 * state and counts. The copy step only takes notices whose read flag is "0", and it runs
	 * before updateReadState here.
	 */
	@Override
	public void refresh(boolean init) {
		AppLogger.i("dcc", "ForumNoticeListScreen refresh");
		manager.getUnReadNoticeListWhenNewNotice(NoticeParamManager.getInstance().getForumId());
		addNoticeCommentToTopicList();
		manager.updateReadState(NoticeParamManager.getInstance().getForumId());
		refreshFilterText();
		adapter.notifyDataSetChanged();
		 
		// Example: with a forum total of 12, a list of 10 shows the read-earlier prompt, 12 hides
		// the footer and 0 shows the no-data text.
		changeFooterText(manager.getNoticeList().size());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	/**
	 * The footer shows only for a positive count. For example, 10 or 15 shows it, while 0
	 * hides it.
	 */
	private void formatFooter(int count) {
		if(count > 0) {
			footer.setVisibility(View.VISIBLE);
			listView.setFooterDividersEnabled(true);
		} else {
			footer.setVisibility(View.GONE);
			listView.setFooterDividersEnabled(false);
		}
	}
	
	@Override
	public void onResume() {
		// Each time the screen resumes, the current forum's notices are marked read.
		super.onResume();
		manager.updateReadState(NoticeParamManager.getInstance().getForumId());
	}
	
	/**
	 * Turns each notice into a TopicCommentInfo, saves it through TopicListManager, and appends it
	 * to every loaded topic with the same id.
	 */
	private void addNoticeCommentToTopicList() {
		TopicListManager topicManager = TopicListManager.getInstance();
		List<NoticeCommentInfo> noticeList = NoticeCommentManager.getInstance().getNoticeList();
		
		if(noticeList.size() > 0) {
			for(int i=0; i<noticeList.size(); i++) {
				long topicId = noticeList.get(i).getTopicID();
				NoticeCommentInfo noticeInfo = noticeList.get(i);
				
				// 判断是否已经同步过
				if(!noticeInfo.isHasSynchToCommentTable()) {
					// 判断是否未读
					if( noticeInfo.getIsRead().equals(String.valueOf(0)) ) {
						final TopicCommentInfo commentInfo = new TopicCommentInfo(noticeInfo.getReplyCommentID(), noticeInfo.getFollowerID(), 
								noticeInfo.getFollowerName(), noticeInfo.getCommentAuthorID(), noticeInfo.getCommentAuthorName(), 
								noticeInfo.getContent(), noticeInfo.getDate());
						commentInfo.setTopicId(topicId);
						
						// 同步操作
						topicManager.saveCommentDataByCommentId(commentInfo);
						
						int topicSize = topicManager.getTopicList().size();
						for(int j=0; j<topicSize; j++) {
							final TopicInfo topicInfo = topicManager.getTopicList().get(j);
									
							if(topicId == topicInfo.getId()) {
								// Skips the append when the comment id is already in the topic's
								// list, so the same comment is not added to that list twice.
								if(!isExistsInCommentList(commentInfo.getId(), topicInfo.getCommentsList())) {
									topicInfo.getCommentsList().add(commentInfo);
								}
							}
						}
						
						// 置已经同步标志
						noticeInfo.setHasSynchToCommentTable(true);
					}
				}
			}
		}
	}
	
	/**
	 * Linear scan by comment id; an empty list yields false.
	 */
	private boolean isExistsInCommentList(long commentId, List<TopicCommentInfo> commentList) {
		boolean ret = false;
		for(int i=0; i<commentList.size(); i++) {
			TopicCommentInfo commentInfo = commentList.get(i);
			
			if(commentInfo.getId() == commentId) {
				ret = true;
				break;
			}
		}
		
		return ret;
	}
	
	@Override
	public void onBack() {
		engine.managerBackToStack();
	}

	@Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    AppLogger.i("dcc", "onCreateContextMenu");
	    
	    // Header shows the follower name of the long-pressed notice; the only item added has id 1.
	    menu.setHeaderTitle(manager.getNoticeList().get(selectedIndex).getFollowerName());
        menu.add(0, 1, 0, getString(R.string.del_msg)); 
    }
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AppLogger.i("dcc", "onContextItemSelected");
		// The item id is not checked, since delete is the only entry. The notice is removed from
		// storage and then from the list at the same index.
		manager.deleteNoticeByCommentId(manager.getNoticeList().get(selectedIndex).getReplyCommentID());
		
		manager.getNoticeList().remove(selectedIndex);
		refreshFilterText();
		adapter.notifyDataSetChanged();
		// When the last notice is deleted, the next page of read notices is loaded so the screen
		// is not left blank.
		if(manager.getNoticeList().size() <= 0) {
			int count = manager.getReadNoticeListNextPage(NoticeParamManager.getInstance().getForumId());
			changeFooterText(count);
			adapter.notifyDataSetChanged();
		}
		
		return super.onContextItemSelected(item);
	}
	
	private void clearAllNotice() {
		// Deletes stored notices for the current forum and empties the list; a tip of (0, 0) makes
		// the footer show the no-data text.
		manager.deleteAllNotice(NoticeParamManager.getInstance().getForumId());
		manager.getNoticeList().clear();
		refreshFilterText();
		adapter.notifyDataSetChanged();
		changeFooterTextTip(0, 0);
	}

	public void showDeleteCommentNoticeWindow() {
		// A popup built earlier is only shown again if it is not already visible.
		if(deletePopupWindow != null ) {
			if(!deletePopupWindow.isShowing()) {
				deletePopupWindow.showAtLocation(engine.getCurActivity().getWindow().getDecorView(),  Gravity.BOTTOM, 0, 0);
			}
		} else {
			deletePopupLayout = LayoutInflater.from(engine.getCurActivity()).inflate(R.layout.delete_comment_notice_pop_window, null);
			
			Button delete_btn = (Button) deletePopupLayout.findViewById(R.id.delete_btn);
			delete_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					clearAllNotice();
					deletePopupWindow.dismiss();
				}
			});
			
			Button cancleBtn = (Button) deletePopupLayout.findViewById(R.id.cancel_btn);
			cancleBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					deletePopupWindow.dismiss();
				}
			});
			
			deletePopupWindow =  new PopupWindow(engine.getCurActivity());
			deletePopupWindow.setFocusable(true);
			// A background drawable is set because older Android PopupWindow versions need one to
			// dismiss on outside touches and back presses.
			deletePopupWindow.setBackgroundDrawable(new BitmapDrawable());
			deletePopupWindow.setContentView(deletePopupLayout);
		
			deletePopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			deletePopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			deletePopupWindow.setAnimationStyle(R.style.popuStyle);
			deletePopupWindow.showAtLocation(engine.getCurActivity().getWindow().getDecorView(),  Gravity.BOTTOM, 0, 0);
		}
	}
	
	/**
	 * Decides the footer from the shown count against the selected forum's total: no notices, more
	 * to load, or everything loaded.
	 */
	private void changeFooterText(int count) {
		int total = selectedFilterInfo.getTotalCount();
		if(count <= 0) {
			footer_content_tv.setText(getString(R.string.forum_notice_no_data));
			footer.setVisibility(View.VISIBLE);
			listView.setFooterDividersEnabled(true);
		} else if(count > 0 &&  (total - count) > 0) {
			footer_content_tv.setText(getString(R.string.forum_notice_read_early_msg));
			footer.setVisibility(View.VISIBLE);
			listView.setFooterDividersEnabled(true);
		} else { 
			footer.setVisibility(View.GONE);
			listView.setFooterDividersEnabled(false);
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		
		// On being shown again, an empty list loads a first read page, while a filled list asks
		// how many notices follow the last one and shows the footer only if that count is
		// positive.
		if(!hidden) {
			if(manager.getNoticeList().size() <= 0) {
				int count = manager.getReadNoticeListNextPage(NoticeParamManager.getInstance().getForumId());
				changeFooterText(count);
			} else {
				int size = manager.getNoticeList().size();
				int count = manager.getReadNoticeListCountNextPage(NoticeParamManager.getInstance().getForumId(), 
						manager.getNoticeList().get(size - 1).getReplyCommentID());
				formatFooter(count);
			}
			
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Builds a one-second slide-in animation whose listener makes the filter group visible at both
	 * start and end; it is not started here.
	 */
	private void showAnimation() {
		animation = AnimationUtils.loadAnimation(engine.getCurActivity(), R.anim.enter_lefttoright);
		animation.setDuration(1000);
		animation.setFillBefore(false);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				filter_rg.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationStart(Animation animation) {
				filter_rg.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * Finds the position of the current forum id in the filter list. If the id is absent, the
	 * previous value is kept; with one forum or none the index is 0.
	 */
	private void setSelectedForumIndex() {
		long forumId = NoticeParamManager.getInstance().getForumId();
		int size = NoticeParamManager.getInstance().getFilterForumList().size();
		if(size > 1) {
			List<FilterInfo> filterList = NoticeParamManager.getInstance().getFilterForumList();
			
			for(int i=0; i<size; i++) {
				if(forumId == filterList.get(i).getForumId()) {
					selectedForumIndex = i;
					break;
				}
			}
		} else {
			selectedForumIndex = 0;
		}
	}
	
	/**
	 * Example: total 0 shows the no-data text, 20 of 25 shows the read-earlier prompt, and 25 of
	 * 25 hides the footer.
	 */
	private void changeFooterTextTip(int count, int total) {
		AppLogger.i("dcc", "changeFooterTextTip count="+count+", total="+total);
		if(total <= 0) {
			footer_content_tv.setText(getString(R.string.forum_notice_no_data));
			footer.setVisibility(View.VISIBLE);
			listView.setFooterDividersEnabled(true);
		} else if(total > 0 && count < total) {
			footer_content_tv.setText(getString(R.string.forum_notice_read_early_msg));
			footer.setVisibility(View.VISIBLE);
			listView.setFooterDividersEnabled(true);
		} else { 
			footer.setVisibility(View.GONE);
			listView.setFooterDividersEnabled(false);
		}
	}
	
	/**
	 * Any value other than View.VISIBLE, INVISIBLE included, hides the footer and its divider.
	 */
	private void controlFooterVisible(int visible) {
		if(visible == View.VISIBLE) {
			footer.setVisibility(View.VISIBLE);
			listView.setFooterDividersEnabled(true);
		} else {
			footer.setVisibility(View.GONE);
			listView.setFooterDividersEnabled(false);
		}
	}
	
	/**
	 * Recomputes the same unread and total counts as addRadioItem but rewrites the existing
	 * buttons, relying on filter_rg's children being in filter list order.
	 */
	private void refreshFilterText() {
		List<FilterInfo> filterList = NoticeParamManager.getInstance().getFilterForumList();
		
		if(filterList.size() <= 1) {
			FilterInfo filterInfo = filterList.get(0);
			int totalCount = manager.getAllReadNoticeCountByForumId(filterList.get(0).getForumId());
			filterInfo.setTotalCount(totalCount);
		} else {
			for(int i=0; i<filterList.size(); i++) {
				FilterInfo filterInfo = filterList.get(i);
				RadioButton rb = (RadioButton) filter_rg.getChildAt(i);
				
				String prefix = getRadioButtonText(filterInfo.getForumName());
				filterInfo.setUnReadCount(manager.getUnReadNoticeCountByForumId(filterList.get(i).getForumId()));
				filterInfo.setTotalCount(manager.getAllReadNoticeCountByForumId(filterList.get(i).getForumId()));
				
				String rbTitle = prefix;
				rbTitle += "(" + filterInfo.getUnReadCount() + "/" + filterInfo.getTotalCount() + ")";
				
				rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.forum_notice_radio_btn_font_size));
				rb.setText(rbTitle);
			}
		}
	}
}
