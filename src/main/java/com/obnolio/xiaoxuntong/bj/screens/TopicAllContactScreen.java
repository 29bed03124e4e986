/*
 * Lists every contact of the current topic in a grid, with a count in the title, and offers a
 * button that opens the message-content state. Both the count and the adapter read
 * MessageManager's current topic each time they are needed: the grid size is the length of its
 * contact id array, and each cell resolves its id through MSContact. Tapping a resolved contact
 * makes it the current contact and opens its detail state. checkCurState moves to the topic state
 * when the current topic can no longer be found by id.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.Contact;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.message.MessageManager;
import com.obnolio.xiaoxuntong.bj.message.Topic;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.widget.RoundCornerImageView;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

public class TopicAllContactScreen extends ScreenBase {
    public static final String TAG = TopicAllContactScreen.class.getCanonicalName();
    private MessageManager mMessageManager;
    
    @Override
    public void handleMessage(Bundle bundle) {       
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mMessageManager = MessageManager.getManager();
        View v = inflater.inflate(R.layout.topic_detail_contact_list, container, false);

        TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
        topbar.setMode(1);
        topbar.getTilte().setText(R.string.all_contact);
        topbar.getRightBtn().setVisibility(View.GONE);
        topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                engine.backToLastState();
            }
        });

        TextView additionTitle = (TextView) v.findViewById(R.id.title_additional);
        // For a topic with 5 contact ids, the extra title reads (5人).
        additionTitle.setText("(" + mMessageManager.getCurTopic().getContactIds().length + "人)");
        additionTitle.setVisibility(View.VISIBLE);
        GridView contactList = (GridView) v.findViewById(R.id.all_contact_grid_view);       
        contactList.setAdapter(new ContactGridViewAdapter(v.getContext()));
        // Cell clicks are handled by listeners set on each cell view in getView, not by the grid.
        contactList.setClickable(false);
        
        Button sendMsg = (Button) v.findViewById(R.id.topic_detail_send_msg);
        sendMsg.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                engine.setState(MS_STATE_MESSAGE_CONTENT);
            }
        });
        return v;
    }
    
    public class ContactGridViewAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        /**
         * Shared across getView calls and reassigned at the start of each one, so it holds the
         * current cell's views only while that call runs.
         */
        TopicContactHolder holder = null;
        
        public ContactGridViewAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }
        
        @Override
        public int getCount() {
            return mMessageManager.getCurTopic().getContactIds().length;
        }

        @Override
        public Object getItem(int arg0) {
            // Cells are bound by position in getView, so no item object or id is supplied.
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                holder = new TopicContactHolder();
                convertView = mInflater.inflate(R.layout.topic_detail_contact_item,null);
                holder.avatar = (ImageView) convertView.findViewById(R.id.topic_contact_avatar);
                holder.name = (TextView) convertView.findViewById(R.id.topic_contact_name);                
                convertView.setTag(holder);
            } else {
                holder = (ScreenBase.TopicContactHolder) convertView.getTag();
            }
            
            ((RoundCornerImageView)holder.avatar).setShowVipIcon(false);
            // Each recycled cell is reset to the default avatar, an empty name and no click
            // listener before binding, so a cell whose contact is missing does not keep the
            // previous contact's data.
            holder.avatar.setImageResource(R.drawable.avatar_default_mid);
            holder.name.setText("");
            convertView.setOnClickListener(null);
            
            // The position is checked again against the contact id array, which is read afresh
            // here. Out-of-range positions keep the reset defaults instead of indexing past the
            // end.
            if (position < mMessageManager.getCurTopic().getContactIds().length) {
                final Contact c = MSContact.getContact()
                        .getAContact(mMessageManager.getCurTopic().getContactIds()[position]);
                
                // A contact that MSContact cannot find comes back as null and leaves the cell
                // blank and unclickable.
                if (null != c) {
                    TopicAllContactScreen.this.setAvartar(c, holder.avatar,
                            R.drawable.avatar_default_mid);
                    holder.name.setVisibility(View.VISIBLE);                   
                    holder.name.setText(c.getAlias());                   
                    convertView.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            MSContact.getContact().setCurContact(c);
                            engine.setState(MS_STATE_CONTACT_DETAIL);                          
                        }
                    });
                }
            }
            return  convertView;
        }
    }

	@Override
	public void refresh(boolean init) {
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
    public void checkCurState() {
        // Looks up the current topic again by its id. If the manager no longer holds it, the
        // screen switches to MS_STATE_TOPIC.
        Topic t = MessageManager.getManager().getCurTopic();
        Topic tc = MessageManager.getManager().getTopic(t.mTopicId);
        if (null == tc) {
            engine.setState(MS_STATE_TOPIC,false);
        }
    }

}
