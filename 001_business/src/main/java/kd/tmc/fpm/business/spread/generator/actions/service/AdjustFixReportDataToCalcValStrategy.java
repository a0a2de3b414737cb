/*
 * Fills the calculation model's cells from a report's stored data when the report uses an adjusted
 * fixed template. The constructor fixes an init flag from the report type. transfer() then maps
 * report data by id and by dimensions, and publishes the report's dimension index tree on the
 * model. It walks every non-summary cell in the model. Data cells find their tree node from the
 * cell's dimensions and take a metric amount from the node's first report data. Remark cells find
 * their report data through the fixed-template dimension lookup, and the callback built here
 * copies the remark text into them.
 */
package kd.tmc.fpm.business.spread.generator.actions.service;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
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

/**
 * 调整固定模板的数据填充策略
 */
public class AdjustFixReportDataToCalcValStrategy implements IReportDataToCalcValStrategy {

    private FundPlanSystem system;

    private ReportDataSource report;

    /**
     * Only the remark path reads this flag; the data-cell path in transfer checks the report
     * passed to it instead.
     */
    private boolean isInit;

    public AdjustFixReportDataToCalcValStrategy(FundPlanSystem system, ReportDataSource report) {
        this.system = system;
        this.report = report;

        setInitFlag();
    }

    private void setInitFlag() {
        // A source that is not a Report keeps the default false, so its remark cells write their
        // row and column back to the data.
        if (!Report.class.isInstance(report)) {
            return;
        }
        // 变更报表始终视为初始化
        if (PlanChangeReport.class.isInstance(report)) {
            this.isInit = true;
            return;
        }

        Report initReport = (Report) report;
        this.isInit = initReport.getInitFlag();
    }

    @Override
    public void transfer(ReportDataSource report, ReportCalcModel reportCalcModel) {

        // Null entries are dropped, and when two entries share an id the first one wins.
        Map<Long, ReportData> reportDataMapping = report.getReportDataList().stream()
                .filter(Objects::nonNull).collect(Collectors.toMap(ReportData::getId, i -> i, (key1, key2) -> key1));

        ReportDataIndexQueryMap<Long> bmpMap = DimensionIndexMapGenerator.build(report.getReportDataList());

        DimensionIndexTree indexTree = report.getIndexTree(system);
        reportCalcModel.setIndexTree(indexTree);

        List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
        List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();
        // 列号与度量值的映射
        Map<Integer, Object> colAndMetricMap = colDimValList.stream().filter(ReportCalcVal::isMetric)
                .collect(Collectors.toMap(ReportCalcVal::getCol, ReportCalcVal::getValue));

        Dimension metricDimension = system.getMainDimensionByDimType(DimensionType.METRIC);
        Map<Long, MetricMember> metricMemberMap = metricDimension.getAllDimMemberList().stream()
                .map(MetricMember.class::cast)
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (key1, key2) -> key1));
        for(ReportCalcVal reportCalcVal : dataValList){
            if(reportCalcVal.isSummary()){
                continue;
            }

            if(reportCalcVal.isDataCell()){
                DimensionInfoBean dimensionInfoBean = reportCalcModel.getDimensionInfo(reportCalcVal.getCol(), reportCalcVal.getRow());
                TreeNode treeNode = indexTree.find(dimensionInfoBean);
                if(treeNode == null){
                    continue;
                }
                // The node can also hold calculation cells added by earlier iterations (see
                // addData below), so only ReportData entries are kept.
                List<ReportData> currReportDataList = treeNode.getDataList() == null ? Collections.emptyList() : treeNode.getDataList().stream().filter(o->o instanceof ReportData).map(o -> (ReportData) o).collect(Collectors.toList());

                ReportData reportData = CollectionUtils.isEmpty(currReportDataList) ? null : currReportDataList.get(0);
                if(reportData != null) {
                    Long metricId = (Long) colAndMetricMap.get(reportCalcVal.getCol());
                    // A column with no metric header has no metric id, so it shows the plan amount
                    // instead of a metric-specific value.
                    BigDecimal amtVal = EmptyUtil.isEmpty(metricId) ? reportData.getPlanAmt() : reportData.getBigDecimalValueByMetric(metricId);
                    MetricMember metricMember = metricMemberMap.get(metricId);
                    // Only cells whose metric is of the REPORTPLANAMT template type get the
                    // approved colour; an unknown metric id finds no member and is skipped.
                    if (EmptyUtil.isNoEmpty(metricMember) && metricMember.getTemplateMetricType() == TemplateMetricType.REPORTPLANAMT) {
                        reportCalcVal.setSpecialColor(SpecialColorEnum.APPROVED_COLOR);
                    }
                    reportCalcVal.setValue(amtVal);
                    // 如果是汇总表,维度关联的是数据源ID列表
                    if (report instanceof SumPlanReport) {
                        reportCalcVal.setDataId(reportData.getSourceIdList());
                    } else {
                        reportCalcVal.setDataId(reportData.getId());
                    }
                    reportCalcVal.setDisplayVal(amtVal == null ? "" : amtVal.toString());
                    // 初始化的填报表和变更报表不覆盖数据的行/列
                    if ((!(report instanceof Report ) || !((Report) report).getInitFlag())
                            && !(report instanceof PlanChangeReport)) {
                        reportData.setCol(reportCalcVal.getCol());
                        reportData.setRow(reportCalcVal.getRow());
                    }
                }
                // Even when no report data matched, the cell is still typed as an amount and
                // registered on its node.
                ReportValueType valueType = reportCalcVal.getValueType();
                valueType = valueType == null ? new ReportValueType() : valueType;
                valueType.setReportCellType(ReportCellType.AMOUNT);
                reportCalcVal.setValueType(valueType);
                reportCalcVal.setDataCell(true);
                // Registering the cell on the node is why the node's data list is filtered by type
                // at the top of this branch.
                treeNode.addData(reportCalcVal);
                continue;
            }

            if(reportCalcVal.isRemarkCell())
            {
                // 按固定模板的单元格取维度信息
                DimensionInfoBean dimensionInfoBean = reportCalcModel.getFixedTemplateDimensionInfo(reportCalcVal.getCol(), reportCalcVal.getRow());
                // If no report data matches these dimensions, the lookup finds nothing and the
                // remark cell is left as it was.
                Long reportDataId = bmpMap.find(dimensionInfoBean);

                // 获取备注单元格的值
                ReportData reportData = reportDataMapping.get(reportDataId);
                Consumer<ReportData> setValueCallBack = getSetValueCallBack(reportCalcVal);

                if(EmptyUtil.isNoEmpty(reportData)){
                    setValueCallBack.accept(reportData);
                }
            }
        }
    }

    /**
     * The consumer keeps a reference to the cell, so it writes into that same cell once report
     * data is found.
     */
    private Consumer<ReportData> getSetValueCallBack(ReportCalcVal reportCalcVal){
        return reportData ->
        {
            // Initialised reports, and every change report, keep their stored row and column.
            if(!this.isInit) {
                // 填报表更新行列
                reportData.setCol(reportCalcVal.getCol());
                reportData.setRow(reportCalcVal.getRow());
            }
           setRemarkCell(reportCalcVal, reportData);
        };
    }


    private void setRemarkCell(ReportCalcVal reportCalcVal, ReportData reportData)
    {
        // Non-remark cells are left untouched, so callers can pass any cell.
        if(!reportCalcVal.isRemarkCell()) {return;}

        // 备注单元的赋值
        String remark = reportData.getAuxiliaryVal(reportCalcVal.getDimensionId());
        reportCalcVal.setDisplayVal(remark);
        reportCalcVal.setValue(remark);
        reportCalcVal.setDataId(reportData.getId());
        ReportValueType valueType = reportCalcVal.getValueType();
        valueType = valueType == null ? new ReportValueType() : valueType;
        valueType.setReportCellType(ReportCellType.TEXT);
        reportCalcVal.setValueType(valueType);
    }

}
