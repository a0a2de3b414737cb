/*
 * Works out which period member ids an analysis report covers. For each period member of the
 * dimension it collects the children matching the report's period type and report period id, and
 * month-week reports also add the year-week children with that id. Only ids inside the template
 * period dimension's member scope are kept. When the report contains a detail report type, the
 * kept periods are expanded to the ids of all their child members.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.IDimensionMemberStrategy;

public class AnalysisPeriodMemberStrategy implements IDimensionMemberStrategy {

	private AnalysisReport analysisReport;

	public AnalysisPeriodMemberStrategy(AnalysisReport analysisReport) {
		this.analysisReport = analysisReport;
	}

	@Override
	public List<?> getMemberScope(Dimension dimension, TemplateDim periodDim) {

		// A dimension that is not a period dimension gets null, so this strategy only answers for
		// period dimensions.
		if (!dimension.getDimType().isPeriodDim()) {
			return null;
		}

		ReportPeriodType reportPeriodType = analysisReport.getReportPeriodType();
		PeriodType periodType = reportPeriodType.getPeriodType();

		List<PeriodMember> reportPeriodMemList = new ArrayList<>();
		List<PeriodMember> periodList = dimension.getMemberList(PeriodMember.class);
		for (PeriodMember periodMember : periodList) {
			reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(periodType, reportPeriodType.getReportPeriodId()));
			// For any period type other than MONTH_WEEK only the first lookup runs; a month-week
			// report also needs the YEAR_WEEK children with the same report period id.
			if (PeriodType.MONTH_WEEK != periodType) {
				continue;
			}
			/*
			 * 按月周报时，还需取出对应的年周成员
			 */
			reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(PeriodType.YEAR_WEEK, reportPeriodType.getReportPeriodId()));
		}

		// The template period dimension's member scope must be non-null here; collected periods
		// outside it are dropped, and collection order is kept.
		List<PeriodMember> periodMemberList = reportPeriodMemList.stream().filter(item -> periodDim.getMemberScope().contains(item.getId())).collect(Collectors.toList());

		// Without a detail report type each kept period maps to exactly one id, with no expansion.
		if (!analysisReport.isContainDetailReportType()) {
			return periodMemberList.stream().map(DimMember::getId).collect(Collectors.toList());
		}

		/*
		 * 包含明细报表类型时，将期间展开为其全部下级成员, 比如
		 * { 季 }
		 * to
		 * { 1月 2月 3月 }
		 */
		return periodMemberList.stream().map(DimMember::getAllChildMember).flatMap(Collection::stream).map(DimMember::getId).collect(Collectors.toList());
	}
}
