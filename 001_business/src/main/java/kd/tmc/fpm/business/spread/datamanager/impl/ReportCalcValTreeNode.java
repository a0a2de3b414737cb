/*
 * A tree node that carries one ReportCalcVal and forwards most of its getters and setters to it,
 * so reading or writing a node's row, span, value or flags acts on the wrapped value directly.
 * Nodes are linked with addChild or addChildFirst, which set the child's parent and then call the
 * afterAddChild hook that subclasses use to record ancestors. The total summary, reference and
 * roll cell setters cascade through the whole subtree, while the other setters affect only this
 * node. getAllChildren flattens the subtree below a node for the tree-level searches.
 */
package kd.tmc.fpm.business.spread.datamanager.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldsUseType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;

/**
 * 报表计算节点
 *
 */
public class ReportCalcValTreeNode {

  /**
   * 树计算值
   */
  private ReportCalcVal calcVal;
  /**
   * 父节点
   */
  private ReportCalcValTreeNode parent;
  /**
   * 子节点
   */
  private List<ReportCalcValTreeNode> children;

  /**
   * 如果当前纬度下有多个维度，统计子维度的个数
   */
  private int leafChildCnt;

  /**
   * 标志是否跳过取值
   */
  private boolean skipVal;

  /**
   * 默认类型是文本
   */
  public ReportCalcValTreeNode() {
    // The wrapped value is created here so every delegating accessor works on a new node.
    // Replacing it with null through setCalcVal would make those accessors fail.
    calcVal = new ReportCalcVal();
    ReportValueType reportValueType = new ReportValueType();
    reportValueType.setReportCellType(ReportCellType.TEXT);
    calcVal.setValueType(reportValueType);
  }

  public List<ReportCalcValTreeNode> getAllChildren() {
    List<ReportCalcValTreeNode> allMemberList = new ArrayList<>();
    getAllChildren(this, allMemberList);
    return allMemberList;
  }

  private void getAllChildren(ReportCalcValTreeNode tree, List<ReportCalcValTreeNode> outValList) {
    // The starting node is skipped, so the result holds descendants only, with parents before
    // their children in depth-first order. A node with no children yields an empty list.
    if (tree != this) {
      outValList.add(tree);
    }
    if (tree.getChildren() == null) {
      return;
    }
    for (ReportCalcValTreeNode child : tree.getChildren()) {
      getAllChildren(child, outValList);
    }
  }

  public void addChild(ReportCalcValTreeNode child) {
    // The child list is created lazily, so getChildren returns null for a node that never received
    // a child.
    if (children == null) {
      children = new ArrayList<>(8);
    }
    children.add(child);
    child.setParent(this);
    // Runs after the parent link is set, and receives this node as the new parent; the base
    // version does nothing.
    child.afterAddChild(this);
  }

  protected void afterAddChild(ReportCalcValTreeNode treeNode){
  }

  public void addChildFirst(ReportCalcValTreeNode child) {
    if (children == null) {
      children = new ArrayList<>(8);
    }
    // Inserting at position 0 makes the child first in pre-order, and so it comes first when the
    // tree's leaf cache is rebuilt.
    children.add(0, child);
    child.setParent(this);
    child.afterAddChild(this);
  }

  public ReportCalcVal getCalcVal() {
    return calcVal;
  }

  public void setCalcVal(ReportCalcVal calcVal) {
    this.calcVal = calcVal;
  }

  public ReportCalcValTreeNode getParent() {
    return parent;
  }

  public void setParent(ReportCalcValTreeNode parent) {
    this.parent = parent;
  }

  public List<ReportCalcValTreeNode> getChildren() {
    return children;
  }

  public void setChildren(List<ReportCalcValTreeNode> children) {
    this.children = children;
  }

  public int getLeafChildCnt() {
    return leafChildCnt;
  }

  public void setLeafChildCnt(int leafChildCnt) {
    this.leafChildCnt = leafChildCnt;
  }

  public boolean isSkipVal() {
    return skipVal;
  }

  public void setSkipVal(boolean skipVal) {
    this.skipVal = skipVal;
  }

  public void setDimensionId(Long dimensionId){
    this.calcVal.setDimensionId(dimensionId);
  };
  public void setUseType(AuxiliaryFieldsUseType useType){
    this.calcVal.setUseType(useType);
  };

  public String getDimensionName() {
    return calcVal.getDimensionName();
  }

  public void setDimensionName(String dimensionName){
    calcVal.setDimensionName(dimensionName);
  };

  public String getDisplayVal() {
    return calcVal.getDisplayVal();
  }

  public void setDisplayVal(String displayVal){
    calcVal.setDisplayVal(displayVal);
  };

  public Object getValue (){
    return calcVal.getValue();
  }

  public void setValue(Object value){
    calcVal.setValue(value);
  };



  public int getCol() {
    return calcVal.getCol();
  }

  public void setCol(int col){
    calcVal.setCol(col);
  };


  public int getRow() {
    return calcVal.getRow();
  }

  public void setRow(int row){
    calcVal.setRow(row);
  };


  public int getColSpan() {
    return calcVal.getColSpan();
  }

  public void setColSpan(int colSpan){
    calcVal.setColSpan(colSpan);
  };


  public int getRowSpan() {
    return calcVal.getRowSpan();
  }

  public void setRowSpan(int rowSpan){
    calcVal.setRowSpan(rowSpan);
  };

  public int getLevel() {
    return calcVal.getLevel();
  }

  public void setLevel(int level){
    calcVal.setLevel(level);
  };

  public int getDimLevel() {
    return calcVal.getDimLevel();
  }

  public void setDimLevel(int dimLevel){
    calcVal.setDimLevel(dimLevel);
  };


  public boolean isEnable() {
    return calcVal.isEnable();
  }

  public void setEnable(boolean enable){
    calcVal.setEnable(enable);
  };


  public boolean isSummary() {
    return calcVal.isSummary();
  }

  public void setSummary(boolean summary){
    calcVal.setSummary(summary);
  };


  public boolean isTotalSummary() {
    return calcVal.isTotalSummary();
  }

  public void setTotalSummary(boolean totalSummary){
    calcVal.setTotalSummary(totalSummary);
    List<ReportCalcValTreeNode> children = getChildren();
    if (EmptyUtil.isEmpty(children)) {
      return;
    }
    for (ReportCalcValTreeNode childNode : children) {
      // The recursive call carries the flag to every descendant, not only to direct children.
      childNode.setTotalSummary(totalSummary);
      // Clearing the total summary also clears each child's little-summary flag, while setting it
      // keeps whatever the child already had; for example, true with a child whose flag is false
      // leaves it false. This node's own little-summary flag is not touched.
      childNode.setTotalSummaryOfLittleSummary(totalSummary && childNode.isTotalSummaryOfLittleSummary());
    }
  };

  public boolean isTotalSummaryOfLittleSummary() {
    return calcVal.isTotalSummaryOfLittleSummary();
  }

  public void setTotalSummaryOfLittleSummary(boolean totalSummaryOfLittleSummary){
    calcVal.setTotalSummaryOfLittleSummary(totalSummaryOfLittleSummary);
  };

  public void setReference(boolean reference) {
    calcVal.setReferenceCell(reference);
    List<ReportCalcValTreeNode> children = getChildren();
    if (EmptyUtil.isEmpty(children)) {
      return;
    }
    for (ReportCalcValTreeNode childNode : children) {
      // Like setTotalSummary, the reference flag is written to this node and to every descendant.
      childNode.setReference(reference);
    }
  }

  public boolean isRemark() {
    return calcVal.isRemarkCell();
  }

  public void setRemark(boolean remark) {
    calcVal.setRemarkCell(remark);
  }

  public void setDisplayType(DisplayTypeEnum displayType){
    calcVal.setDisplayType(displayType);
  };

  public void setMetric(boolean isMetric){
    calcVal.setMetric(isMetric);
  };

  public boolean isRollCell() {
    return calcVal.isRollCell();
  }

  public void setRollCell(boolean rollCell) {
    calcVal.setRollCell(rollCell);
    List<ReportCalcValTreeNode> children = getChildren();
    if (EmptyUtil.isEmpty(children)) {
      return;
    }
    for (ReportCalcValTreeNode childNode : children) {
      // Roll-cell state is pushed down to the whole subtree in the same way.
      childNode.setRollCell(rollCell);
    }
  }

  public int getColEnd() {
    // Last column covered by the cell: col 2 with colSpan 3 covers columns 2, 3 and 4, giving 4. A
    // span of 0 gives col minus one.
    return getCol() + getColSpan() - 1;
  }

  public int getRowEnd() {
    // Last row covered, computed the same way: row 10 with rowSpan 2 ends at row 11.
    return getRow() + getRowSpan() - 1;
  }
}
