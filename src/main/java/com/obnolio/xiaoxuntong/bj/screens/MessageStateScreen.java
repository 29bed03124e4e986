/*
 * Shows which receivers of the currently selected mass message are still pending and which have
 * received it, grouped in a two-section expandable list. On creation the screen sends a
 * mass-status request for the message, and handleMessage applies the server's per-receiver results
 * to the MessageManager. It then rebuilds the group and child lists from the message's receivers
 * and attaches MsgStateAdapter. Each group has a single child row holding a grid of receivers.
 * Tapping a receiver who sent a reply in the finished group opens a reusable popup showing the
 * reply text.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.MassMessageStatusProtocol;
import com.obnolio.microschool.protocol.MessageStatus;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.message.MSMessage;
import com.obnolio.xiaoxuntong.bj.message.MSMessageRecevier;
import com.obnolio.xiaoxuntong.bj.message.MessageManager;
import com.obnolio.xiaoxuntong.bj.message.adapter.ContactListAdapter;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.widget.MSGridView;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import java.util.ArrayList;
import java.util.List;

public class MessageStateScreen extends ScreenBase {
	
	/**
	 * Taken from the inflated root view in onCreateView; setMesStateData needs it for its strings,
	 * so the lists cannot be built before the view exists.
	 */
	private Context context;
	public static final String TAG = MessageStateScreen.class.getCanonicalName();
	private MessageManager mMessageManager;
	private MSContact mContact;
	private MSMessage curMessage;
	private MsgStateAdapter adapter;
    /**
     * Group titles and child lists are parallel: index 0 holds the still-sending receivers and
     * index 1 the finished ones, both replaced as new lists by setMesStateData.
     */
    List<String> group;    //组列表
    List<List<MSMessageRecevier>> child;
    ImageView img;
    
    /**
     * Arrow of the group header tapped last, recorded by the group click listener so the expand
     * and collapse listeners know which arrow to flip.
     */
    private ImageView clickedGroupIndicateIv = null;
    
    /**
     * Created on the first reply tap and reused afterwards together with statusPopupLayout, its
     * content view.
     */
    private PopupWindow statusPopupWindow = null;
    private View statusPopupLayout = null;
    
    /**
     * Both are pixel sizes read from dimension resources in onCreateView, before any popup can be
     * shown.
     */
    private int popWindowWidth = 0;
    private int popWindowOffset = 0;
     
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.group_message_state, container, false);
        context = v.getContext();
        
        mMessageManager = MessageManager.getManager();   
        mContact = MSContact.getContact();
        curMessage = mMessageManager.getCurSelMsg();
        
        TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
        topbar.setMode(1);
 		// The title counts every receiver of the message, so curMessage must already be selected
 		// in the MessageManager before this screen is opened.
 		topbar.getTilte().setText(context.getText(R.string.msg_state)+"("+curMessage.mReceivers.size()+"人)");
 		topbar.getRightBtn().setVisibility(View.GONE);
 		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	engine.backToLastState();
            }
        });
 		
 		popWindowWidth = getResources().getDimensionPixelSize(R.dimen.msg_mass_status_pop_window_width);
 		popWindowOffset = getResources().getDimensionPixelSize(R.dimen.msg_mass_status_offset);
 		
 		msgStateList = (ExpandableListView)v.findViewById(R.id.message_state_list);
 		
 		// Only the request is sent here; the list stays empty until a successful status reply
 		// reaches handleMessage.
 		requestData();
 		
 		return v;
 		
    }
    
    private void requestData() {
    	
    	 // With no network nothing is requested and no progress dialog appears, so the page stays
    	 // empty.
    	 if (!checkNetConnected()) {
         	return;
         }
    	 
		 showInProgress(R.string.msg_mass_status_loading, true, true);
    	 
         requestMessageState();
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	private ExpandableListView msgStateList;
	
	private void showPage() {
		 
		 // The lists must be built before the adapter is attached, because the adapter reads the
		 // group and child fields directly.
		 setMesStateData();
		 
         adapter = new MsgStateAdapter(engine.getCurActivity());
         
         msgStateList.setAdapter(adapter);
		 
         msgStateList.setGroupIndicator(null);
         // Right after setAdapter no group is expanded yet, so this count is the number of groups
         // (two); each one is then opened.
         int groupCount = msgStateList.getCount();
		 for (int i=0; i<groupCount; i++) {
			msgStateList.expandGroup(i);
		}
		 
		 msgStateList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse(int pos) {

				if (clickedGroupIndicateIv != null) {
					clickedGroupIndicateIv.setImageResource(R.drawable.list_close_arrow);
				}
			}
        	 
         });
		 
		 msgStateList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int pos) {

				if (clickedGroupIndicateIv != null) {
					clickedGroupIndicateIv.setImageResource(R.drawable.list_open_arrow);
				}
			}
        	 
         });
		 
		 msgStateList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int pos, long id) {
                AppLogger.i("dcc", "onGroupClick pos="+pos);
                
                // Returning false lets the list run its default expand or collapse, which then
                // fires the listeners above with this arrow already stored.
                clickedGroupIndicateIv = (ImageView)v.findViewById(R.id.state_list_item_iv);
                 
            	return false;
            }
         });
		 
		 msgStateList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			 
			 @Override
             public boolean onChildClick(ExpandableListView parent, View v, int groupPos, int childPos, long id) {
                AppLogger.i("dcc", "onChildClick groupPos="+groupPos+", childPos="+childPos);  
             	return false;
             }
         });
	}
     
     
    
     @Override
     public void handleMessage(Bundle data) {
 		
    	 AppLogger.i("dcc", "MessageStateScreen handleMessage");
    	 
         AbstractProtocol pack = (AbstractProtocol) data.get("pack");
         
         // The progress dialog is dismissed for any incoming packet, before its type is checked.
         cancelInProgress();
         
         if (pack instanceof MassMessageStatusProtocol) {
         	 MassMessageStatusProtocol pro = (MassMessageStatusProtocol)pack;
             
         	 AppLogger.i("dcc", "pro.errorCode="+pro.errorCode+", pro.errorInfo="+pro.errorInfo);  
         	 
         	 //0表示请求成功
         	 if (pro.errorCode == 0) {
         		MessageStatus[] msgStatuses = pro.status;
         		 if (msgStatuses != null && msgStatuses.length > 0) {
         			AppLogger.i("dcc", "msgStatuses.length="+msgStatuses.length);
         			for (int i=0; i<msgStatuses.length; i++) {
         				 //终端未收到
         				 if (msgStatuses[i].isReceived == false) {
         					mMessageManager.setMessageStateByMsgidReceiver(curMessage.msgId, msgStatuses[i].receiver, 
             						(short) 3);
         				 } else if (msgStatuses[i].isReceived == true) {//终端收到
         					 //判断接收方是否带回复内容
         					if (msgStatuses[i].isReply != null && msgStatuses[i].isReply == true) {
            					 mMessageManager.setMessageStateAndContentByMsgidReceiver(curMessage.msgId, 
            							 msgStatuses[i].receiver, (short) 5, 
            							 msgStatuses[i].content);
         					} else {
         						mMessageManager.setMessageStateByMsgidReceiver(curMessage.msgId, 
        							 msgStatuses[i].receiver, (short) 4);
         					}
         				 }
         			}
         		 }
         		 
         		 // Runs even when the status array is empty, so the page still shows with the
         		 // states already stored.
         		 showPage();
         		 
         	 } else {
         		Toast.makeText(engine.getCurActivity(), pro.errorInfo, Toast.LENGTH_SHORT).show();
         	 }
         }
     }
     
     @Override
     public void refresh(boolean init) {
    	 // Rebuilds both lists from curMessage. The adapter reads the fields on every call, so
    	 // notifying it picks up the new lists; before showPage the adapter is null and only the
    	 // data is rebuilt.
    	 setMesStateData();
    	 if (adapter != null) {
    		 adapter.notifyDataSetChanged();
    	 }
     }
     
     /**
      * Adapter over the group and child fields of the enclosing screen. Each non-empty group shows
      * exactly one child row, which holds a grid of all that group's receivers, so childPosition
      * is never used to pick a receiver.
      */
     class MsgStateAdapter extends BaseExpandableListAdapter {
         
         private LayoutInflater mInflater;
         private Context mContext;
         
         public MsgStateAdapter(Context context) {
             mInflater = LayoutInflater.from(context);
             mContext = context;
         }
         public Object getChild(int groupPosition, int childPosition) {
             return child.get(groupPosition).get(childPosition);
         }

         public long getChildId(int groupPosition, int childPosition) {
             return 0;
         }
        
         @Override
         public View getChildView(final int groupPosition, final int childPosition, 
                 boolean isLastChild, View convertView, ViewGroup parent) {
             
             View view;
             if (convertView == null) {
                 // A reused row keeps its earlier tip visibility, since this code only hides the
                 // tip and never makes it visible again.
                 view = mInflater.inflate(R.layout.group_message_send_detail_child_item, null);
             } else {
                 view = convertView;
             }
             final LinearLayout group_tip_ll = (LinearLayout)view.findViewById(R.id.group_tip_ll);
             final TextView group_tip_tv = (TextView)view.findViewById(R.id.group_tip_tv);
             Button group_tip_close_btn = (Button)view.findViewById(R.id.group_tip_close_btn);
             group_tip_close_btn.setOnClickListener(new View.OnClickListener() {
 				
 				@Override
 				public void onClick(View v) {
 					
 					group_tip_ll.setVisibility(View.GONE);
 				}
 			});
             
             LinearLayout replyContentTypeLl = (LinearLayout)view.findViewById(R.id.replyContentType_ll);
             final MSGridView gridView = (MSGridView)view.findViewById(R.id.gridView);
             
             Object group = getGroup(groupPosition);
             if (group != null) {
            	 // The whole receiver list of the group feeds the grid, and a fresh
            	 // ContactListAdapter is built each time the row is bound.
            	 List<MSMessageRecevier> contactList = child.get(groupPosition);
            	 if (contactList != null) {
            		 ContactListAdapter contactListAdapter = new ContactListAdapter(mContext, contactList);
                     gridView.setAdapter(contactListAdapter);
                     
            	 }
             }
             
             final int groupIndex = groupPosition;
             // Group 1 is the finished group, so it gets the sent tip and group 0 the unsent tip.
             if (groupIndex == 1) {
            	 group_tip_tv.setText(getString(R.string.group_msg_send_tip));
			 } else {
				 group_tip_tv.setText(getString(R.string.group_msg_unsend_tip));
			 }
             
             gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
            	  
    	            @Override  
    	            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) { 
    	            	
    	            	// The receiver is looked up again from the child field when tapped, so it
    	            	// reflects the lists current at tap time for that group index and grid
    	            	// position.
    	            	int state = child.get(groupIndex).get(pos).msgState;
    	            	String content = child.get(groupIndex).get(pos).quickReplyContent;
    	            	
    	            	// Only finished receivers in state 5, those with a reply, open the popup;
    	            	// taps on every other receiver do nothing.
    	            	if (groupIndex == 1 && state == 5) {
    	            		//点击带回复内容的接收人，弹出窗口显示回复内容
    	            		showStatusPopupWindow(view, content, pos);
    	            	}
    	            }  
    	        });  
             
             return view;
         }
         
         /**
          * Builds a plain text row 40 pixels high, spanning the parent's width, with text centred
          * vertically and indented 50 pixels from the left.
          */
         public TextView getGenericView(String content) {
             AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                     ViewGroup.LayoutParams.MATCH_PARENT, 40);
             TextView text = new TextView(mInflater.getContext());
             text.setLayoutParams(lp);
             text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
             text.setPadding(50, 0, 0, 0);
             text.setText(content);
             
             return text;
         }

         public int getChildrenCount(int groupPosition) {
             
             // 每组只有一个子项（网格视图）
        	 return child.get(groupPosition).size() > 0 ? 1:0;
         }
        
         public Object getGroup(int pos) {
             return group.get(pos);
         }

         public int getGroupCount() {
             return group.size();
         }

         public long getGroupId(int groupPosition) {
             return 0;
         }

         @Override
         public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                 ViewGroup parent) {
             StateListHolder holder;
             // View holder pattern: a new row gets its title view cached in the tag, and a
             // recycled row reads it back instead of searching again.
             if (convertView == null) {
                 holder = new StateListHolder();
                 convertView = mInflater.inflate(R.layout.group_message_state_item, null);
                 holder.title = (TextView) convertView.findViewById(R.id.state_list_item);
                 convertView.setTag(holder);
             } else {
                 holder = (StateListHolder) convertView.getTag();
             }
             holder.title.setText(group.get(groupPosition));
             return convertView;
         }

         public boolean hasStableIds() {
            
             return false;
         }

         public boolean isChildSelectable(int groupPosition, int childPosition) {
             
             return false;
         }
     }
 
     
     private void setMesStateData() {
     	
    	// Fresh list objects are created on every call, so rebuilding never keeps stale entries
    	// from an earlier pass.
    	group = new ArrayList<String>();
        child = new ArrayList<List<MSMessageRecevier>>();
        
        List<MSMessageRecevier> sendingChildItem = new ArrayList<MSMessageRecevier>();//发送中
        List<MSMessageRecevier> receivedChildItem = new ArrayList<MSMessageRecevier>();//发送成功
        
        
		// States 0, 1 and 3 go to the sending list and 4 and 5 to the finished list; a receiver in
		// any other state appears in neither group, though it is still counted in the title.
		for (MSMessageRecevier r : curMessage.mReceivers) {
			if (r.msgState == 0 || r.msgState == 1 
					|| r.msgState == 3) {
				sendingChildItem.add(r);
			}
			if (r.msgState == 4 
					|| r.msgState == 5) {
				receivedChildItem.add(r);
			}
		}
         
        
        child.add(sendingChildItem);
        child.add(receivedChildItem);
        
        // Titles embed the group size, for example the sending label followed by "(3" plus the
        // person label and ")" for three receivers.
        group.add(context.getString(R.string.sending)+"("+sendingChildItem.size()+context.getString(R.string.person)+")");
        group.add(context.getString(R.string.send_finish)+"("+receivedChildItem.size()+context.getString(R.string.person)+")");
        
    } 
     
    private void requestMessageState() {
     	
     	AppLogger.i("dcc", "requestMessageState() msgId="+mMessageManager.getCurSelMsg().mOriginateMessageID);
     	
     	MassMessageStatusProtocol protocol = new MassMessageStatusProtocol();
     	protocol.command = CMD.MSG_REQ_MSG_MASS_STATUS;
     	// The request is keyed by the originating message ID of the selected message, not by its
     	// local msgId used when storing results.
     	protocol.messageID = mMessageManager.getCurSelMsg().mOriginateMessageID;
     	
     	// Nothing is sent when packing returns null, and then the progress dialog shown by
     	// requestData stays up.
     	byte data[] = protocol.clientPack();
         if (data != null) {
 			engine.sendPack(new MSPackage(1, 0L, data));
 		}
     }
     
     @Override
     public void showInProgress(int text_id, boolean bIndeterminate, boolean bCancelable) {
 		// Resolves the string resource and hands the text to the text-based overload.
 		String text = getString(text_id);
 		showInProgress(text, bIndeterminate, bCancelable);
 	}
     
     /**
      * 弹出窗口显示接收人的回复内容
      * @param view
      * @param content
      * @param position
      */
     public void showStatusPopupWindow(View view, String content, int position) {
    	 AppLogger.i("dcc", "showStatusPopupWindow"+content+", pos="+position);
    	 
    	 boolean isRightShowLocation = false;
    	 
    	 // The side depends on the grid position modulo 4: positions 0, 1, 4 and 5 give remainder
    	 // 0 or 1 and show the popup on the right, while 6 gives 2 and shows it on the left.
    	 if (position % 4 <= 1) {
    		 isRightShowLocation = true;//显示在右侧
		 } else {
			 isRightShowLocation = false;//显示在左侧
		 }
    	 
    	 AppLogger.i("dcc", "isRightShowLocation"+isRightShowLocation);
         
 		// A drop-down appears below its anchor, so subtracting the item height lifts it to the
 		// item's top, and the offset moves it back down; for an 80 pixel item and a 10 pixel
 		// offset the shift is -70.
 		int adjustPopWindowY = -view.getHeight()+popWindowOffset;

 		//准备好popupWindow
 		if (statusPopupWindow != null) {
 	        // While the popup is showing, a further tap only logs and changes nothing.
 	        if (statusPopupWindow.isShowing()) {

 	        	AppLogger.i("dcc", "statusPopupWindow.isShowing()");
 	        	
 	        } else {
 	        	AppLogger.i("dcc", "statusPopupWindow not Showing");
 	        	
 	        	// The reused popup only needs its text and background updated, because its
 	        	// listener, size and content view were set when it was created.
 	        	TextView tip_tv = (TextView)statusPopupLayout.findViewById(R.id.tip_tv);
				tip_tv.setText(content);
				
				if (isRightShowLocation) {
					statusPopupLayout.setBackgroundResource(R.drawable.msg_dailog_press);
					
					statusPopupWindow.showAsDropDown((View)view, (int) view.getHeight(), adjustPopWindowY);
				} else { 
     	        	
     	        	statusPopupLayout.setBackgroundResource(R.drawable.msg_dailog_me_press);
     	        	 
     	        	// Shifting left by the popup width places the popup's right edge at the item's
     	        	// left edge.
     	        	statusPopupWindow.showAsDropDown((View)view, (int) -popWindowWidth, adjustPopWindowY);
				}
 	        }
 		} else {
 			
 			// First use: the layout is inflated and the popup configured once, then kept in the
 			// fields for later taps.
 			statusPopupLayout = LayoutInflater.from(engine.getCurActivity()).inflate(R.layout.msg_status_pop_window, null);
 			
 			if (isRightShowLocation) {
 				statusPopupLayout.setBackgroundResource(R.drawable.msg_dailog_press);
 			} else { 
 	        	 
 				statusPopupLayout.setBackgroundResource(R.drawable.msg_dailog_me_press);
			}
 			
 			
			TextView tip_tv = (TextView)statusPopupLayout.findViewById(R.id.tip_tv);
			tip_tv.setText(content);
			
			Button cancleBtn = (Button)statusPopupLayout.findViewById(R.id.cancel_btn);
			cancleBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Dismisses the shared popup; because both the window and its layout are kept,
					// the next tap shows the same window again.
					statusPopupWindow.dismiss();
				}
			});
			
			statusPopupWindow = new PopupWindow(engine.getCurActivity());
 			statusPopupWindow.setFocusable(true);
 			// A background drawable is set on the focusable popup; with it, touching outside the
 			// window or pressing back can close it.
 			statusPopupWindow.setBackgroundDrawable(new BitmapDrawable());
 			statusPopupWindow.setContentView(statusPopupLayout);
 			 
 			statusPopupWindow.setWidth(popWindowWidth);
 			statusPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

 			AppLogger.i("dcc", "view.getRight()="+view.getRight()+"view.getHeight()="+view.getHeight()+"popWindowWidth="+popWindowWidth);  
 			
 			if (isRightShowLocation) {
 				statusPopupWindow.showAsDropDown((View)view, (int) view.getHeight(), adjustPopWindowY);
 			} else { 
     	        	
 				statusPopupWindow.showAsDropDown((View)view, (int) -popWindowWidth, adjustPopWindowY);
 			}
 			
 			
 		}
 		
	}
	
    
 }
