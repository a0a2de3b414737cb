/*
 * Prepares a summary plan report for export by inserting a two-row header above the sheet. Row 0
 * holds fixed labels plus one label per page dimension, and row 1 holds the matching values.
 * execute reads the report, its template and the metric member names loaded from fpm_member, and
 * builds these cells through createCalcVal. It then moves each calc model's cells and row offset,
 * and the first model's row and column tree leaves, down three rows so the header rows stay clear.
 * The cells must be shifted before the header cells are appended, or the header would be pushed
 * down too.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;

@SuppressWarnings("Duplicates")
public class SumPlanReportFormsExportAction implements IReportDataProcessAction {

    /**
     * execute casts this to SumPlanReport, so any other ReportDataSource fails there with a
     * ClassCastException.
     */
    protected ReportDataSource report;
    protected FundPlanSystem system;


    public SumPlanReportFormsExportAction(FundPlanSystem system, ReportDataSource report) {
        this.system = system;
        this.report = report;
    }

    @Override
    public void execute(ReportModel reportModel) {
        // 若为空则不执行
        if (EmptyUtil.isEmpty(reportModel)) {
            return;
        }
        // The template read here supplies the report type, the amount unit and the metric member
        // scope used below.
        SumPlanReport rep = (SumPlanReport) this.report;
        ReportTemplate template = rep.getTemplate();

        // One TEXT value type with no value is shared by every header cell this action creates.
        ReportValueType valType = getValType(ReportCellType.TEXT, null);

        // 生成表头说明行
        List<ReportCalcVal> headerDescCalcVals = new ArrayList<>(extraHeader.length);
        // Each label cell sits in row 0 at column i and is disabled, so the column order follows
        // extraHeader exactly.
        for (int i = 0; i < extraHeader.length; ++i) {
            headerDescCalcVals.add(createCalcVal(extraHeader[i], valType, 0, i, false));
        }

        // Value cells go in row 1, and col is post-incremented after each one. The nine values
        // therefore land in columns 0 to 8, under their labels and in the same order as
        // extraHeader.
        int row = 1;
        int col = 0;
        // 生成表头数据，成员类信息只取第一个
        List<ReportCalcVal> headerValCalcVals = new ArrayList<>(extraHeader.length);

        // 报表名称
        ReportCalcVal reportNameCalcVal = createCalcVal(rep.getName(), valType, row, col++, true);
        headerValCalcVals.add(reportNameCalcVal);

        // 报表类型
        boolean mainTable = template.isMainTable();
        String reportTypeStr = mainTable ?
                ResManager.loadKDString("主表", "SumPlanReportFormsExportAction_9", "tmc-fpm-business", new Object[0])
                : ResManager.loadKDString("子表", "SumPlanReportFormsExportAction_10", "tmc-fpm-business", new Object[0]);
        ReportCalcVal reportTypeCalcVal = createCalcVal(reportTypeStr, valType, row, col++, true);
        headerValCalcVals.add(reportTypeCalcVal);

        // 编报主体
        List<OrgMember> companyMemberLst = rep.getCompanyMemberList();
        String mainBody = "-";
        // Only the first company member is shown; an empty list shows '-'.
        if (EmptyUtil.isNoEmpty(companyMemberLst)) {
            mainBody = companyMemberLst.get(0).getName();
        }
        ReportCalcVal mainBodyCalcVal = createCalcVal(mainBody, valType, row, col++, true);
        headerValCalcVals.add(mainBodyCalcVal);

        // 编报期间
        List<PeriodMember> periodMemberLst = rep.getPeriodMemberList();
        String periodStr = "-";
        // As with the company, only the first period member is used, and '-' is shown when there
        // is none.
        if (EmptyUtil.isNoEmpty(periodMemberLst)) {
            periodStr = periodMemberLst.get(0).getName();
        }
        ReportCalcVal periodCalcVal = createCalcVal(periodStr, valType, row, col++, true);
        headerValCalcVals.add(periodCalcVal);

        // 填报人
        String informant = rep.getInformanStr();
        ReportCalcVal informantCalcVal = createCalcVal(informant, valType, row, col++, true);
        headerValCalcVals.add(informantCalcVal);

        // 金额单位
        String amountUnit = template.getAmountUnit().getName();
        ReportCalcVal amountUnitCalcVal = createCalcVal(amountUnit, valType, row, col++, true);
        headerValCalcVals.add(amountUnitCalcVal);

        // 流程状态/报表状态
        String status = String.format("%s/%s", rep.getProcessStatus().getName(), rep.getReportStatus().getName());
        // Process status and report status share one cell, written as 'process/report'.
        ReportCalcVal statusCalcVal = createCalcVal(status, valType, row, col++, true);
        headerValCalcVals.add(statusCalcVal);

        // 抵消状态
        boolean innerOffset = rep.isInnerOffset();
        String innerOffsetName = innerOffset ?
                ResManager.loadKDString("抵消后", "SumPlanReportFormsExportAction_11", "tmc-fpm-business", new Object[0])
                : ResManager.loadKDString("抵消前", "SumPlanReportFormsExportAction_12", "tmc-fpm-business", new Object[0]);
        ReportCalcVal innerOffsetCalcVal = createCalcVal(innerOffsetName, valType, row, col++, true);
        headerValCalcVals.add(innerOffsetCalcVal);

        // 分析指标
        List<Long> metricMemberIds = template.getMetricTplDim().getMemberScope();
        // Metric names come from the fpm_member rows whose id is in the template's metric member
        // scope. They are joined with commas in the order the load returns them.
        DynamicObject[] metricMembers = TmcDataServiceHelper.load(
                "fpm_member", "name", new QFilter[]{
                        new QFilter("id", "in", metricMemberIds)
                }
        );
        List<String> metricMemberNames = Arrays.stream(metricMembers)
                .map(c -> c.getString("name"))
                .collect(Collectors.toList());
        ReportCalcVal metricMemberVal = createCalcVal(String.join(",", metricMemberNames),
                valType, row, col++, true);
        headerValCalcVals.add(metricMemberVal);

        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        // With no calc models, the header cells built above are dropped and the model is left as
        // it was.
        if (CollectionUtils.isEmpty(reportCalcModelList)) {
            return;
        }

        // 更新行树叶子节点行索引
        reportCalcModelList.get(0).getRowTree().getLeafList().forEach(item -> item.setRow(item.getRow() + 3));
        // 更新列树叶子节点行索引
        reportCalcModelList.get(0).getColTree().getLeafList().forEach(item -> item.setRow(item.getRow() + 3));

        // Only the first calc model's tree leaves were shifted above; each model's own cell lists
        // are shifted inside this loop.
        for (ReportCalcModel reportCalcModel : reportCalcModelList) {
            // Fresh list copies for each model keep one model's page dimension cells out of the
            // others. The fixed header cells themselves are the same instances in every model.
            List<ReportCalcVal> tempHeaderDescCalcValLst = new ArrayList<>(headerDescCalcVals);
            List<ReportCalcVal> tempHeaderValCalcValLst = new ArrayList<>(headerValCalcVals);
            // 生成页维值单元格
            List<ReportCalcVal> pageDims = reportCalcModel.getPageDimValList();
            if (EmptyUtil.isNoEmpty(pageDims)) {
                // Page dimension columns start right after the fixed ones, at column 9. For
                // example, two page dimensions take columns 9 and 10, each with its label in row 0
                // and its display value in row 1.
                int idx = headerValCalcVals.size();
                for (ReportCalcVal pageDim : pageDims) {
                    tempHeaderDescCalcValLst.add(createCalcVal(pageDim.getDimensionName(), valType, 0, idx, false));
                    tempHeaderValCalcValLst.add(createCalcVal(pageDim.getDisplayVal(), valType, 1, idx, true));
                    ++idx;
                }
            }
            // 将公式结构行偏移并设置表头信息
            List<ReportCalcVal> extValList = reportCalcModel.getExtValList();
            // A missing formula structure list is replaced so the header labels still have a list
            // to go into.
            if (EmptyUtil.isEmpty(extValList)) {
                extValList = new ArrayList<>(10);
            }
            // Shifting by 3 before adding the labels keeps them at row 0; for example, a formula
            // cell at row 2 moves to row 5.
            extValList.forEach(o -> o.setRow(o.getRow() + 3));
            extValList.addAll(tempHeaderDescCalcValLst);
            reportCalcModel.setExtValList(extValList);

            // 将数据单元行偏移并设置表头
            List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
            // Header value cells are carried in the data list, not the formula list. Because they
            // are added after the shift, they stay in row 1.
            dataValList.forEach(o -> o.setRow(o.getRow() + 3));
            dataValList.addAll(tempHeaderValCalcValLst);

            // 将维度值行偏移
            List<ReportCalcVal> rowDimValList = reportCalcModel.getRowDimValList();
            rowDimValList.forEach(o -> o.setRow(o.getRow() + 3));
            List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();
            colDimValList.forEach(o -> o.setRow(o.getRow() + 3));
            // The row offset grows by the same 3 rows as the moved cells.
            reportCalcModel.setRowOffset(reportCalcModel.getRowOffset() + 3);
        }

    }


    /**
     * Builds one 1x1 header cell that is not a summary, remark or data cell. Its display text is
     * value.toString(), or '-' when value is null. In this class isEnable is false for label cells
     * and true for value cells.
     */
    private ReportCalcVal createCalcVal(Object value, ReportValueType type,
                                        int row, int col, boolean isEnable) {
        ReportCalcVal calcVal = new ReportCalcVal();

        calcVal.setRow(row);
        calcVal.setCol(col);

        calcVal.setValue(value);
        calcVal.setEnable(isEnable);

        calcVal.setSummary(false);
        calcVal.setRemarkCell(false);
        calcVal.setDataCell(false);

        calcVal.setValueType(type);

        calcVal.setDisplayVal(Optional.ofNullable(value).map(Object::toString).orElseGet(() -> "-"));

        calcVal.setRowSpan(1);
        calcVal.setColSpan(1);

        calcVal.setDisplayType(DisplayTypeEnum.NORMAR);

        return calcVal;
    }


    /**
     * Wraps a cell type and an optional value; execute calls it once, with TEXT and null.
     */
    private ReportValueType getValType(ReportCellType cellType, Object val){
        ReportValueType valType = new ReportValueType();
        valType.setValue(val);
        valType.setReportCellType(cellType);
        return valType;
    }

    /**报表说明行*/
    private static final String[] extraHeader = new String[]{
            ResManager.loadKDString("报表名称", "SumPlanReportFormsExportAction_0", "tmc-fpm-business", new Object[0])//"报表名称"
            , ResManager.loadKDString("报表类型", "SumPlanReportFormsExportAction_1", "tmc-fpm-business", new Object[0])//"报表类型"
            , ResManager.loadKDString("编报主体", "SumPlanReportFormsExportAction_2", "tmc-fpm-business", new Object[0])//"编报主体"
            , ResManager.loadKDString("编报期间", "SumPlanReportFormsExportAction_3", "tmc-fpm-business", new Object[0])//"编报期间"
            , ResManager.loadKDString("填报人", "SumPlanReportFormsExportAction_4", "tmc-fpm-business", new Object[0])//"填报人"
            , ResManager.loadKDString("金额单位", "SumPlanReportFormsExportAction_5", "tmc-fpm-business", new Object[0])//"金额单位"
            , ResManager.loadKDString("状态", "SumPlanReportFormsExportAction_6", "tmc-fpm-business", new Object[0])//"状态"
            , ResManager.loadKDString("抵消状态", "SumPlanReportFormsExportAction_7", "tmc-fpm-business", new Object[0])//"抵消状态"
            , ResManager.loadKDString("分析指标", "SumPlanReportFormsExportAction_8", "tmc-fpm-business", new Object[0])//"分析指标"
    };
}
