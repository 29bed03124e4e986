/*
 * Keeps the gateway connection and all work that depends on it on the main looper. NetClient
 * events enter through handler. A connect leads to gateway login, then activation (phone number
 * and password) or user login (userId and password). Login is followed by a full contact sync and
 * chained message pulls, and then finishLoginSync sends LOGIN_SUCCESS plus follow-up requests.
 * Incoming bytes are turned into protocol objects by command number and either sent to the current
 * screen, turned into a toast, or handled in process. Session flags are cleared together by
 * resetSession, and breaks are retried with a doubling delay.
 */
package com.obnolio.xiaoxuntong.bj.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.google.gson.Gson;
import com.obnolio.microschool.protocol.*;
import com.obnolio.microschool.protocol.notice.MasterContactProtocol;
import com.obnolio.microschool.protocol.notice.NoiceMessageListProtocol;
import com.obnolio.microschool.protocol.notice.NoiceSendedMessageProtocol;
import com.obnolio.microschool.protocol.notice.NoticeMessagePushedProtocol;
import com.obnolio.microschool.protocol.notice.SendNoticeMessageProtocol;
import com.obnolio.xiaoxuntong.bj.Conf;
import com.obnolio.xiaoxuntong.bj.Engine;
import com.obnolio.xiaoxuntong.bj.Microschool;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.ad.AdConst;
import com.obnolio.xiaoxuntong.bj.ad.AdvertisementInfo;
import com.obnolio.xiaoxuntong.bj.ad.GetAdvertisementRunnable;
import com.obnolio.xiaoxuntong.bj.contact.Contact;
import com.obnolio.xiaoxuntong.bj.contact.Group;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.contact.Parent;
import com.obnolio.xiaoxuntong.bj.contact.TabUrlManager;
import com.obnolio.xiaoxuntong.bj.contact.UserInfo;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.forum.ForumInfo;
import com.obnolio.xiaoxuntong.bj.forum.ForumListManager;
import com.obnolio.xiaoxuntong.bj.forum.NoticeCommentManager;
import com.obnolio.xiaoxuntong.bj.message.FavoriteManager;
import com.obnolio.xiaoxuntong.bj.message.GroupTopic;
import com.obnolio.xiaoxuntong.bj.message.MSMessage;
import com.obnolio.xiaoxuntong.bj.message.MSMessageRecevier;
import com.obnolio.xiaoxuntong.bj.message.MessageManager;
import com.obnolio.xiaoxuntong.bj.message.SessionInfo;
import com.obnolio.xiaoxuntong.bj.message.SyncSessionManager;
import com.obnolio.xiaoxuntong.bj.message.Topic;
import com.obnolio.xiaoxuntong.bj.net.NetClient;
import com.obnolio.xiaoxuntong.bj.net.NET_CLIENT_DEF;
import com.obnolio.xiaoxuntong.bj.setting.CreditsInfo;
import com.obnolio.xiaoxuntong.bj.setting.CreditsManager;
import com.obnolio.xiaoxuntong.bj.setting.GeneralInfo;
import com.obnolio.xiaoxuntong.bj.setting.PrivacyInfo;
import com.obnolio.xiaoxuntong.bj.setting.RechargeManager;
import com.obnolio.xiaoxuntong.bj.setting.TeachInfo;
import com.obnolio.xiaoxuntong.bj.setting.TeachInfoManager;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.JsonUtil;
import com.obnolio.xiaoxuntong.bj.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 后台消息服务：持有到网关的长连接（NetClient），负责网关登录、用户激活/登录、心跳、断线重连、
 * 通讯录同步、消息收发及回执、论坛/公告推送、收藏夹回复、版本检查和新消息提醒。
 * 每个回复按命令字解包成协议类，再以 SERVICE_MSG_DEF 的编号广播给 Engine。
 * 所有网络事件都在主线程的 handler 中处理，与界面使用同一批管理类。
 */
public class MessageService extends Service {

	private static final String TAG = "MessageService";

	public static final String ACTION_BASE = "com.obnolio.xiaoxuntong.bj.action.RECV_MSG";

	/**
	 * A heartbeat is sent every 60 s, and each tick also checks lastReceiveTime. With nothing
	 * received after connect, the checks at 60 s and 120 s pass and the one at 180 s (more than
	 * 150 s) drops the link.
	 */
	private static final long HEARTBEAT_INTERVAL = 60 * 1000;
	/** 超过这么久没收到任何数据就认为连接已断 */
	private static final long HEARTBEAT_TIMEOUT = 150 * 1000;
	/**
	 * Each scheduled retry uses the current delay and then doubles it up to the cap: 2, 4, 8, 16,
	 * 32, 60, 60 s. Gateway login success and reconnectSocket reset it to 2 s.
	 */
	private static final long RECONNECT_MIN_DELAY = 2 * 1000;
	private static final long RECONNECT_MAX_DELAY = 60 * 1000;

	/**
	 * These ids are also the PendingIntent request codes in showNotification, so each kind keeps
	 * its own intent; clearNotifyMessage cancels only the message and notice ids.
	 */
	private static final int NOTIFY_ID_MSG = 1;
	private static final int NOTIFY_ID_SYSTEM = 2;
	private static final int NOTIFY_ID_KICK_OUT = 3;
	private static final int NOTIFY_ID_NOTICE = 4;

	/** 按界面处理的回复，以 SHOW_TOAST_MSG 交给当前界面的 refresh(false, bundle) */
	private static final int ROUTE_TOAST = 3;
	/** 交给当前界面 handleMessage 的回复 */
	private static final int ROUTE_SCREEN = 10;
	/** 由服务自己处理的回复或推送 */
	private static final int ROUTE_SERVICE = 0;

	/** 命令字 -> 协议类、去向 */
	private static final Map<Integer, Class<? extends AbstractProtocol>> PROTOCOLS = new HashMap<Integer, Class<? extends AbstractProtocol>>();
	/**
	 * Filled together with PROTOCOLS by map; onPackage logs and drops any command found in neither
	 * table.
	 */
	private static final Map<Integer, Integer> ROUTES = new HashMap<Integer, Integer>();

	/**
	 * Keeps both tables in step; mapping the same command twice would overwrite the earlier entry
	 * in both.
	 */
	private static void map(int command, Class<? extends AbstractProtocol> cls, int route) {
		PROTOCOLS.put(command, cls);
		ROUTES.put(command, route);
	}

	static {
		// 网关、登录
		map(0x0102, GatewayLoginProtocol.class, ROUTE_SERVICE);
		map(0x0106, HeartBeatProtocol.class, ROUTE_SERVICE);
		map(0x0107, ConnectionDropProtocol.class, ROUTE_SERVICE);
		map(0x1102, UserLoginProtocol.class, ROUTE_SERVICE);
		map(0x1104, UserLogoutProtocol.class, ROUTE_SERVICE);
		// 用户
		map(0x1202, UserActiveProtocol.class, ROUTE_SERVICE);
		map(0x1204, ContactTeacherProtocol.class, ROUTE_SERVICE);
		map(0x1206, ContactSignProtocol.class, ROUTE_SERVICE);
		map(0x1208, ContactSearchProtocol.class, ROUTE_SCREEN);
		map(0x1210, ContactAddRequestProtocol.class, ROUTE_SCREEN);
		map(0x1212, ContactParentProtocol.class, ROUTE_SERVICE);
		map(0x1214, ContactAddConfirmProtocol.class, ROUTE_TOAST);
		// These two commands reuse the classes of 0x1204 and 0x1212; process tells them apart and
		// passes push=true only for these.
		map(0x1222, ContactTeacherProtocol.class, ROUTE_SERVICE);
		map(0x1224, ContactParentProtocol.class, ROUTE_SERVICE);
		map(0x1226, ContactQuickGroupCreateProtocol.class, ROUTE_SCREEN);
		map(0x1228, UserFavoriteProtocol.class, ROUTE_SERVICE);
		map(0x1230, UserAccountProtocol.class, ROUTE_SCREEN);
		map(0x1232, FeedbackProtocol.class, ROUTE_SCREEN);
		map(0x1234, TeachingInfoProtocol.class, ROUTE_SCREEN);
		map(0x1236, UserPrivacyProtocol.class, ROUTE_SCREEN);
		map(0x1238, UserInfoGetProtocol.class, ROUTE_SCREEN);
		map(0x1240, ContactCustomDeleteProtocol.class, ROUTE_SCREEN);
		map(0x1242, ContactGroupDeleteProtocol.class, ROUTE_SCREEN);
		map(0x1246, ContactAliasModifyProtocol.class, ROUTE_SCREEN);
		map(0x1248, UserPwdBackProtocol.class, ROUTE_SCREEN);
		map(0x1250, ClientUpgradeCheckProtocol.class, ROUTE_SERVICE);
		map(0x1252, NewVersionCheckProtocol.class, ROUTE_SCREEN);
		map(0x1254, ChildInfoModifySubmitProtocol.class, ROUTE_SCREEN);
		map(0x1256, ContactGroupModifyProtocol.class, ROUTE_SCREEN);
		map(0x1260, HomePageTopicCountProtocol.class, ROUTE_SCREEN);
		map(0x1262, UserInfoUpdateNewProtocol.class, ROUTE_TOAST);
		map(0x1264, ParentInfoModifySubmitProtocol.class, ROUTE_SCREEN);
		map(0x1265, PushContactUpdateProtocol.class, ROUTE_SERVICE);
		map(0x1268, ContactSchoolTeacherProtocol.class, ROUTE_SCREEN);
		map(0x1270, ContactClassParentProtocol.class, ROUTE_SCREEN);
		// 消息
		map(0x2102, SendMessageProtocol.class, ROUTE_SERVICE);
		map(0x2103, PushMessageProtocol.class, ROUTE_SERVICE);
		map(0x2105, NoticeMessageSentProtocol.class, ROUTE_SERVICE);
		map(0x2108, PullMessageProtocol.class, ROUTE_SERVICE);
		map(0x2109, NoticeMessageReceivedProtocol.class, ROUTE_SERVICE);
		map(0x210C, SafflowerCountProtocol.class, ROUTE_SCREEN);
		map(0x210E, SafflowerRecordsProtocol.class, ROUTE_SCREEN);
		map(0x2115, SyncCloudMessageProtocol.class, ROUTE_SCREEN);
		map(0x2117, ReplyMessageProtocol.class, ROUTE_SERVICE);
		map(0x2118, NoticeMessageRepliedProtocol.class, ROUTE_SERVICE);
		map(0x211A, MassMessageStatusProtocol.class, ROUTE_SCREEN);
		map(0x211C, DeleteMessageProtocol.class, ROUTE_SCREEN);
		map(0x2123, GetMessageSmartSilentProtocol.class, ROUTE_SERVICE);
		map(0x2125, SetMessageSmartSilentProtocol.class, ROUTE_SCREEN);
		map(0x2126, PushSystemMessageProtocol.class, ROUTE_SERVICE);
		// 支付
		map(0x3102, ExpireTimeProtocol.class, ROUTE_SERVICE);
		map(0x3104, DenominationProtocol.class, ROUTE_SCREEN);
		map(0x3106, RechargeProtocol.class, ROUTE_SCREEN);
		// 班级圈
		map(0x4102, ForumListProtocol.class, ROUTE_SERVICE);
		map(0x4104, ForumBrowseProtocol.class, ROUTE_SCREEN);
		map(0x4106, ForumPublishTopicProtocol.class, ROUTE_SCREEN);
		map(0x4108, ForumPublishCommentProtocol.class, ROUTE_SCREEN);
		map(0x4112, ForumDeletePublishProtocol.class, ROUTE_SCREEN);
		map(0x4114, ForumDeleteCommentProtocol.class, ROUTE_SCREEN);
		map(0x4116, ForumHomepageProtocol.class, ROUTE_SCREEN);
		map(0x4118, ForumChangeBGImageProtocol.class, ROUTE_SCREEN);
		map(0x4122, ForumGetTopicProtocol.class, ROUTE_SCREEN);
		map(0x4126, ForumChangeHomepageBGImageProtocol.class, ROUTE_SCREEN);
		map(0x4127, NoticeForumCommentProtocol.class, ROUTE_SERVICE);
		map(0x4128, NoticeForumTopicProtocol.class, ROUTE_SERVICE);
		map(0x412A, ForumNoticeReceivedProtocol.class, ROUTE_SERVICE);
		map(0x412C, PullForumNoticeProtocol.class, ROUTE_SERVICE);
		// 公告
		map(0x6102, MasterContactProtocol.class, ROUTE_SCREEN);
		map(0x6104, SendNoticeMessageProtocol.class, ROUTE_SCREEN);
		map(0x6106, NoiceMessageListProtocol.class, ROUTE_SCREEN);
		// Same class as 0x6106 but a different route: 0x6106 is forwarded to the screen, while
		// 0x6107 is handled by onNoticeBookPush.
		map(0x6107, NoiceMessageListProtocol.class, ROUTE_SERVICE);
		map(0x6110, NoiceSendedMessageProtocol.class, ROUTE_SCREEN);
	}

	/** 界面是否在前台 */
	private static boolean appRunning = false;

	private final MessageBinder binder = new MessageBinder();

	private SQLiteDatabase db;
	/**
	 * The current client; null after closeNet until ensureConnected creates a new one.
	 */
	private NetClient netClient;
	/** 连接中被关闭的 NetClient，连上后立即断开 */
	private final List<NetClient> staleClients = new ArrayList<NetClient>();
	/** 待发送的包（登录前） */
	private final LinkedList<MSPackage> packQueue = new LinkedList<MSPackage>();

	/**
	 * Set only in onDestroy; once true, ensureConnected, scheduleReconnect and shutdown stop
	 * opening new connections.
	 */
	private boolean destroyed = false;
	/** 是否用保存的账号自动登录；shutdown 和被踢后为 false，startService/checkLoginState 后为 true */
	private boolean autoLogin = true;
	/** startService 之后用手机号和密码激活 */
	private boolean activating = false;
	/**
	 * Session stages in the order they become true: connected (socket up, set in onConnected),
	 * gatewayLogin, loggingIn while an activation or login is unanswered, then login. resetSession
	 * clears all of them.
	 */
	private boolean connected = false;
	private boolean gatewayLogin = false;
	private boolean loggingIn = false;
	private boolean login = false;
	/** 登录后的通讯录和消息同步是否还没完成（完成后发 LOGIN_SUCCESS） */
	private boolean syncing = false;
	/** 登录同步是否显示加载界面 */
	private boolean loading = false;
	/** 本次通讯录推送更新是否全量 */
	private boolean pushSyncAll = false;
	/** 本轮拉取得到的新消息 */
	private MSMessage pulledLastMsg = null;
	/**
	 * pulledCount and pulledSilent accumulate across chained pull replies and are reset only when
	 * the last reply (remain 0) has been processed.
	 */
	private int pulledCount = 0;
	private boolean pulledSilent = true;

	/**
	 * Updated on connect and on every received packet, whatever its command.
	 */
	private long lastReceiveTime = 0;
	private long reconnectDelay = RECONNECT_MIN_DELAY;

	/** 是否响新消息提示音 */
	private boolean pullMsgRinging = true;
	/**
	 * The one ringtone that may be playing; ring stops it before starting another.
	 */
	private Ringtone ringtone;
	/** 最后一条通知消息的发送者（联系人id），-1 表示没有 */
	private long reciMsgTopicId = -1;

	public class MessageBinder extends Binder {
		public MessageService getService() {
			return MessageService.this;
		}
	}

	/**
	 * NetClient events, download completions, timers and advertisement results all run on this
	 * looper's thread, so the flags and managers are changed from one thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NET_CLIENT_DEF.NET_CONNECT_SUCCESS:
				onConnected();
				break;
			case NET_CLIENT_DEF.NET_DISCONNECT:
			case NET_CLIENT_DEF.NET_CONNECT_FAIL:
				onNetBroken((String) msg.obj);
				break;
			case NET_CLIENT_DEF.NET_RECEIVED_MSG:
				// Any packet counts as a sign of life for the heartbeat check, not only heartbeat
				// replies.
				lastReceiveTime = System.currentTimeMillis();
				onPackage((byte[]) msg.obj);
				break;
			case NET_CLIENT_DEF.NET_NOTIFY_SEND_PROGRESS:
				// Progress reports refer to the local message id given to sendMsgData; a message
				// no longer in memory is skipped.
				MSMessage m = MessageManager.getManager().findMessage(msg.getData().getLong("msg_id"));
				if (m != null) {
					m.sendProgress = msg.getData().getInt("process");
				}
				break;
			}
		}
	};

	private final Runnable heartbeatRunnable = new Runnable() {
		public void run() {
			// When not connected the loop stops without re-posting itself; onConnected starts it
			// again.
			if (!isConnected()) {
				return;
			}
			if (System.currentTimeMillis() - lastReceiveTime > HEARTBEAT_TIMEOUT) {
				AppLogger.e(TAG, "heartbeat timeout");
				// The client is closed here and then reported like a socket error, which resets
				// the session and schedules a reconnect.
				closeNet();
				onNetBroken("heartbeat timeout");
				return;
			}
			// Heartbeat replies fall into process's default branch, so their only effect is the
			// lastReceiveTime update above.
			send(new HeartBeatProtocol(), 0x0105);
			handler.postDelayed(this, HEARTBEAT_INTERVAL);
		}
	};

	private final Runnable reconnectRunnable = new Runnable() {
		public void run() {
			ensureConnected();
		}
	};

	/** 网络恢复时立即重连 */
	private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Resets the backoff, so a restored network reconnects at once instead of waiting out
			// the current delay.
			if (isOpenNetwork() && !isConnected()) {
				reconnectSocket();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		AppLogger.i(TAG, "onCreate");
		db = MSsqlite.getDb(this);
		// Engine 的 onServiceConnected 要读取用户id，必须先初始化
		if (!UserManager.getInstance().isInit()) {
			// Done before anything else reads the UserInfo, including the connect started below.
			UserManager.getInstance().initialize(db);
		}
		UserManager.getInstance().openDir();
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		ensureConnected();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!isConnected()) {
			ensureConnected();
		}
		// START_STICKY asks the system to recreate the service after it is killed, and onCreate
		// then reconnects.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		AppLogger.i(TAG, "onDestroy");
		// Set before shutdown so that shutdown does not reconnect.
		destroyed = true;
		shutdown();
		// Drops pending heartbeat and reconnect runnables as well as any posted download or
		// advertisement callbacks.
		handler.removeCallbacksAndMessages(null);
		unregisterReceiver(connectivityReceiver);
		super.onDestroy();
	}

	// ---------------------------------------------------------------- 给 Engine 的接口

	public int getVersion() {
		return this instanceof MessageServiceParent ? Conf.VERSION_TYPE_PARENT : Conf.VERSION_TYPE_TEACHER;
	}

	private boolean isTeacher() {
		// Only bits 24–31 of the version are compared; any value whose top byte is 1 counts as
		// teacher.
		return (getVersion() >> 24) == 0x01;
	}

	public static void notifyAppRuning(boolean running) {
		appRunning = running;
	}

	public boolean isLogin() {
		// A stale login flag with no live socket is reported as not logged in.
		return login && isConnected();
	}

	public boolean isOpenNetwork() {
		return Util.isOpenNetwork(this);
	}

	public int getNetClientState() {
		// STATE_CONNECT_INIT is reported when no client exists.
		return netClient == null ? NetClient.STATE_CONNECT_INIT : netClient.getState();
	}

	public long getReciMsgTopicId() {
		return reciMsgTopicId;
	}

	public void clearNotifyMessage() {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(NOTIFY_ID_MSG);
		nm.cancel(NOTIFY_ID_NOTICE);
		// -1 means no pending personal-message sender, as set by notifyNewMessage.
		reciMsgTopicId = -1;
	}

	/**
	 * 新消息提示音开关；关闭时同时停止正在响的提示音
	 */
	public void setPullMsgRinging(boolean ringing) {
		pullMsgRinging = ringing;
		if (!ringing && ringtone != null) {
			ringtone.stop();
		}
	}

	/**
	 * 立即重连（重置等待时间）
	 */
	public void reconnectSocket() {
		reconnectDelay = RECONNECT_MIN_DELAY;
		ensureConnected();
	}

	/**
	 * 保存的用户或忘记密码流程：继续/开始登录，结果以 LOGIN_SUCCESS / LOGIN_FAIL / USER_NOT_FOUND 报告
	 */
	public void checkLoginState() {
		autoLogin = true;
		if (isLogin()) {
			// While the login sync is running, finishLoginSync sends LOGIN_SUCCESS itself, so it
			// is not sent twice.
			if (!syncing) {
				broadcast(SERVICE_MSG_DEF.LOGIN_SUCCESS, null);
			}
		} else if (!isConnected()) {
			// With no connection, login happens later in onGatewayLogin after the reconnect
			// succeeds.
			reconnectSocket();
		} else if (gatewayLogin && !loggingIn && canAutoLogin()) {
			sendUserLogin();
		}
	}

	/**
	 * 登录界面保存手机号和密码后调用：用它们激活（登录）
	 */
	public void startService() {
		AppLogger.i(TAG, "startService");
		autoLogin = true;
		// Makes the next gateway login send activation instead of a userId login.
		activating = true;
		pullMsgRinging = true;
		// When already logged in, the old connection is dropped and the session flags cleared
		// before activation starts on a fresh socket.
		if (login) {
			// 已登录时用新的连接重新登录
			closeNet();
			resetSession();
		}
		// On an existing gateway session activation is sent at once; otherwise onGatewayLogin
		// sends it after reconnecting.
		if (gatewayLogin && isConnected()) {
			sendActive();
		} else {
			reconnectSocket();
		}
	}

	/**
	 * 退出登录：注销、断开连接、清空待发队列。服务继续运行，并重新建立一个不登录的网关连接
	 * （忘记密码等登录前的请求要用）。
	 */
	public void shutdown() {
		AppLogger.i(TAG, "shutdown");
		// With autoLogin off, the gateway login after the reconnect below does not log back in.
		autoLogin = false;
		activating = false;
		// Queued requests belong to the user who logged out, so they are discarded.
		packQueue.clear();
		if (isLogin()) {
			// The logout is sent before the socket is closed; send does nothing when not
			// connected.
			send(new UserLogoutProtocol(), 0x1103);
		}
		closeNet();
		resetSession();
		if (!destroyed) {
			// A fresh gateway connection is opened so pre-login requests such as forgot-password
			// have a socket.
			reconnectSocket();
		}
	}

	public void pushMsg(MSPackage pack) {
		// Cases in order: logged in, pre-login forgot-password on a ready gateway, chat message
		// with no login (dropped), everything else queued.
		if (isLogin()) {
			sendPack(pack);
		} else if (gatewayLogin && isConnected() && isForgotPwdFlow()) {
			// 未登录时忘记密码：直接在网关连接上发送
			sendPack(pack);
		} else if (pack.getType() == MSPackage.TYPE_CHAT_MSG) {
			// 聊天消息不排队，界面已按发送失败处理
			AppLogger.i(TAG, "drop chat message " + pack.getMsgId() + ", not login");
		} else {
			// Queued requests are sent by drainQueue after login or, in the forgot-password flow,
			// after gateway login; shutdown and kick-out clear the queue.
			packQueue.add(pack);
			if (!isConnected()) {
				ensureConnected();
			}
		}
	}

	/**
	 * 通讯录更新：all 为 true 时全量同步，否则增量
	 */
	public void processContactPushUpdate(boolean all) {
		// Only a requested full sync reports failure to the user; incremental updates are skipped
		// silently.
		if (!isLogin()) {
			if (all) {
				toast(R.string.connected_server_failed, null);
			}
			return;
		}
		// Remembered so onContactSync knows whether the push reply should delete contacts missing
		// from the list.
		pushSyncAll = all;
		byte synType = all ? IConstant.CONTACT_SYN_TYPE_ALL : IConstant.CONTACT_SYN_TYPE_ADD;
		if (isTeacher()) {
			ContactTeacherProtocol pro = new ContactTeacherProtocol();
			pro.synType = synType;
			// bPush true makes the reply arrive as 0x1222 or 0x1224, which onContactSync handles
			// with push=true.
			pro.bPush = true;
			send(pro, 0x1221);
		} else {
			ContactParentProtocol pro = new ContactParentProtocol();
			pro.synType = synType;
			pro.bPush = true;
			send(pro, 0x1223);
		}
	}

	/**
	 * 积分：服务器不经长连接提供积分，这里把保存在用户信息中的积分数据交给 CreditsManager
	 */
	public void getCredits() {
		// Bad JSON is logged and ignored; DATA_CHANGE is broadcast only after the credits were
		// parsed.
		String json = UserManager.getInstance().getUserInfo().getCredits_json();
		if (json != null && json.length() > 0) {
			try {
				CreditsManager.getInstance().setCreditsInfo(new Gson().fromJson(json, CreditsInfo.class));
				broadcast(SERVICE_MSG_DEF.DATA_CHANGE, null);
			} catch (Exception e) {
				AppLogger.e(TAG, "bad credits json: " + e);
			}
		}
	}

	// ---------------------------------------------------------------- 连接

	private boolean isConnected() {
		// All three must hold; a client in success state before onConnected has run still counts
		// as disconnected.
		return connected && netClient != null && netClient.getState() == NetClient.STATE_CONNECT_SUCCESS;
	}

	private boolean isForgotPwdFlow() {
		Engine engine = Engine.getInstance();
		return engine != null && engine.isNotLoginForgotPwdFlag;
	}

	private boolean canAutoLogin() {
		UserInfo u = UserManager.getInstance().getUserInfo();
		// needLogin 1, set after a rejected login, blocks auto-login until the login screen writes
		// 0 again.
		return autoLogin && u.getUserId() >= 0 && u.getNeedLogin() != 1 && u.getPassword() != null;
	}

	private void ensureConnected() {
		// Any scheduled retry is cancelled because this call either connects now or finds a
		// connection already up or in progress.
		handler.removeCallbacks(reconnectRunnable);
		if (destroyed || isConnected()) {
			return;
		}
		// Prevents a second client while one is still connecting.
		if (netClient != null && netClient.getState() == NetClient.STATE_CONNECTTING) {
			return;
		}
		connected = false;
		netClient = new NetClient(handler, Conf.GATEWAY_SERVER_IP, Conf.GATEWAY_SERVER_PORT);
		netClient.startup();
	}

	private void scheduleReconnect() {
		if (destroyed) {
			return;
		}
		handler.removeCallbacks(reconnectRunnable);
		// The current delay is used for this retry and the doubled value is kept for the next one,
		// e.g. a 2 s retry leaves 4 s.
		handler.postDelayed(reconnectRunnable, reconnectDelay);
		reconnectDelay = Math.min(reconnectDelay * 2, RECONNECT_MAX_DELAY);
	}

	/**
	 * 主动断开当前连接，不再收到它的断开通知
	 */
	private void closeNet() {
		handler.removeCallbacks(heartbeatRunnable);
		if (netClient != null) {
			if (netClient.getState() == NetClient.STATE_CONNECTTING) {
				// A client still connecting is remembered so onConnected can shut it down when its
				// connection completes.
				staleClients.add(netClient);
			}
			netClient.shutdown();
			netClient = null;
		}
		connected = false;
	}

	private void resetSession() {
		// autoLogin, activating and packQueue are left alone, so a reconnect still logs in and
		// sends queued requests.
		connected = false;
		gatewayLogin = false;
		loggingIn = false;
		login = false;
		syncing = false;
		loading = false;
		UserManager.getInstance().isSyncContact = false;
		handler.removeCallbacks(heartbeatRunnable);
	}

	private void onConnected() {
		// Iterates a copy so entries can be removed; clients still connecting stay in the list for
		// a later pass.
		for (NetClient c : new ArrayList<NetClient>(staleClients)) {
			if (c.getState() != NetClient.STATE_CONNECTTING) {
				staleClients.remove(c);
				c.shutdown();
			}
		}
		// Only the current client, once, in success state proceeds; events from stale clients or
		// repeats stop here.
		if (connected || netClient == null || netClient.getState() != NetClient.STATE_CONNECT_SUCCESS) {
			return;
		}
		AppLogger.i(TAG, "connected");
		connected = true;
		// Reset at connect so the first heartbeat check does not compare against an old receive
		// time.
		lastReceiveTime = System.currentTimeMillis();
		handler.removeCallbacks(heartbeatRunnable);
		handler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL);

		GatewayLoginProtocol pro = new GatewayLoginProtocol();
		pro.gatewayAddr = Conf.GATEWAY_SERVER_IP;
		pro.gatewayPort = Conf.GATEWAY_SERVER_PORT;
		pro.gatewaySessionId = 0;
		pro.clientAddr = "";
		pro.clientPort = 0;
		send(pro, 0x0101);
	}

	private void onNetBroken(String reason) {
		AppLogger.i(TAG, "net broken: " + reason);
		// Read before resetSession clears it, to decide whether screens must hear LOGIN_FAIL.
		boolean wasLogin = login;
		resetSession();
		if (destroyed) {
			return;
		}
		// LOGIN_FAIL goes out only when a logged-in session dropped or an automatic login would
		// have been attempted.
		if (wasLogin || canAutoLogin()) {
			Bundle b = new Bundle();
			b.putString(SERVICE_MSG_DEF.KEY_ERROR_INFO, reason);
			broadcast(SERVICE_MSG_DEF.LOGIN_FAIL, b);
		}
		// A pending activation is abandoned with a toast; the user must press login again because
		// the reconnect will not activate.
		if (activating) {
			activating = false;
			toast(R.string.connected_server_failed, null);
		}
		// Every break, including gateway login errors and heartbeat timeouts, leads to a scheduled
		// retry unless destroyed.
		scheduleReconnect();
	}

	private void send(AbstractProtocol pro, int command) {
		pro.command = (short) command;
		// Nothing is queued here: the request is dropped when clientPack returns null or the
		// socket is not connected.
		byte[] data = pro.clientPack();
		if (data != null && isConnected()) {
			netClient.sendData(data);
		}
	}

	private void sendPack(MSPackage pack) {
		// Callers only reach this while connected or logged in, since netClient is used without a
		// null check.
		if (pack.getData() == null) {
			return;
		}
		// Chat packets go through sendMsgData with the local id so NET_NOTIFY_SEND_PROGRESS can
		// name the message.
		if (pack.getType() == MSPackage.TYPE_CHAT_MSG) {
			netClient.sendMsgData(pack.getMsgId(), pack.getData());
		} else {
			netClient.sendData(pack.getData());
		}
	}

	private void drainQueue() {
		// Sends in arrival order and stops if the connection drops, leaving the rest queued.
		while (!packQueue.isEmpty() && isConnected()) {
			sendPack(packQueue.poll());
		}
	}

	// ---------------------------------------------------------------- 登录

	private void sendActive() {
		UserInfo u = UserManager.getInstance().getUserInfo();
		UserActiveProtocol pro = new UserActiveProtocol();
		// Null credentials are sent as empty strings.
		pro.phoneNumber = u.getPhoneNumber() == null ? "" : u.getPhoneNumber();
		pro.password = u.getPassword() == null ? "" : u.getPassword();
		pro.version = getVersion();
		// Set before sending so checkLoginState does not start a second login while this one is
		// unanswered.
		loggingIn = true;
		send(pro, 0x1201);
	}

	private void sendUserLogin() {
		UserInfo u = UserManager.getInstance().getUserInfo();
		UserLoginProtocol pro = new UserLoginProtocol();
		pro.userId = u.getUserId();
		pro.password = u.getPassword() == null ? "" : u.getPassword();
		pro.version = getVersion();
		// The device id, client version, phone model and OS version travel with every login.
		pro.currentDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		pro.clientVersion = Util.getVerName(this);
		pro.phoneModel = Build.MODEL;
		pro.systemVersion = Build.VERSION.RELEASE;
		loggingIn = true;
		send(pro, 0x1101);
	}

	private void onGatewayLogin(GatewayLoginProtocol pro) {
		// A refused gateway login is handled like a broken socket: session reset and a retry with
		// backoff.
		if (pro.errorCode != 0) {
			AppLogger.e(TAG, "gateway login fail: " + pro.errorInfo);
			closeNet();
			onNetBroken(pro.errorInfo);
			return;
		}
		gatewayLogin = true;
		// A successful gateway login ends the backoff, so the next break retries after 2 s again.
		reconnectDelay = RECONNECT_MIN_DELAY;
		// Priority is activation, then automatic login, then the forgot-password flow; only that
		// last case drains the queue here, since login drains it in onUserLogin.
		if (activating) {
			sendActive();
		} else if (canAutoLogin()) {
			sendUserLogin();
		} else if (isForgotPwdFlow()) {
			drainQueue();
		}
	}

	/**
	 * 激活失败或登录被拒（账号不存在、密码错误）
	 */
	private void onLoginRejected(AbstractProtocol pro) {
		// Clears both pending states so a later gateway login neither activates nor retries with
		// the rejected credentials.
		loggingIn = false;
		activating = false;
		toast(pro.errorInfo, null);
		broadcast(SERVICE_MSG_DEF.USER_NOT_FOUND, null);
	}

	private void onUserActive(UserActiveProtocol pro) {
		if (pro.errorCode != 0) {
			onLoginRejected(pro);
			return;
		}
		activating = false;
		UserInfo u = UserManager.getInstance().getUserInfo();
		// A different userId means another account, so the previous user's data is dropped from
		// memory before the new fields are written.
		if (u.getUserId() != pro.userId) {
			resetUserData();
			u = UserManager.getInstance().getUserInfo();
		}
		u.setUserId(pro.userId);
		u.setUserName(pro.userName);
		u.setExp(pro.exp);
		u.setLevel(pro.level);
		u.setSex(pro.sex);
		u.setSignature(pro.signature);
		u.setAvatarUrl(pro.avatarURL);
		u.setBirthday(pro.birthday);
		u.setIdentity(pro.role);
		// Child fields are written only for the parent role.
		if (pro.role == IConstant.USER_ROLE_PARENT) {
			u.setChildName(pro.childName);
			u.setChildSex(pro.childSex);
			u.setChildClassInfos(pro.childClassInfos);
		}
		u.setIsSchoolMaster(pro.isSchoolMaster);
		u.setNeedLogin(0);
		u.saveUserInfo(db, true);
		UserManager.getInstance().openDir();
		// The teacher-info list is rebuilt from parallel arrays indexed by position, so the class
		// and subject arrays must be at least as long as schoolNames.
		if (pro.role == IConstant.USER_ROLE_TEACHER) {
			ArrayList<TeachInfo> list = TeachInfoManager.getInstance().getInfoList();
			list.clear();
			if (pro.schoolNames != null) {
				for (int i = 0; i < pro.schoolNames.length; i++) {
					list.add(new TeachInfo(pro.userId, pro.leadClassNames[i], pro.teachClassNames[i],
							pro.subjectNames[i], pro.schoolNames[i]));
				}
			}
			TeachInfoManager.getInstance().saveTeachInfo();
		}
		// Activation is always followed at once by a normal login with the userId just stored.
		sendUserLogin();
	}

	/**
	 * 换了用户：丢掉内存中上一个用户的数据（数据库中的行按 userId 区分，保留）
	 */
	private void resetUserData() {
		// Only the in-memory managers are reset; the previous user's rows stay in the database.
		MessageManager.getManager().resetMessageManager();
		FavoriteManager.getManager().resetFavoriteManager();
		MSContact.getContact().resetMSContact();
		ForumListManager.getInstance().getForumList().clear();
		GeneralInfo.getInstance().resetData();
		PrivacyInfo.getInstance().resetData();
		RechargeManager.getInstance().resetData();
	}

	private void onUserLogin(UserLoginProtocol pro) {
		if (pro.errorCode != 0) {
			UserInfo u = UserManager.getInstance().getUserInfo();
			// needLogin 1 is saved so canAutoLogin refuses this account until the user logs in
			// again by hand.
			u.setNeedLogin(1);
			u.saveUserInfo(db, false);
			onLoginRejected(pro);
			return;
		}
		loggingIn = false;
		login = true;
		UserInfo u = UserManager.getInstance().getUserInfo();
		u.setExp(pro.exp);
		u.setLevel(pro.level);
		u.setVipState(pro.userstatus);
		u.setNeedLogin(0);
		u.saveUserInfo(db, true);
		// Reports a previous login from another device only when the server gives its time.
		if (!pro.bSameDevice && pro.lastLoginTime != null) {
			Bundle b = new Bundle();
			b.putString(SERVICE_MSG_DEF.KEY_LOGIN_OTHER_DEVICE_TIME, Util.DateToString(pro.lastLoginTime, "yyyy-MM-dd HH:mm"));
			broadcast(SERVICE_MSG_DEF.LOGIN_OTHER_DEVICE, b);
		}

		long userId = u.getUserId();
		// Local sessions and forums are loaded before the queue drains and the sync starts, so
		// replies find this user's data.
		SyncSessionManager.getInstance().loadLocalSessions(userId);
		ForumListManager.getInstance().initDataFromDB();
		drainQueue();

		// 通讯录同步（每次全量，服务器返回完整列表，本地删掉不存在的）
		syncing = true;
		// Marks the sync as running; the chain is contact reply, onContactSync, pullMessages,
		// onPullMessage, then finishLoginSync.
		UserManager.getInstance().isSyncContact = true;
		SharedPreferences prefs = getSharedPreferences("loading_intercepted_Preferences", Context.MODE_PRIVATE);
		// The loading screen is shown when checkContactState() is true or a per-user flag in prefs
		// is set; finishLoginSync writes that flag back to false.
		loading = MSContact.getContact().checkContactState()
				|| prefs.getBoolean(userId + "_loading_intercepted", false);
		if (loading) {
			sendLoading(0, R.string.txt_sync_all_contact);
		}
		if (isTeacher()) {
			ContactTeacherProtocol contact = new ContactTeacherProtocol();
			contact.synType = IConstant.CONTACT_SYN_TYPE_ALL;
			contact.bPush = false;
			// The reply is 0x1204 (teacher) or 0x1212 (parent), handled by onContactSync with
			// push=false.
			send(contact, 0x1203);
		} else {
			ContactParentProtocol contact = new ContactParentProtocol();
			contact.synType = IConstant.CONTACT_SYN_TYPE_ALL;
			contact.bPush = false;
			send(contact, 0x1211);
		}
	}

	private void sendLoading(int process, int tipResId) {
		Bundle b = new Bundle();
		b.putInt(SERVICE_MSG_DEF.KEY_PROCESS, process);
		b.putString(SERVICE_MSG_DEF.KEY_LOAIDNG_TIP, getString(tipResId));
		broadcast(SERVICE_MSG_DEF.LOADING_CONTACT, b);
	}

	/**
	 * 登录后的同步完成：LOGIN_SUCCESS，然后拉取其它数据
	 */
	private void finishLoginSync() {
		// onPullMessage calls this after every pull chain, so the flag keeps it to one run per
		// login.
		if (!syncing) {
			return;
		}
		syncing = false;
		UserManager.getInstance().isSyncContact = false;
		if (loading) {
			loading = false;
			// Completes the loading progress that went 0 at login and 50 after contacts.
			sendLoading(100, R.string.data_loading);
			SharedPreferences.Editor ed = getSharedPreferences("loading_intercepted_Preferences", Context.MODE_PRIVATE).edit();
			ed.putBoolean(UserManager.getInstance().getUserInfo().getUserId() + "_loading_intercepted", false);
			ed.commit();
		}
		broadcast(SERVICE_MSG_DEF.LOGIN_SUCCESS, null);

		// Follow-up requests sent only after LOGIN_SUCCESS: forum list, teacher silence setting,
		// upgrade check and advertisement.
		send(new ForumListProtocol(), 0x4101);
		if (isTeacher()) {
			send(new GetMessageSmartSilentProtocol(), 0x2122);
		}
		ClientUpgradeCheckProtocol check = new ClientUpgradeCheckProtocol();
		check.version = getVersion();
		check.vesionNum = Util.getVerName(this);
		send(check, 0x1249);
		fetchAdvertisement();
	}

	/**
	 * 广告：每天最多一次（广告框关闭时记下当天日期 ad_time）。取到开启的广告后下载图片，
	 * 再以 SHOW_ADVERTISEMENT 交给 Engine 显示
	 */
	private void fetchAdvertisement() {
		final String cacheDir = UserManager.getInstance().getCacheDir();
		String today = Util.DateToString(new Date(), "yyyyMMdd");
		// ad_time is compared as a yyyyMMdd string, so a date equal to today skips the request;
		// without a cache directory nothing is fetched.
		if (cacheDir == null || today.equals(UserManager.getInstance().getUserInfo().getAd_time())) {
			return;
		}
		// The request runs on its own thread, and the image download starts from its callback.
		new Thread(new GetAdvertisementRunnable(AdConst.AD_URL, null, 0, new GetAdvertisementRunnable.HttpPostCallbackListener() {
			public void httpCallback(int responseCode, int operateType, final AdvertisementInfo adv) {
				if (responseCode != GetAdvertisementRunnable.RESPONSE_CODE_SUCCESS || adv == null
						|| !AdConst.FLAG_IS_OPEN_TRUE.equals(adv.isOpen) || adv.imageUrl == null) {
					return;
				}
				// The file name is the part after the last '/' of the image URL with an "ad_"
				// prefix, e.g. a URL ending in /pic.jpg gives cacheDir + "ad_pic.jpg".
				String fileName = cacheDir + "ad_" + adv.imageUrl.substring(adv.imageUrl.lastIndexOf('/') + 1);
				new MediaDownloadThread(fileName, adv.imageUrl, null, new MediaDownloadThread.DownloadFinishListener() {
					public void onDownloadFinish(final String strFileName) {
						// The broadcast is posted to handler so it is sent from the main looper.
						handler.post(new Runnable() {
							public void run() {
								Bundle data = new Bundle();
								data.putString("fileName", strFileName);
								data.putString("url", adv.url);
								Bundle b = new Bundle();
								b.putBundle(SERVICE_MSG_DEF.KEY_ADVERTISEMENT_DATA, data);
								broadcast(SERVICE_MSG_DEF.SHOW_ADVERTISEMENT, b);
							}
						});
					}
				}, false).start();
			}
		})).start();
	}

	private void onKickOut() {
		AppLogger.i(TAG, "kick out");
		// The socket stays open, but with autoLogin false later gateway logins do not sign back
		// in.
		autoLogin = false;
		activating = false;
		login = false;
		packQueue.clear();
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		// A per-user kick-out flag is stored in login_Preferences before the screens are told.
		SharedPreferences.Editor ed = getSharedPreferences("login_Preferences", Context.MODE_PRIVATE).edit();
		ed.putBoolean(userId + "_kick_out", true);
		ed.commit();
		String time = Util.DateToString(new Date(), "yyyy-MM-dd HH:mm");
		Bundle b = new Bundle();
		b.putString(SERVICE_MSG_DEF.KEY_LOGIN_OTHER_DEVICE_TIME, time);
		broadcast(SERVICE_MSG_DEF.LOGIN_OTHER_DEVICE, b);
		broadcast(SERVICE_MSG_DEF.KICK_OUT, null);
		// The notification is shown only when the app is not in the foreground.
		if (!appRunning) {
			showNotification(NOTIFY_ID_KICK_OUT, getAppName(), getString(R.string.kick_out_question, time));
		}
	}

	// ---------------------------------------------------------------- 收包

	private void onPackage(byte[] data) {
		// Packets under 4 bytes are ignored. The command is the first two bytes big-endian, e.g.
		// bytes 0x41, 0x02 give 0x4102.
		if (data == null || data.length < 4) {
			return;
		}
		int command = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
		Class<? extends AbstractProtocol> cls = PROTOCOLS.get(command);
		if (cls == null) {
			AppLogger.i(TAG, "unknown command 0x" + Integer.toHexString(command));
			return;
		}
		AbstractProtocol pro;
		try {
			// Every mapped class needs an accessible no-argument constructor; otherwise the packet
			// is logged and dropped.
			pro = cls.newInstance();
		} catch (Exception e) {
			AppLogger.e(TAG, "can not create " + cls.getName());
			return;
		}
		pro.clientUnpack(data);
		AppLogger.i(TAG, "recv 0x" + Integer.toHexString(command) + " error=" + pro.errorCode);
		// Never null here, because every command that passes the PROTOCOLS lookup was also put
		// into ROUTES by map.
		int route = ROUTES.get(command);
		if (route == ROUTE_SCREEN) {
			sendPackToScreen(pro);
		} else if (route == ROUTE_TOAST) {
			if (pro.errorCode != 0) {
				toast(pro.errorInfo, pro);
			} else if (command == 0x1214) {
				toast("已添加为好友", pro);
			} else {
				toast(R.string.tip_change_phone_pwd_success, pro);
			}
		} else {
			// Handling errors are caught and logged so one bad packet does not escape the handler.
			try {
				process(command, pro);
			} catch (Exception e) {
				AppLogger.e(TAG, "process 0x" + Integer.toHexString(command) + " failed: " + e);
				e.printStackTrace();
			}
		}
	}

	private void process(int command, AbstractProtocol pro) {
		switch (command) {
		case 0x0102:
			onGatewayLogin((GatewayLoginProtocol) pro);
			break;
		case 0x0107:
			onKickOut();
			break;
		case 0x1102:
			onUserLogin((UserLoginProtocol) pro);
			break;
		case 0x1202:
			onUserActive((UserActiveProtocol) pro);
			break;
		case 0x1204:
		case 0x1212:
			onContactSync(pro, false);
			break;
		case 0x1222:
		case 0x1224:
			onContactSync(pro, true);
			break;
		// A contact-changed push starts an incremental sync; the pushed packet itself carries
		// nothing used here.
		case 0x1265:
			processContactPushUpdate(false);
			break;
		case 0x1228:
			onFavorite((UserFavoriteProtocol) pro);
			break;
		case 0x1250:
			onUpgradeCheck((ClientUpgradeCheckProtocol) pro);
			break;
		case 0x2102:
			onSendResult((SendMessageProtocol) pro);
			break;
		case 0x2103:
			onPushMessage((PushMessageProtocol) pro);
			break;
		case 0x2108:
			onPullMessage((PullMessageProtocol) pro);
			break;
		case 0x2105:
			setMsgState(((NoticeMessageSentProtocol) pro).terminateID, MSMessageRecevier.MSG_STATE_SERVER_PUSH, null);
			break;
		case 0x2109:
			setMsgState(((NoticeMessageReceivedProtocol) pro).terminateID, MSMessageRecevier.MSG_STATE_RICEVED, null);
			break;
		case 0x2118:
			NoticeMessageRepliedProtocol replied = (NoticeMessageRepliedProtocol) pro;
			// A null reply text becomes "" so setMsgState takes its reply branch.
			setMsgState(replied.messageID, MSMessageRecevier.MSG_STATE_REPLIED, replied.content == null ? "" : replied.content);
			break;
		case 0x2123:
			if (pro.errorCode == 0) {
				GeneralInfo info = GeneralInfo.getInstance();
				// The server's boolean is stored as 1 or 0 in GeneralInfo.
				info.setFilterMsgFlag(((GetMessageSmartSilentProtocol) pro).isSilent ? 1 : 0);
				info.saveData();
			}
			break;
		case 0x2126:
			PushSystemMessageProtocol sys = (PushSystemMessageProtocol) pro;
			// The title falls back to the app name, and notify_content is preferred over message
			// for the text.
			showNotification(NOTIFY_ID_SYSTEM, sys.title == null ? getAppName() : sys.title,
					sys.notify_content != null ? sys.notify_content : sys.message);
			break;
		case 0x3102:
			ExpireTimeProtocol expire = (ExpireTimeProtocol) pro;
			if (expire.errorCode == 0 && expire.expireTime != null) {
				RechargeManager.getInstance().saveExpireDate(expire.expireTime);
			}
			break;
		case 0x4102:
			onForumList((ForumListProtocol) pro);
			break;
		case 0x4127:
			onForumCommentNotice((NoticeForumCommentProtocol) pro);
			break;
		case 0x4128:
			NoticeForumTopicProtocol topic = (NoticeForumTopicProtocol) pro;
			// The ack and DATA_CHANGE are sent even when saveTopicNotice skipped an unknown forum.
			saveTopicNotice(topic.forumID, topic.topicID);
			ForumNoticeReceivedProtocol ack = new ForumNoticeReceivedProtocol();
			ack.topicIDs = new long[] { topic.topicID };
			send(ack, 0x4129);
			broadcast(SERVICE_MSG_DEF.DATA_CHANGE, null);
			break;
		case 0x412C:
			onPullForumNotice((PullForumNoticeProtocol) pro);
			break;
		case 0x6107:
			onNoticeBookPush((NoiceMessageListProtocol) pro);
			break;
		default:
			// 心跳、注销、ContactSign、回复消息、论坛通知回执：无需处理
			break;
		}
	}

	// ---------------------------------------------------------------- 通讯录

	private void onContactSync(AbstractProtocol p, boolean push) {
		// A failed login sync still pulls messages so the chain reaches finishLoginSync; a failed
		// push only shows the error.
		if (p.errorCode != 0) {
			AppLogger.e(TAG, "contact sync fail: " + p.errorInfo);
			if (push) {
				toast(p.errorInfo, null);
			} else {
				pullMessages();
			}
			return;
		}
		MSContact contact = MSContact.getContact();
		// For pushes, the full flag comes from the request. During login sync, contacts missing
		// from the reply are deleted only when checkContactState() is false.
		boolean full = push ? pushSyncAll : !contact.checkContactState();
		Vector<Long> ids;
		if (p instanceof ContactTeacherProtocol) {
			ContactTeacherProtocol pro = (ContactTeacherProtocol) p;
			if (full) {
				contact.delUnnecessaryContact(pro);
			}
			// Push results go through the Cache variants; login sync writes contacts directly and
			// reloads them below.
			ids = push ? contact.modifyTeacherContact2Cache(pro, true) : contact.modifyTeacherContact(pro, true);
		} else {
			ContactParentProtocol pro = (ContactParentProtocol) p;
			if (full) {
				contact.delUnnecessaryContact(pro);
			}
			ids = push ? contact.modifyParentContact2Cache(pro, true) : contact.modifyParentContact(pro, true);
		}
		if (!push) {
			contact.loadContact();
		}
		MessageManager.getManager().addConfirmMsg();

		// The ids returned by the modify call are confirmed back to the server, even when the list
		// is empty.
		ContactSignProtocol sign = new ContactSignProtocol();
		sign.contactIds = new long[ids.size()];
		for (int i = 0; i < ids.size(); i++) {
			sign.contactIds[i] = ids.get(i);
		}
		send(sign, 0x1205);

		if (push) {
			broadcast(SERVICE_MSG_DEF.SYN_CONTACT, null);
		} else {
			if (loading) {
				sendLoading(50, R.string.data_loading);
			}
			pullMessages();
		}
	}

	// ---------------------------------------------------------------- 消息

	private void pullMessages() {
		PullMessageProtocol pro = new PullMessageProtocol();
		// Pulls 10 messages per request; onPullMessage repeats while the server reports more
		// remaining.
		pro.count = 10;
		send(pro, 0x2107);
	}

	private void onPullMessage(PullMessageProtocol pro) {
		if (pro.errorCode == 0 && pro.messages != null) {
			for (MessageContent mc : pro.messages) {
				MSMessage m = receiveMessage(mc);
				if (m != null) {
					pulledLastMsg = m;
					pulledCount++;
					// One non-silent message makes the whole batch ring, because silent is ANDed
					// across messages.
					pulledSilent &= mc.silent;
				}
			}
			// More remain: ask again and keep the counters; the final reply does the notification
			// and reset.
			if (pro.remain > 0) {
				pullMessages();
				return;
			}
		}
		if (pulledCount > 0) {
			notifyNewMessage(pulledLastMsg, pulledCount, pulledSilent);
			broadcast(SERVICE_MSG_DEF.DATA_CHANGE, null);
		}
		pulledLastMsg = null;
		pulledCount = 0;
		pulledSilent = true;
		// Reached on errors and empty pulls too, so the login sync always completes after the pull
		// chain.
		finishLoginSync();
	}

	private void onPushMessage(PushMessageProtocol pro) {
		if (pro.messages == null) {
			return;
		}
		MSMessage last = null;
		int count = 0;
		boolean silent = true;
		for (MessageContent mc : pro.messages) {
			MSMessage m = receiveMessage(mc);
			if (m != null) {
				last = m;
				count++;
				silent &= mc.silent;
			}
		}
		if (count > 0) {
			notifyNewMessage(last, count, silent);
			broadcast(SERVICE_MSG_DEF.DATA_CHANGE, null);
		}
	}

	/**
	 * 保存收到的一条消息并回执；重复的、发送者不在通讯录中的不保存，返回 null
	 */
	private MSMessage receiveMessage(MessageContent mc) {
		MSMessage msg = null;
		try {
			msg = saveReceivedMessage(mc);
		} catch (Exception e) {
			AppLogger.e(TAG, "save message " + mc.messageID + " failed: " + e);
		}
		// Both acks are sent whatever the save result, including duplicates, unknown senders and
		// save exceptions.
		MessagePushedProtocol pushed = new MessagePushedProtocol();
		pushed.terminateID = mc.messageID;
		pushed.sendTime = mc.date;
		send(pushed, 0x2104);
		MessageReceivedProtocol received = new MessageReceivedProtocol();
		received.terminateID = mc.messageID;
		send(received, 0x2106);
		return msg;
	}

	private MSMessage saveReceivedMessage(MessageContent mc) throws Exception {
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		// A message is a duplicate when origin id, sender and current user all match an existing
		// row.
		Cursor result = db.rawQuery("select message_id from message_table where message_originate_id = ? and message_sender_id = ?  and userId=? ",
				new String[] { mc.messageID + "", mc.sender + "", userId + "" });
		boolean exist = result.getCount() > 0;
		result.close();
		MSContact contact = MSContact.getContact();
		Contact sender = contact.getAContact(mc.sender);
		if (exist || sender == null) {
			AppLogger.i(TAG, "skip message " + mc.messageID + (exist ? " (exist)" : " (unknown sender)"));
			return null;
		}

		MSMessage msg = new MSMessage();
		msg.mRecvTime = mc.date == null ? new Date() : mc.date;
		msg.mSenderId = mc.sender;
		//装入引用：0无，1已读，2未读
		msg.mReply = mc.reply == null ? 0 : (mc.reply ? 1 : 2);
		msg.mType = (short) mc.contentType;
		String content = mc.content == null ? "" : new String(mc.content, "UTF-8");
		if (mc.contentType == MSMessage.MSG_TYPE_PIC) {
			// 图片内容为 "预览图URL#原图URL"
			msg.url = content;
			// Picture content "a#b" gives preview a and original b; with no '#', or '#' at
			// position 0, both are the whole string.
			int index = content.indexOf("#");
			msg.mPicPrivewUrl = index > 0 ? content.substring(0, index) : content;
			msg.mPicUrl = index > 0 ? content.substring(index + 1) : content;
			msg.mPicPrivewAddr = Util.buildPicAddress(msg.mPicPrivewUrl);
			msg.mPicAddr = Util.buildPicAddress(msg.mPicUrl);
			// mContent holds one address when preview and original map to the same address,
			// otherwise both joined by '#'.
			msg.mContent = msg.mPicPrivewAddr.equalsIgnoreCase(msg.mPicAddr) ? msg.mPicPrivewAddr
					: msg.mPicPrivewAddr + "#" + msg.mPicAddr;
		} else if (mc.contentType == MSMessage.MSG_TYPE_AUDIO) {
			msg.url = content;
			msg.mContent = Util.buildAudioAddress(msg.url);
			// Received audio starts as unread and keeps the server-given length.
			msg.audioState = MSMessage.MSG_AUDIO_UNREAD;
			msg.audioLen = mc.length;
		} else {
			msg.mContent = content;
		}

		// 班级、小组消息（sessionID 为班级/小组id）放进班级/小组会话，其它放进发送者的个人会话
		MessageManager manager = MessageManager.getManager();
		Topic t = null;
		// Class and group messages go to the group's topic; if the group is unknown locally, the
		// message falls back to the sender's personal topic.
		if (mc.sessionType == IConstant.MESSAGE_SESSIONTYPE_CLASS || mc.sessionType == IConstant.MESSAGE_SESSIONTYPE_GROUP) {
			short type = mc.sessionType == IConstant.MESSAGE_SESSIONTYPE_CLASS ? MSMessage.MSG_RECEIVER_TYPE_CLASS : MSMessage.MSG_RECEIVER_TYPE_GROUP;
			Group g = contact.getGroup(mc.sessionID, type);
			if (g != null) {
				t = manager.getTopic(g.mGroupID, type);
				if (t == null) {
					t = new GroupTopic(g.mGroupID, type);
					t.setTopicTilte(g.mGroupName);
				}
			}
		}
		if (t == null) {
			t = manager.getTopic(mc.sender, MSMessage.MSG_RECEIVER_TYPE_PERSONAL);
			if (t == null) {
				t = new Topic(mc.sender, MSMessage.MSG_RECEIVER_TYPE_PERSONAL);
				t.setTopicTilte(sender.getAlias());
			}
		}
		// A topic not yet saved has id -1; it gets the message time as both times and is saved
		// first so the message can reference its id.
		if (t.mTopicId == -1) {
			t.mLatestRecTime = msg.mRecvTime;
			t.mCreateTime = msg.mRecvTime;
			t.mTopicId = MessageManager.saveTopic(db, t);
		}
		msg.mOriginateMessageID = mc.messageID;
		msg.mTopicId = t.mTopicId;
		MessageManager.insertMsg(db, msg);
		manager.addMssage(t, msg, true);
		// sessionID is narrowed to int for the session list.
		registerSession((int) mc.sessionID, mc.sessionType, t.mTopicId);

		// For pictures only the preview is downloaded; audio downloads its single file.
		if (mc.contentType == MSMessage.MSG_TYPE_AUDIO) {
			downloadMedia(msg, msg.mContent, msg.url, false);
		} else if (mc.contentType == MSMessage.MSG_TYPE_PIC) {
			downloadMedia(msg, msg.mPicPrivewAddr, msg.mPicPrivewUrl, true);
		}
		return msg;
	}

	/**
	 * 下载语音或预览图（图片文件加密头），完成后更新下载进度并刷新界面
	 */
	private void downloadMedia(final MSMessage msg, String fileName, String url, boolean isPic) {
		// Nothing is downloaded without a URL or external storage; the progress then stays at its
		// initial value.
		if (url == null || url.length() == 0 || !Util.checkSDExists()) {
			return;
		}
		final long userId = UserManager.getInstance().getUserInfo().getUserId();
		new MediaDownloadThread(fileName, url, null, new MediaDownloadThread.DownloadFinishListener() {
			public void onDownloadFinish(String strFileName) {
				// The database update and broadcast run on the main looper, not on the download
				// thread.
				handler.post(new Runnable() {
					public void run() {
						msg.downloadProgress = 100;
						ContentValues cv = new ContentValues();
						cv.put("message_download_progress", 100);
						db.update("message_table", cv, "message_id=? and userId=? ", new String[] { msg.msgId + "", userId + "" });
						broadcast(SERVICE_MSG_DEF.DATA_CHANGE, null);
					}
				});
			}
		}, isPic).start();
	}

	/**
	 * 记下会话与话题的对应（删除消息、云端同步按话题找会话）
	 */
	private void registerSession(int sessionIndex, byte sessionType, long topicId) {
		SyncSessionManager sessions = SyncSessionManager.getInstance();
		// A session is added only for a real topic id and only once per session index and type.
		if (topicId > 0 && sessions.findSessionInList(sessionIndex, sessionType) == null) {
			long userId = UserManager.getInstance().getUserInfo().getUserId();
			sessions.getSessionList().add(new SessionInfo(sessionIndex, sessionType, topicId, userId));
			sessions.saveData();
		}
	}

	/**
	 * 发送结果：记下服务器消息id、每个接收者的终端消息id和状态
	 */
	private void onSendResult(SendMessageProtocol pro) {
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		// clientMessageID is the local message id, used both for memory lookup and as message_id
		// in the tables.
		MSMessage msg = MessageManager.getManager().findMessage(pro.clientMessageID);
		String[] msgArgs = new String[] { pro.clientMessageID + "", userId + "" };
		// On failure every receiver of the message is marked failed, in the database and in
		// memory.
		if (pro.errorCode != 0) {
			ContentValues cv = new ContentValues();
			cv.put("message_state", MSMessageRecevier.MSG_STATE_SEND_FAILED);
			db.update("message_state_table", cv, "message_id=? and userId=? ", msgArgs);
			if (msg != null) {
				for (MSMessageRecevier r : msg.mReceivers) {
					r.msgState = MSMessageRecevier.MSG_STATE_SEND_FAILED;
				}
			}
			toast(pro.errorInfo, null);
			broadcast(SERVICE_MSG_DEF.DATA_CHANGE, null);
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("message_originate_id", pro.originateMessageID);
		db.update("message_table", cv, "message_id=? and userId=? ", msgArgs);
		if (msg != null) {
			msg.mOriginateMessageID = pro.originateMessageID;
		}
		if (pro.terminateMessageIDs != null) {
			// Each entry maps a receiver's user id to its terminate id, which becomes the
			// receiver's sessionID in memory.
			for (Map.Entry<Long, Long> e : pro.terminateMessageIDs.entrySet()) {
				ContentValues sv = new ContentValues();
				sv.put("message_terminate_id", e.getValue());
				sv.put("message_state", MSMessageRecevier.MSG_STATE_SEND);
				db.update("message_state_table", sv, "message_id=? and message_receiver_user_id=? and userId=? ",
						new String[] { pro.clientMessageID + "", e.getKey() + "", userId + "" });
				if (msg != null) {
					for (MSMessageRecevier r : msg.mReceivers) {
						if (r.receiverUid == e.getKey()) {
							r.sessionID = e.getValue();
							r.msgState = MSMessageRecevier.MSG_STATE_SEND;
						}
					}
				}
			}
		}
		// The topic comes from memory or the database; if neither has it, -1 makes registerSession
		// skip.
		long topicId = -1;
		if (msg != null) {
			topicId = msg.mTopicId;
		} else {
			Cursor c = db.rawQuery("select message_topic_id from message_table where message_id=? and userId=? ", msgArgs);
			if (c.moveToFirst()) {
				topicId = c.getLong(0);
			}
			c.close();
		}
		registerSession((int) pro.sessionID, pro.sessionType, topicId);
		broadcast(SERVICE_MSG_DEF.DATA_CHANGE, null);
	}

	/**
	 * 按终端消息id改接收状态（3已送达，4已接收，5已回复）
	 */
	private void setMsgState(long terminateId, short state, String reply) {
		MessageManager manager = MessageManager.getManager();
		// When the message or its receiver state is not in memory, or the id lookup gives -1, only
		// the database row is updated.
		long msgId = MessageManager.getMessageId(db, terminateId);
		if (msgId != -1 && manager.findMessage(msgId) != null && manager.findMessageState(msgId, terminateId) != null) {
			if (reply == null) {
				manager.setMessageState(terminateId, state);
			} else {
				manager.setMessageState(terminateId, state, reply);
			}
		} else {
			// 消息不在内存中，只改数据库
			ContentValues cv = new ContentValues();
			cv.put("message_state", state);
			if (reply != null) {
				cv.put("message_reply_content", reply);
			}
			db.update("message_state_table", cv, "message_terminate_id=? and userId=? ",
					new String[] { terminateId + "", UserManager.getInstance().getUserInfo().getUserId() + "" });
		}
		broadcast(SERVICE_MSG_DEF.DATA_CHANGE, null);
	}

	// ---------------------------------------------------------------- 收藏夹

	private void onFavorite(UserFavoriteProtocol pro) {
		if (pro.errorCode != 0) {
			sendPackToScreen(pro);
			return;
		}
		FavoriteManager manager = FavoriteManager.getManager();
		String userId = UserManager.getInstance().getUserInfo().getUserId() + "";
		// Each operaType is handled as shown; types outside 1–8 are ignored.
		switch (pro.operaType) {
		case 1:
			manager.checkFavorite(pro.favoriteIDs, pro.messageIDs);
			Bundle b = new Bundle();
			b.putInt(SERVICE_MSG_DEF.KEY_STATE_ID, 58);
			broadcast(SERVICE_MSG_DEF.SETSTATE, b);
			break;
		case 2:
			if (pro.favoriteIDs != null) {
				manager.synFavorite(pro);
			}
			manager.clearUnExitFavoriteId();
			broadcast(SERVICE_MSG_DEF.DATA_CHANGE, null);
			break;
		case 3:
			sendPackToScreen(pro);
			break;
		case 4:
			ContentValues cv = new ContentValues();
			cv.put("favorite_detail_upload_action", 0);
			db.update("favorite_table", cv, "favorite_id=? and userId=? ", new String[] { pro.favoriteID + "", userId });
			break;
		case 5:
			db.execSQL("delete from favorite_table where favorite_id=? and userId=? ", new Object[] { pro.favoriteID, userId });
			break;
		case 6:
			syncedFavoriteMsg(pro.favoriteID, new long[] { pro.messageID }, userId);
			break;
		case 7:
			syncedFavoriteMsg(pro.favoriteID, pro.messageDelIDs, userId);
			break;
		case 8:
			// A move confirms the same message ids for both the source and the destination folder.
			syncedFavoriteMsg(pro.srcFavoriteID, pro.messageReAllotIDs, userId);
			syncedFavoriteMsg(pro.destFavoriteID, pro.messageReAllotIDs, userId);
			break;
		}
	}

	/**
	 * 服务器已处理的收藏消息操作：删除标记为 3 的行，其它行清除待上传标记
	 */
	private void syncedFavoriteMsg(long favoriteId, long[] msgIds, String userId) {
		if (msgIds == null) {
			return;
		}
		// Order matters: rows marked 3 are deleted first, otherwise the update would reset them to
		// 0 and they would be kept.
		for (long msgId : msgIds) {
			Object[] args = new Object[] { favoriteId, msgId, userId };
			db.execSQL("delete from favorite_detail_table where favorite_id=? and favorite_msg_id=? and userId=? and favorite_detail_upload_action=3", args);
			db.execSQL("update favorite_detail_table set favorite_detail_upload_action=0 where favorite_id=? and favorite_msg_id=? and userId=? ", args);
		}
	}

	// ---------------------------------------------------------------- 版本、班级圈、公告

	private void onUpgradeCheck(ClientUpgradeCheckProtocol pro) {
		if (pro.errorCode != 0) {
			return;
		}
		TabUrlManager urls = TabUrlManager.getInstance();
		// The two URLs from the upgrade reply are saved before the version result is broadcast.
		urls.getInfo().setUrl_1(pro.appURL);
		urls.getInfo().setUrl_2(pro.pxURL);
		urls.saveData();
		Bundle b = new Bundle();
		b.putSerializable(SERVICE_MSG_DEF.KEY_PACK, pro);
		broadcast(SERVICE_MSG_DEF.AUTO_CHECK_VERSION, b);
	}

	private void onForumList(ForumListProtocol pro) {
		if (pro.errorCode == 0) {
			ForumListManager forums = ForumListManager.getInstance();
			long userId = UserManager.getInstance().getUserInfo().getUserId();
			List<ForumInfo> list = new ArrayList<ForumInfo>();
			for (ForumListProtocol.Forum f : pro.forums) {
				// 背景图地址没变的论坛保留本机的背景文件和更换标志
				ForumInfo old = forums.getForumInfoById(f.forumId);
				// An existing forum keeps its local background path even when its image URL
				// changed.
				ForumInfo info = new ForumInfo(userId, f.forumId, f.forumName, f.lastSpeaker, f.lastSpeakerName,
						f.lastSpeakerAvatarURL, f.lastContent, f.backgroundImage,
						old == null ? null : old.getBackgroundImageLocalPath(), f.role);
				// The changed-background flag survives only when the new URL is non-null and equal
				// to the old one, e.g. a forum whose image URL changed loses the flag.
				info.setChangedBG(old != null && f.backgroundImage != null
						&& f.backgroundImage.equals(old.getBackgroundImage()) && old.isChangedBG());
				list.add(info);
			}
			// 退出的论坛从表里删掉，再整体写入
			ForumListManager.clearForumListByUid(db);
			// The database rows are cleared first, so forums the user left are not written back by
			// saveData.
			forums.setForumList(list);
			forums.saveData();
			// 论坛列表更新后再拉取论坛通知（只保存已知论坛的通知）
			send(new PullForumNoticeProtocol(), 0x412B);
		}
		// The screen always gets the reply, success or error, so it can stop waiting.
		sendPackToScreen(pro);
	}

	private void onForumCommentNotice(NoticeForumCommentProtocol pro) {
		NoticeCommentManager.getInstance().saveNoticeData(pro);
		ForumNoticeReceivedProtocol ack = new ForumNoticeReceivedProtocol();
		// Each comment notice is acknowledged by its reply id right after saving.
		ack.commentIDs = new long[] { pro.replyID };
		send(ack, 0x4129);
		broadcast(SERVICE_MSG_DEF.DATA_CHANGE, null);
	}

	/**
	 * 新话题通知（只保存已知论坛的）
	 */
	private void saveTopicNotice(long forumId, long topicId) {
		if (ForumListManager.getInstance().getForumInfoById(forumId) != null) {
			// replace into overwrites an existing row for the same notice, setting it back to
			// unread.
			db.execSQL("replace into forum_notice_topic_table(userId, forum_id, forum_notice_topic_id, forum_notice_topic_isread) values (?,?,?,0)",
					new Object[] { UserManager.getInstance().getUserInfo().getUserId(), forumId, topicId });
		}
	}

	private void onPullForumNotice(PullForumNoticeProtocol pro) {
		if (pro.errorCode != 0) {
			return;
		}
		// One ack covers every topic and comment notice in this reply.
		ForumNoticeReceivedProtocol ack = new ForumNoticeReceivedProtocol();
		if (pro.topicNotices != null) {
			ack.topicIDs = new long[pro.topicNotices.length];
			for (int i = 0; i < pro.topicNotices.length; i++) {
				saveTopicNotice(pro.topicNotices[i].forumID, pro.topicNotices[i].topicID);
				ack.topicIDs[i] = pro.topicNotices[i].topicID;
			}
		}
		if (pro.commentNotices != null) {
			NoticeCommentManager.getInstance().saveNoticeCommentArrayData(pro.commentNotices);
			// 回执全部收到的通知（未知论坛的也不再重发）
			ack.commentIDs = new long[pro.commentNotices.length];
			for (int i = 0; i < pro.commentNotices.length; i++) {
				ack.commentIDs[i] = pro.commentNotices[i].replyID;
			}
		}
		// With nothing to acknowledge there is no broadcast and no further pull.
		if (ack.topicIDs == null && ack.commentIDs == null) {
			return;
		}
		send(ack, 0x4129);
		broadcast(SERVICE_MSG_DEF.DATA_CHANGE, null);
		// Pulls again while either kind of notice remains on the server.
		if (pro.topicRemain > 0 || pro.commentRemain > 0) {
			send(new PullForumNoticeProtocol(), 0x412B);
		}
	}

	private void onNoticeBookPush(NoiceMessageListProtocol pro) {
		if (pro.errorCode != 0 || pro.messages == null || pro.messages.size() == 0) {
			return;
		}
		MessageManager.getManager().unReadMsg = true;
		for (NoiceMessageListProtocol.Message m : pro.messages) {
			NoticeMessagePushedProtocol ack = new NoticeMessagePushedProtocol();
			ack.msgId = m.id;
			ack.sendTime = m.time;
			send(ack, 0x6108);
		}
		// Only the last notice is shown in the notification, while every one was acknowledged
		// above.
		NoiceMessageListProtocol.Message last = pro.messages.get(pro.messages.size() - 1);
		if (!appRunning) {
			showNotification(NOTIFY_ID_NOTICE, last.authorName, last.content);
		}
		// Notice pushes ring tone2 in the teacher version and tone1 in the parent version, without
		// checking silent flags.
		ring(isTeacher() ? GeneralInfo.getInstance().getTone2Uri() : GeneralInfo.getInstance().getTone1Uri());
		broadcast(SERVICE_MSG_DEF.DATA_CHANGE, null);
	}

	// ---------------------------------------------------------------- 提醒

	/**
	 * 新消息提醒：界面不在前台时显示通知；按设置响铃（提示音、提醒时段、静默消息）
	 */
	private void notifyNewMessage(MSMessage msg, int count, boolean silent) {
		Contact sender = MSContact.getContact().getAContact(msg.mSenderId);
		if (!appRunning) {
			Topic t = MessageManager.getManager().getTopic(msg.mTopicId);
			// Remembers the sender only for personal topics; group messages leave -1.
			reciMsgTopicId = (t != null && t.mReceiverType == MSMessage.MSG_RECEIVER_TYPE_PERSONAL) ? t.mReceiverId : -1;
			String text = getMessageText(msg);
			// A batch shows its count as a prefix, e.g. 3 messages ending in "hi" show "[3]hi".
			if (count > 1) {
				text = "[" + count + "]" + text;
			}
			showNotification(NOTIFY_ID_MSG, sender != null ? sender.getAlias() : getAppName(), text);
		}
		// Ringing is decided separately from the notification, so it also happens while the app is
		// in the foreground.
		if (!silent) {
			GeneralInfo info = GeneralInfo.getInstance();
			// 教师版：家长的消息用家长提示音（tone1），其它用 tone2；家长版只有 tone1
			ring(!isTeacher() || sender instanceof Parent ? info.getTone1Uri() : info.getTone2Uri());
		}
	}

	private String getMessageText(MSMessage msg) {
		switch (msg.mType) {
		case MSMessage.MSG_TYPE_PIC:
			return getString(R.string.picture);
		case MSMessage.MSG_TYPE_AUDIO:
			return getString(R.string.audio);
		case MSMessage.MSG_TYPE_FLOWER:
			return getString(R.string.flower);
		case MSMessage.MSG_TYPE_RICHTEXT:
			return JsonUtil.getPubAccountRichTextContent(msg.mContent);
		default:
			return msg.mContent;
		}
	}

	/**
	 * 是否在提醒时段内（全天提醒，或 开始时间 <= 现在 < 结束时间，格式 HH:mm）
	 */
	private boolean inRemindTime() {
		GeneralInfo info = GeneralInfo.getInstance();
		// All-day mode skips the time check.
		if (info.getAllDayRemindFlag() == 1) {
			return true;
		}
		String now = Util.DateToString(new Date(), "HH:mm");
		// HH:mm strings compare in time order, e.g. with 08:00–22:00, "21:59" rings and "22:00"
		// does not.
		return now.compareTo(info.getRemindStartTime()) >= 0 && now.compareTo(info.getRemindEndTime()) < 0;
	}

	private void ring(String toneUri) {
		// The setPullMsgRinging switch and the reminder window both have to allow the sound.
		if (!pullMsgRinging || !inRemindTime()) {
			return;
		}
		// An empty or null tone setting uses the system default notification sound.
		Uri uri = (toneUri == null || toneUri.length() == 0) ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
				: Uri.parse(toneUri);
		if (ringtone != null) {
			ringtone.stop();
		}
		ringtone = RingtoneManager.getRingtone(this, uri);
		if (ringtone != null) {
			ringtone.play();
		}
	}

	private String getAppName() {
		return getApplicationInfo().loadLabel(getPackageManager()).toString();
	}

	private void showNotification(int id, String title, String text) {
		Intent intent = new Intent(this, Microschool.class);
		// Opens the main activity in a new task, reusing it when it is already on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		// FLAG_IMMUTABLE is added only from API level 23.
		if (Build.VERSION.SDK_INT >= 23) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		// The notification id doubles as request code, so each notification kind keeps its own
		// PendingIntent.
		PendingIntent pi = PendingIntent.getActivity(this, id, intent, flags);
		// Falls back to a system chat icon when the application has no icon set.
		int icon = getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.stat_notify_chat;
		Notification n = new Notification.Builder(this)
				.setSmallIcon(icon)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(pi)
				.setAutoCancel(true)
				.setWhen(System.currentTimeMillis())
				.build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id, n);
	}

	// ---------------------------------------------------------------- 广播

	private void broadcast(int code, Bundle extras) {
		// The action name carries the version suffix, and setPackage limits delivery to this app's
		// own receivers.
		Intent intent = new Intent(ACTION_BASE + (isTeacher() ? "_TEACHER" : "_PARENT"));
		intent.setPackage(getPackageName());
		if (extras != null) {
			intent.putExtras(extras);
		}
		intent.putExtra(SERVICE_MSG_DEF.KEY_MSG, code);
		sendBroadcast(intent);
	}

	private void sendPackToScreen(AbstractProtocol pro) {
		Bundle b = new Bundle();
		b.putSerializable(SERVICE_MSG_DEF.KEY_PACK, pro);
		broadcast(SERVICE_MSG_DEF.MESSAGE_PACK, b);
	}

	private void toast(int resId, AbstractProtocol pro) {
		Bundle b = new Bundle();
		// Info type 0 means a string resource id; the String overload below uses type 1.
		b.putInt(SERVICE_MSG_DEF.KEY_INFO_TYPE, 0);
		b.putInt(SERVICE_MSG_DEF.KEY_INFO_RES_ID, resId);
		if (pro != null) {
			b.putSerializable(SERVICE_MSG_DEF.KEY_PACK, pro);
		}
		broadcast(SERVICE_MSG_DEF.SHOW_TOAST_MSG, b);
	}

	private void toast(String info, AbstractProtocol pro) {
		Bundle b = new Bundle();
		b.putInt(SERVICE_MSG_DEF.KEY_INFO_TYPE, 1);
		// A null message is sent as an empty string.
		b.putString(SERVICE_MSG_DEF.KEY_INFO, info == null ? "" : info);
		if (pro != null) {
			b.putSerializable(SERVICE_MSG_DEF.KEY_PACK, pro);
		}
		broadcast(SERVICE_MSG_DEF.SHOW_TOAST_MSG, b);
	}
}
