/*
 * Builds the default control match service by nesting decorators. A strategy chain selects report
 * data: the report-type filter wraps the sum-report strategy, which wraps the default strategy. An
 * ordered list of control matches then narrows each group, and a generator chain turns the groups
 * into match results. The whole service is wrapped in a data-not-found filter that also receives
 * the control context. Control matches are registered in a fixed order, so a new one has to be
 * placed deliberately among them.
 */
package kd.tmc.fpm.business.mvc.service.match.factory;

import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.match.IControlMatchService;
import kd.tmc.fpm.business.mvc.service.match.controlmatch.impl.DetailDimControlMatch;
import kd.tmc.fpm.business.mvc.service.match.controlmatch.impl.MainChildReportGroupControlMatch;
import kd.tmc.fpm.business.mvc.service.match.controlmatch.impl.OptionEmptySkipDimControlMatch;
import kd.tmc.fpm.business.mvc.service.match.controlmatch.impl.OtherNotSkipDimControlMatch;
import kd.tmc.fpm.business.mvc.service.match.controlmatch.impl.ReportOrgAndPeriodCheckControlMatch;
import kd.tmc.fpm.business.mvc.service.match.controlmatch.impl.ReportOrgAndPeriodControlMatch;
import kd.tmc.fpm.business.mvc.service.match.controlmatch.impl.ReportTypeHasDetailPeriodFillBackControlMatch;
import kd.tmc.fpm.business.mvc.service.match.controlmatch.impl.SubjectControlMatch;
import kd.tmc.fpm.business.mvc.service.match.controlmatch.impl.SubjectNotMatchControlMatch;
import kd.tmc.fpm.business.mvc.service.match.generate.impl.AccurateMatchResultGenerator;
import kd.tmc.fpm.business.mvc.service.match.generate.impl.DetailPeriodMatchResultGenerator;
import kd.tmc.fpm.business.mvc.service.match.generate.impl.FinalOptionalRdDistinctGenerator;
import kd.tmc.fpm.business.mvc.service.match.generate.impl.MainDetailReportMatchResultGenerator;
import kd.tmc.fpm.business.mvc.service.match.impl.DataNotFoundFilterControlMatchService;
import kd.tmc.fpm.business.mvc.service.match.impl.DefaultControlMatchService;
import kd.tmc.fpm.business.mvc.service.match.strategy.impl.DefaultControlMatchStrategy;
import kd.tmc.fpm.business.mvc.service.match.strategy.impl.ReportTypeFilterControlMatchStrategy;
import kd.tmc.fpm.business.mvc.service.match.strategy.impl.SumReportControlMatchStrategy;

/**
 * 匹配服务工厂
 */
public class ControlMatchServiceFactory {
    public static IControlMatchService getDefaultControlMatchService(ControlContext controlContext) {
        // In the shown generators each doGenerate calls super first, which forwards to the wrapped
        // generator. DetailPeriodMatchResultGenerator, which has no delegate, therefore builds the
        // base results, the wrappers adjust them outward, and FinalOptionalRdDistinctGenerator
        // runs last.
        FinalOptionalRdDistinctGenerator finalOptionalRdDistinctGenerator = new FinalOptionalRdDistinctGenerator(
                new AccurateMatchResultGenerator(new MainDetailReportMatchResultGenerator(new DetailPeriodMatchResultGenerator()))
        );
        return new DataNotFoundFilterControlMatchService(new DefaultControlMatchService()
                .setControlMatchStrategy(new ReportTypeFilterControlMatchStrategy(new SumReportControlMatchStrategy(new DefaultControlMatchStrategy()), controlContext))
                .addControlMatch(new ReportTypeHasDetailPeriodFillBackControlMatch(new ReportOrgAndPeriodCheckControlMatch(new ReportOrgAndPeriodControlMatch())))
                .addControlMatch(new SubjectNotMatchControlMatch(new SubjectControlMatch()))
                .addControlMatch(new OtherNotSkipDimControlMatch())
                .addControlMatch(new OptionEmptySkipDimControlMatch())
                .addControlMatch(new DetailDimControlMatch())
                .addControlMatch(new MainChildReportGroupControlMatch())
                .setMatchResultGenerator(finalOptionalRdDistinctGenerator), controlContext);
    }
}
