/*
 * Lists a child's received-flower records, fetched from the server twenty at a time. onCreateView
 * sets up the title bar and sends the first request at position 0. handleMessage appends each
 * reply's records to flowerList, which the adapter reads by reference, then either builds the list
 * and footer for the first page or just refreshes it. Later pages are requested from position
 * flowerList.size(), either by tapping the footer or by scrolling to the end. showNextPage,
 * return_count and loadMore carry state from a request to its reply.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.SafflowerRecordsProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.contact.Parent;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.setting.FlowerDetailInfo;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;
import com.obnolio.xiaoxuntong.bj.widget.TopicListFooterView;

import java.util.ArrayList;
import java.util.List;

public class FlowerDetailByPageScreen extends ScreenBase implements AbsListView.OnScrollListener {

    public static final String TAG = FlowerDetailByPageScreen.class.getCanonicalName();

    Context context;

    ListView flowerDetailList;

    private List<FlowerDetailInfo> flowerList;
    
    private MSContact mContact;
    
    /**
     * Page size sent as the request length; formatFooter and onScroll also compare the reply count
     * against it to decide whether another page may exist.
     */
    private final int DEFAULT_RES_FLOWER_COUNT = 20;
    
    private FlowerDetailListAdapter adapter;
    
    private TopicListFooterView listFooter = null;
    
    /**
     * False until the first "more" request; it stays true afterwards, so only the first reply goes
     * through showPage and only that request shows the blocking progress dialog.
     */
    private boolean showNextPage = false;
    
    /**
     * 各状态见 OnScrollListener.SCROLL_STATE_IDLE
     */
    private int scrollState = 0;
    
    /**
     * Number of records in the latest reply, or 0 when it was empty; a full page (20) is the only
     * signal that more records may follow.
     */
    private int return_count = 0;

    /**
     * 防止多次重复请求更多
     */
    public boolean loadMore=true;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.flower_detail_list, container, false);
        context = v.getContext();
        TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
        topbar.setMode(1);
        mContact = MSContact.getContact();
        // In the child flower-detail state the signed-in user's own child is shown; otherwise the
        // current contact must be a Parent, or the cast fails.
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
        // No adapter yet; showPage sets it once the first reply arrives, with the footer already
        // added.
        flowerDetailList.setAdapter(null);
        flowerDetailList.setOnScrollListener(this);
        
        flowerList = new ArrayList<FlowerDetailInfo>();
        showNextPage=false;
        requestFlowerList(0);
        return v;
    }

    /**
     * 请求花朵详细列表
     */
    private void requestFlowerList(int startPos) {
        // Later pages keep the list usable and show progress in the footer instead of a dialog.
        if(!showNextPage){
            showInProgress(R.string.wait, true, true);
        }
        SafflowerRecordsProtocol pro = new SafflowerRecordsProtocol();
        pro.command = CMD.MSG_REQ_QUERY_SAFFLOWER_RECORD;
        pro.position = startPos;
        // The ID queried is the signed-in user's own ID in the child state, and the selected
        // contact's ID otherwise, matching the title chosen in onCreateView.
        if(engine.getCurState() == MS_STATE_CHILD_FLOWER_DETAIL){
            pro.length = DEFAULT_RES_FLOWER_COUNT;
            pro.parentID = UserManager.getInstance().getUserInfo().getUserId();
        }else{
            Parent c=(Parent)(mContact.getCurContact());
            pro.length = DEFAULT_RES_FLOWER_COUNT;
            pro.parentID =  c.getContactID();
        }
        engine
                .sendPack(new MSPackage(1, 0L, pro.clientPack()));
    }

    @Override
    public void handleMessage(Bundle data) {
        AbstractProtocol pack = (AbstractProtocol) data.get("pack");
        cancelInProgress();

        // Reset first, so a reply with no records leaves 0 here and formatFooter hides the footer.
        return_count=0;
        if (pack instanceof SafflowerRecordsProtocol) {
            SafflowerRecordsProtocol pro = (SafflowerRecordsProtocol) pack;
            if (pro.records != null && pro.records.length > 0) {
                for (int i = 0; i < pro.records.length; i++) {
                    FlowerDetailInfo flowerInfo = new FlowerDetailInfo(pro.records[i].content,
                            pro.records[i].date);
                    flowerList.add(flowerInfo);
                }
                // Re-enables scroll loading, which onScroll turned off when it sent the request.
                loadMore = true;
                return_count = pro.records.length;
            }else{
                if(showNextPage){
                    Toast.makeText(engine.getCurActivity(), getString(R.string.tip_no_more_data), Toast.LENGTH_SHORT).show();
                }
            }

            if(!showNextPage){
                showPage();
            }else{
                showNextPage();
            }
        }
    }

    /**
     * 整个页面第一次显示
     */
    private void showPage() {
        // Adapter and footer are created lazily and reused, and the footer-count check stops it
        // being added twice.
        if(adapter == null){
            adapter = new FlowerDetailListAdapter(context, flowerList);
        }
        
        if(listFooter == null){
            listFooter = (TopicListFooterView) engine.getCurActivity().getLayoutInflater().inflate(
                    R.layout.forum_pull_listview_footer, null);
        }
        if(flowerDetailList.getFooterViewsCount() <= 0){
            flowerDetailList.addFooterView(listFooter);
        }
        
        flowerDetailList.setAdapter(adapter);
        
        // The footer tap requests the next page without the loadMore guard that onScroll uses;
        // with no network it restores the "more" label and sends nothing.
        listFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listFooter.setMoreTextContent(getString(R.string.text_loading));
                listFooter.setProgressBarVisible(View.VISIBLE);

                if (!checkNetConnected(true)) {
                    listFooter.setMoreTextContent(getString(R.string.more));
                    listFooter.setProgressBarVisible(View.GONE);
                    return;
                }
                showNextPage = true;
                requestFlowerList(flowerList.size());
            }
        });
        formatFooter();
        return;
    }

    /**
     * 只需要刷新数据
     */
    private void showNextPage(){
        // The adapter holds the same list that handleMessage appended to, so a notify is enough to
        // show the new rows.
        adapter.notifyDataSetChanged();
        if(flowerDetailList.getFooterViewsCount() <= 0){
            flowerDetailList.addFooterView(listFooter);
        }
        formatFooter();
    }
    
    /**
     * 有更多的数据，则显示有更多的数据提示，否则就隐藏 footer view
     */
    private void formatFooter() {
        // Shows the footer only after a full page, e.g. 20 records gives 20 % 20 == 0 and the
        // footer stays; 13 records means the server ran out, so it is hidden.
        if (return_count > 0 && return_count % DEFAULT_RES_FLOWER_COUNT == 0) {
            listFooter.setMoreTextContent(getString(R.string.text_loading));
            listFooter.setProgressBarVisible(View.VISIBLE);
            listFooter.setSelfVisible(View.VISIBLE);
            flowerDetailList.setFooterDividersEnabled(true);
        } else {
            listFooter.setSelfVisible(View.GONE);
            flowerDetailList.setFooterDividersEnabled(false);
        }
        return;
    }

    @Override
    public void refresh(boolean init) {
        
    }

    @Override
    public void showInProgress(int text_id, boolean bIndeterminate, boolean bCancelable) {
        String text = getString(text_id);
        super.showInProgress(text, bIndeterminate, bCancelable);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // Continues only when the last row is visible, e.g. first 10, visible 11, total 21 (20
        // rows plus footer).
        if ((firstVisibleItem + visibleItemCount) != totalItemCount) {
            return;
        }
        // 0 is SCROLL_STATE_IDLE, so loading starts only while the user is scrolling, not from
        // layout passes.
        if ((scrollState) != 0) {
            if (return_count == DEFAULT_RES_FLOWER_COUNT && loadMore) {
                showNextPage = true;
                // Cleared before the request so further scroll events cannot send duplicates;
                // handleMessage sets it back only when records arrive.
                loadMore = false;
                if (!checkNetConnected(true)) {
                    listFooter.setMoreTextContent(getString(R.string.more));
                    listFooter.setProgressBarVisible(View.GONE);
                } else {
                    showNextPage = true;
                    requestFlowerList(flowerList.size());
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
    }
    
    /**
     * Wraps the screen's flowerList without copying it; getItem and getItemId return placeholders,
     * so rows are bound only through getView.
     */
    public class FlowerDetailListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<FlowerDetailInfo> mFlowerList;
        
        public FlowerDetailListAdapter(Context context, List<FlowerDetailInfo> list) {
            mInflater = LayoutInflater.from(context);
            mFlowerList = list;
        }
        
        @Override
        public int getCount() {
            return mFlowerList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        /**
         * Reuses a recycled row and its holder from the tag, finding the two TextViews only when
         * inflating a new row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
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
            
            FlowerDetailInfo flowerInfo = mFlowerList.get(position);
            
            holder.content.setText(flowerInfo.getContent());
            // Only month and day are shown; the year is dropped.
            holder.date.setText(Util.DateToString(flowerInfo.getReceivedDate(), "MM月dd日"));
            return convertView;
        }
    }
}
