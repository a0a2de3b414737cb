/*
 * Writes an ApprovedAmountRecord back into an fpm_approvedplanquota DynamicObject. A record with
 * an id reloads the stored object, and one without an id starts a new object. Header fields are
 * overwritten and the bill status is set to the STAGE code. The mentryentity rows are then rebuilt
 * from the record's amount list, each with its dentryentity detail rows, so the result follows the
 * model instead of merging with stored rows.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.common.enums.BillStatusEnum;

/**
 * @Description 核准数据-动态实体转换器
 */
public class ApprovedAmountRecordDynamicConverter implements IConverter<DynamicObject, ApprovedAmountRecord> {
    @Override
    public DynamicObject convert(ApprovedAmountRecord amountRecord) {
        DynamicObject dynamicObject;
        // An id means the record already exists, so the stored object is loaded and fields this
        // converter does not set keep their stored values.
        if (amountRecord.getId() != null) {
            dynamicObject = TmcDataServiceHelper.loadSingle(amountRecord.getId(),
                    EntityMetadataCache.getDataEntityType("fpm_approvedplanquota"));
        } else {
            dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType("fpm_approvedplanquota"));
        }
        dynamicObject.set("systemId", amountRecord.getSystemId());
        dynamicObject.set("number", amountRecord.getNumber());
        dynamicObject.set("summaryt", amountRecord.getSummaryt());
        dynamicObject.set("member", amountRecord.getMember());
        dynamicObject.set("orgReportType", amountRecord.getOrgReportType());
        dynamicObject.set("orgReportPeriod", amountRecord.getOrgReportPeriod());
        dynamicObject.set("exRateTable", amountRecord.getExRateTable());
        dynamicObject.set("exRateDate", amountRecord.getExRateDate());
        dynamicObject.set("amountunit", amountRecord.getAmountUnit());
        dynamicObject.set("reportid", amountRecord.getSumPlanRecordId());
        // Every conversion sets the status to STAGE, whatever the stored status was.
        dynamicObject.set("billstatus", BillStatusEnum.STAGE.getCode());
        List<ApprovedAmountAmtInfo> amtDy = amountRecord.getAmountAmtInfoList();
        DynamicObjectCollection amountList = dynamicObject.getDynamicObjectCollection("mentryentity");
        // Because the collection is cleared first, any stored row that is absent from the model's
        // list is not carried over; the model's ids are copied onto the new rows.
        amountList.clear();
        amtDy.forEach(e -> {
            // New rows take the collection's own row type so that they fit the entity.
            DynamicObject amount = new DynamicObject(amountList.getDynamicObjectType());
            amount.set("id", e.getId());
            amount.set("monetary", e.getApprovedAmt());
            amount.set("entry_reportdataid", e.getReportDataId());
            amount.set("entry_sumreportdataids", e.getReportDataIdStr());
            DynamicObjectCollection amtList = amount.getDynamicObjectCollection("dentryentity");
            // Each amount entry must carry a detail list, even an empty one, since the list is
            // streamed without a null check.
            e.getAmtDetailInfoList().stream().forEach(e1 -> {
                DynamicObject deount = new DynamicObject(amtList.getDynamicObjectType());
                deount.set("id", e1.getId());
                deount.set("eval_reportid", e1.getReportId());
                deount.set("eval_reportdataid", e1.getReportDataId());
                deount.set("dmonetary", e1.getApprovedAmt());
                deount.set("eval_originalapprovalamt", e1.getOriginalApprovedAmt());
                deount.set("eval_evaladjustreason", e1.getEvalAdjustReason());
                deount.set("eval_planreportnumber", e1.getPlanReportNumber());
                deount.set("eval_filluser", e1.getFillUser());
                deount.set("eval_detail", e1.getEvalDetail());
                amtList.add(deount);
            });
            amountList.add(amount);
        });
        return dynamicObject;
    }
}
