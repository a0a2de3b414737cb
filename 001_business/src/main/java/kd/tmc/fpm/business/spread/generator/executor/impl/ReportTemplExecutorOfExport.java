/*
 * Assembles the export chain for external templates that are not plan templates. It builds the
 * detail-column template, then splits rows by the generation strategy, then adds detail total
 * rows. After that it resets unselected rows, fills data, applies the field values supplied by
 * template import, and finally processes formulas. The actions run in list order on one shared
 * ReportModel, and the split step is always the unpaged variant.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.DetailTotalRowBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ExportTemplateBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.FormulaProcessV3Action;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessV2Action;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataRowResetAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportFormHeaderImportAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructSplitBuildAction;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;

/**
 * 用于单列表维报表生成（导出）页面、外部模板样式（适用模板类型：外部模板-非计划外部模板）
 */
public class ReportTemplExecutorOfExport implements IReportDataProcessExecutor {

    /**
     * Execution order equals insertion order in initActions.
     */
    private List<IReportDataProcessAction> actionList;

    public ReportTemplExecutorOfExport(FundPlanSystem fundPlanSystem, ReportDataSource reportDataSource) {
        initActions(fundPlanSystem, reportDataSource);
    }

    private void initActions(FundPlanSystem fundPlanSystem, ReportDataSource reportDataSource){
        actionList = new ArrayList<>(5);
        //只处理明细栏位的模板
        actionList.add(new ExportTemplateBuildAction(fundPlanSystem, reportDataSource));
        //根据生成策略拆分行
        actionList.add(new ReportStructSplitBuildAction(fundPlanSystem, reportDataSource));
        //模板生成之后且报表数据生成之前，增加明细行（合计）生成，避免明细报表行内公式处理无法正确解析
        actionList.add(new DetailTotalRowBuildAction(fundPlanSystem, reportDataSource));
        // 处理没选中的行为空
        actionList.add(new ReportDataRowResetAction(reportDataSource));
        // Data filling comes after the row reset and before the imported header values and the
        // formulas, matching the step comments around it.
        actionList.add(new ReportDataProcessV2Action(fundPlanSystem, reportDataSource, true));
        //处理导入模板时已给定的字段数据
        actionList.add(new ReportFormHeaderImportAction(fundPlanSystem, reportDataSource));
        //需要在基础报表生成以后，处理明细内部公式
        actionList.add(new FormulaProcessV3Action(fundPlanSystem, reportDataSource));
    }

    /**
     * Runs all seven actions in sequence on the same model; the first exception stops the chain.
     */
    @Override
    public void executeAction(ReportModel reportModel) {
        for (IReportDataProcessAction iReportDataProcessAction : actionList) {
            iReportDataProcessAction.execute(reportModel);
        }
    }

}
