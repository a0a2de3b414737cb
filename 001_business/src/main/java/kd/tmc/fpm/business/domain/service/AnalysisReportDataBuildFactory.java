/*
 * Picks and assembles the report data build service for an analysis report type. Each case starts
 * from a type-specific implementation and attaches the optional AnalysisCustomService. It then
 * chains wrapper and wrapperCast calls with the rebuild, dimension sum, dimension clean, metric
 * fill or net inflow service classes. Each addSumDimension passes a main dimension id of the
 * system to the service returned by the preceding wrapperCast. Report types without a case get a
 * stub that yields an empty report.
 */
package kd.tmc.fpm.business.domain.service;

import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.service.impl.AbstractAnalysisReportDataBuildService;
import kd.tmc.fpm.business.domain.service.impl.AnalysisReportDataDimensionCleanService;
import kd.tmc.fpm.business.domain.service.impl.AnalysisReportDataDimensionSumService;
import kd.tmc.fpm.business.domain.service.impl.AnalysisReportDataRebuildService;
import kd.tmc.fpm.business.domain.service.impl.MetricValueMapFillReportDataBuildService;
import kd.tmc.fpm.business.domain.service.impl.MultiAnalysisReportDataBuildServiceImpl;
import kd.tmc.fpm.business.domain.service.impl.PlanExecAnalysisReportDataBuildServiceImpl;
import kd.tmc.fpm.business.domain.service.impl.PositionAnalysisReportDataBuildServiceImpl;
import kd.tmc.fpm.business.domain.service.impl.SynthesisReportDataBuildServiceImpl;
import kd.tmc.fpm.business.spread.generator.actions.impl.MultiAnalysisNetInFlowReportDataService;

public class AnalysisReportDataBuildFactory {

    /**
     * The header's report type is filled only while it is still null, so a type already on the
     * header wins over the argument. The call then delegates with no custom service.
     */
    public static AnalysisReportDataBuildService getService(AnalysisReportType analysisReportType, FundPlanSystem system, AnalysisHeader header) {
        if (Objects.isNull(header.getAnalysisReportType())) {
            header.setAnalysisReportType(analysisReportType);
        }
        return getService(system, header, null);
    }


    /**
     * header.getAnalysisReportType() must be non-null, or the switch throws NullPointerException.
     * Each case also needs the system to hold every main dimension it looks up, because getId is
     * called directly on each lookup result.
     */
    public static AnalysisReportDataBuildService getService(FundPlanSystem system, AnalysisHeader header, AnalysisCustomService analysisCustomService) {
        AbstractAnalysisReportDataBuildService reportDataBuildService;
        switch (header.getAnalysisReportType()) {
            // Organization goes to the sum service. Currency, organization and period go to the
            // clean service, and the metric value fill class is the last wrapper.
            case SYNTHESIS:
                reportDataBuildService = new SynthesisReportDataBuildServiceImpl(header, system)
                        .setAnalysisCustomService(analysisCustomService)
                        .wrapper(AnalysisReportDataRebuildService.class)
                        .wrapperCast(AnalysisReportDataDimensionSumService.class)
                        .addSumDimension(system.getMainDimensionByDimType(DimensionType.ORG).getId())//汇总主维度：组织
                        .wrapperCast(AnalysisReportDataDimensionCleanService.class)
                        .addSumDimension(system.getMainDimensionByDimType(DimensionType.CURRENCY).getId())//干扰维度-币别
                        .addSumDimension(system.getMainDimensionByDimType(DimensionType.ORG).getId())//干扰维度-主维度-组织
                        .addSumDimension(system.getMainDimensionByDimType(DimensionType.PERIOD).getId())//干扰维度-期间
                        .wrapper(MetricValueMapFillReportDataBuildService.class);
                break;
            // Only organization is passed to the sum service; no clean service is involved, and
            // the metric value fill class is wrapped last.
            case PLANEXECANALYS:
                reportDataBuildService = new PlanExecAnalysisReportDataBuildServiceImpl(header, system)
                        .setAnalysisCustomService(analysisCustomService)
                        .wrapper(AnalysisReportDataRebuildService.class)
                        .wrapperCast(AnalysisReportDataDimensionSumService.class)
                        .addSumDimension(system.getMainDimensionByDimType(DimensionType.ORG).getId())// 组织
                        .wrapper(MetricValueMapFillReportDataBuildService.class);
                break;
            // Here the clean service comes first, with organization, followed by rebuild and a sum
            // on subjects; no fill wrapper follows.
            case POSITION:
                reportDataBuildService = new PositionAnalysisReportDataBuildServiceImpl(header, system)
                        .setAnalysisCustomService(analysisCustomService)
                        .wrapperCast(AnalysisReportDataDimensionCleanService.class)
                        .addSumDimension(system.getMainDimensionByDimType(DimensionType.ORG).getId())//干扰维度-组织
                        .wrapper(AnalysisReportDataRebuildService.class).wrapperCast(AnalysisReportDataDimensionSumService.class)//主维度（科目）合并数值重建
                        .addSumDimension(system.getMainDimensionByDimType(DimensionType.SUBJECTS).getId());//汇总主维度：科目
                break;
            // Same order as POSITION with the dimensions swapped: subjects are cleaned and
            // organization is summed. MultiAnalysisNetInFlowReportDataService is wrapped last
            // instead of the metric fill class.
            case MULTI:
                reportDataBuildService = new MultiAnalysisReportDataBuildServiceImpl(header, system)
                        .setAnalysisCustomService(analysisCustomService)
                        .wrapperCast(AnalysisReportDataDimensionCleanService.class)
                        .addSumDimension(system.getMainDimensionByDimType(DimensionType.SUBJECTS).getId())//干扰维度-主维度-科目
                        .wrapper(AnalysisReportDataRebuildService.class).wrapperCast(AnalysisReportDataDimensionSumService.class)//主维度（组织）合并数值重建
                        .addSumDimension(system.getMainDimensionByDimType(DimensionType.ORG).getId())//汇总主维度：组织
                        .wrapper(MultiAnalysisNetInFlowReportDataService.class);
                break;
            // Any other report type gets the stub below rather than null.
            default:
                return new EmptyAnalysisReportDataBuildServiceImpl();
        }

        return reportDataBuildService;
    }

    /**
     * getAnalysisReport returns a new empty AnalysisReport on every call, so callers of the
     * factory never receive a null service or report.
     */
    public static class EmptyAnalysisReportDataBuildServiceImpl implements AnalysisReportDataBuildService {
        @Override
        public AnalysisReport getAnalysisReport() {
            return new AnalysisReport();
        }
    }
}
