/*
 * Finds which subject member ids are affected when some subjects change, using a dependency graph
 * built from a report template's account settings. Construction resolves the subject dimension,
 * builds one formula per selected account setting, and links each formula's left subject id to its
 * right operand ids, in that order. All four public lookup methods go through findSubjectId. That
 * method walks the graph from each given id with a fresh visitor, collects every visited id, and
 * then widens the result through fillRelateNode.
 */
package kd.tmc.fpm.business.domain.formula;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.helper.FormulaHelper;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.IDAGManager;
import kd.tmc.fpm.business.spread.formula.IDAGVisit;
import kd.tmc.fpm.business.spread.formula.impl.DAGEdge;
import kd.tmc.fpm.business.spread.formula.impl.DAGManager;
import kd.tmc.fpm.business.spread.formula.impl.DAGNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGNodeVisitListener;
import kd.tmc.fpm.business.spread.formula.impl.DAGVisit;

import org.apache.commons.collections.CollectionUtils;

/**
 * desc 填报科目公式管理器
 */
public class SubjectFindReportTreeNodeFormulaManager implements IReportFormulaManager<Long> {

    /**
     * Supplies the template account settings and the plan type read in initFormulaInfo.
     */
    private Report report;

    /**
     * Source of the subject dimension resolved in initDim.
     */
    private FundPlanSystem system;

    /**
     * 有向无环图的管理器
     */
    private IDAGManager<Long> dagManager;
    /**
     * 有向无环图的遍历器
     */
    private IDAGVisit<Long> dagVisit;

    private List<Formula> formulaList;

    /**
     * Subject dimension used to look up account members when a setting has no formula of its own.
     */
    private Dimension subjectDim;

    public SubjectFindReportTreeNodeFormulaManager(Report report, FundPlanSystem system) {
        this.report = report;
        this.system = system;
        init();
    }

    private void init() {
        // Order matters: initFormulaInfo needs subjectDim, and initDagManager needs formulaList.
        initDim();
        initFormulaInfo();
        initDagManager();
    }

    private void initFormulaInfo() {
        List<TemplateAccountSetting> accountSettings = this.report.getTemplate().getAccountSettings();
        // For a REPORTPLAN report, only non-null settings of SUMMARY or FORMULA input type get
        // formulas; other plan types keep every setting.
        if (ReportPlanType.REPORTPLAN == report.getReportPlanType()) {
            accountSettings = accountSettings.stream()
                .filter(Objects::nonNull)
                .filter(item -> ReportInputType.SUMMARY == item.getInputType() || ReportInputType.FORMULA == item.getInputType())
                .collect(Collectors.toList());
        }
        formulaList = new ArrayList<>(accountSettings.size());
        for (TemplateAccountSetting targetAcctSetting : accountSettings) {
            Formula formulaInfo = targetAcctSetting.buildFormulaInfo();
            // 公式为空时，补充默认的公式内容
            if (formulaInfo == null) {
                // A setting without its own formula gets one built by FormulaHelper from its
                // account member, found by id in the subject dimension.
                AccountMember currentMember = subjectDim.getDimMemberById(targetAcctSetting.getAccountMemId(), AccountMember.class);
                formulaInfo = FormulaHelper.parseSubject(currentMember);
            }
            formulaList.add(formulaInfo);
        }
    }

    private void initDagManager() {
        this.dagManager = new DAGManager<>();
        for (Formula formula : formulaList) {
            FormulaOperationVal leftVal = formula.getLeftVal();
            // A formula without a left operand adds no node or edge.
            if (Objects.isNull(leftVal)) {
                continue;
            }
            List<FormulaOperationVal> rightValList = formula.getRightValList();
            // Operand names are parsed as subject ids with Long.valueOf, which throws
            // NumberFormatException on a non-numeric name.
            DAGNode<Long> leftNode = dagManager.get(Long.valueOf(leftVal.getName()));
            for (FormulaOperationVal formulaOperation : rightValList) {
                // Unnamed right operands are skipped, so they add no edge.
                if (Objects.isNull(formulaOperation.getName())) {
                    continue;
                }
                DAGEdge<Long> rightNode = new DAGEdge<>(dagManager.get(Long.valueOf(formulaOperation.getName())));
                //左 -> 右
                leftNode.addEdge(rightNode);
            }
        }
        this.dagVisit = new DAGVisit<>(this.dagManager);
    }

    private void initDim() {
        subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
    }

    @Override
    public List<Long> updateData(Long updateVal) {
        return findSubjectId(Collections.singletonList(updateVal));
    }

    @Override
    public List<Long> updateData(List<Long> updateValList) {
        return findSubjectId(updateValList);
    }

    @Override
    public List<Long> findEffectData(List<Long> sourceSubjects) {
        return findSubjectId(sourceSubjects);
    }

    public List<Long> findEffectData(Set<Long> sourceSubjects) {
        // Copies the set into a list for the shared path; the list keeps the set's iteration
        // order.
        return findSubjectId(new ArrayList<>(sourceSubjects));
    }

    private List<Long> findSubjectId(List<Long> sourceSubjects) {
        // Null or empty input returns a new empty list without touching the graph.
        if (CollectionUtils.isEmpty(sourceSubjects)) {
            return Lists.newArrayListWithCapacity(0);
        }
        dagVisit = new DAGVisit<>(dagManager);
        Set<Long> effectiveSubjectsIds = new HashSet<>(sourceSubjects.size() * 2);
        // The result starts empty and is filled only by this listener and by fillRelateNode;
        // unlike ReportTreeNodeFormulaManager, the given ids are not added on their own.
        DAGNodeVisitListener<Long> listener = node -> effectiveSubjectsIds.add(node.getVal());
        dagVisit.addNodeVisitListener(listener);
        for (Long subjectMemId : sourceSubjects) {
            DAGNode<Long> changeNode = dagManager.get(subjectMemId);
            if (changeNode == null) {
                continue;
            }
            dagVisit.orderVisitNode(changeNode);
        }
        // A copy is passed because doFillRelateNode adds to this set, which leaves the caller's
        // list untouched.
        fillRelateNode(effectiveSubjectsIds, new HashSet<>(sourceSubjects));
        return new ArrayList<>(effectiveSubjectsIds);
    }

    private void fillRelateNode(Set<Long> relateNodes, Set<Long> sourceDataSet) {
        // Works from a sorted snapshot, so relateNodes can grow during the loop without
        // ConcurrentModificationException.
        List<Long> sourceNodes = getOrderRelateNodeList(relateNodes);
        Map<Long, DAGNode<Long>> vertexMap = dagManager.getVertexMap();
        for (Long treeNode : sourceNodes) {
            DAGNode<Long> treeNodeDAGNode = vertexMap.get(treeNode);
            if (EmptyUtil.isEmpty(treeNodeDAGNode)) {
                continue;
            }
            doFillRelateNode(relateNodes, treeNodeDAGNode, sourceDataSet);
        }
    }

    private List<Long> getOrderRelateNodeList(Set<Long> relateNodes) {
        List<DAGNode<Long>> orderedList = dagManager.getOrderedList();
        // Ranks ids by their first position in the graph's ordered list; ids missing from it rank
        // 0 and sort first. E.g. ordered [5, 7, 9] gives 9 rank 2 and an unlisted 3 rank 0.
        Map<Long, Integer> orderMap = new HashMap<>(orderedList.size());
        for (int i = 0; i < orderedList.size(); i++) {
            orderMap.putIfAbsent(orderedList.get(i).getVal(), i);
        }
        return relateNodes.stream()
                .sorted(Comparator.comparing(treeNode -> orderMap.getOrDefault(treeNode, 0)))
                .collect(Collectors.toList());
    }

    /**
     * Adds the id to both sets, then recurses into every successor only when at least one of them
     * is already in sourceDataSet; finishing relies on the graph being acyclic.
     */
    private void doFillRelateNode(Set<Long> relateTreeNode, DAGNode<Long> treeNodeDAGNode, Set<Long> sourceDataSet) {
        Long treeNodeDAGNodeVal = treeNodeDAGNode.getVal();
        relateTreeNode.add(treeNodeDAGNodeVal);
        sourceDataSet.add(treeNodeDAGNodeVal);
        Set<DAGEdge<Long>> edges = treeNodeDAGNode.getEdges();
        if (EmptyUtil.isEmpty(edges)) {
            return;
        }
        List<Long> treeNodeList = edges.stream().map(DAGEdge::getDestNode)
                .map(DAGNode::getVal)
                .filter(sourceDataSet::contains)
                .collect(Collectors.toList());
        // No successor is in the source set yet, so the walk stops here with only this id added.
        if (CollectionUtils.isEmpty(treeNodeList)) {
            return;
        }
        for (DAGEdge<Long> edge : edges) {
            //更新关联数据
            DAGNode<Long> destNode = edge.getDestNode();
            doFillRelateNode(relateTreeNode, destNode, sourceDataSet);
        }

    }
}
