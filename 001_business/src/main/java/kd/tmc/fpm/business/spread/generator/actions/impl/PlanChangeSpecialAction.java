/*
 * Decides which data cells of a plan change report stay editable. execute looks up the
 * adjust-data-type dimension members, then for each calc model disables every data cell under a
 * column whose header is a current plan, plan, lock, real, available or after-adjustment available
 * member. For detail templates it also locks the rows that already hold non-editable report data,
 * leaving only the adjustment amount and remark columns open there. Cells are only ever disabled
 * here, never re-enabled, so this step narrows whatever editability earlier steps set. The work
 * runs inside a trace span with step tags.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

/**
 * @Description 预算调整设置，单元格可编辑性
 */
public class PlanChangeSpecialAction implements IReportDataProcessAction {
    private FundPlanSystem system;
    private ReportDataSource report;

    public PlanChangeSpecialAction(FundPlanSystem system, ReportDataSource report) {
        this.system = system;
        this.report = report;
    }

    @Override
    public void execute(ReportModel reportModel) {
        // try-with-resources closes the span even when a lookup below throws.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("PlanChangeSpecialAction_Execute")) {
            span.addTag("PlanChangeSpecialAction_step1");
            ReportTemplate template = this.report.getTemplate();
            span.addTag("PlanChangeSpecialAction_step2");
            List<Dimension> dimList = this.system.getDimList();
            span.addTag("PlanChangeSpecialAction_step3");
            // get() throws NoSuchElementException if the adjust dimension, the current plan member
            // or the adjustment member is missing. The other members are optional and match only
            // when present.
            Dimension adJustDim = dimList.stream().filter(item -> item.getDimType() == DimensionType.ADJUSTDATATYPE)
                    .findFirst().get();
            List<DimMember> allDimMemberList = adJustDim.getAllDimMemberList();
            span.addTag("PlanChangeSpecialAction_step4");
            DimMember currPlanAmtMember = allDimMemberList.stream().filter(item -> item.getNumber()
                    .equals(PlanChangeReferIndex.CURRENTPLANAMT.getValue())).findFirst().get();
            span.addTag("PlanChangeSpecialAction_step5");
            DimMember justMember = allDimMemberList.stream().filter(item -> item.getNumber()
                    .equals(PlanChangeReferIndex.ADJUSTAMT.getValue())).findFirst().get();
            span.addTag("PlanChangeSpecialAction_step6");
            Optional<DimMember> applyPlanAmtOp = allDimMemberList.stream().filter(item -> item.getNumber()
                    .equals(PlanChangeReferIndex.PLANAMT.getValue())).findFirst();
            span.addTag("PlanChangeSpecialAction_step6");
            Optional<DimMember> lockAmtOp = allDimMemberList.stream().filter(item -> item.getNumber()
                    .equals(PlanChangeReferIndex.LOCKAMT.getValue())).findFirst();
            span.addTag("PlanChangeSpecialAction_step7");
            Optional<DimMember> realAmtOp = allDimMemberList.stream().filter(item -> item.getNumber()
                    .equals(PlanChangeReferIndex.REALAMT.getValue())).findFirst();
            span.addTag("PlanChangeSpecialAction_step8");
            Optional<DimMember> availableAmtOp = allDimMemberList.stream().filter(item -> item.getNumber()
                    .equals(PlanChangeReferIndex.AVAILABLEAMT.getValue())).findFirst();
            span.addTag("PlanChangeSpecialAction_step9");
            Optional<DimMember> afterAvailableAmtOp = allDimMemberList.stream().filter(item -> item.getNumber()
                    .equals(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getValue())).findFirst();

            List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
            span.addTag("PlanChangeSpecialAction_step10");
            for (ReportCalcModel reportCalcModel : reportCalcModelList) {
                List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();
                // Header cells without a value are skipped. The Set keeps each column once, even
                // when several header rows name the same member.
                Set<Integer> disableColSet = colDimValList.stream().filter(item -> {
                    if (item.getValue() == null) {
                        return false;
                    } else if (item.getValue().equals(currPlanAmtMember.getId())) {
                        return true;
                    } else if (applyPlanAmtOp.isPresent() && item.getValue().equals(applyPlanAmtOp.get().getId())) {
                        return true;
                    } else if (lockAmtOp.isPresent() && item.getValue().equals(lockAmtOp.get().getId())) {
                        return true;
                    } else if (realAmtOp.isPresent() && item.getValue().equals(realAmtOp.get().getId())) {
                        return true;
                    } else if (availableAmtOp.isPresent() && item.getValue().equals(availableAmtOp.get().getId())) {
                        return true;
                    } else if (afterAvailableAmtOp.isPresent() && item.getValue().equals(afterAvailableAmtOp.get().getId())) {
                        return true;
                    } else {
                        return false;
                    }
                }).map(ReportCalcVal::getCol).collect(Collectors.toSet());

                // Disables every data cell in those columns, whatever its row.
                reportCalcModel.getDataValList().stream().filter(item -> disableColSet.contains(item.getCol()))
                        .forEach(item -> item.setEnable(false));

                // 明细模板：已有数据行只有本次调整额度列和备注列可编辑
                if (template.getTemplateType() == TemplateType.DETAIL) {
                    // Page dimension ids and values are built as parallel lists, so index i of one
                    // matches index i of the other.
                    List<ReportCalcVal> pageDimValList = reportCalcModel.getPageDimValList();
                    List<Long> pageDimIdList = pageDimValList.stream().map(ReportCalcVal::getDimensionId).collect(Collectors.toList());
                    List<Object> pageDimVList = pageDimValList.stream().map(ReportCalcVal::getValue).collect(Collectors.toList());

                    // "本次调整额度"列以及备注列可以编辑
                    Predicate<ReportCalcVal> adjustAmtColPredicate = item -> item.getValue() != null
                            && item.getValue().equals(justMember.getId());
                    // Columns whose header is the adjustment member, or that are remark cells,
                    // stay writable in the old-data rows below.
                    Set<Integer> changeColSet = colDimValList.stream()
                            .filter(item -> adjustAmtColPredicate.or(ReportCalcVal::isRemarkCell).test(item))
                            .map(ReportCalcVal::getCol)
                            .collect(Collectors.toSet());

                    // The highest header row index marks the last header row, and old-data rows
                    // are counted strictly after it. get() throws if the model has no column
                    // header cells.
                    Integer rowStart = reportCalcModel.getColDimValList().stream().map(ReportCalcVal::getRow)
                            .max(Integer::compareTo)
                            .get();
                    // Report data is looked up by this calc model's page dimension ids and values,
                    // so only rows of the current page count.
                    List<ReportData> reportDataList = this.report.getReportDataByDimInfo(pageDimIdList, pageDimVList);
                    // The highest row among non-editable report data marks the end of previously
                    // saved rows; if there are none, no extra cells are locked.
                    Optional<Integer> maxOptional = reportDataList.stream()
                            .filter(item -> !item.isEditable())
                            .map(ReportData::getRow).max(Integer::compareTo);
                    if (maxOptional.isPresent()) {
                        Integer oldDataMaxLine = maxOptional.get();
                        // Example: headers end at row 2 and saved non-editable data reaches row 6.
                        // Rows 3 to 6 are disabled except the adjustment and remark columns, while
                        // rows 7 onward keep their editability.
                        reportCalcModel.getDataValList().stream().filter(item -> item.getRow() > rowStart
                                && item.getRow() <= oldDataMaxLine
                                && !changeColSet.contains(item.getCol()))
                                .forEach(item -> item.setEnable(false));
                    }
                }
            }
        }
    }
}
