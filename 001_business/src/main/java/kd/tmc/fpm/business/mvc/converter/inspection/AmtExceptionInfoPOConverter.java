/*
 * Rebuilds an AmtConsistencyLog from its stored DynamicObject: it fills the header values first,
 * then adds one AmtExceptionInfo per row of the entry_consistency_error entry. Reference fields
 * such as system, config, org and period contribute only their primary keys and are skipped when
 * null. Stored codes are mapped to enums through ITypeEnum.getByNumber, and the multi-select scope
 * collections are flattened to id lists.
 */
package kd.tmc.fpm.business.mvc.converter.inspection;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.InspectionExecResult;
import kd.tmc.fpm.business.domain.enums.InspectionExecStatus;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.business.domain.enums.InspectionScope;
import kd.tmc.fpm.business.domain.enums.InspectionType;
import kd.tmc.fpm.business.domain.model.inspection.log.AmtConsistencyLog;
import kd.tmc.fpm.business.domain.model.inspection.log.AmtExceptionInfo;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

public class AmtExceptionInfoPOConverter implements IConverter<AmtConsistencyLog, DynamicObject> {

    @Override
    public AmtConsistencyLog convert(DynamicObject dynamicObject) {
        AmtConsistencyLog baseLog = new AmtConsistencyLog();
        // Primary keys are cast to Long here and below, so the form's ids must be long-valued; any
        // other key type throws ClassCastException.
        baseLog.setId((Long) dynamicObject.getPkValue());
        baseLog.setBillNo(dynamicObject.getString("billno"));
        DynamicObject bodySys = dynamicObject.getDynamicObject("bodysys");
        // An empty bodysys reference leaves the system id unset instead of failing.
        if (Objects.nonNull(bodySys)) {
            baseLog.setSystemId((Long) bodySys.getPkValue());
        }
        // The stored code string is resolved to its enum constant through ITypeEnum.getByNumber.
        // The same lookup serves scope, exec status, exec result and repair result.
        baseLog.setInspectionType(ITypeEnum.getByNumber(dynamicObject.getString("inspectiontype"), InspectionType.class));
        DynamicObject config = dynamicObject.getDynamicObject("inspection_config");
        if (Objects.nonNull(config)) {
            baseLog.setInspectionConfigId((Long) config.getPkValue());
        }
        baseLog.setInspectionScope(ITypeEnum.getByNumber(dynamicObject.getString("inspectionscope"), InspectionScope.class));
        baseLog.setInspectionStartDate(dynamicObject.getDate("startdate"));
        baseLog.setInspectionEndDate(dynamicObject.getDate("enddate"));

        DynamicObjectCollection periodScopeIds = dynamicObject.getDynamicObjectCollection("exec_period_scope");
        // A null or empty period scope leaves the scope list unset. Otherwise each selected period
        // contributes its primary key, so three selected periods give a three-element id list in
        // collection order.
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

        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entry_consistency_error");

        // Without error entries the log is returned with header data only, and the per-row loop is
        // skipped.
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return baseLog;
        }

        for (DynamicObject object : dynamicObjectCollection) {
            AmtExceptionInfo exceptionInfo = new AmtExceptionInfo();
            // The report id is read as a plain long column, not through a reference object.
            exceptionInfo.setReportId(object.getLong("e_cons_reportid"));

            DynamicObject orgObj = object.getDynamicObject("e_cons_org");
            if (Objects.nonNull(orgObj)) {
                exceptionInfo.setOrgId((Long) orgObj.getPkValue());
            }

            DynamicObject periodObj = object.getDynamicObject("e_cons_period");
            if (Objects.nonNull(periodObj)) {
                exceptionInfo.setPeriodId((Long) periodObj.getPkValue());
            }

            // The dimension combination is kept as the stored string, with no parsing.
            exceptionInfo.setDimensionCombo(object.getString("e_cons_errordim"));

            exceptionInfo.setErrorInfo(object.getString("e_cons_errorinfo"));
            exceptionInfo.setRepairResult(ITypeEnum.getByNumber(object.getString("e_cons_repairresult"), InspectionRepairResult.class));
            // Each detail is appended to the list returned by getAmtExceptionInfoList, so that
            // getter must hand back a non-null, modifiable list.
            baseLog.getAmtExceptionInfoList().add(exceptionInfo);
        }
        return baseLog;
    }


}
