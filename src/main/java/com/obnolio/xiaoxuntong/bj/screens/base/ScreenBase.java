/*
 * Shared base for the app's Fragment screens. Each instance registers itself with the Engine
 * singleton as the current screen, and subclasses supply refresh, handleMessage and
 * onActivityResult. It holds list adapters and view-holder types that render topics and contacts,
 * looking contacts up in MSContact and drawing avatars through setAvartar. Static state is shared
 * by every screen: one progress dialog, one update dialog, and a verification-code countdown with
 * its button. Favorite operations write rows to the SQLCipher database from MSsqlite, mirror them
 * in FavoriteManager and Favorite objects, then send a UserFavoriteProtocol packet through the
 * engine, while kick-out handling links onAttach, a per-user preference flag and the re-login
 * path.
 */
package com.obnolio.xiaoxuntong.bj.screens.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.ClientUpgradeCheckProtocol;
import com.obnolio.microschool.protocol.ContactQuickGroupCreateProtocol;
import com.obnolio.microschool.protocol.UserFavoriteProtocol;
import com.obnolio.xiaoxuntong.bj.Engine;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.Contact;
import com.obnolio.xiaoxuntong.bj.contact.Group;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.contact.OfficialAccount;
import com.obnolio.xiaoxuntong.bj.contact.Parent;
import com.obnolio.xiaoxuntong.bj.contact.UserInfo;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.def.STATE_DEF;
import com.obnolio.xiaoxuntong.bj.message.Favorite;
import com.obnolio.xiaoxuntong.bj.message.FavoriteManager;
import com.obnolio.xiaoxuntong.bj.message.FavoriteMessage;
import com.obnolio.xiaoxuntong.bj.message.MSMessage;
import com.obnolio.xiaoxuntong.bj.message.Topic;
import com.obnolio.xiaoxuntong.bj.screens.SelContactScreen;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.service.MediaDownloadThread;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.JsonUtil;
import com.obnolio.xiaoxuntong.bj.util.StringUtils;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.util.imagecache.ImageFetcherLabour;
import com.obnolio.xiaoxuntong.bj.widget.RoundCornerImageView;
import com.obnolio.xiaoxuntong.bj.widget.UpdateAppVersionDialog;

import java.io.File;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;

@SuppressLint("HandlerLeak")
public abstract class ScreenBase extends Fragment implements STATE_DEF {

	public static final String TAG = ScreenBase.class.getCanonicalName();
	/**
	 * Set from Engine.getInstance() in the constructor and replaceable through setEngine; almost
	 * every helper below dereferences it, so it must be non-null before they run.
	 */
	protected Engine engine;
	/**
	 * Only stored and returned through setConnecting and getConnecting; nothing in this class
	 * reads it otherwise.
	 */
	private boolean connecting = false;
	private boolean isShowOnlineKickout = false;
	public void setConnecting(boolean isConnecting) {
		connecting = isConnecting;
	}
	public boolean getConnecting() {
		return connecting;
	}
	/**
	 * Caches a topic row's child views and is stored as the row view's tag, so a recycled row
	 * skips the findViewById calls. Both topic adapters use it; isCheck is filled only by
	 * ChatMsgListAdapter.
	 */
	public class TopicListHolder {
		public TopicListHolder() {
		}
		public ImageView img;
		public TextView unReadMsg;
		public TextView contactName;
		public TextView contactCount;
		public TextView contentPreview;
		public CheckBox isCheck;
		public TextView time;
		
		public LinearLayout topicTitleBar;
		public TextView topicTitle;
	}
	
	/**
	 * Renders a Vector of topics in reverse order, so the last element of the vector appears as
	 * the first row. Rows are grouped under a title whenever mTopicGroup changes between
	 * neighbouring rows.
	 */
	public class TopicListAdapter extends BaseAdapter {
		  public TopicListAdapter(Context context, Vector<Topic> topics){
		  	mInflater = LayoutInflater.from(context);
		  	this.topics = topics;
		  }
		  public int getCount() {
			   return topics.size();
		  }
		  public void setTopics(Vector<Topic> topics) {
		  	this.topics = topics;
		  }
		  /**
		   * Maps the row position back to a vector index from the end: with 5 topics, position 0
		   * returns index 4 and position 4 returns index 0.
		   */
		  public Object getItem(int position) {
			  int lastIndex = topics.size()-1;
		  	return topics.get(lastIndex - position);
		  }
		  public long getItemId(int position) {
		   	return position;
		  }
	
		  public View getView(int position, View convertView, ViewGroup parent) {
		  	TopicListHolder holder;
		   	// A new row is inflated and its views cached in a holder only when no recycled view is
		   	// offered; otherwise the holder comes back from the tag.
		   	if(convertView == null) {
		   		holder = new TopicListHolder();
		   		convertView = mInflater.inflate(R.layout.topic_list_item, null);
		   		holder.img = (ImageView)convertView.findViewById(R.id.topic_contact_avatar);
		   		holder.contactName = (TextView)convertView.findViewById(R.id.topic_contact_name);
		   		holder.contactCount = (TextView)convertView.findViewById(R.id.topic_contact_count);
		   		holder.contentPreview = (TextView)convertView.findViewById(R.id.topic_contact_preview);
		   		holder.time = (TextView)convertView.findViewById(R.id.topic_contact_time);
		   		holder.topicTitle = (TextView)convertView.findViewById(R.id.topic_title);
		   		holder.topicTitleBar = (LinearLayout)convertView.findViewById(R.id.topic_title_bar);
		   		holder.unReadMsg = (TextView)convertView.findViewById(R.id.topic_unread_msg);
		   		convertView.setTag(holder);
		   	}else {
		   		holder = (TopicListHolder)convertView.getTag();
		   	}
		   	((RoundCornerImageView)holder.img).setShowVipIcon(false);
		   	Topic curTopic = null;
		   	int lastIndex = topics.size()-1;
		   	
		   	curTopic = topics.get(lastIndex - position);
		   	// When the vector slot is null, the row is returned with whatever the recycled view
		   	// already showed.
		   	if(curTopic != null) {
			   	if(curTopic.mMsgs.size() > 0) {
			   		MSMessage latestMsg = curTopic.mMsgs.lastElement();
			   		// The preview depends on the newest message's type: 1 goes through
			   		// getMessageContent, 32 through the rich-text extractor, and 2, 4 and 8 show
			   		// fixed strings. Any other type sets no text, so a recycled row keeps its
			   		// earlier preview.
			   		if(latestMsg.mType == 1) {
			   			holder.contentPreview.setText(getMessageContent(latestMsg.mContent));
			    	} else if(latestMsg.mType == 32) {
			    		holder.contentPreview.setText(JsonUtil.getPubAccountRichTextContent(latestMsg.mContent));
			    	} else if(latestMsg.mType == 2) {
			    		holder.contentPreview.setText(R.string.picture);
			    	} else if(latestMsg.mType == 4) {
			    		holder.contentPreview.setText(R.string.audio);
			    	} else if(latestMsg.mType == 8) {
			    		holder.contentPreview.setText(R.string.flower);
			    	}
		   		} else {
		   			holder.contentPreview.setText("");
		   		}
		   		// Receiver type 100 is drawn as one contact, with an avatar and alias looked up by
		   		// mReceiverId; every other value is drawn as a group with a member count.
		   		if(curTopic.mReceiverType == 100) {
		   			Contact c = MSContact.getContact().getAContact(curTopic.mReceiverId);
		   			if(c != null) {
		   				int defaultAvatarResourceId = R.drawable.avatar_default_mid;
		   				// Official accounts fall back to a different default image than ordinary
		   				// contacts while their avatar loads or when none is found.
		   				if (c instanceof OfficialAccount) {
		   					defaultAvatarResourceId = R.drawable.pub_account;
		   				}
		   				setAvartar(c, holder.img, defaultAvatarResourceId);
		   				
		   				holder.contactName.setText(c.getAlias());
		   			}else{
		   				holder.contactName.setText("");
		   				holder.img.setImageResource(R.drawable.avatar_default_mid);
		   			}
			   	    holder.contactCount.setVisibility(View.GONE);
		   		}else {
		   			holder.img.setImageResource(R.drawable.group_avatar_default_mid);
		   			holder.contactName.setText(curTopic.getTopicTilte(convertView.getContext())); 
		   			holder.contactCount.setVisibility(View.VISIBLE);
		   			// A topic with no contact id array shows "(0人)" instead of failing on the
		   			// length.
		   			if(curTopic.getContactIds()!=null){
		   			holder.contactCount.setText("("+curTopic.getContactIds().length+"人)");
		   			}else{
		   				holder.contactCount.setText("(0人)");
		   			}
		   		}
		   		
		   		if(curTopic.unReadMsg > 0) {
		   			holder.unReadMsg.setVisibility(View.VISIBLE);
		   			holder.unReadMsg.setText(curTopic.unReadMsg+"");
		   		}else {
		   			holder.unReadMsg.setVisibility(View.GONE);
		   		}
		   		
		   		// Hours and minutes are zero-padded to two digits: 9 hours and 5 minutes give
		   		// "09:05", 14 hours and 30 minutes give "14:30".
		   		String time = (curTopic.mLatestRecTime.getHours()>9?"":"0")+curTopic.mLatestRecTime.getHours()+":"+(curTopic.mLatestRecTime.getMinutes()>9?"":"0")+curTopic.mLatestRecTime.getMinutes();
		   		short group = curTopic.mTopicGroup;
		   		// Group 5 is recomputed from the latest receive time through checkDate, and the
		   		// result picks the format below without changing mTopicGroup itself.
		   		if(curTopic.mTopicGroup == 5) {
	   				group = curTopic.checkDate(curTopic.mLatestRecTime);
	   			}
		   		
		   		// Group 1 shows only the time, 2 and 3 put a fixed word before the time, and 4
		   		// shows month and day. Any other group sets no time text.
		   		if(group == 1) {
		   			holder.time.setText(time);
		   		}else if(group == 4){
		   			// getMonth is zero-based, so 1 is added: month index 2 and day 7 print as
		   			// "3月7日".
		   			holder.time.setText((curTopic.mLatestRecTime.getMonth()+1)+"月"+curTopic.mLatestRecTime.getDate()+"日");
		   		} else if(group == 2) {
		   			holder.time.setText("昨天 "+time);
		   		}else if(group == 3) {
		   			holder.time.setText("前天 "+time);
		   		}
		   		// The row above on screen sits one index higher in the vector because of the
		   		// reversed order. Position 0 has no row above, so it always shows its title.
		   		Topic lastTopic = null;
		   		if(position > 0) {
		   			lastTopic = topics.get(lastIndex - position + 1);
		   		} 
		   		if(lastTopic == null) {
		   			holder.topicTitle.setText(curTopic.mTopicGroup+"的对话");
		   			holder.topicTitle.setVisibility(View.VISIBLE);
		   		}else {
		   			// The title appears only at the first row of each run of equal mTopicGroup
		   			// values; later rows in the run hide it.
		   			if(curTopic.mTopicGroup != lastTopic.mTopicGroup) {
		   				holder.topicTitle.setText(curTopic.mTopicGroup+"的对话");
		   				holder.topicTitle.setVisibility(View.VISIBLE);
				   	}else {
				   		holder.topicTitle.setVisibility(View.GONE);
				   	}
		   		}
		   	}
		   	return convertView;
		  }
    
		  protected Vector<Topic> topics;
		  protected LayoutInflater mInflater;
	} 
	
	/**
	 * Same reversed topic list as TopicListAdapter, but inflates the layout that carries a
	 * checkbox. Preview, avatar, unread count and title logic match, except that type 32 has no
	 * preview case here and the time view is never filled.
	 */
	public class ChatMsgListAdapter extends BaseAdapter {
		  public ChatMsgListAdapter(Context context, Vector<Topic> topics){
		  	mInflater = LayoutInflater.from(context);
		  	this.topics = topics;
		  }
		  public int getCount() {
			   return topics.size();
		  }
		  public void setTopics(Vector<Topic> topics) {
		  	this.topics = topics;
		  }
		  public Object getItem(int position) {
			  int lastIndex = topics.size()-1;
		  	return topics.get(lastIndex - position);
		  }
		  public long getItemId(int position) {
		   	return position;
		  }
	
		  public View getView(int position, View convertView, ViewGroup parent) {
		    TopicListHolder holder;
		   	if(convertView == null) {
		   		holder = new TopicListHolder();
		   		convertView = mInflater.inflate(R.layout.topic_list_delete_item, null);
		   		holder.img = (ImageView)convertView.findViewById(R.id.topic_contact_avatar);
		   		holder.contactName = (TextView)convertView.findViewById(R.id.topic_contact_name);
		   		holder.contentPreview = (TextView)convertView.findViewById(R.id.topic_contact_preview);
		   		holder.contactCount = (TextView)convertView.findViewById(R.id.topic_contact_count);
		   		holder.isCheck = (CheckBox)convertView.findViewById(R.id.topic_chkbox);
		   		holder.time = (TextView)convertView.findViewById(R.id.topic_contact_time);
		   		holder.topicTitle = (TextView)convertView.findViewById(R.id.topic_title);
		   		holder.topicTitleBar = (LinearLayout)convertView.findViewById(R.id.topic_title_bar);
		   		holder.unReadMsg = (TextView)convertView.findViewById(R.id.topic_unread_msg);
		   		
		   		convertView.setTag(holder);
		   	}else {
		   		holder = (TopicListHolder)convertView.getTag();
		   	}
		   	((RoundCornerImageView)holder.img).setShowVipIcon(false);
		   	Topic curTopic = null;
		   	int lastIndex = topics.size()-1;
		   	
		   	curTopic = topics.get(lastIndex - position);
		   	if(curTopic.mMsgs.size() > 0) {
		   		MSMessage latestMsg = curTopic.mMsgs.lastElement();
		   		
		   		if(latestMsg.mType == 1) {
		   			holder.contentPreview.setText(getMessageContent(latestMsg.mContent));
		    	} else if(latestMsg.mType == 2) {
		    		holder.contentPreview.setText(R.string.picture);
		    	} else if(latestMsg.mType == 4) {
		    		holder.contentPreview.setText(R.string.audio);
		    	} else if(latestMsg.mType == 8) {
		    		holder.contentPreview.setText(R.string.flower);
		    	}
		   	} else {
		   		holder.contentPreview.setText("");
		   	}
		   	
		   	// Receiver type 100 is treated as a single contact; all other values are shown as a
		   	// group with a member count.
		   	if(curTopic.mReceiverType == 100) {
		   		Contact c = MSContact.getContact().getAContact(curTopic.mReceiverId);
		   		if(c != null) {
		   			int defaultAvatarResourceId = R.drawable.avatar_default_mid;
		   			if (c instanceof OfficialAccount) {
		   				defaultAvatarResourceId = R.drawable.pub_account;
		   			}
		   			setAvartar(c, holder.img, defaultAvatarResourceId);
		   			
		   			holder.contactName.setText(c.getAlias());
		   		}else{
		   			holder.contactName.setText("");
		   			holder.img.setImageResource(R.drawable.avatar_default_mid);
		   		}
			   	holder.contactCount.setVisibility(View.GONE);
		   	}else {
		   		holder.img.setImageResource(R.drawable.group_avatar_default_mid);
		   		holder.contactName.setText(curTopic.getTopicTilte(convertView.getContext())); 
		   		holder.contactCount.setVisibility(View.VISIBLE);
		   		if(curTopic.getContactIds()!=null){
		   		holder.contactCount.setText("("+curTopic.getContactIds().length+"人)");
		   		}else{
		   			holder.contactCount.setText("(0人)");
		   		}
		   	}
		   		
		   	// The unread badge is hidden for zero or negative counts, so recycled rows do not keep
		   	// a stale number.
		   	if(curTopic.unReadMsg > 0) {
		   		holder.unReadMsg.setVisibility(View.VISIBLE);
		   		holder.unReadMsg.setText(curTopic.unReadMsg+"");
		   	}else {
		   		holder.unReadMsg.setVisibility(View.GONE);
		   	}
		   		
		   	short mTopicGroup = curTopic.mTopicGroup;
		   	if(curTopic.mTopicGroup == 5) {
	   			curTopic.checkDate(curTopic.mLatestRecTime);
	   		}
		   	
		   	// The vector entry one index higher is the row drawn above, and a title is shown only
		   	// where mTopicGroup differs from it or at position 0.
		   	Topic lastTopic = null;
		   	if(position > 0) {
		   		lastTopic = topics.get(lastIndex - position + 1);
		   	} 
		   	if(lastTopic == null) {
		   		holder.topicTitle.setText(curTopic.mTopicGroup+"的对话");
		   		holder.topicTitle.setVisibility(View.VISIBLE);
		   	}else {
		   		if(curTopic.mTopicGroup != lastTopic.mTopicGroup) {
		   			holder.topicTitle.setText(curTopic.mTopicGroup+"的对话");
		   			holder.topicTitle.setVisibility(View.VISIBLE);
				}else {
			   		holder.topicTitle.setVisibility(View.GONE);
			   	}
		   	}
		   		
		   	return convertView;
		  }
    
		  protected Vector<Topic> topics;
		  protected LayoutInflater mInflater;
	} 
	
	public class TopicItemHolder {
		public TopicItemHolder() {
		}
		public ImageView img;
		public TextView title;
		public TextView contactName;
		public TextView msgPreview;
		public TextView time;
	}
	
	public class TopicContactHolder {
		public TopicContactHolder() {
		}
		public ImageView avatar;
		public TextView name;
	}
	
	public class StateListHolder {
		public StateListHolder() {
		}
		public TextView title;
	}
	
	public class NewContactItemHolder {
		public NewContactItemHolder() {
		}
		public ImageView avatar;
		public ImageView teacherFlag;
		public TextView name;
	    public TextView verifyStr;
		public TextView state;
		public Button verifyConfirmBtn;
	}
		
	/**
	 * Side length passed to the image loader for square avatar thumbnails. It stays 100 only when
	 * the constructor finds no engine; otherwise it is read as a pixel size from a dimension
	 * resource.
	 */
	protected int thumbDimen = 100;
	
	/**
	 * Lists contacts in vector order with an alphabet header above the first contact of each
	 * initial. In multi mode each row shows a checkbox whose listener receives the contact through
	 * the checkbox tag.
	 */
	public class ReciverContactListAdapter extends BaseAdapter {
		  public static final int LIST_MODE_MUL = 0;
		  public static final int LIST_MODE_SINGLE = 1;
		  /**
		   * Takes LIST_MODE_MUL or LIST_MODE_SINGLE and is read on every bind, so callers should
		   * call notifyDataSetChanged after a change.
		   */
		  public void setShowMode(int mode) {
			  listMode = mode;
		  }
		  /**
		   * When true, every alphabet header is hidden, since a filtered list would otherwise show
		   * headers between unrelated matches.
		   */
		  public void isSearchResult(boolean bool) {
			  isSearchResult = bool;
		  }
		  public ReciverContactListAdapter(Context context, CompoundButton.OnCheckedChangeListener checkListener, Vector<Contact> contacts){
		  	mInflater = LayoutInflater.from(context);
		  	listener = checkListener;
		  	this.contacts = contacts;
		  	listMode = LIST_MODE_MUL;
		  }
		  /**
		   * Builds the adapter without a checked-change listener, so the checkboxes get a null
		   * listener on bind.
		   */
		  public ReciverContactListAdapter(Context context, Vector<Contact> contacts) {
			   mInflater = LayoutInflater.from(context);
			   this.contacts = contacts;
			   listMode = LIST_MODE_MUL;
		  }
		  public void setContacts(Vector<Contact> contacts) {
		  	this.contacts = contacts;
		  }
		  
		  public int getCount() {
			   return contacts.size();
		  }
	
		  /**
		   * Always returns null and id 0; callers must read the selected contact from the checkbox
		   * tag instead.
		   */
		  public Object getItem(int position) {
		   	return null;
		  }
		  public long getItemId(int position) {
		   	return 0;
		  }
		  public View getView(int position, View convertView, ViewGroup parent) {
		  	 ReciverItemHolder holder;
		   	 if(convertView == null){
		   		 convertView = mInflater.inflate(R.layout.reciver_list_item, null);
		   		 holder = new ReciverItemHolder();
		   		 holder.img = (ImageView)convertView.findViewById(R.id.reciver_avatar);
		   		 holder.reciverName = (TextView)convertView.findViewById(R.id.reciver_name);
		   		 holder.alpha = (LinearLayout)convertView.findViewById(R.id.list_title);
		   		 holder.isSelect = (CheckBox)convertView.findViewById(R.id.is_select);
		   		 holder.alphaText = (TextView)convertView.findViewById(R.id.alpha);
		   		 // A fresh row starts with its header hidden and checkbox unchecked. The checked
		   		 // state is not reset on later binds, so a recycled row keeps its previous
		   		 // checkbox state.
		   		 holder.alpha.setVisibility(View.GONE);
		   		 holder.selectState = (TextView)convertView.findViewById(R.id.select_state);
	   		     holder.isSelect.setChecked(false);
		   		 convertView.setTag(holder);
		   	}else{
		   		holder = (ReciverItemHolder)convertView.getTag();
		   	}
		   	 ((RoundCornerImageView)holder.img).setShowVipIcon(false);
		   	 // In single mode both the checkbox and the state text are hidden; in multi mode only
		   	 // the checkbox shows.
		   	 if(listMode == LIST_MODE_MUL) {
		   		 holder.isSelect.setVisibility(View.VISIBLE);
		   		 holder.selectState.setVisibility(View.GONE);
		   	 }else {
		   		 holder.isSelect.setVisibility(View.GONE);
		   		 holder.selectState.setVisibility(View.GONE);
		   	 }
		   	
		   	 Contact curContact = contacts.get(position);
		   	 holder.reciverName.setText(curContact.getAlias());
		     holder.alpha.setVisibility(View.GONE);
		   	
		   	 // The listener is attached before the tag is replaced, and the contact stored in the
		   	 // tag is how the listener learns which contact was toggled.
		   	 holder.isSelect.setOnCheckedChangeListener(listener);
		   	 holder.isSelect.setTag(curContact);
		   	
		   	 Contact lastContact = null;
		   	 if(position != 0) {
		   		 lastContact = contacts.get(position - 1);
		   	 }
		   	
		   	 setAvartar(curContact, holder.img, R.drawable.avatar_default_mid);
	   		
		   	 // Headers compare the initials StringUtils.initial returns for the pinyin names,
		   	 // ignoring case. If the previous contact's initial is "z" and this one's is "Z",
		   	 // compareToIgnoreCase returns 0 and the header stays hidden; if they differ, this row
		   	 // shows its initial.
		   	 if(lastContact == null) {
		   		 holder.alpha.setVisibility(View.VISIBLE);
		   		 holder.alphaText.setText(StringUtils.initial(curContact.getPinyinName()));
		   	 } else {
		   		 String curAlpha = StringUtils.initial(curContact.getPinyinName());
			   	 String lastAlpha = StringUtils.initial(lastContact.getPinyinName());
	
			   	 if(curAlpha.compareToIgnoreCase(lastAlpha) == 0) {
			   		 holder.alpha.setVisibility(View.GONE);
			     } else {
			    	 holder.alpha.setVisibility(View.VISIBLE);
			    	 holder.alphaText.setText(curAlpha);
			     }
		   	 }
		   	
		   	 // Applied last so it overrides the header decision above for search results.
		   	 if(isSearchResult)
		   		 holder.alpha.setVisibility(View.GONE);
		   	
		   	 return convertView;
		  }
	
		  private LayoutInflater mInflater;
		  protected Vector<Contact> contacts;
		  protected CompoundButton.OnCheckedChangeListener listener;
		  protected int listMode;
		  protected boolean isSearchResult = false;
	} 
	
	public class UnselectContactHolder {
		public UnselectContactHolder() {
		}
		public ImageView avatar;
		public TextView reciverName;
		public TextView classInfo;
		public ImageView unselectIcon;
	}
	
	public class ContactSameClassHolder {
	  public ContactSameClassHolder(){}
			public ImageView avatar;
			public TextView text;
			public TextView state;
			public LinearLayout listTitle;
			public TextView alpha;
	} 
	
	public class ContactItemHolder {
	  public ContactItemHolder(){}
		public ImageView img;
		public ImageView expandIcon;
		public TextView newIcon;
		public TextView name;
		public TextView signature;
		public RelativeLayout listBody;
		public LinearLayout listTitle;
		public LinearLayout expandContainer;
		public TextView alpha;
    } 
	
	public class ContactDetailInfoItemHolder {
	  public ContactDetailInfoItemHolder(){}
		public ImageView icon;
		public TextView title;
		public TextView content;
		public TextView tip;
    } 
	
	public class SettingListHolder {
	  public SettingListHolder(){}
       public ImageView icon;
       public TextView settingTitle;
       public TextView settingDetail;
	}
	
	public class SettingAppListHolder {
	  public SettingAppListHolder(){}
	  public ImageView appIcon;
	  public TextView appName;
	  public TextView description;
	}
	
	public class FavoriteListHolder {
	  	public FavoriteListHolder(){}
		public RelativeLayout itemBg;
		public TextView name;
		public ImageView moreIcon;
		public TextView tip;
    } 
	
	public class TopicActionListHolder {
	  	public TopicActionListHolder(){}
		public ImageView icon;
		public TextView title;
		public CheckBox isCheck;
		public TextView tip;
    } 
	
	public class ActionItemHolder {
		public ActionItemHolder() {
		}
		public ImageView img;
		public TextView action;
	}
	
	public class AddonMsgItemHolder {
		public AddonMsgItemHolder() {
		}
		public ImageView icon;
		public TextView item;
	}
	
	public class FavoriteMsgEditListHolder {
		public FavoriteMsgEditListHolder() {
		}
	    public ImageView avatar;
	    public TextView name;
	    public TextView unreadmsg;
	    public TextView time;
	    public TextView preview;
	    public LinearLayout title;
	    public CheckBox isSelect;
	}
	
	public class FavoriteMsgListHolder{
		  public FavoriteMsgListHolder() {
		    }
			    public ImageView avatar;
			    public TextView name;
			    public TextView count;
			    public TextView unreadmsg;
			    public TextView time;
			    public TextView preview;
			    public LinearLayout title; 
	}
	
	public class SelectGroupHolder {
		public SelectGroupHolder() {
		}
	    public CheckBox isSelect;
	    public TextView groupName;
	}
	
	/**
	 * Static, so one progress dialog is shared by all screens; whichever screen calls
	 * showInProgress last sets its text, and any screen can dismiss it.
	 */
	static ProgressDialog mProgressDialog;
	/**
	 * Caches the views of one chat message row; type starts at 0 for each new holder.
	 */
	public class MsgBoxHolder {
		 public RoundCornerImageView showRoundPic;
		 public ImageView msgState;
		 public RelativeLayout message_content_rl;
		 public ImageView showPic;
		 public TextView audioLen;
		 public AnimationDrawable anim;
		 public TextView msgContent;
		 public ImageView avatar;
		 public ImageView replied_iv;
		 public TextView msgReceiveTimeText;
		 public LinearLayout msgReceiveTimeArea;
		 public Button quickReplyMessagebtn;
		 public int type = 0;
		 public RelativeLayout contentBox;
		 public LinearLayout message_rich_text_ll;
		 public TextView  msgTip;	
	}
	
	/**
	 * Static, so only one update dialog is tracked across screens; a new upgrade notice replaces
	 * the tracked one.
	 */
	private static UpdateAppVersionDialog myVersionDialog;
	
	public class FlowerDetailListHolder {
		 public FlowerDetailListHolder() {
		    }
		 	public TextView date;
		 	public TextView content;
	}

	/**
	 * Every constructed screen makes itself the engine's current screen at once, so the newest
	 * instance receives engine-driven calls such as getCurScreen().showInProgress.
	 */
	protected ScreenBase() {
		engine = Engine.getInstance();
		engine.setCurScreen(this);
		if(engine == null) {
			AppLogger.e("LXC","engine is null!!!!"+TAG);
		} else {
			// Reads the thumbnail size from the current activity's resources; this requires the
			// engine to already hold an activity when a screen is constructed.
			thumbDimen = engine.getCurActivity().getResources().getDimensionPixelSize(R.dimen.forum_image_thumb_dimen);
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Subclasses redraw their content here; init tells them whether this is the first fill.
	 */
	public abstract void refresh(boolean init);
	/**
	 * Default for callers that pass a result object: the result is dropped and only the flag is
	 * forwarded. Screens that need the result override this.
	 */
	public void refresh(boolean init, Object result) {
		refresh(init);
	}
	
	public void logI(String str){
		AppLogger.i(TAG, str);
	}
	
	public void logE(String str){
		AppLogger.e(TAG, str);
	}
	
	public void logW(String str){
		AppLogger.w(TAG, str);
	}
	
	public void setEngine(Engine engine) {
		this.engine = engine;
	}
	
	/**
	 * Receives engine events packed into a Bundle; each subclass decides which keys it reads.
	 */
	public abstract void handleMessage(Bundle msg);
	
	@Override
	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
	
	/**
	 * Resolves the text through the view's context and returns silently when the fragment has no
	 * view yet, so it cannot be used before onCreateView finishes.
	 */
	public void showInProgress(int text_id, boolean bIndeterminate, boolean bCancelable)
	{		
		if(getView() == null || getView().getContext() == null) 
			return;
		String text = getView().getContext().getString(text_id);
		showInProgress(text, bIndeterminate, bCancelable);
	}
	
	public void showInProgress(String text, boolean bIndeterminate, boolean bCancelable) {
		// The dialog is created once and reused. Later calls only change its message,
		// indeterminate flag and cancelability before showing it again.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(getActivity());
			// A cancel by the user clears the shared reference first, so isProgressDialogShow
			// turns false, and then gives the screen its handleCancelInProgress hook.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mProgressDialog = null;
					handleCancelInProgress();
				}
			});
		}
		mProgressDialog.setMessage(text);
		mProgressDialog.setIndeterminate(bIndeterminate);
		mProgressDialog.setCancelable(bCancelable);
		// Touches outside never close it; only the back key closes it, and only when bCancelable
		// is true.
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.show();
	}
	
	/**
	 * Reports whether the shared dialog reference exists, not whether the window is visible; it
	 * turns false only after cancelInProgress or a user cancel.
	 */
	public boolean isProgressDialogShow() {
		boolean ret = false;
		if (mProgressDialog != null) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Dismiss failures, such as the owning activity already being gone, are caught and logged. The
	 * reference is cleared either way, so the next showInProgress builds a fresh dialog.
	 */
	public void cancelInProgress() {
		if (mProgressDialog != null) {
			try {
				AppLogger.i(TAG, "progressBar cancel");
				mProgressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mProgressDialog = null;
		}
	}

	/**
	 * Both overloads show a one-button tip dialog whose button only closes it.
	 */
	public void showNotifiyDialog(String msg) {
		new AlertDialog
				.Builder(getActivity())
				.setTitle(R.string.tip)
				.setMessage(msg)
				.setNegativeButton(R.string.confirm,
		             null).show();
	}

    public void showNotifiyDialog(int msgId) {
        new AlertDialog
                .Builder(getActivity())
                .setTitle(R.string.tip)
                .setMessage(msgId)
                .setNegativeButton(R.string.confirm,
                        null).show();
    }
    
    /**
     * Kept so that repeated kick-out notices do not stack dialogs.
     */
    private AlertDialog kickoutDialog;
    
    public void showNotifiyKickOut() {
    	// The current time is formatted as month, day, hour and minute and inserted into the
    	// kick-out message.
    	String time = Util.DateToString(new Date(), "MM月dd日 HH:mm"); 
    	
    	
    	// A new dialog is built only when none exists or the last one is no longer showing; a
    	// visible one is left as is.
    	if(kickoutDialog == null || !kickoutDialog.isShowing()) {
			kickoutDialog = new AlertDialog
				.Builder(getActivity())
				.setMessage(getString(R.string.kick_out_question, time))
				.setPositiveButton(R.string.iknow, 
						new DialogInterface.OnClickListener() {
			                // The order matters: the need-login flag is saved to the database
			                // first, the engine's service and pull state are shut down, the stored
			                // kick-out flag is cleared so onAttach will not show this again, and
			                // only then does the engine switch to the login state.
			                public void onClick(DialogInterface dialog, int whichButton) {
			                	UserInfo userInfo = UserManager.getInstance().getUserInfo();  
								userInfo.setNeedLogin(1);
								userInfo.saveUserInfo(MSsqlite.getDb(), false);
								prepareReLogin();
								resetKickoutPreference();
								engine.setState(MS_STATE_LOGIN, false);
			                }
			         }).setCancelable(false).show();
			}
    }
    
    /**
     * Null or empty time shows nothing; otherwise an informational dialog whose button only closes
     * it.
     */
    public void showTipLoginOtherDevice(String time) {
    	if(time!=null && !"".equals(time)){
    		new AlertDialog
				.Builder(getActivity())
				.setMessage(getString(R.string.other_device_login_tip, time))
				.setPositiveButton(R.string.iknow, 
						new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int whichButton) {
			                }
			         }).setCancelable(false).show();
    	}
    }
	
	/**
	 * Expects the parsed packet under the key "pack". Anything that is not a
	 * ClientUpgradeCheckProtocol, or one whose bUpgrade is false, is ignored.
	 */
	public void showAutoCheckUpdateDialog(Bundle data) {
		AppLogger.i("dcc", "showAutoCheckUpdateDialog");
		AbstractProtocol pack = (AbstractProtocol) data.get("pack");
		
		if (pack instanceof ClientUpgradeCheckProtocol) {
			ClientUpgradeCheckProtocol protocol = (ClientUpgradeCheckProtocol)pack;
			AppLogger.i("dcc", "showAutoCheckUpdateDialog protocol.lastVesionNum="+protocol.lastVesionNum);
			AppLogger.i("dcc", "showAutoCheckUpdateDialog protocol.upgradeURL="+protocol.upgradeURL);
			if(protocol.bUpgrade) {
				AppLogger.i("dcc", "showAutoCheckUpdateDialog myVersionDialog="+myVersionDialog);
				// Any dialog still showing is dismissed first, and a new one is always built with
				// the current activity, so the notice follows the activity that is on screen.
				if(myVersionDialog == null) {
					myVersionDialog = new UpdateAppVersionDialog(engine.getCurActivity(), protocol);
					myVersionDialog.show();
				}else{
					if(myVersionDialog.isShowing()) {
						myVersionDialog.dismiss();
						myVersionDialog = null;
					}
					myVersionDialog = new UpdateAppVersionDialog(engine.getCurActivity(), protocol);
					myVersionDialog.show();
				}
			}
		}
	}
	
	public void showTipRechargeSuccess(String time) {
		new AlertDialog
		.Builder(getActivity())
		.setMessage(getString(R.string.mobile_recharge_success_tip, time))
		.setPositiveButton(R.string.iknow, 
				new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                }
	         }).setCancelable(false).show();
	}
	
	/**
	 * Stops incoming-message ringing and the engine service, cancels the message list's pending
	 * check callbacks when that screen exists, and drops the grow screen, leaving the engine ready
	 * for a fresh login.
	 */
	public void prepareReLogin(){
		AppLogger.i("dcc", "prepareReLogin");
		
		engine.setPullMsgRinging(false);
		engine.stopService();
		if(engine.mMessageListScreen!=null){
			engine.mMessageListScreen.clearChkMsgRunnableCallback();
		}
		engine.setGrowScreenNull();
	}
	
	/**
	 * Keeps only the file name after the last separator and places it under the user's avatar
	 * directory: "a/b/c.png" becomes the avatar directory followed by "c.png". An empty input
	 * returns an empty string without touching the directory.
	 */
	public static String buildAvatarAdresses(String urls) {
		String adresses ="";
		if(urls.equals("")){
			return adresses;
		}

		// deal with local address
		String picname = urls.substring(urls.lastIndexOf(File.separator) + 1);

		adresses = UserManager.getInstance().getAvatarDir() + picname;

		return adresses;
	}
	
	/**
	 * Starts a background MediaDownloadThread from the URL to the local path, but only when the
	 * URL is non-null and non-empty and external storage is mounted; otherwise nothing happens.
	 */
	public void downloadNewAvatar(String avatarURL, String avatarAdresses, Context context) {
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if(avatarURL != null && !avatarURL.equalsIgnoreCase("") && sdCardExist) {
			MediaDownloadThread thread = new MediaDownloadThread(avatarAdresses, avatarURL, context, true);
			thread.start();
		}
	}
	
	/**
	 * Clears the per-user "<userId>_kick_out" flag that onAttach checks, writing it synchronously
	 * with commit.
	 */
	public void resetKickoutPreference() {
    	SharedPreferences prefs = engine.getCurActivity().getSharedPreferences("login_Preferences", Activity.MODE_PRIVATE);
    	SharedPreferences.Editor ed = prefs.edit();
    	ed.putBoolean(UserManager.getInstance().getUserInfo().getUserId()+"_kick_out", false);
    	ed.commit();
	}
	
	/**
	 * Each time a screen attaches, the per-user kick-out flag is checked, so a kick-out recorded
	 * while no dialog could be shown is reported on the next screen. Nothing is checked when the
	 * engine or its activity is missing.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if(engine != null && engine.getCurActivity() != null) {
			SharedPreferences prefs = engine.getCurActivity().getSharedPreferences("login_Preferences", Activity.MODE_PRIVATE);
			boolean isKickOut = prefs.getBoolean(UserManager.getInstance().getUserInfo().getUserId()+"_kick_out", false);
			if(isKickOut) {
				showNotifiyKickOut();
			}
		}
	}
	
	/**
	 * Hook used for text previews in the topic adapters; it returns the content unchanged unless a
	 * subclass overrides it.
	 */
	public String getMessageContent(String content) {
		return content;
	}
	
	/**
	 * Moves every message in FavoriteManager's relocation list from favorite src to favorite to.
	 * For each one it marks the src detail row with upload action 3, inserts a to row with action
	 * 1, updates both in-memory Favorite objects, and records the id. After the loop one request
	 * carries all ids, and the relocation list is cleared.
	 */
	public void reAllotFavoriteMsg(Favorite src, Favorite to) {
		long uid = UserManager.getInstance().getUserInfo().getUserId();
		SQLiteDatabase db = MSsqlite.getDb();
		FavoriteManager favoriteManager = FavoriteManager.getManager();
		Vector<FavoriteMessage> msgs = favoriteManager.getRelocfavoriteMessages();
		long[] ids = new long[msgs.size()];
		for(int i=0;i<msgs.size();i++) {
			FavoriteMessage msg = msgs.get(i);
			ContentValues cv = new ContentValues();
			cv.put("favorite_detail_upload_action", (byte) 3);
			String[] id = {src.getFavoriteId()+"", msg.getFavoriteMsgId()+"", uid+""};
			// Rows are matched on favorite id, message id and the current user id, so other users'
			// rows in the same table are left alone.
			db.update("favorite_detail_table", cv, 
					"favorite_id = ? and favorite_msg_id =? and userId=? ", 
					id);
			
			Object[] data = {to.getFavoriteId(), msg.getFavoriteMsgId(), (byte) 1, uid};
			db.execSQL("insert into favorite_detail_table(favorite_id,favorite_msg_id,favorite_detail_upload_action,userId) values (?,?,?,?)",
					data);
			src.removeFavoriteMsg(msg.getFavoriteMsgId());
			to.addFavoriteMsg(msg.getFavoriteMsgId(), (byte) 1);
			ids[i] = msg.getFavoriteMsgId();
		}
		
		// Operation 8 carries the source and destination favorite ids plus every moved message id
		// in one request. Nothing is sent when clientPack returns null, but the database and
		// memory changes above stay.
		UserFavoriteProtocol pro = new UserFavoriteProtocol();
		pro.command = CMD.USER_REQ_FAVORITE;
        pro.operaType = 8;
        pro.srcFavoriteID = src.getFavoriteId();
        pro.destFavoriteID = to.getFavoriteId();
        pro.messageReAllotIDs = ids;

        byte[] pack = pro.clientPack();
        if (pack != null) {
            engine.sendPack(new MSPackage((byte) 1, 0, pack));
        }
        // Clearing the shared relocation vector means a second call without refilling it moves
        // nothing and sends an empty id array.
        msgs.clear();
   	}
	
	/**
	 * Always dismisses the shared progress dialog first. info_type 0 means info_res_id holds a
	 * string resource id; any other value means info holds the text. No toast appears when the
	 * fragment has no activity.
	 */
	public void processNetworkError(Bundle bundle) {
		cancelInProgress();
		
		int type = bundle.getInt("info_type");
		String msgInfo = "";
		if (getActivity() != null) {
			if (type == 0) {
				int msgInfo_id = bundle.getInt("info_res_id");
				Toast.makeText(getActivity(), msgInfo_id,Toast.LENGTH_LONG).show();
			} else {
				msgInfo = bundle.getString("info");
				Toast.makeText(getActivity(), msgInfo,Toast.LENGTH_LONG).show();
			}
		}
	}
	
	public void notifyNetworkError() {
		Toast.makeText(getActivity(), R.string.network_disable,Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Row cache for contact lists; ReciverContactListAdapter fills img, reciverName, alpha,
	 * isSelect, alphaText and selectState.
	 */
	public class ReciverItemHolder {
		public ReciverItemHolder(){}
		public ImageView img;
		public TextView reciverName;
		public LinearLayout alpha;
		public LinearLayout expandContainer;
		public ImageView expandIcon;
		public CheckBox isSelect;
		public TextView alphaText;
		public TextView selectState;
		public RelativeLayout listBody;
		public ImageView rightArrow;
	}
	
	/**
	* 将待收藏的消息加入收藏夹 f
	* @param f 目标收藏夹
	* @return 成功返回 -1，已收藏过则返回错误提示的字符串资源 id
	*/
	public int addFavoriteMsg(Favorite f) {
		// Reads the pending message from FavoriteManager and uses its originating message id as
		// the key, so forwarding the same original twice is caught as a duplicate.
		int ret;
		
		SQLiteDatabase db = MSsqlite.getDb();
		FavoriteManager favoriteManager = FavoriteManager.getManager();
		MSMessage msg = favoriteManager.getMyFavoriteMsg();
		long msgId = msg.mOriginateMessageID;
		FavoriteMessage fmsg = favoriteManager.getFavoriteMsgById(msgId);
		// Identity 0 marks a message the current user sent and 1 a received one; the same rule
		// later sets the protocol's messageType.
		byte messageUserIdentitys = 1;
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		if(msg.mSenderId == UserManager.getInstance().getUserInfo().getUserId()){
			messageUserIdentitys = 0;
		}
		
		if(fmsg == null) {
			long contactId = 0;
			String avataraddress = "";
			String alias = "";
			Object[] data = null;
			Contact c = null;
			// For a sent message with exactly one receiver, that receiver is the shown contact;
			// for a received message, the sender is. A sent message to several receivers keeps
			// contact id 0 with empty avatar and alias, as does any contact MSContact does not
			// know.
			if(messageUserIdentitys == 0 && msg.mReceivers.size() == 1) {
				contactId = msg.mReceivers.get(0).receiverUid;
				c = MSContact.getContact().getAContact(contactId);
				if(c != null) {
				avataraddress = c.getAvatarAdress();
				alias = c.getAlias();
				}
			}else if(messageUserIdentitys == 1) {
				contactId = msg.mSenderId;
				c = MSContact.getContact().getAContact(contactId);
				if(c != null) {
				avataraddress = c.getAvatarAdress();
				alias = c.getAlias();
				}
			} 
			
			// For pictures (type 2) the preview and full addresses are stored in one column,
			// joined by "#" only when they differ: preview "p.jpg" and full "f.jpg" give
			// "p.jpg#f.jpg", while equal values are stored once. The URLs follow the same rule;
			// other types store mContent and an empty URL.
			if(msg.mType == 2) {
				String addr;
				if(msg.mPicPrivewAddr.equalsIgnoreCase(msg.mPicAddr)){
					addr = msg.mPicAddr;
				}else{
					addr = msg.mPicPrivewAddr + "#" + msg.mPicAddr;
				}
			    String mPicUrl;
			    if(msg.mPicPrivewUrl.equalsIgnoreCase(msg.mPicUrl)){
			    	mPicUrl = msg.mPicUrl;
				}else{
					mPicUrl = msg.mPicPrivewUrl + "#" + msg.mPicUrl;
				}
			    
			    AppLogger.i("LXC", "addr: "+addr);
			    AppLogger.i("LXC", "url: "+mPicUrl);
			    
				data = new Object[]{msgId,
						messageUserIdentitys,
						contactId,
						avataraddress,
						alias,
						msg.mType,
						addr,
						msg.audioLen,
						mPicUrl,
						Util.DateToString(msg.mRecvTime, "yyyy-MM-dd HH:mm:ss"),
						userId};
			}else {
				data = new Object[]{msgId,
						messageUserIdentitys,
						contactId,
						avataraddress,
						alias,
						msg.mType,
						msg.mContent,
						msg.audioLen,
						"",
						Util.DateToString(msg.mRecvTime, "yyyy-MM-dd HH:mm:ss"),
						userId};
			}
			
			// The message row is written before the in-memory FavoriteMessage is built, and both
			// are tied to the current user id.
			db.execSQL("insert into favorite_msg_table(favorite_msg_id,favorite_msg_user_flag,favorite_msg_contact_id,favorite_msg_avatar,favorite_msg_alias,favorite_msg_content_type,favorite_msg_content,favorite_msg_audio_len,favorite_msg_content_url,favorite_msg_time,userId) values (?,?,?,?,?,?,?,?,?,?,?)", 
					data);
			
			FavoriteMessage fmsg1 = new FavoriteMessage(msgId);
			fmsg1.setFavoriteMsgUserIdentity(messageUserIdentitys);
			fmsg1.setFavoriteMsgContactId(contactId);
			// The avatar URL is copied only when a contact was found; otherwise the in-memory
			// entry has no avatar URL.
			if(contactId != 0 && c != null)
			  fmsg1.setFavoriteMsgContactAvatarUrl(c.getAvatarAdressURL());
			fmsg1.setFavoriteMsgContactAlas(alias);
			fmsg1.setFavoriteMsgContentType(msg.mType);
			fmsg1.setFavoriteMsgContent(msg.mContent);
			fmsg1.setFavoriteMsgAudioLen(msg.audioLen);
			if(msg.mType == 2) {
				fmsg1.setmPicAddr(msg.mPicAddr);
				fmsg1.setmPicPrivewAddr(msg.mPicPrivewAddr);
				
				fmsg1.setmPicUrl(msg.mPicUrl);
				fmsg1.setmPicPrivewUrl(msg.mPicPrivewUrl);
			}
			fmsg1.setFavoriteMsgTime(msg.mRecvTime);
			favoriteManager.addFavoriteMsg(fmsg1);
			
			// Links the message to favorite f with upload action 1, both in the detail table and
			// in f's in-memory list.
			data = new Object[]{f.getFavoriteId(), 
					msgId, 
					(byte) 1,
					userId};
			db.execSQL("insert into favorite_detail_table(favorite_id,favorite_msg_id,favorite_detail_upload_action,userId) values (?,?,?,?)",
					data);
			f.addFavoriteMsg(msgId, (byte) 1);
			
			// Operation 6 tells the server which favorite now holds which message. When clientPack
			// returns null nothing is sent, but the method still reports success.
			UserFavoriteProtocol pro = new UserFavoriteProtocol();
			pro.command = CMD.USER_REQ_FAVORITE;
	        pro.operaType = 6;
	        pro.favoriteID = f.getFavoriteId();
	        pro.messageID = msgId;
	        if(msg.mSenderId == UserManager.getInstance().getUserInfo().getUserId())
	          pro.messageType = 0;
	        else 
	        	pro.messageType = 1;
	        byte[] pack = pro.clientPack();
	        if (pack != null) {
	            engine.sendPack(new MSPackage((byte) 1, 0, pack));
	        }
	        
	        ret = -1;
		}else {
			// A duplicate changes neither the database nor the favorite and returns the resource
			// id of the failure text for the caller to show.
			ret = R.string.favorite_msg_fail;
		}
		
		// The pending message is cleared on both success and duplicate, so a second call without
		// setting a new one would fail on the null message.
		favoriteManager.setMyFavoriteMsg(null);

		return ret;
	}
    
    /**
     * Default back handling returns the engine to its previous state; screens with their own back
     * logic override this.
     */
    public void onBack() {
    	engine.backToLastState();
    }
    
    /**
     * Empty hooks the engine may call; subclasses override only the ones they need.
     */
    public void pause() {
    }
    
    public void onWindowFocusChange() {
    	
    }
    
    /**
     * Same check that shows a toast on failure.
     */
    public boolean checkNetConnected() {
    	return checkNetConnected(true);
    }
    /**
     * Returns false when the device has no open network, with a toast if showToast is set. With a
     * network but no connected engine client it also returns false, and the second toast appears
     * only when showToast is set and the fragment is detached.
     */
    public boolean checkNetConnected(boolean showToast) {
    	boolean ret = true;
		if (!Util.isOpenNetwork(engine.getCurActivity())) {
			ret = false;
			if(showToast)
			  Toast.makeText(engine.getCurActivity(), getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
		}else{
			if(!engine.getNetClientState()){
    			ret = false;
    			if(isDetached()){
    				if(showToast)
    			      Toast.makeText(engine.getCurActivity(), getString(R.string.connected_server_failed), Toast.LENGTH_SHORT).show();
    			}
		     }
		}
		
		return ret;
    } 
    
    public void netStateChange(boolean isNetAvailable){
    	
    }
    
    /**
     * toggleSoftInput flips the keyboard, so it hides the keyboard when it is already open.
     */
    public void openKeyboard() {
    	final InputMethodManager imm =((InputMethodManager)engine.getCurActivity().getSystemService(Context.INPUT_METHOD_SERVICE)); 
    	imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS); 
    }
    
    /**
     * getCurrentFocus returns null when no view has focus; the resulting exception is caught, so
     * the call then does nothing.
     */
    public void hiddenKeyboard() {
    	InputMethodManager imm = (InputMethodManager)engine.getCurActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		 try {
			 imm.hideSoftInputFromWindow(engine.getCurActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		 } catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public void onTouchEvent(MotionEvent event) {
    }
    
    public void checkCurState() {
    	
    }
    
    /**
     * True for null and for the empty string; a string of spaces counts as non-empty.
     */
    protected boolean isEmptyString(String str) {
		boolean ret = false;
		if(str == null || "".equals(str)){
			ret = true;
		}
		return ret;
	}
    
    /**
     * The whole string must match: a 1, then one or more of 3, 4, 5 or 8, then exactly nine
     * digits. For "13812345678" the class matches "3" and the nine digits are "812345678", so it
     * passes; "12812345678" fails on the second character. A null input throws.
     */
    protected boolean checkPhoneNumberValid(String str) {
		boolean ret = false;
		
		Pattern p = Pattern.compile("^[1][3458]+\\d{9}");
		Matcher m = p.matcher(str);
		if(m.matches()){
			ret = true;
		} 
		return ret;
	}
    /**
     * Countdown length in seconds for the get-verification-code button.
     */
    public static int VERIFY_CODE_TIME = 60;
    /**
     * Static, so the countdown continues across screens and a rebuilt screen can restore the
     * button through refreshConfirmBtn.
     */
    public static int verifyCodeTime = VERIFY_CODE_TIME;
    /**
     * Static reference to the button the countdown updates; whichever screen set it last receives
     * the updates.
     */
    public static Button verifyCodeBtn;
    protected void setVerifyCodeBtn(Button verifyCodeBtn) {
		ScreenBase.verifyCodeBtn = verifyCodeBtn;
	}
 
    /**
     * Each message takes one second off and posts the next message 1000 ms later, disabling the
     * button with the remaining count. Starting at 60, 59 messages bring the count to 1, and the
     * next one resets it to 60 and re-enables the button. When the button is null the chain stops
     * with the count where it was.
     */
    protected Handler vericodeTimeHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		if(verifyCodeTime > 1 && verifyCodeBtn != null) {
    			verifyCodeTime--;
    			verifyCodeBtn.setText(engine.getCurActivity().getString(R.string.tip_input_get_code_param, verifyCodeTime));
    			verifyCodeBtn.setEnabled(false);
        		vericodeTimeHandler.sendEmptyMessageDelayed(0, 1000);
    		} else if(verifyCodeTime == 1 && verifyCodeBtn != null) {
    			verifyCodeTime = VERIFY_CODE_TIME;
    			verifyCodeBtn.setEnabled(true);
    			verifyCodeBtn.setText(engine.getCurActivity().getString(R.string.tip_input_get_code));
    		}
    	}
    };
    
    /**
     * Restores the button to the countdown's current state: below 60 it shows the remaining
     * seconds disabled, and at exactly 60 it shows the plain label enabled.
     */
    public void refreshConfirmBtn() {
    	if(verifyCodeTime < VERIFY_CODE_TIME && verifyCodeBtn != null) {
    		verifyCodeBtn.setText(engine.getCurActivity().getString(R.string.tip_input_get_code_param, verifyCodeTime));
			verifyCodeBtn.setEnabled(false);
    		
    	} else if(verifyCodeTime == VERIFY_CODE_TIME && verifyCodeBtn != null) {
    		verifyCodeBtn.setEnabled(true);
    		verifyCodeBtn.setText(engine.getCurActivity().getString(R.string.tip_input_get_code));
    	}
    }
    
    
    /**
     * A null contact gets the given default image at once; otherwise the contact's avatar URL is
     * loaded with the same default. The VIP badge is updated in both cases.
     */
    public void setAvartar(final Contact c, final ImageView avatarIv, int resourceId) {
    	if(c != null) {
    		setAvartar(c.getAvatarAdressURL(), avatarIv, resourceId);
    	}else{
    		avatarIv.setImageResource(resourceId);
    	}
    	
    	showVipIcon(c, avatarIv);
    }
    
    /**
     * A new ImageFetcherLabour is made per call, and the parsed avatar URL is loaded into the view
     * as a square of thumbDimen pixels, with resourceId passed along as the fallback image.
     */
    public void setAvartar(final String avatarUrl, final ImageView avatarIv, int resourceId) {
    	ImageFetcherLabour fetcher = new ImageFetcherLabour(engine.getCurActivity());
		fetcher.loadImage(Util.getParsedAvatarUrl(true, avatarUrl), 
				avatarIv, thumbDimen, thumbDimen, resourceId);
    }
    
    /**
     * Only RoundCornerImageView can show the badge, so other views are left untouched. The badge
     * is on only for a Parent whose getVipState() is 0; every other contact, or a null one, turns
     * it off.
     */
    public void showVipIcon(final Contact c, final ImageView avatarIv) {
    	if(avatarIv == null || !(avatarIv instanceof RoundCornerImageView)) return;
    	RoundCornerImageView rImageView = (RoundCornerImageView)avatarIv;
		if(c != null){
			if(c instanceof Parent && c.getVipState() == 0) {
				rImageView.setShowVipIcon(true);
			} else {
				rImageView.setShowVipIcon(false);
			}
		} else{
			rImageView.setShowVipIcon(false);
		}
    }
    
    /**
     * Callback from SelContactScreen that turns the chosen contacts into a new quick group named
     * groupName.
     */
    public class AllocatGroupMemberListener implements SelContactScreen.SelContactCallBackListener{
		
    	public AllocatGroupMemberListener(Context context, String name){
    		groupName = name;
    		this.context = context;
    	}
    	
		@Override
		public boolean callBackAction(Vector<Contact> contacts) {
			boolean returnMsg = true;
			if(contacts.size() != 0) {
				ContactQuickGroupCreateProtocol pro = new ContactQuickGroupCreateProtocol();
				pro.command = CMD.USER_REQ_CONTACT_QUICK_GROUP_CREATE;
				pro.groupName = groupName;
				long[] contactIds = new long[contacts.size()];
				int i = 0;
				for(Contact c : contacts) {
					contactIds[i] = c.getContactRelaID();
					i++;
				}
				pro.contactIds = contactIds;
				engine.sendPack(new MSPackage((byte) 1, 0, pro.clientPack()));
				engine.getCurScreen().showInProgress(R.string.allocate_group_member, true, true);
				// Id -1 marks the group as not yet confirmed by the server; its sort key is the
				// pinyin spelling of the name.
				Group g = new Group(-1, groupName, (byte) 1, Util.cn2Spell(groupName));
				for(Contact c : contacts) {
					g.mGroupMembers.add(c);
				}
				MSContact.getContact().setTempCreatingGroup(g);
				engine.setState(MS_STATE_CONTACT, false);
			}else{
				new AlertDialog
				.Builder(context)
				.setTitle(R.string.tip)
				.setMessage(R.string.no_group_member)
				.setNegativeButton(R.string.yes,
		             null).show();
				returnMsg = false;
			}
			return returnMsg;
		}
		String groupName;
		Context context;
    }
    
    /**
     * Called after the user cancels the shared progress dialog; empty by default so screens can
     * drop their pending request.
     */
    public void handleCancelInProgress() {
	}
	
}
