/*
 * Wraps a tree of ReportCalcValTreeNode and caches its leaves, so that a position index can be
 * turned into the chain of dimension values above one leaf. The constructor collects the leaves in
 * depth-first pre-order and stamps each node with its depth as its dimension level. The leaf cache
 * is not updated on its own, so refreshTree must be called after the node structure changes. The
 * root only acts as a container: every upward walk stops before it, and getAllChildren never
 * includes it.
 */
package kd.tmc.fpm.business.spread.datamanager.impl;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 计算树
 *
 */
public class ReportCalcTree {

  private ReportCalcValTreeNode root;

  /**
   * Childless descendants in pre-order, so position i is the i-th leaf in left-to-right or
   * top-to-bottom order.
   */
  private List<ReportCalcValTreeNode> leafList;

  public ReportCalcTree() {
  }

  public ReportCalcTree(ReportCalcValTreeNode root) {
    this.root = root;
    this.leafList = root.getAllChildren().stream()
        .filter(o -> CollectionUtils.isEmpty(o.getChildren()))
        .collect(Collectors.toList());
    rebuildDimLevel();
  }

  public List<ReportCalcVal> getDimCalcValList(int index, int offset) {
    // Only the upper bound is checked, so index must not be smaller than offset. For example,
    // index 5 with offset 2 selects leaf 3, and with 4 leaves index 7 returns an empty list.
    int realIdx = index - offset;
    if (realIdx > leafList.size() - 1) {
      return Collections.emptyList();
    }
    List<ReportCalcVal> calcValList = new LinkedList<>();
    ReportCalcValTreeNode node = leafList.get(realIdx);
    // Walks from the leaf up to, but not including, the root, so the list starts with the leaf's
    // own value and ends with the top-level ancestor. Skipped nodes and nodes lacking a dimension
    // id or value are left out.
    while (node != null && node != root) {
      if (!node.isSkipVal() && node.getCalcVal().getDimensionId() != null
          && node.getCalcVal().getValue() != null) {
        calcValList.add(node.getCalcVal());
      }
      node = node.getParent();
    }
    return calcValList;
  }

  public DimensionInfoBean getDimInfoByLocation(int index, int offset) {
    int realIdx = index - offset;
    if (realIdx > leafList.size() - 1) {
      return new DimensionInfoBean();
    }
    List<Long> dimIdList = new LinkedList<>();
    List<Object> dimMemIdList = new LinkedList<>();
    ReportCalcValTreeNode node = leafList.get(realIdx);
    while (node != null && node != root) {
      // Same walk as getDimCalcValList, but remark cells are also excluded. Ids and member values
      // are kept in two parallel lists at matching positions.
      if (!node.isSkipVal() && node.getCalcVal().getDimensionId() != null
          && node.getCalcVal().getValue() != null && !node.isRemark()) {
        dimIdList.add(node.getCalcVal().getDimensionId());
        dimMemIdList.add(node.getCalcVal().getValue());
      }
      node = node.getParent();
    }
    return DimensionInfoBean.of(dimIdList, dimMemIdList);
  }

  public ReportCalcValTreeNode getRoot() {
    return root;
  }

  public void setRoot(ReportCalcValTreeNode root) {
    this.root = root;
  }

  public List<ReportCalcValTreeNode> getLeafList() {
    return leafList;
  }

  public void setLeafList(List<ReportCalcValTreeNode> leafList) {
    this.leafList = leafList;
  }

  public ReportCalcValTreeNode findNode(int row, int col) {
    // Searches every descendant in pre-order and returns the first whose cell matches. The root
    // itself is never matched, and null means no node sits at that cell.
    Optional<ReportCalcValTreeNode> first = root.getAllChildren().stream()
        .filter(Objects::nonNull)
        .filter(o -> o.getCalcVal().getRow() == row && o.getCalcVal().getCol() == col)
        .findFirst();
    if (first.isPresent()) {
      return first.get();
    }
    return null;
  }

  public void refreshTree() {
    // Recomputes only the leaf cache; dimension levels stay as the constructor set them.
    this.leafList = root.getAllChildren().stream()
        .filter(o -> CollectionUtils.isEmpty(o.getChildren()))
        .collect(Collectors.toList());
  }

  /**
   * 所有节点的row + 3
   */
  public void updateIndex() {
    // The root keeps its row because getAllChildren excludes it.
    root.getAllChildren().stream().forEach(o -> o.setRow(o.getRow() + 3));
  }

  public boolean isRoot(ReportCalcValTreeNode node) {
    return node == root;
  }

  private void rebuildDimLevel() {
    rebuildDimLevel(this.root.getChildren(), 1);
  }

  /**
   * Direct children of the root get level 1 and each generation below adds one, so a leaf three
   * steps under the root gets level 3.
   */
  public void rebuildDimLevel(List<ReportCalcValTreeNode> children, int level) {
    if (EmptyUtil.isEmpty(children)) {
      return;
    }
    for (ReportCalcValTreeNode child : children) {
      child.setDimLevel(level);
      rebuildDimLevel(child.getChildren(), level + 1);
    }
  }
}
