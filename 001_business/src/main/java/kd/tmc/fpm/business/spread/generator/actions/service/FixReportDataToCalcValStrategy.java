/*
 * Fills the non-summary cells of a calc model from report data for fixed templates. Data cells are
 * found in the dimension index tree, and the amount is chosen by the metric in the column header;
 * cells for the reported plan amount metric get a special colour. Remark cells resolve to a single
 * ReportData id through a dimension index map and are then looked up by id. Both kinds of cell get
 * their value type set whenever they are handled, even if no data matched.
 */
package kd.tmc.fpm.business.spread.generator.actions.service;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.index.generate.DimensionIndexMapGenerator;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.SpecialColorEnum;

import org.apache.commons.collections.CollectionUtils;

public class FixReportDataToCalcValStrategy implements IReportDataToCalcValStrategy {

    private FundPlanSystem system;


    public FixReportDataToCalcValStrategy(FundPlanSystem system) {
        this.system = system;
    }

    @Override
    public void transfer(ReportDataSource report, ReportCalcModel reportCalcModel) {
        //1、从数据源中获取基于所有模板维度的IndexTree

        Map<Long, ReportData> reportDataMapping = report.getReportDataList().stream().filter(Objects::nonNull)
                .collect(Collectors.toMap(ReportData::getId, o->o,(a,b)->a));

        // Maps dimension combinations to ReportData ids for remark cells; reportDataMapping above
        // turns the id back into the record, with nulls dropped and the first record kept for
        // duplicate ids.
        ReportDataIndexQueryMap<Long> bmpMap = DimensionIndexMapGenerator.build(report.getReportDataList());

        DimensionIndexTree indexTree = report.getIndexTree(system);
        reportCalcModel.setIndexTree(indexTree);

        //2、初始化所有数据单元格
        List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
        List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();
        // Maps a column index to the value of its metric header cell; that value is later cast to
        // Long as the metric member id.
        Map<Integer, Object> colAndMetricMap =  colDimValList.stream().filter(ReportCalcVal::isMetric)
                .collect(Collectors.toMap(ReportCalcVal::getCol,ReportCalcVal::getValue));

        Dimension metricDimension = system.getMainDimensionByDimType(DimensionType.METRIC);
        // Every member of the main metric dimension by id, used for the colour check; the first
        // member wins on duplicate ids.
        Map<Long, MetricMember> metricMemberMap =  metricDimension.getAllDimMemberList().stream().map(MetricMember.class::cast).collect(Collectors.toMap(DimMember::getId, Function.identity(),(a,b)->a));
        Map<Integer, Object> colAndMReferenceMap = colDimValList.stream().filter(item -> item.isReferenceCell() && item.isMetric() && item.getColSpan() == 1).collect(Collectors.toMap(ReportCalcVal::getCol,ReportCalcVal::getValue,(o1,o2)->o2));

        for (ReportCalcVal reportCalcVal : dataValList) {
            if (reportCalcVal.isSummary()) {
                continue;
            }

            if (reportCalcVal.isDataCell()) {

                DimensionInfoBean dimensionInfoBean = reportCalcModel.getDimensionInfo(reportCalcVal.getCol(),
                        reportCalcVal.getRow());
                // A cell whose dimensions have no tree node is skipped entirely.
                TreeNode treeNode = indexTree.find(dimensionInfoBean);
                if(treeNode == null){
                    continue;
                }
                // Only ReportData entries on the node count, and the first one is used.
                List<ReportData> currReportDataList = treeNode.getDataList()==null?Collections.emptyList(): treeNode.getDataList().stream().filter(o->o instanceof ReportData).map(o->(ReportData)o).collect(Collectors.toList());
                ReportData reportData = CollectionUtils.isEmpty(currReportDataList)?null: currReportDataList.get(0);
                if(reportData!=null){
                    // The column's metric decides the amount. With no metric id (null or empty per
                    // EmptyUtil) the plan amount is used; otherwise the amount for that metric is
                    // used. For example, a column without a metric header shows getPlanAmt().
                    Long metricId = (Long) colAndMetricMap.get(reportCalcVal.getCol());
                    BigDecimal amtVal = EmptyUtil.isEmpty(metricId)?reportData.getPlanAmt():reportData.getBigDecimalValueByMetric(metricId);
                    // With a null metric id the lookup finds no member, so such columns are never
                    // coloured.
                    MetricMember metricMember = metricMemberMap.get(metricId);
                    if(EmptyUtil.isNoEmpty(metricMember) && metricMember.getTemplateMetricType() == TemplateMetricType.REPORTPLANAMT){
                        //上报计划额单元格使用特殊颜色
                        reportCalcVal.setSpecialColor(SpecialColorEnum.APPROVED_COLOR);
                    }
                    reportCalcVal.setValue(amtVal);

                    if (report instanceof SumPlanReport) {
                        // Summary plan reports point the cell at all source ids; unlike the split
                        // strategy, sourceIdList is not set here.
                        reportCalcVal.setDataId(reportData.getSourceIdList());
                    } else {
                        reportCalcVal.setDataId(reportData.getId());
                    }
                    reportCalcVal.setDisplayVal(amtVal==null?"":amtVal.toString());

                    // The position is written back except for initial Reports and
                    // PlanChangeReports.
                    if ((!(report instanceof Report) || !((Report) report).getInitFlag()) && !(report instanceof PlanChangeReport)) {
                        reportData.setCol(reportCalcVal.getCol());
                        reportData.setRow(reportCalcVal.getRow());
                    }
                }

                // Every data cell that has a node becomes AMOUNT, overriding any other type and
                // even when no data matched.
                ReportValueType valueType = reportCalcVal.getValueType();
                valueType = valueType == null?new ReportValueType():valueType;
                valueType.setReportCellType(ReportCellType.AMOUNT);
                reportCalcVal.setValueType(valueType);
                reportCalcVal.setDataCell(true);
                treeNode.addData(reportCalcVal);

            } else if (reportCalcVal.isRemarkCell()) {
                // Remark cells use the fixed-template dimension info rather than getDimensionInfo,
                // and resolve to a single id.
                DimensionInfoBean dimensionInfoBean = reportCalcModel.getFixedTemplateDimensionInfo(reportCalcVal.getCol(),
                        reportCalcVal.getRow());
                Long reportDataId = bmpMap.find(dimensionInfoBean);
                // A missing id gives no record; the cell then keeps its value but still becomes
                // TEXT.
                ReportData reportData = reportDataMapping.get(reportDataId);
                if(EmptyUtil.isNoEmpty(reportData)){
                    // Plan change reports read the auxiliary value for the cell's dimension id,
                    // while other sources read the record's remark.
                    String remark = report instanceof  PlanChangeReport?reportData.getAuxiliaryVal(reportCalcVal.getDimensionId()):reportData.getRemark();
                    reportCalcVal.setDisplayVal(remark);
                    reportCalcVal.setValue(remark);

                    // Here PlanChangeReport sources do get the position written back.
                    if (!(report instanceof Report) || !((Report) report).getInitFlag()) {
                        reportData.setCol(reportCalcVal.getCol());
                        reportData.setRow(reportCalcVal.getRow());
                    }
                }
                ReportValueType valueType = reportCalcVal.getValueType();
                valueType = valueType == null?new ReportValueType():valueType;
                valueType.setReportCellType(ReportCellType.TEXT);
                reportCalcVal.setValueType(valueType);
            }
        }
    }
}
