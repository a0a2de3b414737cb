/*
 * Builds the column header tree of a detail template for export, then returns every node's calc
 * value as a flat list. The tree has one header node per non-virtual template dimension. The
 * single expanded dimension carries its member subtree, base-data dimensions get code and name
 * sub-columns, and other visible dimensions are extended by createChildren with maxDepth. A period
 * expansion gets virtual nodes while its level is temporarily raised. Row and column placement is
 * rebuilt, virtual nodes are removed, and the tree is stored on the template model.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;

public class ExportTemplateBuildAction extends ReportTemplateBuildV2Action {

    public ExportTemplateBuildAction(FundPlanSystem system, ReportDataSource report) {
        super(system, report);
    }

    @Override
    protected List<ReportCalcVal> buildDetailColDimValListForTree(List<TemplateDim> dimList) {
        ReportCalcValTreeNode colRoot = new ReportCalcValTreeNode();
        List<Dimension> systemDimList = system.getDimList();
        Map<Long, Dimension> systemDimMap = systemDimList.stream()
                .collect(Collectors.toMap(Dimension::getId, Function.identity()));
        // Picks the first expanded dimension that is not virtual; its member tree sets the header
        // depth.
        Optional<TemplateDim> first = dimList.stream().filter(dim -> !dim.isViDim())
            .filter(TemplateDim::isExpand).findFirst();

        // Defaults to an empty child list, so there is no subtree when no dimension is expanded.
        Supplier<List<ReportCalcValTreeNode>> supplier = Collections::emptyList;
        int maxDepth = 1;
        Optional<TemplateDim> dataBaseDimOptional = dimList.stream()
            .filter(c -> Arrays.asList(DetailDimType.BANK_CATE, DetailDimType.BANK_ACCOUNT,
                DetailDimType.BUSINESS_PARTNER,DetailDimType.COUNTERPARTY_NAME).contains(c.getDetailDimType()))
            .filter(TemplateDim::isVisible).findFirst();
        // With no expanded dimension but a visible bank category, bank account, business partner
        // or counterparty name dimension, the header gets one more level.
        if (!first.isPresent() && dataBaseDimOptional.isPresent()) {
            // 无平铺维度但存在可见的基础资料明细维度时，深度加一
            maxDepth++;
        }
        if (first.isPresent()) {
            // 构建平铺展开维度的成员树，并计算最大深度
            ReportCalcValTreeNode node = new ReportCalcValTreeNode();
            // Builds only the expanded dimension's member subtree under a scratch node, at column
            // location.
            buildReportDimTree(Collections.singletonList(first.get()), 0, 1, node,
                    null, DimLocation.COL, 0);
            List<ReportCalcValTreeNode> children = node.getChildren();
            // Depth is counted along the first child of each level only. For example, members with
            // two levels of children raise maxDepth from 1 to 3.
            while (EmptyUtil.isNoEmpty(children)) {
                ReportCalcValTreeNode anyChild = children.get(0);
                children = anyChild.getChildren();
                maxDepth++;
            }
            // The expanded dimension's header node later takes this scratch node's child list as
            // its own children.
            supplier = node::getChildren;
        }
        // Records the expanded dimension id once one is met; the check against it raises
        // KDBizException, naming the template number, when a second expanded dimension follows.
        Long expandedDimensionId = 0L;
        // 构建树
        for (TemplateDim currDim : dimList) {
            if (currDim.isViDim()) {
                continue;
            }
            // The template dimension must exist among the system dimensions, or isMustInput
            // throws.
            Dimension dimension = systemDimMap.get(currDim.getDimensionId());
            ReportCalcValTreeNode treeNode = new ReportCalcValTreeNode();
            treeNode.setDimensionName(currDim.getDimensionName());
            treeNode.setDimensionId(currDim.getDimensionId());
            treeNode.setDisplayVal(currDim.getDimensionName());
            treeNode.setValue(currDim.getDimensionId());
            if (dimension.isMustInput()) {
                treeNode.setDisplayType(DisplayTypeEnum.MUSTRECORD);
            }
            // 列维一律是文本，维度的值一律是该维度的id
            ReportValueType reportValueType = new ReportValueType();
            reportValueType.setReportCellType(ReportCellType.TEXT);
            treeNode.getCalcVal().setValueType(reportValueType);
            // 预算金额维度不应该显示名称
            if (dimension.getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
                treeNode.setSkipVal(true);
            }
            // The enum's extended value is parsed as a JSON array of objects, and each object's
            // value is mapped to its key. The resulting map is stored on the value type, which is
            // switched to multi base data.
            if (dimension.getDetailDimType() == DetailDimType.CONNTERPARTY_TYPE) {
                reportValueType.setReportCellType(ReportCellType.MUTI_BASE_DATA);
                List<JSONObject> extValList = JSONArray.parseArray(DetailDimType.CONNTERPARTY_TYPE
                    .getExtVal().toString(), JSONObject.class);
                Map<String, Object> extMap = new HashMap<>(extValList.size());
                for (JSONObject o : extValList) {
                    extMap.put(o.getString("value"), o.getString("key"));
                }
                reportValueType.setValue(extMap);
            }
            // Base-data dimensions get their code and name children here, before the expanded or
            // visible checks.
            boolean hasDetailDimDataBase = isHasDetailDimDataBase(currDim, treeNode, maxDepth);
            if (currDim.isExpand()) {
                if (EmptyUtil.isNoEmpty(expandedDimensionId)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("模板【%1$s】列维信息配置错误：仅允许一个列成员平铺展开, 请检查"
                            , "ExportTemplateBuildAction_0", "tmc-fpm-business", new Object[0])
                        , report.getTemplate().getNumber()));
                }
                expandedDimensionId = currDim.getDimensionId();
                // 平铺展开的列每个子行是按照成员
                treeNode.setChildren(supplier.get());
                // The expanded dimension's own header value is skipped, and its member columns
                // below carry the values.
                treeNode.setSkipVal(true);
            } else {
                // A hidden dimension that is not expanded is never added to the root, including
                // any code and name children already attached to it.
                if (!currDim.isVisible()) {
                    continue;
                }
                // Non-base-data visible headers are passed to createChildren with maxDepth and
                // level 1.
                if (!hasDetailDimDataBase) {
                    createChildren(treeNode, maxDepth, 1);
                }
            }
            colRoot.addChild(treeNode);
        }
        if (first.isPresent()) {
            TemplateDim templateDim = first.get();
            // The level is raised while the two virtual-node helpers run and lowered straight
            // afterwards, because templateDim belongs to the report template.
            if (templateDim.getDimType() == DimensionType.PERIOD) {
                // 如果需要展现明细 期间维的值应当体现到下一级
                templateDim.setLevel(templateDim.getLevel() + 1);
                // 展开的维度需要增加值维度，并且改造展开维度上的对应（完整编码对应到最后一级维度-虚拟节点）的数据
                addVirtualNodeForPeriodHasDetailIfNeed(colRoot, Collections.singletonList(first.get()), DimLocation.COL);
                replaceDetailPeriodWithVirtualNode(colRoot, Collections.singletonList(first.get()), DimLocation.COL);
                templateDim.setLevel(templateDim.getLevel() - 1);
            }
        }
        // 行列定位 合并信息
        rebuildRowColInfo(colRoot, DimLocation.COL);
        removeVirtualNodeAndRebuildRowColSpan(colRoot, DimLocation.COL);
        // Stores the finished tree on the template model as a side effect, and the flat list below
        // follows the order of getAllChildren.
        reportModel.getTemplateModel().setColTree(new ReportCalcTree(colRoot));
        return colRoot.getAllChildren().stream()
                .map(ReportCalcValTreeNode::getCalcVal)
                .collect(Collectors.toList());
    }

    /**
     * Only for BASEDATA dimensions, adds a code child (BD_NUMBER, shown as a number) and a name
     * child (BD_NAME) under treeNode. Each child is passed to createChildren with max and level 2.
     * Returns whether the children were added.
     */
    private boolean isHasDetailDimDataBase(TemplateDim currDim, ReportCalcValTreeNode treeNode,
        int max) {
        boolean hasDetailDimDataBase = false;
        if (currDim.getDetailDataType() == DetailDataType.BASEDATA) {
            hasDetailDimDataBase = true;
            ReportCalcValTreeNode valNum = new ReportCalcValTreeNode();
            valNum.setDimensionName("BD_NUMBER");
            valNum.setDimensionId(currDim.getDimensionId());
            valNum.setDisplayVal(ResManager.loadKDString("编码",  "ExportTemplateBuildAction_1", "tmc-fpm-business", new Object[0]));
            valNum.setDisplayType(DisplayTypeEnum.NUMBER);
            createChildren(valNum, max, 2);
            ReportCalcValTreeNode valName = new ReportCalcValTreeNode();
            valName.setDimensionName("BD_NAME");
            valName.setDimensionId(currDim.getDimensionId());
            valName.setDisplayVal(ResManager.loadKDString("名称",  "ExportTemplateBuildAction_2", "tmc-fpm-business", new Object[0]));
            // 基础资料维度下增加编码、名称两列
            treeNode.addChild(valNum);
            treeNode.addChild(valName);
            createChildren(valName, max, 2);
        }
        return hasDetailDimDataBase;
    }
}
