/*
 * Upgrades execute-time records whose controlled report type field is empty. Each such record that
 * has a body system gets that field filled with the report types enabled on its body system. The
 * code loads the records, batch-loads the referenced body systems into a map keyed by primary key,
 * copies the enabled report types into the multi-value field, and saves all loaded records in one
 * call.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;

public class ControlExecuteTimeUpgradeServiceImpl implements IUpgradeService {
    final private static Log logger = LogFactory.getLog(ControlExecuteTimeUpgradeServiceImpl.class);

    @Override
    public void updateData() {
        logger.info("控制时机数据升级开始");
        //数据升级更新控制类型
        QFilter qFilter = new QFilter("controlledreporttype.fbasedataid", "is null", null);
        DynamicObject[] executeTimes = BusinessDataServiceHelper.load("fpm_executetime", "number,bodysys,controlledreporttype",new QFilter[]{qFilter});
        // Records without a body system are filtered out here and again in the loop below; they
        // are still saved, unchanged.
        List<Object> bodysysIds = Arrays.stream(executeTimes).filter(o->EmptyUtil.isNoEmpty(o.getDynamicObject("bodysys"))).map(o -> {
            return o.getDynamicObject("bodysys").getPkValue();
        }).collect(Collectors.toList());
        DynamicObject[] bodySystems = BusinessDataServiceHelper.load(bodysysIds.toArray(), EntityMetadataCache.getDataEntityType("fpm_bodysysmanage"));
        // Keyed by primary key so the loop can find each record's body system without reloading
        // it.
        Map<Object, DynamicObject> bodySystemRelationMap = Arrays.stream(bodySystems).collect(Collectors.toMap(o -> o.getPkValue(), Function.identity()));
        for (DynamicObject executeTime : executeTimes) {
            DynamicObject bodySysDy = executeTime.getDynamicObject("bodysys");
            if (!EmptyUtil.isEmpty(bodySysDy)) {
                Object bodysysId = bodySysDy.getPkValue();
                DynamicObject bodySystem = bodySystemRelationMap.get(bodysysId);
                DynamicObjectCollection applyrereportentry = bodySystem.getDynamicObjectCollection("applyrereportentry");
                // Example: a body system whose applyrereportentry has three rows, two of them with
                // status "enable", gives the record those two rerporttype values.
                List<DynamicObject> rerportTypeDys = (List) applyrereportentry.stream().filter(o -> {
                    return o.getString("rereporttypestatus").equals("enable");
                }).map(o -> {
                    return o.getDynamicObject("rerporttype");
                }).collect(Collectors.toList());
                // generateMultiPropValue builds the multi-value collection for
                // controlledreporttype from the chosen report types, and that collection replaces
                // the empty one.
                DynamicObjectCollection controlTypeLst = TmcDataServiceHelper.generateMultiPropValue(executeTime
                        , "controlledreporttype", rerportTypeDys.toArray(new DynamicObject[0]));
                executeTime.set("controlledreporttype", controlTypeLst);
            }
        }

        SaveServiceHelper.save(executeTimes);
        logger.info("控制时机数据升级结束");
    }
}
