/*
 * Shared base for the business-type consumers: once a message has been handled, a subclass calls
 * updateRecordStatus to write the outcome onto its tmc_mq_record row, which is then saved through
 * the platform save operation.
 */
package kd.tmc.fpm.business.mq;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fpm.common.enums.MQMsgBusinessStatusEnum;
import kd.tmc.fpm.common.enums.MQMsgStatusEnum;
import kd.tmc.fpm.common.property.TMCMQRecordProp;

public abstract class AbstractMessageConsumer implements IMessageConsumer {

    /**
     * Static and shared by every subclass, so their log lines appear under this base class's
     * logger name.
     */
    protected static Log logger = LogFactory.getLog(AbstractMessageConsumer.class);

    /**
     * 更新消息消费记录
     */
    protected void updateRecordStatus(DynamicObject recordObj, MQMsgStatusEnum msgStatus, Object errInfo) {
        recordObj.set(TMCMQRecordProp.HEAD_MSGSTATUS, msgStatus.getValue());
        // FIN maps to business status SUCC, and every other message status, ERR included, maps to
        // FAIL.
        if (msgStatus == MQMsgStatusEnum.FIN) {
            recordObj.set(TMCMQRecordProp.HEAD_BUSINESSSTATUS, MQMsgBusinessStatusEnum.SUCC.getValue());
        } else {
            recordObj.set(TMCMQRecordProp.HEAD_BUSINESSSTATUS, MQMsgBusinessStatusEnum.FAIL.getValue());
        }
        if (errInfo != null) {
            String errInfoTag = SerializationUtils.toJsonString(errInfo);
            TextProp property = (TextProp) recordObj.getDataEntityType().getProperties().get(TMCMQRecordProp.HEAD_ERRORMSG);
            int maxLength = property.getMaxLenth();
            // The short errormsg field gets at most the property's declared maximum length, while
            // the tag field keeps the full JSON; for example, a 5000-character stack trace with a
            // 2000 limit stores its first 2000 characters in errormsg.
            String errMsg = errInfoTag;
            if (errInfoTag != null && errInfoTag.length() > maxLength) {
                errMsg = errInfoTag.substring(0, maxLength);
            }
            recordObj.set(TMCMQRecordProp.HEAD_ERRORMSG, errMsg);
            recordObj.set(TMCMQRecordProp.HEAD_ERRORMSG_TAG, errInfoTag);
        }
        //更新记录状态
        OperationServiceHelper.executeOperate("save", "tmc_mq_record",
                new DynamicObject[]{recordObj}, OperateOption.create());
    }

}
