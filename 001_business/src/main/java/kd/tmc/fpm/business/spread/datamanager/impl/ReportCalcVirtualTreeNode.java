/*
 * A placeholder node that records its nearest ancestor of the exact base node class and hands it
 * on to virtual children, so a chain of virtual nodes shares one real parent.
 */
package kd.tmc.fpm.business.spread.datamanager.impl;

/**
 * 虚拟节点
 */
public class ReportCalcVirtualTreeNode extends ReportCalcValTreeNode {

  //实际最近父节点
  private ReportCalcValTreeNode notVirtualParent;

  public ReportCalcValTreeNode getNotVirtualParent() {
    return notVirtualParent;
  }

  public void setNotVirtualParent(ReportCalcValTreeNode notVirtualParent) {
    this.notVirtualParent = notVirtualParent;
  }

  @Override
  public void addChild(ReportCalcValTreeNode child) {
    super.addChild(child);
    // A virtual child ignores the base hook call, because this node is not a plain node, so this
    // second call gives it the nearest real ancestor. That ancestor must already be set here.
    child.afterAddChild(getNotVirtualParent());
  }

  @Override
  protected void afterAddChild(ReportCalcValTreeNode treeNode) {
    // The exact class is compared, so only plain ReportCalcValTreeNode instances are recorded;
    // virtual nodes and any other subclass are ignored.
    if (ReportCalcValTreeNode.class != treeNode.getClass()) {
      return;
    }
    setNotVirtualParent(treeNode);
  }
}
