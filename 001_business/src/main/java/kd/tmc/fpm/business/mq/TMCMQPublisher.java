/*
 * Publishes a TMCMQMessage and tracks it in a tmc_mq_record row. sendMsg first saves the record as
 * INIT in its own transaction, then publishes within the caller's database transaction, then sets
 * the record to SEND, the status consumers require. On failure the record is set to ERR, the outer
 * transaction is marked for rollback, and a KDBizException carrying the original message is
 * thrown.
 */
package kd.tmc.fpm.business.mq;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.MQMsgBusinessStatusEnum;
import kd.tmc.fpm.common.enums.MQMsgStatusEnum;
import kd.tmc.fpm.common.property.TMCMQRecordProp;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * 发送MQ消息通用类
 */
public class TMCMQPublisher {

	private static Log logger = LogFactory.getLog(ReportSummaryConsumer.class);

	/**
	 * 发消息
	 */
	public void sendMsg(TMCMQSendDTO dto) {
		// Created outside the transaction and closed in the finally block whatever the outcome.
		MessagePublisher pub = MQFactory.get().createSimplePublisher("tmc", dto.getTopicName());
		// TX.required joins an open transaction if there is one, so the in-transaction publish
		// depends on the caller's commit.
		try (TXHandle h = TX.required()) {
			Long mqRecordId = 0L;
			try {
				//记录msg
				mqRecordId = saveMQRecord(dto);

				TMCMQMessage tmcmqMessage = new TMCMQMessage();
				tmcmqMessage.setMqRecordId(mqRecordId);
				tmcmqMessage.setMessageContent(dto.getMsgContent());
				//发送msg
				pub.publishInDbTranscation("tmc", tmcmqMessage);//确保发送在同一事务中
				//更新record状态INIT-SEND
				updateRecordStatus(mqRecordId, MQMsgStatusEnum.SEND, null);
			} catch (Exception e) {
				updateRecordStatus(mqRecordId, MQMsgStatusEnum.ERR, e);
				//回滚
				h.markRollback();
				// Only the exception message is kept; the original cause is not attached.
				throw new KDBizException(e.getMessage());
			} finally {
				pub.close();
			}
		}
	}

	/**
	 * 保存消息记录
	 */
	private Long saveMQRecord(TMCMQSendDTO dto) {
		Object message = dto.getMsgContent();
		// The id is generated from the entity's table alias and is also used as the bill number.
		Long recordPk = DB.genLongId(EntityMetadataCache.getDataEntityType("tmc_mq_record").getAlias());

		DynamicObject mqRecord = BusinessDataServiceHelper.newDynamicObject("tmc_mq_record");
		mqRecord.set("id", recordPk);
		mqRecord.set("billno", recordPk);
		mqRecord.set(TMCMQRecordProp.HEAD_BUSINESSTYPE, dto.getBusinessType().getValue());
		mqRecord.set(TMCMQRecordProp.HEAD_MSGSTATUS, MQMsgStatusEnum.INIT.getValue());
		mqRecord.set(TMCMQRecordProp.HEAD_BUSINESSSTATUS, MQMsgBusinessStatusEnum.TODO.getValue());
		mqRecord.set(TMCMQRecordProp.HEAD_TOPICNAME, dto.getTopicName());

		String msgInfoTag = SerializationUtils.toJsonString(message);
		TextProp metaProp = (TextProp) mqRecord.getDataEntityType().getProperties().get(TMCMQRecordProp.HEAD_MSGINFO);
		int maxLength = metaProp.getMaxLenth();
		String msgInfo = msgInfoTag;
		// Same split as for errors: msginfo holds at most the property's maximum length, while the
		// tag field holds the full JSON.
		if (msgInfoTag != null && msgInfoTag.length() > maxLength) {
			msgInfo = msgInfoTag.substring(0, maxLength);
		}
		mqRecord.set(TMCMQRecordProp.HEAD_MSGINFO, msgInfo);
		mqRecord.set(TMCMQRecordProp.HEAD_MSGINFO_TAG, msgInfoTag);
		// Saved in a new transaction, so the record commits independently and survives a rollback
		// of the caller's transaction.
		try (TXHandle tx = TX.requiresNew()) {
			OperationServiceHelper.executeOperate("save", "tmc_mq_record",
					new DynamicObject[] { mqRecord }, OperateOption.create());
		}
		return recordPk;
	}

	/**
	 * 更新消息消费记录
	 */
	private void updateRecordStatus(Object recordPk, MQMsgStatusEnum msgStatus, Object errInfo) {
		try {
			DynamicObject recordObj = TmcDataServiceHelper.loadSingle(recordPk, "tmc_mq_record");
			recordObj.set(TMCMQRecordProp.HEAD_MSGSTATUS, msgStatus.getValue());
			if (errInfo != null) {
				// Errors here are serialized with FpmSerializeUtil, and the business status is
				// left unchanged.
				String errorMsgTag = FpmSerializeUtil.serialize(errInfo);
				TextProp metaProp = (TextProp) recordObj.getDataEntityType().getProperties().get("errormsg");
				int maxLength = metaProp.getMaxLenth();

				String errorMsg = errorMsgTag;
				if (errorMsgTag != null && errorMsgTag.length() > maxLength) {
					errorMsg = errorMsgTag.substring(0, maxLength);
				}
				recordObj.set(TMCMQRecordProp.HEAD_ERRORMSG, errorMsg);
				recordObj.set(TMCMQRecordProp.HEAD_ERRORMSG_TAG, errorMsgTag);
			}
			// Written in a separate transaction, so the status change persists even when sendMsg
			// rolls back the outer one.
			try (TXHandle tx = TX.requiresNew()) {
				//更新记录状态
				SaveServiceHelper.update(recordObj);
			}
		} catch (Exception e) {
			// Logged and rethrown to the caller.
			logger.error("mqRecord updateStatus error:", e);
			throw e;
		}
	}


}
