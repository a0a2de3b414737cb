/*
 * Turns a wrapper around an approved-quota DynamicObject into an ApprovedAmountRecord by copying
 * the header fields and then turning each mentryentity row into an ApprovedAmountAmtInfo. The
 * wrapper's needSubEntry flag decides whether each row's dentryentity detail rows are also read;
 * when it is off, the info's detail list is left unset. A wrapper holding no object gives an empty
 * record rather than null.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.SumPlanSumType;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountDynamic;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

/**
 * @Description 核准数据-转换器
 */
public class ApprovedAmountRecordConverter implements IConverter<ApprovedAmountRecord, ApprovedAmountDynamic> {

    @Override
    public ApprovedAmountRecord convert(ApprovedAmountDynamic amountDynamic) {
        DynamicObject dynamicObject = amountDynamic.getApprovedAmount();
        ApprovedAmountRecord amountRecord = new ApprovedAmountRecord();
        // A missing object yields the fresh record with nothing set, never null.
        if (null == dynamicObject) {
            return amountRecord;
        }
        amountRecord.setId(dynamicObject.getLong("id"));
        // Reference fields are stored as their primary-key ids cast to Long, and each of these
        // references must be present because getPkValue is called on it directly.
        amountRecord.setSystemId((Long) dynamicObject.getDynamicObject("systemId").getPkValue());
        amountRecord.setNumber(dynamicObject.getString("number"));
        // The stored text must match a SumPlanSumType constant name exactly, since Enum.valueOf
        // throws IllegalArgumentException otherwise.
        amountRecord.setSummaryt(SumPlanSumType.valueOf(dynamicObject.getString("summaryt")));
        amountRecord.setMember((Long) dynamicObject.getDynamicObject("member").getPkValue());
        amountRecord.setOrgReportType((Long) dynamicObject.getDynamicObject("orgReportType").getPkValue());
        amountRecord.setOrgReportPeriod((Long) dynamicObject.getDynamicObject("orgReportPeriod").getPkValue());
        amountRecord.setExRateTable((Long) dynamicObject.getDynamicObject("exRateTable").getPkValue());
        amountRecord.setExRateDate(dynamicObject.getDate("exRateDate"));
        amountRecord.setAmountUnit(AmountUnit.getByNumber(dynamicObject.getString("amountunit")));
        // The reportid column is kept on the record as the sum plan record id.
        amountRecord.setSumPlanRecordId(dynamicObject.getLong("reportid"));

        DynamicObjectCollection amountDy = dynamicObject.getDynamicObjectCollection("mentryentity");
        // Entries are gathered in mentryentity order, and an empty collection gives an empty list,
        // not null.
        List<ApprovedAmountAmtInfo> amountList = new ArrayList<>(16);
        amountDy.stream().forEach(e -> {
            ApprovedAmountAmtInfo amountAmtInfo = new ApprovedAmountAmtInfo();
            amountAmtInfo.setId(e.getLong("id"));
            amountAmtInfo.setApprovedAmt(e.getBigDecimal("monetary"));
            amountAmtInfo.setReportDataId(e.getLong("entry_reportdataid"));
            amountAmtInfo.setReportDataIdStr(e.getString("entry_sumreportdataids"));

            // Detail rows are read only when the wrapper asks for them; otherwise
            // amtDetailInfoList is not touched on this info.
            if(amountDynamic.getNeedSubEntry()){
                List<ApprovedAmountAmtDetailInfo> amtList = new ArrayList<>(16);
                e.getDynamicObjectCollection("dentryentity").stream().forEach(e1 -> {
                    ApprovedAmountAmtDetailInfo amtDetailInfo = new ApprovedAmountAmtDetailInfo();
                    amtDetailInfo.setId(e1.getLong("id"));
                    amtDetailInfo.setReportId(e1.getLong("eval_reportid"));
                    amtDetailInfo.setReportDataId(e1.getLong("eval_reportdataid"));
                    amtDetailInfo.setApprovedAmt(e1.getBigDecimal("dmonetary"));
                    amtDetailInfo.setOriginalApprovedAmt(e1.getBigDecimal("eval_originalapprovalamt"));
                    amtDetailInfo.setPlanReportNumber(e1.getString("eval_planreportnumber"));
                    amtDetailInfo.setEvalAdjustReason(e1.getString("eval_evaladjustreason"));
                    // The fill user must be set on every detail row, because its primary key is
                    // read without a null check.
                    amtDetailInfo.setFillUser((Long) e1.getDynamicObject("eval_filluser").getPkValue());
                    amtDetailInfo.setEvalDetail(e1.getBoolean("eval_detail"));

                    amtList.add(amtDetailInfo);
                });
                amountAmtInfo.setAmtDetailInfoList(amtList);
            }
            amountList.add(amountAmtInfo);
        });
        amountRecord.setAmountAmtInfoList(amountList);
        return amountRecord;
    }
}
