/*
 * Builds one approval detail from a flattened query result in which each row holds one
 * dentryentity detail together with its parent mentryentity, using dotted paths from the entity
 * root down to the detail fields.
 */
package kd.tmc.fpm.business.mvc.converter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.mvc.converter.control.Converter;

/**
 * @Description 核准数据-转换器
 */
public class ApprovedAmountRecordList implements Converter<ApprovedAmountAmtDetailInfo> {

    @Override
    public ApprovedAmountAmtDetailInfo convert(DynamicObject dynamicObject) {
        ApprovedAmountAmtDetailInfo amtDetailInfo = new ApprovedAmountAmtDetailInfo();
        amtDetailInfo.setId(dynamicObject.getLong("mentryentity.dentryentity.id"));
        // Unlike the nested converter above, this one records the parent entry's id as entityId,
        // so flattened details can be matched back to their entry.
        amtDetailInfo.setEntityId(dynamicObject.getLong("mentryentity.id"));
        amtDetailInfo.setReportDataId(dynamicObject.getLong("mentryentity.dentryentity.eval_reportdataid"));
        amtDetailInfo.setApprovedAmt(dynamicObject.getBigDecimal("mentryentity.dentryentity.dmonetary"));
        amtDetailInfo.setOriginalApprovedAmt(dynamicObject.getBigDecimal("mentryentity.dentryentity.eval_originalapprovalamt"));
        amtDetailInfo.setPlanReportNumber(dynamicObject.getString("mentryentity.dentryentity.eval_planreportnumber"));
        amtDetailInfo.setEvalAdjustReason(dynamicObject.getString("mentryentity.dentryentity.eval_evaladjustreason"));
        // The fill user is read as a plain Long column rather than as a referenced object, so the
        // row must carry the user id itself.
        amtDetailInfo.setFillUser(dynamicObject.getLong("mentryentity.dentryentity.eval_filluser"));
        amtDetailInfo.setEvalDetail(dynamicObject.getBoolean("mentryentity.dentryentity.eval_detail"));
        amtDetailInfo.setReportId(dynamicObject.getLong("mentryentity.dentryentity.eval_reportid"));

        return amtDetailInfo;
    }
}
