/*
 * Flattens a tree of ContactTreeNode objects into rows for an Android list, showing a group's
 * children only while that group is expanded. Two preorder lists are kept: one holds every node
 * under the root and is used to gather checked nodes, and the other holds the visible rows and
 * backs getCount, getItem and getView. Expansion state lives on the nodes themselves, so each
 * toggle, root change or reveal request rebuilds the visible list and then calls
 * notifyDataSetChanged. Rows report taps through OnTreeNodeClickListener, which gets the tapped
 * node, its row position and all checked nodes.
 */
package com.obnolio.xiaoxuntong.bj.notice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.notice.ContactTreeNode;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TreeListViewAdapter extends BaseAdapter {
	/**
	 * Preorder of the whole tree regardless of expansion; filled by establishNodeList and cleared
	 * only by updateListView.
	 */
	private List<ContactTreeNode> mAllNodeList = new ArrayList<ContactTreeNode>();		// 全部树节点
	
	/**
	 * Preorder of the visible rows; rebuilt by setNodeListToShow, so row positions shift after
	 * every expand or fold.
	 */
	private List<ContactTreeNode> mShowNodeList = new ArrayList<ContactTreeNode>();			// 显示的树节点
	private List<ContactTreeNode> mShowNodeIDList = new LinkedList<ContactTreeNode>();
	
	private Context mContext;
	private LayoutInflater mInflater;	//转换器
	private ContactTreeNode mRoot;
	private ContactTreeNode mSelectedNode;
	
	private int mExpandOnIcon = R.drawable.addrbook_btn_close;		// 展开的图标
	private int mExpandOffIcon = R.drawable.addrbook_btn_open;		// 折叠的图标
	/**
	 * When false the root itself gets no row, and its children become the top rows.
	 */
	private boolean mShowRoot = true;
	
	private OnTreeNodeClickListener onTreeNodeClickListener;
	
	public TreeListViewAdapter(Context con, ContactTreeNode root, boolean bShowRoot){
		mContext = con;
		mInflater = (LayoutInflater)con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mRoot = root;
		mShowRoot = bShowRoot;
		establishNodeList(mRoot);
		setNodeListToShow();
	}
	
	public void setOnTreeNodeClickListener(OnTreeNodeClickListener onTreeNodeClickListener) {
		this.onTreeNodeClickListener = onTreeNodeClickListener;
	}
	
	/**
	 * Replaces mRoot and rebuilds both lists from it. Callers follow this with notifyDataSetChanged.
	 */
	public void updateListView(ContactTreeNode root) {
		mRoot = root;
		mAllNodeList.clear();
		establishNodeList(mRoot);
		setNodeListToShow();
	}
	
	public boolean getShowRoot() {
		return mShowRoot;
	}
	
	public List<ContactTreeNode> getAllLoadNodeList() {
		return mAllNodeList;
	}
	
	public void setShowRoot(boolean show) {
		if(mShowRoot != show) {
			mShowRoot = show;
			setNodeListToShow();
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Appends the node and then each descendant depth first, without clearing the list, so a
	 * second call on the same tree adds duplicates; updateListView clears before calling it.
	 */
	public void establishNodeList(ContactTreeNode node) {
		if(null != node) {
			mAllNodeList.add(node);
			if(!node.isLeaf()) {
				List<ContactTreeNode> list = node.getChildren();
				int size = list.size();
				for(int i=0; i<size; i++) {
					ContactTreeNode sonNode = list.get(i);
					establishNodeList(sonNode);
				}
			}
		}
	}
	
	private void setNodeListToShow() {
		// 清空显示ＩＤ列表
		mShowNodeList.clear();		
		mShowNodeIDList.clear();
		
		establishNodeListToShow(mRoot);
	}
	
	/**
	 * Example: root R is expanded with children A, a collapsed group holding a1 and a2, and leaf
	 * B; with mShowRoot false the rows are A, B, and after A is expanded they become A, a1, a2, B.
	 */
	private void establishNodeListToShow(ContactTreeNode node) {
		// 在显示表中根节点是否要显示
		if(mShowRoot || mRoot != node) {
			mShowNodeList.add(node);
		}
		
		if(null != node) {
			// Children of a folded group are skipped along with all their descendants, whatever
			// the descendants' own expansion flags.
			if(node.getExpanded() && !node.isLeaf()) {
				List<ContactTreeNode> list = node.getChildren();
				if(null == list) return;
				int size = list.size();
				for(int i=0; i<size; i++) {
					ContactTreeNode sonNode = list.get(i);
					establishNodeListToShow(sonNode);
				}
			}
		}
	}

	private void changeNodeExpandOrFold(ContactTreeNode node) {
		boolean expanded = node.getExpanded();
		node.setExpanded(!expanded);
	}	
	
	public ContactTreeNode getSelectorNode() {
		return mSelectedNode;
	}
	@Override
	public int getCount() {
		return mShowNodeList.size();
	}
	
	@Override
	public Object getItem(int position) {
		return mShowNodeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// 每次都重新创建行视图，不复用 convertView
		View view = null;
		String nodeName;

		// 选择第几行
		final ContactTreeNode node = mShowNodeList.get(position);
		if (null != node) {			
			if (null != view) {
				ViewHolder holder = (ViewHolder) view.getTag();
			} else {
				ViewHolder holder = new ViewHolder();
				
				// Leaves and groups use different layouts, and both must contain a CheckBox with
				// id addrbook_user_cb, which is looked up after this branch.
				if(node.isLeaf()) {
					// 如果节点是叶子
					view = mInflater.inflate(R.layout.addrbook_user_item, null);
					
					holder.title = (TextView) view.findViewById(R.id.addrbook_username);
					// 获得节点的名字
					nodeName = node.getNodeName();
				} else {
					view = mInflater.inflate(R.layout.addrbook_group_item, null);
					holder.layBlank = (LinearLayout) view.findViewById(R.id.lay_blank);
					holder.expandOrNot = (ImageView) view.findViewById(R.id.iv_expanded);
					holder.layTextContent = (LinearLayout) view.findViewById(R.id.lay_tv_content);
					holder.title = (TextView) view.findViewById(R.id.addrbook_group_name);
					
					// 获得节点的名字
					nodeName = node.getNodeName();
					// Groups below the top level show their direct child count, so a group with 12
					// children reads like "Name(12人)".
					if (node.getLevel() > 0) {
						nodeName += "(" + node.getChildren().size()	+ "人)"; 
					}
					
					// The row looks its node up again by position when tapped; this holds because
					// each toggle rebuilds the visible list and redraws every row.
					view.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							ContactTreeNode node = mShowNodeList.get(position);
							onClickNodeExpandOrFoldIcon(node);
						}
					});
					
					if(!node.isLeaf()) {		// 如果是组节点
						holder.expandOrNot.setImageResource(node.getExpanded() ? mExpandOnIcon : mExpandOffIcon);
						holder.expandOrNot.setVisibility(View.VISIBLE);
					} else {
						holder.expandOrNot.setVisibility(View.GONE);
					}
										
					holder.expandOrNot.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ContactTreeNode node = mShowNodeList.get(position);
							onClickNodeExpandOrFoldIcon(node);
						}
					});
				}

				holder.title.setText(nodeName);
				holder.cb = (CheckBox)view.findViewById(R.id.addrbook_user_cb);
				
				holder.cb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// After the check state is flipped through TreeHelper, every node in the
						// full tree is scanned, so checked nodes inside folded groups are also
						// reported to the listener.
						TreeHelper.setNodeChecked(node, !node.isChecked());
						List<ContactTreeNode> checkedList = new ArrayList<ContactTreeNode>();
						for(ContactTreeNode mNode : mAllNodeList) {
							if(mNode.isChecked()) {
								checkedList.add(mNode);
							}
						}
						// The listener gets onClick before onCheckChange, and the list is redrawn
						// whether or not a listener is set.
						if(onTreeNodeClickListener != null) {
							onTreeNodeClickListener.onClick(node, position);
							onTreeNodeClickListener.onCheckChange(node, position, checkedList);
						}
						notifyDataSetChanged();
					}
				});
				
				holder.cb.setChecked(node.isChecked());
				view.setTag(holder);
			}
			// Indents 30 pixels per level on the left, so a level 2 node starts 60 pixels in.
			view.setPadding(15 * node.getLevel() * 2, 5, 5, 5);
		}
		return view;
	}
	
	public class ViewHolder {
		CheckBox cb;
		LinearLayout layBlank;
		ImageView expandOrNot;
		LinearLayout layTextContent;
		ImageView nodeIcon;
		TextView title;
		boolean leaf;
	}
	
	// 设置节点是否显示
	public int setNodeShow(ContactTreeNode node) {
		// 展开所有的上级节点
		ContactTreeNode par = node.getParent();
		while(null != par) {
			par.setExpanded(true);
			par   = par.getParent();
		}
		
		setNodeListToShow();
		
		int index = 0;
		int size = mShowNodeList.size();
		for(index=0; index<size; index++) {
			if(node == mShowNodeList.get(index)) {
				break;
			}
		}
		
		if(index >= mShowNodeList.size()) {
			index = -1;	
		}
		notifyDataSetChanged();	
		return index;
	}
	
	// 点击每一行代表一个节点，node代表当前点击的节点
	public boolean onClickNodeIcon(ContactTreeNode node) {
		return onClickNodeExpandOrFoldIcon(node);
	}
	
	/**
	 * Folds or unfolds a group and redraws; leaves and null are ignored, and the result is true in
	 * every case.
	 */
	public boolean onClickNodeExpandOrFoldIcon(ContactTreeNode node) {
		if((node != null) && (!node.isLeaf())) {
			changeNodeExpandOrFold(node);
			setNodeListToShow();
			notifyDataSetChanged();
		}
		
		return true;
	}

	/**
	 * This getter and getAllLoadNodeList return the adapter's own lists, so a caller that changes
	 * them changes what the adapter works from.
	 */
	public List<ContactTreeNode> getShowNodeList() {
		return mShowNodeList;
	}
	
	public interface OnTreeNodeClickListener {
		void onClick(ContactTreeNode node, int position);
		void onCheckChange(ContactTreeNode node, int position, List<ContactTreeNode> checkedList);	
	}
}
