/*
 * Handles FPM_SUMPLAN_SUM messages, whose content is a list of summary-record ids. Each id is
 * summarized through the sum-plan service inside one new transaction, and the tmc_mq_record row is
 * marked FIN once all of them succeed. The first unsuccessful result becomes an exception, which
 * stops the loop, marks the record ERR and marks the transaction for rollback.
 */
package kd.tmc.fpm.business.mq;

import com.alibaba.fastjson.JSON;

import java.util.List;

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

/**
 * 生成汇总数据消费者
 */
public class ReportSummaryConsumer extends AbstractMessageConsumer {
    private ISumPlanBizService sumPlanBizService;

    public ReportSummaryConsumer() {
        this.sumPlanBizService = new SumPlanBizServiceImpl();
    }

    @Override
    public boolean canApply(String type) {
        return MQBusinessTypeEnum.FPM_SUMPLAN_SUM.getValue().equals(type);
    }

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        TMCMQMessage tmcmqMessage = (TMCMQMessage) message;
        long mqRecordId = tmcmqMessage.getMqRecordId();
        DynamicObject record = BusinessDataServiceHelper.loadSingle(mqRecordId, "tmc_mq_record");
        String msgStatus = record.getString(TMCMQRecordProp.HEAD_MSGSTATUS);
        if (!MQMsgStatusEnum.SEND.getValue().equals(msgStatus) && !MQMsgStatusEnum.REP.getValue().equals(msgStatus)) {
            messageAcker.ack(messageId);
            return;
        }
        // A new transaction, so the summaries for all ids commit or roll back together, apart from
        // any caller transaction.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // 汇总记录ID
                List<Long> sumRecordIdList = (List<Long>) tmcmqMessage.getMessageContent();
                logger.info("[ReportSummaryConsumer] >>>>> 汇总记录生成----MQ消费---{}", sumRecordIdList);
                for (Long sumRecordId : sumRecordIdList) {
                    FpmOperateResult<Void> voidFpmOperateResult = sumPlanBizService.sumReportSumAllData(sumRecordId);
                    if (!voidFpmOperateResult.isSuccess()) {
                        // The service's message list becomes the exception text as a JSON array.
                        throw new KDBizException(JSON.toJSONString(voidFpmOperateResult.getMessageList()));
                    }
                }
                updateRecordStatus(record, MQMsgStatusEnum.FIN, null);
            } catch (Exception e) {
                logger.error("[ReportSummaryConsumer] >>>>> MQ消费异常：", e);
                updateRecordStatus(record, MQMsgStatusEnum.ERR, e.getStackTrace());
                txHandle.markRollback();
                // This path returns before the ack below, so the message is not acknowledged here.
                return;
            }
        }
        messageAcker.ack(messageId);
    }
}
