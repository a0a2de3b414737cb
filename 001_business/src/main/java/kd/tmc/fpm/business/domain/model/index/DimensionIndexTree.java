/*
 * Looks up nodes of a tree in which each level stands for one dimension, in dimIdSort order, and
 * each edge is keyed by a member ID. A query's member IDs are reordered into that dimension order
 * and followed from the root one level at a time, so a hit is the node at the end of the full
 * member path. The clear methods empty the data lists of matched nodes, or of every node in
 * leafList, and leave the tree shape as it is. The tree and its lists are filled through the
 * setters or through the live lists the getters return.
 */
package kd.tmc.fpm.business.domain.model.index;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 维度索引树
 */
public class DimensionIndexTree implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Log logger = LogFactory.getLog(DimensionIndexTree.class);

	/**
	 * 根节点
	 */
	private TreeNode root;

	/**
	 * 叶子节点链表头部
	 */
	private TreeNode leafHead;

	/**
	 * 叶子节点链表尾部
	 */
	private TreeNode leafTail;

	/**
	 * 叶子节点列表
	 */
	private List<TreeNode> leafList;

	/**
	 * 最上层虚拟节点
	 */
	private List<TreeNode> topVirtualNodes;

	/**
	 * 维度排序 ID
	 */
	private List<Long> dimIdSort;

	public DimensionIndexTree() {
		this(new TreeNode());
	}

	public DimensionIndexTree(TreeNode root) {
		this.root = root;
		this.topVirtualNodes = new ArrayList<>(8);
		this.dimIdSort = new ArrayList<>(8);
		this.leafList = new ArrayList<>(8);
	}

	public TreeNode find(DimensionInfoBean dimensionInfo) {
		// Member IDs that are not Long are dropped before matching; the rest pair with dimension
		// IDs by position.
		List<Long> memIdList = dimensionInfo.getMemberIdList().stream()
				.filter(o -> o instanceof Long)
				.map(o -> (Long) o)
				.collect(Collectors.toList());
		return find(dimensionInfo.getDimensionIdList(), memIdList);
	}

	/**
	 * 清除数据
	 */
	public void clearTreeNodeData() {
		// Only data lists are cleared; the nodes stay in the tree and in leafList.
		if (EmptyUtil.isEmpty(leafList)) {
			return;
		}
		leafList.stream()
				.filter(node -> EmptyUtil.isNoEmpty(node.getDataList()))
				.forEach(node -> node.getDataList().clear());
	}

	/**
	 * 根据维度清除数据
	 * @param dimensionInfoBean 维度信息
	 */
	public void clearTreeNodeData(DimensionInfoBean dimensionInfoBean) {
		this.clearTreeNodeData(Collections.singleton(dimensionInfoBean));
	}

	/**
	 * 根据维度清除数据
	 * @param dimensionInfoBeans 维度信息
	 */
	public void clearTreeNodeData(Set<DimensionInfoBean> dimensionInfoBeans) {
		// Beans whose path finds no node are skipped.
		dimensionInfoBeans.stream()
				.map(this::find)
				.filter(Objects::nonNull)
				.filter(node -> EmptyUtil.isNoEmpty(node.getDataList()))
				.forEach(node -> node.getDataList().clear());
	}

	private TreeNode find(List<Long> dimIdList, List<Long> dimMemIdList) {
		List<Long> sortedMemIdList = sortDimMemIdList(dimIdList, dimMemIdList);
		// Example: dimIdSort [3,7] and sorted members [30,70] go from root to child 30, then to
		// its child 70. A missing child stops the walk with null. An empty sorted list leaves node
		// at root, which is also reported as null, so the root is never returned.
		TreeNode node = root;
		for (Long memId : sortedMemIdList) {
			Map<Long, TreeNode> children = node.getNextDimMemMap();
			node = children.get(memId);
			if (node == null) {
				break;
			}
		}
		return node == root ? null : node;
	}

	/**
	 * Reorders member IDs into the tree's dimension order. Example: dimIdList [7,3], members
	 * [70,30], dimIdSort [3,7] gives [30,70]. A dimension absent from dimIdList is logged and an
	 * empty list is returned, so no node is matched.
	 */
	private List<Long> sortDimMemIdList(List<Long> dimIdList, List<Long> dimMemIdList) {
		List<Long> sortedList = new ArrayList<>(dimMemIdList.size());
		Map<Long, Integer> dimIdToIdxMap = getDimIdToSortedIdxMap(dimIdList);
		// Only dimensions in dimIdSort are used; extra entries in dimIdList are ignored.
		for (Long dimId : dimIdSort) {
			Integer idx = dimIdToIdxMap.get(dimId);
			if (Objects.isNull(idx)) {
				logger.info("找不到的维度【{}】", dimId);
				return Collections.emptyList();
			}
			sortedList.add(dimMemIdList.get(idx));
		}
		return sortedList;
	}

	private Map<Long, Integer> getDimIdToSortedIdxMap(List<Long> dimIdList) {
		Map<Long, Integer> dimIdToIdxMap = new HashMap<>(dimIdList.size());
		// If an ID repeats, its last position wins.
		for (int i = 0; i < dimIdList.size(); i++) {
			dimIdToIdxMap.put(dimIdList.get(i), i);
		}
		return dimIdToIdxMap;
	}

	public TreeNode getRoot() {
		return root;
	}

	public void setRoot(TreeNode root) {
		this.root = root;
	}

	public List<TreeNode> getTopVirtualNodes() {
		return topVirtualNodes;
	}

	public void setTopVirtualNodes(List<TreeNode> topVirtualNodes) {
		this.topVirtualNodes = topVirtualNodes;
	}

	public List<TreeNode> getLeafList() {
		return leafList;
	}

	public void setLeafList(List<TreeNode> leafList) {
		this.leafList = leafList;
	}

	public TreeNode getLeafHead() {
		return leafHead;
	}

	public void setLeafHead(TreeNode leafHead) {
		this.leafHead = leafHead;
	}

	public TreeNode getLeafTail() {
		return leafTail;
	}

	public void setLeafTail(TreeNode leafTail) {
		this.leafTail = leafTail;
	}

	public List<Long> getDimIdSort() {
		return dimIdSort;
	}

	public void setDimIdSort(List<Long> dimIdSort) {
		this.dimIdSort = dimIdSort;
	}
}
