/*
 * Runs the chat screen for one conversation. It shows the current topic's messages from
 * MessageManager in a pull-to-refresh list and lets the user send text, pictures, voice recordings
 * and flowers to the topic's receivers. packMessageReciverAndSend handles each outgoing message in
 * order: it builds receiver records, writes the message to the database, adds it to the topic,
 * packs a SendMessageProtocol for engine.sendPack and posts a CheckMsgStatus timer. Pulling the
 * list loads older local messages first and asks the server for cloud history only when none
 * remain; the reply comes back through handleMessage and is merged by operateSendMessage and
 * operateReceivedMsg. Background download threads update the shared MSMessage objects and post
 * refresh to the main-thread handler, while playback, recording and the full-screen picture viewer
 * share fields such as curPlayMsgId, mPlayer and showBitmap.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.DeleteMessageProtocol;
import com.obnolio.microschool.protocol.MessageContent;
import com.obnolio.microschool.protocol.ReplyMessageProtocol;
import com.obnolio.microschool.protocol.SendMessageProtocol;
import com.obnolio.microschool.protocol.SyncCloudMessageProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.Contact;
import com.obnolio.xiaoxuntong.bj.contact.Group;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.contact.OfficialAccount;
import com.obnolio.xiaoxuntong.bj.contact.Parent;
import com.obnolio.xiaoxuntong.bj.contact.Teacher;
import com.obnolio.xiaoxuntong.bj.contact.UserInfo;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.db.SQL_DEF;
import com.obnolio.xiaoxuntong.bj.message.FavoriteManager;
import com.obnolio.xiaoxuntong.bj.message.GroupTopic;
import com.obnolio.xiaoxuntong.bj.message.MSMessage;
import com.obnolio.xiaoxuntong.bj.message.MSMessageRecevier;
import com.obnolio.xiaoxuntong.bj.message.MessageManager;
import com.obnolio.xiaoxuntong.bj.message.MulContactTopic;
import com.obnolio.xiaoxuntong.bj.message.PubAccountRichTextInfo;
import com.obnolio.xiaoxuntong.bj.message.PubAccountRichTextItem;
import com.obnolio.xiaoxuntong.bj.message.SessionInfo;
import com.obnolio.xiaoxuntong.bj.message.SmsManager;
import com.obnolio.xiaoxuntong.bj.message.SyncSessionManager;
import com.obnolio.xiaoxuntong.bj.message.Topic;
import com.obnolio.xiaoxuntong.bj.message.WebContentParam;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.setting.GeneralInfo;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.DateUtils;
import com.obnolio.xiaoxuntong.bj.util.ImageTool;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.util.imagecache.ImageFetcherLabour;
import com.obnolio.xiaoxuntong.bj.util.imagecache.ImageUtils;
import com.obnolio.xiaoxuntong.bj.widget.MSEditText;
import com.obnolio.xiaoxuntong.bj.widget.MsgPullListView;
import com.obnolio.xiaoxuntong.bj.widget.NewDataToast;
import com.obnolio.xiaoxuntong.bj.widget.RoundCornerImageView;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;
import com.obnolio.xiaoxuntong.bj.widget.photoview.PhotoView;
import com.obnolio.xiaoxuntong.bj.widget.photoview.PhotoViewAttacher;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The pull list calls onRefresh through the implemented OnRefreshListener. The unqualified
 * MSG_REQ_ command constants and MS_STATE_ screen states used below are inherited from the
 * implemented interfaces or from ScreenBase, not declared here.
 */
public class MessageListScreen extends ScreenBase implements SQL_DEF,CMD,MsgPullListView.OnRefreshListener{
	static final public String TAG = MessageListScreen.class.getCanonicalName();

	/**
	 * Sub-states of the input bar. setSubState stores one in curSubState, and the switch button
	 * flips between them, showing either the text field with its send button or the hold-to-record
	 * button.
	 */
	public static final int STATE_SEND_TEXT = 0;
	public static final int STATE_SEND_AUDIO = 1;

	private static final int MSG_DONE = 0;
	/**
	 * Id of the voice message now playing, or -1 when none is. Most touch and click handlers check
	 * it and call stopPlaying before acting, and stopPlaying always sets it back to -1.
	 */
	private long	curPlayMsgId;

	/**
	 * Message picked for deletion from the context menu. dealDeleteMsgResult matches the server's
	 * results against its originate id. Each new request overwrites it, so only the latest pending
	 * delete is recognised when its answer arrives.
	 */
	private MSMessage deleteMsg;
	
	/**
	 * True only between a startRecording whose prepare succeeded and the next stopRecording.
	 * ACTION_DOWN starts nothing while it is set, and ACTION_UP stops a recording only while it is
	 * set.
	 */
	boolean isRecordingAudio;
	
	/**
	 * Wall-clock milliseconds when the current recording started. It drives the one-second
	 * minimum, the 60-second cap, the countdown text and audioLen, and it is reset to 0 after each
	 * stop.
	 */
	private long	startTime;
	private long	endTime;
	/**
	 * Cleared at the start of every recording; sendAudio only builds and sends a message while it
	 * is false.
	 */
	boolean bCancelRecording;
	private int		curSubState;
	private File	tempAudioFile;
	/**
	 * Length of the last recording in whole seconds, written by stopRecording. The preview panel
	 * shows it and sendAudio copies it into the message.
	 */
	private int		audioLen = -1;
	
	private MessageManager 	mMessageManager;
	private MSContact 		mContact;
	
	private TopBar			topbar;
	private MsgPullListView	messageList;
	private ImageView		audioVoiceLevel;
	private TextView		audioRecordPreviewTime;
	private TextView		audioRecordPreviewBtnText;
	private MSEditText		msgEdit;
	private ImageView 		speaker_mode_iv;
	private PhotoView		showPic;
	
	private LinearLayout	audioRecordingIcon;
	private TextView		audioRecordingTip;
	private ImageView		audioRecordCancelIcon;
	
	private ImageView		switchBtn;
	private GridView		msgActionGrid;
	private ImageView		msgActionGridBtn;
	
	private Button			audioRecordBtn;
	private Button			msgSendBtn;
	
	private RelativeLayout	audioRecordingPanel;
	private RelativeLayout	audioRecordingBg;
	private RelativeLayout 	audioRecordPreviewPanel;
	private RelativeLayout 	audioRecordPreviewBg;
	
	private Button			audioRecordPreviewPlayBtn;
	private Button			audioRecordPreviewStopBtn;
	private Button			audioRecordPreviewCancelBtn;
	private Button			audioRecordPreviewSendBtn;
	
	/**
	 * Path of the single temporary recording file, temp.3gp in the user's audio directory. It is
	 * rewritten by each recording, played by the preview and renamed by sendAudio.
	 */
	private static String	 mAudioFileName = null;
	private MediaRecorder	 mRecorder = null;
	private MessageListAdapter listAdapter;
	private Context context;
	private SessionInfo sessionInfo;
	private SQLiteDatabase db; 
	private TextWatcher tWatcher;
	AudioBtnTouchListener audioTouchListener;
	
	/**
	 * Screen size in pixels from onCreateView. The smaller of the two dimensions is the target
	 * size when a full picture is loaded for the viewer.
	 */
	int screenWidth;
	int screenHight;
	
	/**
	 * Timestamps around loadMoreMsg in onRefresh, used to keep the refresh indicator on screen for
	 * at least 500 ms.
	 */
	private long startRefreshTimeMillis = 0;
	private long endRefreshTimeMillis = 0;
	
	private PopupWindow cameraPopWindow = null;
	/**
	 * Set by a long press on a message bubble or rich-text item just before the row's own long
	 * click is fired. onItemLongClick reads it to let the context menu open only for those
	 * presses.
	 */
	private boolean isLongClickBox = false;
	/**
	 * Edge length in pixels for small rich-text thumbnails; onCreateView replaces the starting
	 * value with the msg_richtext_image_thumb_normal_dimen resource.
	 */
	private int thumbDimen = 70;
	private PopupWindow savePopupWindow = null;
	private View savePopupLayout = null;
	
	/**
	 * Local path of the picture now shown full-screen; saveImage takes the saved file's name from
	 * it.
	 */
	private String showPicPath = "";
	
	private AlertDialog quickReplyDialog;
	/**
	 * Canned replies loaded from a string array resource. The quick-reply dialog offers them, and
	 * the first three entries also pick the replied icon on received messages.
	 */
	private String[] quick_message_list_items;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The soft input mode is set on the current activity before super.onCreate, so the
		// keyboard starts hidden and the window resizes around it, keeping the input bar visible
		// while typing.
		AppLogger.i("LXC", "MessgeListScreen onCreate");
		if (engine.getCurActivity() != null){
			engine.getCurActivity().getWindow()
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		super.onCreate(savedInstanceState);
		// The list must exist before any CheckMsgStatus is built, because its constructor adds
		// itself here; without this every send would throw a NullPointerException.
		chkMsgStatusList = new ArrayList<MessageListScreen.CheckMsgStatus>();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		AppLogger.i("LXC", "MessgeListScreen onCreateView");
		mContact = MSContact.getContact();
		context = container.getContext();
		DisplayMetrics dm = new DisplayMetrics();   
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		thumbDimen = context.getResources().getDimensionPixelSize(R.dimen.msg_richtext_image_thumb_normal_dimen);
		mMessageManager = MessageManager.getManager();
		// Opening a conversation marks its messages read; refresh repeats this after each redraw,
		// so messages arriving while the screen is open count as read too.
		if(mMessageManager.getCurTopic() != null){
			mMessageManager.getCurTopic().clearUnreadMsg();
		}
		db = MSsqlite.getDb();
		screenWidth = dm.widthPixels;
		screenHight = dm.heightPixels;
		View v = inflater.inflate(R.layout.message_list, container, false);
		
		topbar = (TopBar)v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		
		// For a one-to-one topic (receiver type 100) the title is the contact's alias. Other
		// topics show their own title plus a member count, for example 5 contact ids gives "(5人)".
		if(mMessageManager.getCurTopic().mReceiverType == 100){
			Contact c = MSContact.getContact().getAContact(mMessageManager.getCurTopic().mReceiverId);
			String t = c.getAlias();
			topbar.getTilte().setText(t);
		}else {
			String topicTitle = mMessageManager.getCurTopic().getTopicTilte(v.getContext());
			TextView additionTitle = (TextView)v.findViewById(R.id.title_additional);
			topbar.getTilte().setText(topicTitle);
			additionTitle.setText("(" + mMessageManager.getCurTopic().getContactIds().length + "人)");
			additionTitle.setVisibility(View.VISIBLE);
		}
		
		topbar.getRightBtn().setBackgroundResource(R.drawable.title_btn_topic_detail);
		topbar.getRightBtn().setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// Any playing voice message is stopped before leaving for the topic detail screen.
				// A topic whose id is still -1 has never been saved, so the detail screen is
				// refused with a toast.
				if (curPlayMsgId != -1){
					stopPlaying();
				}
				
				Topic t = mMessageManager.getCurTopic();
				if (t.mTopicId == -1){
					Toast.makeText(context, R.string.empty_topic_tip, Toast.LENGTH_SHORT).show();
					return;
				}
				engine.setState(MS_STATE_TOPIC_DETAIL);
			}
		});
		
		topbar.getLeftBtn().setOnClickListener(new BackBtnListener());
		
		speaker_mode_iv = (ImageView)v.findViewById(R.id.speaker_mode_iv);
		
		quick_message_list_items = context.getResources().getStringArray(R.array.quick_message_list);
		
		messageList = (MsgPullListView)v.findViewById(R.id.msg_content_list);
		
		// Messages are sorted before the adapter reads them by position, and selecting index
		// getCount scrolls the list to its newest end.
		mMessageManager.getCurTopic().sortMsg();
		listAdapter = new MessageListAdapter(container.getContext());
		messageList.setAdapter(listAdapter);
		messageList.setSelection(listAdapter.getCount());

		
		// Touching the list hides the action grid and keyboard. Returning false lets the list
		// still scroll and deliver its own clicks.
		messageList.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				
				if (msgActionGrid.isShown()){
					msgActionGrid.setVisibility(View.GONE);
				}
				
				hiddenKeyboard();
				
				return false;
			}
		});
		
		switchBtn = (ImageView)v.findViewById(R.id.msg_switch_btn);
		switchBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if (curPlayMsgId != -1){
					stopPlaying();
				}
				if (msgActionGrid.isShown()){
					msgActionGrid.setVisibility(View.GONE);
				}
				hiddenKeyboard();
				
				if (curSubState == STATE_SEND_TEXT){
					setSubState(STATE_SEND_AUDIO);
				}else{
					setSubState(STATE_SEND_TEXT);
				}
			}
			
		});
		
		// The action button always hides the keyboard and shows the grid if it was hidden; when
		// the grid is already visible it stays up. Leaving audio mode ensures the text bar is back
		// under the grid.
		msgActionGridBtn = (ImageView)v.findViewById(R.id.msg_action_btn);
		msgActionGridBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (curPlayMsgId != -1){
					stopPlaying();
				}
				
				if (msgActionGrid.isShown()){
					hiddenKeyboard();
				}else{
					hiddenKeyboard();
					msgActionGrid.setVisibility(View.VISIBLE);
				}
				if (curSubState == STATE_SEND_AUDIO){
					setSubState(STATE_SEND_TEXT);
				}
			}
		});
		
		msgSendBtn = (Button)v.findViewById(R.id.msg_send_btn);
		audioRecordBtn = (Button)v.findViewById(R.id.msg_record_btn);

		msgEdit = (MSEditText)v.findViewById(R.id.msg_send_edit);
		// The teacher build caps typed messages at 260 characters with a LengthFilter and says so
		// in the hint.
		if (this.engine != null && this.engine.isTeacherVersion()){
			msgEdit.setHint("输入上限260字");
			InputFilter[] filters = {new LengthFilter(260)};
			msgEdit.setFilters(filters);
		}
		// Touching the field hides the grid, focuses the field and opens the keyboard.
		// ALWAYS_SCROLL keeps the list pinned to its newest row while the window shrinks.
		// Returning false leaves normal cursor handling to the EditText.
		msgEdit.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (curPlayMsgId != -1){
					stopPlaying();
				}
				msgActionGrid.setVisibility(View.GONE);
				if (msgActionGrid.isShown()){
					msgActionGrid.setVisibility(View.GONE);
				}
				msgEdit.requestFocus();
				messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);		
		        InputMethodManager imm = (InputMethodManager) engine.getCurActivity().getSystemService(  
		                Context.INPUT_METHOD_SERVICE);  
		        imm.showSoftInput(msgEdit, 0); 
				
				return false;
			}
		});
		// A pasted clipboard text starting with "PIC" is a picture path written by the copy menu
		// item. "PIC/sdcard/a.webp" offers "/sdcard/a.webp" for sending instead of inserting text;
		// any other text is appended to the field.
		MSEditText.onEditTextPasteListener listener = new MSEditText.onEditTextPasteListener() {
			
			@Override
			public void onPaste() {
				AppLogger.i("dcc", "onPaste()");
				isPaste = true;
				if(hasClipboardData()){
					String content = getClipboard();
					if(content.length() >= 3 && content.substring(0, 3).contains("PIC")){
						prepareSendPic(content.substring(3));
					}else{
						msgEdit.setText(msgEdit.getText().append(content));
					}
				}
			}
		};
		// The watcher is built once per screen object and reattached to each newly inflated field.
		// It catches picture pastes that arrive without an onPaste callback.
		if(tWatcher == null){
			tWatcher = new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					AppLogger.i("dcc", "onTextChanged()");
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					AppLogger.i("dcc", "beforeTextChanged()");
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					String text = s.toString();
					AppLogger.i("dcc", "afterTextChanged()");
					
					// onPaste sets isPaste, so the text change caused by its own append is skipped
					// here once and is not handled twice.
					if(isPaste){
						isPaste = false;
					}else{
						if(hasClipboardData()){
							String content = getClipboard();
							// If the whole field equals the clipboard text (ignoring case) and
							// that text carries the "PIC" prefix, the field content is taken as a
							// pasted picture. The field is then emptied so the path is not sent as
							// text.
							if(content.equalsIgnoreCase(text)){
								if(content.length() >= 3 && content.substring(0, 3).contains("PIC")){
									prepareSendPic(content.substring(3));
									msgEdit.setText("");
								}
							}
						}
					}
					
				}
			};
		}
		msgEdit.addTextChangedListener(tWatcher);
		msgEdit.setListener(listener);
		msgActionGrid = (GridView)v.findViewById(R.id.msg_action_grid);
		
		msgActionGrid.setAdapter(new AddonMsgGridViewAdapter(context));
		
		audioRecordingPanel = (RelativeLayout)v.findViewById(R.id.audio_recording_panel);
		audioRecordingBg = (RelativeLayout)v.findViewById(R.id.audio_record_trans_bg);
		audioVoiceLevel = (ImageView)v.findViewById(R.id.audio_voice_level);
		audioRecordingIcon = (LinearLayout)v.findViewById(R.id.audio_record_icon);
		audioRecordingTip = (TextView)v.findViewById(R.id.audio_recording_tip);
		audioRecordCancelIcon = (ImageView)v.findViewById(R.id.audio_record_cancel_icon);
		audioRecordingIcon.setVisibility(View.VISIBLE);
		audioRecordingPanel.setVisibility(View.GONE);
		audioRecordingBg.setVisibility(View.GONE);
		audioRecordCancelIcon.setVisibility(View.GONE);
		
		audioRecordPreviewPanel = (RelativeLayout)v.findViewById(R.id.audio_record_preview_panel);
		audioRecordPreviewBg = (RelativeLayout)v.findViewById(R.id.audio_record_preview_bg);
		audioRecordPreviewTime = (TextView)v.findViewById(R.id.audio_record_preview_time_text);
		audioRecordPreviewBtnText = (TextView)v.findViewById(R.id.audio_record_preview_play_text);
		
		audioRecordPreviewPlayBtn = (Button)v.findViewById(R.id.audio_record_preview_play_btn);
		audioRecordPreviewStopBtn = (Button)v.findViewById(R.id.audio_record_preview_stop_btn);
		audioRecordPreviewCancelBtn = (Button)v.findViewById(R.id.audio_record_preview_left_btn);
		audioRecordPreviewSendBtn = (Button)v.findViewById(R.id.audio_record_preview_right_btn);
		audioRecordPreviewPanel.setVisibility(View.GONE);
		audioRecordPreviewBg.setVisibility(View.GONE);
		
		
		messageList.setOnRefreshListener(this);
		// Menu item ids are shared with onContextItemSelected: 1 delete, 2 copy, 3 save to
		// favourites, 4 toggle speaker or earpiece playback. Voice (type 4) gets 4, 1 and 3;
		// pictures (type 2) get 1, 2 and 3; flowers (8) and rich text (32) can only be deleted;
		// everything else is treated as text.
		messageList.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenuInfo menuInfo) {
				AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
				int iPos = info.position;
				
				// Adapter positions count header rows, so their number is subtracted. A negative
				// result means the header was pressed and no menu is built.
				iPos = iPos - messageList.getHeaderViewsCount();
				
				
				if(iPos >= 0){
					MSMessage curMsg = mMessageManager.getCurTopic().mMsgs.get(iPos);
					String senderName;
					UserInfo userInfo = UserManager.getInstance().getUserInfo();
				
					// The menu title is a fixed "the message" label for the user's own messages
					// and the sender's alias otherwise.
					if(userInfo.getUserId() == curMsg.mSenderId){
						senderName = v.getContext().getString(R.string.the_msg);
					}else{
						senderName = mContact.getAlias(curMsg.mSenderId);
					}
				
					menu.setHeaderTitle(senderName);
					if (curMsg.mType == 4){
						if (isSpeakPhoneMode()){
							menu.add(0, 4, 0, R.string.in_call_play);
						}else{
							menu.add(0, 4, 0, R.string.speak_phone_play);
						}
						
						menu.add(0, 1, 0, R.string.del_sound);
						menu.add(0, 3, 0, R.string.sav_sound);
					}else if (curMsg.mType == 2){
						menu.add(0, 1, 0, R.string.del_pic);
						menu.add(0, 2, 0, R.string.copy_pic);
						menu.add(0, 3, 0, R.string.sav_pic);
					}else if (curMsg.mType == 8){
						menu.add(0, 1, 0, R.string.del_msg);
					}else if(curMsg.mType == 32){
						menu.add(0, 1, 0, R.string.del_msg);
					}else{
						menu.add(0, 1, 0, R.string.del_text);
						menu.add(0, 2, 0, R.string.copy_text);
						menu.add(0, 3, 0, R.string.sav_text);
					}
				}
			}
		});
		
		// Returning true consumes the long click and blocks the context menu. It returns false
		// only when isLongClickBox was set by a bubble or rich-text item, and it clears the flag
		// either way.
		messageList.setOnItemLongClickListener(new OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				AppLogger.i("dcc", "messageList onItemLongClick");
				if(isLongClickBox){
					isLongClickBox = false;
					return false;
				}else{
					isLongClickBox = false;
					return true;
				}
			}
		});	
		
		showPic = (PhotoView)v.findViewById(R.id.msg_show_pic);
		showPic.setVisibility(View.GONE);
		
		// Tapping the full-screen picture closes it, the same as the back button while the viewer
		// is open.
		showPic.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
			
			@Override
			public void onPhotoTap(View view, float x, float y) {
				AppLogger.i("dcc", "onPhotoTap");
				if (showPic != null && showPic.getVisibility() == View.VISIBLE){
					cancelShowPic();
				}
			}
		});
		
		// A long press on the viewer opens the save popup; returning false leaves the event
		// unconsumed.
		showPic.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
				showImageSavePopupWindow();
				return false;
			}
		});
		
		// Every new view starts in text mode, which also binds the send button's listener.
		setSubState(STATE_SEND_TEXT);
		
		// A non-negative searchMsgIndex jumps to a found message instead of the newest one.
		if(mMessageManager.getCurTopic().searchMsgIndex >=0){
			messageList.setSelection(mMessageManager.getCurTopic().searchMsgIndex);
		}
		
		// photoPath is read back from the "data" preferences, where onPause stores it. The
		// camera's output path then survives a rebuilt view and is still known when
		// onActivityResult arrives.
		mPrefs = v.getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
		photoPath = mPrefs.getString("path", null);
		AppLogger.i("LXC","photoPath: " + photoPath);
		
		// Preview pictures are loaded on a separate thread so disk reads do not hold up the first
		// layout.
		new Thread(mLoadPrevImgTimer).start();
		messageList.setVisibility(View.VISIBLE);
		AppLogger.i("LXC", "MessgeListScreen onCreateView finish");
		return v;
	}

	@Override
	public void pause (){
       super.pause ();
	}
	@Override
	public void onResume() {
		super.onResume();
		
		//此处读取短信草稿，如果数据库中的短信内容不为空，就将内容填到待发送中
		String smsContent = SmsManager.getInstance().getSmsContent();
		if(smsContent!=null && !"".equals(smsContent)){
			smsHandler.sendEmptyMessage(0);
		}
		
		// The earpiece icon is shown only while the user's playback preference is not
		// speakerphone.
		if(isSpeakPhoneMode()){
			if(speaker_mode_iv != null){
				speaker_mode_iv.setVisibility(View.GONE);
			}
		} else{
			if(speaker_mode_iv != null){
				speaker_mode_iv.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * Builds a text message (type 1) from the SmsManager draft and carries over its send type. The
	 * draft is cleared before packing so a later onResume finds it empty and does not send it
	 * again.
	 */
	private Handler smsHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0)
			{
				MSMessage sendMsg = new MSMessage();
				sendMsg.mContent = SmsManager.getInstance().getSmsContent(); 
				sendMsg.mRecvTime = new Date(System.currentTimeMillis());
				sendMsg.mType = 1;
				sendMsg.sendType = SmsManager.getInstance().getType();
				sendMsg.mSenderId = UserManager.getInstance().getUserInfo().getUserId();
				
				//在打包之前将数据库和sms清空
				SmsManager.getInstance().setSmsContent("");
				packMessageReciverAndSend(sendMsg);
			}
			
		}
					  	
	};
	
	/**
	 * Milliseconds a sent message may stay in the sending state before CheckMsgStatus marks it
	 * failed.
	 */
	private final int MSG_SEND_TYPE_SMS = 0;
	private final int MSG_SUCCESS_WAITING_TIME = 50000;
	/**
	 * Codes for the action grid's entries. AddonMsgGridViewAdapter lists a subset of them and
	 * getView maps each to its icon, label and click action.
	 */
	public static final int ADDON_MSG_NONE = -1;
	public static final int ADDON_MSG_PIC = 0;
	public static final int ADDON_MSG_CAMERA = 1;
	public static final int ADDON_MSG_FLOWER = 2;
	public static final int ADDON_MSG_HOMEWORK = 3;
	public static final int ADDON_MSG_SMS = 4;
	public static final int ADDON_MSG_SCORE = 5;
	public static final int ADDON_MSG_COMMENT = 6;
	private int addOnMsgType = ADDON_MSG_NONE;
	
	/**
	 * Wraps loadPrevImg so it can run on a new Thread, both at view creation and after each
	 * refresh.
	 */
	private Runnable mLoadPrevImgTimer = new Runnable() {
		public void run() {
			loadPrevImg();
		}
	};
	/**
	 * Set by the paste listener and cleared by the next afterTextChanged call, so the watcher
	 * skips exactly one change.
	 */
	boolean isPaste = false;
	public void loadPrevImg() {
		// Runs on a worker thread over a copy of the message list, taken in one locked step of the
		// Vector. Only pictures (type 2) with no preview bitmap are touched: the preview is read
		// from disk or its download is started.
		for(MSMessage m : new ArrayList<MSMessage>(MessageManager.getManager().getCurTopic().mMsgs)){
			if (m.mType == 2 && m.prvBitmap == null){
				m.mPicPrivewAddr = Util.changeFileName(m.mPicPrivewAddr);
				File file = new File(m.mPicPrivewAddr);
				if (file.exists()){
					m.prvBitmap = ImageTool.load(m.mPicPrivewAddr,
										(int)getResources().getDimension(R.dimen.preview_image_dimen));
				}
				AppLogger.i("mPicPrivewAddr:" + m.mPicPrivewAddr);
				AppLogger.i("mPicPrivewUrl:" + m.mPicPrivewUrl);
				// A download starts only when no bitmap could be loaded from disk and the message
				// has a non-empty preview url. DownloadMediaThread later fills prvBitmap itself.
				if (m.prvBitmap == null && m.mPicPrivewUrl != null && !m.mPicPrivewUrl.equals("")){
					DownloadMediaThread thread = new DownloadMediaThread(m.mPicPrivewAddr, m.mPicPrivewUrl, m.mType, m.msgId);
					thread.start();
				}
			}
		}

		// The list is redrawn on the main thread through mHandler because this method runs on a
		// worker. refresh(true) keeps the current scroll position instead of jumping to the
		// bottom.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				refresh(true);
			}
		});
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {	
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		int iPos = info.position;
		// The position is made adapter-relative by removing header rows, the same adjustment used
		// when the menu was built.
		iPos = iPos - messageList.getHeaderViewsCount();
		
		MSMessage curMsg = mMessageManager.getCurTopic().mMsgs.get(iPos);
		if (item.getItemId() == 1){
			deleteMsg = curMsg;
			requestDeleteMessage(mMessageManager.getCurTopic(), curMsg);
		}else if (item.getItemId() == 2){
			if (curMsg.mType == 2){
				String path = null;
				// A picture whose content holds "#" stores "preview#full" paths, so its preview
				// address is copied instead. The "PIC" prefix is what the paste listener and text
				// watcher look for.
				if (curMsg.mContent.contains("#")){
					path = "PIC" + curMsg.mPicPrivewAddr;
				}else{
					path = "PIC" + curMsg.mContent;
				}
				path = Util.changeFileName(path);
				setClipboard(path);
			}else{
				setClipboard(curMsg.mContent);
			}
		}else if (item.getItemId() == 3){			
			// Saving hands the message to FavoriteManager with action 1 and switches to the
			// favourites screen.
			FavoriteManager.getManager().setMyFavoriteMsg(curMsg);
			FavoriteManager.getManager().setFavoriteAction((byte)1);
			engine.setState(MS_STATE_FAVORITE);
		}else if (item.getItemId() == 4){
			if (isSpeakPhoneMode()){
				setUserSpeakerMode(false);
			}else{
				setUserSpeakerMode(true);
			}
		}
		
		// refresh(false) redraws and scrolls to the newest message after any menu action.
		refresh(false);
		return super.onContextItemSelected(item);
	}
	
	@SuppressWarnings("deprecation")
	public void setClipboard(String text){
		android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(text);
	}
	
	public String getClipboard(){
		android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		return clipboard.getText().toString();
	}

	@SuppressWarnings("deprecation")
	public boolean hasClipboardData(){
		android.text.ClipboardManager clipboard = (android.text.ClipboardManager) engine.getCurActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		return clipboard.hasText();
	}
	
	@SuppressWarnings("deprecation")
	public void clearClipboardData(){
		android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText("");
	}

	/**
	 * Unknown states still end up in curSubState even though the bar is left unchanged.
	 */
	public void setSubState(int state){
		switch(state){
		case STATE_SEND_TEXT:
			initSendTextBar();
			break;
		case STATE_SEND_AUDIO:
			initSendAudioBar();
			break;
		default:
			break;
		}
		
		curSubState = state;
	}
		
	/**
	 * The send button's listener is rebound on every switch back to text mode.
	 */
	public void initSendTextBar(){
		msgSendBtn.setVisibility(View.VISIBLE);
		msgEdit.setVisibility(View.VISIBLE);
		audioRecordBtn.setVisibility(View.GONE);
		switchBtn.setImageResource(R.drawable.msg_send_switch_text);
		
		msgSendBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				// All whitespace is stripped only to test for emptiness: "  \n " becomes "" and
				// shows the empty-message toast. The unstripped content is what is sent.
				String content = msgEdit.getText().toString();
				String expr="\\s";
				Pattern pattern = Pattern.compile(expr);

				// invoke the method replaceAll passing the regex and then replacement string
				// as arguments
				Matcher matcher = pattern.matcher(content);
				String afterReplace = matcher.replaceAll("");
				if ( afterReplace.equalsIgnoreCase("")){
					Toast toast = Toast.makeText(view.getContext(), 
							R.string.empty_msg_alarm, 1000);
					toast.show();
					return;
				}
				
				if (checkContactNumValid()){
					MSMessage msg = new MSMessage();
					AppLogger.i("lxc", "content: " + content);
					msg.mContent = content;
					msg.mRecvTime = new Date(System.currentTimeMillis());
					// Teacher builds mark text with sendType 1 and other builds with -1. For
					// one-to-one topics packMessageReciverAndSend replaces this value based on the
					// receiver.
					if(MessageListScreen.this.engine.isTeacherVersion()){
						msg.sendType = 1;
					}else{
						msg.sendType = -1;
					}
					
					msg.mType = 1;
					msg.mSenderId = UserManager.getInstance().getUserInfo().getUserId();
					
					// The field is cleared before packing, so the text is not left behind even if
					// sending fails.
					msgEdit.setText("");
					
					packMessageReciverAndSend(msg);
				}
			}
		});
	}

	/**
	 * Audio mode hides the text field and send button and attaches a fresh AudioBtnTouchListener
	 * to the record button.
	 */
	public void initSendAudioBar(){
		msgSendBtn.setVisibility(View.GONE);
		msgEdit.setVisibility(View.GONE);
		audioRecordBtn.setVisibility(View.VISIBLE);
		switchBtn.setImageResource(R.drawable.msg_send_switch_audio);
		
		AudioBtnTouchListener l = new AudioBtnTouchListener();
		audioRecordBtn.setOnTouchListener(l);
		audioRecordBtn.setLongClickable(true);
	}

	/**
	 * Turns a new local message into a stored and sent one for the current topic. The order is:
	 * save the topic if needed, build receivers, insert into the database, add to the topic,
	 * redraw, then pack and send. recivers ends up holding the server-side receiver ids, and
	 * msgIds[0] holds the id insertMsg left on msg.
	 */
	public void packMessageReciverAndSend(MSMessage msg){
		long[] recivers = null;
		long[] msgIds = new long[1];
		
		// A topic with id -1 has never been stored. It is saved and listed first so the message
		// can carry a real topic id.
		if (mMessageManager.getCurTopic().mTopicId == -1){
			mMessageManager.getCurTopic().mTopicId = 
				MessageManager.saveTopic(db, mMessageManager.getCurTopic());
			mMessageManager.addTopicToList(mMessageManager.getCurTopic());
		}
		
		// Group topics (receiver types 0 and 1) send to the single group id but keep one receiver
		// record per group member, each starting at state 0 (sending).
		if (mMessageManager.getCurTopic().mReceiverType == 0 ||
			mMessageManager.getCurTopic().mReceiverType == 1){
			GroupTopic t = (GroupTopic)mMessageManager.getCurTopic();
			recivers = new long[1];
			recivers[0] = t.mReceiverId;
			msg.mTopicId = t.mTopicId;
			
			boolean needFilter = false;
			// For type-1 groups a flower (type 8) skips teachers and parents that are not preset,
			// so only preset parents get a receiver record.
			if(mMessageManager.getCurTopic().mReceiverType == 1 && msg.mType == 8){
				needFilter = true;
			}
			for(Contact c : mContact.getGroup(t.mReceiverId, (byte) t.mReceiverType).mGroupMembers){
				if(needFilter && (c instanceof Teacher || (c instanceof Parent && !c.isPreset()))){
					continue;
				}
				MSMessageRecevier msgRececiver = new MSMessageRecevier();
				msgRececiver.receiverUid = c.getContactID();
				msgRececiver.msgState = 0;
				msg.mReceivers.add(msgRececiver);
			}
			
			MessageManager.insertMsg(db, msg);
			msgIds[0] = msg.msgId;
			mMessageManager.addMssage(t, msg, false);
		}else if (mMessageManager.getCurTopic().mReceiverType == 200){
			MulContactTopic t = (MulContactTopic)mMessageManager.getCurTopic();
			recivers = t.receivers;
			
			boolean needFilter = false;
			if(msg.mType == 8){
				needFilter = true;
			}
			
			msg.mTopicId = t.mTopicId;
			List<Long> filterReceiverList = new ArrayList<Long>();
			for(int j = 0; j < recivers.length; j++){
				Contact c = MSContact.getContact().getAContact(recivers[j]);
				if(needFilter
						&& c!= null
						&& (c instanceof Teacher || (c instanceof Parent && !c.isPreset()))){
				}else{
					MSMessageRecevier msgRececiver = new MSMessageRecevier();
					msgRececiver.receiverUid = recivers[j];
					msgRececiver.msgState = 0;
					msg.mReceivers.add(msgRececiver);
					filterReceiverList.add(recivers[j]);
				}
			}
			// Kept ids are copied into a primitive array. If every id was filtered out,
			// filterArray stays null and null becomes the protocol's receiver list.
			long[] filterArray = null;
			if(filterReceiverList.size() > 0){
				filterArray = new long[filterReceiverList.size()];
				for(int k = 0; k < filterReceiverList.size(); k++){
					filterArray[k] = (long)filterReceiverList.get(k);
				}
			}
			filterReceiverList.clear();
			recivers = filterArray;
			MessageManager.insertMsg(db, msg);
			msgIds[0] = msg.msgId;
			mMessageManager.addMssage(t, msg, false);
		}else if (mMessageManager.getCurTopic().mReceiverType == 100){
			Topic t = mMessageManager.getCurTopic();
			recivers = new long[1];
			recivers[0] = t.mReceiverId;
			msg.mTopicId = t.mTopicId;

			MSMessageRecevier msgRececiver = new MSMessageRecevier();
			msgRececiver.receiverUid = recivers[0];
			msgRececiver.msgState = 0;
			msg.mReceivers.add(msgRececiver);
			Contact contact = MSContact.getContact().getAContact(recivers[0]);
			if(contact != null && contact instanceof Parent && contact.isPreset() && msg.mType == 1){
				msg.sendType = 1;
			}else{
				msg.sendType = -1;
			}
			
			MessageManager.insertMsg(db, msg);
			msgIds[0] = msg.msgId;
			mMessageManager.addMssage(t, msg, false);
		}

		// Redrawing before the network send shows the new message at once in its sending state.
		refresh(false);

		SendMessageProtocol pro = new SendMessageProtocol();
		pro.command = MSG_REQ_SEND_MSG;
		
		// The server uses its own receiver-type codes: topic type 0 maps to 1, type 1 to 2, and
		// every other type to 0.
		if (mMessageManager.getCurTopic().mReceiverType == 0){
			pro.receiverType = 1;
		}else if (mMessageManager.getCurTopic().mReceiverType == 1){
			pro.receiverType = 2;
		}else{
			pro.receiverType = 0;
		}
	
		pro.receiverIDs = recivers;
		pro.clientMessageID = msgIds[0];
		
		pro.contentType = (byte)msg.mType;
		// Text and flower messages use protocol msgtype 1 when sendType was set (not -1) and 2
		// otherwise, and send their content as bytes in the platform default charset.
		if (msg.mType == 1 || msg.mType == 8){
			if(msg.sendType != -1){
				pro.msgtype = 1;
			}else{
				pro.msgtype = 2;
			}
			pro.content = msg.mContent.getBytes();
			
		}else if (msg.mType == 2 || msg.mType == 4){
			byte[] data = null;
			try{
				File f = new File(msg.mContent + "_");
				FileInputStream in = new FileInputStream(f);
				data = new byte[in.available()];
				in.read(data);
				in.close();
			}catch (Exception e){
				e.printStackTrace();
			}
			
			pro.content = data;
			// The suffix is everything after the last dot, so ".../12_34.3gp" gives "3gp".
			pro.suffix = msg.mContent.substring(
										msg.mContent.lastIndexOf(".") + 1, 
										msg.mContent.length());
			if (msg.mType == 4){
				pro.length = msg.audioLen;
			}
	
			pro.msgtype = 2;
		}
		
		// The package is tagged as a chat message with the local message id. sendPack's boolean
		// decides between failing right away and waiting for a status update.
		boolean success = engine.sendPack(new MSPackage(MSPackage.TYPE_CHAT_MSG, msg.msgId, pro.clientPack()));
		
		// If the package could not be handed off, every receiver still in state 0 is set to 2,
		// which the adapter draws as a failed message with a resend button.
		if (!success){
			for(MSMessageRecevier r : msg.mReceivers){
				if (r.msgState == 0){
					r.msgState = 2;
				}
			}
		}else{
			//在发本地消息时，也要计入超时时间，否则发送失败，但一直显示正在发送
			mHandler.postDelayed(new CheckMsgStatus(msg.msgId), MSG_SUCCESS_WAITING_TIME);
		}
	}
	
	
	/**
	 * Pending status checks, kept so clearChkMsgRunnableCallback can remove them from mHandler
	 * before they fire.
	 */
	private List<CheckMsgStatus> chkMsgStatusList;
	/**
	 * Timer posted after a send. Each instance adds itself to chkMsgStatusList when built and
	 * removes itself after running; on firing it marks still-sending receivers failed and redraws.
	 */
	class CheckMsgStatus implements Runnable{
		long msgId;
		public CheckMsgStatus(long msgId){
			this.msgId = msgId;
			chkMsgStatusList.add(this);
		}
		
		@Override
		public void run() {
			checkMsgState(msgId);
			chkMsgStatusList.remove(this);
			refresh(false);
		}
	}
	
	/**
	 * Looks the message up in the manager, so a message deleted in the meantime is skipped.
	 * Receivers in state 0 become 2; any other state is left alone.
	 */
	public void checkMsgState(long msgId){
		if (mMessageManager != null){
			MSMessage m = mMessageManager.findMessage(msgId);
			if (m != null){
				for(MSMessageRecevier r : m.mReceivers){
					if (r.msgState == 0){
						r.msgState = 2;
					}
				}
			}
		}
	}

	@Override
	public void refresh(boolean stayList){
		if(listAdapter != null){
			mMessageManager.getCurTopic().sortMsg();
			listAdapter.notifyDataSetChanged();
			if(!stayList){
				messageList.setSelection(listAdapter.getCount()); 
			}else{
				messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
			}
			mMessageManager.getCurTopic().clearUnreadMsg();
			
		}
	}
	
	@Override
	public void checkCurState() {
		Topic t = mMessageManager.getCurTopic();
		if (mMessageManager.getTopic(t.mTopicId) == null){
			engine.setState(MS_STATE_TOPIC, false);
		}
	}
	
	/**
	 * Supplies the action grid under the input bar. The constructor decides once which entries to
	 * show, and getView binds each cell's icon, label and click action.
	 */
	public class AddonMsgGridViewAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		AddonMsgItemHolder holder = null;
		private int[]  	mItemlist;
		
		/**
		 * Non-teacher builds get only album and camera. Teacher builds get all seven entries for a
		 * preset-parent contact, for type 200 or type 1 topics with at least one preset parent,
		 * and for every other topic type; otherwise they also get only album and camera.
		 */
		public AddonMsgGridViewAdapter(Context context){
			mInflater = LayoutInflater.from(context);
			if(engine.isTeacherVersion()){
				//如果是老师版，并且接收者是个人时
				if(mMessageManager.getCurTopic().mReceiverType == 100){
					Contact c = MSContact.getContact().getAContact(mMessageManager.getCurTopic().mReceiverId);
					//判断是否家长
					if(c instanceof Parent && c!= null && c.isPreset()){
						mItemlist = new int[]{ADDON_MSG_PIC, 
								ADDON_MSG_CAMERA, ADDON_MSG_FLOWER, ADDON_MSG_SMS, ADDON_MSG_HOMEWORK, ADDON_MSG_SCORE, ADDON_MSG_COMMENT
											};
					}else{
						mItemlist = new int[]{ADDON_MSG_PIC, 
								ADDON_MSG_CAMERA
											};
					}
				}else if(mMessageManager.getCurTopic().mReceiverType == 200
						 || mMessageManager.getCurTopic().mReceiverType == 1){
					//判断是否有家长，如果有家长则还是显示小红花，如果没有，则不显示小红花
					boolean canSendFlower = false;
					long[] receiverIds = mMessageManager.getCurTopic().getContactIds();
					for(int i = 0; i < receiverIds.length; i++){
						Contact c = MSContact.getContact().getAContact(receiverIds[i]);
						if(c instanceof Parent && c!= null && c.isPreset()){
							canSendFlower = true;
							break;
						}
					}
					if(canSendFlower){
						mItemlist = new int[]{ADDON_MSG_PIC, 
								ADDON_MSG_CAMERA, ADDON_MSG_FLOWER, ADDON_MSG_SMS, ADDON_MSG_HOMEWORK, ADDON_MSG_SCORE, ADDON_MSG_COMMENT
											};
					}else{
						mItemlist = new int[]{ADDON_MSG_PIC, 
								ADDON_MSG_CAMERA
											};
					}
				}else{
					mItemlist = new int[]{ADDON_MSG_PIC, 
							ADDON_MSG_CAMERA, ADDON_MSG_FLOWER, ADDON_MSG_SMS, ADDON_MSG_HOMEWORK, ADDON_MSG_SCORE, ADDON_MSG_COMMENT
										};
				}
			}else{
				mItemlist = new int[]{ADDON_MSG_PIC, 
						ADDON_MSG_CAMERA
									};
			}
		}
		
		public int getCount() {
			return mItemlist.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * One holder is reused through the view tag. The click listener is rebound on every call,
		 * so a recycled cell always acts for its current entry.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				holder = new AddonMsgItemHolder();
				convertView = mInflater.inflate(R.layout.message_list_grid_item, null);
				
				holder.icon = (ImageView)convertView.findViewById(R.id.msg_item_pic);
				holder.item = (TextView)convertView.findViewById(R.id.msg_item);
				convertView.setTag(holder);
			}else{
				holder = (AddonMsgItemHolder) convertView.getTag();
			}
			
			if (mItemlist[position] == ADDON_MSG_PIC){
				holder.icon.setImageResource(R.drawable.app_panel_pic_icon);
				holder.item.setText("相册");
				convertView.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						getAlbumImage();
					}
				});
				
			}else if (mItemlist[position] == ADDON_MSG_CAMERA){
				holder.icon.setImageResource(R.drawable.app_panel_camera_icon);
				holder.item.setText("拍照");
				convertView.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						captureImage();					
					}
					
				});
			}else if (mItemlist[position] == ADDON_MSG_HOMEWORK){
				holder.icon.setImageResource(R.drawable.app_panel_homework_icon);
				holder.item.setText("作业");
				convertView.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v){
						// Homework, SMS, score and comment entries set SmsManager types 0 to 3
						// before opening the SMS compose screen. onResume later sends whatever
						// draft SmsManager holds, through smsHandler.
						hiddenActionGrid();
						SmsManager.getInstance().setType(0);
						engine.setState(MS_STATE_MESSAGE_SEND_SMS);
					}
					
				});
			}else if (mItemlist[position] == ADDON_MSG_SMS){
				holder.icon.setImageResource(R.drawable.app_panel_sms_icon);
				holder.item.setText("短信");
				convertView.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v){
						hiddenActionGrid();
						SmsManager.getInstance().setType(1);
						engine.setState(MS_STATE_MESSAGE_SEND_SMS);
					}
				});
			}else if (mItemlist[position] == ADDON_MSG_SCORE){
				holder.icon.setImageResource(R.drawable.app_panel_score_icon);
				holder.item.setText("成绩");
				convertView.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v){
						hiddenActionGrid();
						SmsManager.getInstance().setType(2);
						engine.setState(MS_STATE_MESSAGE_SEND_SMS);
					}
				});
			}else if (mItemlist[position] == ADDON_MSG_COMMENT){
				holder.icon.setImageResource(R.drawable.app_panel_comment_icon);
				holder.item.setText("学生评语");
				convertView.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v){
						hiddenActionGrid();
						SmsManager.getInstance().setType(3);
						engine.setState(MS_STATE_MESSAGE_SEND_SMS);
					}
				});
			}else if (mItemlist[position] == ADDON_MSG_FLOWER){
				holder.icon.setImageResource(R.drawable.icon_flower);
				holder.item.setText("小红花");
				convertView.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						// A flower is a type 8 message whose content is the word "flower". It is
						// sent only after confirmation and only when checkContactNumValid finds
						// receivers.
						new AlertDialog.Builder(context).setMessage(R.string.send_flower_confirm).
				    	setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String content = "flower";
								if (checkContactNumValid()){
									MSMessage msg = new MSMessage();
									msg.mContent = content;
									msg.mRecvTime = new Date(System.currentTimeMillis());
									msg.mType = 8;
									msg.mSenderId = UserManager.getInstance().getUserInfo().getUserId();
									
									packMessageReciverAndSend(msg);
								}
							}
				    	}).setNegativeButton(R.string.no, null).show();
					}
					
				});
			}
			
			return convertView;
		}
		
	}
	
	/**
	 * Hold-to-record handler for the record button. Pressing starts a recording, releasing stops
	 * it and opens the preview, and recordings shorter than one second are discarded with a
	 * notice.
	 */
	public class AudioBtnTouchListener implements OnTouchListener{
		
		float startX = 0;
		float startY = 0;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Any touch on the record button first stops a voice message that is playing, so
			// playback and recording never overlap.
			if (curPlayMsgId != -1){
				stopPlaying();
			}
			
			if (event.getAction() == MotionEvent.ACTION_DOWN){
				// Without usable external storage nothing is recorded, which also leaves
				// isRecordingAudio false so the matching ACTION_UP does nothing.
				if(!Util.checkSDExists()){
					//sd卡不存在
					Toast.makeText(engine.getCurActivity(), getString(R.string.tip_sdcard_cannot_use), Toast.LENGTH_SHORT).show();
				}else{
					startX = event.getRawX();
					startY = event.getRawY();
					if (!isRecordingAudio){
						startRecording();
						setRecordingTips();
						audioRecordBtn.setBackgroundResource(R.drawable.voice_rcd_btn_pressed_v2);
					}
				}
				
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				AppLogger.i("peng", "press up");
				if (isRecordingAudio){
					stopRecording();
					// Under 1000 ms is too short. The file is not previewed, and the next
					// recording overwrites it.
					if ((System.currentTimeMillis() - startTime) < 1000){
						showNotifiyDialog(R.string.recording_time_too_short);
					}else{
						initRecordPreview();
					}
					startTime = 0;
					audioRecordBtn.setBackgroundResource(R.drawable.voice_rcd_btn_nor_v2);
				}
			}
		
			// Returning true consumes ACTION_DOWN, which is needed for this listener to receive
			// the later ACTION_UP.
			return true;
		}
	}
	
	
	
	
	public void setRecordingTips(){
		audioRecordingIcon.setVisibility(View.VISIBLE);
		audioRecordCancelIcon.setVisibility(View.GONE);
		audioRecordingTip.setText(R.string.recording);
		audioRecordingTip.setBackgroundColor(Color.TRANSPARENT);
	}
	
	/**
	 * Swaps the microphone icon for the cancel icon and puts the cancel tip on a coloured
	 * background.
	 */
	public void setCancelRecordingTips(){
		audioRecordingIcon.setVisibility(View.GONE);
		audioRecordCancelIcon.setVisibility(View.VISIBLE);
		audioRecordingTip.setText(R.string.record_sound_tips_4);
		audioRecordingTip.setBackgroundColor(0xAAFF0000);
	}
	
	/**
	 * Shows the preview panel in its idle state with the recording length and a play button, and
	 * rebinds every preview button. The preview player's completion handler and the stop button
	 * call it again to return to the idle state.
	 */
	public void initRecordPreview(){
		audioRecordPreviewPanel.setVisibility(View.VISIBLE);
		audioRecordPreviewBg.setVisibility(View.VISIBLE);
		audioRecordPreviewTime.setText(audioLen + "秒");
		audioRecordPreviewPlayBtn.setVisibility(View.VISIBLE);
		audioRecordPreviewStopBtn.setVisibility(View.GONE);
		audioRecordPreviewBtnText.setText("试  听");

		audioRecordPreviewPlayBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				startPlayingRecord();
			}
		});
		
		audioRecordPreviewSendBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				stopPlayingRecord();
				sendAudio();
				audioRecordPreviewPanel.setVisibility(View.GONE);
				audioRecordPreviewBg.setVisibility(View.GONE);
			}
		});
		
		audioRecordPreviewCancelBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				stopPlayingRecord();
				audioRecordPreviewPanel.setVisibility(View.GONE);
				audioRecordPreviewBg.setVisibility(View.GONE);	
			}
		});
		
		// The dimmed background consumes all touches, so the list underneath cannot be used while
		// the preview is open.
		audioRecordPreviewBg.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}
	
	/**
	 * Plays the temporary recording with a new MediaPlayer and swaps the play button for a stop
	 * button. A missing file shows a toast and leaves the panel in its play state.
	 */
	private void startPlayingRecord(){
		mRecordPlayer = new MediaPlayer();
		try {
			
			File file = new File(mAudioFileName);
			if(!file.exists()){
				//文件不存在
				Toast.makeText(engine.getCurActivity(), getString(R.string.sdcard_cannot_find_media_file_tip), Toast.LENGTH_SHORT).show();
				return;
			}
			
			mRecordPlayer.setDataSource(mAudioFileName);
			mRecordPlayer.prepare();
			mRecordPlayer.start();
			mRecordPlayer.setOnCompletionListener(new OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopPlayingRecord();
					initRecordPreview();
				}
			});
			audioRecordPreviewPlayBtn.setVisibility(View.GONE);
			audioRecordPreviewStopBtn.setVisibility(View.VISIBLE);
			audioRecordPreviewBtnText.setText("停  止");
			
			audioRecordPreviewStopBtn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					initRecordPreview();
					stopPlayingRecord();
				}
			});
			
			refresh(true);
		} catch (IOException e) {
			e.printStackTrace();
			AppLogger.e("peng", "prepare() failed");
		}
		AppLogger.i("LXC", "stop playing");
	}
	
	/**
	 * stop() can throw when the player never started, so it is caught on its own and reset and
	 * release still run.
	 */
	private void stopPlayingRecord(){
		if(mRecordPlayer != null){
			try{
				mRecordPlayer.stop();
			}catch (Exception e){
				e.printStackTrace();
			}
			mRecordPlayer.reset();
			mRecordPlayer.release();
			mRecordPlayer = null;
			refresh(true);
		}
		AppLogger.i("LXC", "stop playing");
	}
	
	/**
	 * Shows the recording panel, then records the microphone as AMR-NB into the temporary file. If
	 * prepare fails the recorder is released and the panel hidden, and isRecordingAudio stays
	 * false.
	 */
	private void startRecording() {
		
		audioRecordingPanel.setVisibility(View.VISIBLE);
		audioRecordingBg.setVisibility(View.VISIBLE);
		// The dimmed background swallows touches so nothing else on screen reacts while recording.
		audioRecordingBg.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		mAudioFileName = UserManager.getInstance().getAudioDir() + "temp.3gp";
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mRecorder.setOutputFile(mAudioFileName);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		try {
			mRecorder.prepare();
		} catch (IOException e) {
			AppLogger.e("peng", "prepare() failed");
			mRecorder.release();
			mRecorder = null;
			audioRecordingPanel.setVisibility(View.GONE);
			audioRecordingBg.setVisibility(View.GONE);
			return;
		}

		mRecorder.start();
		isRecordingAudio = true;
		startTime = System.currentTimeMillis();
		bCancelRecording = false;
		audioRecordBtn.setText(R.string.record_sound_tips_1);
		// The first call starts the 100 ms polling loop that redraws the level meter and enforces
		// the time limit.
		updateMicStatus();
	}
	
	Bitmap showBitmap;
	
	/**
	 * BASE divides the recorder's peak amplitude before the decibel estimate; SPACE is the polling
	 * interval in milliseconds.
	 */
	private int	BASE = 600;
	private int SPACE = 100;// 间隔取样时间
	/**
	 * Recording limit in milliseconds; the countdown starts 10 seconds before it.
	 */
	private static final int MAX_SIZE = 60000;
	/**
	 * Bound to the looper of the thread that builds the screen. It carries the meter polling,
	 * status timers and redraws posted from download threads.
	 */
	private final Handler mHandler = new Handler();

	private Runnable mUpdateMicStatusTimer = new Runnable() {
		public void run() {
			updateMicStatus();
		}
	};

	/**
	 * Turns the peak amplitude since the last poll into one of the amp images. A peak of 6000
	 * gives ratio 10, 21*log10(10)=21 and index 7 (amp7); a peak of 1800 gives ratio 3, about 10
	 * and index 3 (amp3). Ratios of 1 or less show amp1.
	 */
	private void updateMicStatus() {
		if (mRecorder != null) {

			int ratio = mRecorder.getMaxAmplitude() / BASE;
			int db = 0;// 分贝
			if (ratio > 1)
				db = (int) (21.0 * Math.log10(ratio));
			switch (db / 3) {
			case 0:
				audioVoiceLevel.setImageResource(R.drawable.amp1);
				break;
			case 1:
				audioVoiceLevel.setImageResource(R.drawable.amp1);
				break;
			case 2:
				audioVoiceLevel.setImageResource(R.drawable.amp2);
				break;
			case 3:
				audioVoiceLevel.setImageResource(R.drawable.amp3);
				break;
			case 4:
				audioVoiceLevel.setImageResource(R.drawable.amp4);
				break;
			case 5:
				audioVoiceLevel.setImageResource(R.drawable.amp5);
				break;
			case 6:
				audioVoiceLevel.setImageResource(R.drawable.amp6);
				break;
			case 7:
				audioVoiceLevel.setImageResource(R.drawable.amp7);
				break;
			default:
				audioVoiceLevel.setImageResource(R.drawable.amp7);
				break;
			}
			// From 50 s on, the tip counts down the whole seconds left: at 52.4 s elapsed, 52 is
			// subtracted from 60 and 8 seconds are shown.
			if ((System.currentTimeMillis() - startTime) >= MAX_SIZE - 10000){
				long i = 60 - ((System.currentTimeMillis() - startTime)/1000);
				AppLogger.i("peng", "record times" + i);
				audioRecordingTip.setText("" + context.getText(R.string.record_sound_tips_2) + i + context.getString(R.string.second));
			}
			// At 60 s the recording is stopped as if released and the preview opens. Otherwise the
			// next poll is scheduled; polling ends once stopRecording has set mRecorder to null.
			if (System.currentTimeMillis() - startTime >= MAX_SIZE) {
				AppLogger.i("peng", "record times up");
				this.stopRecording();
				
				initRecordPreview();
				
				startTime = 0;
				audioRecordBtn.setBackgroundResource(R.drawable.voice_rcd_btn_nor_v2);
			} else {
				mHandler.postDelayed(mUpdateMicStatusTimer, SPACE);
			}
		}
	}
	private MediaPlayer mPlayer = null;
	private MediaPlayer mRecordPlayer = null;

	/**
	 * Hides the recording panel and releases the recorder; stop() may throw for a very short
	 * recording and is caught. audioLen truncates elapsed time, so 3700 ms becomes 3 seconds.
	 */
	private void stopRecording() {
		audioRecordingPanel.setVisibility(View.GONE);
		audioRecordingBg.setVisibility(View.GONE);
		try{
			mRecorder.stop();
		}catch (Exception e){
			e.printStackTrace();
		}
	
		mRecorder.reset();
		mRecorder.release();
		mRecorder = null;
		
		isRecordingAudio = false;
		audioRecordBtn.setText(R.string.record_sound_tips_3);
		audioLen = ((int) (System.currentTimeMillis() - startTime))/1000;
	}
	
	/**
	 * Plays a stored voice file after passing its path through Util.changeFileName. audioState 1
	 * makes the adapter animate that bubble, and the completion listener plays on to the next
	 * unplayed message.
	 */
	private void startPlaying(long msgId, String fileName) {
		curPlayMsgId = msgId;
		if(mPlayer != null){
			try{
				mPlayer.stop();
				mPlayer.release();
			}catch (Exception e){
				e.printStackTrace();
			}
			mPlayer.release();
			mPlayer = new MediaPlayer();
			
		}else{
			mPlayer = new MediaPlayer();
		}
		try {
			AppLogger.e("peng", "prepare() audio");
			AppLogger.i("fileName=" + fileName);
			String s = Util.changeFileName(fileName);
			File file = new File(s);
			if(!file.exists()){
				Toast.makeText(engine.getCurActivity(), getString(R.string.sdcard_cannot_find_media_file_tip), Toast.LENGTH_SHORT).show();
				return;
			}
			mPlayer.setDataSource(s);
			mPlayer.prepare();
			mPlayer.start();
			mPlayer.setOnCompletionListener(new PlayCompletonListener(msgId));
			mPlayer.setOnPreparedListener(new PlayPrepareListener());
			mMessageManager.findMessage(msgId).audioState = 1;
			refresh(true);
		} catch (IOException e) {
			e.printStackTrace();
			AppLogger.e("peng", "prepare() failed");
		}
		AppLogger.i("LXC", "stop playing");
	}
	
	/**
	 * Releases the player if one exists, sets the stopped message's audioState to 2 (played) and
	 * redraws. curPlayMsgId is reset even when no player was active.
	 */
	private void stopPlaying() {
		if(mPlayer != null){
			try{
				mPlayer.stop();
			}catch (Exception e){
				e.printStackTrace();
			}
			mPlayer.reset();
			mPlayer.release();
			mPlayer = null;
			mMessageManager.findMessage(curPlayMsgId).audioState = 2;
			refresh(true);
		}
		curPlayMsgId = -1;
		AppLogger.i("LXC", "stop playing");
	}

	/**
	 * When a message finishes playing it is marked played, the player is freed and the
	 * speakerphone is restored. Then the next unplayed, fully downloaded voice message is started.
	 */
	private class PlayCompletonListener implements OnCompletionListener{
		long msgId;
		
		public PlayCompletonListener(long id){
			msgId = id;
		}
		@Override
		public void onCompletion(MediaPlayer mp) {
			curPlayMsgId = -1;
			mMessageManager.findMessage(msgId).audioState = 2;
			mPlayer.stop();
			mPlayer.reset();
			mPlayer.release();
			mPlayer = null;
			setSpeakerphone(true);
			refresh(true);
			findAndPlayNextAudio(msgId);
		}
	}
	
	/**
	 * Scans the topic in list order for the first message received later than the finished one,
	 * with audioState 0 (never played) and downloadProgress 100, and plays it. If the finished
	 * message is gone, nothing plays.
	 */
	private void findAndPlayNextAudio(long msgId){

		MSMessage playingMsg = mMessageManager.findMessage(msgId);
		if (playingMsg == null){
			return; 
		}
		
		for(MSMessage m : mMessageManager.getCurTopic().mMsgs){
			if (m.mRecvTime.after(playingMsg.mRecvTime) && 
					m.audioState == 0 && 
					m.downloadProgress == 100){
				stopPlaying();
				startPlaying(m.msgId, m.mContent);
				break;
			}
		}
	}
	
	/**
	 * Routes playback to the speakerphone or the earpiece according to the user's stored
	 * preference.
	 */
	private class PlayPrepareListener implements OnPreparedListener{
		@Override
		public void onPrepared(MediaPlayer mp) {
			if (UserManager.getInstance().getUserInfo().isSpeakerphoneOn()){
				setSpeakerphone(true);
			}else{
				setSpeakerphone(false);
			}
		}
	}
	
	/**
	 * Main-thread end of DownloadThread. Message 0 carries the saved path under "addr", which is
	 * loaded at the smaller screen dimension and shown in the viewer. Back is rebound to close the
	 * viewer and the progress dialog is dismissed.
	 */
	public Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				String fileAddr = (String)msg.getData().get("addr");
				showBitmap = ImageTool.load(fileAddr, Math.min(screenWidth, screenHight));
				showPic.setImageBitmap(showBitmap);
				showPic.setVisibility(View.VISIBLE);
				topbar.getLeftBtn().setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View view) {
						cancelShowPic();
					}
				});
				cancelInProgress();
			}		
		}
	};
	
	/**
	 * Recycles the full-size bitmap before hiding the viewer and gives the back button its normal
	 * listener again.
	 */
	public void cancelShowPic(){
		if (showBitmap != null){
			showBitmap.recycle();
		}
		showPic.setVisibility(View.GONE);
		topbar.getLeftBtn().setOnClickListener(new BackBtnListener());
	}

	/**
	 * Unless cancelled, sends the recording as a type 4 message named userId_millis.3gp. The file
	 * is renamed with a trailing "_", the name packMessageReciverAndSend reads media from.
	 */
	public void sendAudio(){
		tempAudioFile = new File(mAudioFileName);
		if (!bCancelRecording){
			if(!checkContactNumValid()){
				return;
			}
			long userId = UserManager.getInstance().getUserInfo().getUserId();
			MSMessage msg = new MSMessage();
			msg.mSenderId = userId;
			msg.mRecvTime = new Date(System.currentTimeMillis());
			String newFileName = tempAudioFile.getParentFile() + File.separator + 
						userId + "_" + msg.mRecvTime.getTime() + ".3gp";
			tempAudioFile.renameTo(new File(newFileName + "_"));
			msg.mContent = newFileName;
			msg.mType = 4;
			msg.fileName = userId + "_" + msg.mRecvTime.getTime() + ".3gp";
			msg.audioLen = audioLen;
			msg.downloadProgress = 100;
			
			packMessageReciverAndSend(msg);
		}
		
		// delete only succeeds while the file is still at the temporary path, such as after a
		// cancelled recording or a failed rename. Then the field is cleared.
		if (tempAudioFile.delete()){
			AppLogger.i("peng", "temp audio file delete");
			tempAudioFile = null;
		}
	}
	
	/**
	 * Default back action: drop any typed text and return to the topic list without adding a
	 * history entry.
	 */
	class BackBtnListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			msgEdit.setText("");
			engine.setState(MS_STATE_TOPIC, false);
		}
	}
	
	private Uri fileUri;
	private String photoPath = null; 
	
	/**
	 * Also records the chosen file's absolute path in photoPath, which onActivityResult later
	 * passes on for sending.
	 */
	private Uri getOutputMediaFileUri(){
	      // To be safe, you should check that the SDCard is mounted
	      // using Environment.getExternalStorageState() before doing this.

		File file = getOutputMediaFile();
		if (file == null){
			return null;
		}
		photoPath = file.getAbsolutePath();
		
	      return Uri.fromFile(file);
	}
	
	/**
	 * Builds a file IMG_ plus a yyyyMMdd_HHmmss timestamp and .jpg in a fixed subfolder of the
	 * public Pictures directory. It returns null only when the folder cannot be created.
	 */
	private File getOutputMediaFile(){
	      // To be safe, you should check that the SDCard is mounted
	      // using Environment.getExternalStorageState() before doing this.

	      File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
	                Environment.DIRECTORY_PICTURES), "MyCameraApp");
	      // This location works best if you want the created images to be shared
	      // between applications and persist after your app has been uninstalled.

	      // Create the storage directory if it does not exist
	      if (! mediaStorageDir.exists()){
	          if (! mediaStorageDir.mkdirs()){
	              AppLogger.d("MyCameraApp", "failed to create directory");
	              return null;
	          }
	      }

	      // Create a media file name
	      String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	      File mediaFile = new File(mediaStorageDir.getPath() + File.separator +"IMG_"+ timeStamp + ".jpg");

	      return mediaFile;
	}

	/**
	 * Starts the camera with request code 100, telling it to write into the file from
	 * getOutputMediaFileUri, then closes the camera popup and action grid.
	 */
	private void captureImage(){
		
		if(!Util.checkSDExists()){
			//sd卡不存在
			Toast.makeText(engine.getCurActivity(), getString(R.string.tip_sdcard_cannot_use), Toast.LENGTH_SHORT).show();
		}else{
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
		    fileUri = getOutputMediaFileUri();
		    if(fileUri == null){
		    	Toast.makeText(engine.getCurActivity(), getString(R.string.tip_sdcard_cannot_use), Toast.LENGTH_SHORT).show();
		    	return;
		    }
		    intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		    //引用MSEngine中的startActivity方法调出相机
		    engine.startActivityForResult(intent, 100);
		    if(cameraPopWindow!=null){
		    	cameraPopWindow.dismiss();
		    }
		    if(msgActionGrid!=null && msgActionGrid.isShown()){
		    	msgActionGrid.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Opens a picker for any image type with request code 200, then closes the popup and the
	 * action grid.
	 */
	private void getAlbumImage(){
		
		if(!Util.checkSDExists()){
			//sd卡不存在
			Toast.makeText(engine.getCurActivity(), getString(R.string.tip_sdcard_cannot_use), Toast.LENGTH_SHORT).show();
		}else{
			Intent intent = new Intent();
		    intent.setType("image/*");
		    intent.setAction(Intent.ACTION_GET_CONTENT);
		    engine.startActivityForResult(intent, 200);
		    if(cameraPopWindow!=null){
		    	cameraPopWindow.dismiss();
		    }
		    if(msgActionGrid!=null && msgActionGrid.isShown()){
		    	msgActionGrid.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The confirmation dialog is posted 500 ms later on a new Handler. Confirming passes the path
	 * to getPicAndSend through SendPicListener.
	 */
	public void prepareSendPic(final String path){
		new Handler().postDelayed(new Runnable(){

			@Override
			public void run() {
			    AppLogger.i("LXC", "MessgeListScreen prepareSendPic");
			    new AlertDialog.Builder(context)
		    	.setMessage(R.string.send_pic_confirm)
		    	.setPositiveButton(R.string.yes, new SendPicListener(path))
				.setNegativeButton(R.string.no, null).show();
			}
			
		}, 500);

	}
	
	/**
	 * Loads the picture scaled to 512 and saves it in the user's picture folder as
	 * userId_millis.webp at quality 90. It is then sent as a type 2 message already marked fully
	 * downloaded. Any failure, including a null bitmap, is only logged.
	 */
	public void getPicAndSend(String path){
		try{
			
			if(!checkContactNumValid()){
				return;
			}
			
			String suffix = ".webp";
			Date current = new Date(System.currentTimeMillis());
			StringBuffer buffer = new StringBuffer();
			buffer.append(UserManager.getInstance().getUserInfo().getUserId()).append("_")
				  .append(current.getTime()).append(suffix);
			String saveFileName = buffer.toString();
			String saveFilePath = UserManager.getInstance().getPicDir();
			
			Bitmap bitmap = ImageTool.load(path, 512);
			
			ImageTool.save2(bitmap, saveFilePath, saveFileName, 90);
			
			bitmap.recycle();
			
			MSMessage msg = new MSMessage();
			msg.mSenderId = UserManager.getInstance().getUserInfo().getUserId();
			msg.mRecvTime = current;
			msg.mContent = saveFilePath + saveFileName;
			msg.mPicPrivewAddr = Util.changeFileName(msg.mContent);
			msg.mPicAddr = Util.changeFileName(msg.mContent);
			msg.mType = 2;
			msg.fileName = saveFileName;
			msg.downloadProgress = 100;
			
			packMessageReciverAndSend(msg);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Request 100 is the camera and sends from the stored photoPath; request 200 is the album and
	 * resolves the returned Uri to a file path. Cancel or error results are only logged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		AppLogger.i("LXC", "MessageListScreen onActivityResult");
		if (requestCode == 100){  //相机
			if (resultCode == Activity.RESULT_OK) {
				// Image captured and saved to fileUri specified in the Intent
				AppLogger.i("LXC", "onActivityResult photoPath : " + photoPath);
				prepareSendPic(photoPath);
				
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// User cancelled the image capture
				AppLogger.i("peng", "get capture cancel");
			} else {
				// Image capture failed
				AppLogger.e("peng", "get capture error");
			}
		}else if (requestCode == 200) {   //相册
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();
				
				String path = engine.getUriPath(uri);
				if(path == null){
					new AlertDialog.Builder(context)
			    		.setTitle(R.string.tip)
				    	.setMessage(R.string.pic_error)
				    	.setPositiveButton(R.string.confirm, null)
				    	.show();
					return;
				}else{
					// Only png, jpg, jpeg and webp are accepted, ignoring case: "photo.JPG" gives
					// "JPG" and passes, while "clip.gif" shows the suffix error.
					String suffix = path.substring(path.lastIndexOf(".") + 1);
					AppLogger.i("peng", "suffix : " + suffix);
					if(!suffix.equalsIgnoreCase("png")
							&& !suffix.equalsIgnoreCase("jpg")
							&& !suffix.equalsIgnoreCase("jpeg")
							&& !suffix.equalsIgnoreCase("webp")){
						new AlertDialog.Builder(context)
				    	.setMessage(R.string.suffix_error)
				    	.setPositiveButton(R.string.yes, null)
						.show();
						return;
					}
					prepareSendPic(path);
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				AppLogger.i("peng", "get pic cancel");
			}else{
				AppLogger.e("peng", "get pic error");
			}	
        }
	}
	
	
	/**
	 * Back first stops playback. While the picture viewer is open it only closes the viewer;
	 * otherwise the text is cleared and the topic list is shown. A hidden top bar is always made
	 * visible again.
	 */
	@Override
	public void onBack(){
		if (curPlayMsgId != -1){
			stopPlaying();
		}
		if (showPic != null && showPic.getVisibility() == View.VISIBLE){
			cancelShowPic();
		}else{
			msgEdit.setText("");
			engine.setState(MS_STATE_TOPIC, false);
		}
		
		if (topbar != null && topbar.getVisibility() != View.VISIBLE){
			topbar.setVisibility(View.VISIBLE);
		}
	}
	
	private SharedPreferences mPrefs;
	
	/**
	 * Leaving the screen stops playback and persists photoPath so a camera result can still be
	 * matched after the view is rebuilt.
	 */
	@Override
	public void onPause(){
		if (curPlayMsgId != -1){
			stopPlaying();
		}
		if(photoPath != null){
			SharedPreferences.Editor ed = mPrefs.edit();
			AppLogger.i("LXC","onPause: save "+ photoPath);
			ed.putString("path",photoPath );
			// Commit the edits!
			ed.commit();
		}
		super.onPause();
	}

	/**
	 * Pulling the list loads older local messages first. If any arrive and the load took under 500
	 * ms, completion is delayed to fill the gap (120 ms used gives a 380 ms delay). With nothing
	 * local left, the server is asked instead.
	 */
	@Override
	public void onRefresh() {
		AppLogger.i("dcc", "onRefresh()");
		startRefreshTimeMillis = System.currentTimeMillis();
		messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		int count = mMessageManager.loadMoreMsg(mMessageManager.getCurTopic());
		if(count > 0){
			endRefreshTimeMillis = System.currentTimeMillis();
			long usedTime = endRefreshTimeMillis - startRefreshTimeMillis;
			Message msg = new Message();
			msg.what = MSG_DONE;
			msg.obj = count;
			if(usedTime < 500){
				notifyCompleteHandler.sendMessageDelayed(msg, 500 - usedTime);
			}else{
				doComplete(count);
			}
			
		}else{
			syncCloudMessage();
		}
	}
	
	/**
	 * Delivers the delayed completion from onRefresh; the message's obj is the number of loaded
	 * messages.
	 */
	private Handler notifyCompleteHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_DONE:
				doComplete((Integer)msg.obj);
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * Ends the pull refresh, re-sorts the messages and topics, redraws and reports the count, or
	 * that nothing was found. It also restarts the preview loader for the newly added pictures.
	 */
	private void doComplete(int count){
		messageList.onRefreshComplete();
		
		mMessageManager.getCurTopic().sortMsg();
		mMessageManager.SortTopic();
		
		listAdapter.notifyDataSetChanged();
		
		if(count > 0){
			NewDataToast.makeText(engine.getCurActivity(), getString(R.string.new_data_toast_message, count), false).show();
		}else{
			NewDataToast.makeText(engine.getCurActivity(), getString(R.string.new_data_toast_none), false).show();
		}
		AppLogger.i("dcc", "count");
		new Thread(mLoadPrevImgTimer).start();
	}
	
	/**
	 * Engine replies arrive as a Bundle whose "pack" entry is a decoded protocol object. Only
	 * cloud-history and delete replies are handled here.
	 */
	@Override
	public void handleMessage(Bundle data){
		AppLogger.i("dcc", "MessageListScreen handleMessage");
		AbstractProtocol pack = (AbstractProtocol)data.get("pack");
		if(pack instanceof SyncCloudMessageProtocol){
			SyncCloudMessageProtocol pro = (SyncCloudMessageProtocol)pack;
			AppLogger.i("dcc", "SyncCloudMessageProtocol handleMessage pro.errorCode="+pro.errorCode
					+", pro.errorInfo="+pro.errorInfo);
			doSyncCloudMessage(pro);
		}else if(pack instanceof DeleteMessageProtocol){
			DeleteMessageProtocol pro = (DeleteMessageProtocol)pack;
			AppLogger.i("dcc", "DeleteMessageProtocol handleMessage pro.errorCode="+pro.errorCode
					+", pro.errorInfo="+pro.errorInfo);
			dealDeleteMsgResult(pro);
		}
	}
	
	/**
	 * 向服务器发送同步云端信息请求
	 */
	public void syncCloudMessage(){
		AppLogger.i("dcc", "syncCloudMessage() MessageListScreen");
		SyncSessionManager syncManager = SyncSessionManager.getInstance();
		// The session for this user and topic identifies the conversation on the server. Without
		// one there is nothing to fetch and the refresh ends with zero.
		sessionInfo = syncManager.getSessionByTopic(UserManager.getInstance().getUserInfo().getUserId(), 
				 mMessageManager.getCurTopic().mTopicId);
		if(sessionInfo != null){
			SyncCloudMessageProtocol protocol = new SyncCloudMessageProtocol();
			protocol.command = MSG_REQ_PREVIEW_CLOUD_MESSAGE;
			protocol.sessionIndex = sessionInfo.getSessionIndex();
			protocol.sessionType = sessionInfo.getSessionType();
			protocol.isAscending = false;
			// Requests 10 messages in descending order from the receive time of the first message
			// in the sorted list. An empty topic sends no date.
			if(mMessageManager.getCurTopic().mMsgs.size() > 0){
					protocol.date = mMessageManager.getCurTopic().mMsgs.get(0).mRecvTime;
			}
			protocol.length = 10;
			
			byte[] data = protocol.clientPack();
			if(data != null){
				engine.sendPack(new MSPackage(1, 0, data));
			}
		}else{
			doComplete(0);
		}
	}
	
	/**
	 * Routes each returned message by sender: the user's own go to operateSendMessage, others to
	 * operateReceivedMsg. The reported count is the number returned, including ones skipped as
	 * already stored.
	 */
	public void doSyncCloudMessage(SyncCloudMessageProtocol protocol){
		AppLogger.i("dcc", "doSyncCloudMessage");
		int count = 0;
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		MessageContent msgContent;
		if(protocol.messages != null && protocol.messages.length>0){
			for(int i = 0; i < protocol.messages.length; i++){
				msgContent = protocol.messages[i];
				if(msgContent.sender == userId){
					operateSendMessage(msgContent);
				}else{
					operateReceivedMsg(msgContent);
				}
			}
			count = protocol.messages.length;
		}
		doComplete(count);
	}
	
	/**
	 * Stores one message received from another user unless a row with the same originate id,
	 * sender and user already exists. Messages from unknown senders are dropped. The message is
	 * filed under the sender's one-to-one topic (type 100), which is created and saved if missing.
	 */
	public void operateReceivedMsg(MessageContent msgContent){
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		String[] info = new String[3];
		info[0] = ""+msgContent.messageID;
		info[1] = ""+msgContent.sender;
		info[2] = userId+"";
		Cursor result = db.rawQuery("select * from message_table where message_originate_id = ? and message_sender_id = ?  and userId=? " , info);
		if(result.getCount() == 0){
			Contact sender = mContact.getAContact(msgContent.sender);
			if (sender == null){
				AppLogger.i("lxc", "unkown mesg sender!!!");
				result.close();
				return;
			}
			
			MSMessage msg = new MSMessage();
			msg.mRecvTime = msgContent.date;
			msg.mSenderId = msgContent.sender;	
			//装入引用：0无，1已读，2未读
			if(msgContent.reply != null){
				if(msgContent.reply){
					msg.mReply = 1;
				}else{
					msg.mReply = 2;
				}
			}else{
				msg.mReply = 0;
			}
			if (msgContent.contentType == 1){
				msg.mType = 1;
				try {
					msg.mContent = new String(msgContent.content, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}else if (msgContent.contentType == 8){
				msg.mType = 8;
				try {
					msg.mContent = new String(msgContent.content, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}else if (msgContent.contentType == 2){
				msg.mType = 2;
				try {
					msg.url = new String(msgContent.content, "UTF-8");
					// The content is "previewUrl#fullUrl" when it holds a '#' after the first
					// character, for example "p.jpg#f.jpg" splits into "p.jpg" and "f.jpg";
					// otherwise both urls are the same.
					int index = msg.url.indexOf("#");
					if(index > 0){
						msg.mPicPrivewUrl = msg.url.substring(0, index);
						msg.mPicUrl = msg.url.substring(index + 1);
					}else{
						msg.mPicPrivewUrl = msg.url;
						msg.mPicUrl = msg.url;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				AppLogger.i("mPicPrivewUrl="+msg.mPicPrivewUrl);
				msg.mPicPrivewAddr = Util.buildPicAddress(msg.mPicPrivewUrl);
				msg.mPicAddr = Util.buildPicAddress(msg.mPicUrl);
				// Local content keeps both addresses as "preview#full" only when they differ; the
				// copy menu item relies on this format.
				if(!msg.mPicPrivewAddr.equalsIgnoreCase(msg.mPicAddr)){
					msg.mContent = msg.mPicPrivewAddr + "#" + msg.mPicAddr;
				}else{
					msg.mContent = msg.mPicPrivewAddr; 
				}
			}else if (msgContent.contentType == 4){
				msg.mType = 4;
				try {
					msg.url = new String(msgContent.content, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				msg.mContent = Util.buildAudioAddress(msg.url);
				msg.audioState = 0;
				msg.audioLen = msgContent.length;
			}else if(msgContent.contentType == 32){
				msg.mType = 32;
				try {
					msg.mContent = new String(msgContent.content, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			Topic t = mMessageManager.getTopic(msg.mSenderId, (short) 100);
			if (t == null){
				t = new Topic(msg.mSenderId, (short) 100);
				t.setTopicTilte(mContact.getAContact(msg.mSenderId).getAlias());
				t.mLatestRecTime = msgContent.date;
				t.mCreateTime = msgContent.date;
				t.mTopicId = MessageManager.saveTopic(db, t);
			}
			msg.mOriginateMessageID = msgContent.messageID;
			msg.mTopicId = t.mTopicId;
			MessageManager.insertMsg(db, msg);
			mMessageManager.addMssage(t, msg, false);
			
			// Voice messages download their whole file at once; pictures download only the
			// preview, and the full image is fetched when opened.
			if (msgContent.contentType == 4){
				DownloadMediaThread thread = new DownloadMediaThread(msg.mContent, msg.url, msgContent.contentType, msg.msgId);
				thread.start();
			}
			
			if (msgContent.contentType == 2){
				
				DownloadMediaThread thread = new DownloadMediaThread(msg.mPicPrivewAddr, msg.mPicPrivewUrl, msgContent.contentType, msg.msgId);
				thread.start();
			}
		}
		result.close();
	}
	
	/**
	 * Stores one of the user's own messages from cloud history, with the same duplicate check as
	 * received messages. The receivers are rebuilt from sessionInfo and marked state 1 rather than
	 * sending.
	 */
	public void operateSendMessage(MessageContent msgContent){
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		String[] info = new String[3];
		info[0] = ""+msgContent.messageID;
		info[1] = ""+msgContent.sender;
		info[2] = userId+"";
		Cursor result = db.rawQuery("select * from message_table where message_originate_id = ? and message_sender_id = ?  and userId=? " , info);
		if(result.getCount() == 0){
			MSMessage msg = new MSMessage();
			msg.mRecvTime = msgContent.date;
			msg.mSenderId = msgContent.sender;	
			//装入引用：0无，1已读，2未读
			if(msgContent.reply != null){
				if(msgContent.reply){
					msg.mReply = 1;
				}else{
					msg.mReply = 2;
				}
			}else{
				msg.mReply = 0;
			}
			if (msgContent.contentType == 1){
				msg.mType = 1;
				try {
					msg.mContent = new String(msgContent.content, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}else if (msgContent.contentType == 8){
				msg.mType = 8;
				try {
					msg.mContent = new String(msgContent.content, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}else if (msgContent.contentType == 2){
				msg.mType = 2;
				try {
					msg.url = new String(msgContent.content, "UTF-8");
					int index = msg.url.indexOf("#");
					if(index > 0){
						msg.mPicPrivewUrl = msg.url.substring(0, index);
						msg.mPicUrl = msg.url.substring(index + 1);
					}else{
						msg.mPicPrivewUrl = msg.url;
						msg.mPicUrl = msg.url;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				AppLogger.i("mPicPrivewUrl="+msg.mPicPrivewUrl);
				AppLogger.i("mPicUrl="+msg.mPicUrl);
				msg.mPicPrivewAddr = Util.buildPicAddress(msg.mPicPrivewUrl);
				msg.mPicAddr = Util.buildPicAddress(msg.mPicUrl);
				if(!msg.mPicPrivewAddr.equalsIgnoreCase(msg.mPicAddr)){
					msg.mContent = msg.mPicPrivewAddr + "#" + msg.mPicAddr;
				}else{
					msg.mContent = msg.mPicPrivewAddr; 
				}
			}else if (msgContent.contentType == 4){
				msg.mType = 4;
				try {
					msg.url = new String(msgContent.content, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				msg.mContent = Util.buildAudioAddress(msg.url);
				msg.audioState = 0;
				msg.audioLen = msgContent.length;
			}else if(msgContent.contentType == 32){
				msg.mType = 32;
				try {
					msg.mContent = new String(msgContent.content, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			Topic topic = null;
			
			
			// Session type 0 with at most one receiver is a one-to-one chat filed under that
			// receiver's topic; created here if missing.
			if(sessionInfo.getSessionType() == 0 && sessionInfo.getReceiverIds().length <= 1){
				long senderId = sessionInfo.getReceiverIds()[0];
				topic = mMessageManager.getTopic(senderId, (short) 100);
				if (topic == null){
					
					 topic = new Topic(senderId, (short) 100);							
					 topic.setTopicTilte(mContact.getAContact(senderId).getAlias());
					 topic.mLatestRecTime = msgContent.date;
					 topic.mCreateTime = msgContent.date;
					 topic.mTopicId = MessageManager.saveTopic(MSsqlite.getDb(), topic);
				}
				long[] receivers = new long[1];
				receivers[0] = topic.mReceiverId;
				msg.mTopicId = topic.mTopicId;
	
				MSMessageRecevier msgRececiver = new MSMessageRecevier();
				msgRececiver.receiverUid = receivers[0];
				msgRececiver.msgState = 1;
				msg.mReceivers.add(msgRececiver);
			}else if(sessionInfo.getSessionType() == 0 && sessionInfo.getReceiverIds().length > 1){
				// Session type 0 with several receivers looks up the stored topic id. If it is
				// missing, a new multi-contact topic is titled with the first receiver that has a
				// contact record, followed by "等...".
				topic = mMessageManager.getTopic(sessionInfo.getTopicId());
				
				long[] receivers = new long[sessionInfo.getReceiverIds().length];
				for(int j = 0; j < sessionInfo.getReceiverIds().length; j++){
					receivers[j] = sessionInfo.getReceiverIds()[j];
			
				}
				if (topic == null){
					topic = new MulContactTopic(-1, receivers);
					Contact c = null;
					for(int i = 0; i < receivers.length; i++){
						c = MSContact.getContact().getAContact(receivers[i]);
						if(c != null){
							break;
						}
					}
					String topicTitle = c.getAlias() + "等...";
					
					topic.setTopicTilte(topicTitle);
					topic.mLatestRecTime = msgContent.date;
					topic.mCreateTime = msgContent.date;
					topic.mTopicId = MessageManager.saveTopic(MSsqlite.getDb(), topic);
				}
				msg.mTopicId = topic.mTopicId;
				for(int j = 0; j < receivers.length; j++){
					MSMessageRecevier msgRececiver = new MSMessageRecevier();
					msgRececiver.receiverUid = receivers[j];
					msgRececiver.msgState = 1;
					msg.mReceivers.add(msgRececiver);
				}
			}else if(sessionInfo.getSessionType() == 1 || sessionInfo.getSessionType() == 2){
				// Session types 1 and 2 use the group of the current topic, which is assumed to be
				// a GroupTopic. Every member of that group gets a receiver record.
				GroupTopic t = (GroupTopic)MessageManager.getManager().getCurTopic();
				
				Group g = mContact.getGroup(t.mReceiverId, t.mReceiverType);
				topic = MessageManager.getManager().getTopic(g.mGroupID, g.groupType);
				if (topic == null){
					topic = new GroupTopic(g.mGroupID, g.groupType);
					topic.setTopicTilte(g.mGroupName);
					topic.mLatestRecTime = msgContent.date;
					topic.mCreateTime = msgContent.date;
					
					topic.mTopicId = MessageManager.saveTopic(MSsqlite.getDb(), topic);
				}
				
				long[] receivers = new long[1];
				receivers[0] = t.mReceiverId;
				msg.mTopicId = t.mTopicId;
				
				for(Contact c : mContact.getGroup(t.mReceiverId, (byte) t.mReceiverType).mGroupMembers){
					MSMessageRecevier msgRececiver = new MSMessageRecevier();
					msgRececiver.receiverUid = c.getContactID();
					msgRececiver.msgState = 1;
					msg.mReceivers.add(msgRececiver);
				}
			}
			
			// The topic id is assigned again after the branches so the message always ends up in
			// the topic chosen above.
			msg.mOriginateMessageID = msgContent.messageID;
			msg.mTopicId = topic.mTopicId;
			MessageManager.insertMsg(db, msg);
			mMessageManager.addMssage(topic, msg, false);
			
			if (msgContent.contentType == 4){
				DownloadMediaThread thread = new DownloadMediaThread(msg.mContent, msg.url, msgContent.contentType, msg.msgId);
				thread.start();
			}
			
			if (msgContent.contentType == 2){
				
				DownloadMediaThread thread = new DownloadMediaThread(msg.mPicPrivewAddr, msg.mPicPrivewUrl, msgContent.contentType, msg.msgId);
				thread.start();
            }
		}
		result.close();
	}

	/**
	 * Downloads one picture preview or voice file for a stored message and records how far it got.
	 * It updates the shared MSMessage and the database, then posts a redraw to mHandler.
	 */
	private class DownloadMediaThread extends Thread {
		private String uri;
		private String fileName;
		private int	fileType;
		private long msgId;
		
		public DownloadMediaThread(String filename, String uri, int type, long msgId) {
			this.uri = uri;
			this.fileName = filename;
			this.fileType = type;
			this.msgId = msgId;
		}

		@Override
		public void run() {
			MSMessage m = mMessageManager.findMessage(msgId);
			int progress = 0;
			try {
				HttpGet httpRequest = new HttpGet(uri);
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse httpResponse = httpclient.execute(httpRequest);
				
				// The Content-Length header sets the progress scale; a missing header ends the
				// download through the catch block.
				int maxLen = Integer.parseInt(httpResponse.getHeaders("Content-Length")[0].getValue());
				int finishLen = 0;
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity httpEntity = httpResponse.getEntity();
					InputStream is = httpEntity.getContent();
					AppLogger.i("LU", "is.len="+is.available());
					if (fileType == 2 || fileType == 4) {
						File file = new File(fileName);
						file.createNewFile();
						FileOutputStream fos = new FileOutputStream(file);
						// Pictures get ImageTool.addKey applied to the stream before any data is
						// written, the same as full images in DownloadThread.
						if(fileType == 2){
							ImageTool.addKey(fos); 
						}
						byte buf[] = new byte[8192];
						do {
							int numread = is.read(buf);
							if (numread <= 0) {
								progress = 100;
								break;
							} else {
								AppLogger.i("peng", "download" + progress);
								fos.write(buf, 0, numread);
								finishLen += numread;
								// Progress is a percentage of Content-Length: 4096 of 8192 bytes
								// gives 50. End of stream sets 100, which the adapter and click
								// handlers read as fully downloaded.
								progress = finishLen * 100 / maxLen;
							}
						} while (true);
						fos.flush();
						fos.close();
						
					}
					is.close();
					
					// For pictures the preview bitmap is loaded right away so the redraw can show
					// it in place of the placeholder.
					if (fileType == 2) {
						
						m.mPicPrivewAddr = Util.changeFileName(m.mPicPrivewAddr);
						AppLogger.i("mPicPrivewAddr:" + m.mPicPrivewAddr);
						
						Bitmap bitmap = ImageTool.load(m.mPicPrivewAddr,
								(int) context.getResources()
										.getDimension(R.dimen.preview_image_dimen));
						
						m.prvBitmap = bitmap;
					}
				}
				
				m.downloadProgress = progress;
				
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						refresh(true);
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The reached progress is written to message_table even after an exception, so a
				// partial download stays below 100 and offers a retry on click.
				ContentValues cv = new ContentValues();
				cv.put("message_download_progress", progress);
				String[] whereArgs = { m.msgId + "",
						UserManager.getInstance().getUserInfo().getUserId() + "" };
				db.update("message_table", cv, "message_id=? and userId=? ", whereArgs);
			}
		}
	}
	
	/**
	 * Refuses while the user's own message is still sending. A failed own message is removed
	 * locally at once, since the server never got it. With a network, the server is then asked to
	 * delete it, by originate id for own messages and by terminate id for received ones.
	 */
	public void requestDeleteMessage(Topic t, MSMessage msg){
		AppLogger.i("dcc", "requestDeleteMessage() MessageListScreen");
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		if((msg.mSenderId == userId) && (msg.mReceivers.get(0).msgState == 0)){
			Toast.makeText(context, "消息正在发送，请稍候", Toast.LENGTH_SHORT).show();
		}else{
			if((msg.mSenderId == userId) && (msg.mReceivers.get(0).msgState == 2)){
				mMessageManager.deleteMssages(mMessageManager.getCurTopic(), msg);
				refresh(false);
				Toast.makeText(context, R.string.tip_delete_msg_success, Toast.LENGTH_SHORT).show();
			}
			if(checkNetConnected()){
				long[] messageIDs = {msg.mOriginateMessageID};
				DeleteMessageProtocol protocol = new DeleteMessageProtocol();
				protocol.command = MSG_REQ_MSG_DELETE_MSG;
				if(msg.mSenderId == userId){
					protocol.originateMessageIDs = messageIDs;
				}else{
					protocol.terminateMessageIDs = messageIDs;
				}
				byte[] data = protocol.clientPack();
				if(data != null){
					engine.sendPack(new MSPackage(1, 0, data));
				}
			}
		}
	}
	
	/**
	 * Results come as id-to-code maps for originate and terminate ids. Codes 0 and 3 count as
	 * success for deleteMsg and remove it locally; every other entry, including another message's
	 * id, shows the failure toast.
	 */
	private void dealDeleteMsgResult(DeleteMessageProtocol protocol){
		AppLogger.i("dcc", "dealDeleteMsgResult");
		
		if(protocol.originateResults != null){
			Set<Entry<Long, Byte>> set = protocol.originateResults.entrySet();
			Iterator<Entry<Long, Byte>> iterator = set.iterator();
			while(iterator.hasNext()){
				Entry<Long, Byte> entry = iterator.next();
				long msgId = entry.getKey();
				byte isDeleteSuccess = entry.getValue();
				if((deleteMsg.mOriginateMessageID == msgId)&&(isDeleteSuccess == 0 
						|| isDeleteSuccess == 3)){
					mMessageManager.deleteMssages(mMessageManager.getCurTopic(), deleteMsg);
					refresh(false);
					Toast.makeText(context, R.string.tip_delete_msg_success, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(context, R.string.tip_delete_msg_failed, Toast.LENGTH_SHORT).show();
					
				}
			}
		}
		
		if(protocol.terminateResults != null){
			Set<Entry<Long, Byte>> set = protocol.terminateResults.entrySet();
			Iterator<Entry<Long, Byte>> iterator = set.iterator();
			while(iterator.hasNext()){
				Entry<Long, Byte> entry = iterator.next();
				long msgId = entry.getKey();
				byte isDeleteSuccess = entry.getValue();
				if((deleteMsg.mOriginateMessageID == msgId)&&(isDeleteSuccess == 0 
						|| isDeleteSuccess == 3)){
					mMessageManager.deleteMssages(mMessageManager.getCurTopic(), deleteMsg);
					refresh(false);
					Toast.makeText(context, R.string.tip_delete_msg_success, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(context, R.string.tip_delete_msg_failed, Toast.LENGTH_SHORT).show();
				}
			}
		}
		
	}
	
	/**
	 * 隐藏ActionGridView
	 */
	private void hiddenActionGrid(){
		if(msgActionGrid.isShown()){
			msgActionGrid.setVisibility(View.GONE);
		}
		hiddenKeyboard();
	}
	
	/**
	 * Builds one bubble per message of the current topic: left layout for others, right for the
	 * user's own. Type decides the content: voice (4), picture (2), text (1), public-account rich
	 * text (32) or flower (8). getView re-binds every listener and visibility on each call.
	 */
	public class MessageListAdapter extends BaseAdapter {
		
		public static final int MESSAGE_BOX_LEFT = 0;
		public static final int MESSAGE_BOX_RIGHT = 1;
		public static final int MESSAGE_BOX_TYPE_COUNT = 2;
	
		private LayoutInflater mInflater;
		
		public MessageListAdapter(Context context){
			mInflater = LayoutInflater.from(context);
		}
		
		public int getCount() {
			return mMessageManager.getCurTopic().mMsgs.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * Two view types let the list recycle left and right bubbles separately.
		 */
		public int getViewTypeCount(){ 
			return MESSAGE_BOX_TYPE_COUNT; 
		} 
		
		/**
		 * The type comes only from the sender: the logged-in user's messages are right bubbles,
		 * all others are left.
		 */
		public int getItemViewType(int position) {
			int type = MESSAGE_BOX_LEFT; 
			MSMessage msg = mMessageManager.getCurTopic().mMsgs.get(position);
			
			if (msg.mSenderId != UserManager.getInstance().getUserInfo().getUserId()){
				type = MESSAGE_BOX_LEFT;
			}else{
				type = MESSAGE_BOX_RIGHT;
			}
			return type; 
		}

		public View getView(final int position, View v, ViewGroup parent) {
			final MSMessage msg = mMessageManager.getCurTopic().mMsgs.get(position);
			MSMessage lastMsg = null;
			if (position > 0){ 
				lastMsg = mMessageManager.getCurTopic().mMsgs.get(position - 1);
			}
			
			MsgBoxHolder holder = null;
			
			int type = getItemViewType(position);

			// A recycled view is used only when its holder was built for the same side; otherwise
			// the matching layout is inflated again.
			if (v == null || (v != null && ((MsgBoxHolder)v.getTag()).type != type)) {
				holder = new MsgBoxHolder();
				switch (type) {
				case MESSAGE_BOX_LEFT:
					v = mInflater.inflate(R.layout.message_box_left, null);
					holder.type = MESSAGE_BOX_LEFT;
					
					holder.avatar = (ImageView) v.findViewById(R.id.message_avatar);
					holder.msgContent = (TextView)v.findViewById(R.id.message_content);
					holder.contentBox = (RelativeLayout)v.findViewById(R.id.message_content_layout);
					holder.showPic = (ImageView) v.findViewById(R.id.show_pic);
					holder.showRoundPic = (RoundCornerImageView) v.findViewById(R.id.show_round_pic);
					holder.msgState = (ImageView)v.findViewById(R.id.message_state);
					holder.msgReceiveTimeArea = (LinearLayout)v.findViewById(R.id.message_time_area);
					holder.msgReceiveTimeText = (TextView)v.findViewById(R.id.message_receive_time);
					holder.quickReplyMessagebtn = (Button) v.findViewById(R.id.quick_reply_message_btn);	
					holder.audioLen = (TextView)v.findViewById(R.id.message_auido_len);
					holder.replied_iv = (ImageView)v.findViewById(R.id.replied_iv);
					holder.message_content_rl = (RelativeLayout)v.findViewById(R.id.message_content_rl);
					holder.message_rich_text_ll = (LinearLayout) v.findViewById(R.id.message_rich_text_ll);
					GeneralInfo.getInstance().setFontSize(engine.getCurActivity(), holder.msgContent);
					break;
	
				case MESSAGE_BOX_RIGHT:
					v = mInflater.inflate(R.layout.message_box_right, null);
					holder.type = MESSAGE_BOX_RIGHT;
					
					holder.avatar = (ImageView) v.findViewById(R.id.message_avatar_me);
					holder.msgContent = (TextView)v.findViewById(R.id.message_content_me);
					holder.contentBox = (RelativeLayout)v.findViewById(R.id.message_content_layout_me);
					holder.showPic = (ImageView) v.findViewById(R.id.show_pic_me);
					holder.showRoundPic = (RoundCornerImageView) v.findViewById(R.id.show_round_pic_me);
					holder.msgState = (ImageView)v.findViewById(R.id.message_state_me);
					holder.msgReceiveTimeArea = (LinearLayout)v.findViewById(R.id.message_time_area_me);
					holder.msgReceiveTimeText = (TextView)v.findViewById(R.id.message_receive_time_me);
					holder.quickReplyMessagebtn = (Button) v.findViewById(R.id.quick_reply_message_btn);	
					holder.audioLen = (TextView)v.findViewById(R.id.message_auido_len);
					holder.replied_iv = (ImageView)v.findViewById(R.id.replied_iv);
					holder.message_content_rl = (RelativeLayout)v.findViewById(R.id.message_content_rl_me);
					holder.message_rich_text_ll = (LinearLayout) v.findViewById(R.id.message_rich_text_ll_me);
					GeneralInfo.getInstance().setFontSize(engine.getCurActivity(), holder.msgContent);
					break;
	
				default:
					break;
				}
				v.setTag(holder);
			} else {
				holder = (MsgBoxHolder) v.getTag();
			}
			
			((RoundCornerImageView)holder.avatar).setShowVipIcon(false);
			final Contact contact = mContact.getAContact(msg.mSenderId);
			// Other people's avatars open their contact detail and fall back to the public-account
			// or default image. The user's own avatar opens the user info screen.
			if (type == MESSAGE_BOX_LEFT){
				holder.avatar.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View view) {
						mContact.setCurContact(contact);
						engine.setState(MS_STATE_CONTACT_DETAIL);						
					}
				});
				int defaultAvatarResourceId;
				if(contact instanceof OfficialAccount){
					defaultAvatarResourceId = R.drawable.pub_account;
				}else{
					defaultAvatarResourceId = R.drawable.avatar_default_mid;
				}
				setAvartar(contact, holder.avatar, defaultAvatarResourceId);
			}
			
			else if (type == MESSAGE_BOX_RIGHT){
				holder.avatar.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View view) {
						engine.setState(MS_STATE_USER_INFO);						
					}
				});
			}
			
			// Choosing a canned reply sends a ReplyMessageProtocol for the original message. The
			// row is flagged message_is_mute in the database, and the in-memory message gets
			// mReply 1 and the chosen text, which hides the button and shows the replied icon.
			holder.quickReplyMessagebtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					quickReplyDialog = new AlertDialog.Builder(context)
					.setTitle(R.string.select_quick_message)
					.setItems(quick_message_list_items, new android.content.DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(checkNetConnected()){
								Toast.makeText(context, quick_message_list_items[which], Toast.LENGTH_LONG).show();
								ReplyMessageProtocol protocol = new ReplyMessageProtocol();
								protocol.messageID = msg.mOriginateMessageID;					
								protocol.content = quick_message_list_items[which];
								protocol.command = MSG_REQ_REPLY_MSG;
								byte[] data = protocol.clientPack();
								if(data != null){
									engine.sendPack(new MSPackage(1, 0, data));
								}
								long userId = UserManager.getInstance().getUserInfo().getUserId();
								ContentValues cv = new ContentValues();
								cv.put("message_is_mute", 1);
								String[] whereArgs = { msg.msgId + "",
										userId + "" };
								db.update("message_table", cv, "message_id=? and userId=? ", whereArgs);				
								
								mMessageManager.getCurTopic().mMsgs.get(position).mReply = 1;	
								mMessageManager.getCurTopic().mMsgs.get(position).replyContent = quick_message_list_items[which];	
								mMessageManager.updateMessageQuickReplyContent(msg.mOriginateMessageID, quick_message_list_items[which]);
								
								listAdapter.notifyDataSetChanged();
							}
						}
					}).show();
					quickReplyDialog.setCanceledOnTouchOutside(true);
				}
			});
			
			// The time header is hidden when the previous message came less than 120000 ms (2
			// minutes) earlier, for example 90 s apart. It is also hidden for the user's own
			// messages still sending.
			if((lastMsg != null && 
					msg.mRecvTime.getTime() - lastMsg.mRecvTime.getTime() < 120000) ||
					(msg.mSenderId==UserManager.getInstance().getUserInfo().getUserId() && (msg.mReceivers.size()>0) && msg.mReceivers.get(0).msgState == 0)){
				holder.msgReceiveTimeArea.setVisibility(View.GONE);				
			}else{
				holder.msgReceiveTimeArea.setVisibility(View.VISIBLE);
				holder.msgReceiveTimeText.setText(DateUtils.formatDate(msg.mRecvTime));
			}
			
			holder.avatar.setVisibility(View.VISIBLE);
			holder.audioLen.setVisibility(View.GONE);
			holder.contentBox.setVisibility(View.VISIBLE);
			// The quick-reply button only shows for messages with mReply 2 and only before the
			// date DateUtils.getAfterDay gives for the receive time and 3. INVISIBLE keeps its
			// space in the layout.
			if(msg.mReply == 2 && new Date().before(DateUtils.getAfterDay(msg.mRecvTime,3))){
				holder.quickReplyMessagebtn.setVisibility(View.VISIBLE);
			}else{
				holder.quickReplyMessagebtn.setVisibility(View.INVISIBLE);
			}
			
	        if (msg.mType == 4){
	        	holder.msgContent.setVisibility(View.GONE);
	        	holder.showRoundPic.setVisibility(View.GONE);
	        	holder.message_content_rl.setVisibility(View.VISIBLE);
	        	holder.message_rich_text_ll.setVisibility(View.GONE);
	        	
	        	// A voice message not fully downloaded but with a url shows a broken icon; once at
	        	// 100, its length and play state are shown.
	        	if (msg.downloadProgress != 100 && !msg.url.equalsIgnoreCase("")){
					holder.showPic.setVisibility(View.VISIBLE);
					if (getItemViewType(position) == MESSAGE_BOX_RIGHT){
		        		holder.showPic.setImageResource(R.drawable.msg_voice_msg_out_break);
		        	}else{
		        		holder.showPic.setImageResource(R.drawable.msg_voice_msg_in_break);
		        	}
				}else{
					holder.audioLen.setVisibility(View.VISIBLE);
					holder.audioLen.setText(String.format(context.getString(R.string.audio_len), msg.audioLen));
					holder.showPic.setVisibility(View.VISIBLE);
					if (getItemViewType(position) == MESSAGE_BOX_RIGHT){
						holder.msgState.setVisibility(View.GONE);
					}
					// audioState 0 (unplayed) and 2 (played) show the still frame; 1 (playing)
					// loads the looping animation drawable and restarts it. The holder keeps the
					// animation so a recycled view can stop it.
					if (msg.audioState == 0){
						if (holder.anim != null){
							holder.anim.stop();
							holder.anim = null;
						}
						
						if (type == MESSAGE_BOX_LEFT){
							holder.showPic.setImageResource(R.drawable.msg_audio_play_frame3);
						}else{
							holder.showPic.setImageResource(R.drawable.msg_audio_play_me_frame3);
						}
					}
					if (msg.audioState == 1){
						if (type == MESSAGE_BOX_LEFT){
							holder.showPic.setImageResource(R.anim.msg_audio_playing_anim);
						}else{
							holder.showPic.setImageResource(R.anim.msg_audio_playing_me_anim);
						}
						holder.anim = (AnimationDrawable) holder.showPic.getDrawable();
						//play the animation
						holder.anim.setOneShot(false);
						holder.anim.stop();
						holder.anim.start();
						
					}
					if (msg.audioState == 2){
						if (holder.anim != null){
							holder.anim.stop();
							holder.anim = null;
						}
						if (type == MESSAGE_BOX_LEFT){
							holder.showPic.setImageResource(R.drawable.msg_audio_play_frame3);
						}else{
							holder.showPic.setImageResource(R.drawable.msg_audio_play_me_frame3);
						}
					}
				}
			}else if (msg.mType == 2){
				holder.msgContent.setVisibility(View.GONE);
	        	holder.showPic.setVisibility(View.GONE);
	        	holder.showRoundPic.setVisibility(View.VISIBLE);
	        	holder.message_content_rl.setVisibility(View.VISIBLE);
	        	holder.message_rich_text_ll.setVisibility(View.GONE);
	        	
	        	if (getItemViewType(position) == MESSAGE_BOX_RIGHT){
	        		holder.msgState.setVisibility(View.GONE);
				}
	        	// A preview not fully downloaded but with a url shows the broken thumbnail. Once
	        	// downloaded it shows prvBitmap, or a default image until the loader or download
	        	// thread sets it.
	        	if (msg.downloadProgress != 100 && !msg.mPicPrivewUrl.equalsIgnoreCase("")){
	        		holder.showRoundPic.setImageResource(R.drawable.msg_thumb_break);
				}else{
					if (msg.prvBitmap == null){
						holder.showRoundPic.setImageResource(R.drawable.image_default);
					}else{
						holder.showRoundPic.setImageBitmap(msg.prvBitmap);
					}
				}
	        }else if (msg.mType == 1){
	        	holder.showPic.setVisibility(View.GONE);
	        	holder.showRoundPic.setVisibility(View.GONE);
	        	holder.msgContent.setVisibility(View.VISIBLE);
	        	holder.message_content_rl.setVisibility(View.VISIBLE);
	        	holder.message_rich_text_ll.setVisibility(View.GONE);
	        	
	        	holder.msgContent.setText(getMessageContent(msg.mContent));
				
				if (getItemViewType(position) == MESSAGE_BOX_RIGHT){
					holder.msgState.setVisibility(View.GONE);					
				}
			}else if(msg.mType == 32){
				// Rich-text messages hide the normal bubble and parse their JSON content into a
				// PubAccountRichTextInfo for showPubAccRichText.
				holder.message_content_rl.setVisibility(View.GONE);
				holder.message_rich_text_ll.setVisibility(View.VISIBLE);
				
				Gson gson = new Gson();
				Type jsonType = new TypeToken<PubAccountRichTextInfo>() {}.getType();
				PubAccountRichTextInfo richTextInfo = gson.fromJson(msg.mContent, jsonType);
				showPubAccRichText(v, holder.message_rich_text_ll, mInflater, richTextInfo, msg.mRecvTime);
			}else if (msg.mType == 8){
				holder.showPic.setVisibility(View.VISIBLE);
	        	holder.showRoundPic.setVisibility(View.GONE);
	        	holder.msgContent.setVisibility(View.VISIBLE);
	        	holder.message_content_rl.setVisibility(View.VISIBLE);
	        	holder.message_rich_text_ll.setVisibility(View.GONE);
				
				String s;
				// Sent flowers list the child names of preset-parent receivers, joined by "、" and
				// without repeats. A trailing separator left when the last receiver added nothing
				// is cut, so "A、B、" becomes "A、B".
				if (getItemViewType(position) == MESSAGE_BOX_RIGHT){
	        		String name = "";
					long[] receivers = mMessageManager.getCurTopic().getContactIds();
						for(int i = 0; i < receivers.length; i++){
							Contact c = MSContact.getContact().getAContact(receivers[i]);
							if(c instanceof Parent && c.isPreset()){
								Parent p = (Parent)c;
								String contactname = p.getChildName();
								if(!name.contains(contactname)){
									if(i == (receivers.length - 1)){
										name += contactname;
									}else{
										name += contactname + "、";
									}
								}
							}
						}
						
						if(name.length() > 0 && (name.lastIndexOf("、") == name.length() -1 ) ){
							//去除最后一个、
							name = name.substring(0, name.length() -1);
						}
					s = String.format(context.getString(R.string.send_flower), name);
				}else{
					// Received flowers name the contact of the topic's first contact id and the
					// user's own child.
					long[] receivers = mMessageManager.getCurTopic().getContactIds();
					String sender = MSContact.getContact().getAContact(receivers[0]).getContactName();
					String childname = UserManager.getInstance().getUserInfo().getChildName();
					s = sender + String.format(context.getString(R.string.get_flower), childname);
				}
				
				holder.msgContent.setText(s);
				holder.showPic.setImageResource(R.drawable.msg_icon_flower);
				if (getItemViewType(position) == MESSAGE_BOX_RIGHT){
					holder.msgState.setVisibility(View.GONE);
				}
			}
			
	        
	        
			// Own messages never show the quick-reply button. The state icon starts hidden and
			// appears only for failure or, outside one-to-one topics, delivery; the first
			// receiver's state stands for the whole message.
			if (getItemViewType(position) == MESSAGE_BOX_RIGHT){
				//如果是发送的短信，不能再回复，所以不显示回复按钮
				holder.quickReplyMessagebtn.setVisibility(View.GONE);
				holder.msgState.setVisibility(View.GONE);
				// In one-to-one topics only state 2 shows an icon, the failure mark whose click
				// offers a resend.
				if(mMessageManager.getCurTopic().mReceiverType == 100){
					if (msg.mReceivers.get(0).msgState == 0){
						holder.msgState.setImageResource(R.drawable.msg_state_sending);
						holder.msgState.setVisibility(View.GONE);
					}else if (msg.mReceivers.get(0).msgState == 2){
						holder.msgState.setImageResource(R.drawable.msg_send_fail);
						holder.msgState.setVisibility(View.VISIBLE);
						holder.msgState.setOnClickListener(new MsgReSendBtnListener(msg));
					}else if(msg.mReceivers.get(0).msgState == 1
							|| msg.mReceivers.get(0).msgState == 3){
						holder.msgState.setVisibility(View.GONE);
					}else if (msg.mReceivers.get(0).msgState == 4){
						holder.msgState.setVisibility(View.GONE);
					}
				}else{
					if (msg.mReceivers.get(0).msgState == 0){
						holder.msgState.setImageResource(R.drawable.msg_state_sending);
						holder.msgState.setVisibility(View.GONE);
					}else if (msg.mReceivers.get(0).msgState == 2){
						holder.msgState.setImageResource(R.drawable.msg_send_fail);
						holder.msgState.setVisibility(View.VISIBLE);
						holder.msgState.setOnClickListener(new MsgReSendBtnListener(msg));
					}
					// In other topics states 1, 3, 4 and 5 show the success mark, which opens the
					// per-receiver state screen for this message.
					if (msg.mReceivers.get(0).msgState == 1
							|| msg.mReceivers.get(0).msgState == 3
							|| msg.mReceivers.get(0).msgState == 4
							|| msg.mReceivers.get(0).msgState == 5){
						holder.msgState.setImageResource(R.drawable.msg_send_success);
						holder.msgState.setVisibility(View.VISIBLE);
						holder.msgState.setOnClickListener(new MsgStateBtnListener(msg));
					}
				}
	        }else if(getItemViewType(position) == MESSAGE_BOX_LEFT){
	        	if(msg.mReply == 1){
	        		holder.replied_iv.setVisibility(View.VISIBLE);
	        		if(quick_message_list_items[0].equals(msg.replyContent)){
	        			holder.replied_iv.setImageResource(R.drawable.reply_type_1);
	        		}else if(quick_message_list_items[1].equals(msg.replyContent)){
	        			holder.replied_iv.setImageResource(R.drawable.reply_type_2);
	        		}else if(quick_message_list_items[2].equals(msg.replyContent)){
	        			holder.replied_iv.setImageResource(R.drawable.reply_type_3);
	        		}else{
	        			holder.replied_iv.setVisibility(View.GONE);
	        		}
	        	}else{
	        		holder.replied_iv.setVisibility(View.GONE);
	        	}
	        }
	        
	        
			// The bubble's click gets position plus one, and its handler then subtracts the header
			// count. With one header this gives back the adapter index.
			holder.contentBox.setOnClickListener(new MassageListItemOnClickListener(position + 1));
			final View view = v;
			// A long press on the bubble sets isLongClickBox and fires the row's long click, so
			// the list opens the context menu for this row.
			holder.contentBox.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					AppLogger.i("dcc", "holder.contentBox long click");
					isLongClickBox = true;
					view.performLongClick();
					return true;
				}
			});
			return v;
		}
	}
	
	/**
	 * Failure icon listener; after confirmation it resends the same stored message with its
	 * original id.
	 */
	class MsgReSendBtnListener implements OnClickListener{
		private MSMessage msg;
		
		public MsgReSendBtnListener(MSMessage msg){
			this.msg = msg;
		}

		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(v.getContext()).setMessage(R.string.resend_msg_question).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					reSend();
				}
			}).setNegativeButton(R.string.cancel, null).show();
		}
		
		/**
		 * Rebuilds the receiver ids as packMessageReciverAndSend does but without the flower
		 * filtering. Every receiver record is put back to sending, and the package is rebuilt from
		 * the stored content and file; success starts a new 50-second status check.
		 */
		public void reSend(){	
			long[] recivers = null;
			long[] msgIds = new long[1];
			
			if(!checkContactNumValid()){
				return;
			}
			
			if (mMessageManager.getCurTopic().mReceiverType == 0 ||
					mMessageManager.getCurTopic().mReceiverType == 1){
					GroupTopic t = (GroupTopic)mMessageManager.getCurTopic();
					recivers = new long[1];
					recivers[0] = t.mReceiverId;
				} else if (mMessageManager.getCurTopic().mReceiverType == 200){					
					MulContactTopic t = (MulContactTopic)mMessageManager.getCurTopic();
					recivers = t.receivers;
				} else if (mMessageManager.getCurTopic().mReceiverType == 100){			
					Topic t = mMessageManager.getCurTopic();
					recivers = new long[1];
					recivers[0] = t.mReceiverId;
				}
				
				for(Iterator<MSMessageRecevier> iterator = msg.mReceivers.iterator(); iterator.hasNext();){
					MSMessageRecevier r = iterator.next();
					r.msgState = 0;
				}
				msgIds[0] = msg.msgId;
				

				
				refresh(false);

				SendMessageProtocol pro = new SendMessageProtocol();
				pro.command = MSG_REQ_SEND_MSG;
				
				if (mMessageManager.getCurTopic().mReceiverType == 0){
					pro.receiverType = 1;
				}else if (mMessageManager.getCurTopic().mReceiverType == 1){
					pro.receiverType = 2;
				}else{
					pro.receiverType = 0;
				}
			
				pro.receiverIDs = recivers;
				pro.clientMessageID = msgIds[0];
				
				pro.contentType = (byte)msg.mType;
				if (msg.mType == 1 ||
						msg.mType == 8){
						if(msg.sendType != -1){
							pro.msgtype = 1;
						}else{
							pro.msgtype = 2;
						}
						pro.content = msg.mContent.getBytes();

				}else if (msg.mType == 2 ||
						msg.mType == 4){
					byte[] data = null;
					try{
						File f = new File(msg.mContent + "_");
						FileInputStream in = new FileInputStream(f);
						data = new byte[in.available()];
						in.read(data);
						in.close();
					}catch (Exception e){
						e.printStackTrace();
					}
					
					pro.content = data;
					pro.suffix = msg.mContent.substring(
												msg.mContent.lastIndexOf(".") + 1);
					if (msg.mType == 4){
						pro.length = msg.audioLen;
					}
					pro.msgtype = 2;
				}
				
				boolean success = engine.sendPack(new MSPackage(MSPackage.TYPE_CHAT_MSG, msg.msgId, pro.clientPack()));
				if(success){
					mHandler.postDelayed(new CheckMsgStatus(msg.msgId), MSG_SUCCESS_WAITING_TIME);
				}else{
					for(MSMessageRecevier r : msg.mReceivers){
						if (r.msgState == 0){
							r.msgState = 2;
						}
					}
				}
			}
		}
	
	/**
	 * Success icon listener: remembers the message in the manager and opens the message state
	 * screen.
	 */
	class MsgStateBtnListener implements OnClickListener{
		private MSMessage msg;
		
		public MsgStateBtnListener(MSMessage msg){
			this.msg = msg;
		}

		@Override
		public void onClick(View v) {
			AppLogger.i("peng", "msg.mOriginateMessageID=" + msg.mOriginateMessageID);
			mMessageManager.setCurSelMsg(msg);
			engine.setState(MS_STATE_MSG_STATE);
		}
	}
	
	/**
	 * Dialog listener for the send-picture confirmation; it passes its stored path to
	 * getPicAndSend.
	 */
	class SendPicListener implements DialogInterface.OnClickListener{
		String path;
		
		public SendPicListener(String path){
			this.path = path;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			getPicAndSend(path);
		}
	}
	
	/**
	 * Item click handler for list rows. Row 0 is skipped and the header count is subtracted. A
	 * downloaded picture opens in the viewer, or is fetched first when the file is gone; an
	 * undownloaded one retries its preview. Voice messages toggle playback or retry their
	 * download.
	 */
	class MassageListOnClickListener implements OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			if(pos>0){
				int adjustPos = pos - messageList.getHeaderViewsCount();
				final MSMessage msg = mMessageManager.getCurTopic().mMsgs.get(adjustPos);
				if (curPlayMsgId != msg.msgId){
					stopPlaying();
				}
				if (msg.mType == 2){
					if (msg.downloadProgress == 100){
						msg.mPicAddr = Util.changeFileName(msg.mPicAddr);
						AppLogger.i("image click mPicAddr:" + msg.mPicAddr);
						showPicPath = msg.mPicAddr;
						File file = new File(msg.mPicAddr);
						
						if (file.exists()){
							//找到文件
							showBitmap = ImageTool.load(msg.mPicAddr,
								Math.min(screenWidth, screenHight));
							if (showBitmap != null){
								showPic.setImageBitmap(showBitmap);
								showPic.setVisibility(View.VISIBLE);
								topbar.getLeftBtn().setOnClickListener(new OnClickListener(){
									@Override
									public void onClick(View view) {
										cancelShowPic();
									}
								});
							}
						}else{
							if(!msg.mPicUrl.equalsIgnoreCase("")){
								AppLogger.i("image click mPicUrl:" + msg.mPicUrl);
								msg.mPicAddr = Util.buildPicAddress(msg.mPicUrl);
								showInProgress(R.string.wait, true, true);
								new DownloadThread(msg.mPicAddr, msg.mPicUrl, handler).start();
							}else{
								Toast.makeText(engine.getCurActivity(), getString(R.string.sdcard_cannot_find_media_file_tip), Toast.LENGTH_SHORT).show();
							}
						}
					}else{
						DownloadMediaThread thread = 
						new DownloadMediaThread(msg.mPicPrivewAddr, msg.mPicPrivewUrl, msg.mType, msg.msgId);
						thread.start();
						Toast.makeText(engine
								.getCurActivity(), "重新下载，请稍后...",Toast.LENGTH_SHORT)
								.show();
					}
				}else if (msg.mType == 4){
					if (msg.downloadProgress == 100 && msg.mContent != null){
						AppLogger.i("LXC", "click");
						if (curPlayMsgId == msg.msgId){
							stopPlaying();
						}else{
							stopPlaying();
							startPlaying(msg.msgId, msg.mContent);
						}
					}else{
						DownloadMediaThread thread = 
								new DownloadMediaThread(msg.mContent, msg.url, msg.mType, msg.msgId);
						thread.start();
						Toast.makeText(engine
								.getCurActivity(), "重新下载，请稍后...",Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
			
		}
	}
	
	/**
	 * Same picture and voice actions as MassageListOnClickListener, bound to each bubble with a
	 * position shifted by one.
	 */
	class MassageListItemOnClickListener implements OnClickListener{
		int pos ;
		public MassageListItemOnClickListener(int pos){
			this.pos = pos;
		}
		@Override
		public void onClick(View v) {
			if(pos > 0){
				int adjustPos = pos - messageList.getHeaderViewsCount();
				final MSMessage msg = mMessageManager.getCurTopic().mMsgs.get(adjustPos);
				if (curPlayMsgId != msg.msgId){
					stopPlaying();
				}
				// A picture at progress 100 opens from disk when its full file exists. Otherwise a
				// non-empty full url is downloaded by DownloadThread behind a progress dialog, and
				// handler shows the result.
				if (msg.mType == 2){
					if (msg.downloadProgress == 100){
						msg.mPicAddr = Util.changeFileName(msg.mPicAddr);
						AppLogger.i("image click mPicAddr:" + msg.mPicAddr);
						showPicPath = msg.mPicAddr;
						File file = new File(msg.mPicAddr);
						if (file.exists()){
							//找到文件
							showBitmap = ImageTool.load(msg.mPicAddr,
								Math.min(screenWidth, screenHight));
							if (showBitmap != null){
								showPic.setImageBitmap(showBitmap);
								showPic.setVisibility(View.VISIBLE);
								topbar.getLeftBtn().setOnClickListener(new OnClickListener(){
									@Override
									public void onClick(View view) {
										cancelShowPic();
									}
								});
							}
						}else{
							if(!msg.mPicUrl.equalsIgnoreCase("")){
								AppLogger.i("image click mPicUrl:" + msg.mPicUrl);
								msg.mPicAddr = Util.buildPicAddress(msg.mPicUrl);
								showInProgress(R.string.wait, true, true);
								new DownloadThread(msg.mPicAddr, msg.mPicUrl, handler).start();
							}else{
								Toast.makeText(engine.getCurActivity(), getString(R.string.sdcard_cannot_find_media_file_tip), Toast.LENGTH_SHORT).show();
							}
						}
					}else{
						DownloadMediaThread thread = 
						new DownloadMediaThread(msg.mPicPrivewAddr, msg.mPicPrivewUrl, msg.mType, msg.msgId);
						thread.start();
						Toast.makeText(engine
								.getCurActivity(), "重新下载，请稍后...",Toast.LENGTH_SHORT)
								.show();
					}
				}else if (msg.mType == 4){
					// Clicking the voice message that is playing stops it; any other downloaded
					// one stops the current player and starts. Below 100, the download is retried.
					if (msg.downloadProgress == 100 && msg.mContent != null){
						AppLogger.i("LXC", "click");
						if (curPlayMsgId == msg.msgId){
							stopPlaying();
						}else{
							stopPlaying();
							startPlaying(msg.msgId, msg.mContent);
						}
					}else{
						DownloadMediaThread thread = 
								new DownloadMediaThread(msg.mContent, msg.url, msg.mType, msg.msgId);
						thread.start();
						Toast.makeText(engine
								.getCurActivity(), "重新下载，请稍后...",Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
		}
		
	}
	
	/**
	 * Fetches a full-size picture to a local file. On HTTP 200 it tells the given handler the
	 * saved path with message 0; on any other status or error it sends nothing.
	 */
	public class DownloadThread extends Thread {
		private String uri;
		private String fileName;
		private Handler handler;

		public DownloadThread(String filename, String uri, Handler handler) {
			this.uri = uri;
			this.fileName = filename;
			this.handler = handler;
		}

		@Override
		public void run() {
			FileOutputStream fos = null;
			InputStream is = null;
			try {
				HttpGet httpRequest = new HttpGet(uri);
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse httpResponse = httpclient.execute(httpRequest);
				
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity httpEntity = httpResponse.getEntity();
					is = httpEntity.getContent();
					AppLogger.i("LU", "is.len="+is.available());
					File file = new File(fileName);
					file.createNewFile();
					fos = new FileOutputStream(file);
					// The stream returned by ImageTool.addKey replaces the plain file stream, so
					// every later write goes through it.
					fos = (FileOutputStream)ImageTool.addKey(fos); 
					byte buf[] = new byte[8192];
					do {
						int numread = is.read(buf);
						if (numread <= 0) {
							break;
						} else {
							fos.write(buf, 0, numread);
						}
					} while (true);
					fos.flush();
					fos.close();
					is.close();
					
					Message msg = new Message();
					msg.what = 0;
					Bundle data = new Bundle();
					data.putString("addr", fileName);
					msg.setData(data);
					handler.sendMessage(msg);
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally{
				try{
					if (fos != null){
						fos.close();
					}
					if(is != null){
						is.close();
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void onDetach() {
		AppLogger.i("dcc", "MessageList onDetach");
		if(quickReplyDialog != null && quickReplyDialog.isShowing()){
			quickReplyDialog.dismiss();
		}
		super.onDetach();
	}
	
	/**
	 * Speakerphone uses normal mode. Earpiece playback turns the speaker off and selects
	 * in-communication mode on API 11 and later, in-call mode below.
	 */
	public void setSpeakerphone(boolean open){
		AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE); 
		if (open) { 
			audioManager.setSpeakerphoneOn(true);
			audioManager.setMode(AudioManager.MODE_NORMAL); 
		} else {
			audioManager.setSpeakerphoneOn(false);
			if (Build.VERSION.SDK_INT >= 11){
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}else{
				audioManager.setMode(AudioManager.MODE_IN_CALL);
			}
		}
	}
	
	/**
	 * Reads the stored preference, not the AudioManager's current state.
	 */
	public boolean isSpeakPhoneMode(){
		return UserManager.getInstance().getUserInfo().isSpeakerphoneOn();
	}
	
	/**
	 * Saves the preference on UserInfo and shows the earpiece icon only when it is off. Audio
	 * routing itself changes at the next playback.
	 */
	public void setUserSpeakerMode(boolean open){
		if(open){
			UserManager.getInstance().getUserInfo().setSpeakerOn(true);
			if(speaker_mode_iv != null){
				speaker_mode_iv.setVisibility(View.GONE);
			}
		} else {
			UserManager.getInstance().getUserInfo().setSpeakerOn(false);
			if(speaker_mode_iv != null){
				speaker_mode_iv.setVisibility(View.VISIBLE);
			}
		}
		
	}

	
	/**
	 * The save popup is built once and reused; later calls only show it again if it is not already
	 * showing.
	 */
	public void showImageSavePopupWindow(){
		if(savePopupWindow != null){
			if(!savePopupWindow.isShowing()){
				savePopupWindow.showAtLocation(engine.getCurActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
			}
		}else{
			savePopupLayout = LayoutInflater.from(engine.getCurActivity()).inflate(R.layout.save_image_pop_window, null);
			
			Button save_btn = (Button) savePopupLayout.findViewById(R.id.save_btn);
			save_btn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					saveImage();
					savePopupWindow.dismiss();
				}
			});
			
			Button cancleBtn = (Button) savePopupLayout.findViewById(R.id.cancel_btn);
			cancleBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					savePopupWindow.dismiss();
					
				}
			});
			
			savePopupWindow = new PopupWindow(engine.getCurActivity());
			savePopupWindow.setFocusable(true);
			savePopupWindow.setBackgroundDrawable(new BitmapDrawable());
			savePopupWindow.setContentView(savePopupLayout);
			savePopupWindow.setWidth(LayoutParams.MATCH_PARENT);
			savePopupWindow.setHeight(LayoutParams.WRAP_CONTENT);		
			savePopupWindow.setAnimationStyle(R.style.popuStyle);
			savePopupWindow.showAtLocation(engine.getCurActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);			
		}
	}
	
	
	
	
	/**
	 * Saves the viewer's bitmap as a jpg in dcim/Camera on external storage. It needs mounted
	 * storage and at least 5242880 bytes (5 MiB) free, and refuses to overwrite an existing file.
	 * After saving, the media scanner is told about the file so gallery apps list it.
	 */
	private void saveImage() {
		String folder = Environment.getExternalStorageDirectory()
				+ "/dcim/Camera/";

		if (!android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			Toast.makeText(engine.getCurActivity(),getString(R.string.tip_sdcard_cannot_use), Toast.LENGTH_SHORT).show();
			return;
		}
		File dirFile = new File(folder);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		if (ImageUtils.getUsableSpace(new File(folder))< 5242880L) {
			Toast.makeText(engine.getCurActivity(), R.string.tip_sdcard_nomore_space_for_save_image, Toast.LENGTH_SHORT).show();
			return;
		}
		
		BitmapDrawable bitampDrawable = (BitmapDrawable) showPic.getDrawable();
		// The name keeps only what is before the first dot plus ".jpg": 12_34.webp becomes
		// 12_34.jpg and a.b.webp becomes a.jpg.
		String fileName = Util.formatName(showPicPath);
		if (fileName.indexOf(".") >= 0) {
			fileName = fileName.substring(0, fileName.indexOf(".")) + ".jpg";
		}
		if (bitampDrawable != null && bitampDrawable.getBitmap() != null) {
			String filePath = folder + fileName;
			File f = new File(filePath);
			if (f.exists()) {
				Toast.makeText(engine.getCurActivity(), R.string.tip_file_exist, Toast.LENGTH_SHORT).show();
			} else {
				// 保存图片
				ImageTool.save(bitampDrawable.getBitmap(), filePath, 90);
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri = Uri.fromFile(new File(filePath));
				intent.setData(uri);
				engine.getCurActivity().sendBroadcast(intent);
				
				Toast.makeText(engine.getCurActivity(), getString(R.string.tip_save_image_path,folder),Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Only "news" messages are drawn. Templates 1 and 2 are single articles, 3 is a single image,
	 * 4 and 5 are article lists and 6 is a list with a large first item; other template numbers
	 * leave the container as it was.
	 */
	private void showPubAccRichText(View v, ViewGroup container,
			final LayoutInflater inflater, PubAccountRichTextInfo info, Date receiveTime) {
		if (info == null || !"news".equals(info.msgType)) {
			return;
		}
		
		if (info.template == 1) {
			fillSingleTemplate(v, container, inflater, info, receiveTime);
		} else if (info.template == 2) {
			fillSingleTemplate(v, container, inflater, info, receiveTime);
		} else if (info.template == 3) {
			fillSingleImageTemplate(v, container, inflater, info, receiveTime);
		} else if (info.template == 4) {
			fillMultiLineTemplate(v, container, inflater, info, receiveTime);
		} else if (info.template == 5) {
			fillMultiLineTemplate(v, container, inflater, info, receiveTime);
		} else if (info.template == 6) {
			fillHeadMultiLineTemplate(v, container, inflater, info, receiveTime);
		}
	}
	
	/**
	 * 填充单图文模板
	 * @param container
	 * @param inflater
	 * @param info
	 */
	private void fillSingleTemplate(View v, ViewGroup container,
			LayoutInflater inflater, PubAccountRichTextInfo info, Date receiveTime) {
		container.removeAllViews();
		if (info == null) {
			return;
		}
		View view = null;
		if (info.template == 1) {
			view = inflater.inflate(R.layout.message_pubacc_rich_text_single_item_t1, null);
		} else if (info.template == 2) {
			view = inflater.inflate(R.layout.message_pubacc_rich_text_single_item_t2, null);
		}

		
		PubAccountRichTextItem infoItem = info.articles.get(0);
		TextView title_tv = (TextView) view.findViewById(R.id.title_tv);
		title_tv.setText(infoItem.title);
		
		TextView time_tv = (TextView) view.findViewById(R.id.time_tv);
		time_tv.setText(DateUtils.formatDate(receiveTime));
		
		TextView content_tv = (TextView) view.findViewById(R.id.content_tv);
		content_tv.setText(infoItem.description);
		
		ImageView image_thumb_iv = (ImageView) view.findViewById(R.id.image_thumb_iv);
		ImageFetcherLabour fetcher = new ImageFetcherLabour(context);
		fetcher.loadImage(infoItem.picUrl, image_thumb_iv, R.drawable.image_default_2x);
		
		view.setOnClickListener(new pubAccountClickListener(infoItem.url));
		view.setOnLongClickListener(new pubAccountLongClickListener(v));
		
		container.addView(view);
	}
	
	/**
	 * 填充单图片模板
	 * @param container
	 * @param inflater
	 * @param info
	 */
	private void fillSingleImageTemplate(View v, ViewGroup container,
			LayoutInflater inflater, PubAccountRichTextInfo info, Date receiveTime) {
		container.removeAllViews();
		if (info == null) {
			return;
		}
		
		View view = inflater.inflate(R.layout.message_pubacc_rich_text_single_image_t1, null);

		
		PubAccountRichTextItem infoItem = info.articles.get(0);
		
		ImageView image_thumb_iv = (ImageView) view.findViewById(R.id.image_thumb_iv);
		ImageFetcherLabour fetcher = new ImageFetcherLabour(context);
		fetcher.loadImage(infoItem.picUrl, image_thumb_iv, R.drawable.image_default_2x);
		
		view.setOnClickListener(new pubAccountClickListener(infoItem.url));
		view.setOnLongClickListener(new pubAccountLongClickListener(v));
		
		container.addView(view);
	}
	
	/**
	 * 填充多行图文模板
	 * @param container
	 * @param inflater
	 * @param info
	 */
	private void fillMultiLineTemplate(View v, ViewGroup container,
			LayoutInflater inflater, PubAccountRichTextInfo info, Date receiveTime) {
		container.removeAllViews();
		
		for (int i=0; i<info.articleCount; i++) {
			View view = null;
			if (info.template == 4) {
				view = inflater.inflate(R.layout.message_pubacc_rich_text_item_t2, null);
			} else if (info.template == 5) {
				view = inflater.inflate(R.layout.message_pubacc_rich_text_item_t3, null);
			}
			
			PubAccountRichTextItem infoItem = info.articles.get(i);
			
			TextView title_tv = (TextView) view.findViewById(R.id.title_tv);
			title_tv.setText(infoItem.title);
			TextView content_tv = (TextView) view.findViewById(R.id.content_tv);
			content_tv.setText(infoItem.description);
			ImageView image_thumb_iv = (ImageView) view.findViewById(R.id.image_thumb_iv);
			
			ImageFetcherLabour fetcher = new ImageFetcherLabour(context);
			fetcher.loadImage(infoItem.picUrl, image_thumb_iv, thumbDimen, thumbDimen, R.drawable.image_default);
			
			if (i == info.articleCount - 1) {
				view.setBackgroundResource(R.drawable.preference_last_item);
			} else if (i == 0) {
				view.setBackgroundResource(R.drawable.preference_first_item);
			}
			
			view.setOnClickListener(new pubAccountClickListener(infoItem.url) );
			view.setOnLongClickListener(new pubAccountLongClickListener(v));
			
			container.addView(view);
		}   
	}
	
	/**
	 * 填充首部大图多行图文模板
	 * @param container
	 * @param inflater
	 * @param info
	 */
	private void fillHeadMultiLineTemplate(View v, ViewGroup container,
			LayoutInflater inflater, PubAccountRichTextInfo info, Date receiveTime) {
		container.removeAllViews();
		
		for (int i=0; i<info.articleCount; i++) {
			boolean isFirstItem = (i == 0);
			
			View view;
			if (isFirstItem) {
				view = inflater.inflate(R.layout.message_pubacc_rich_text_first_item, null);
			} else {
				view = inflater.inflate(R.layout.message_pubacc_rich_text_item, null);
			}
			
			
			PubAccountRichTextItem infoItem = info.articles.get(i);
			
			TextView title_tv = (TextView) view.findViewById(R.id.title_tv);
			title_tv.setText(infoItem.title);
			TextView content_tv = (TextView) view.findViewById(R.id.content_tv);
			content_tv.setText(infoItem.description);
			ImageView image_thumb_iv = (ImageView) view.findViewById(R.id.image_thumb_iv);
			
			ImageFetcherLabour fetcher = new ImageFetcherLabour(context);
			if (isFirstItem) {
				fetcher.loadImage(infoItem.picUrl, image_thumb_iv, R.drawable.image_default_2x);
			} else {
				fetcher.loadImage(infoItem.picUrl, image_thumb_iv, thumbDimen, thumbDimen, R.drawable.image_default);
			}

			if (i == info.articleCount - 1) {
				view.setBackgroundResource(R.drawable.preference_last_item);
			}
			
			view.setOnClickListener(new pubAccountClickListener(infoItem.url) );
			view.setOnLongClickListener(new pubAccountLongClickListener(v));
			
			container.addView(view);
		}   
	}
	
	/**
	 * Opens the article url in the web detail screen, titled with the alias of the current topic's
	 * receiver and with parameter encryption off.
	 */
	private class pubAccountClickListener implements OnClickListener {

		private String url;
		public pubAccountClickListener(String url) {
			this.url = url;
		}
		
		@Override
		public void onClick(View view) {
			AppLogger.i("dcc", "pubAccountClickListener url="+url);
			WebContentParam param = new WebContentParam();
			Contact c = MSContact.getContact().getAContact(mMessageManager.getCurTopic().mReceiverId);
			param.pageTitle = c.getAlias();
			param.url = this.url;
			param.encryptParam = false;
			engine.setWebContentParam(param);
			engine.setState(MS_STATE_WEB_DETAIL);
		}
		
	}
	
	/**
	 * Long press on a rich-text item sets isLongClickBox and fires the whole row's long click, so
	 * the message context menu opens as for a normal bubble.
	 */
	private class pubAccountLongClickListener implements OnLongClickListener {

		private View convertView;
		
		public pubAccountLongClickListener(View v) {
			this.convertView = v;
		}
		
		@Override
		public boolean onLongClick(View v) {
			isLongClickBox = true;
			convertView.performLongClick();
			return true;
		}
		
	}
	/**
	 * Counts who would receive a message: group members for types 0 and 1, listed ids with a
	 * contact record for type 200, and one for every other type. Zero shows a toast and returns
	 * false, which stops text, flower, picture, voice and resend sends.
	 */
	private boolean checkContactNumValid(){
		boolean ret = true;
		int contactNum = 0;
		if(mMessageManager.getCurTopic().mReceiverType == 0 ||
				mMessageManager.getCurTopic().mReceiverType == 1){
			GroupTopic t = (GroupTopic)mMessageManager.getCurTopic();
			contactNum = mContact.getGroup(t.mReceiverId, (byte) t.mReceiverType).mGroupMembers.size();
		}else if(mMessageManager.getCurTopic().mReceiverType == 200){
			MulContactTopic t = (MulContactTopic)mMessageManager.getCurTopic();
			if(t.receivers != null && t.receivers.length > 0){
				for(long receiverId : t.receivers){
					Contact c = mContact.getAContact(receiverId);
					if(c != null){
						contactNum++;
					}
				}
			}else{
				contactNum = 0;
			}
		}else{
			contactNum = 1;
		}
		
		if(contactNum <= 0){
			Toast.makeText(context, "对话没有接收者， 您不能发送消息。", Toast.LENGTH_SHORT).show();
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Removes every pending status check from mHandler so none fires later. The list entries are
	 * kept, and any error while iterating is only logged.
	 */
	public void clearChkMsgRunnableCallback(){
		try{
			AppLogger.i("dcc", "chkMsgStatusList.size()="+chkMsgStatusList.size());
			for(CheckMsgStatus run : chkMsgStatusList){
				mHandler.removeCallbacks(run);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
}
