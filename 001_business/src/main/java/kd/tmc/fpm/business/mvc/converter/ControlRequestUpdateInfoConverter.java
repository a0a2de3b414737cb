/*
 * Reads a stored control-request update record into a ControlRequestUpdateInfo. Header fields are
 * read first, then each entry row becomes one detail holding its report data id, report id, locked
 * amount and actual execution amount. ControlRequestUpdateInfoDynamicConverter performs the
 * reverse mapping.
 */
package kd.tmc.fpm.business.mvc.converter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ControlRequestStatus;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.ControlRequestUpdateInfo;
import kd.tmc.fpm.business.mvc.converter.control.Converter;

/**
 *  管控请求信息更新领域模型转换器
 */
public class ControlRequestUpdateInfoConverter implements Converter<ControlRequestUpdateInfo> {

    @Override
    public ControlRequestUpdateInfo convert(DynamicObject dynamicObject) {
        ControlRequestUpdateInfo controlRequestUpdateInfo = new ControlRequestUpdateInfo();
        // The primary key is cast to Long, so a record with a key of another type fails with a
        // ClassCastException.
        controlRequestUpdateInfo.setId((Long) dynamicObject.getPkValue());
        controlRequestUpdateInfo.setRequestId(dynamicObject.getLong("requestid"));
        // Status and operation type are stored as enum numbers and are resolved back through
        // ITypeEnum.getByNumber.
        controlRequestUpdateInfo.setControlRequestStatus(ITypeEnum.getByNumber(
                dynamicObject.getString("controlstatus"), ControlRequestStatus.class));
        controlRequestUpdateInfo.setPlanExecuteOpType(ITypeEnum.getByNumber(dynamicObject.getString("executeop"),
                PlanExecuteOpType.class));
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
        // A record without entry rows gives an update info with no details.
        if (EmptyUtil.isEmpty(dynamicObjectCollection)) {
            return controlRequestUpdateInfo;
        }
        for (DynamicObject dy : dynamicObjectCollection) {
            ControlRequestUpdateInfo.ControlRequestDetailUpdateInfo detailUpdateInfo = new ControlRequestUpdateInfo.ControlRequestDetailUpdateInfo(
                    dy.getLong("entry_reportdataid"), dy.getLong("entry_reportid"));
            detailUpdateInfo.setLockExecuteAmt(dy.getBigDecimal("entry_lockexecuteamt"));
            detailUpdateInfo.setFactExecuteAmt(dy.getBigDecimal("entry_factexecuteamt"));
            controlRequestUpdateInfo.addControlRequestDetailUpdateInfo(detailUpdateInfo);
        }
        return controlRequestUpdateInfo;
    }

}
