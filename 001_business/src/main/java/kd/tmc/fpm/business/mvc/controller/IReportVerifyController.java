/*
 * Contract for rule checks during a form operation: loadRule returns a Boolean, ruleCheck returns
 * nothing, and both receive the platform's BeforeDoOperationEventArgs.
 */
package kd.tmc.fpm.business.mvc.controller;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;

public interface IReportVerifyController {

    Boolean loadRule(ReportRuleCheckDTO reportRuleCheckDTO, BeforeDoOperationEventArgs args);

    void ruleCheck(ReportRuleCheckDTO reportRuleCheckDTO, BeforeDoOperationEventArgs args);
}
