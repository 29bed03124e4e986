/*
 * Engine is the single object that runs screen navigation and links the host FragmentActivity to a
 * background message service. init builds the instance around the activity. start registers a
 * broadcast receiver, then starts and binds the teacher or parent message service. When the
 * service connects, the connection callback copies its version, which decides teacher or parent
 * mode, and then either opens the main UI, asks the service to check the login, or goes to login.
 * setState maps each state constant to a fragment screen and records history for backToLastState,
 * while service broadcasts handled by InnerMessageReceiver drive state changes, refreshes, toasts
 * and progress dialogs on the current screen.
 */
package com.obnolio.xiaoxuntong.bj;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.obnolio.xiaoxuntong.bj.contact.Contact;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.def.STATE_DEF;
import com.obnolio.xiaoxuntong.bj.listener.ISocketRegister;
import com.obnolio.xiaoxuntong.bj.listener.ISocketRegisterMsg;
import com.obnolio.xiaoxuntong.bj.message.MessageManager;
import com.obnolio.xiaoxuntong.bj.message.Topic;
import com.obnolio.xiaoxuntong.bj.message.WebContentParam;
import com.obnolio.xiaoxuntong.bj.screens.AboutScreen;
import com.obnolio.xiaoxuntong.bj.screens.AddContactScreen;
import com.obnolio.xiaoxuntong.bj.screens.AddFavoriteScreen;
import com.obnolio.xiaoxuntong.bj.screens.BottomScreen;
import com.obnolio.xiaoxuntong.bj.screens.ChangeContactAliasScreen;
import com.obnolio.xiaoxuntong.bj.screens.ChangeGroupNameScreen;
import com.obnolio.xiaoxuntong.bj.screens.ChangeNameScreen;
import com.obnolio.xiaoxuntong.bj.screens.ChangeSignatureScreen;
import com.obnolio.xiaoxuntong.bj.screens.ChangeTopicNameScreen;
import com.obnolio.xiaoxuntong.bj.screens.ChildInfoScreen;
import com.obnolio.xiaoxuntong.bj.screens.ContactDetailScreen;
import com.obnolio.xiaoxuntong.bj.screens.ContactGroupListScreen;
import com.obnolio.xiaoxuntong.bj.screens.ContactOfficialAccountScreen;
import com.obnolio.xiaoxuntong.bj.screens.ContactPubAccountListScreen;
import com.obnolio.xiaoxuntong.bj.screens.ContactSameClassScreen;
import com.obnolio.xiaoxuntong.bj.screens.ContactSchoolScreen;
import com.obnolio.xiaoxuntong.bj.screens.ContactScreen;
import com.obnolio.xiaoxuntong.bj.screens.CreateGroupScreen;
import com.obnolio.xiaoxuntong.bj.screens.CustomPickDateScreen;
import com.obnolio.xiaoxuntong.bj.screens.CustomPickDateYmdScreen;
import com.obnolio.xiaoxuntong.bj.screens.FavoriteMsgDetailScreen;
import com.obnolio.xiaoxuntong.bj.screens.FavoriteMsgEditScreen;
import com.obnolio.xiaoxuntong.bj.screens.FavoriteMsgScreen;
import com.obnolio.xiaoxuntong.bj.screens.FavoriteScreen;
import com.obnolio.xiaoxuntong.bj.screens.FlowerDetailByPageScreen;
import com.obnolio.xiaoxuntong.bj.screens.ForumBgClipScreen;
import com.obnolio.xiaoxuntong.bj.screens.ForumBrowseImagesScreen;
import com.obnolio.xiaoxuntong.bj.screens.ForumListScreen;
import com.obnolio.xiaoxuntong.bj.screens.ForumNoticeListScreen;
import com.obnolio.xiaoxuntong.bj.screens.ForumPersonalBgClipScreen;
import com.obnolio.xiaoxuntong.bj.screens.ForumPersonalPageScreen;
import com.obnolio.xiaoxuntong.bj.screens.ForumPhotoSaveScreen;
import com.obnolio.xiaoxuntong.bj.screens.ForumPublishBrowseImagesScreen;
import com.obnolio.xiaoxuntong.bj.screens.ForumPublishTopicScreen;
import com.obnolio.xiaoxuntong.bj.screens.ForumTopicContentScreen;
import com.obnolio.xiaoxuntong.bj.screens.ForumTopicDetailScreen;
import com.obnolio.xiaoxuntong.bj.screens.ForumTopicListScreen;
import com.obnolio.xiaoxuntong.bj.screens.GroupDetailScreen;
import com.obnolio.xiaoxuntong.bj.screens.GroupListScreen;
import com.obnolio.xiaoxuntong.bj.screens.GroupMessageSendDetailScreen;
import com.obnolio.xiaoxuntong.bj.screens.GrowthSreen;
import com.obnolio.xiaoxuntong.bj.screens.GuideScreen;
import com.obnolio.xiaoxuntong.bj.screens.InputPhoneNumberScreen;
import com.obnolio.xiaoxuntong.bj.screens.LoadingScreen;
import com.obnolio.xiaoxuntong.bj.screens.LoginScreen;
import com.obnolio.xiaoxuntong.bj.screens.MessageListScreen;
import com.obnolio.xiaoxuntong.bj.screens.MessageStateScreen;
import com.obnolio.xiaoxuntong.bj.screens.MyselfScreen;
import com.obnolio.xiaoxuntong.bj.screens.NewContactListScreen;
import com.obnolio.xiaoxuntong.bj.screens.OpenWayScreen;
import com.obnolio.xiaoxuntong.bj.screens.PickTimeScreen;
import com.obnolio.xiaoxuntong.bj.screens.PortraitBrowserScreen;
import com.obnolio.xiaoxuntong.bj.screens.ReciverSelScreenV3;
import com.obnolio.xiaoxuntong.bj.screens.RenameFavoriteScreen;
import com.obnolio.xiaoxuntong.bj.screens.SameSchoolContactDetailScreen;
import com.obnolio.xiaoxuntong.bj.screens.SelContactScreen;
import com.obnolio.xiaoxuntong.bj.screens.SelTeacheReciverScreen;
import com.obnolio.xiaoxuntong.bj.screens.SendSmsScreen;
import com.obnolio.xiaoxuntong.bj.screens.SetAvatarScreen;
import com.obnolio.xiaoxuntong.bj.screens.SettingAboutLawScreen;
import com.obnolio.xiaoxuntong.bj.screens.SettingAboutScreen;
import com.obnolio.xiaoxuntong.bj.screens.SettingAccountRechargeLxcCardScreen;
import com.obnolio.xiaoxuntong.bj.screens.SettingAccountRechargeMobileCardScreen;
import com.obnolio.xiaoxuntong.bj.screens.SettingAccountRechargeMobileCardSelectScreen;
import com.obnolio.xiaoxuntong.bj.screens.SettingAccountRechargeScreen;
import com.obnolio.xiaoxuntong.bj.screens.SettingAppScreen;
import com.obnolio.xiaoxuntong.bj.screens.SettingChangeChildInfoScreen;
import com.obnolio.xiaoxuntong.bj.screens.SettingChangeIdentityScreen;
import com.obnolio.xiaoxuntong.bj.screens.SettingChangePhoneCheckOldPwdScreen;
import com.obnolio.xiaoxuntong.bj.screens.SettingChangePhoneCheckVerificationCodeScreen;
import com.obnolio.xiaoxuntong.bj.screens.SettingChangePhoneGetVerificationCodeScreen;
import com.obnolio.xiaoxuntong.bj.screens.SettingChangePhoneSavePwdScreen;
import com.obnolio.xiaoxuntong.bj.screens.SettingChangePwdCheckPwdScreen;
import com.obnolio.xiaoxuntong.bj.screens.SettingChangePwdCheckVerificationCodeScreen;
import com.obnolio.xiaoxuntong.bj.screens.SettingChangePwdGetVerificationCodeScreen;
import com.obnolio.xiaoxuntong.bj.screens.SettingChangePwdSavePwdScreen;
import com.obnolio.xiaoxuntong.bj.screens.SettingChangeTeachInfoScreen;
import com.obnolio.xiaoxuntong.bj.screens.SettingCreditsScreen;
import com.obnolio.xiaoxuntong.bj.screens.SettingFeedbackScreen;
import com.obnolio.xiaoxuntong.bj.screens.SettingGeneralFontSizeScreen;
import com.obnolio.xiaoxuntong.bj.screens.SettingGeneralMsgRemindScreen;
import com.obnolio.xiaoxuntong.bj.screens.SettingGeneralRemindTimeScreen;
import com.obnolio.xiaoxuntong.bj.screens.SettingGeneralScreen;
import com.obnolio.xiaoxuntong.bj.screens.SettingGeneralToneChooseScreen;
import com.obnolio.xiaoxuntong.bj.screens.SettingGeneralToneSetScreen;
import com.obnolio.xiaoxuntong.bj.screens.SettingMyAccountScreen;
import com.obnolio.xiaoxuntong.bj.screens.SettingMyHomePage;
import com.obnolio.xiaoxuntong.bj.screens.SettingPortraitChildClipEnhanceScreen;
import com.obnolio.xiaoxuntong.bj.screens.SettingPortraitClipEnhanceScreen;
import com.obnolio.xiaoxuntong.bj.screens.SettingPrivacyParentScreen;
import com.obnolio.xiaoxuntong.bj.screens.SettingPrivacyTeacherPhoneSetScreen;
import com.obnolio.xiaoxuntong.bj.screens.SettingPrivacyTeacherScreen;
import com.obnolio.xiaoxuntong.bj.screens.SettingScreen;
import com.obnolio.xiaoxuntong.bj.screens.SettingTeachInfoScreen;
import com.obnolio.xiaoxuntong.bj.screens.SettingVipUpgradeScreen;
import com.obnolio.xiaoxuntong.bj.screens.TopicAllContactScreen;
import com.obnolio.xiaoxuntong.bj.screens.TopicDeleteScreen;
import com.obnolio.xiaoxuntong.bj.screens.TopicDetailScreen;
import com.obnolio.xiaoxuntong.bj.screens.TopicScreen;
import com.obnolio.xiaoxuntong.bj.screens.TrainingSreen;
import com.obnolio.xiaoxuntong.bj.screens.UserInfoScreen;
import com.obnolio.xiaoxuntong.bj.screens.WebContentScreen;
import com.obnolio.xiaoxuntong.bj.screens.WebViewDetailScreen;
import com.obnolio.xiaoxuntong.bj.screens.WelcomeScreen;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.screens.notice.NoticePhotoSaveScreen;
import com.obnolio.xiaoxuntong.bj.screens.notice.NoticeRecvMessageScreen;
import com.obnolio.xiaoxuntong.bj.screens.notice.NoticeSendedMessageScreen;
import com.obnolio.xiaoxuntong.bj.screens.notice.SelectContactRoleScreen;
import com.obnolio.xiaoxuntong.bj.screens.notice.SelectReciverContactScreen;
import com.obnolio.xiaoxuntong.bj.screens.notice.SendMasterNoticeMessageScreen;
import com.obnolio.xiaoxuntong.bj.screens.notice.SendNoticeMessagePreviewScreen;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.service.MessageService;
import com.obnolio.xiaoxuntong.bj.service.MessageServiceParent;
import com.obnolio.xiaoxuntong.bj.service.MessageServiceTeacher;
import com.obnolio.xiaoxuntong.bj.service.SERVICE_MSG_DEF;
import com.obnolio.xiaoxuntong.bj.service.SmsServiceParent;
import com.obnolio.xiaoxuntong.bj.service.SmsServiceTeacher;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.ImagePathUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Implementing the STATE_DEF interface makes its MS_STATE_ constants usable here without
 * qualification, which the large switch in setState depends on.
 */
public class Engine implements STATE_DEF {
	public String appUrlString = "";
	public String pxtUrlString = "";
	private static final String TAG = Engine.class.getCanonicalName();
	/**
	 * Holds one instance per process, and every init call replaces it, so the screens, history and
	 * receivers held by an earlier instance are no longer reachable through getInstance.
	 */
	private static Engine theInstance;
	/**
	 * setState(int, Long, int) writes schoolId and listSize in teacher mode, and claseId and
	 * mlistSize in parent mode; the other pair keeps its old value.
	 */
	public Long schoolId;
	public int listSize;
	public Long claseId;
	public int mlistSize;
	/**
	 * The host activity is used for every fragment transaction, for service start, bind and stop,
	 * for receiver registration and for preferences, so most methods fail if it is null.
	 */
	private FragmentActivity mCurActivity;
	private WebView webView = null;
	private WebContentParam webContentParam;
	private MSContact mContact;
	private String mCustomer;
	private MessageManager mMessageManger;
	public String mPath;
	public boolean isBack = false;

	/**
	 * Stack of earlier states: setState appends the current state when asked to save it, and
	 * backToLastState and managerBackToStack take from the end. It is created in start, not in the
	 * constructor, so start must run before any setState that saves history.
	 */
	private Vector<Integer> mPrvState;
	public static final int unreadMsg = 0;

	private MessageService messageService;

	/**
	 * Returns null, with only a log line, when init has not run yet, so callers that can run
	 * before init must check the result.
	 */
	public static Engine getInstance() {
		if (theInstance == null) {
			AppLogger.e("XXT", "engine not init!!!!!!!!!!!!!");
		}
		return theInstance;
	}

	/**
	 * A null activity is only logged; the instance is still built, and it will fail later on its
	 * first use of the activity.
	 */
	public static void init(FragmentActivity activity) {

		if (activity == null) {
			AppLogger.e("XXT", "activity is null!!!!!!!!!!!!!");
		}
		theInstance = new Engine(activity);
	}

	/**
	 * Zero until setVersion is called; the service connection callback sets it from the service
	 * before it routes to any screen.
	 */
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	private int version;

	/**
	 * Does nothing while the service is unbound, because messageService is null until
	 * onServiceConnected runs and after onServiceDisconnected.
	 */
	public void reconnect() {
		if (messageService != null) {
			messageService.reconnectSocket();
		}
	}

	/**
	 * Called once the service reports a login. If no real screen is shown yet (-1, welcome or
	 * login), it opens either the contact tab or, when the service recorded a topic for an
	 * incoming message (not -1), that topic's message list. Otherwise it only refreshes the
	 * current screen. It reads messageService without a null check, so it needs a bound service.
	 */
	public void enterApp() {
		AppLogger.i("XXT", "enterApp()");

		if (mCurState == -1 || mCurState == MS_STATE_WELCOME || mCurState == MS_STATE_LOGIN) {
			AppLogger.i("XXT", "enterApp() 0 ");
			// The contact tab is entered without saving history, so back from there finishes the
			// activity instead of returning to welcome or login.
			if (messageService.getReciMsgTopicId() == -1) {
				setState(MS_STATE_CONTACT, false);
			} else {
				// The topic is set as current before setState so that the message list screen
				// finds it when it is created.
				Topic t = MessageManager.getManager().getTopic(
						messageService.getReciMsgTopicId(),
						(short) 100);
				MessageManager.getManager().setCurTopic(t);
				setState(MS_STATE_MESSAGE_CONTENT);
			}
		} else {
			AppLogger.i("XXT", "enterApp() 1 ");
			curScreen.refresh(false);
		}
	}

	/**
	 * Shows the guide while the show_guide preference is true, which is its default on first run;
	 * otherwise it goes to login.
	 */
	public void gotoLoginScreen() {
		AppLogger.i("XXT", "gotoLoginScreen() ");
		if (getGuidePreference()) {
			setState(MS_STATE_GUIDE_PAGE, false);
		} else {
			// Example: if start ran 2000 ms ago, diff is 2000 and the login switch is posted 3000
			// ms later, at the 5 s mark; after 5 s it switches at once.
			long time = System.currentTimeMillis();
			final long diff = time - startTime;
			// keep the welcome screen visible for at least 5 seconds
			if (diff < 5 * 1000) {
				// A Handler built with no argument uses the calling thread's looper, so this must
				// be called on a thread that has one, as the main thread does.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						Engine.this.setState(MS_STATE_LOGIN, false);
					}
				}, 5 * 1000 - diff);
			} else {
				setState(MS_STATE_LOGIN, false);
			}
		}
	}

	private InnerMessageReceiver receiver;
	private SmsVerifyCodeReceiver smsReceiver;

	/**
	 * start adds this action plus a _TEACHER or _PARENT suffix to the receiver's filter.
	 */
	public String ACTION_BASE = "com.obnolio.xiaoxuntong.bj.action.RECV_MSG";
    
	
	/**
	 * The filter returned here matches only the action with no suffix; start adds the suffixed
	 * action to the same filter.
	 */
	public IntentFilter initFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obnolio.xiaoxuntong.bj.action.RECV_MSG");
		return filter;
	}

	/**
	 * Set by start and cleared by stop; stop and pause return early when it is false, so they are
	 * harmless before start.
	 */
	protected boolean mStarted;

	/**
	 * Reference time for the five-second minimum welcome display used by gotoLoginScreen and by
	 * the login broadcasts.
	 */
	private long startTime;

	private boolean isConnecting = true;

	/**
	 * Order matters: the receiver is registered before the service is started and bound, so
	 * broadcasts the service sends while it comes up already reach this Engine.
	 */
	public void start() {
		AppLogger.i("XXT", "Engine start()");
		startTime = System.currentTimeMillis();
		
		if(mCurActivity==null){
			AppLogger.e("XXT", "mCurActivity is null!!!");
		}
		// The database handle is static and shared by all Engine instances; a null result is only
		// logged.
		db = MSsqlite.getDb(mCurActivity);
		
		if(db == null){
			AppLogger.e("XXT", "db is null!!!");
		}
		
		receiver = new InnerMessageReceiver();
		// 也收不带版本后缀的 ACTION_BASE：MediaDownloadThread、InputPhoneNumberScreen 用它广播 DATA_CHANGE
		IntentFilter filter = initFilter();
		// isTeacherVersion depends on the version, which is only set when the service connects. A
		// start that runs before any version is known uses the parent suffix and the parent
		// service.
		String ACTION = ACTION_BASE
				+ (isTeacherVersion() ? "_TEACHER"
						: "_PARENT");
		filter.addAction(ACTION);
		// Only senders holding the app's signature permission reach it: our own service and screens.
		mCurActivity.registerReceiver(receiver, filter, mCurActivity.getPackageName() + ".permission.RECV_MSG", null);

		// start message service
		Intent intent;
		// The service is started only when no running service has the same class name, so a
		// running service is not started again. It is bound in either case.
		if (isTeacherVersion()) {
			intent = new Intent(mCurActivity, MessageServiceTeacher.class);
			if (!isServiceRunning("com.obnolio.xiaoxuntong.bj.service.MessageServiceTeacher")) {
				mCurActivity.startService(intent);
			} else {
				AppLogger.i("XXT", "service is running");
			}
		} else {
			intent = new Intent(mCurActivity, MessageServiceParent.class);
			if (!isServiceRunning("com.obnolio.xiaoxuntong.bj.service.MessageServiceParent")) {
				mCurActivity.startService(intent);
			} else {
				AppLogger.i("XXT", "service is running");
			}
		}

		// BIND_AUTO_CREATE creates the service if needed. The binding completes later in
		// onServiceConnected, so messageService stays null for the rest of this call.
		mCurActivity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		
	
		// History and the screen stack are created only when null, so both survive a stop followed
		// by a new start on the same instance.
		if(mPrvState==null)
			mPrvState = new Vector<Integer>();
		
		mStarted = true;
		
		if(mScreenStack==null){
			mScreenStack = new Stack<ScreenBase>();
		}
	}
	
	/**
	 * Matches by fully qualified class name across every running service the system reports.
	 * Integer.MAX_VALUE asks for the whole list with no cap.
	 */
	public boolean isServiceRunning(String serviceClassName) {
		final ActivityManager activityManager = (ActivityManager) mCurActivity
				.getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningServiceInfo> services = activityManager
				.getRunningServices(Integer.MAX_VALUE);

		for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
			if (runningServiceInfo.service.getClassName().equals(
					serviceClassName)) {
				AppLogger.d("peng", runningServiceInfo.service.getClassName());
				return true;
			}
		}
		return false;
	}

	/**
	 * Only unbinds and unregisters the message receiver. A service that was started with
	 * startService keeps running after unbind, so the service outlives this call. A second stop
	 * with no new start returns at once.
	 */
	public boolean stop() {
		AppLogger.i("XXT", "Engine stop()");
		boolean success = true;
		if (!mStarted) {
			return true;
		}

		// Unbinding does not trigger onServiceDisconnected, so messageService keeps its last
		// reference after stop.
		mCurActivity.unbindService(connection);
		mCurActivity.unregisterReceiver(receiver);

		if (!success) {
			AppLogger.e(TAG, "Failed to stop services");
		}
		mStarted = false;

		return success;
	}

	/**
	 * Shuts the service down, stops whichever service class matches the mode, finishes the
	 * activity, and then ends the whole process.
	 */
	public void exit() {
		AppLogger.i("XXT", "Engine exit()");
		if (messageService != null)
			messageService.shutdown();
		if (isTeacherVersion())
			mCurActivity.stopService(new Intent(mCurActivity,
					MessageServiceTeacher.class));
		else
			mCurActivity.stopService(new Intent(mCurActivity,
					MessageServiceParent.class));
		mCurActivity.finish();

		// System.exit ends the process, so nothing after exit runs, including activity lifecycle
		// callbacks still pending.
		System.exit(0);
	}

	/**
	 * Calls the service without a null check, so it must run only while bound. It also empties the
	 * screen stack used by showStackScreen and managerBackToStack.
	 */
	public void stopService() {
		AppLogger.i("XXT", "Engine stopService()");
		messageService.shutdown();
		if(mScreenStack!=null)
			mScreenStack.clear();
		
	}
	
	public void startService() {
		AppLogger.i("XXT", "Engine startService()");
		messageService.startService();
		
	}

	/**
	 * 新消息提示音开关，转给消息服务（重新登录前关闭）
	 */
	public void setPullMsgRinging(boolean ringing) {
		if (messageService != null) {
			messageService.setPullMsgRinging(ringing);
		}
	}

	/**
	 * When started, clears service notifications and reports the app as not running to
	 * MessageService, then pauses the current screen. Before start it returns true without
	 * touching anything.
	 */
	public boolean pause() {
		AppLogger.i("XXT", "Engine pause()");
		boolean result = true;
		if (!mStarted)
			return true;
		else {
			if (messageService != null) {
				messageService.clearNotifyMessage();
			}
			result = true;
		}
		// Reached only when mStarted is true; the early return above skips it otherwise.
		MessageService.notifyAppRuning(false);
		if (curScreen != null) {
			curScreen.pause();
		}
		return result;
	}

	/**
	 * The mirror of pause: it reports the app as running and clears notifications, but only after
	 * start.
	 */
	public boolean resume() {
		AppLogger.i("XXT", "Engine resume()");
		if (mStarted) {
			MessageService.notifyAppRuning(true);
			if (messageService != null) {
				messageService.clearNotifyMessage();
			}
			// Gives focus back to the current screen's root view, if the screen has a view yet.
			if (getCurScreen() != null && getCurScreen().getView() != null) {
				getCurScreen().getView().requestFocus();
			}
		}
		return true;
	}

	public FragmentActivity getCurActivity() {
		return mCurActivity;
	}

	/**
	 * Only the screen stack is created here; history, the receiver and the service binding wait
	 * for start.
	 */
	public Engine(FragmentActivity activity) {
		mCurActivity = activity;
		if(mScreenStack==null){
			mScreenStack = new Stack<ScreenBase>();
		}
	}

	/**
	 * -1 means no state has been shown yet. enterApp, the login broadcasts and KICK_OUT all treat
	 * -1 as that case.
	 */
	private int mCurState = -1;
	/**
	 * One tab bar instance, created on first use by a tab state and reused, so it keeps its
	 * selected index across screens.
	 */
	BottomScreen mBottomScreen;
	ContactScreen mContactScreen;
	SettingScreen mSettingScreen;
	AboutScreen mAboutScreen;
	SettingAboutScreen mSettingAboutScreen;
	UserInfoScreen mUserInfoScreen;
	ReciverSelScreenV3 mReciverSelScreen;
	public MessageListScreen mMessageListScreen;
	SelContactScreen mSelContactScreen;
	/**
	 * -1 until getClientVersionType first computes it from the version.
	 */
	public int clientVersionType = -1;
	LoadingScreen mLoadingScreen;
	public String webDetailUrl;
	public String webDetailTitle;

	public ScreenBase getCurScreen() {
		return curScreen;
	}

	private ScreenBase curScreen;

	/**
	 * Records a screen only when none is recorded yet, and never records the tab bar. The show
	 * methods set curScreen directly, so this only fills the first slot.
	 */
	public void setCurScreen(ScreenBase screen) {
		if(!(screen instanceof BottomScreen)){
			if(curScreen==null)
				curScreen = screen;
		}
	}

	public int getCurState() {
		return mCurState;
	}

	/**
	 * Queues the package on the service and then returns the service's login flag, not a delivery
	 * result. While unbound nothing is queued and the result is false.
	 */
	public boolean sendPack(MSPackage pack) {
		if (messageService != null) {
			messageService.pushMsg(pack);
			return messageService.isLogin();
		}
		return false;
	}

	private Stack<ScreenBase> mScreenStack;

	/**
	 * Full-screen layout: the screen goes into R.id.main, and the same transaction removes
	 * whatever occupies main_frame and bottom_frame, so the two-pane layout cannot stay under it.
	 */
	public synchronized void showScreen(ScreenBase screen) {
		android.support.v4.app.FragmentManager manager = mCurActivity
				.getSupportFragmentManager();
		android.support.v4.app.FragmentTransaction fragmentTransaction = manager
				.beginTransaction();
		// Removal only queues in this transaction; nothing leaves the screen until the commit
		// below.
		clearScreen(fragmentTransaction, R.id.main_frame);// this is important
		clearScreen(fragmentTransaction, R.id.bottom_frame);

		// add is used when R.id.main is empty and replace when it holds a fragment, so exactly one
		// fragment stays there.
		if (manager.findFragmentById(R.id.main) == null) {
			fragmentTransaction.add(R.id.main, screen);
		} else {
			fragmentTransaction.replace(R.id.main, screen);
		}

		// If the commit throws, the method returns before updating curScreen, so the previous
		// screen stays current.
		try {
			fragmentTransaction.commitAllowingStateLoss();
		} catch (Exception e) {
			return;
		}

		curScreen = screen;
	}

	/**
	 * Queues removal of the fragment in the target container, if there is one, on the caller's
	 * transaction; with an empty container it adds nothing.
	 */
	public void clearScreen(
			android.support.v4.app.FragmentTransaction fragmentTransaction,
			int target) {
		android.support.v4.app.FragmentManager manager = mCurActivity
				.getSupportFragmentManager();
		// 从FragmentManager中寻找对应的Fragment，在事务处理中remove掉。
		Fragment cur = manager.findFragmentById(target);
		if (cur != null)
			fragmentTransaction.remove(cur);
	}

	/**
	 * Uses its own transaction, committed at once, so the tab bar's removal is queued before the
	 * screen change that setState makes next. Commit exceptions are swallowed.
	 */
	public void hideBottom() {
		FragmentManager manager = mCurActivity
				.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = manager
				.beginTransaction();

		clearScreen(fragmentTransaction, R.id.bottom_frame);
		try {
			fragmentTransaction.commitAllowingStateLoss();
		} catch (Exception e) {
		}

	}

	/**
	 * Two-pane layout: it empties the full-screen R.id.main, then fills main_frame and
	 * bottom_frame. A null main or bottom leaves that container as it is.
	 */
	public synchronized void showScreen(ScreenBase main, ScreenBase bottom) {
		android.support.v4.app.FragmentManager manager = mCurActivity
				.getSupportFragmentManager();
		android.support.v4.app.FragmentTransaction fragmentTransaction = manager
				.beginTransaction();
		clearScreen(fragmentTransaction, R.id.main);// this is important

		if (main != null) {
			// Re-showing the same cached instance already in main_frame queues no change, so
			// cached tab screens are not removed and added again.
			if (main != manager.findFragmentById(R.id.main_frame)) {
				clearScreen(fragmentTransaction, R.id.main_frame);
				fragmentTransaction.add(R.id.main_frame, main);
			}
		}

		if (bottom != null) {
			if (bottom != manager.findFragmentById(R.id.bottom_frame)) {
				clearScreen(fragmentTransaction, R.id.bottom_frame);
				fragmentTransaction.add(R.id.bottom_frame, bottom);
			}
		}

		// curScreen is set before the commit, so the new screen is recorded as current even if the
		// commit throws.
		curScreen = main;

		try {
			fragmentTransaction.commitAllowingStateLoss();
		} catch (Exception e) {
		}
	}

	/**
	 * Same container handling as the two-pane showScreen, but curScreen changes only after a
	 * commit that does not throw. Callers pass a null bottom and do not call hideBottom, so
	 * whatever is in bottom_frame stays visible.
	 */
	public synchronized void showSpecialScreen(ScreenBase main, ScreenBase bottom) {
		android.support.v4.app.FragmentManager manager = mCurActivity
				.getSupportFragmentManager();
		android.support.v4.app.FragmentTransaction fragmentTransaction = manager
				.beginTransaction();
		clearScreen(fragmentTransaction, R.id.main);// this is important

		if (main != null) {
			if (main != manager.findFragmentById(R.id.main_frame)) {
				clearScreen(fragmentTransaction, R.id.main_frame);
				fragmentTransaction.add(R.id.main_frame, main);
			}
		}

		if (bottom != null) {
			if (bottom != manager.findFragmentById(R.id.bottom_frame)) {
				clearScreen(fragmentTransaction, R.id.bottom_frame);
				fragmentTransaction.add(R.id.bottom_frame, bottom);
			}
		}

		try {
			fragmentTransaction.commitAllowingStateLoss();
		} catch (Exception e) {
			return;
		}

		curScreen = main;
	}

	/**
	 * setState uses index 0 for topics, 1 for contacts, 2 for the forum list, 3 for the user's own
	 * page and 4 for training.
	 */
	public void setBottomTab(int position) {
		if (mBottomScreen != null)
			mBottomScreen.setCurrIndex(position);
	}
	
	public void notifyShowScreenFinish(){
		if(mBottomScreen!=null)
			mBottomScreen.notifyShowScreenFinish();
	}

	/**
	 * The common entry point; it always saves the state being left so that back can return to it.
	 */
	public void setState(int state) {
		setState(state, true);
	}

	// schoolId 表示学校id或班级id
	// size 表示个数
	public void setState(int state, Long id, int size) {

		if (isTeacherVersion()) {
			schoolId = id;
			this.listSize = size;
		} else {
			claseId = id;
			mlistSize = size;
		}
		// Example: a size of 1 shows the state without saving history, so back skips past it to
		// the state before; a size of 3 saves history, so back returns to the list.
		if (size <= 1) {
			setState(state, false);
		} else {
			setState(state, true);
		}
	}

	/**
	 * No null check: it needs a bound service.
	 */
	public boolean isOpenNetwork() {
		return messageService.isOpenNetwork();
	}

	/**
	 * Returns false while unbound; otherwise true only when the service's client state equals 12.
	 */
	public boolean getNetClientState() {
		if (messageService == null)
			return false;

		return messageService.getNetClientState() == 12;
	}

	/**
	 * The mode is the top byte of the version, computed once and cached. Example: version
	 * 0x01020304 shifted right by 24 gives 1, which is teacher mode. Once cached, a later
	 * setVersion does not change it.
	 */
	public int getClientVersionType() {
		if (clientVersionType == -1) {
			int clientVersion = getVersion();
			clientVersionType = clientVersion >> 24;
		}
		return clientVersionType;
	}

	/**
	 * Teacher mode when the top version byte is 1; any other value, including 0 when no version is
	 * set yet, means parent mode.
	 */
	public boolean isTeacherVersion() {
		return getClientVersionType() == 0x01;
	}

	/**
	 * Does nothing when asked for the state already shown, except for the two states the existing
	 * comment names. Otherwise it hides the keyboard, optionally saves the state being left, shows
	 * the screen mapped to the new state, and records that state as current.
	 */
	public void setState(int state, boolean savePrevScreen) {
		// states 70 and 75 may be entered again while already active
		if (mCurState != state || mCurState == MS_STATE_FORUM_PERSONAL_PAGE || mCurState == MS_STATE_FORUM_PERSONAL_BG_CLIB) {
			// The keyboard is closed against the old screen's window token before its view is
			// removed; after the transaction that view is gone.
			if (getCurScreen() != null && getCurScreen().getView() != null) {
				InputMethodManager imm = (InputMethodManager) mCurActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(getCurScreen().getView()
							.getWindowToken(), 0);
			}
			
			// The first saved entry can be -1 when the very first state is entered with saving on.
			if(savePrevScreen)
				mPrvState.add(mCurState);
				
			// Fields such as mContactScreen are cached on first use and reused, so they keep their
			// data across visits; cases that call new start fresh each time. A state with no case
			// shows nothing but is still recorded as current below.
			switch (state) {
			case MS_STATE_WELCOME:
				showScreen(new WelcomeScreen());
				break;
			case MS_STATE_LOGIN:
				hideBottom();
				showScreen(new LoginScreen(),null);
				break;
			// Tab states put the screen beside the shared tab bar and skip hideBottom; non-tab
			// states call hideBottom first and show full screen.
			case MS_STATE_TOPIC:
				if (mBottomScreen == null)
					mBottomScreen = new BottomScreen();
				showScreen(new TopicScreen(), mBottomScreen);
				setBottomTab(0);
				break;
			// The contact tab reuses one ContactScreen, which is also the screen the login paths
			// fall back to.
			case MS_STATE_CONTACT:
				if (mContactScreen == null)
					mContactScreen = new ContactScreen();
				if (mBottomScreen == null)
					mBottomScreen = new BottomScreen();
				showScreen(mContactScreen, mBottomScreen);
				setBottomTab(1);
				break;
			case MS_STATE_GROUP_MEMBER_LIST:
				hideBottom();
				showScreen(new GroupListScreen(), null);
				break;
			case MS_STATE_GROUP_DETAIL:
				hideBottom();
				showScreen(new GroupDetailScreen(), null);
				break;
			case MS_STATE_CONTACT_DETAIL:
				hideBottom();
				showScreen(new ContactDetailScreen(), null);
				break;
			case MS_STATE_FLOWER_DETAIL:
			case MS_STATE_CHILD_FLOWER_DETAIL:
				hideBottom();
				showScreen(new FlowerDetailByPageScreen(), null);
				break;
			case MS_STATE_SELECT_RECIVER:
	
				if (mReciverSelScreen == null)
					mReciverSelScreen = new ReciverSelScreenV3();
				hideBottom();
				showScreen(mReciverSelScreen, null);
				break;
			case MS_STATE_MESSAGE_CONTENT:
				if (mMessageListScreen == null)
					mMessageListScreen = new MessageListScreen();
				hideBottom();
				showScreen(mMessageListScreen, null);
				break;
			case MS_STATE_MYSELF:
				if (mBottomScreen == null)
					mBottomScreen = new BottomScreen();
				showScreen(new MyselfScreen(), mBottomScreen);
				setBottomTab(3);
				break;
			case MS_STATE_ABOUT:
				if (mSettingAboutScreen == null)
					mSettingAboutScreen = new SettingAboutScreen();
				hideBottom();
				showScreen(mSettingAboutScreen, null);
				break;
			case MS_STATE_USER_INFO:
				hideBottom();
				showScreen(new UserInfoScreen(), null);
				break;
			case MS_STATE_MSG_STATE:
				hideBottom();
				showScreen(new MessageStateScreen(), null);
				break;
			case MS_STATE_TOPIC_DETAIL:
				hideBottom();
				showScreen(new TopicDetailScreen(), null);
				break;
			case MS_STATE_SEL_CONTACT:
				if (mSelContactScreen == null)
					mSelContactScreen = new SelContactScreen();
				hideBottom();
				showScreen(mSelContactScreen, null);
				break;
			case MS_STATE_LOADING:
				mLoadingScreen = new LoadingScreen();
				hideBottom();
				showScreen(mLoadingScreen, null);
				break;
			case MS_STATE_DEL_TOPICS_LIST:
				hideBottom();
				showScreen(new TopicDeleteScreen(), null);
				break;
			case MS_STATE_ADD_CONTACT:
				hideBottom();
				showScreen(new AddContactScreen(), null);
				break;
			case MS_STATE_INPUT_PHONE_NUMBER:
				hideBottom();
				showScreen(new InputPhoneNumberScreen(), null);
				break;
			case MS_STATE_CHANGE_NAME:
				hideBottom();
				showScreen(new ChangeNameScreen(), null);
				break;
			case MS_STATE_CHANGE_SIGNATRUE:
				hideBottom();
				showScreen(new ChangeSignatureScreen(), null);
				break;

			case MS_STATE_NEW_CONTACT_LIST:
				hideBottom();
				showScreen(new NewContactListScreen(), null);
				break;

			case MS_STATE_CREATE_GROUP:
				hideBottom();
				showScreen(new CreateGroupScreen(), null);
				break;
			case MS_STATE_PICK_DATE:
				hideBottom();
				showScreen(new CustomPickDateScreen(), null);
				break;
			case MS_STATE_CHILD_INFO:
				hideBottom();
				showScreen(new ChildInfoScreen(), null);
				break;
			case MS_STATE_TOPIC_ALL_CONTACT:
				hideBottom();
				showScreen(new TopicAllContactScreen(), null);
				break;
			case MS_STATE_CHANGE_TOPIC_NAME:
				hideBottom();
				showScreen(new ChangeTopicNameScreen(), null);
				break;
			case MS_STATE_SETTING_GENERAL:
				if (mSettingGeneralScreen == null)
					mSettingGeneralScreen = new SettingGeneralScreen();
				hideBottom();
				showScreen(mSettingGeneralScreen, null);
				break;
			case MS_STATE_SETTING_MY_ACCOUNT:
				if (mSettingMyAccountScreen == null)
					mSettingMyAccountScreen = new SettingMyAccountScreen();
				hideBottom();
				showScreen(mSettingMyAccountScreen, null);
				break;
			case MS_STATE_SETTING_CHANGE_PHONE_NUMBER_CHECK_PWD:
				if (mSettingChangeMobileCheckOldPwdScreen == null)
					mSettingChangeMobileCheckOldPwdScreen = new SettingChangePhoneCheckOldPwdScreen();
				hideBottom();
				showScreen(mSettingChangeMobileCheckOldPwdScreen, null);
				break;
			case MS_STATE_SETTING_CHANGE_PHONE_GET_VERIFICATION_CODE:
				if (mSettingChangeMobileGetVerificationCodeScreen == null)
					mSettingChangeMobileGetVerificationCodeScreen = new SettingChangePhoneGetVerificationCodeScreen();
				hideBottom();
				showScreen(mSettingChangeMobileGetVerificationCodeScreen, null);
				break;
			// The phone number comes from the get-verification-code screen, so this state must
			// follow MS_STATE_SETTING_CHANGE_PHONE_GET_VERIFICATION_CODE on this Engine; otherwise
			// that field is null.
			case MS_STATE_SETTING_CHANGE_PHONE_CHECK_VERIFICATION_CODE: {
				if (mSettingChangePhoneCheckVerificationCodeScreen == null)
					mSettingChangePhoneCheckVerificationCodeScreen = new SettingChangePhoneCheckVerificationCodeScreen();
				hideBottom();
				// The number is passed as the phone_number argument of the reused check screen.
				String phoneNumber = mSettingChangeMobileGetVerificationCodeScreen
						.getArgumentPhone();
				Bundle bundlePhoneNumber = new Bundle();
				bundlePhoneNumber.putString("phone_number", phoneNumber);
				mSettingChangePhoneCheckVerificationCodeScreen
						.setArguments(bundlePhoneNumber);
				showScreen(mSettingChangePhoneCheckVerificationCodeScreen, null);
				break;
			}
			case MS_STATE_SETTING_CHANGE_PHONE_NUMBER_SAVE_PWD:
				if (mSettingChangePhoneSavePwdScreen == null)
					mSettingChangePhoneSavePwdScreen = new SettingChangePhoneSavePwdScreen();
				hideBottom();
				showScreen(mSettingChangePhoneSavePwdScreen, null);
				break;

			case MS_STATE_SETTING_CHANGE_PASSWORD_CHECK_PWD:
				if (mSettingChangePwdCheckPwdScreen == null)
					mSettingChangePwdCheckPwdScreen = new SettingChangePwdCheckPwdScreen();
				hideBottom();
				showScreen(mSettingChangePwdCheckPwdScreen, null);
				break;
			case MS_STATE_SETTING_CHANGE_PASSWORD_GET_VERIFICATION_CODE:
				if (mSettingChangePwdGetVerificationCodeScreen == null)
					mSettingChangePwdGetVerificationCodeScreen = new SettingChangePwdGetVerificationCodeScreen();
				hideBottom();
				showScreen(mSettingChangePwdGetVerificationCodeScreen, null);
				break;
			case MS_STATE_SETTING_CHANGE_PASSWORD_CHECK_VERIFICATION_CODE:
				if (mSettingChangePwdCheckVerificationCodeScreen == null)
					mSettingChangePwdCheckVerificationCodeScreen = new SettingChangePwdCheckVerificationCodeScreen();
				hideBottom();
				showScreen(mSettingChangePwdCheckVerificationCodeScreen, null);
				break;
			case MS_STATE_SETTING_CHANGE_PASSWORD_SAVE_PWD:
				if (mSettingChangePwdSavePwdScreen == null)
					mSettingChangePwdSavePwdScreen = new SettingChangePwdSavePwdScreen();
				hideBottom();
				showScreen(mSettingChangePwdSavePwdScreen, null);
				break;

			case MS_STATE_SETTING_TEACH_INFO:
				if (mSettingTeachInfoScreen == null)
					mSettingTeachInfoScreen = new SettingTeachInfoScreen();
				hideBottom();
				showScreen(mSettingTeachInfoScreen, null);
				break;
			case MS_STATE_SETTING_CHANGE_TEACH_INFO:
				if (mSettingChangeTeachInfoScreen == null)
					mSettingChangeTeachInfoScreen = new SettingChangeTeachInfoScreen();
				hideBottom();
				showScreen(mSettingChangeTeachInfoScreen, null);
				break;
			case MS_STATE_SETTING_MY_HOMEPAGE:
				if (mSettingMyHomePage == null)
					mSettingMyHomePage = new SettingMyHomePage();
				hideBottom();
				showScreen(mSettingMyHomePage, null);
				break;

			case MS_STATE_SETTING_GENERAL_MSG_REMIND:
				if (mSettingGeneralMsgRemindScreen == null)
					mSettingGeneralMsgRemindScreen = new SettingGeneralMsgRemindScreen();
				hideBottom();
				showScreen(mSettingGeneralMsgRemindScreen, null);
				break;

			case MS_STATE_SETTING_GENERAL_TONE_SET:
				if (mSettingGeneralToneSetScreen == null)
					mSettingGeneralToneSetScreen = new SettingGeneralToneSetScreen();
				hideBottom();
				showScreen(mSettingGeneralToneSetScreen, null);
				break;

			case MS_STATE_SETTING_GENERAL_TONE_CHOOSE:
				if (mSettingGeneralToneChooseScreen == null)
					mSettingGeneralToneChooseScreen = new SettingGeneralToneChooseScreen();
				hideBottom();
				showScreen(mSettingGeneralToneChooseScreen, null);
				break;

			case MS_STATE_SETTING_GENERAL_TIME_REMIND:
				if (mSettingGeneralRemindTimeScreen == null)
					mSettingGeneralRemindTimeScreen = new SettingGeneralRemindTimeScreen();
				hideBottom();
				showScreen(mSettingGeneralRemindTimeScreen, null);
				break;

			case MS_STATE_PICK_TIME:
				if (mPickTimeScreen == null)
					mPickTimeScreen = new PickTimeScreen();
				hideBottom();
				showScreen(mPickTimeScreen, null);
				break;

			case MS_STATE_SETTING_GENERAL_FONT_SIZE:
				if (mSettingGeneralFontSizeScreen == null)
					mSettingGeneralFontSizeScreen = new SettingGeneralFontSizeScreen();
				hideBottom();
				showScreen(mSettingGeneralFontSizeScreen, null);
				break;

			case MS_STATE_SETTING_PRIVACY_TEACHER:
				if (mSettingPrivacyTeacherScreen == null)
					mSettingPrivacyTeacherScreen = new SettingPrivacyTeacherScreen();
				hideBottom();
				showScreen(mSettingPrivacyTeacherScreen, null);
				break;
			case MS_STATE_SETTING_PRIVACY_TEACHER_PHONE_SET:
				if (mSettingPrivacyTeacherPhoneSetScreen == null)
					mSettingPrivacyTeacherPhoneSetScreen = new SettingPrivacyTeacherPhoneSetScreen();
				hideBottom();
				showScreen(mSettingPrivacyTeacherPhoneSetScreen, null);
				break;
			case MS_STATE_SETTING_PRIVACY_PARENT:
				if (mSettingPrivacyParentScreen == null)
					mSettingPrivacyParentScreen = new SettingPrivacyParentScreen();
				hideBottom();
				showScreen(mSettingPrivacyParentScreen, null);
				break;
			case MS_STATE_SETTING_CHANGE_CHILD_INFO:
				if (mSettingChangeChildInfoScreen == null)
					mSettingChangeChildInfoScreen = new SettingChangeChildInfoScreen();
				hideBottom();
				showScreen(mSettingChangeChildInfoScreen, null);
				break;
			case MS_STATE_SETTING_ACCOUNT_RECHARGE:
				hideBottom();
				showScreen(new SettingAccountRechargeScreen(), null);
				break;
			case MS_STATE_SETTING_ACCOUNT_INPUT_CARD:
				hideBottom();
				showScreen(new SettingAccountRechargeLxcCardScreen(), null);
				break;
			case MS_STATE_SETTING_ACCOUNT_RECHARGE_MOBILE_CARD_SELECT:
				hideBottom();
				showScreen(new SettingAccountRechargeMobileCardSelectScreen(), null);
				break;
			case MS_STATE_SETTING_ACCOUNT_RECHARGE_MOBILE_CARD_INPUT:
				hideBottom();
				showScreen(new SettingAccountRechargeMobileCardScreen(), null);
				break;
			case MS_STATE_SETTING_FEEDBACK:
				hideBottom();
				showScreen(new SettingFeedbackScreen(), null);
				break;
			case MS_STATE_SETTING_ABOUT_LAW:
				if (mSettingAboutLawScreen == null)
					mSettingAboutLawScreen = new SettingAboutLawScreen();
				hideBottom();
				showScreen(mSettingAboutLawScreen, null);
				break;
			case MS_STATE_FAVORITE:
				if(mFavoriteScreen==null)
					mFavoriteScreen = new FavoriteScreen();
				hideBottom();
				showScreen(mFavoriteScreen, null);
				break;
			case MS_STATE_FAVORITE_MSG:
				if(mFavoriteMsgScreen==null)
					mFavoriteMsgScreen = new FavoriteMsgScreen();
				hideBottom();
				showScreen(mFavoriteMsgScreen, null);
				break;
			case MS_STATE_FAVORITE_EDIT:
				hideBottom();
				showScreen(new FavoriteMsgEditScreen(), null);
				break;
			case MS_STATE_FAVORITE_MSG_DETAIL:
				if(mFavoriteMsgDetailScreen==null)
					mFavoriteMsgDetailScreen = new FavoriteMsgDetailScreen();
				hideBottom();
				showScreen(mFavoriteMsgDetailScreen, null);
				break;
			case MS_STATE_ADD_FAVORITE:
				hideBottom();
				showScreen(new AddFavoriteScreen(), null);
				break;
			case MS_STATE_RENAME_FAVORITE:
				hideBottom();
				showScreen(new RenameFavoriteScreen(), null);
				break;
			case MS_STATE_GUIDE_PAGE:
				if(mGuideScreen==null)
					mGuideScreen = new GuideScreen();
				hideBottom();
				showScreen(mGuideScreen, null);
				break;
			// The forum tab uses a cached GrowthSreen; setGrowScreenNull clears the cache so the
			// next visit builds a new one.
			case MS_STATE_FORUM_LIST:
				if(mGrowthSreen==null)
					mGrowthSreen = new GrowthSreen();
				AppLogger.i("XXT", "show mForumListScreen");
				if (mBottomScreen == null)
					mBottomScreen = new BottomScreen();
				showScreen(mGrowthSreen, mBottomScreen);
				setBottomTab(2);
				break;
			case MS_STATE_FORUM_TOPIC_LIST:
				hideBottom();
				showScreen(new ForumTopicListScreen(), null);
				break;
			case MS_STATE_FORUM_PUBLISH_TOPIC:
				if(mForumPublishTopicScreen==null)
					mForumPublishTopicScreen = new ForumPublishTopicScreen();
				hideBottom();
				showScreen(mForumPublishTopicScreen, null);
				break;
			// Clip, photo-save and portrait screens go through showSpecialScreen with no bottom
			// and no hideBottom call, so the bottom container is not cleared for them.
			case MS_STATE_FORUM_PHOTO_CLIB:
				showSpecialScreen(new ForumBgClipScreen(),null);
				break;
			// Stacked screens hide the current screen instead of removing it and add a back-stack
			// entry; managerBackToStack undoes this. The false argument selects a plain commit.
			case MS_STATE_FORUM_BROWSER_IMAGES:
				hideBottom();
				showStackScreen(new ForumBrowseImagesScreen(),null,false);
				break;
			case MS_STATE_FORUM_PERSONAL_PAGE:
				hideBottom();
				showScreen(new ForumPersonalPageScreen(), null);
				break;
			case MS_STATE_FORUM_TOPIC_DETAIL:
				if(mForumTopicDetailScreen==null)
					mForumTopicDetailScreen = new ForumTopicDetailScreen();
				hideBottom();
				showStackScreen(mForumTopicDetailScreen,null,false);
				break;
			// Shows the same cached publish screen as MS_STATE_FORUM_PUBLISH_TOPIC; this switch
			// treats the two states the same.
			case MS_STATE_FORUM_PUBLISH_TOPIC_NO_STACK:
				if(mForumPublishTopicScreen==null)
					mForumPublishTopicScreen = new ForumPublishTopicScreen();
				hideBottom();
				showScreen(mForumPublishTopicScreen, null);
				break;
			case MS_STATE_FORUM_PHOTO_SAVE:
				showSpecialScreen(new ForumPhotoSaveScreen(), null);
				break;
			case MS_STATE_SETTING_PORTRAIT_CLIP:
				showSpecialScreen(new SettingPortraitClipEnhanceScreen(), null);
				break;
			case MS_STATE_FORUM_PERSONAL_BG_CLIB:
				showSpecialScreen(new ForumPersonalBgClipScreen(),null);
				break;
			case MS_STATE_SETTING_PORTRAIT_CHILD_CLIP:
				showSpecialScreen(new SettingPortraitChildClipEnhanceScreen(),null);
				break;
			case MS_STATE_CHANGE_CONTACT_ALIAS:
				hideBottom();
				showScreen(new ChangeContactAliasScreen(), null);
				break;		
			case MS_STATE_PORTRAIT_BROWSER:
				showSpecialScreen(new PortraitBrowserScreen(), null);
				break;
			case MS_STATE_SELECT_TEACHER_RECIVER:
				if(mSelTeacheReciverScreen==null)
					mSelTeacheReciverScreen = new SelTeacheReciverScreen();
				hideBottom();
				showScreen(mSelTeacheReciverScreen, null);
				break;
			case MS_STATE_FORUM_NOTICE_COMMENT:
				if(mForumNoticeListScreen==null)
					mForumNoticeListScreen = new ForumNoticeListScreen();
				hideBottom();
				showStackScreen(mForumNoticeListScreen,null,false);
				break;
			case MS_STATE_OFFICIAL_ACCOUNT_CONTACT:
				hideBottom();
				showScreen(new ContactOfficialAccountScreen(), null);
				break;
			case MS_STATE_GROUPMESSAGE_SEND_DETAIL:
				hideBottom();
				if(mGroupMessageSendDetailScreen==null)
					mGroupMessageSendDetailScreen = new GroupMessageSendDetailScreen();
				showScreen(mGroupMessageSendDetailScreen, null);
				break;
			case MS_STATE_FORUM_TOPIC_CONTENT:
				hideBottom();
				showStackScreen(new ForumTopicContentScreen(),null,false);
				break;
			case MS_STATE_CHANGE_GROUP_NAME:
				hideBottom();
				showScreen(new ChangeGroupNameScreen(), null);
				break;
			case MS_STATE_SET_AVATAR:
				hideBottom();
				showScreen(new SetAvatarScreen(), null);
				break;
			case MS_STATE_FORUM_PUBLISH_BROWSE_IMAGE:
				hideBottom();
				showScreen(new ForumPublishBrowseImagesScreen(), null);
				break;
			case MS_STATE_PICK_DATE_YMD:
				hideBottom();
				showScreen(new CustomPickDateYmdScreen(), null);
				break;
			case MS_STATE_CHANGE_IDENTITY:
				hideBottom();
				showScreen(new SettingChangeIdentityScreen(), null);
				break;
			case MS_STATE_PUBACCOUNT_LIST:
				hideBottom();
				showScreen(new ContactPubAccountListScreen(), null);
				break;
			case MS_STATE_CUSTOM_GROUP_LIST:
				hideBottom();
				showScreen(new ContactGroupListScreen(), null);
				break;
			case MS_STATE_OPEN_WAY:
				hideBottom();
				showScreen(new OpenWayScreen(), null);
				break;
			case MS_STATE_RICH_TEXT_DETAIL:
				if(mWebContentScreen==null)
					mWebContentScreen = new WebContentScreen();
				hideBottom();
				showScreen(mWebContentScreen, null);
				break;
			case MS_STATE_SETTING_APP:
				hideBottom();
				showScreen(new SettingAppScreen(), null);
				break;
			case MS_STATE_SETTING_FORUM_LIST:
				if(mBottomScreen==null)
					mBottomScreen = new BottomScreen();
				hideBottom();
				showScreen(new ForumListScreen(), null);
				break;
			case MS_STATE_MESSAGE_SEND_SMS:
				hideBottom();
				showScreen(new SendSmsScreen(), null);
				break;
			case MS_STATE_SETTING:
				hideBottom();
				showScreen(new SettingScreen(), null);
				break;
			case MS_STATE_WEB_DETAIL:
				hideBottom();
				showScreen(new WebViewDetailScreen(), null);
				break;
			case MS_STATE_TRAINING:
				if(mTrainingSreen==null)
					mTrainingSreen = new TrainingSreen();
				if (mBottomScreen == null)
					mBottomScreen = new BottomScreen();
				showScreen(mTrainingSreen, mBottomScreen);
				setBottomTab(4);
				break;
			case MS_STATE_CREDITS:
				hideBottom();
				showScreen(new SettingCreditsScreen(), null);
				break;
			case MS_STATE_VIP_UPGRADE:
				hideBottom();
				showScreen(new SettingVipUpgradeScreen(), null);
				break;
			case MS_STATE_NOTICE_MESSAGE_SEND:
				if(mSendMasterNoticeScreen==null)
					mSendMasterNoticeScreen = new SendMasterNoticeMessageScreen();
				hideBottom();
				showScreen(mSendMasterNoticeScreen, null);
				break;
			// Same cached screen and same handling as MS_STATE_NOTICE_MESSAGE_SEND in this switch.
			case MS_STATE_NOTICE_SEND_MESSAGE_NO_STACK:
				if(mSendMasterNoticeScreen==null)
					mSendMasterNoticeScreen = new SendMasterNoticeMessageScreen();
				hideBottom();
				showScreen(mSendMasterNoticeScreen, null);
				break;
			case MS_STATE_NOTICE_PHOTO_SAVE:
				hideBottom();
				showSpecialScreen(new NoticePhotoSaveScreen(), null);
				break;
			case MS_STATE_NOTICE_RECV_NESSAGE_LIST:
				hideBottom();
				showScreen(new NoticeRecvMessageScreen(), null);
				break;
			
			case MS_STATE_NOTICE_SENDED_NESSAGE_LIST:
				hideBottom();
				showScreen(new NoticeSendedMessageScreen(), null);
				break;
				
			case MS_STATE_NOTICE_SELECT_RECV_CINTACT:
				hideBottom();
				if(mSelectMasterReciverContactScreen==null)
					mSelectMasterReciverContactScreen = new SelectReciverContactScreen();
				showScreen(mSelectMasterReciverContactScreen, null);
				break;
			case MS_STATE_NOTICE_SELECT_CINTACT_ROLE:
				hideBottom();
				showScreen(new SelectContactRoleScreen(), null);
				break;
			case MS_STATE_NOTICE_MESSAGE_SEND_PREVIEW:
				hideBottom();
				showScreen(new SendNoticeMessagePreviewScreen(), null);
				break;
			case MS_STATE_CONTACT_SAME:
				hideBottom();
				showScreen(new ContactSameClassScreen(), null);
				break;
			case MS_STATE_SCHOOL_LIST:
				hideBottom();
				if(mContactSchoolScreen==null)
					mContactSchoolScreen = new ContactSchoolScreen();
				showScreen(mContactSchoolScreen, null);
				break;
			case MS_STATE_SAME_SCHOOL_CONTACT_DETAIL:
				hideBottom();
				showScreen(new SameSchoolContactDetailScreen(), null);
				break;
			case MS_STATE_WEB_DETAIL_STACK:
				hideBottom();
				showStackScreen(new WebViewDetailScreen(), null, false);
				break;
			}
			// Fragment commits run later, so by the time the new screen's lifecycle callbacks run,
			// mCurState already holds the new state.
			mCurState = state;
		}
	}
	
	public void backToLastState(){
		backToLastState(-1);
	}

	/**
	 * The argument is the state to show when there is no history; -1 means finish the activity
	 * instead.
	 */
	public void backToLastState(int lastDefaultState) {
		// The message list handles back through its own onBack, and history is not touched here.
		if (mCurState == MS_STATE_MESSAGE_CONTENT) {
			curScreen.onBack();
		}else {
			// The five tab states are roots: back from them finishes the activity even when
			// history has entries.
			if(mCurState == MS_STATE_TOPIC 
					|| mCurState == MS_STATE_CONTACT 
					|| mCurState == MS_STATE_FORUM_LIST
					|| mCurState == MS_STATE_MYSELF
					|| mCurState == MS_STATE_TRAINING){
				mCurActivity.finish();
			}else{
				// With empty history, the fallback state is shown without saving, so it becomes a
				// new root.
				if(mPrvState.size()==0) {
					if(lastDefaultState!=-1)
						setState(lastDefaultState, false);
					else
					    mCurActivity.finish();
				}
				else{
					// Shows the last saved state without saving, then drops it. Example: history
					// [CONTACT, SETTING] while on a settings sub-screen shows SETTING and leaves
					// [CONTACT].
					setState(mPrvState.get(mPrvState.size()-1), false);
					mPrvState.remove(mPrvState.size()-1);
				}	
			}
			
		}
	}

	/**
	 * Shows main over the current screen and keeps that screen alive: the current screen is
	 * hidden, pushed on mScreenStack and restored by managerBackToStack. isSpecail chooses
	 * commitAllowingStateLoss; otherwise commit is used, which throws once the activity has saved
	 * its state.
	 */
	public void showStackScreen(ScreenBase main, ScreenBase bottom,boolean isSpecail) {
		android.support.v4.app.FragmentManager manager = mCurActivity
				.getSupportFragmentManager();
		android.support.v4.app.FragmentTransaction fragmentTransaction = manager
				.beginTransaction();
		clearScreen(fragmentTransaction, R.id.main);

		if (main != null) {
			// With no current screen nothing is pushed, so a later managerBackToStack would find
			// mScreenStack empty.
			if(curScreen!=null){
				fragmentTransaction.hide(curScreen);
				mScreenStack.push(curScreen);
			}
			fragmentTransaction.add(R.id.main_frame, main);
		}
		if (bottom != null) {
			if (bottom != manager.findFragmentById(R.id.bottom_frame)) {
				clearScreen(fragmentTransaction, R.id.bottom_frame);
				fragmentTransaction.add(R.id.bottom_frame, bottom);
			}
		}
		// The back-stack entry lets managerBackToStack reverse this transaction, removing main and
		// showing the hidden screen again.
		fragmentTransaction.addToBackStack(null);
		if(isSpecail)
			fragmentTransaction.commitAllowingStateLoss();
		else
			fragmentTransaction.commit();
		// Set even when main is null, in which case curScreen becomes null.
		curScreen = main;
	}

	/**
	 * Undoes the newest showStackScreen: it pops the fragment back stack, restores the saved state
	 * and the hidden screen, and refreshes it. It must run only after showStackScreen; with an
	 * empty back stack or screen stack the lookups throw.
	 */
	public void managerBackToStack(){
		android.support.v4.app.FragmentManager manager = mCurActivity
				.getSupportFragmentManager();
		// Index count-1 is the newest entry; popping it inclusive reverts exactly that
		// transaction.
		final FragmentManager.BackStackEntry curBackStackEntry = manager.getBackStackEntryAt(manager.getBackStackEntryCount()-1);
		manager.popBackStack(curBackStackEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		// setState saved the state being left before showing the stacked screen, so the last
		// history entry is the state to go back to.
		if(mPrvState.size()>0){
			mCurState = mPrvState.get(mPrvState.size()-1);
			mPrvState.remove(mPrvState.size()-1);
		}
		// mScreenStack mirrors the back stack one for one, so the popped screen is the one this
		// pop made visible again.
		curScreen = mScreenStack.pop();
		curScreen.refresh(false);
	}
	
	/**
	 * Sets up the cached selection screen before showing it. Because that instance is reused, its
	 * contacts, title, tip and callback stay until the next call replaces them.
	 */
	public void setStateToSelContact(Vector<Contact> contactsData,
			String title, String tip,
			SelContactScreen.SelContactCallBackListener listener) {
		if (mSelContactScreen == null)
			mSelContactScreen = new SelContactScreen();
		mSelContactScreen.setShowContacts(contactsData);
		mSelContactScreen.setScreenTitle(title);
		mSelContactScreen.setScreenTip(tip);
		mSelContactScreen.setCallbackListener(listener);
		setState(MS_STATE_SEL_CONTACT);
	}

	public void startActivityForResult(Intent intent, int code) {
		mCurActivity.startActivityForResult(intent, code);
	}

	/**
	 * Works out a file path for the URI, then returns null unless the content decodes as an image,
	 * even when a path was found.
	 */
	public String getUriPath(Uri contentURI) {
		String path = ImagePathUtils.getPath(getCurActivity(), contentURI);
		AppLogger.i("dcc", "getUriPath path=" + path);
		// The decode check runs after the path lookup, so an unreadable URI still reaches
		// ImagePathUtils first.
		if(!checkValidImage(contentURI))
			return null;
		return path;
	}

	/**
	 * Opens the URI and decodes a heavily reduced bitmap only to test that it is an image. Any
	 * exception or a null bitmap gives false. The bitmap is recycled at once.
	 */
	public boolean checkValidImage(Uri contentURI) {
		Bitmap selectedImage = null;
		boolean ret = true;
		try {
			InputStream imageStream = getCurActivity().getContentResolver()
					.openInputStream(contentURI);

			Rect rect = new Rect(0, 0, 20, 20);

			BitmapFactory.Options options = new BitmapFactory.Options();
			// BitmapFactory rounds a sample size down to a power of two, so 20 acts as 16.
			// Example: a 2000x1600 image decodes to about 125x100, which keeps the check cheap.
			options.inSampleSize = 20;

			selectedImage = BitmapFactory
					.decodeStream(imageStream, rect, options);

			AppLogger.i("dcc", "pic ok");

		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		// decodeStream returns null without throwing for data it cannot decode, so this null check
		// catches non-images that raised no exception.
		if (selectedImage != null) {

			AppLogger.i("dcc", "pic ok width=" + selectedImage.getWidth());
			if (!selectedImage.isRecycled()) {
				selectedImage.recycle();
			}

		} else {
			Log.e("dcc", "pic not ok");
			ret = false;
		}
		return ret;

	}

	static {
		// Runs when the Engine class is first loaded; if the library is missing, class loading
		// fails with UnsatisfiedLinkError.
		System.loadLibrary("webp");
	}

	/**
	 * Engine only stores this value so that one screen can set it and another can read it; nothing
	 * here reads it.
	 */
	public WebContentParam getWebContentParam() {
		return webContentParam;
	}

	public void setWebContentParam(WebContentParam webContentParam) {
		this.webContentParam = webContentParam;
	}

	/**
	 * Builds the WebView once, lazily, and starts loading html/index.html from the external
	 * storage root. Later calls return without reloading, and getWebView returns null until the
	 * first call.
	 */
	public void createGrowPageWebView() {
		if (webView == null) {
			webView = new WebView(getCurActivity());
			WebSettings webSettings = webView.getSettings();
			// Cached content is used whenever present, even if stale, and the network is used only
			// when nothing is cached.
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			webSettings.setJavaScriptEnabled(true);
			// Every link is loaded inside this same WebView, and returning true stops the system
			// from handing the URL elsewhere.
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					AppLogger.i("XXT", "shouldOverrideUrlLoading" + " url=" + url);
					view.loadUrl(url);
					return true;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					AppLogger.i("XXT", "onPageFinished" + " view.getTitle()="
							+ view.getTitle());
				}
			});
			String htmlStr = "file:///"
					+ Environment.getExternalStorageDirectory()
					+ '/' + "html/index.html";

			AppLogger.i("XXT", "htmlStr=" + htmlStr);
			webView.loadUrl(htmlStr);
		}

	}

	public WebView getWebView() {
		return webView;
	}

	public void setCustomer(String customer) {
		mCustomer = customer;
	}

	public String getCustomer() {
		return mCustomer;
	}

	/**
	 * Registered without a handler, so onReceive runs on the main thread and may change fragments
	 * directly. Every broadcast carries an int command under msg plus extras specific to that
	 * command.
	 */
	public class InnerMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// getExtras can be null, and the getInt below then throws; senders must always attach
			// a bundle.
			Bundle bundle = intent.getExtras();
			int command = bundle.getInt("msg");
			AppLogger.i("XXT", "command=0x"+Integer.toHexString(command));
			// LOGIN_SUCCESS closes any progress dialog, tells the topic tab the network is back,
			// and opens the contact tab once the five-second welcome minimum has passed.
			if (command == SERVICE_MSG_DEF.LOGIN_SUCCESS) {
				AppLogger.i("XXT", "SERVICE_MSG_DEF.LOGIN_SUCCESS");
				if (getCurScreen() != null) {
					getCurScreen().cancelInProgress();
				}

				isConnecting = true;
				
				//如果当前在好友圈,则更新
				if(mCurState == MS_STATE_TOPIC){
					curScreen.netStateChange(true);
				}
				// Timing follows the welcome rule: before 5 s the switch waits for the rest of the
				// interval, and after that it happens at once.
				long time = System.currentTimeMillis();
				final long diff = time - startTime;
				// Example: success at 1200 ms while welcome is showing posts the switch 3800 ms
				// later.
				if (diff < 5 * 1000) {
					AppLogger.i("XXT", "welcome time:" + (5 * 1000 - diff));
					// With nothing shown yet there is no welcome screen to keep, so the contact
					// tab opens immediately.
					if(mCurState == -1)
						setState(MS_STATE_CONTACT, false);
					else{
						// The state is checked again when the delay ends, because the user may
						// have moved on. Only pre-login states switch; any other screen is
						// refreshed.
						new Handler().postDelayed(new Runnable() {
							public void run() {
								if (mCurState == -1 || mCurState == MS_STATE_WELCOME || mCurState == MS_STATE_LOGIN || mCurState==MS_STATE_LOADING) {
									setState(MS_STATE_CONTACT, false);
								} else {
									curScreen.refresh(false);
								}
							}
						}, 5 * 1000 - diff);
					}
				} else {
					// After 5 s only pre-login states switch; other screens are left alone,
					// without the refresh the delayed branch does.
					if (mCurState == -1 || mCurState == MS_STATE_WELCOME || mCurState == MS_STATE_LOGIN|| mCurState==MS_STATE_LOADING) {
						setState(MS_STATE_CONTACT, false);
					} 					
				}

			} else if (command == SERVICE_MSG_DEF.LOGIN_FAIL) {
				// LOGIN_FAIL on the welcome screen still opens the contact tab when a stored user
				// id of 0 or more exists whose need-login flag is not 1, or when the
				// forgot-password flag is set; otherwise it goes to login or the guide.
				AppLogger.i("XXT", "SERVICE_MSG_DEF.LOGIN_FAIL");
				if (mCurState == MS_STATE_WELCOME) {
					AppLogger.i("XXT", "SERVICE_MSG_DEF.LOGIN_FAIL 0");
					// This is the same condition onServiceConnected uses to choose checkLoginState
					// over gotoLoginScreen.
					if ((UserManager.getInstance().getUserInfo().getUserId() >= 0 && UserManager.getInstance().getUserInfo().getNeedLogin()!=1) || isNotLoginForgotPwdFlag) {
						AppLogger.i("XXT", "SERVICE_MSG_DEF.LOGIN_FAIL 2");
						long time1 = System.currentTimeMillis();
						final long diff1 = time1 - startTime;
						if (diff1 < 5 * 1000) {
							new Handler().postDelayed(new Runnable() {
								public void run() {
									setState(MS_STATE_CONTACT, false);
								}
							}, 5 * 1000 - diff1);
						} else {
							setState(MS_STATE_CONTACT, false);
						}
					} else {
						AppLogger.i("XXT", "SERVICE_MSG_DEF.LOGIN_FAIL 1");
						gotoLoginScreen();
					}
				} else if (mCurState == -1) {
					// With nothing shown yet, the contact tab opens whatever the stored user data
					// says.
					AppLogger.i("XXT", "SERVICE_MSG_DEF.LOGIN_FAIL 3");
					setState(MS_STATE_CONTACT, false);
				} else if (mCurState == MS_STATE_TOPIC || mCurState == MS_STATE_LOADING) {
					getCurScreen().netStateChange(false);
					AppLogger.i("XXT", "SERVICE_MSG_DEF.LOGIN_FAIL 4");
				}

				// After any login failure isConnecting ends false, and the next LOGIN_SUCCESS sets
				// it true again.
				if (isConnecting) {
					isConnecting = false;
				}

			} else if (command == SERVICE_MSG_DEF.USER_NOT_FOUND) {
				// During the forgot-password flow the user is not sent to login, so that flow is
				// not interrupted.
				AppLogger.i("XXT", "command == SERVICE_MSG_DEF.USER_NOT_FOUND");
				if(!isNotLoginForgotPwdFlag)
					gotoLoginScreen();
			} else if (command == SERVICE_MSG_DEF.DATA_CHANGE) {
				// Pushes the unread count to the registered listener, then closes the progress
				// dialog and refreshes both the current screen and the tab bar.
				AppLogger.i("peng", "refresh data");
				nofityMsg();
				if (getCurScreen() != null) {
					getCurScreen()
							.cancelInProgress();
					getCurScreen()
							.refresh(false);
				}
				if (mBottomScreen != null) {
					mBottomScreen.refresh(false);
				}
			} else if (command == SERVICE_MSG_DEF.SHOW_TOAST_MSG) {
				// Shown only when a current screen exists. info_type 0 means info_res_id holds a
				// string resource id; any other value means info holds the text. The screen is
				// then refreshed with the whole bundle.
				AppLogger.i("peng", "show toast");
				if (getCurScreen() != null) {
					getCurScreen().cancelInProgress();

					if (bundle.getInt("info_type") == 0) {
						int msgInfo = bundle.getInt("info_res_id");
						Toast.makeText(getCurActivity(), msgInfo,
								Toast.LENGTH_SHORT).show();
					} else {
						String msgInfo = bundle.getString("info");
						Toast.makeText(getCurActivity(), msgInfo,
								Toast.LENGTH_SHORT).show();
					}
					
					getCurScreen().refresh(false,bundle);
				}
			} else if (command == SERVICE_MSG_DEF.SHOW_PROGRESS_DIALOG) {
				// Any open dialog is closed first, so at most one dialog shows at a time. The text
				// uses the same info_type convention as the toast.
				if (getCurScreen() != null) {
					getCurScreen().cancelInProgress();
					boolean bIndeterminate = bundle.getBoolean("bIndeterminate");
					boolean bCancelable = bundle.getBoolean("bCancelable");
					if (bundle.getInt("info_type") == 0) {
						int msgInfo = bundle.getInt("info_res_id");
						getCurScreen()
								.showInProgress(msgInfo,bIndeterminate,bCancelable);
					} else {
						String msgInfo = bundle.getString("info");
						getCurScreen()
								.showInProgress(msgInfo,bIndeterminate,bCancelable);
					}
				}
			} else if (command == SERVICE_MSG_DEF.CANCEL_PROGRESS_DIALOG) {
				// Unlike the other branches, this one has no null check on the current screen.
				getCurScreen().cancelInProgress();
			} else if (command == SERVICE_MSG_DEF.LOADING_CONTACT) {
				// progress 0 marks a new load: it switches to the loading state, saving history,
				// which builds a new LoadingScreen. Later broadcasts only update that screen's
				// progress and tip.
				AppLogger.i("peng", "loading");
				int progress = bundle.getInt("process");
				String tip = bundle.getString("loading_tip");
				if (progress == 0) {
					if (getCurScreen() != null) {
						getCurScreen().cancelInProgress();
					}
					setState(MS_STATE_LOADING);
				}
				if (mLoadingScreen != null) {
					mLoadingScreen.setProgress(progress);
				}

				if (tip != null && mLoadingScreen != null) {
					mLoadingScreen.setLoadingTip(tip);
				}
			} else if (command == SERVICE_MSG_DEF.KICK_OUT) {
				// Ignored before any state is shown. On the loading screen the network-down notice
				// is sent before the kick-out notice.
				if(mCurState!=-1){
					if(getCurScreen()!=null){
						if(mCurState==MS_STATE_LOADING){
							curScreen.netStateChange(false);
						}
						getCurScreen().showNotifiyKickOut();
					}
				}
			} else if (command == SERVICE_MSG_DEF.SETSTATE) {
				// Lets the service choose the next screen from state_id; history is saved as with
				// setState(int).
				int state = bundle.getInt("state_id");
				if (getCurScreen() != null) {
					getCurScreen().cancelInProgress();
				}
				setState(state);
			} else if (command == SERVICE_MSG_DEF.MESSAGE_PACK) {
				// Protocol messages go straight to the current screen's handleMessage, which reads
				// the bundle itself; without a current screen they are dropped.
				AppLogger.i("XXT", "handleMessage in curscreen");
				if(getCurScreen() != null)
					getCurScreen().handleMessage(bundle);
			} else if (command == 14) {
				// Command 14 carries recharge_expire_date and shows it through
				// showTipRechargeSuccess once a screen is shown.
				if(mCurState!=-1){
					if(getCurScreen()!=null){
						String time = bundle.getString("recharge_expire_date");
						getCurScreen().cancelInProgress();
						getCurScreen().showTipRechargeSuccess(time);
					}
				}
			} else if (command == SERVICE_MSG_DEF.SYN_CONTACT) {
				// Like DATA_CHANGE, but the screen first re-checks its own state through
				// checkCurState before refreshing.
				AppLogger.i("peng", "refresh data");
				nofityMsg();
				getCurScreen().checkCurState();
				getCurScreen().cancelInProgress();
				getCurScreen().refresh(false);
				if (mBottomScreen != null) {
					mBottomScreen.refresh(false);
				}
			} else if (command == SERVICE_MSG_DEF.AUTO_CHECK_VERSION) {
				// Casts the host activity to Microschool, so this branch requires that activity
				// class.
				AppLogger.i("XXT", "autocheck new version");
				if (getCurActivity() != null)
					((Microschool) getCurActivity())
							.showAutoCheckUpdateDialog(bundle);

			} else if (command == SERVICE_MSG_DEF.SHOW_ADVERTISEMENT) {
				// Passes the nested advertisement_data bundle, which can be null if absent, to the
				// same activity's dialog.
				AppLogger.i("XXT", "show advertisement");
				Bundle data = bundle.getBundle("advertisement_data");
				if (getCurActivity() != null)
					((Microschool) getCurActivity())
							.showAdvertisementDialog(data);

			} else if ( command == SERVICE_MSG_DEF.LOGIN_OTHER_DEVICE) {
				// Only records the time in kick_out_time; this branch shows nothing, leaving any
				// display to code that reads the field.
				if(mCurState!=-1){
					if(getCurScreen()!=null){
						String time = bundle.getString("login_other_device_time");
						kick_out_time = time;
					}
				}
			}
		}
	}

	/**
	 * Written only by the LOGIN_OTHER_DEVICE broadcast, and only while a state and a screen exist.
	 */
	public String kick_out_time = null;
	public String phoneNumber = "";
	public boolean isNotLoginForgotPwdFlag = false; //未登录时忘记密码
	/**
	 * Only a listener that also implements ISocketRegisterMsg receives the unread count; a plain
	 * ISocketRegister is kept but never notified.
	 */
	public void nofityMsg() {
		if (mISocketRegister instanceof ISocketRegisterMsg) {
			ISocketRegisterMsg mSocketRegisterMsg = (ISocketRegisterMsg) mISocketRegister;
			mSocketRegisterMsg.notice(MessageManager.getManager()
					.getUnReadMsgCount());
		}
	}

	/**
	 * A single slot: registering a second listener replaces the first.
	 */
	private ISocketRegister mISocketRegister;

	/**
	 * The new listener gets the current unread count at once instead of waiting for the next data
	 * change.
	 */
	public void registMsg(ISocketRegister listener) {
		mISocketRegister = listener;
		nofityMsg();
	}

	/**
	 * Clears the slot only if the caller is still the registered listener, so a late unregister
	 * cannot remove a newer listener.
	 */
	public void unregistMsg(ISocketRegister listener) {
		if (mISocketRegister == listener) {
			mISocketRegister = null;
		}
	}

	/**
	 * Shared by every Engine instance; start assigns it again each time it runs.
	 */
	private static SQLiteDatabase db;

	/**
	 * The SMS service class follows the same teacher or parent choice as the message service.
	 */
	public void startSmsService() {
		AppLogger.i("XXT", "startSmsService()");
		if (isTeacherVersion()) {
			Intent intent = new Intent(mCurActivity, SmsServiceTeacher.class);
			mCurActivity.startService(intent);
		} else {
			Intent intent = new Intent(mCurActivity, SmsServiceParent.class);
			mCurActivity.startService(intent);
		}
	}

	public void stopSmsService() {
		AppLogger.i("XXT", "stopSmsService()");
		if (isTeacherVersion()) {
			Intent intent = new Intent(mCurActivity, SmsServiceTeacher.class);
			mCurActivity.stopService(intent);
		} else {
			Intent intent = new Intent(mCurActivity, SmsServiceParent.class);
			mCurActivity.stopService(intent);
		}
	}

	/**
	 * The receiver object is created once and reused. The action carries a .Teacher or .Parent
	 * suffix, and the same permission as the message receiver is required of senders.
	 */
	public void registerSmsReceiver() {
		AppLogger.i("XXT", "registerSmsReceiver()");
		if (smsReceiver == null) {
			smsReceiver = new SmsVerifyCodeReceiver();
		}
		IntentFilter filter = new IntentFilter();
		// Built the same way as the message action, with the mode suffix added to a fixed base.
		String ACTION = "com.obnolio.xiaoxuntong.bj.service.SmsService.SmsAction"
				+ (isTeacherVersion() ? ".Teacher"
						: ".Parent");
		filter.addAction(ACTION);
		// Each call registers again, so it must be paired with unRegisterSmsReceiver before it is
		// called again.
		mCurActivity.registerReceiver(smsReceiver, filter, mCurActivity.getPackageName() + ".permission.RECV_MSG", null);
	}

	/**
	 * Must follow registerSmsReceiver; unregistering a receiver that is not registered makes
	 * Android throw IllegalArgumentException.
	 */
	public void unRegisterSmsReceiver() {
		AppLogger.i("XXT", "unRegisterSmsReceiver()");
		mCurActivity.unregisterReceiver(smsReceiver);
	}

	/**
	 * Forwards every SMS broadcast's extras to the current screen; the screen decides what the
	 * data means.
	 */
	public class SmsVerifyCodeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			AppLogger.i("XXT", "SmsVerifyCodeReceiver onReceive" + intent.getAction());
			// curScreen is used without a null check, so a screen must be showing while this
			// receiver is registered.
			curScreen.handleMessage(intent.getExtras());
		}
	}

	private HashMap<Long, ForumTopicListScreen> forumTopicListScreensMap = null;

	/**
	 * Returns nothing: it only asks the bound service, and does nothing while unbound.
	 */
	public void getCurrentCredits(){
		if (messageService != null) {
			messageService.getCredits();
		}
	}
	
	/**
	 * Does nothing while unbound; otherwise it passes true to the service's contact push update.
	 */
	public void getAllContact(){
		if (messageService != null) {
			messageService.processContactPushUpdate(true);
		}
	}
	
	/**
	 * getPreferences is private to the host activity, and the default true makes the guide show
	 * until setGuidePreference stores false.
	 */
	public boolean getGuidePreference() {
		return getCurActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("show_guide", true);
	}

	/**
	 * commit writes synchronously, so the value is on disk before the method returns.
	 */
	public void setGuidePreference(boolean showGuide) {
		SharedPreferences preference = getCurActivity().getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putBoolean("show_guide", showGuide);
		editor.commit();
	}

	/**
	 * The next MS_STATE_FORUM_LIST visit then builds a new GrowthSreen instead of reusing the old
	 * one.
	 */
	public void setGrowScreenNull() {
		mGrowthSreen = null;
	}

	/**
	 * Links this Engine to the message service once the bind started in start completes. It must
	 * set the version before any routing, because routing checks teacher or parent mode.
	 */
	private ServiceConnection connection = new ServiceConnection() {

		// Runs on the main thread after bindService succeeds: it takes the service, copies its
		// version, asks it to reconnect, and then routes by login state.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			AppLogger.i("XXT", "Engine onServiceConnected");
			// The cast works only for a service in the same process that returns its own
			// MessageBinder.
			binder = (MessageService.MessageBinder) service;
			messageService = binder.getService();

			// This version decides teacher or parent mode for every later isTeacherVersion call.
			setVersion(messageService.getVersion());
			MessageService.notifyAppRuning(true);

			AppLogger.i("XXT", "messageService login state: " + (messageService.isLogin()?"true":"false"));
			// reconnect runs before the login check, so the socket is reconnected in every branch.
			reconnect();
			// Already logged in: enterApp picks the first screen at once.
			if (messageService.isLogin()==true) {
				AppLogger.i("XXT", "Engine onServiceConnected is login");
				enterApp();
			} else {
				// Stored credentials are usable, or a forgot-password flow is active: the service
				// checks the login, and its LOGIN_SUCCESS or LOGIN_FAIL broadcast then chooses the
				// screen.
				if (((UserManager.getInstance().getUserInfo().getUserId() >= 0 && UserManager.getInstance().getUserInfo().getNeedLogin()!=1) || isNotLoginForgotPwdFlag)) {
					AppLogger.i("XXT", "Engine onServiceConnected else ...");
					messageService.checkLoginState();
				} else {
					AppLogger.i("XXT", "Engine onServiceConnected is not login");
					AppLogger.i("XXT", "user id " + UserManager.getInstance().getUserInfo().getUserId());
					gotoLoginScreen();
				}
			}

			if (messageService != null) {
				messageService.clearNotifyMessage();
			}
		}

		// Called when the service process stops unexpectedly, not after unbindService. Clearing
		// the field turns every null-checked call into a no-op.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			AppLogger.i("XXT", "Engine onServiceDisconnected");
			messageService = null;
		}
	};

	/**
	 * Kept from onServiceConnected; Engine reaches the service through messageService instead.
	 */
	private MessageService.MessageBinder binder;
	/**
	 * Cached screens stay null until their state is first entered, and are reused afterwards, so
	 * they keep their contents across visits until the Engine is replaced.
	 */
	SettingGeneralScreen mSettingGeneralScreen = null;
	SettingMyAccountScreen mSettingMyAccountScreen = null;
	SettingChangePhoneCheckOldPwdScreen mSettingChangeMobileCheckOldPwdScreen = null;
	SettingChangePhoneGetVerificationCodeScreen mSettingChangeMobileGetVerificationCodeScreen = null;
	SettingChangePhoneCheckVerificationCodeScreen mSettingChangePhoneCheckVerificationCodeScreen = null;
	SettingChangePhoneSavePwdScreen mSettingChangePhoneSavePwdScreen = null;
	SettingChangePwdCheckPwdScreen mSettingChangePwdCheckPwdScreen = null;
	SettingChangePwdGetVerificationCodeScreen mSettingChangePwdGetVerificationCodeScreen = null;
	SettingChangePwdCheckVerificationCodeScreen mSettingChangePwdCheckVerificationCodeScreen = null;
	SettingChangePwdSavePwdScreen mSettingChangePwdSavePwdScreen = null;
	SettingTeachInfoScreen mSettingTeachInfoScreen = null;
	SettingChangeTeachInfoScreen mSettingChangeTeachInfoScreen = null;
	SettingMyHomePage mSettingMyHomePage = null;
	SettingGeneralMsgRemindScreen mSettingGeneralMsgRemindScreen = null;
	SettingGeneralToneSetScreen mSettingGeneralToneSetScreen = null;
	SettingGeneralToneChooseScreen mSettingGeneralToneChooseScreen = null;
	SettingGeneralRemindTimeScreen mSettingGeneralRemindTimeScreen = null;
	PickTimeScreen mPickTimeScreen = null;
	SettingGeneralFontSizeScreen mSettingGeneralFontSizeScreen = null;
	SettingPrivacyTeacherScreen mSettingPrivacyTeacherScreen = null;
	SettingPrivacyTeacherPhoneSetScreen mSettingPrivacyTeacherPhoneSetScreen = null;
	SettingPrivacyParentScreen mSettingPrivacyParentScreen = null;
	SettingChangeChildInfoScreen mSettingChangeChildInfoScreen = null;
	SettingAccountRechargeScreen mSettingAccountRechargeScreen = null;
	SettingAccountRechargeLxcCardScreen mSettingAccountRechargeLxcCardScreen = null;
	SettingAccountRechargeMobileCardSelectScreen mSettingAccountRechargeMobileCardSelectScreen = null;
	SettingAccountRechargeMobileCardScreen mSettingAccountRechargeMobileCardScreen = null;
	SettingFeedbackScreen mSettingFeedbackScreen = null;
	SettingAboutLawScreen mSettingAboutLawScreen = null;
	GuideScreen mGuideScreen = null;
	GrowthSreen mGrowthSreen = null;
	TrainingSreen mTrainingSreen = null;
	WebViewDetailScreen mWebViewDetailScreen = null;

	ForumTopicListScreen mForumTopicListScreen = null;
	ForumPublishTopicScreen mForumPublishTopicScreen = null;
	ForumBgClipScreen mForumPhotoClipScreen = null;
	ForumBrowseImagesScreen mForumBrowseImagesScreen = null;
	ForumPersonalPageScreen mForumPersonalPageScreen = null;
	ForumTopicDetailScreen mForumTopicDetailScreen = null;
	
	ForumNoticeListScreen mForumNoticeListScreen = null;
	GroupMessageSendDetailScreen mGroupMessageSendDetailScreen = null;
	WebContentScreen mWebContentScreen = null;
	
	SendMasterNoticeMessageScreen mSendMasterNoticeScreen = null;
	NoticeRecvMessageScreen mNoticeRecvMessageScreen = null;
	NoticeSendedMessageScreen mNoticeSendedMessageScreen = null;
	SelectReciverContactScreen mSelectMasterReciverContactScreen = null;
	SelTeacheReciverScreen mSelTeacheReciverScreen;
	private ContactSchoolScreen mContactSchoolScreen;
	

	FavoriteScreen mFavoriteScreen;
	FavoriteMsgScreen mFavoriteMsgScreen;
	FavoriteMsgDetailScreen mFavoriteMsgDetailScreen;
	MessageStateScreen messageStateScreen;
}
