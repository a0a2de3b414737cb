/*
 * Gives a bill a new control trace id when its single recorded subject flow type differs from the
 * single flow type in the incoming parameters. A bill is skipped if it has no stored trace record,
 * or if either side holds more than one flow type (a branch).
 */
package kd.tmc.fpm.business.mvc.service.control.trace.impl;

import java.util.List;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceIdInfo;
import kd.tmc.fpm.business.domain.model.trace.ControlTraceBroke;

/**
 * <p>
 *     现在查询单据关联的上一版本单据，单据中科目流向，关联出现分支
 * </p>
 */
public class SubjectFlowChangeControlTraceStrategy extends AbstractControlStrategy {

    public SubjectFlowChangeControlTraceStrategy(AbstractControlStrategy controlStrategy) {
        super(controlStrategy);
    }

    @Override
    protected void doProcessControlTraceIds(List<BillBizInfo> billBizInfoList, ControlTraceIdInfo controlTraceObj) {
        for (BillBizInfo billBizInfo : billBizInfoList) {
            if (subjectFlowHasChanged(billBizInfo)) {
                setNewControlTraceId(billBizInfo, controlTraceObj);
            }
        }
    }

    /**
     * <p>
     *     科目流向是否改变【单据中的科目流向，和上一版本单据中的科目流向，是否改变】
     * </p>
     */
    private boolean subjectFlowHasChanged(BillBizInfo billBizInfo) {
        Long billId = billBizInfo.getBillId();
        ControlTraceBroke controlTraceBroke = billControlTraceBroke.get(billId);
        if (!controlTraceBroke.isExistRecord()) {
            return false;
        }

        // Once a branch exists, no new trace id is issued, whichever way the flows changed.
        if (controlTraceBroke.getFlowTypes().size() > 1) {
            // 本单出现分支
            return false;
        }

        ControlTraceBroke paramControlTraceBroke = paramBillControlTraceBroke.get(billId);
        if (paramControlTraceBroke.getFlowTypes().size() > 1) {
            // 上一单据出现分支
            return false;
        }

        // With at most one element on each side, this is an equality test. Recorded {A} against
        // incoming {A} is unchanged. Recorded {A} against incoming {B} is a change. An empty
        // incoming set is always contained, so it never counts as a change.
        if (controlTraceBroke.getFlowTypes().containsAll(paramControlTraceBroke.getFlowTypes())) {
            return false;
        }
        logger.info("业务单据：{}，科目流向：{}，发生了改变：{}", billBizInfo.getBillNo(), controlTraceBroke.getFlowTypes(), paramControlTraceBroke.getFlowTypes());
        return true;
    }
}
