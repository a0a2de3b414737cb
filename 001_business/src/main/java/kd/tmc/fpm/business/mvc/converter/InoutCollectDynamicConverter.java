/*
 * Writes an InoutCollect model back into an "fpm_inoutcollect" data object, the reverse of
 * InoutCollectConverter. convert first chooses the target: the stored record when one exists with
 * the model's id, otherwise a new empty object. populateHead then overwrites the header fields,
 * and populateEntry rebuilds every entry row. Enum fields are stored as their number, with an
 * empty string standing for null. Nothing is saved here; the caller receives the filled object.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.model.inoutpool.InoutCollect;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

/**
 * description: 收支计划汇总单 model -> 动态对象
 *
 */
public class InoutCollectDynamicConverter implements IConverter<DynamicObject, InoutCollect> {
    /**
     * Because an existing record is loaded before it is filled, any stored fields that
     * populateHead does not write keep their loaded values.
     */
    @Override
    public DynamicObject convert(InoutCollect inoutCollect) {
        DynamicObject inoutCollectDynamicObject = getInoutCollectDynamicObject(inoutCollect.getId());
        // 填充 head
        populateHead(inoutCollectDynamicObject, inoutCollect);
        // 填充 entry
        populateEntry(inoutCollectDynamicObject, inoutCollect);
        return inoutCollectDynamicObject;
    }

    /**
     * Rebuilds the "entryentity" rows from the model's relation list.
     */
    private void populateEntry(DynamicObject inoutCollectDynamicObject, InoutCollect inoutCollect) {
        List<InoutCollect.InoutReportRelation> inoutReportRelationList = inoutCollect.getInoutReportRelationList();
        DynamicObjectCollection dynamicObjectCollection = inoutCollectDynamicObject.getDynamicObjectCollection("entryentity");
        // Clearing first keeps rows from a loaded record from surviving next to the new ones. A
        // null or empty list therefore leaves the bill with no entries at all.
        dynamicObjectCollection.clear();

        if (CollectionUtils.isEmpty(inoutReportRelationList)) {
            return;
        }

        for (InoutCollect.InoutReportRelation reportRelation : inoutReportRelationList) {
            // addNew appends a row to the collection and returns it for filling.
            DynamicObject dynamicObject = dynamicObjectCollection.addNew();
            dynamicObject.set("entry_batchno", reportRelation.getBatchNo());
            dynamicObject.set("entry_relateplanreport", reportRelation.getPlanReport());
            dynamicObject.set("entry_relateplanreportid", reportRelation.getPlanReportId());

            // Reference fields are set with the bare Long id. InoutCollectConverter reads them
            // back through "entry_bodysys.id" and the matching paths.
            dynamicObject.set("entry_bodysys", reportRelation.getBodySysId());
            dynamicObject.set("entry_reporttype", reportRelation.getReportTypeId());
            dynamicObject.set("entry_reportorg", reportRelation.getReportOrgId());
            dynamicObject.set("entry_reportperiod", reportRelation.getReportPeriodId());
            dynamicObject.set("entry_referplandate", reportRelation.getReferPlanDate());
            dynamicObject.set("entry_referplanamount", reportRelation.getReferPlanAmount());
        }
    }

    private void populateHead(DynamicObject inoutCollectDynamicObject, InoutCollect inoutCollect) {
        // The id is set explicitly so that a newly created object carries the model's id rather
        // than one of its own.
        inoutCollectDynamicObject.set("id", inoutCollect.getId());
        inoutCollectDynamicObject.set("billno", inoutCollect.getNumber());
        // filterNull stores the enum's number, so a null BusinessType becomes "". The other enum
        // fields below use the same step.
        inoutCollectDynamicObject.set("businesstype", filterNull(inoutCollect.getBusinessType()));
        inoutCollectDynamicObject.set("applyorg", inoutCollect.getApplyOrgId());
        inoutCollectDynamicObject.set("applyuser", inoutCollect.getApplyUserId());
        inoutCollectDynamicObject.set("createdate", inoutCollect.getCreateDate());
        inoutCollectDynamicObject.set("billstatus", filterNull(inoutCollect.getBillStatus()));
        inoutCollectDynamicObject.set("approvalstatus", filterNull(inoutCollect.getApprovalStatus()));
        inoutCollectDynamicObject.set("applystatus", filterNull(inoutCollect.getApplyStatus()));
        inoutCollectDynamicObject.set("remark", inoutCollect.getRemark());
        // creator and createtime are written here, but InoutCollectConverter does not read them
        // back.
        inoutCollectDynamicObject.set("creator", inoutCollect.getCreateId());
        inoutCollectDynamicObject.set("createtime", inoutCollect.getCreateTime());
        inoutCollectDynamicObject.set("datasource", filterNull(inoutCollect.getDataSourceType()));
        inoutCollectDynamicObject.set("sourcebill", inoutCollect.getSourceBill());
        inoutCollectDynamicObject.set("sourcebillnumber", inoutCollect.getSourceBillNumber());
        inoutCollectDynamicObject.set("sourcebillid", inoutCollect.getSourceBillId());
        inoutCollectDynamicObject.set("sourcebillentryid", inoutCollect.getSourceBillEntryId());
        // The boolean is taken from isAbandonStatus and stored as is.
        inoutCollectDynamicObject.set("abandonstatus", inoutCollect.isAbandonStatus());
        inoutCollectDynamicObject.set("abandonreason", inoutCollect.getAbandonReason());

        inoutCollectDynamicObject.set("batchno", inoutCollect.getBatchNo());
        inoutCollectDynamicObject.set("fundorg", inoutCollect.getFundOrgId());
        inoutCollectDynamicObject.set("inoutdirection", filterNull(inoutCollect.getInoutDirectionType()));
        inoutCollectDynamicObject.set("fundpurpose", inoutCollect.getFundPurposeId());
        inoutCollectDynamicObject.set("feeproject", inoutCollect.getFeeProjectId());
        inoutCollectDynamicObject.set("settletype", inoutCollect.getSettleTypeId());
        inoutCollectDynamicObject.set("opusertype", filterNull(inoutCollect.getOpUserType()));
        inoutCollectDynamicObject.set("opusername", inoutCollect.getOpUserName());

        inoutCollectDynamicObject.set("currency", inoutCollect.getCurrencyId());
        inoutCollectDynamicObject.set("expectdate", inoutCollect.getExpectDate());
        inoutCollectDynamicObject.set("currentplandate", inoutCollect.getCurrentPlanDate());
        inoutCollectDynamicObject.set("expectcashamount", inoutCollect.getExpectCashAmount());
        inoutCollectDynamicObject.set("currentplanamount", inoutCollect.getCurrentPlanAmount());
        inoutCollectDynamicObject.set("corebillsumamount", inoutCollect.getCoreBillSumAmount());
        inoutCollectDynamicObject.set("corebillremaincashamt", inoutCollect.getCoreBillRemainCashAmt());
        inoutCollectDynamicObject.set("contractno", inoutCollect.getContractNo());
        inoutCollectDynamicObject.set("contractname", inoutCollect.getContractName());
        inoutCollectDynamicObject.set("project", inoutCollect.getProjectId());
    }

    /**
     * Returns the enum's number, or "" when the enum is null. This lets every enum field be set
     * without a separate null check.
     */
    private String filterNull(ITypeEnum iTypeEnum) {
        return iTypeEnum == null ? "" : iTypeEnum.getNumber();
    }

    /**
     * Uses two data-service calls for an existing id: one to check existence and one to load. The
     * existence check is what decides between a loaded record and a new empty object.
     */
    private DynamicObject getInoutCollectDynamicObject(Long id) {
        DynamicObject inoutCollectDynamicObject;

        boolean exists = TmcDataServiceHelper.exists(id, "fpm_inoutcollect");
        if (exists) {
            inoutCollectDynamicObject = TmcDataServiceHelper.loadSingle(id, "fpm_inoutcollect");
        } else {
            inoutCollectDynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_inoutcollect");
        }

        return inoutCollectDynamicObject;
    }
}
