/*
 * Serializable result of the tree data selector, holding the right tree's ids as a set and its
 * nodes as a list; both stay null until set.
 */
package kd.tmc.fpm.common.result;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/** 
 *  树数据选择器返回值对象
 */
public class TreeDataSelectedReturnData implements Serializable {
	
	/**
	 * The id set and the node list are set separately, and nothing here ties one to the other.
	 */
	private Set<String> rightTreeIdSet;
	
	private List<TreeDataSelectedNode> rightNodeList;

	public Set<String> getRightTreeIdSet() {
		return rightTreeIdSet;
	}

	public void setRightTreeIdSet(Set<String> rightTreeIdSet) {
		this.rightTreeIdSet = rightTreeIdSet;
	}

	public List<TreeDataSelectedNode> getRightNodeList() {
		return rightNodeList;
	}

	public void setRightNodeList(List<TreeDataSelectedNode> rightNodeList) {
		this.rightNodeList = rightNodeList;
	}

}
