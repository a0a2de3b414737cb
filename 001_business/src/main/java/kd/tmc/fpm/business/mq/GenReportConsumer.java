/*
 * Handles GEN_REPORT messages, whose content is a report-preparation id. The report business
 * service generates plan reports from that id, and the outcome is appended as a new execution row
 * on the fpm_reportpreparation document. The rows are then renumbered, the document is saved and
 * the tmc_mq_record row is marked FIN; any exception marks it ERR instead. The message is acked in
 * both cases, so a failed generation is not redelivered.
 */
package kd.tmc.fpm.business.mq;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mq.MessageAcker;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;
import kd.tmc.fpm.common.enums.MQMsgStatusEnum;
import kd.tmc.fpm.common.enums.ReportPrepareExecResultEnum;
import kd.tmc.fpm.common.property.TMCMQRecordProp;

import org.apache.commons.collections.CollectionUtils;

public class GenReportConsumer extends AbstractMessageConsumer {
    private IReportBizService reportBizService;
    public GenReportConsumer() {
        this.reportBizService = new ReportBizService();;
    }

    @Override
    public boolean canApply(String type) {
        return MQBusinessTypeEnum.GEN_REPORT.getValue().equals(type);
    }

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        TMCMQMessage tmcmqMessage = (TMCMQMessage) message;
        Long mqRecordId = tmcmqMessage.getMqRecordId();
        DynamicObject record = BusinessDataServiceHelper.loadSingle(mqRecordId, "tmc_mq_record");
        String msgStatus = record.getString(TMCMQRecordProp.HEAD_MSGSTATUS);
        // Repeats the dispatcher's SEND/REP guard because the record is loaded again here.
        if (!MQMsgStatusEnum.SEND.getValue().equals(msgStatus) && !MQMsgStatusEnum.REP.getValue().equals(msgStatus)) {
            messageAcker.ack(messageId);
            return;
        }
        try {
            // The content must be a Long; any other type raises ClassCastException, which the
            // catch records as ERR.
            Long recordId = (Long) tmcmqMessage.getMessageContent();
            //生成资金计划单据
            DynamicObject dbData = TmcDataServiceHelper.loadSingle(recordId, MetadataServiceHelper.getDataEntityType("fpm_reportpreparation"));
            FpmOperateResult<List<Long>> result = reportBizService.generateReportByPrepareId(recordId);
            //更新编制单据
            DynamicObjectCollection entryColl = dbData.getDynamicObjectCollection("entryentity");
            DynamicObject newEntryData = entryColl.addNew();
            newEntryData.set("exectime", new Date());
            // Placeholder only; every row, this one included, is renumbered below.
            newEntryData.set("seq", 1);
            if (result.isSuccess()) {
                List<Long> dataList = result.getData();
                List<String> reportIdList = dataList.stream().map(Object::toString).collect(Collectors.toList());
                //执行结果
                newEntryData.set("execresult", ReportPrepareExecResultEnum.SUCCESS.getValue());
                // 执行详情
                String successInfo = String.format(ResManager.loadKDString("本次生成资金计划单据%1$s条", "GenReportConsumer_0", "tmc-fpm-business", new Object[0]), reportIdList.size());
                List<String> tipsInfoList = result.getTipsInfoList();
                if (CollectionUtils.isNotEmpty(tipsInfoList)) {
                    successInfo = String.format("%s;%s", successInfo, String.join(";", tipsInfoList));
                }
                newEntryData.set("execresultdetail", successInfo);
                // Report ids are stored as one semicolon-joined string; for example, ids 101 and
                // 102 give "101;102".
                newEntryData.set("planreportbillids_tag", String.join(";", reportIdList));
            } else {
                newEntryData.set("execresult", ReportPrepareExecResultEnum.FAIL.getValue());
                // On failure the service's messages become the detail text, and no report ids are
                // recorded.
                newEntryData.set("execresultdetail", String.join(";", result.getMessageList()));
            }
            newEntryData.set("opreateuser", RequestContext.get().getUserId());
            // 按执行时间升序排序，序号从大到小编排
            List<DynamicObject> entryCollList = entryColl.stream().filter(Objects::nonNull)
                    .sorted((first, second) -> {
                        Date date1 = first.getDate("exectime");
                        Date date2 = second.getDate("exectime");
                        if (date1 != null && date2 != null) {
                            return date1.compareTo(date2);
                        }
                        return 1;
                    }).collect(Collectors.toList());
            // Numbering starts at the row count and counts down, so three rows dated t1 < t2 < t3
            // receive seq 3, 2 and 1, which leaves the new row at 1 when it has the latest time.
            int tMaxSeq = entryColl.size();
            for (DynamicObject tEntryData : entryCollList) {
                tEntryData.set("seq", tMaxSeq--);
            }
            //保存单据
            TmcDataServiceHelper.save(new DynamicObject[]{dbData});
            // The record status is written only after the preparation document saves, so a save
            // failure ends in ERR.
            updateRecordStatus(record, MQMsgStatusEnum.FIN, null);
        } catch (Exception e) {
            // The stack-trace array is serialized to JSON and used as the error text.
            updateRecordStatus(record, MQMsgStatusEnum.ERR, e.getStackTrace());
            logger.error("[GenReportConsumer] >>>>> MQ消费异常：", e);
        }
        // Reached after both success and failure.
        messageAcker.ack(messageId);
    }
}
