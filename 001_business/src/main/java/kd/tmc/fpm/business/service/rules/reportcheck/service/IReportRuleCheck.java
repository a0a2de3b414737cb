/*
 * Contract with two operations on the same ReportRuleCheckDTO: one returns ReportVerifyRule
 * objects, the other returns ReportVerifyRuleNotifyDTO results.
 */
package kd.tmc.fpm.business.service.rules.reportcheck.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportVerifyRule;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportVerifyRuleNotifyDTO;

public interface IReportRuleCheck {

    List<ReportVerifyRule> loadRuleAndFilter(ReportRuleCheckDTO checkDTO);

    List<ReportVerifyRuleNotifyDTO>  ruleCheck(ReportRuleCheckDTO checkDTO);

}
