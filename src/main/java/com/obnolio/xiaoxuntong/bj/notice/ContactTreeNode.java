/*
 * A mutable node for the recipient picker tree. It holds a name, level, id and type, plus two UI
 * flags, checked and expanded, that adapters change in place. Parent and children links are set
 * separately, so callers must keep them consistent.
 */
package com.obnolio.xiaoxuntong.bj.notice;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知接收人树的节点：level 0 学校（id -1），1 分组，2 成员。
 * nodeType 为分组类型（ContactGroup.groupType）。
 * 构造时只记下父节点，不会自动加入父节点的子节点列表，需要调用 addChildNode。
 */
public class ContactTreeNode {
	private ContactTreeNode parent = null;
	private List<ContactTreeNode> children = new ArrayList<ContactTreeNode>();
	private String nodeName;
	private int level;
	private long id;
	private int nodeType = 0;
	private boolean isChecked = false;
	private boolean isExpanded = false;

	public ContactTreeNode(ContactTreeNode parent, String nodeName, int level, long id) {
		this.parent = parent;
		this.nodeName = nodeName;
		this.level = level;
		this.id = id;
	}

	/**
	 * The byte nodeType widens to int; otherwise this matches the four-argument constructor.
	 */
	public ContactTreeNode(ContactTreeNode parent, String nodeName, int level, long id, byte nodeType) {
		this(parent, nodeName, level, id);
		this.nodeType = nodeType;
	}

	/**
	 * This always builds a node with no parent, so isRoot is true until setParent is called.
	 */
	public ContactTreeNode(String nodeName, int level, long id, int nodeType) {
		this(null, nodeName, level, id);
		this.nodeType = nodeType;
	}

	/**
	 * This neither sets the node's parent nor checks for duplicates, so adding the same node twice
	 * lists it twice.
	 */
	public void addChildNode(ContactTreeNode node) {
		children.add(node);
	}

	/**
	 * 从不为 null
	 */
	public List<ContactTreeNode> getChildren() {
		return children;
	}

	public ContactTreeNode getParent() {
		return parent;
	}

	public void setParent(ContactTreeNode parent) {
		this.parent = parent;
	}

	/**
	 * 没有子节点
	 */
	public boolean isLeaf() {
		// Only the children list decides this, so a level-2 member and a group with no members
		// both count as leaves.
		return children.isEmpty();
	}

	/**
	 * 没有父节点
	 */
	public boolean isRoot() {
		return parent == null;
	}

	public String getNodeName() {
		return nodeName;
	}

	public int getLevel() {
		return level;
	}

	public long getId() {
		return id;
	}

	public int getNodeType() {
		return nodeType;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public boolean getExpanded() {
		return isExpanded;
	}

	public void setExpanded(boolean isExpanded) {
		this.isExpanded = isExpanded;
	}
}
