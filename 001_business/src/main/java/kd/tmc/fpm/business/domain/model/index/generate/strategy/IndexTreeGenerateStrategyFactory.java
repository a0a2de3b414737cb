/*
 * Assembles index-tree strategies by layering decorators over a base strategy, so each wrapper
 * calls the one it holds. For report data, the chain starts with ReportDataIndexTreeStrategy.
 * DetailPeriodStrategy wraps it when the period type has a detail period type, and
 * ReferencePeriodStrategy wraps that when a Report carries a reference period member. Analysis
 * reports follow the same pattern, using AnalysisIndexTreeStrategy and a multi-org wrapper. The
 * remaining factory methods return one unwrapped strategy.
 */
package kd.tmc.fpm.business.domain.model.index.generate.strategy;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

public class IndexTreeGenerateStrategyFactory {

    public static IndexTreeGenerateStrategy createReportDataStrategy(ReportDataSource reportDataSource, FundPlanSystem system) {
        IndexTreeGenerateStrategy strategy = new ReportDataIndexTreeStrategy(reportDataSource, system);
        if (reportDataSource.getReportPeriodType().getDetailPeriodType() != null) {
            strategy = new DetailPeriodStrategy(reportDataSource, system, strategy);
        }
        // ReferencePeriodStrategy goes outermost, so it appends reference members to whatever the
        // detail-period and base layers produced.
        if (reportDataSource instanceof Report) {
            Report report = (Report) reportDataSource;
            if (report.getReferencePeriodMember() != null) {
                strategy = new ReferencePeriodStrategy(report, strategy);
            }
        }

        return strategy;
    }

    public static IndexTreeGenerateStrategy createAggregateStrategy(List<DimensionInfo> dimensionInfos) {
        return new AggregateIndexTreeGenerateStrategy(dimensionInfos);
    }

    public static IndexTreeGenerateStrategy createDimensionMemberScopeStrategy(List<TemplateDim> dimMemberScope, FundPlanSystem system) {
        return new DimensionMemberScopeIndexTreeStrategy(dimMemberScope, system);
    }

    public static IndexTreeGenerateStrategy createInternalOffsetIndexTreeStrategy(FundPlanSystem fundPlanSystem) {
        return new InternalOffsetIndexTreeStrategy(fundPlanSystem);
    }

    public static IndexTreeGenerateStrategy getAnalysisReportDataStrategy(ReportDataSource reportDataSource, FundPlanSystem system) {
        IndexTreeGenerateStrategy analysisIndexTreeStrategy = new AnalysisIndexTreeStrategy(reportDataSource, system);
        if (reportDataSource.getReportPeriodType().getDetailPeriodType() != null) {
            analysisIndexTreeStrategy = new DetailPeriodStrategy(reportDataSource, system, analysisIndexTreeStrategy);
        }
        // Data sources that are not AnalysisReport instances get no org-scope wrapper.
        if (!(reportDataSource instanceof AnalysisReport)) {
            return analysisIndexTreeStrategy;
        }
        AnalysisReport analysisReport = (AnalysisReport) reportDataSource;
        // Only multi analysis report types get the org-scope wrapper. It sits outside any
        // detail-period layer.
        if (analysisReport.getAnalysisReportType().isMulti()) {
            return new MultiAnalysisOrgScopeStrategy(analysisIndexTreeStrategy, analysisReport);
        }
        return analysisIndexTreeStrategy;
    }
}
