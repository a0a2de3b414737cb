/*
 * Carries a message type and text from an internal offset run and turns them into an operation
 * result.
 */
package kd.tmc.fpm.business.service.interior.offset.model;

import kd.bos.form.MessageType;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * @desc 对内抵消消息
 */
public class InternalOffsetMessage {

    /**
     * 消息类型
     */
    private MessageType messageType;

    /**
     * 消息内容
     */
    private String message;

    public InternalOffsetMessage(MessageType messageType, String message) {
        this.messageType = messageType;
        this.message = message;
    }

    /**
     * Error gives an error result and Advise gives a warning, each carrying the text. Any other
     * type, including null, yields a plain success and the text is dropped.
     */
    public FpmOperateResult<SumPlanRecord> getOpResult() {
        FpmOperateResult<SumPlanRecord> opResult = FpmOperateResult.success();
        if (MessageType.Error == this.messageType) {
            opResult = FpmOperateResult.error(this.message);
        } else if (MessageType.Advise == this.messageType) {
            opResult = FpmOperateResult.warn(this.message);
        }
        return opResult;
    }
}
