/*
 * Removes from the batch every bill that the context reports as merged from several source bills,
 * so strategies run after it in the same manager leave those bills' trace ids alone. It changes no
 * trace info and has no effect on strategies run before it.
 */
package kd.tmc.fpm.business.mvc.service.control.trace.impl;

import java.util.Iterator;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceIdInfo;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.control.trace.IControlTraceStrategy;

public class MultiSourceNotBreakControlTraceStrategy implements IControlTraceStrategy {

    private static Log logger = LogFactory.getLog(MultiSourceNotBreakControlTraceStrategy.class);

    private ControlContext controlContext;

    public MultiSourceNotBreakControlTraceStrategy(ControlContext controlContext) {
        this.controlContext = controlContext;
    }

    @Override
    public void processControlTraceIds(List<BillBizInfo> billBizInfoList, ControlTraceIdInfo controlTraceIdInfo) {
        // 过滤掉是多单据合并下推的
        Iterator<BillBizInfo> iterator = billBizInfoList.iterator();
        while (iterator.hasNext()) {
            BillBizInfo billBizInfo = iterator.next();
            Long billId = billBizInfo.getBillId();
            // The flag comes from the shared control context, keyed by bill id.
            boolean multiSource = controlContext.isMultiSource(billId);
            if (multiSource) {
                logger.info("业务单据：{}，为多单合并下推，不需要执行链路断开", billBizInfo.getBillNo());
                // Removing the bill, rather than flagging it, works because later strategies act
                // only on what is left in the list.
                iterator.remove();
            }
        }
    }
}
