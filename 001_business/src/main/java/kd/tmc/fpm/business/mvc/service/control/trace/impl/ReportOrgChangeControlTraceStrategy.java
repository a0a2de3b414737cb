/*
 * Gives a bill a new control trace id when the report organizations recorded for it and those in
 * the incoming parameters share no member. Each bill in the list is checked on its own against the
 * two inherited per-bill trace maps, billControlTraceBroke and paramBillControlTraceBroke. A bill
 * with no stored trace record is left unchanged. The constructor only hands another strategy to
 * the superclass.
 */
package kd.tmc.fpm.business.mvc.service.control.trace.impl;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceIdInfo;
import kd.tmc.fpm.business.domain.model.trace.ControlTraceBroke;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <p>
 *     当前单据和上一单据的托管编报主体，无交集的处理策略
 * </p>
 */
public class ReportOrgChangeControlTraceStrategy extends AbstractControlStrategy {

    public ReportOrgChangeControlTraceStrategy(AbstractControlStrategy controlStrategy) {
        super(controlStrategy);
    }

    @Override
    protected void doProcessControlTraceIds(List<BillBizInfo> billBizInfoList, ControlTraceIdInfo controlTraceObj) {
        for (BillBizInfo billBizInfo : billBizInfoList) {
            if (reportOrgChanged(billBizInfo)) {
                setNewControlTraceId(billBizInfo, controlTraceObj);
            }
        }
    }

    /**
     * <p>
     *     编报主体是否改变
     *       现在查询单据关联的上一版本单据，单据中托管编报主体（单据可能会有多个编报主体），关联出现分支
     * </p>
     */
    private boolean reportOrgChanged(BillBizInfo billBizInfo) {
        Long billId = billBizInfo.getBillId();
        ControlTraceBroke controlTraceBroke = billControlTraceBroke.get(billId);
        // A bill with no stored trace record is never treated as changed, so it keeps its current
        // trace id.
        if (!controlTraceBroke.isExistRecord()) {
            // 数据表中，没有记录单据交易过程
            return false;
        }
        Set<Long> reportOrgIds = controlTraceBroke.getReportOrgIds();

        // Neither map lookup is null-checked, so both maps must hold an entry for every bill id in
        // the list.
        ControlTraceBroke paramControlTraceBroke = paramBillControlTraceBroke.get(billId);
        Set<Long> paramReportOrgIds = paramControlTraceBroke.getReportOrgIds();
        // 单据中的编报主体，和上一版本单据编报主体，是否改变
        Collection<Long> intersection = CollectionUtils.intersection(reportOrgIds, paramReportOrgIds);
        // For example, recorded {1, 2} against incoming {3} gives an empty intersection and counts
        // as a change, while {1, 2} against {2, 3} shares 2 and does not. An empty set on either
        // side also counts as a change.
        if (EmptyUtil.isEmpty(intersection)) {
            // The first placeholder receives the incoming ids and the last receives the recorded
            // ones.
            logger.info("业务单据：{}，匹配到的编报主体：{}，发生了改变。上游编报主体：{}", billBizInfo.getBillNo(), paramReportOrgIds, reportOrgIds);
            return true;
        }
        return false;
    }
}
