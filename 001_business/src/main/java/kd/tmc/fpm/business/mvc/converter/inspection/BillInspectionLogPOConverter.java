/*
 * Rebuilds a BillInspectionLog from its stored DynamicObject. Header values are read the same way
 * as for the amount consistency log: reference keys are null-guarded, enums are looked up by
 * stored number, and id lists come from the period and org scope collections. Each row of
 * entry_result_detail then becomes a BillInspectionDetail holding the match rule, target, range,
 * result and repair data. The error bills and error execution records are stored as comma-joined
 * strings and are split back into BillObject entries.
 */
package kd.tmc.fpm.business.mvc.converter.inspection;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.InspectionExecResult;
import kd.tmc.fpm.business.domain.enums.InspectionExecStatus;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.business.domain.enums.InspectionScope;
import kd.tmc.fpm.business.domain.enums.InspectionTargetType;
import kd.tmc.fpm.business.domain.enums.InspectionType;
import kd.tmc.fpm.business.domain.model.inspection.log.BillInspectionDetail;
import kd.tmc.fpm.business.domain.model.inspection.log.BillInspectionLog;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

public class BillInspectionLogPOConverter implements IConverter<BillInspectionLog, DynamicObject> {

    @Override
    public BillInspectionLog convert(DynamicObject dynamicObject) {
        BillInspectionLog baseLog = new BillInspectionLog();
        // The primary key is cast to Long, as are the keys of the referenced objects below; a key
        // of any other type throws ClassCastException.
        baseLog.setId((Long) dynamicObject.getPkValue());
        baseLog.setBillNo(dynamicObject.getString("billno"));
        DynamicObject bodySys = dynamicObject.getDynamicObject("bodysys");
        if (Objects.nonNull(bodySys)) {
            baseLog.setSystemId((Long) bodySys.getPkValue());
        }
        baseLog.setInspectionType(ITypeEnum.getByNumber(dynamicObject.getString("inspectiontype"), InspectionType.class));
        DynamicObject config = dynamicObject.getDynamicObject("inspection_config");
        if (Objects.nonNull(config)) {
            baseLog.setInspectionConfigId((Long) config.getPkValue());
        }
        baseLog.setInspectionScope(ITypeEnum.getByNumber(dynamicObject.getString("inspectionscope"), InspectionScope.class));
        baseLog.setInspectionStartDate(dynamicObject.getDate("startdate"));
        baseLog.setInspectionEndDate(dynamicObject.getDate("enddate"));
        DynamicObjectCollection periodScopeIds = dynamicObject.getDynamicObjectCollection("exec_period_scope");
        // Empty or null scope collections leave the period and org scope lists unset.
        if (!CollectionUtils.isEmpty(periodScopeIds)) {
            List<Long> inspectionPeriodScope = periodScopeIds.stream().map(item -> (Long) item.getPkValue()).collect(Collectors.toList());
            baseLog.setInspectionPeriodScope(inspectionPeriodScope);
        }

        DynamicObjectCollection orgScopeIds = dynamicObject.getDynamicObjectCollection("exec_org_scope");
        if (!CollectionUtils.isEmpty(orgScopeIds)) {
            List<Long> orgScopeIdList = orgScopeIds.stream().map(item -> (Long) item.getPkValue()).collect(Collectors.toList());
            baseLog.setInspectionOrgScope(orgScopeIdList);
        }

        baseLog.setExecDate(dynamicObject.getDate("execdate"));
        baseLog.setFinishDate(dynamicObject.getDate("finishdate"));
        baseLog.setExecStatus(ITypeEnum.getByNumber(dynamicObject.getString("execstatus"), InspectionExecStatus.class));
        baseLog.setExecResult(ITypeEnum.getByNumber(dynamicObject.getString("execresult"), InspectionExecResult.class));

        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entry_result_detail");

        // With no detail rows, the header-only log is returned at once.
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return baseLog;
        }

        for (DynamicObject object : dynamicObjectCollection) {
            BillInspectionDetail detail = new BillInspectionDetail();

            DynamicObject matchRuleObj = object.getDynamicObject("e_detail_matchrule");
            // Both the rule id and the business bill number come from the referenced match rule,
            // so an empty reference sets neither. The number is read through the dotted path
            // businessbill.number on the match rule's own fields.
            if (Objects.nonNull(matchRuleObj)) {
                detail.setMatchRuleId((Long) matchRuleObj.getPkValue());
                detail.setBizBill(matchRuleObj.getString("businessbill.number"));
            }

            detail.setInspectTarget(ITypeEnum.getByNumber(object.getString("e_detail_inspecttarget"), InspectionTargetType.class));
            detail.setInspectRange(object.getString("e_detail_inspectrange"));
            detail.setExecResult(ITypeEnum.getByNumber(object.getString("e_detail_inspectresult"), InspectionExecResult.class));
            String billNoStr = object.getString("entry_error_bizinfo");
            // A non-empty string is split on commas, and every piece becomes a BillObject carrying
            // only the bill number as its middle argument. For example, "B1,B2" adds two objects,
            // while the inner empty piece of "B1,,B2" is added as an empty number.
            if (!StringUtils.isEmpty(billNoStr)) {
                String[] split = billNoStr.split(",");
                for (String billNo : split) {
                    detail.addErrorBizBill(new BillInspectionDetail.BillObject(null, billNo, null));
                }
            }

            String errorExecRecordStr = object.getString("e_detail_errorexecrecord");
            // Error execution records are rebuilt the same way: one BillObject per comma-separated
            // record number, with the other two arguments null.
            if (!StringUtils.isEmpty(errorExecRecordStr)) {
                String[] split = errorExecRecordStr.split(",");
                for (String errorRecord : split) {
                    detail.addErrorExecRecord(new BillInspectionDetail.BillObject(null, errorRecord, null));
                }
            }

            detail.setRepairMethod(object.getString("e_detail_repairmethod"));
            detail.setRepairResult(ITypeEnum.getByNumber(object.getString("e_detail_repairreuslt"), InspectionRepairResult.class));
            // Details are added through addBillInspectionDetail in entry row order.
            baseLog.addBillInspectionDetail(detail);
        }

        return baseLog;
    }
}
