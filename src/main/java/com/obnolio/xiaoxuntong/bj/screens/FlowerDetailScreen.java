/*
 * Lists a child's flower records from data already held on the client, without any server request.
 * The source is the signed-in user's info in the child flower-detail state, or the selected
 * contact cast to Parent otherwise. The adapter reads the count and each row's text and date from
 * that source on every call rather than keeping a copy, so the list shows whatever those objects
 * hold when it redraws.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.contact.Parent;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import java.util.Date;

public class FlowerDetailScreen extends ScreenBase {

    public static final String TAG = FlowerDetailScreen.class.getCanonicalName();

    Context context;

    ListView flowerDetailList;
    
    private MSContact mContact;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.flower_detail_list, container, false);
        context = v.getContext();
        TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
        topbar.setMode(1);
        mContact = MSContact.getContact();
        if (engine.getCurState() == MS_STATE_CHILD_FLOWER_DETAIL) {
            String childName = UserManager.getInstance().getUserInfo().getChildName();
            topbar.getTilte().setText(childName + context.getString(R.string.the_flower));
        }else{
            Parent c=(Parent)(mContact.getCurContact());
            topbar.getTilte().setText(c.getChildName() + context.getString(R.string.the_flower));
        }
        topbar.getRightBtn().setVisibility(View.GONE);
        topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                engine.backToLastState();
            }
        });
        
        flowerDetailList = (ListView) v.findViewById(R.id.flower_detail_list);
        // The adapter is an inner class, so it reads engine, mContact and context from this
        // screen.
        flowerDetailList.setAdapter(new FlowerDetailListAdapter(context));

        return v;
    }

    /**
     * Nothing is requested, so replies are ignored.
     */
    @Override
    public void handleMessage(Bundle data) {

    }

    @Override
    public void refresh(boolean init) {
        
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public class FlowerDetailListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public FlowerDetailListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            int count;
            // The count comes from a separate flowerNum field, and getView indexes the detail and
            // date arrays with positions below it, so both must stay in step.
            if (engine.getCurState() == MS_STATE_CHILD_FLOWER_DETAIL) {
                count = UserManager.getInstance().getUserInfo().getFlowerNum();
                AppLogger.i("dcc", "setting child flower count=" + count);
            } else {
                Parent c = (Parent) (mContact.getCurContact());
                count = c.flowerNum;
                AppLogger.i("dcc", "user's child flower count=" + count);
            }
            
            return count;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppLogger.i("dcc", "getView position=" + position);
            FlowerDetailListHolder holder = null;
            if (convertView == null) {
                holder = new FlowerDetailListHolder();
                convertView = mInflater.inflate(R.layout.flower_detail_item, null);
                holder.content = (TextView) convertView.findViewById(R.id.flower_detail);
                holder.date = (TextView) convertView.findViewById(R.id.flower_time);
                convertView.setTag(holder);
            } else {
                holder = (FlowerDetailListHolder) convertView.getTag();
            }
            
            String content;
            Date now = new Date(System.currentTimeMillis());
            Date reciverDate;
            
            // Same source choice as getCount, so a row is read from the object that supplied the
            // count.
            if (engine.getCurState() == MS_STATE_CHILD_FLOWER_DETAIL) {
                AppLogger.i("dcc", "getFlowerDetail().length="+UserManager.getInstance().getUserInfo().getFlowerDetail().length);
                content = UserManager.getInstance().getUserInfo().getFlowerDetail()[position];
                reciverDate = UserManager.getInstance().getUserInfo().getGetFlowerDate()[position];
            }else{
                Parent c=(Parent)(mContact.getCurContact());
                content = c.flowerDetail[position];
                reciverDate = c.getFlowerDate[position];
            }
            
            holder.content.setText(content);
            
            // The first two operands are ints, so month + 1 is added before concatenation:
            // getMonth 2 gives "3" and then the month label; getMonth is zero-based.
            String time = reciverDate.getMonth() + 1 + context.getString(R.string.month) 
                    + reciverDate.getDate() + context.getString(R.string.day);
            // Adds the year only when the record is from an earlier calendar year than now;
            // getYear counts from 1900, so a value N is shown as N + 1900.
            if (now.getYear() - reciverDate.getYear() > 0) {
                time = (reciverDate.getYear() + 1900) + context.getString(R.string.year) + time;
            }
            holder.date.setText(time);
            return convertView;
        }
    }
}
