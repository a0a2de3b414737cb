/*
 * Rebuilds a BaseLog model from a loaded fpm_inspection_log dynamic object, reading only header
 * fields. Reference fields are read as objects and reduced to their primary keys. Enum fields are
 * mapped back from their stored numbers through ITypeEnum.getByNumber. Entry rows, notified staff,
 * creator and repair result are not read, and the result is always a plain BaseLog, never one of
 * the subtypes.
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
import kd.tmc.fpm.business.domain.enums.InspectionScope;
import kd.tmc.fpm.business.domain.enums.InspectionType;
import kd.tmc.fpm.business.domain.model.inspection.log.BaseLog;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

/**
 * description: 日志表的转换器
 */
public class InspectionLogPOConverter implements IConverter<BaseLog, DynamicObject> {


    @Override
    public BaseLog convert(DynamicObject dynamicObject) {
        BaseLog baseLog = new BaseLog();
        // The primary key is cast to Long, so the entity must use a long id.
        baseLog.setId((Long)dynamicObject.getPkValue());
        baseLog.setBillNo(dynamicObject.getString("billno"));
        DynamicObject bodySys = dynamicObject.getDynamicObject("bodysys");
        // An empty system reference leaves the system id unset rather than failing, and the
        // configuration reference below is handled the same way.
        if (Objects.nonNull(bodySys)) {
            baseLog.setSystemId((Long)bodySys.getPkValue());
        }

        baseLog.setInspectionType(ITypeEnum.getByNumber(dynamicObject.getString("inspectiontype"), InspectionType.class));
        DynamicObject config = dynamicObject.getDynamicObject("inspection_config");
        if (Objects.nonNull(config)) {
            baseLog.setInspectionConfigId((Long)config.getPkValue());
        }

        baseLog.setInspectionScope(ITypeEnum.getByNumber(dynamicObject.getString("inspectionscope"), InspectionScope.class));
        baseLog.setInspectionStartDate(dynamicObject.getDate("startdate"));
        baseLog.setInspectionEndDate(dynamicObject.getDate("enddate"));
        DynamicObjectCollection periodScopeIds = dynamicObject.getDynamicObjectCollection("exec_period_scope");
        // An empty period scope leaves the model's list untouched instead of setting an empty one.
        // Otherwise, each item's primary key is collected in collection order.
        if (!CollectionUtils.isEmpty(periodScopeIds)) {
            List<Long> inspectionPeriodScope = periodScopeIds.stream().map(item -> (Long)item.getPkValue()).collect(Collectors.toList());
            baseLog.setInspectionPeriodScope(inspectionPeriodScope);
        }

        DynamicObjectCollection orgScopeIds = dynamicObject.getDynamicObjectCollection("exec_org_scope");
        if (!CollectionUtils.isEmpty(orgScopeIds)) {
            List<Long> orgScopeIdList = orgScopeIds.stream().map(item -> (Long)item.getPkValue()).collect(Collectors.toList());
            baseLog.setInspectionOrgScope(orgScopeIdList);
        }

        baseLog.setExecDate(dynamicObject.getDate("execdate"));
        baseLog.setFinishDate(dynamicObject.getDate("finishdate"));
        // Status and result strings go through the same number lookup as type and scope.
        baseLog.setExecStatus(ITypeEnum.getByNumber(dynamicObject.getString("execstatus"), InspectionExecStatus.class));
        baseLog.setExecResult(ITypeEnum.getByNumber(dynamicObject.getString("execresult"), InspectionExecResult.class));
        return baseLog;
    }
}
