/*
 * Keeps check states consistent in the contact tree: checking a node sets the same state on it and
 * every descendant, then walks up so each ancestor is checked exactly when all its children are.
 */
package com.obnolio.xiaoxuntong.bj.notice.adapter;

import com.obnolio.xiaoxuntong.bj.notice.ContactTreeNode;

public class TreeHelper {
	public static void setNodeChecked(ContactTreeNode node,boolean isChecked){
		node.setChecked(isChecked);
		setChildrenNodeChecked(node,isChecked);
		setParentNodeChecked(node);
	}
	
	/**
	 * 处理所有子节点
	 * @param node【选择的节点】
	 * @param isChecked
	 */
	private static void setChildrenNodeChecked(ContactTreeNode node,boolean isChecked){
		node.setChecked(isChecked);
		if(!node.isLeaf()){
			for (ContactTreeNode n : node.getChildren()) {
				setChildrenNodeChecked(n, isChecked);
			}
		}else{
			return;
		}
	}
	
	/**
	 * 递归处理父节点
	 * @param node【选择的节点】
	 */
	private static void setParentNodeChecked(ContactTreeNode node){
		// Unchecking one member, for example, unchecks its group and every ancestor above it.
		if(!node.isRoot()){
			ContactTreeNode rootNode = node.getParent();
			boolean isAllChecked = true;
			for (ContactTreeNode n : rootNode.getChildren()) {
				if(!n.isChecked()){
					isAllChecked = false;
					break;
				}
			}
			if(isAllChecked){
				rootNode.setChecked(true);
			}else{
				rootNode.setChecked(false);
			}
			setParentNodeChecked(rootNode);
		}else{
			return;
		}
	}

}
