/*
 * Models one node of a dimension-member tree that is linked several ways at once: upward through
 * parent, downward through a children map keyed by member ID, and sideways through next, brother,
 * per-dimension next maps and leaf head and tail pointers, which only the setters maintain. Nodes
 * can also reference other nodes, carry a formula and hold a transient data list. getDimInfoBean
 * walks from a node up through getAllParentNode to collect one member per dimension along its
 * path, skipping virtual nodes.
 */
package kd.tmc.fpm.business.domain.model.index.node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * description: 树形的节点结构
 *
 */
public class TreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 数据库id
     */
    private Long id;
    /**
     * 名称
     */
    private String name;
    /**
     * 维度ID
     */
    private Long dimId;
    /**
     * 成员ID
     */
    private Long memId;
    /**
     * 根节点
     */
    private boolean root;
    /**
     * 父节点
     */
    private TreeNode parent;
    /**
     * 子节点集合，以子节点的成员ID为key，子节点为值，方便根据成员ID快速检索
     */
    private LinkedHashMap<Long,TreeNode> children;
    /**
     * 顺序排列的下一个节点
     */
    private TreeNode next;
    /**
     * 顺序排列的下一个兄弟
     */
    private TreeNode brother;
    /**
     * 是否汇总节点
     */
    private boolean summary;
    /**
     * 是否叶子节点
     */
    private boolean leaf;
    /**
     * 引用的其他节点
     */
    private Set<TreeNode> refNodes;
    /**
     * 公式指标，存储/拼装公式
     */
    private String formula;

    /**
     * 节点挂载的数据列表，不参与序列化
     */
    private transient List<Object> dataList;

    /**
     * 是否维度末级节点（从索引所在维度来看）
     */
    private boolean dimLeaf;

    /**
     * 顺序排列的下一个不同维度节点的集合
     */
    private Map<Long,TreeNode> nextDimMemMap;

    /**
     * 虚节点，指该节点是由于表格行列互换导致的虚指标型节点
     */
    private boolean virtual;

    /**
     * 实指标头节点
     */
    private TreeNode leafHead;

    /**
     * 实指标尾节点
     */
    private TreeNode leafTail;

    /**
     * 虚指标对应的实节点
     */
    private TreeNode virtualRef;

    /**
     * Keyed by the child's member ID, so adding a second child with the same member ID replaces
     * the first while keeping the first one's position in iteration order; a null member ID is
     * allowed as one key. The child's parent is not set here, and getAllParentNode follows only
     * parent links.
     */
    public TreeNode addChild(TreeNode node){
        if(children == null){
            children = new LinkedHashMap<>(8);
        }
        children.put(node.getMemId(),node);
        return this;
    }

    /**
     * TreeNode does not override equals or hashCode, so the set keeps distinct instances by
     * identity and re-adding the same node has no effect.
     */
    public TreeNode addRefNodes(TreeNode node){
        if (refNodes == null) {
            refNodes = new HashSet<>(8);
        }
        refNodes.add(node);
        return this;
    }

    /**
     * dataList is transient, so after deserialization it is null until the next addData call
     * recreates it; getDataList can therefore return null.
     */
    public TreeNode addData(Object data){
        if (dataList == null) {
            dataList = new LinkedList<>();
        }
        dataList.add(data);
        return this;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public boolean isRoot() {
        return root;
    }

    public void setRoot(boolean root) {
        this.root = root;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public Long getMemId() {
        return memId;
    }

    public void setMemId(Long memId) {
        this.memId = memId;
    }

    public TreeNode getParent() {
        return parent;
    }

    public void setParent(TreeNode parent) {
        this.parent = parent;
    }

    public LinkedHashMap<Long, TreeNode> getChildren() {
        return children;
    }

    public void setChildren(LinkedHashMap<Long, TreeNode> children) {
        this.children = children;
    }

    public TreeNode getNext() {
        return next;
    }

    public void setNext(TreeNode next) {
        this.next = next;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public Set<TreeNode> getRefNodes() {
        return refNodes;
    }

    public void setRefNodes(Set<TreeNode> refNodes) {
        this.refNodes = refNodes;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public List<Object> getDataList() {
        return dataList;
    }

    public void setDataList(List<Object> dataList) {
        this.dataList = dataList;
    }

    public boolean isSummary() {
        return summary;
    }

    public void setSummary(boolean summary) {
        this.summary = summary;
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

    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    public TreeNode getVirtualRef() {
        return virtualRef;
    }

    public void setVirtualRef(TreeNode virtualRef) {
        this.virtualRef = virtualRef;
    }

    public boolean isDimLeaf() {
        return dimLeaf;
    }

    public void setDimLeaf(boolean dimLeaf) {
        this.dimLeaf = dimLeaf;
    }

    public Map<Long, TreeNode> getNextDimMemMap() {
        return nextDimMemMap;
    }

    public void setNextDimMemMap(Map<Long, TreeNode> nextDimMemMap) {
        this.nextDimMemMap = nextDimMemMap;
    }

    public TreeNode getBrother() {
        return brother;
    }

    public void setBrother(TreeNode brother) {
        this.brother = brother;
    }

    /**
     * Returns null when no name has been set.
     */
    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Walks the node itself and then each ancestor, nearest first, and keeps the first member
     * found for each dimension; virtual nodes and nodes with no dimension ID are skipped. For
     * example, node (dim 1, mem 10) under (dim 2, mem 20) under (dim 1, mem 5) gives dimensions
     * [1, 2] and members [10, 20].
     */
    public DimensionInfoBean getDimInfoBean(){
        DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
        List<Long> dimIdList = new ArrayList<>(6);
        List<Object> dimMemberIdList = new ArrayList<>(6);
        dimensionInfoBean.setDimensionIdList(dimIdList);
        dimensionInfoBean.setMemberIdList(dimMemberIdList);
        List<TreeNode> allParentNode = getAllParentNode();
        // The list is built fresh by getAllParentNode, so putting this node at index 0 makes it
        // win over any ancestor of the same dimension.
        allParentNode.add(0,this);
        for(TreeNode treeNode:allParentNode){
            if (!treeNode.isVirtual() &&
                    treeNode.getDimId()!=null &&
                    !dimIdList.contains(treeNode.getDimId())){
                dimIdList.add(treeNode.getDimId());
                dimMemberIdList.add(treeNode.getMemId());
            }
        }
        return dimensionInfoBean;
    }

    /**
     * Returns ancestors from the direct parent up to the top; a node with no parent yields an
     * empty list.
     */
    public List<TreeNode> getAllParentNode(){
        List<TreeNode> result = new ArrayList<>(16);
        getParentNode(this,result);
        return result;
    }

    /**
     * Recurses one call per level, so depth is bounded by the stack, and a parent chain that loops
     * back would not end until StackOverflowError.
     */
    private void getParentNode(TreeNode treeNode,List<TreeNode> outMemberList) {
        TreeNode parent = treeNode.getParent();
        if (parent != null) {
            outMemberList.add(parent);
            getParentNode(parent,outMemberList);
        }
    }

}
