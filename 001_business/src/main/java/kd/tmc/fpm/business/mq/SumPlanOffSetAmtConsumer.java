/*
 * Handles SUM_OFFSETAMT messages, whose content is a single summary-task id. The sum-plan service
 * generates the offset amounts for that id inside a new transaction, and the tmc_mq_record row is
 * marked FIN on success. An unsuccessful result or any exception marks the record ERR, marks the
 * transaction for rollback and returns without acking; only the success path reaches the ack.
 */
package kd.tmc.fpm.business.mq;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.mq.MessageAcker;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.impl.SumPlanBizServiceImpl;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;
import kd.tmc.fpm.common.enums.MQMsgStatusEnum;
import kd.tmc.fpm.common.property.TMCMQRecordProp;

public class SumPlanOffSetAmtConsumer extends AbstractMessageConsumer{

    private ISumPlanBizService iSumPlanBizService;

    public SumPlanOffSetAmtConsumer() {
        this.iSumPlanBizService = new SumPlanBizServiceImpl();
    }

    @Override
    public boolean canApply(String type) {
        return MQBusinessTypeEnum.SUM_OFFSETAMT.getValue().equals(type);
    }

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        TMCMQMessage tmcmqMessage = (TMCMQMessage) message;
        long mqRecordId = tmcmqMessage.getMqRecordId();
        DynamicObject record = BusinessDataServiceHelper.loadSingle(mqRecordId, "tmc_mq_record");
        String msgStatus = record.getString(TMCMQRecordProp.HEAD_MSGSTATUS);
        // Same SEND/REP guard as the dispatcher, applied to the freshly loaded record.
        if (!MQMsgStatusEnum.SEND.getValue().equals(msgStatus) && !MQMsgStatusEnum.REP.getValue().equals(msgStatus)) {
            messageAcker.ack(messageId);
            return;
        }
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // 汇总任务ID
                Long sumId = (Long) tmcmqMessage.getMessageContent();
                logger.info("[SumPlanOffSetAmtConsumer] >>>>> 汇总抵销额度生成----MQ消费---{}", sumId);
                FpmOperateResult<Void> voidFpmOperateResult = iSumPlanBizService.genSumOrgOffsetAmt(sumId);
                if (!voidFpmOperateResult.isSuccess()) {
                    // Turning the failure into an exception sends it down the same ERR and
                    // rollback path as unexpected errors.
                    throw new KDBizException(JSON.toJSONString(voidFpmOperateResult.getMessageList()));
                }
                updateRecordStatus(record, MQMsgStatusEnum.FIN, null);
            } catch (Exception e) {
                logger.error("[SumPlanOffSetAmtConsumer] >>>>> MQ消费异常：", e);
                // The error text is the serialized stack-trace array, cut to the field length as
                // in the base class.
                updateRecordStatus(record, MQMsgStatusEnum.ERR, e.getStackTrace());
                txHandle.markRollback();
                return;
            }
        }
        messageAcker.ack(messageId);
    }
}
