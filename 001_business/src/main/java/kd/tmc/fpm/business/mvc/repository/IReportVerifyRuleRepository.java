package kd.tmc.fpm.business.mvc.repository;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportVerifyRule;

/**
 * @Description: 报表校验仓储接口
 */
public interface IReportVerifyRuleRepository {

    /**
     * Loads only the listed verification rules that belong to the given system.
     */
    List<ReportVerifyRule> load(Long systemId, List<Long> ruleIds);
}
