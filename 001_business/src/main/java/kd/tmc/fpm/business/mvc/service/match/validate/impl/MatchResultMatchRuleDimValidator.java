/*
 * Rejects a match when any matched report data has a template dimension that the bill's match rule
 * does not map. Dimension ids from the rule's mappings are collected once. Each report data's
 * template dimensions are compared against them, and the first report data with extra dimensions
 * records a MATCH_MATCH_RULE exception naming those dimensions. With only a context constructor,
 * this validator can only be the innermost link of a chain.
 */
package kd.tmc.fpm.business.mvc.service.match.validate.impl;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.control.ValidateResult;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.match.MatchResult;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;

/**
 * 匹配后增加业务取数规则校验
 */
public class MatchResultMatchRuleDimValidator extends MatchResultCheckValidator {

    public MatchResultMatchRuleDimValidator(ControlContext controlContext) {
        super(controlContext);
    }

    @Override
    ValidateResult doContinueValidate(ValidateResult validateResult) {
        MatchResult matchResult = validateResult.getMatchResult();
        BillMatchRule matchRule = matchResult.getMatchRule();
        // A set of every dimension id the rule maps a bill field to.
        Set<Long> matchRuleAllDimIds = matchRule.getMappings().stream()
                .map(MatchMapping::getDimId).collect(Collectors.toSet());
        List<ReportData> reportDataList = matchResult.getMatchedReportDataList();
        for (ReportData reportData : reportDataList) {
            // Ids used by the report template but absent from the rule. Example: rule maps {org,
            // subject}, template has {org, subject, period} -> {period}.
            Set<Long> newAddDimIds = reportData.getDimList().stream().map(TemplateDim::getDimensionId)
                    .filter(id -> !matchRuleAllDimIds.contains(id))
                    .collect(Collectors.toSet());
            if (EmptyUtil.isEmpty(newAddDimIds)) {
                continue;
            }
            Long systemId = matchRule.getSystemId();
            FundPlanSystem system = controlContext.getSystem(systemId);
            // Names are resolved through the system's main dimensions, so an extra id is expected
            // to be a main dimension of the rule's system.
            String dimNames = newAddDimIds.stream().map(system::getMainDimensionByDimensionId)
                    .map(Dimension::getName).collect(Collectors.joining(","));
            String errMsg = String.format(ResManager.loadKDString("体系【%1$s】业务取数规则【%2$s】计划编制单据的维度多于业务取数规则的维度【%3$s】，请确认。",
                    "NewMatchInfoBackFillControlExecuteStrategy_2", "tmc-fpm-business", new Object[]{}),
                    system.getName(),
                    matchRule.getNumber(),
                    dimNames);
            // Only the first offending report data is reported; later ones are not checked.
            validateResult.setMatchException(new MatchException(errMsg, MatchException.MatchErrorType.MATCH_MATCH_RULE));
            return validateResult;
        }
        return validateResult;
    }
}
