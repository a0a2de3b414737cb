/*
 * Builds a DimensionIndexTree level by level from the strategy's ordered dimension groups: each
 * dimension's member hierarchy is built beneath every open node left by the previous dimension,
 * tracked in currLeafList. A member with children becomes a normal node plus a virtual child
 * standing for the member itself. fillBaseInfo fills each open node's nextDimMemMap with the next
 * dimension's nodes. Final-dimension nodes become leaves chained by setNext. Scratch data in
 * tempBuildInfoMap flows from parent to child, and doBuildSumReference can then link leaves under
 * summary virtual nodes to matching leaves under their brothers.
 */
package kd.tmc.fpm.business.domain.model.index.generate;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;
import kd.tmc.fpm.business.domain.model.index.generate.strategy.IndexTreeGenerateStrategy;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;

/**
 * 维度索引树
 */
public class DimensionIndexTreeGenerator {

    /**
     * Supplies the dimension groups, each dimension's members, and whether and for which members
     * summary references are built.
     */
    private IndexTreeGenerateStrategy strategy;

    // 按照顺序构建树形结构  维度组list 维度list
    private List<List<DimensionInfo>> dimGrpList;

    // 最终的树
    private DimensionIndexTree tree;

    // 当前维度分析的节点集合
    private List<TreeNode> currLeafList;

    // 当前维度
    private Long currDimId;

    /**
     * True only while the last dimension of the last group is built; it decides whether new nodes
     * become final leaves or open nodes for the next dimension.
     */
    private boolean buildLeaf;

    // 保存构建过程中的临时变量
    private Map<TreeNode, BuildTempInfo> tempBuildInfoMap;

    public DimensionIndexTreeGenerator(IndexTreeGenerateStrategy strategy) {
        this.strategy = strategy;
    }

    /**
     * Each call resets tree, currLeafList and tempBuildInfoMap. If any dimension yields an empty
     * member list, currLeafList ends empty, later dimensions attach nothing and leafHead/leafTail
     * stay unset.
     */
    public DimensionIndexTree build(){
        tree = new DimensionIndexTree();
        currLeafList = new LinkedList<>();
        dimGrpList = strategy.getDimensionGroupList();
        checkArguments();
        currLeafList.add(tree.getRoot());
        initDimLeaf(tree.getRoot());
        tempBuildInfoMap = new HashMap<>(8);
        // 依次构建维度组
        for (int i = 0; i < dimGrpList.size(); i++) {
            List<DimensionInfo> dimGrp = dimGrpList.get(i);
            boolean lastDim = i == dimGrpList.size() - 1;
            buildDim(dimGrp, lastDim);
        }
        if(currLeafList.size() > 0) {
            tree.setLeafHead(currLeafList.get(0));
            tree.setLeafTail(currLeafList.get(currLeafList.size() - 1));
        }
        // 建立虚拟节点与兄弟虚拟节点之间的引用
        if (strategy.buildSummaryReference()) {
            doBuildSumReference();
        }
        return tree;
    }

    private void checkArguments() {
        for (List<DimensionInfo> dimensions : dimGrpList) {
            for (DimensionInfo dimension : dimensions) {
                if (dimension.getDimType() == DimensionType.DETAILDIM) {
                    throw new IllegalArgumentException("Only main dimension can build index tree.");
                }
            }
        }
    }

    private BuildTempInfo getBuildInfo(TreeNode treeNode){
        return tempBuildInfoMap.computeIfAbsent(treeNode, o -> new BuildTempInfo());
    }

    private void buildDim(List<DimensionInfo> dimList, boolean lastDimLocation) {

        for (int i = 0; i < dimList.size(); i++) {
            DimensionInfo dimension = dimList.get(i);
            // currDimId must be set before doBuildDim, because fillBaseInfo stamps it on every
            // node created for this dimension.
            currDimId = dimension.getDimensionId();
            // 保存维度顺序
            tree.getDimIdSort().add(dimension.getDimensionId());
            // 获取维度成员
            List<MemberInfo> memberList = strategy.getDimMemberList(dimension);
            // 维度组内位置
            boolean currDirectionLastDim = i == dimList.size() - 1;
            // 是否记录叶子
            buildLeaf = currDirectionLastDim && lastDimLocation;
            doBuildDim(memberList);
        }
    }

    /**
     * Pairs leaves by position: the i-th leaf in a top virtual node's leafHead..leafTail range
     * gets a reference to the i-th leaf in each later brother's range, following next pointers.
     * The walk stops once either range reaches its tail, e.g. V1..V3 against B1..B2 gives V1->B1
     * and V2->B2. A top virtual node that is itself a leaf gets one reference per brother.
     */
    private void doBuildSumReference() {
        // 所有合计节点
        for (TreeNode topVirtualNode : tree.getTopVirtualNodes()) {
            // 合计节点的兄弟节点
            TreeNode virtualBrother = topVirtualNode.getBrother();
            int curLeafCnt = -1;
            // 查找兄弟节点
            while (virtualBrother != null) {
                int curCnt = 0;
                // 对应合计的所有叶子节点
                TreeNode virtualLeaf = topVirtualNode.getLeafHead();
                TreeNode brotherLeaf = virtualBrother.getLeafHead();
                boolean last = virtualLeaf == topVirtualNode.getLeafTail() || brotherLeaf == virtualBrother.getLeafTail();
                while (virtualLeaf != null && brotherLeaf != null) {
                    virtualLeaf.addRefNodes(brotherLeaf);
                    if (topVirtualNode == virtualLeaf) {
                        break;
                    }
                    virtualLeaf = virtualLeaf.getNext();
                    brotherLeaf = brotherLeaf.getNext();
                    curCnt ++;
                    if (last) { break; }
                    if (virtualLeaf == topVirtualNode.getLeafTail() || brotherLeaf == virtualBrother.getLeafTail()) {
                        last = true;
                    }
                }
                if (curLeafCnt == -1) {
                    curLeafCnt = curCnt;
                }
                virtualBrother = virtualBrother.getBrother();
            }
        }
    }

    private void doBuildDim(List<MemberInfo> memberList) {
        // 叶子节点
        List<TreeNode> leafList = fetchCurrLeafList();
        for(TreeNode pNode : leafList) {
            if (EmptyUtil.isEmpty(memberList)) {
                continue;
            }
            // Recording pNode as prevDimLeaf makes fillBaseInfo register every node built beneath
            // it, at any depth, in pNode's nextDimMemMap.
            BuildTempInfo buildInfo = getBuildInfo(pNode);
            buildInfo.prevDimLeaf = pNode;
            for (MemberInfo member : memberList) {
                TreeNode treeNode = buildMemberTree(pNode, member, false);
                if (null != treeNode) {
                    pNode.addChild(treeNode);
                }
            }
        }
    }

    /**
     * The old open nodes become this dimension's parents, while addLeafNode refills the cleared
     * currLeafList with the new ones.
     */
    private List<TreeNode> fetchCurrLeafList() {
        List<TreeNode> leafList = new LinkedList<>(currLeafList);
        currLeafList.clear();
        return leafList;
    }

    /**
     * Example: member A with children A1 and A2 yields normal node A holding virtual node A' and
     * nodes A1 and A2; addLeafNode sees A', A1, A2 in that order, so A' stands for A itself as an
     * open node or leaf while A only groups them.
     */
    private TreeNode buildMemberTree(TreeNode pNode, MemberInfo member, boolean isVirtualBrother) {
        boolean curContainsTopVNode = false;
        TreeNode treeNode;
        List<MemberInfo> children = member.getChildren();
        if (children.size() > 0) {
            treeNode = createNormalNode(pNode, member);
            BuildTempInfo buildInfo = getBuildInfo(treeNode);
            if (isVirtualBrother) {
                buildInfo.topBrotherNode = treeNode;
            }
            TreeNode vNode = createVirtualNode(treeNode, member);
            BuildTempInfo vNodeBuildInfo = getBuildInfo(vNode);
            // A node that inherits a topVNode, such as one built in a later dimension beneath a
            // top virtual node, cannot start a new one; the children of a new top node are built
            // with isVirtualBrother true, so each records itself as topBrotherNode.
            if (buildInfo.topVNode == null
                    && strategy.buildSummaryReference()
                    && strategy.isSummaryNode(member)) {
                curContainsTopVNode = true;
                vNodeBuildInfo.topVNode = vNode;
                tree.getTopVirtualNodes().add(vNode);
            }
            if (buildLeaf) {
                vNode.setLeaf(true);
                tree.getLeafList().add(vNode);
                vNode.setSummary(vNodeBuildInfo.topVNode != null);
            }else{
                initDimLeaf(vNode);
            }
            addLeafNode(vNode);
            treeNode.addChild(vNode);

            for (MemberInfo child : children) {
                TreeNode childNode = buildMemberTree(treeNode, child, curContainsTopVNode);
                treeNode.addChild(childNode);
            }

            if (curContainsTopVNode) {
                // Chains treeNode's children, the virtual node among them, via setBrother in the
                // order getChildren() yields them, so doBuildSumReference can walk from the top
                // virtual node to the brothers after it.
                buildNodeBrotherPtr(treeNode.getChildren().values());
            }
        } else {
            if (buildLeaf) {
                treeNode = createLeafNode(pNode, member);
                treeNode.setSummary(getBuildInfo(treeNode).topVNode != null);
            } else{
                treeNode = createNormalNode(pNode, member);
                initDimLeaf(treeNode);
            }
            if (isVirtualBrother) {
                getBuildInfo(treeNode).topBrotherNode = treeNode;
            }
            addLeafNode(treeNode);
        }
        return treeNode;
    }

    /**
     * For final leaves, links the previous leaf's next to this node, forming one chain across the
     * tree in creation order. It also widens the leafHead/leafTail range of the enclosing top
     * virtual node and top brother node: head is set once, tail moves to each newer leaf.
     */
    private void addLeafNode(TreeNode node) {
        if (buildLeaf && currLeafList.size() > 0) {
            currLeafList.get(currLeafList.size() - 1).setNext(node);
        }
        if (buildLeaf) {
            BuildTempInfo buildInfo = getBuildInfo(node);
            TreeNode topVirtualNode = buildInfo.topVNode;
            TreeNode topVirtualBrother = buildInfo.topBrotherNode;
            if (topVirtualNode != null) {
                if (topVirtualNode.getLeafHead() == null) {
                    topVirtualNode.setLeafHead(node);
                }
                topVirtualNode.setLeafTail(node);
            }
            if (topVirtualBrother != null) {
                if (topVirtualBrother.getLeafHead() == null) {
                    topVirtualBrother.setLeafHead(node);
                }
                topVirtualBrother.setLeafTail(node);
            }
        }
        currLeafList.add(node);
    }


    private void buildNodeBrotherPtr(Iterable<TreeNode> nodeList) {
        TreeNode prevNode = null;
        for (TreeNode node : nodeList) {
            if (prevNode != null) {
                prevNode.setBrother(node);
            }
            prevNode = node;
        }
    }


    private TreeNode createLeafNode(TreeNode pNode, MemberInfo member) {
        TreeNode leafNode = new TreeNode();
        leafNode.setLeaf(true);
        tree.getLeafList().add(leafNode);
        fillBaseInfo(leafNode, pNode, member);
        return leafNode;
    }

    private TreeNode createNormalNode(TreeNode pNode, MemberInfo member) {
        TreeNode treeNode = new TreeNode();
        fillBaseInfo(treeNode, pNode, member);
        return treeNode;
    }

    private TreeNode createVirtualNode(TreeNode pNode, MemberInfo member) {
        TreeNode virtualNode = new TreeNode();
        virtualNode.setVirtual(true);
        virtualNode.setVirtualRef(pNode);
        fillBaseInfo(virtualNode, pNode, member);
        return virtualNode;
    }

    /**
     * Copies the parent's scratch data, so topVNode, topBrotherNode and prevDimLeaf flow down
     * unless overwritten afterwards. Since the virtual node shares its normal node's member id, it
     * replaces that node in prevDimLeaf's nextDimMemMap; prevDimLeaf must be set, which doBuildDim
     * ensures for top-level members.
     */
    private void fillBaseInfo(TreeNode node, TreeNode pNode, MemberInfo member) {
        node.setParent(pNode);
        node.setDimId(currDimId);
        node.setMemId(member.getMemberId());
        node.setName(member.getName());
        BuildTempInfo buildInfo = getBuildInfo(node);
        BuildTempInfo pNodeBuildInfo = getBuildInfo(pNode);
        buildInfo.prevDimLeaf = pNodeBuildInfo.prevDimLeaf;
        buildInfo.topVNode = pNodeBuildInfo.topVNode;
        buildInfo.topBrotherNode = pNodeBuildInfo.topBrotherNode;
        buildInfo.prevDimLeaf.getNextDimMemMap().put(node.getMemId(), node);
    }

    private void initDimLeaf(TreeNode node) {
        node.setNextDimMemMap(new HashMap<>(8));
        node.setDimLeaf(true);
    }

    /**
     * Per-node scratch data used only while building, kept in tempBuildInfoMap rather than on the
     * nodes.
     */
    private static class BuildTempInfo{

        // 最上层的虚拟节点
        TreeNode topVNode;

        // 最上层的虚拟兄弟节点
        TreeNode topBrotherNode;

        /**
         * Open node of the previous dimension under which this node was built; fillBaseInfo
         * registers the node in its nextDimMemMap.
         */
        TreeNode prevDimLeaf;

    }

}
