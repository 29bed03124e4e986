/*
 * Lets the user tick several message topics and delete them: topics with no synced session are
 * deleted locally at once, and the rest go to the server in a delete request. onCreateView builds
 * the list over MessageManager's topics. delTopics holds the selected Topic objects, and
 * isCheckedMap holds each topic id's tick state so recycled rows can be redrawn. The confirm
 * dialog shows a progress indicator and calls requestDeleteSessions, which sends one
 * DeleteMessageProtocol for the synced topics. The reply comes back through handleMessage to
 * dealDeleteSessionsResult, which removes the confirmed topics and sessions and resets the
 * selection. checkDel keeps the delete button enabled only while something is selected.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.DeleteMessageProtocol;
import com.obnolio.microschool.protocol.SessionPair;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.db.SQL_DEF;
import com.obnolio.xiaoxuntong.bj.message.MessageManager;
import com.obnolio.xiaoxuntong.bj.message.SessionInfo;
import com.obnolio.xiaoxuntong.bj.message.SyncSessionManager;
import com.obnolio.xiaoxuntong.bj.message.Topic;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;

public class TopicDeleteScreen extends ScreenBase implements SQL_DEF, CMD {

	public static final String TAG = TopicDeleteScreen.class
			.getCanonicalName();

	/** 数据库引用 */
	private static SQLiteDatabase db;

	private ListView mTopicList;
	private MessageManager mMessageManger;
	/**
	 * Topics ticked for deletion, in the order they were ticked; it shrinks as topics are deleted
	 * and is cleared once a delete round finishes.
	 */
	private Vector<Topic> delTopics;
	/**定义上下文*/
	private Context context;
	/** 自定义顶部栏 */
	private TopBar topbar;
	/**联系人操作对象*/
	private MSContact mContact;

	private TopicDelListAdapter topicDelListAdapter;
	//保存是否选中的Map
	private Map<Long,Boolean> isCheckedMap = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		db = MSsqlite.getDb();
		mMessageManger = MessageManager.getManager();
		mContact = MSContact.getContact();
		// Selection state is rebuilt empty each time the view is created, so ticks never carry
		// over from an earlier showing.
		delTopics = new Vector<Topic>();
		isCheckedMap = new HashMap<Long,Boolean>();
	    View v = inflater.inflate(R.layout.topic_delete_list, container, false);
		context = v.getContext();
		// 获取顶部栏
		topbar = (TopBar) v.findViewById(R.id.top_bar);
		// 设置模式
		topbar.setMode(1);
		// 设置标题
		topbar.getTilte().setText(R.string.mult_detete);
		// 显示删除按钮
		topbar.getRightBtn().setBackgroundResource(R.drawable.title_btn_del);

		/**点击删除按钮*/
		topbar.getRightBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				  new AlertDialog.Builder(v.getContext()).setTitle(R.string.tip)
				     .setMessage(R.string.del_topics_tip)
				     .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					  @Override
					  public void onClick(DialogInterface dialog, int which) {
						  /**请求删除*/
						  showInProgress(R.string.wait, true, true);  
						  // The progress indicator is closed by handleMessage when a packet
						  // arrives, or directly in requestDeleteSessions when only local topics
						  // were selected.
						  requestDeleteSessions();
					  }
				    }).setNegativeButton(R.string.cancel, null).show();
			}
		});
		/** 左按钮返回事件 */
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				engine.backToLastState();
			}
		});
		
		mTopicList = (ListView)v.findViewById(R.id.topic_delete_list);
		
		/**设置是否选择的Map**/
		Iterator<Topic> iter = mMessageManger.getTopics().iterator();
		// Every topic present now gets a false entry; getView unboxes these values, so it relies
		// on each listed topic id having an entry.
		while (iter.hasNext()) {
		    Topic value = iter.next();
		    isCheckedMap.put(value.mTopicId, false);
		}	
		
		/**设置适配器*/
		topicDelListAdapter = new TopicDelListAdapter(container.getContext(),
				mMessageManger.getTopics());
		mTopicList.setAdapter(topicDelListAdapter);
		/**列表项点击事件*/
		mTopicList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CheckBox isCheck = (CheckBox)view.findViewById(R.id.topic_chkbox);
				// Rows are shown in reverse vector order, so row position 0 maps to the last
				// element; with 5 topics, position 1 reads index 3.
				int lastIndex = mMessageManger.getTopics().size() - 1;
				Topic t = mMessageManger.getTopics().get(lastIndex - position);
				// The tap flips the checkbox directly and keeps delTopics and isCheckedMap in
				// step; the contains checks stop a topic from being added twice or removed when
				// absent.
				if(isCheck.isChecked()){
					isCheck.setChecked(false);
					if(delTopics.contains(t)){
						delTopics.remove(t);
						isCheckedMap.put(t.mTopicId, false);
					}
						
				}else{
					isCheck.setChecked(true);
					if(!delTopics.contains(t)){
						delTopics.add(t);
						isCheckedMap.put(t.mTopicId, true);
					}
				}
				checkDel();
		}});

		// This runs once at start with an empty selection, so the delete button begins disabled.
		checkDel();
	   return v;
	}
	/**判断可点击性*/
	public void checkDel(){
		if(delTopics.size() > 0){
			topbar.getRightBtn().setEnabled(true);
		}else{
			topbar.getRightBtn().setEnabled(false);
		}
	}
	
	@Override
	public void refresh(boolean init) {
	}

	@Override
	public void handleMessage(Bundle data) {
		AppLogger.i("dcc", "MessageListScreen handleMessage");
		// The reply arrives under the key "pack", and the progress indicator is dismissed for any
		// packet, whether or not it is a delete reply.
		AbstractProtocol pack = (AbstractProtocol) data.get("pack");
		cancelInProgress();
		// 删除消息协议处理
		if (pack instanceof DeleteMessageProtocol) {
			DeleteMessageProtocol protocol = (DeleteMessageProtocol) pack;
			AppLogger.i("dcc",
					"DeleteMessageProtocol handleMessage pro.errorCode="
							+ protocol.errorCode + ", pro.errorInfo="
							+ protocol.errorInfo);
			dealDeleteSessionsResult(protocol);
			   
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	/**
	 * send request to server to delete the sessions of the selected topics
	 */
	public void requestDeleteSessions() {
		AppLogger.i("dcc", "requestDeleteSessions() TopicDeleteScreen");
		
		// 只有网络已连接，才可以请求删除
		if (!this.checkNetConnected()) {
			return;
		}
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		if(delTopics == null || delTopics.size() == 0){
			return;
		}
		final Vector<SessionPair> sessions = new Vector<SessionPair>();
		List<Topic> delLocalTopicList = new ArrayList<Topic>();
		/** 找出选中topic对应的SessionInfo */
		for (Topic t : delTopics) {
			// A topic with no session for this user exists only locally and is queued for
			// immediate deletion; any other topic becomes a SessionPair (index and type) for the
			// server request.
			SessionInfo session = SyncSessionManager.getInstance()
					.getSessionByTopic(userId, t.mTopicId);
			if (session == null) {
				delLocalTopicList.add(t);
				continue;
			}
			SessionPair sessionPair = new SessionPair();
			sessionPair.sessionID = session.getSessionIndex();
			sessionPair.sessionType = session.getSessionType();
			sessions.add(sessionPair);
		}
		/**直接删除本地topic*/
		for(Topic t : delLocalTopicList){
			   // These removals run after the scan, not inside the for-each over delTopics,
			   // because removing from the Vector during its own for-each would throw
			   // ConcurrentModificationException.
			   mMessageManger.delTopic(t);  //删除Topic
			   delTopics.remove(t); //删除会话列表中元素
		}

		// 如果该topic存在与服务端，则向服务器请求删除
		if (sessions.size() > 0) {
			delLocalTopicList.clear();
			DeleteMessageProtocol protocol = new DeleteMessageProtocol();
			protocol.command = MSG_REQ_MSG_DELETE_MSG;
			// protocol.sessions takes an array, so the vector is copied element by element,
			// keeping its order.
			SessionPair[] sessionArray = new SessionPair[sessions.size()];
			int i = 0;
			for (SessionPair s : sessions) {
				sessionArray[i] = s;
				++i;
			}
			protocol.sessions = sessionArray;

			byte[] data = protocol.clientPack();
			if (null != data) {
				engine.sendPack(new MSPackage(1, 0L, data));
			}
		}else if(delLocalTopicList.size() > 0 ) {//如果本地topic，直接释放界面
				// Because delTopics was non-empty, exactly one of the two branches runs; on this
				// local-only path no server reply will come, so the selection, list and button are
				// reset here.
				cancelInProgress();
				delTopics.clear(); //移除删除所有topic
				topicDelListAdapter.notifyDataSetChanged();
				checkDel();
				Toast.makeText(context,com.obnolio.xiaoxuntong.bj.R.string.tip_delete_msg_success, Toast.LENGTH_SHORT).show();
	    }
	}

	/**
	 * deal with delete session protocol calc statistics
	 * 
	 * @param protocol
	 */
	private void dealDeleteSessionsResult(DeleteMessageProtocol protocol) {
		AppLogger.i("dcc", "dealDeleteSessionsResult TopicDeleteScreen");
		
		int errorCnt = 0;  //失败的计数器
		// With no result map nothing below runs, so the selection, list and toast are left as they
		// were.
		if (null != protocol.sessionResults) {
			Set<Map.Entry<SessionPair, Byte>> set = protocol.sessionResults
					.entrySet();
			Iterator<Map.Entry<SessionPair, Byte>> it = set.iterator();
			while (it.hasNext()) {
				Map.Entry<SessionPair, Byte> entry = it.next();
				SessionPair sessionPair = entry.getKey();
				// A status of 0 or 3 counts as a successful delete for that session, and any other
				// value counts as a failure.
				byte isDeleteSuccess = entry.getValue();
				AppLogger.i("dcc", "sessionPair.sessionID="
						+ sessionPair.sessionID + ", sessionPair.sessionType="
						+ sessionPair.sessionType + ", isDeleteSuccess="
						+ isDeleteSuccess);
				long userId = UserManager.getInstance().getUserInfo()
						.getUserId();
				for (Iterator<Topic> delTopicsIterator = delTopics.iterator(); delTopicsIterator
						.hasNext();) {
					Topic t = delTopicsIterator.next();
					SessionInfo session = SyncSessionManager.getInstance()
							.getSessionByTopic(userId, t.mTopicId);
					if (null == session)
						continue;
					// A match needs both the session index and the session type; on success the
					// topic, the stored session and the cached session are all removed.
					if (session.getSessionIndex() == sessionPair.sessionID
							&& session.getSessionType() == sessionPair.sessionType
							&& (0 == isDeleteSuccess || 3 == isDeleteSuccess)) {
						AppLogger.i("dcc", "session.getSessionIndex()="
								+ session.getSessionIndex()
								+ ", session.getSessionType()="
								+ session.getSessionType());
						mMessageManger.delTopic(t); // 删除关联的topic数据
						SyncSessionManager.getInstance().delSession(session); // 删除本地的session数据
						SyncSessionManager.getInstance().delSessionInCache(
								session); // 删除缓存中的session数据
					    delTopics.remove(t) ; //移除会话列表
						// The break also ends iteration right after delTopics is changed through
						// the Vector, which the iterator would otherwise reject with
						// ConcurrentModificationException on its next call.
						break; //一次循环删除成功就退出循环
					}else if (session.getSessionIndex() == sessionPair.sessionID
							&& session.getSessionType() == sessionPair.sessionType
							&& (0 != isDeleteSuccess && 3 != isDeleteSuccess)){
						// A failure is counted once for each selected topic whose session matches
						// that entry.
						errorCnt ++;  //删除失败的计数器
				    }
				}
		     }
		   // Anything still selected, failures included, is dropped; for example, two successes
		   // and one status-1 entry give errorCnt 1, so the failure toast shows.
		   delTopics.clear(); //移除删除所有topic
		   topicDelListAdapter.notifyDataSetChanged();
		   checkDel();
			if(errorCnt <= 0){
				Toast.makeText(context,com.obnolio.xiaoxuntong.bj.R.string.tip_delete_msg_success, Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(context,com.obnolio.xiaoxuntong.bj.R.string.tip_delete_msg_failed, Toast.LENGTH_SHORT).show();
			}

	   }
	}
	/**
	 * 对列表适配器的扩展
	 * 边缘提示主题、主题、消息
	 * 
	 */
	public class TopicDelListAdapter extends ChatMsgListAdapter {

		/**
		 * Reuses ChatMsgListAdapter's row view and TopicListHolder, and adds group headers, the
		 * checkbox and the time text on top.
		 */
		public TopicDelListAdapter(Context context, Vector<Topic> topics) {
			super(context, topics);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			TopicListHolder holder = (TopicListHolder) v.getTag();
			int lastIndex = topics.size() - 1;
			Topic curTopic = topics.get(lastIndex - position);
			AppLogger.i("item"+ position + "===" +curTopic.mTopicId+"=="+ isCheckedMap.get(curTopic.mTopicId));
			// 判断是否需要显示分组标题
			boolean needShowTitle = false;
			Topic lastTopic = null;
			if (position > 0) {
				// The row drawn above this one is one index higher in the vector; a header shows
				// only on row 0 or where the group changes, so groups 1,1,2 put headers on rows 0
				// and 2.
				lastTopic = topics.get(lastIndex - position + 1);
			}
			Context context = v.getContext();
			CharSequence t = null;
			// Groups 1 to 4 are today, yesterday, the day before yesterday and earlier, and 5 is
			// the pinned header; any other value leaves t null.
			if (curTopic.mTopicGroup == 1) {
				t = context.getText(R.string.topic_of_today);
			} else if (curTopic.mTopicGroup == 2) {
				t = context.getText(R.string.topic_of_yestoday);
			} else if (curTopic.mTopicGroup == 3) {
				t = context.getText(R.string.topic_of_the_day_before_yestoday);
			} else if (curTopic.mTopicGroup == 4) {
				t = context.getText(R.string.topic_of_several_days_ago);
			} else if (curTopic.mTopicGroup == 5) {
				t = context.getText(R.string.top_topic);
			}
			if (lastTopic == null
					|| curTopic.mTopicGroup != lastTopic.mTopicGroup) {
				needShowTitle = true;
			}

			if (needShowTitle) {
				holder.topicTitle.setText(t);
				holder.topicTitleBar.setVisibility(View.VISIBLE);
			} else {
				holder.topicTitleBar.setVisibility(View.GONE);
			}
			holder.isCheck.setVisibility(View.VISIBLE);
			// Rows are recycled, so the tick is always set from isCheckedMap rather than left as
			// the reused view had it.
			if (isCheckedMap.get(curTopic.mTopicId)){
				holder.isCheck.setChecked(true);
			}else{
				holder.isCheck.setChecked(false);
			}
			// Pads hours and minutes to two digits, so 9:05 becomes "09:05" while 14:30 stays
			// "14:30".
			String time = (curTopic.mLatestRecTime.getHours() > 9 ? ""
					: "0")
					+ curTopic.mLatestRecTime.getHours()
					+ ":"
					+ (curTopic.mLatestRecTime.getMinutes() > 9 ? ""
							: "0") + curTopic.mLatestRecTime.getMinutes();
			short group = curTopic.mTopicGroup;
			// 置顶的topic按实际日期显示时间
			if (curTopic.mTopicGroup == 5) {
				// A pinned topic takes its time format from checkDate on its latest receive time
				// instead of from group 5.
				group = curTopic.checkDate(curTopic.mLatestRecTime);
			}
			// Any group value outside 1 to 4 leaves the time text untouched by this method.
			if (group == 1) {
				holder.time.setText(time);
			} else if (group == 4) {
				// getMonth is zero-based, hence the +1: month 2 with date 7 renders as 3月7日.
				holder.time.setText((curTopic.mLatestRecTime.getMonth() + 1)
						+ "月" + curTopic.mLatestRecTime.getDate() + "日");
			} else if (group == 2) {
				holder.time.setText("昨天 " + time);
			} else if (group == 3) {
				holder.time.setText("前天 " + time);
			}
			return v;
		}
	}
}
