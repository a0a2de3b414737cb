/*
 * Entry point for the platform MQ. Each incoming TMCMQMessage is checked against its tmc_mq_record
 * row, then handed to the first registered IMessageConsumer whose canApply accepts the row's
 * business type. This class acks or discards a message only when it does not forward it; the
 * chosen consumer handles acknowledgement for forwarded messages.
 */
package kd.tmc.fpm.business.mq;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.MQMsgStatusEnum;
import kd.tmc.fpm.common.property.TMCMQRecordProp;

public class FpmMQConsumer implements MessageConsumer {

    private static final Log logger = LogFactory.getLog(FpmMQConsumer.class);

    private List<IMessageConsumer> consumerList;

    public FpmMQConsumer() {
        // Registration order matters only if two consumers accept the same type, because dispatch
        // stops at the first match.
        consumerList = new ArrayList<>();
        consumerList.add(new ReportSummaryConsumer());
        consumerList.add(new GenReportConsumer());
        consumerList.add(new SumPlanOffSetAmtConsumer());
    }

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        TMCMQMessage tmcmqMessage = (TMCMQMessage) message;
        Long mqRecordId = tmcmqMessage.getMqRecordId();
        logger.info("[FpmMQConsumer] >>> 开始消费 messageId: " + messageId + ", message: " + message);
        boolean exists = TmcDataServiceHelper.exists(mqRecordId, "tmc_mq_record");
        // A missing record is logged and the message is discarded so it is not redelivered.
        if (!exists) {
            logger.info("[FpmMQConsumer] >>> mq表中不存在此消息，messageId: " + messageId + ", message: " + message);
            messageAcker.discard(messageId);
            return;
        }
        DynamicObject record = BusinessDataServiceHelper.loadSingle(mqRecordId, "tmc_mq_record");
        String msgStatus = record.getString(TMCMQRecordProp.HEAD_MSGSTATUS);
        // Only records still marked SEND or REP are dispatched; any other status, such as the FIN
        // or ERR the consumers write, is acked without work so a redelivered message is not
        // processed twice.
        if (!MQMsgStatusEnum.SEND.getValue().equals(msgStatus) && !MQMsgStatusEnum.REP.getValue().equals(msgStatus)) {
            messageAcker.ack(messageId);
            return;
        }
        String type = record.getString(TMCMQRecordProp.HEAD_BUSINESSTYPE);
        for (IMessageConsumer consumer : consumerList) {
            if (consumer.canApply(type)) {
                // The chosen consumer reloads the record and runs its own status check and ack.
                consumer.onMessage(message, messageId, resend, messageAcker);
                return;
            }
        }
        logger.info("[FpmMQConsumer] >>> 找不到消费者类型，丢弃消息：messageId: " + messageId + ", message: " + message);
        // No registered consumer accepts this business type, so the message is dropped rather than
        // acked.
        messageAcker.discard(messageId);
    }
}
