/*
 * Wraps another control match, and when that match reports an exception, refines the error using
 * the effective plan report for the reporting org and periods. If the inner match succeeds, or no
 * such report is found or loaded, the inner result is returned untouched. Otherwise the report
 * template's currency scope decides whether the currency or the subject dimension is blamed, and a
 * new MatchException is set on the same result.
 */
package kd.tmc.fpm.business.mvc.service.match.controlmatch.impl;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchResultInfo;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * 报表组织计划期间匹配错误检查
 */
public class ReportOrgAndPeriodCheckControlMatch extends AbstractControlMatch {

    /**
     * 实际匹配方式
     */
    private AbstractControlMatch controlMatch;
    /**
     * Built in the constructor; used only to load the report together with its template.
     */
    private IReportRepository reportRepository;

    public ReportOrgAndPeriodCheckControlMatch(AbstractControlMatch controlMatch) {
        this.controlMatch = controlMatch;
        this.reportRepository= new ReportRepository();
    }


    @Override
    MatchResultInfo doMatch(MatchInfo matchInfo, List<GroupReportData> groupReportDataList) {

        // The delegate runs first, and the extra query only happens when it failed.
        MatchResultInfo matchResultInfo = this.controlMatch.doMatch(matchInfo, groupReportDataList);
        if (!matchResultInfo.hasException()) {
            return matchResultInfo;
        }

        // Selects reports of this reporting org in any of the match periods whose plan status is
        // effective.
        QFilter qFilter = new QFilter("reportorg", "=", matchInfo.getReportOrgId())
                .and("reportperiod", "in", matchInfo.getPeriodMemIds())
                .and("planstatus", "=", ReportPlanStatusEnum.EFFECTIVE.getValue());
        DynamicObjectCollection query = QueryServiceHelper.query("fpm_report", "id", new QFilter[]{qFilter});
        if (EmptyUtil.isEmpty(query)) {
            return matchResultInfo;
        }
        List<Long> reportIds = query.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // Only the first returned id is loaded, with the template requested because the currency
        // member scope is read from it.
        List<Report> reports = reportRepository.loadSimpleReport(Collections.singleton(reportIds.get(0)), t -> t.setNeedTemplate(true));
        if (CollectionUtils.isEmpty(reports)) {
            return matchResultInfo;
        }
        Report report = reports.get(0);
        Dimension currencyDim = matchInfo.getDimensionByType(DimensionType.CURRENCY);
        // The template is expected to hold the currency dimension; findFirst().get() throws
        // NoSuchElementException when it does not.
        TemplateDim dimension = report.getTemplate().getAllTemplateDim().stream().filter(templateDim -> Objects.equals(templateDim.getDimensionId(), currencyDim.getId())).findFirst().get();
        boolean match = dimension.getMemberScope().contains(matchInfo.getCurrencyId());
        Dimension notMatchDimension;
        // If the currency id is inside the template's member scope, currency is not the cause and
        // the subject dimension is reported; otherwise the currency dimension is. Example: the
        // template allows the match currency, so SUBJECTS is named.
        if (match) {
            notMatchDimension = matchInfo.getDimensionByType(DimensionType.SUBJECTS);
        } else {
            notMatchDimension = currencyDim;
        }
        MatchException matchException = new MatchException(matchInfo, notMatchDimension);
        // Logged through the inherited logger before it replaces the exception on the returned
        // result.
        logger.error(matchException.getErrorMsg(), matchException);
        matchResultInfo.setMatchException(matchException);
        return matchResultInfo;
    }
}
