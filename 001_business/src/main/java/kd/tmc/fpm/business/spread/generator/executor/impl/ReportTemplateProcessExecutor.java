/*
 * Runs only the first stage of report generation: build the template, then add the detail total
 * rows. There are no structure, data or formula steps. The two actions run in that order on the
 * given ReportModel, so the model leaves with template and total rows but no filled data.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.DetailTotalRowBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildV2Action;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;

/**
 * 根据报表数据模型,处理基础表,(标准模板下为列表维,外部模板下为空字段设置)
 */
public class ReportTemplateProcessExecutor implements IReportDataProcessExecutor {

    /**
     * Holds exactly two actions, built once per executor.
     */
    private List<IReportDataProcessAction> actionList;

    public ReportTemplateProcessExecutor(FundPlanSystem fundPlanSystem, ReportDataSource reportDataSource) {
        initActions(fundPlanSystem, reportDataSource);
    }

    private void initActions(FundPlanSystem fundPlanSystem, ReportDataSource reportDataSource){
        actionList = new ArrayList<>(2);
        // The template must come first, because the total-row step that follows works on the rows
        // it creates.
        actionList.add(new ReportTemplateBuildV2Action(fundPlanSystem, reportDataSource));
        //模板生成之后增加明细行（合计）生成，避免明细报表行内公式处理无法正确解析
        actionList.add(new DetailTotalRowBuildAction(fundPlanSystem, reportDataSource));
    }

    /**
     * Executes the template build and then the total-row build on the same model.
     */
    @Override
    public void executeAction(ReportModel reportModel) {
        for (IReportDataProcessAction iReportDataProcessAction : actionList) {
            iReportDataProcessAction.execute(reportModel);
        }
    }
}
