/*
 * Converts a stored InoutCollect bill record (a DynamicObject) into a new InoutCollect domain
 * model. convert fills the header first through populateHead, then builds the relation list from
 * the "entryentity" rows through populateEntry. Reference fields are read as the id of the
 * referenced data through a dotted "name.id" path. Coded fields are read as strings and resolved
 * to enum constants with ITypeEnum.getByNumber. The converter keeps no state, so each call builds
 * and returns its own model, and the source record is only read.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fpm.business.domain.enums.ApplyStatus;
import kd.tmc.fpm.business.domain.enums.ApprovalStatus;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.BusinessType;
import kd.tmc.fpm.business.domain.enums.DataSourceType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.InoutDirectionType;
import kd.tmc.fpm.business.domain.enums.OpUserType;
import kd.tmc.fpm.business.domain.model.inoutpool.InoutCollect;
import kd.tmc.fpm.business.mvc.converter.control.Converter;

/**
 * description: 收支计划汇总表转换器
 */
public class InoutCollectConverter implements Converter<InoutCollect> {
    /**
     * The two populate steps touch separate parts of the model, so their order does not change the
     * result.
     */
    @Override
    public InoutCollect convert(DynamicObject dynamicObject) {
        InoutCollect inoutCollect = new InoutCollect();
        // 填充head
        populateHead(dynamicObject, inoutCollect);
        // 填充entry
        populateEntry(inoutCollect, dynamicObject);
        return inoutCollect;
    }

    /**
     * Maps each row of the "entryentity" collection to one InoutReportRelation, in row order. A
     * bill with no rows yields an empty list, not null.
     */
    private void populateEntry(InoutCollect inoutCollect, DynamicObject dynamicObject) {
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
        // The list is sized up front to the row count because exactly one relation is added per
        // row.
        List<InoutCollect.InoutReportRelation> inoutReportRelationList = new ArrayList<>(dynamicObjectCollection.size());

        for (DynamicObject entry : dynamicObjectCollection) {
            InoutCollect.InoutReportRelation inoutReportRelation = new InoutCollect.InoutReportRelation();
            inoutReportRelation.setBatchNo(entry.getString("entry_batchno"));
            inoutReportRelation.setPlanReport(entry.getString("entry_relateplanreport"));
            inoutReportRelation.setPlanReportId(entry.getLong("entry_relateplanreportid"));

            // String.join gives "entry_bodysys.id", so the Long id of the referenced object is
            // read instead of the object itself; the next three lines use the same pattern.
            inoutReportRelation.setBodySysId(entry.getLong(String.join(".", "entry_bodysys", "id")));
            inoutReportRelation.setReportTypeId(entry.getLong(String.join(".", "entry_reporttype", "id")));
            inoutReportRelation.setReportOrgId(entry.getLong(String.join(".", "entry_reportorg", "id")));
            inoutReportRelation.setReportPeriodId(entry.getLong(String.join(".", "entry_reportperiod", "id")));

            inoutReportRelation.setReferPlanDate(entry.getDate("entry_referplandate"));
            inoutReportRelation.setReferPlanAmount(entry.getBigDecimal("entry_referplanamount"));

            inoutReportRelationList.add(inoutReportRelation);
        }

        inoutCollect.setInoutReportRelationList(inoutReportRelationList);
    }

    /**
     * Copies the header fields one by one from the record onto the model, with no checks or
     * defaults of its own.
     */
    private void populateHead(DynamicObject dynamicObject, InoutCollect inoutCollect) {
        // The cast requires the record's primary key to hold a Long value.
        inoutCollect.setId((Long) dynamicObject.getPkValue());
        inoutCollect.setNumber(dynamicObject.getString("billno"));

        // The stored code string is matched against the numbers of the BusinessType constants.
        // Status, data source, direction and operator type below are resolved the same way, each
        // against its own enum class.
        inoutCollect.setBusinessType(ITypeEnum.getByNumber(dynamicObject.getString("businesstype"), BusinessType.class));
        inoutCollect.setApplyOrgId(dynamicObject.getLong(String.join(".", "applyorg", "id")));
        inoutCollect.setApplyUserId(dynamicObject.getLong(String.join(".", "applyuser", "id")));

        inoutCollect.setCreateDate(dynamicObject.getDate("createdate"));
        inoutCollect.setBillStatus(ITypeEnum.getByNumber(dynamicObject.getString("billstatus"), BillStatus.class));
        inoutCollect.setApprovalStatus(ITypeEnum.getByNumber(dynamicObject.getString("approvalstatus"), ApprovalStatus.class));
        inoutCollect.setApplyStatus(ITypeEnum.getByNumber(dynamicObject.getString("applystatus"), ApplyStatus.class));

        inoutCollect.setRemark(dynamicObject.getString("remark"));
        inoutCollect.setDataSourceType(ITypeEnum.getByNumber(dynamicObject.getString("datasource"), DataSourceType.class));
        // Unlike the other references, the source bill's id is read as a String, matching the
        // String that InoutCollectDynamicConverter writes back to "sourcebill".
        inoutCollect.setSourceBill(dynamicObject.getString(String.join(".", "sourcebill", "id")));

        inoutCollect.setSourceBillNumber(dynamicObject.getString("sourcebillnumber"));
        inoutCollect.setSourceBillId(dynamicObject.getLong("sourcebillid"));
        inoutCollect.setSourceBillEntryId(dynamicObject.getLong("sourcebillentryid"));
        inoutCollect.setAbandonStatus(dynamicObject.getBoolean("abandonstatus"));
        inoutCollect.setAbandonReason(dynamicObject.getString("abandonreason"));

        inoutCollect.setBatchNo(dynamicObject.getString("batchno"));
        inoutCollect.setFundOrgId(dynamicObject.getLong(String.join(".", "fundorg", "id")));
        inoutCollect.setInoutDirectionType(ITypeEnum.getByNumber(dynamicObject.getString("inoutdirection"), InoutDirectionType.class));
        inoutCollect.setFundPurposeId(dynamicObject.getLong(String.join(".", "fundpurpose", "id")));
        inoutCollect.setFeeProjectId(dynamicObject.getLong(String.join(".", "feeproject", "id")));
        inoutCollect.setSettleTypeId(dynamicObject.getLong(String.join(".", "settletype", "id")));
        inoutCollect.setOpUserType(ITypeEnum.getByNumber(dynamicObject.getString("opusertype"), OpUserType.class));
        // opusername is a reference field, so its id is read as a long rather than a text name.
        inoutCollect.setOpUserName(dynamicObject.getLong(String.join(".", "opusername", "id")));

        // Currency is a reference id, while the dates and amounts below are copied directly as
        // Date and BigDecimal values.
        inoutCollect.setCurrencyId(dynamicObject.getLong(String.join(".", "currency", "id")));
        inoutCollect.setExpectDate(dynamicObject.getDate("expectdate"));
        inoutCollect.setCurrentPlanDate(dynamicObject.getDate("currentplandate"));
        inoutCollect.setExpectCashAmount(dynamicObject.getBigDecimal("expectcashamount"));
        inoutCollect.setCurrentPlanAmount(dynamicObject.getBigDecimal("currentplanamount"));
        inoutCollect.setCoreBillSumAmount(dynamicObject.getBigDecimal("corebillsumamount"));
        inoutCollect.setCoreBillRemainCashAmt(dynamicObject.getBigDecimal("corebillremaincashamt"));
        inoutCollect.setContractNo(dynamicObject.getString("contractno"));
        inoutCollect.setContractName(dynamicObject.getString("contractname"));
        inoutCollect.setProjectId(dynamicObject.getLong(String.join(".", "project", "id")));


    }
}
