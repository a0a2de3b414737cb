/*
 * Assembles the export-time chain for plan-style reports: template, full report structure, detail
 * total rows, data fill, header handling, and a formula step. The class of the formula step is
 * chosen from the template type when the executor is constructed. All actions run in list order
 * over one shared ReportModel, each building on the previous results. Unlike
 * ReportDataProcessExecutor, it opens no trace span and uses the unsplit structure build with no
 * paging options.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.DetailTotalRowBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ExportDetailReportFormulaProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.FormulaProcessV3Action;
import kd.tmc.fpm.business.spread.generator.actions.impl.PlanReportFormsExportAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessV2Action;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildV2Action;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;

/**
 * 用于单列表维报表生成（导出）页面、计划报表样式（适用模板类型：外部模板-非列表维、计划）
 */
public class ReportPlanExecutorOfExport implements IReportDataProcessExecutor {

    /**
     * Order fixed in initActions; moving the formula step ahead of the data and header steps would
     * break the sequence the inline comments require.
     */
    private List<IReportDataProcessAction> actionList;

    public ReportPlanExecutorOfExport(FundPlanSystem fundPlanSystem, ReportDataSource reportDataSource) {
        initActions(fundPlanSystem, reportDataSource);
    }

    private void initActions(FundPlanSystem fundPlanSystem, ReportDataSource reportDataSource){
        actionList = new ArrayList<>(5);
        actionList.add(new ReportTemplateBuildV2Action(fundPlanSystem, reportDataSource));
        //注意模板生成的顺序，先生成报表结构，再生成部分明细数据
        actionList.add(new ReportStructBuildAction(fundPlanSystem, reportDataSource));
        //模板生成之后且报表数据生成之前，增加明细行（合计）生成，避免明细报表行内公式处理无法正确解析
        actionList.add(new DetailTotalRowBuildAction(fundPlanSystem, reportDataSource));
        // Data is filled after the total rows exist and before the headers and formulas are
        // processed.
        actionList.add(new ReportDataProcessV2Action(fundPlanSystem, reportDataSource, true));
        //处理全部表头
        actionList.add(new PlanReportFormsExportAction(fundPlanSystem, reportDataSource));
        //需要在基础报表生成以后，处理明细内部公式
        actionList.add(getFormulaProcessAction(fundPlanSystem, reportDataSource));
    }

    /**
     * Runs each action once, in order, on the same model. An exception from any action aborts the
     * remaining steps.
     */
    @Override
    public void executeAction(ReportModel reportModel) {
        for (IReportDataProcessAction iReportDataProcessAction : actionList) {
            iReportDataProcessAction.execute(reportModel);
        }
    }

    /**
     * Reads the template type through reportDataSource.getTemplate() during construction, so the
     * template must already be set by then. For example, DETAIL yields the export-specific detail
     * formula action, while any other value, including null, yields FormulaProcessV3Action.
     */
    private IReportDataProcessAction getFormulaProcessAction(FundPlanSystem fundPlanSystem, ReportDataSource reportDataSource){
        //根据报表模板类型获取对应动作
        TemplateType templateType = reportDataSource.getTemplate().getTemplateType();
        //明细报表单独处理内部公式，其他保持现状
        if (templateType == TemplateType.DETAIL){
            return new ExportDetailReportFormulaProcessAction(fundPlanSystem, reportDataSource);
        }
        // Reached for every non-DETAIL type. The == comparison also routes a null template type
        // here without throwing.
        return new FormulaProcessV3Action(fundPlanSystem, reportDataSource);
    }
}
