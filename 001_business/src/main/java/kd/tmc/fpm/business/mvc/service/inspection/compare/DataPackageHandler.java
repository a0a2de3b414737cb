/*
 * Turns the raw errors collected by earlier handlers into amount exception records and appends
 * them to the consistency log held in the chain context. This handler inverts the base skip rule:
 * it works only when the result is EXCEPTION, then always forwards to the next handler. Members of
 * all main dimensions are indexed by id once per call, so each record can render its dimension
 * combination.
 */
package kd.tmc.fpm.business.mvc.service.inspection.compare;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.InspectionExecResult;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.inspection.log.AmtExceptionInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.utils.LogFormatUtil;

/**
 * 将原始错误信息组装为金额异常信息，写入一致性检查日志
 */
public class DataPackageHandler extends AbstractCompareHandler {

    @Override
    public void doHandle(InspectChainContext context, InspectHandlerChain chain) {
        if (!isSkip(context)) {
            // Dimensions with a null member list are dropped, and when two members share an id the
            // first one found is kept.
            Map<Object, DimMember> dimMemberMap = context.getSystem().getMainDimList().stream()
                    .map(Dimension::getAllDimMemberList)
                    .filter(Objects::nonNull)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
            for (InspectChainContext.RawErrorInfo rawErrorInfo : context.getRawErrorInfoList()) {
                AmtExceptionInfo amtExceptionInfo = createAmtExceptionInfo(rawErrorInfo.getMatchedRD(), rawErrorInfo.getErrorInfo(), dimMemberMap);
                context.getLog().getAmtExceptionInfoList().add(amtExceptionInfo);
            }
        }
        chain.doHandle(context);
    }

    protected AmtExceptionInfo createAmtExceptionInfo(ReportData matchedRD, String errorInfo, Map<Object, DimMember> dimMemberMap) {
        AmtExceptionInfo amtExceptionInfo = new AmtExceptionInfo();
        amtExceptionInfo.setDimensionCombo(LogFormatUtil.formatRDDimensionValue(matchedRD, dimMemberMap));
        // Every new record starts with repair result PENDING.
        amtExceptionInfo.setRepairResult(InspectionRepairResult.PENDING);
        amtExceptionInfo.setReportId(matchedRD.getReportId());
        amtExceptionInfo.setErrorInfo(errorInfo);
        amtExceptionInfo.setPeriodId(matchedRD.getReportPeriodId());
        // The org dimension value is cast to Long, so a value of any other type throws
        // ClassCastException.
        amtExceptionInfo.setOrgId((Long) matchedRD.getDimValByDimType(DimensionType.ORG));
        return amtExceptionInfo;
    }

    @Override
    public boolean isSkip(InspectChainContext context) {
        // Opposite of the inherited rule, because packaging is only needed once a mismatch was
        // found.
        return context.getExecResult() != InspectionExecResult.EXCEPTION;
    }

}
