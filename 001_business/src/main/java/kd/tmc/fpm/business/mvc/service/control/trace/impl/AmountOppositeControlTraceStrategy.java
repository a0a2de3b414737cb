/*
 * Wraps another strategy and gives a new trace id to each remaining bill whose current parameter
 * total and upstream record total have opposite signs, with zero counted as non-negative. It reads
 * upstream totals from billControlTraceBroke, which the wrapped strategy must have filled, and
 * current totals from the shared parameter map.
 */
package kd.tmc.fpm.business.mvc.service.control.trace.impl;

import java.math.BigDecimal;
import java.util.List;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceIdInfo;
import kd.tmc.fpm.business.domain.model.trace.ControlTraceBroke;

/**
 * @Description 金额方向相反断链链路策略
 */
public class AmountOppositeControlTraceStrategy extends AbstractControlStrategy {

    public AmountOppositeControlTraceStrategy(AbstractControlStrategy abstractControlStrategy) {
        super(abstractControlStrategy);
    }

    @Override
    protected void doProcessControlTraceIds(List<BillBizInfo> billBizInfoList, ControlTraceIdInfo controlTraceIdInfo) {
        for (BillBizInfo billBizInfo : billBizInfoList) {
            if (amountOpposite(billBizInfo)) {
                setNewControlTraceId(billBizInfo, controlTraceIdInfo);
            }
        }
    }

    private boolean amountOpposite(BillBizInfo billBizInfo) {
        Long billId = billBizInfo.getBillId();
        ControlTraceBroke controlTraceBroke = billControlTraceBroke.get(billId);
        // Without upstream records there is no direction to compare, so the existing trace is
        // kept.
        if (!controlTraceBroke.isExistRecord()) { // 链路上无已有执行记录
            return false;
        }
        BigDecimal totalAmt = controlTraceBroke.getTotalAmt();
        ControlTraceBroke paramControlTraceBroke = paramBillControlTraceBroke.get(billId);
        BigDecimal paramTotalAmt = paramControlTraceBroke.getTotalAmt();
        // For example, upstream 100 and current -30 break the trace, while upstream 0 and current
        // 5 do not.
        if (totalAmt.compareTo(BigDecimal.ZERO) >= 0 && paramTotalAmt.compareTo(BigDecimal.ZERO) < 0) {
            logger.info("金额方向相反，上游总额度：{}，当前总额度：{}", totalAmt, paramTotalAmt);
            return true;
        }
        if (totalAmt.compareTo(BigDecimal.ZERO) < 0 && paramTotalAmt.compareTo(BigDecimal.ZERO) >= 0) {
            logger.info("金额方向相反，上游总额度：{}，当前总额度：{}", totalAmt, paramTotalAmt);
            return true;
        }
        return false;
    }
}
