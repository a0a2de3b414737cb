/*
 * After matching, checks that a plan-occupying match satisfies its control strategy's per-detail
 * rules for the matched subject. It takes the org and subject from the matched report data and
 * looks up the strategy and its detail control info. It then requires every configured optional
 * dimension to appear beyond the first four dimension ids. Next it requires that detail was
 * matched and that at least one configured detail dimension was found. A failure is stored as a
 * MatchException on the result and is never thrown.
 */
package kd.tmc.fpm.business.mvc.service.match.validate.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetailControlInfo;
import kd.tmc.fpm.business.domain.model.control.DetailControlInfo;
import kd.tmc.fpm.business.domain.model.control.ValidateResult;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.match.MatchResult;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 匹配后增加按明细控校验
 */
public class MatchResultDetailControlValidator extends MatchResultCheckValidator {

    /**
     * Read from the context in both constructors; the second constructor reads the context that
     * the super call inherited from the wrapped validator.
     */
    private ControlStrategyDetailControlInfo controlStrategyDetailControlInfo;

    public MatchResultDetailControlValidator(ControlContext controlContext) {
        super(controlContext);
        controlStrategyDetailControlInfo = controlContext.getControlStrategyDetailControlInfo();
    }

    public MatchResultDetailControlValidator(AbstractMatchValidator abstractMatchValidator) {
        super(abstractMatchValidator);
        controlStrategyDetailControlInfo = controlContext.getControlStrategyDetailControlInfo();
    }

    @Override
    ValidateResult doContinueValidate(ValidateResult validateResult) {

        // Only occupy operations are checked; every other plan execute type passes unchanged.
        if (!controlContext.getPlanExecuteOpType().isOccupy()) {
            return validateResult;
        }

        MatchResult matchResult = validateResult.getMatchResult();

        // 获取报表数据中的组织和科目
        ReportData reportData = matchResult.getReportData();
        // 0L marks a value not found yet. The loop stops once both the org and the subject are
        // set, and the values are cast as Long.
        Long reportOrgId = 0L, subjectId = 0L;
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dataDimValList = reportData.getDimValList();
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            if (templateDim.getDimType().isOrgDim()) {
                reportOrgId = (Long) dataDimValList.get(i);
            }
            if (templateDim.getDimType().isSubjectDim()) {
                subjectId = (Long) dataDimValList.get(i);
            }
            if (EmptyUtil.isNoEmpty(reportOrgId) && EmptyUtil.isNoEmpty(subjectId)) {
                break;
            }
        }
        // The strategy is resolved by system, report type and the org taken from the report data
        // rather than from the bill.
        ControlStrategy controlStrategy = controlContext.getControlStrategy(matchResult.getMatchRule().getSystemId(), matchResult.getReportTypeId(), reportOrgId);
        DetailControlInfo detailControlInfo = controlStrategyDetailControlInfo.getDetailControlInfo(controlStrategy);
        // Without detail control info for this strategy there is nothing to check.
        if (EmptyUtil.isEmpty(detailControlInfo)) {
            return validateResult;
        }
        doCheck(detailControlInfo, validateResult, subjectId);
        return validateResult;
    }


    private void doCheck(DetailControlInfo detailControlInfo, ValidateResult validateResult, Long subjectId) {
        MatchResult matchResult = validateResult.getMatchResult();
        Set<Long> optionalDims = detailControlInfo.getOptionalDimIds(subjectId);
        Long systemId = matchResult.getMatchRule().getSystemId();
        FundPlanSystem system = controlContext.getSystem(systemId);
        if (EmptyUtil.isNoEmpty(optionalDims)) {
            // Works on a copy, so removing matched ids below does not change the set held by
            // detailControlInfo.
            Set<Long> opDims = new HashSet<>(optionalDims);
            DimensionInfoBean dimensionInfoBean = matchResult.getDimensionInfoBean();
            List<Long> dimensionIdList = dimensionInfoBean.getDimensionIdList();

            // The message is built lazily, only on failure. Its dimension names come from the
            // system's main dimensions that are in the still-unmatched set.
            Supplier<String> errorMsg = () -> {
                String optionalDimName = system.getMainDimList().stream()
                        .filter(dim -> opDims.contains(dim.getId()))
                        .map(Dimension::getName).collect(Collectors.joining(","));
                ControlStrategy controlStrategy = detailControlInfo.getControlStrategy();
                return String.format(ResManager.loadKDString(
                        "业务单据【%1$s】体系【%2$s】控制策略【%3$s】匹配到的科目为按明细项控，但匹配不到可选维度【%4$s】",
                        "MatchInfoReportDataSelectorControlExecuteStrategy_0",
                        "tmc-fpm-business", new Object[]{}),
                        matchResult.getBillBizInfo().getBillNo(),
                        system.getName(),
                        controlStrategy.getName(),
                        optionalDimName);
            };

            // 维度不超过4个时匹配不到可选维度
            if (dimensionIdList.size() <= 4) {
                // Four or fewer dimension ids leave no positions for optional dimensions, so any
                // configured optional dimension counts as unmatched.
                validateResult.setMatchException(new MatchException(errorMsg.get(), MatchException.MatchErrorType.MATCH_OTIONAL_CONTROL));
                return;
            }

            // 剔除第4位之后已匹配到的可选维度
            dimensionIdList.subList(4, dimensionIdList.size()).forEach(opDims::remove);
            // Example: ids [a, b, c, d, e, f] with optional {e, g} leaves {g}, so the check fails;
            // with optional {e, f} the set ends empty and the check passes.
            if (EmptyUtil.isNoEmpty(opDims)) {
                validateResult.setMatchException(new MatchException(errorMsg.get(), MatchException.MatchErrorType.MATCH_OTIONAL_CONTROL));
                return;
            }
        }

        // Detail dimensions are checked only after the optional dimensions pass, or when no
        // optional dimensions are configured.
        Set<Long> detailDimIds = detailControlInfo.getDetailDimIds(subjectId);
        if (EmptyUtil.isEmpty(detailDimIds)) {
            return;
        }

        // Unlike the optional-dimension message, the names here come from the system's detail
        // dimension list.
        Supplier<String> errorMsg = () -> {
            String optionalDimName = system.getDetailDimList().stream()
                    .filter(dim -> detailDimIds.contains(dim.getId()))
                    .map(Dimension::getName).collect(Collectors.joining(","));
            ControlStrategy controlStrategy = detailControlInfo.getControlStrategy();
            return String.format(ResManager.loadKDString(
                    "业务单据【%1$s】体系【%2$s】控制策略【%3$s】匹配到的科目为按明细项控，但匹配不上所有按明细项控的明细维度【%4$s】",
                    "MatchInfoReportDataSelectorControlExecuteStrategy_1",
                    "tmc-fpm-business", new Object[]{}),
                    matchResult.getBillBizInfo().getBillNo(),
                    system.getName(),
                    controlStrategy.getName(),
                    optionalDimName);
        };

        // 是否匹配上明细维度
        if (!matchResult.isMatchedDetail()) {
            validateResult.setMatchException(new MatchException(errorMsg.get(), MatchException.MatchErrorType.MATCH_DETAIL_CONTROL));
            return;
        }

        BitMap<Long, Long> detailDimBitMap = matchResult.getMatchedDetailDim();
        // An empty list means none of the configured detail dimensions were matched.
        List<Long> list = detailDimBitMap.findList(detailDimIds);
        // 是否至少匹配到其中1个
        if (EmptyUtil.isEmpty(list)) {
            validateResult.setMatchException(new MatchException(errorMsg.get(), MatchException.MatchErrorType.MATCH_DETAIL_CONTROL));
        }
    }

}
