/*
 * Queues one report-generation message for each selected preparation record instead of building
 * reports here.
 */
package kd.tmc.fpm.business.opservice.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fpm.business.mq.TMCMQPublisher;
import kd.tmc.fpm.business.mq.TMCMQSendDTO;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;

/**
 * <p>编报准备生成报表：每条编报准备发送一条生成计划单据消息，由GenReportConsumer异步生成
 */
public class ReportPreparationGenReportService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        // One publisher serves every record in the batch.
        TMCMQPublisher tmcmqPublisher = new TMCMQPublisher();
        for (DynamicObject dynamicObject : dynamicObjects) {
            TMCMQSendDTO tmcmqSendDTO = new TMCMQSendDTO();
            tmcmqSendDTO.setAppId("fpm");
            tmcmqSendDTO.setBusinessType(MQBusinessTypeEnum.GEN_REPORT);
            // Only the record's id is sent, with the gen-report business type, on the same topic
            // for every record.
            tmcmqSendDTO.setMsgContent(dynamicObject.getLong("id"));
            tmcmqSendDTO.setTopicName("fpm.sum_plan_sum");
            tmcmqPublisher.sendMsg(tmcmqSendDTO);
        }
    }
}
