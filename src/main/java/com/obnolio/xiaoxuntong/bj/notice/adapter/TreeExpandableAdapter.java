/*
 * Feeds an ExpandableListView from two parallel lists, groups and the members of each group.
 * Checkbox state lives in the ContactTreeNode objects themselves, not in the views. Each click
 * handler changes node flags and then calls notifyDataSetChanged, so every visible row redraws
 * from those flags. The lists are kept by reference, so the nodes and their checked state are
 * shared with whoever built them; updateListView swaps both lists together.
 */
package com.obnolio.xiaoxuntong.bj.notice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.notice.ContactTreeNode;

import java.util.ArrayList;
import java.util.List;

/**
 * 两级接收人列表（ExpandableListView）：一级为分组，二级为分组成员。
 * childList 与 groupList 下标对应。勾选分组即勾选其全部成员；成员全部勾选时分组也勾选。
 * 与 TreeListViewAdapter（一棵树展开成一维列表）不同，这里的数据是两个并列的列表。
 */
public class TreeExpandableAdapter extends BaseExpandableListAdapter {

	private LayoutInflater mInflater;
	/**
	 * These empty lists are replaced at once by the constructor's arguments.
	 */
	private List<ContactTreeNode> groupList = new ArrayList<ContactTreeNode>();
	private List<List<ContactTreeNode>> childList = new ArrayList<List<ContactTreeNode>>();

	private int mExpandOnIcon = R.drawable.addrbook_btn_close;		// 展开的图标
	private int mExpandOffIcon = R.drawable.addrbook_btn_open;		// 折叠的图标

	public TreeExpandableAdapter(Context context, List<ContactTreeNode> groupList, List<List<ContactTreeNode>> childList) {
		mInflater = LayoutInflater.from(context);
		this.groupList = groupList;
		this.childList = childList;
	}

	/**
	 * 替换显示的数据（如搜索过滤后）并刷新
	 */
	public void updateListView(List<ContactTreeNode> groupList, List<List<ContactTreeNode>> childList) {
		this.groupList = groupList;
		this.childList = childList;
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return groupList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Guards against childList being shorter than groupList; such a group reports 0 members
		// and the row shows "(0人)".
		if (groupPosition < childList.size()) {
			return childList.get(groupPosition).size();
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions and hasStableIds is false, so ids shift whenever updateListView
		// filters the data.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupHolder holder;
		if (convertView == null) {
			holder = new GroupHolder();
			convertView = mInflater.inflate(R.layout.addrbook_group_item, null);
			holder.expandOrNot = (ImageView) convertView.findViewById(R.id.iv_expanded);
			holder.title = (TextView) convertView.findViewById(R.id.addrbook_group_name);
			holder.cb = (CheckBox) convertView.findViewById(R.id.addrbook_user_cb);
			convertView.setTag(holder);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}

		final ContactTreeNode group = groupList.get(groupPosition);
		// The list's real expand state is copied into the node each time the row is bound.
		group.setExpanded(isExpanded);
		holder.expandOrNot.setImageResource(isExpanded ? mExpandOnIcon : mExpandOffIcon);
		// 分组名后显示成员数，例如 "一年级(3人)"
		holder.title.setText(group.getNodeName() + "(" + getChildrenCount(groupPosition) + "人)");
		holder.cb.setChecked(group.isChecked());
		// A new listener is set on every bind because a recycled view still carries the listener
		// of the group it showed before; this one captures the current group and position.
		holder.cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new state is toggled from the node's flag, not from the CheckBox, and pushed
				// to every member. Checking a group of 3 checks all 3; unchecking it clears all 3.
				boolean checked = !group.isChecked();
				group.setChecked(checked);
				if (groupPosition < childList.size()) {
					for (ContactTreeNode child : childList.get(groupPosition)) {
						child.setChecked(checked);
					}
				}
				notifyDataSetChanged();
			}
		});
		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ChildHolder holder;
		if (convertView == null) {
			holder = new ChildHolder();
			convertView = mInflater.inflate(R.layout.addrbook_user_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.addrbook_username);
			holder.cb = (CheckBox) convertView.findViewById(R.id.addrbook_user_cb);
			convertView.setTag(holder);
		} else {
			holder = (ChildHolder) convertView.getTag();
		}

		final ContactTreeNode child = childList.get(groupPosition).get(childPosition);
		holder.title.setText(child.getNodeName());
		holder.cb.setChecked(child.isChecked());
		holder.cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				child.setChecked(!child.isChecked());
				// 成员全部勾选时分组也勾选，否则取消分组勾选
				boolean isAllChecked = true;
				// The group flag is recomputed over all members after each click. With 3 members
				// and 2 already checked, checking the third checks the group; unchecking any one
				// then clears it.
				for (ContactTreeNode node : childList.get(groupPosition)) {
					if (!node.isChecked()) {
						isAllChecked = false;
						break;
					}
				}
				groupList.get(groupPosition).setChecked(isAllChecked);
				notifyDataSetChanged();
			}
		});
		// 与 TreeListViewAdapter 相同，每级缩进 30 像素
		convertView.setPadding(15 * child.getLevel() * 2, 5, 5, 5);
		return convertView;
	}

	/**
	 * The holders cache each row's views in its tag, so a recycled row skips findViewById.
	 */
	class GroupHolder {
		ImageView expandOrNot;
		TextView title;
		CheckBox cb;
	}

	class ChildHolder {
		TextView title;
		CheckBox cb;
	}
}
