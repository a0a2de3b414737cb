/*
 * Hands report data processing to one of two actions, chosen by the type of the report's template.
 * A new action is built on each execute call and receives this object's system and report.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;

/**
 * @Description 按模板类型选择具体数据处理Action
 */
public class SynthesisReportDataProcessAction implements IReportDataProcessAction {

    private ReportDataSource report;
    private FundPlanSystem system;
    public SynthesisReportDataProcessAction(FundPlanSystem system, ReportDataSource report) {
        this.report = report;
        this.system = system;
    }

    @Override
    public void execute(ReportModel reportModel) {
        // 根据不同的策略选择不同的Strategy函数
        IReportDataProcessAction action = getStrategy();
        action.execute(reportModel);
    }

    /**
     * 根据模板类型返回对应的处理策略
     */
    public IReportDataProcessAction getStrategy() {
        IReportDataProcessAction action;
        // Only FIXED selects the fixed action; every other template type, null included, goes to
        // the detail action.
        TemplateType templateType = report.getTemplate().getTemplateType();
        if (templateType == TemplateType.FIXED) {
            action = new ReportDataProcessFixAction(system, report);
        }else {
            action = new SynthesisReportDataProcessDetailAction(system, report);
        }
        return action;
    }
}
